package app.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageLoopView extends RelativeLayout {

    /**
     * This layout itself
     */
    public RelativeLayout container = null;

    /**
     * The context the view was created with
     */
    private Context context = null;
    /**
     * Used to post timer ticks to
     */
    private Handler messageHandler = null;
    /**
     * Per-view state; configure() fills it in and the ticker reads it.
     */
    private long startTime = 0;
    private long elapsedTime = 0;
    /**
     * Records the horizontal offset
     */
    private int offsetX = 0;
    /**
     * Records the vertical offset
     */
    private int offsetY = 0;
    /**
     * Loop count from configure(); the ticker resets it to 0
     */
    private int loopCount;
    /**
     * Set to 1 when configured with a loop count of 0
     */
    private int loopFlag;
    private boolean running = false;
    private boolean paused = false;
    private boolean tickerStarted = false;
    private String label = null;

    private String imageUrls = null;
    private int interval = 0;
    private ArrayList bitmaps = new ArrayList();

    /**
     * Display mode: 2 loads the images first, 3 needs the Flash plugin
     */
    private int mode = 0;
    private int duration = 0;
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    /**
     * 1 if the Flash player package is installed, 0 if not, -1 until checked
     */
    private static int flashPluginState = -1;

    /**
     * Set up the view
     *
     * @param context Context used to create the view
     */
    public ImageLoopView(Context context) {
        super(context);
        this.container = this;
        this.context = context;
        // The plugin check runs once per process and is shared by every instance.
        if (flashPluginState == -1) {
            if (AppConstants.isPackageInstalled(context, "com.adobe.flashplayer"))
                flashPluginState = 1;
            else
                flashPluginState = 0;
        }
    }

    /**
     * Configures the view and starts the ticker
     *
     * @param label     Label text
     * @param mode      Display mode
     * @param loop      Loop count
     * @param duration  Duration
     * @param offsetX   Horizontal offset
     * @param offsetY   Vertical offset
     * @param imageUrls Space separated image URLs, loaded in mode 2
     */
    public void configure(String label, int mode, int loop, final int duration, final int offsetX, final int offsetY, String imageUrls) {
        if (messageHandler != null)
            messageHandler.removeCallbacks(ticker);
        tickerStarted = false;
        messageHandler = new Handler(context.getMainLooper());
        this.label = label;
        this.mode = mode;
        this.loopCount = loop;
        // loopFlag is not cleared when a nonzero loop follows, so it keeps 1 once set.
        if (loop == 0)
            this.loopFlag = 1;
        this.duration = duration;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.imageUrls = imageUrls;
        if (mode == 2) {
            loadImages(imageUrls);
        } else if (mode == 3) {
            // Without the plugin mode 3 never starts the ticker.
            if (flashPluginState == 0)
                return;
            tickerStarted = true;
            messageHandler.postDelayed(ticker, 10);
        } else {
            tickerStarted = true;
            messageHandler.postDelayed(ticker, 10);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (tickerStarted && messageHandler != null) {
            messageHandler.removeCallbacks(ticker);
            messageHandler.postDelayed(ticker, 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (messageHandler != null)
            messageHandler.removeCallbacks(ticker);
    }

    private void loadImages(String imageUrls) {
        // Splits the field rather than the argument; both hold the same string here.
        final String[] urls = this.imageUrls.split(" ");
        if (urls == null || urls.length < 1)
            return;
        new Thread() {
            public void run() {
                // stops at the first image that fails to load
                for (String url : urls) {
                    InputStream in = null;
                    try {
                        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                        http.setConnectTimeout(7000);
                        http.setReadTimeout(7000);
                        http.setDoInput(true);
                        // 接続
                        http.connect();

                        // InputStream
                        in = http.getInputStream();

                        // Bitmap に変換
                        Bitmap bmp = BitmapFactory.decodeStream(in);

                        // InputStream close
                        in.close();
                        in = null;
                        if (bmp != null)
                            bitmaps.add(bmp);
                    } catch (OutOfMemoryError localOutOfMemoryError) {
                        break;
                    } catch (MalformedURLException localMalformedURLException) {
                        break;
                    } catch (IOException localIOException) {
                        break;
                    } catch (Exception localException) {
                        break;
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                // The ticker starts only if every image loaded, so one failure or an undecodable
                // image leaves it stopped.
                if (bitmaps.size() == urls.length) {
                    tickerStarted = true;
                    messageHandler.postDelayed(ticker, 10);
                }
            }
        }.start();
    }

    /**
     * Timer ticker, reposted every 10 ms; clears the loop count once the player condition below is met
     */
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!paused && loopCount != 0) {
                // A matching active, non-idle player stops the loop by setting the count to 0.
                if (WaxPlayService.currentPlayer != null && WaxPlayService.currentPlayer.isRunning && !WaxPlayService.currentPlayer.isLocked("*", -1) && !WaxPlayService.currentPlayer.isIdle()) {
                    loopCount = 0;
                }
            }

            if (running) {
            }

            // The ticker reposts itself; configure() and detaching from the window remove it.
            messageHandler.postDelayed(ticker, 10);
        }
    };
}
