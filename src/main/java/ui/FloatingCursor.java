/*
 * Shows a cursor image in an overlay window at the position held in WaxPlayService.cursorX and
 * cursorY, moves it, and hides it after a period with no moves. All state is static and shared.
 * show must succeed before moveTo can add the view, because it supplies the window manager, layout
 * parameters, view and screen size. Every move past the jitter threshold reschedules a hide task,
 * and a task that a later one has replaced does nothing.
 */
package ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import java.util.Timer;
import java.util.TimerTask;

public abstract class FloatingCursor
{
  private static boolean shown = false;
  private static WindowManager windowManager = null;
  private static WindowManager.LayoutParams layoutParams = null;
  private static LinearLayout theView = null;
  private static int lastX;
  private static int lastY;
  private static int width;
  private static int height;
  private static Timer hideTimer=null;
  private static TimerTask hideTask=null;  
  /**
   * Delay in milliseconds passed to Timer.schedule, so 15000 hides the cursor 15 seconds after the
   * last counted move.
   */
  public static int hideDelayDMS=15000;
  /**
   * While shown, a move of at most this many pixels on both axes is ignored. From 100,200 a move
   * to 108,205 is skipped, and one to 111,205 is applied.
   */
  public static int threshold   =10;
  static void setHideTimer(Timer timer)
  {
    hideTimer=timer;    
  }  
  /**
   * Any exception, such as removing a view that is not attached, is swallowed, and shown is always
   * false afterwards so the next move adds the view again.
   */
  public static synchronized void hide()
  {  
    try{     
      if (windowManager!=null&&
        layoutParams!=null)
      {
        windowManager.removeView(theView);
        layoutParams.y=-1;
        layoutParams.x=-1;
      }
    }
    catch(Exception e)
    {           
    }
    shown=false;
  }
  @SuppressWarnings("deprecation")
  static public boolean show(Context context, boolean reset) 
  {
	// On API 23 and later with a target of 23 or more, returns false without overlay permission
	// and changes no state.
	if(Build.VERSION.SDK_INT>=23&&
	   context.getApplicationInfo().targetSdkVersion>=23){
      if (!AppConstants.hasOverlayPermission(context.getApplicationContext())) return false;
	}
    boolean rs=false;
    try{ 
      if (windowManager==null)
        windowManager=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);         
      if (windowManager!=null&&layoutParams==null)
      {        
        layoutParams=new WindowManager.LayoutParams();
        layoutParams.y=-1;
        layoutParams.x=-1;
      }
      
      // Screen size is read again on every show, and moveTo clamps against these values.
      width=windowManager.getDefaultDisplay().getWidth();
      height=windowManager.getDefaultDisplay().getHeight();
      
      // display it on top of other application windows
      if(Build.VERSION.SDK_INT>=23){
          // Net result: API 26 and later keep TYPE_APPLICATION_OVERLAY, while 23 to 25 and
          // anything below 23 use TYPE_SYSTEM_ALERT.
          layoutParams.type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
          if(Build.VERSION.SDK_INT<26){
            layoutParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
          }else{
            if(Build.VERSION.SDK_INT<24){
               layoutParams.type=WindowManager.LayoutParams.TYPE_TOAST;
            }
          }
      }else{
         layoutParams.type=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
      }
       
      // make sure it does not get any input from touch screen. This sets keys as well.
      // we use this so that it keeps displaying and user can click through it
      layoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
       
      // specify the view can be any shape and overlap any view that may be beneath
      layoutParams.format = PixelFormat.TRANSPARENT;
       
      // place the overlay at the top left of the screen
      layoutParams.gravity=Gravity.LEFT | Gravity.TOP;
       
      layoutParams.width=ViewGroup.LayoutParams.WRAP_CONTENT;
       
      layoutParams.height=ViewGroup.LayoutParams.WRAP_CONTENT;
       
      // cursor image inside a transparent container
      if (theView==null)
      {
        // The container is built once with the first context passed and is reused on every later
        // show.
        ImageView button=new ImageView(context);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setImageResource(AppConstants.cursorIcon);
        theView=new LinearLayout(context);
        theView.setBackgroundColor(0);
        theView.setOrientation(LinearLayout.HORIZONTAL);
        theView.setGravity(Gravity.CENTER);
        theView.setLayoutParams (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        theView.addView(button);
      }
      
      // An off-screen position or a reset request moves the cursor to the screen centre, so
      // 1080x1920 gives 540,960.
      if (WaxPlayService.cursorX<0||WaxPlayService.cursorY<0||
          WaxPlayService.cursorX>=width ||WaxPlayService.cursorY>=height||
          reset)
      {
         WaxPlayService.cursorX=width/2;
         WaxPlayService.cursorY=height/2;
      }      
      // lastX is preset outside the jitter range, so moveTo always places the view at the target
      // and restarts the hide countdown.
      lastX=-threshold-1;
      // Only lastX needs to be outside the jitter range to force the move, so lastY just copies
      // the target.
      lastY=WaxPlayService.cursorY;      
      moveTo(WaxPlayService.cursorX,WaxPlayService.cursorY);      
      rs=true;
    }
    catch(Exception e)
    {      
    }
    return rs;
  }
  
