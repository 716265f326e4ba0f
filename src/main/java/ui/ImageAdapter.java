/*
 * Gallery adapter that builds one ImageView per resource id in loadImages. It prefers a matching
 * jpg on the SD card, decoded at a reduced size for the screen, and falls back to the resource.
 * size must be set before loadImages for file images to load. If it is null, the resulting
 * exception is caught and the resource is shown. clear drops the views, after which the count is 0
 * and getView returns null.
 */
package ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import app.player.PlayerFragment;

import java.io.File;

public class ImageAdapter extends BaseAdapter
{
  /**
   * Its screenWidth is the frame width used when downsampling file images.
   */
  public PlayerFragment size=null;
  private Context ctx;
  private Integer[] imgs;
  private ImageView[] views;
 
  public ImageAdapter(Context ctx, Integer[] imgs)
  {
    this.ctx=ctx;
    this.imgs=imgs;
    // Entries stay null until loadImages fills them.
    views=new ImageView[imgs.length];
  }
  public boolean loadImages()
  {
    int cur_idx=0;
    for(int img_id:imgs)
    {
      ImageView rs=new ImageView(ctx);      
      int i;
      i=cur_idx+1;
      // The file number is the index plus one after "gallery00": index 0 reads gallery001.jpg and
      // index 9 reads gallery0010.jpg.
      String imageInSD="/mnt/sdcard/AirPin_Gallery/gallery00"+i+".jpg";
      File fileImageInSD = new File(imageInSD);
      boolean usefalbak=true;
      if (fileImageInSD.exists())
      {
         try
         {
           BitmapFactory.Options ops;
           ops = new BitmapFactory.Options();           
           // The first decode reads only the bounds. Presetting them to -1 means a file that
           // cannot be decoded fails the size check and falls back.
           ops.inJustDecodeBounds = true;
           ops.outHeight = -1;
           ops.outWidth = -1;
           Bitmap currSelectedBimap=BitmapFactory.decodeFile(imageInSD,ops);
           ops.inJustDecodeBounds = false;
           ops.inPreferredConfig = Bitmap.Config.RGB_565;
           ops.inSampleSize=1;
           if (ops.outWidth>0&&ops.outHeight>0) 
           {
             int frmx=size.screenWidth;
             int frmy=ctx.getResources().getDisplayMetrics().heightPixels;
             int imgx=ops.outWidth;
             int imgy=ops.outHeight;             
             float img_ratio= ((float)imgx)/imgy;
             float frm_ratio= ((float)frmx)/frmy;
             int ratio;
             // The side that limits the fit sets the ratio. A 4000x3000 image (1.33) in a
             // 1080x1920 frame (0.56) is limited by width, and 4000/1080 gives 3.
             if (img_ratio<=frm_ratio)
             {
                // use height
                ratio=imgy/frmy; 
             }
             else   
             {
                //use width
                ratio=imgx/frmx;
             }
             // Integer division gives 0 or 1 for images no larger than the frame, and those keep a
             // sample size of 1.
             if (ratio>1) ops.inSampleSize=ratio;
             currSelectedBimap= BitmapFactory.decodeFile(imageInSD,ops);
             if (currSelectedBimap!=null)              
             {
               rs.setImageBitmap(currSelectedBimap);
               usefalbak=false;
             }
           }           
         }
         catch(Throwable e)
         {           
         }
      }
      if (usefalbak)
      {        
        // Used when the file is missing, cannot be decoded, or any Throwable was caught.
        rs.setImageResource(img_id);
      }
      rs.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
      views[cur_idx]=rs;
      cur_idx++;
    }
    return true;
  }
  public void clear()
  {
    views=null;
  }
  @Override
  public int getCount()
  {
    // Reports zero items once clear has dropped the views.
    return views==null?0:imgs.length;
  }
  @Override
  public Object getItem(int position)
  {
    return views==null?0:position;
  }
  @Override
  public long getItemId(int position)
  {
    return views==null?0:position;
  }
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    if (views==null) return null;
    // Returns the prebuilt view and ignores convertView, so each position always shows its own
    // view.
    return views[position];
  }
}
