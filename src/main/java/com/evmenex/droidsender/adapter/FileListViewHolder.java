/*
 * Caches one file row's icon, name, size, info and date views, reached later through the row's
 * tag.
 */
package com.evmenex.droidsender.adapter;

import android.widget.ImageView;
import android.widget.TextView;

class FileListViewHolder {
    final FileListAdapter outer;
    ImageView icon;
    TextView name;
    TextView size;
    TextView date;
    TextView info;

    FileListViewHolder(FileListAdapter outer) {
        this.outer = outer;
    }
}