  /**
   * Clamps the target to 0..width-1 and 0..height-1. On a 1080-wide screen, x=1200 becomes 1079
   * and x=-5 becomes 0.
   */
  static public synchronized void moveTo(int newX, int newY)
  {
    WaxPlayService.cursorX=newX;
    WaxPlayService.cursorY=newY;
    if (WaxPlayService.cursorX<0) WaxPlayService.cursorX=0;    
    if (WaxPlayService.cursorY<0) WaxPlayService.cursorY=0;
    if (WaxPlayService.cursorX>=width) WaxPlayService.cursorX=width-1;
    if (WaxPlayService.cursorY>=height)WaxPlayService.cursorY=height-1;   
    // An ignored jitter move also skips scheduleHide, so small moves do not keep the cursor
    // visible.
    if (shown&&
        Math.abs(lastX-WaxPlayService.cursorX)<=threshold&&
        Math.abs(lastY-WaxPlayService.cursorY)<=threshold) return;  
    try{
      if (windowManager!=null&&layoutParams!=null)
      {
        layoutParams.x=WaxPlayService.cursorX;
        layoutParams.y=WaxPlayService.cursorY;
        // The first applied move after show or hide adds the window, and later moves only update
        // its layout.
        if (!shown)
        {
          windowManager.addView(theView, layoutParams);
          shown=true;
        }
        else
          windowManager.updateViewLayout(theView,layoutParams);
      }   
      scheduleHide();
    }
    catch(Exception e)
    {      
    }    
    // Updated even if addView threw. shown is set only after a successful add.
    lastX=WaxPlayService.cursorX;
    lastY=WaxPlayService.cursorY; 
  }

  /**
   * Cancels the current timer and drops it so scheduleHide builds a new one.
   */
  private static void cancelHideTimer() 
  {
    if (hideTimer!=null)
    {
      if (hideTimer!=null)
      {
        hideTimer.cancel();
        hideTimer=null;
      }
    }
  }

  /**
   * Each call replaces the timer with a new daemon Timer and one new task that runs hideDelayDMS
   * later. Scheduling exceptions such as a negative delay are swallowed, which leaves no hide
   * pending.
   */
  private static void scheduleHide() 
  {
    cancelHideTimer();
    if (hideTimer==null) 
    {
      hideTimer = new Timer(true); 
      try
      {
        hideTask = new TimerTask() 
        {
          @Override
          public void run() 
          {
            synchronized (FloatingCursor.class)
            {
              // Runs under the same class lock as moveTo and hide, and exits if a newer task has
              // replaced this one.
              if (hideTask!=this) return;
              // Clears the timer reference before hiding so the next move creates a fresh timer.
              setHideTimer(null);
              hide();
            }
          }
        };
        hideTimer.schedule(hideTask, FloatingCursor.hideDelayDMS);
      }
      catch(IllegalArgumentException e) 
      { 
      }
      catch(IllegalStateException e)    
      { 
      }
    }
  }

}
