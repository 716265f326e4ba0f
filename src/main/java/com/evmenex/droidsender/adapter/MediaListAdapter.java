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

    /**
     * Caches the row's child views in the view's tag, so findViewById runs once per inflated row
     * and not on every bind.
     */
    private class MediaViewHolder {
        ImageView thumb;
        TextView nameText;
        TextView sizeText;
        TextView pathText;
    }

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
        MediaViewHolder holder;
        View view;
        if(convertView == null)
        {
            holder = new MediaViewHolder();
            // Inflated without a parent, so the parent's layout params are not applied to the
            // row's root.
            view = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(IconResolver.itemWidth , null);

            holder.thumb = (ImageView) view.findViewById(IconResolver.itemHeight);
            holder.nameText = (TextView) view.findViewById(IconResolver.itemPadding);
            holder.sizeText = (TextView) view.findViewById(IconResolver.labelSize);
            holder.pathText = (TextView) view.findViewById(IconResolver.marginSize);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (MediaViewHolder) convertView.getTag();
        }

        AppConstants.ListEntry storageEntry = items.get(position);
        // Type codes 2, 6, 3, 5, 1 and 4 each pick their own thumbnail; any other type keeps
        // whatever image the recycled view held.
        if(storageEntry.type==2)
        {
            holder.thumb.setImageResource(IconResolver.folderIcon);
        }
        else if(storageEntry.type==6)
        {
            // Tries in order: a resource id, then an image file path, then raw image bytes, then
            // the default icon. A decode exception also falls back to the default icon.
            if(storageEntry.iconResId != 0)
            {
                holder.thumb.setImageResource(storageEntry.iconResId);
            }
            else
            {
                // icon from a file path, else from raw image data, else the default icon
                try
                {
                    if(storageEntry.iconPath != null && storageEntry.iconPath.length() > 0) {
                        // decodeFile returns null for an unreadable file, and a null bitmap just
                        // leaves the thumbnail blank; only a thrown exception reaches the
                        // fallback.
                        Bitmap bitmap = BitmapFactory.decodeFile(storageEntry.iconPath, null);
                        holder.thumb.setImageBitmap(bitmap);
                    }
                    else if(storageEntry.iconData != null && storageEntry.iconData.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(storageEntry.iconData, 0, storageEntry.iconData.length, null);
                        holder.thumb.setImageBitmap(bitmap);
                    }
                    else
                        holder.thumb.setImageResource(IconResolver.defaultIcon);
                }
                catch (Exception ex)
                {
                    holder.thumb.setImageResource(IconResolver.defaultIcon);
                }
            }
        }
        else if(storageEntry.type==3)
        {
            holder.thumb.setImageResource(IconResolver.remoteNodeIcon);
        }
        else if(storageEntry.type==5)
        {
            holder.thumb.setImageResource(IconResolver.pathIcon);

            // Zero or negative sizes show nothing; 2048 shows "(2048)" as a raw count, not
            // formatted.
            if(storageEntry.totalBytes <= 0)
                holder.sizeText.setText("");
            else
                holder.sizeText.setText("(" + Long.toString(storageEntry.totalBytes) + ")");
        }
        else if(storageEntry.type==1)
        {
            holder.thumb.setVisibility(View.GONE);
        }
        else if(storageEntry.type==4)
        {
            if (storageEntry.alternateIcon)
                holder.thumb.setImageResource(IconResolver.lastRootIcon);
            else
                holder.thumb.setImageResource(IconResolver.remoteNodeIcon);

            if(storageEntry.totalBytes <= 0)
                holder.sizeText.setText("");
            else
                holder.sizeText.setText("(" + Long.toString(storageEntry.totalBytes) + ")");
        }

        String prefix = storageEntry.path;
        holder.nameText.setText(storageEntry.name);
        if(storageEntry.type==5)
        {
            // Example: "/mnt/usb/" becomes "/mnt/usb". Only one trailing slash is removed, and "/"
            // becomes an empty string.
            if(prefix.lastIndexOf('/') == (prefix.length()-1))
            {
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            }
        }
        holder.pathText.setText(prefix);

        // Reset first, because a recycled view may still carry the highlight of the row it showed
        // before.
        view.setBackgroundColor(0);
        if(highlightName!=null && highlightName.equals(storageEntry.name))
            view.setBackgroundColor(this.highlightColor);
        return view;
    }
}
