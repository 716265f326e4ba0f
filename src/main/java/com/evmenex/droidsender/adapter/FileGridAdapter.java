/*
 * Binds file entries to row views through the ViewHolder pattern. Thumbnails depend on depth:
 * depth 8 and 2 use AppConstants.currentMedia's caches and create a thumbnail or preview on a miss,
 * and depth 4 may swap in a cached cover. Other entries get an icon from IconResolver. Each row
 * also shows a size and, when available, a subtitle and a date or extra info string. The row at
 * selectedPosition gets highlightColor.
 */
package com.evmenex.droidsender.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmenex.droidsender.delegate.IconResolver;
import com.evmenex.droidsender.delegate.AppConstants;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileGridAdapter extends BaseAdapter {
    private int highlightColor = 0;
    private Context context;
    private List<AppConstants.FileItem> items;

    /**
     * -1 means no row is selected; any non-negative value highlights the row at that position.
     */
    private int selectedPosition = -1;

    private class FileViewHolder {
        ImageView thumb;
        TextView  nameText;
        TextView  subtitleText;
        TextView  sizeText;
        TextView  dateText;
    }

    public FileGridAdapter(Context context, List<AppConstants.FileItem> items, int highlightColor)
    {
        this.context = context;
        // The list is kept by reference, so later changes made by the caller appear after
        // notifyDataSetChanged.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        FileViewHolder holder;
        View view;

        if(convertView == null)
        {
            holder = new FileViewHolder();
            view = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(IconResolver.itemWidth , null);

            holder.thumb = (ImageView) view.findViewById(IconResolver.itemHeight);
            holder.nameText = (TextView) view.findViewById(IconResolver.itemPadding);
            holder.sizeText = (TextView) view.findViewById(IconResolver.labelSize);
            holder.subtitleText = (TextView) view.findViewById(IconResolver.iconSize);
            holder.dateText = (TextView) view.findViewById(IconResolver.marginSize);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (FileViewHolder) convertView.getTag();
        }

        AppConstants.FileItem storageEntry = items.get(position);

        Bitmap bitmap = null;
        // The cache is checked first; on a miss the bitmap is created right here inside getView,
        // so the cost falls on the first bind of each row.
        if(storageEntry.flags==8)
        {
            bitmap = AppConstants.mediaMeta.getThumbnail(storageEntry.path);
            if(bitmap==null)
            {
                bitmap = AppConstants.mediaMeta.requestThumbnail(storageEntry);
            }
        }
        else if(storageEntry.flags==2)
        {
            bitmap = AppConstants.mediaMeta.getFrame(storageEntry.path);
            if(bitmap==null)
            {
                bitmap = AppConstants.mediaMeta.requestFrame(storageEntry);
            }
        }
        // Falls back to an icon when no bitmap was produced; type 3 derives it from a File built
        // from the entry's path, and all other types from the entry alone.
        if(bitmap!=null)
        {
            holder.thumb.setImageBitmap(bitmap);
        }
        else if(storageEntry.type==3)
        {
            holder.thumb.setImageDrawable(IconResolver.iconForFile(context, storageEntry, new File(storageEntry.path)));
        }
        else
        {
            holder.thumb.setImageDrawable(IconResolver.iconForItem(context, storageEntry));
        }

        String v_str_size = "", dateStr = "";
        // Built for every row, but only shown when timestamp is positive; toLocaleString formats
        // it in the default locale and time zone.
        Date date = new Date(storageEntry.dateMillis);
        dateStr = date.toLocaleString();

        // Depth 32 shows the raw value, for example 5 gives "(5)". Other depths go through
        // formatSize. A negative size shows nothing in either case.
        if (storageEntry.flags == 32)
        {
            holder.nameText.setText(storageEntry.name);
            if(storageEntry.size>=0)
                holder.sizeText.setText("(" + storageEntry.size + ")");
            else
                holder.sizeText.setText("");
        }
        else {
            holder.nameText.setText(storageEntry.name);
            if(storageEntry.size>=0){
                v_str_size = formatSize(storageEntry.size);
                holder.sizeText.setText(v_str_size);
            }else{
                holder.sizeText.setText("");
            }
        }

        if (storageEntry.flags==4){
            // The description is loaded only on a cache miss. A cover replaces the thumbnail
            // chosen above only when one is already cached.
            String name = AppConstants.mediaMeta.getMetaText(storageEntry.path);
            if(name==null)
                name = AppConstants.mediaMeta.requestMeta(storageEntry);
            holder.subtitleText.setText(name);
            Bitmap bitmapMovie = AppConstants.mediaMeta.getMetaBitmap(storageEntry.path);
            if(bitmapMovie!=null)
                holder.thumb.setImageBitmap(bitmapMovie);
        }else{
            holder.subtitleText.setText("");
        }

        // With no positive timestamp, only type 1 shows extraInfo in the date field; other types
        // leave it blank.
        if(storageEntry.dateMillis<=0){
            if(storageEntry.type==1) {
                if(storageEntry.dateText != null && storageEntry.dateText.length()>0){
                    holder.dateText.setText(storageEntry.dateText);
                }else{
                    holder.dateText.setText("");
                }
            }else{
                holder.dateText.setText("");
            }
        }else{
            holder.dateText.setText(dateStr);
        }

        // Only the selected row gets a color here; nothing in getView sets the background of other
        // rows.
        if(this.selectedPosition>=0 && this.selectedPosition==position)
        {
            view.setBackgroundColor(this.highlightColor);
        }
        return view;
    }

    /**
     * The limits are strict: 1024 gives "1024B", 1536 gives 1536/1024 = 1.5 and so "1.5KB", and
     * 5,000,000 gives about 4.77 and so "4.8MB". The float division keeps the fraction, and the
     * pattern "0.0" rounds it to one decimal.
     */
    private String formatSize(long size) {
        String v_format_size = "";
        DecimalFormat v_format = new DecimalFormat("0.0");
        if (size > 1024 * 1024 * 1024)
            v_format_size = v_format.format(size / 1024f / 1024 / 1024) + "GB";
        else if (size > 1024 * 1024)
            v_format_size = v_format.format(size / 1024f / 1024) + "MB";
        else if (size > 1024)
            v_format_size = v_format.format(size / 1024f) + "KB";
        else
            v_format_size = size + "B";
        return v_format_size;
    }
}
