/*
 * Supplies a fixed set of image views to an Android Gallery through the BaseAdapter methods. The
 * constructor only allocates an empty array, so loadImages must run before the views are shown. It
 * builds one ImageView per entry, preferring a numbered JPEG on external storage that is scaled
 * toward the view size from sizeProvider and otherwise using the resource id in items. recycle
 * drops the views, after which the adapter reports itself as empty.
 */
package com.evmenex.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evmenex.ui.PlayerFragment;

import java.io.File;

public class GalleryAdapter extends BaseAdapter {
    private Context context;
    private Integer[] items;
    /**
     * Same length as items and filled by loadImages; null after recycle.
     */
    private ImageView[] views;
    /**
     * Provides the viewWidth and viewHeight that loadImages scales pictures toward.
     */
    public PlayerFragment sizeProvider = null;

    public GalleryAdapter(Context context, Integer[] items) {
        this.context = context;
        this.items = items;
        views = new ImageView[items.length];
    }

    // Loads each gallery image from the sd card, scaled down to the view size
    // via BitmapFactory.Options; falls back to the bundled resource otherwise.
    public boolean loadImages() {
        int index = 0;
        for (Integer item : items) {
            int resourceId = item;
            boolean load_ok = false;
            ImageView imgview = new ImageView(context);
            Integer iiid = index + 1;
            // Names follow the 1-based position with no zero padding, so the first item looks for
            // gallery001.jpg and the tenth for gallery0010.jpg.
            String picfile = "/mnt/sdcard/AirPin_Gallery/gallery00" + iiid + ".jpg";
            File picture = new File(picfile);
            if (picture.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true; // This line will allow
                    // you to decode only
                    // image size fields
                    options.outHeight = -1;
                    // Both sizes start at -1, so a file whose bounds cannot be read fails the
                    // check below and the resource image is used.
                    options.outWidth = -1;
                    BitmapFactory.decodeFile(picfile, options); // get only the size
                    options.inJustDecodeBounds = false;
                    // RGB_565 takes two bytes per pixel, half of the default ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 1;

                    if (options.outWidth > 0 && options.outHeight > 0) {
                        // The side that limits the fit sets the factor: a picture relatively
                        // taller than the view is divided by height, a wider one by width.
                        // Example: a 4000x3000 photo in a 1280x720 view has ratio 1.33 against
                        // 1.78, so 3000/720 gives an inSampleSize of 4.
                        float ss = (float) sizeProvider.viewWidth / (float) sizeProvider.viewHeight;
                        float sss = (float) options.outWidth / (float) options.outHeight;
                        int sssize = 0;
                        if (sss <= ss)
                            sssize = options.outHeight / sizeProvider.viewHeight;
                        else
                            sssize = options.outWidth / sizeProvider.viewWidth;
                        // A factor of 0 or 1 keeps full resolution.
                        if (sssize > 1) {
                            options.inSampleSize = sssize;
                        }

                        // now Android, during the load of image,
                        // will use this size to work with
                        Bitmap bm = BitmapFactory.decodeFile(picfile, options);
                        if (bm != null) {
                            imgview.setImageBitmap(bm);
                            load_ok = true;
                        }
                    }
                } catch (Throwable e) {
                }
            }
            // Covers a missing file, unreadable bounds, a null decode and any Throwable, including
            // OutOfMemoryError from a large decode.
            if (!load_ok) {
                imgview.setImageResource(resourceId);
            }
            imgview.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Each slot is filled exactly once, in the same order as items.
            views[index++] = imgview;
        }
        return true;
    }

    public void recycle() {
        views = null;
    }

    @Override
    public int getCount() {
        // After recycle the adapter reports no items, so the Gallery stops asking for views.
        if (views == null)
            return 0;
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        if (views == null)
            return 0;
        // The item and its id are simply the position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        if (views == null)
            return 0;
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // All ImageViews are created up front in loadImages().
        if (views == null)
            return null;
        // Returns the prebuilt view and ignores the recycled view passed in, so each position
        // always shows the same ImageView.
        return views[i];
    }
}
