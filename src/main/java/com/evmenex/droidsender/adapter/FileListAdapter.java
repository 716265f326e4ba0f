/*
 * Binds FileItem records to list rows and fills an icon, name, size, info and date line for each
 * item. Icons come first from the shared AppConstants.mediaMeta caches, chosen by the item's
 * flags, and fall back to drawables from FileIcons. Items flagged 4 also get a metadata line, and
 * a thumbnail stored with that metadata can replace their icon. The row at selectedPosition is
 * painted with the highlight colour given to the constructor.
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

import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.FileIcons;
import com.evmenex.droidsender.delegate.AppConstants.FileItem;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private Context context;
    private List<FileItem> items;
    /**
     * -1 means no selection; getView highlights a row only when its position equals a non-negative
     * value here.
     */
    private int selectedPosition = -1;
    private int highlightColor = 0;

    public FileListAdapter(Context context, List<FileItem> list, int highlightColor) {
        this.context = context;
        this.items = list;
        this.highlightColor = highlightColor;
    }

    /**
     * Scales a byte count to the largest unit it strictly exceeds, with one decimal: 1536 gives
     * "1.5KB" and 5000000 gives "4.8MB", while exactly 1024 stays "1024B" because each test uses
     * >.
     */
    private String formatSize(long width) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return width > 1073741824 ? decimalFormat.format(((((float) width) / 1024.0f) / 1024.0f) / 1024.0f) + "GB"
                : width > 1048576 ? decimalFormat.format((((float) width) / 1024.0f) / 1024.0f) + "MB"
                : width > 1024 ? decimalFormat.format(((float) width) / 1024.0f) + "KB"
                : width + "B";
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bitmap bmp = null;
        FileListViewHolder holder;
        // Same recycling scheme as the media list: views are inflated and looked up only for a
        // fresh row, and a recycled row reuses the holder kept in its tag.
        if (convertView == null) {
            holder = new FileListViewHolder(this);
            convertView = LayoutInflater.from(this.context).inflate(FileIcons.dialogLayoutId, (ViewGroup) null);
            holder.icon = (ImageView) convertView.findViewById(FileIcons.dialogTitleId);
            holder.name = (TextView) convertView.findViewById(FileIcons.dialogMessageId);
            holder.size = (TextView) convertView.findViewById(FileIcons.dialogButtonId);
            holder.info = (TextView) convertView.findViewById(FileIcons.dialogPaddingId);
            holder.date = (TextView) convertView.findViewById(FileIcons.dialogMarginId);
            convertView.setTag(holder);
        } else {
            holder = (FileListViewHolder) convertView.getTag();
        }
        FileItem fileItem = this.items.get(position);
        // Peek returns whatever the cache already holds, including the placeholder stored on the
        // first load, so a load method is reached only the first time a path is seen;
        // loadThumbnail decodes type 3 files on this thread.
        if (fileItem.flags == 8) {
            bmp = AppConstants.mediaMeta.getThumbnail(fileItem.path);
            if (bmp == null) {
                bmp = AppConstants.mediaMeta.requestThumbnail(fileItem);
            }
        } else if (fileItem.flags == 2) {
            bmp = AppConstants.mediaMeta.getFrame(fileItem.path);
            if (bmp == null) {
                bmp = AppConstants.mediaMeta.requestFrame(fileItem);
            }
        }
        // When no bitmap is cached or loaded, a drawable is used; type 3 items also pass a File
        // for their path so FileIcons can inspect it.
        if (bmp != null) {
            holder.icon.setImageBitmap(bmp);
        } else {
            if (fileItem.type == 3) {
                holder.icon.setImageDrawable(FileIcons.iconForFileItem(this.context, fileItem, new File(fileItem.path)));
            } else {
                holder.icon.setImageDrawable(FileIcons.iconForItem(this.context, fileItem));
            }
        }
        // Computed for every row but shown only when dateMillis is positive.
        String dateString = new Date(fileItem.dateMillis).toLocaleString();
        // Items flagged 32 show their size as a plain number in parentheses and all others use
        // formatSize; a negative size blanks the field in both cases.
        if (fileItem.flags == 32) {
            holder.name.setText(fileItem.name);
            if (fileItem.size >= 0) {
                holder.size.setText("(" + fileItem.size + ")");
            } else {
                holder.size.setText("");
            }
        } else {
            holder.name.setText(fileItem.name);
            if (fileItem.size >= 0) {
                holder.size.setText(formatSize(fileItem.size));
            } else {
                holder.size.setText("");
            }
        }
        // getMetaText returns null only when the path has never been requested, so loadMeta then
        // starts the background fetch and shows an empty string until a later redraw.
        if (fileItem.flags == 4) {
            String metaText = AppConstants.mediaMeta.getMetaText(fileItem.path);
            if (metaText != null) {
                holder.info.setText(metaText);
            } else {
                holder.info.setText(AppConstants.mediaMeta.requestMeta(fileItem));
            }
            // A thumbnail carried in the metadata overrides the icon chosen above.
            Bitmap thumbnailByPath = AppConstants.mediaMeta.getMetaBitmap(fileItem.path);
            if (thumbnailByPath != null) {
                holder.icon.setImageBitmap(thumbnailByPath);
            }
        } else {
            holder.info.setText("");
        }
        // A positive timestamp wins; otherwise only type 1 items with a non-empty dateText show
        // that text, and every other case blanks the field so a recycled row keeps no old date.
        if (fileItem.dateMillis > 0) {
            holder.date.setText(dateString);
        } else if (fileItem.type != 1 || fileItem.dateText == null || fileItem.dateText.length() <= 0) {
            holder.date.setText("");
        } else {
            holder.date.setText(fileItem.dateText);
        }
        if (this.selectedPosition >= 0 && this.selectedPosition == position) {
            convertView.setBackgroundColor(this.highlightColor);
        }
        return convertView;
    }
}
