/*
 * Caches one media row's icon, title, count and path views so getView can skip repeated lookups.
 */
package com.evmenex.droidsender.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class MediaListViewHolder {
    final MediaListAdapter outer;
    ImageView icon;
    TextView title;
    TextView count;
    TextView path;

    MediaListViewHolder(MediaListAdapter outer) {
        this.outer = outer;
    }
}
