/*
 * Binds a list of storage entries to row views through the ViewHolder pattern. Each row picks an
 * icon by the entry's type code. Types 5 and 4 also show a byte count, and type 5 has one trailing
 * slash cut from its path. A row gets highlightColor only when its name equals highlightName.
 */
package com.evmenex.droidsender.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmenex.droidsender.delegate.IconResolver;
import com.evmenex.droidsender.delegate.AppConstants;

import java.util.List;

public class MediaListAdapter extends BaseAdapter {
    private int highlightColor = 0;
    private Context context;
    /**
     * Held by reference, not copied; when the caller changes the list, the adapter only shows it
     * after notifyDataSetChanged.
     */
    private List<AppConstants.ListEntry> items;

    /**
     * Compared with each entry's name by equals; while it is null, no row is highlighted.
     */
    private String highlightName = null;

    public MediaListAdapter(Context context, List<AppConstants.ListEntry> items, int highlightColor)
    {
        this.context = context;
        this.items = items;
        this.highlightColor = highlightColor;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it does not follow an entry when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The row's child views are cached in the view's tag, so findViewById runs once per
        // inflated row and not on every bind.
        MediaListViewHolder holder;
        View view;
        if(convertView == null)
        {
            holder = new MediaListViewHolder(this);
            // Inflated without a parent, so the parent's layout params are not applied to the
            // row's root.
            view = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(IconResolver.itemWidth , null);

            holder.icon = (ImageView) view.findViewById(IconResolver.itemHeight);
            holder.title = (TextView) view.findViewById(IconResolver.itemPadding);
            holder.count = (TextView) view.findViewById(IconResolver.labelSize);
            holder.path = (TextView) view.findViewById(IconResolver.marginSize);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (MediaListViewHolder) convertView.getTag();
        }

        AppConstants.ListEntry storageEntry = items.get(position);
        holder.icon.setVisibility(View.VISIBLE);
        holder.count.setText("");
        // Type codes 2, 6, 3, 5, 1 and 4 each pick their own thumbnail; any other type keeps
        // whatever image the recycled view held.
        if(storageEntry.type==2)
        {
            holder.icon.setImageResource(IconResolver.iconFolder);
        }
        else if(storageEntry.type==6)
        {
            // Tries in order: a resource id, then an image file path, then raw image bytes, then
            // the default icon. A decode exception also falls back to the default icon.
            if(storageEntry.index != 0)
            {
                holder.icon.setImageResource(storageEntry.index);
            }
            else
            {
                // icon from a file path, else from raw image data, else the default icon
                try
                {
                    if(storageEntry.hostPath != null && storageEntry.hostPath.length() > 0) {
                        // decodeFile returns null for an unreadable file, and a null bitmap just
                        // leaves the thumbnail blank; only a thrown exception reaches the
                        // fallback.
                        Bitmap bitmap = BitmapFactory.decodeFile(storageEntry.hostPath, null);
                        holder.icon.setImageBitmap(bitmap);
                    }
                    else if(storageEntry.pathBytes != null && storageEntry.pathBytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(storageEntry.pathBytes, 0, storageEntry.pathBytes.length, null);
                        holder.icon.setImageBitmap(bitmap);
                    }
                    else
                        holder.icon.setImageResource(IconResolver.iconDefault);
                }
                catch (Exception ex)
                {
                    holder.icon.setImageResource(IconResolver.iconDefault);
                }
            }
        }
        else if(storageEntry.type==3)
        {
            holder.icon.setImageResource(IconResolver.remoteNodeIcon);
        }
        else if(storageEntry.type==5)
        {
            holder.icon.setImageResource(IconResolver.iconStorageRoot);

            // Zero or negative sizes show nothing; 2048 shows "(2048)" as a raw count, not
            // formatted.
            if(storageEntry.totalBytes <= 0)
                holder.count.setText("");
            else
                holder.count.setText("(" + Long.toString(storageEntry.totalBytes) + ")");
        }
        else if(storageEntry.type==1)
        {
            holder.icon.setVisibility(View.GONE);
        }
        else if(storageEntry.type==4)
        {
            if (storageEntry.readOnly)
                holder.icon.setImageResource(IconResolver.iconLockedFolder);
            else
                holder.icon.setImageResource(IconResolver.remoteNodeIcon);

            if(storageEntry.totalBytes <= 0)
                holder.count.setText("");
            else
                holder.count.setText("(" + Long.toString(storageEntry.totalBytes) + ")");
        }

        String prefix = storageEntry.host;
        holder.title.setText(storageEntry.name);
        if(storageEntry.type==5)
        {
            // Example: "/mnt/usb/" becomes "/mnt/usb". Only one trailing slash is removed, and "/"
            // becomes an empty string.
            if(prefix.lastIndexOf('/') == (prefix.length()-1))
            {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            }
        }
        holder.path.setText(prefix);

        // Reset first, because a recycled view may still carry the highlight of the row it showed
        // before.
        view.setBackgroundColor(0);
        if(highlightName!=null && highlightName.equals(storageEntry.name))
            view.setBackgroundColor(this.highlightColor);
        return view;
    }
}
