/*
 * Stand-in for com.ant.liao.GifView (a GIF view library that is not served): an ImageView that shows the image it is
 * given (its first frame; no animation). The members are those WaxPlayerSetting calls: setGifImage from a stream or a
 * resource, setGifImageType, j(width, height) to show the image at that size, and h() to let the image go.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends ImageView {

    /** How the frames are shown; only COVER is asked for. */
    public enum GifImageType {
        COVER
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image read from the stream, which is read to its end and closed. */
    public void setGifImage(InputStream in) {
        try {
            setImageBitmap(BitmapFactory.decodeStream(in));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Shows the image resource. */
    public void setGifImage(int resId) {
        setImageResource(resId);
    }

    public void setGifImageType(GifImageType type) {
    }

    /** Shows the image at the given size (the caller passes the view's own size): the image fills the view. */
    public void j(int width, int height) {
        setScaleType(ScaleType.FIT_XY);
    }

    /** Lets the image go. */
    public void h() {
        setImageDrawable(null);
    }
}
