package com.evmenex.ui;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.ConfirmDialog;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.droidsender.doodle.DoodleMenu;
import com.evmenex.utils.AppSettings;
import com.evmenex.utils.CountdownPromptDialog;
import com.evmenex.utils.SubtitleParser;
import com.evmenex.video.GalleryView;
import com.evmenex.video.HDImageView;
import com.evmenex.video.HDVideoView;
import com.evmenex.video.SDVideoView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class PlayerFragment extends Fragment implements View.OnFocusChangeListener, View.OnTouchListener, View.OnClickListener {
    public static String castTitle = "";
    public static String[] speedLabels = {"0.5X", "1X", "1.5X", "2X", "3X"};
    public static boolean overlayShown = false;
    public static boolean restoreRequested = false;
    public static boolean adaptiveFlag = true;
    public static boolean exitPending = false;
    public Handler handler = null;
    public boolean active = true;
    private Context context = null;
    public int playerIndex = 1;
    public String mediaPath = "";
    public FrameLayout containerLayout = null;
    public int viewWidth = 1;
    public int viewHeight = 1;
    public int displayMode = 0;
    private int videoWidth = 1;
    private int videoHeight = 1;
    public String mediaUrl = null;
    public String audioInfo = "";
    public String deviceName = "";
    public String audioPath = "";
    public String coverPath = "";
    public String artistName = "";
    public String cookie = "";
    public String albumName = "";
    public String userAgent = "";
    private int bufferPercent = 0;
    private int lastSeek = 0;
    public int lastPosition = 0;
    public int duration = 0;
    public String bannerText = "";
    public int position = 0;
    public int anchorPositionMs = 0;
    private int bufferedPos = 0;
    private int pendingSeeks = 0;
    private int dialogState = 0;
    public int controlMode = 1;
    public int busyState = 0;
    public long lastBackPressTime = 0;
    private final Object playLock = new Object();
    private final Object lockD = new Object();
    public int errorCode = 0;
    public GalleryView galleryView = null;
    public HDVideoView hdVideoView = null;
    public SDVideoView sdVideoView = null;
    public HDImageView hdImageView = null;
    private LinearLayout controlsContainer = null;
    private LinearLayout bottomBar = null;
    private ImageView logoView = null;
    private TextView titleView = null;
    private TextView albumView = null;
    private TextView artistView = null;
    private TextView lyricLine1View = null;
    private TextView titleView2 = null;
    private TextView brightnessView = null;
    private RelativeLayout bannerLayout = null;
    private TextView castIcon = null;
    private TextView castTitleView = null;
    private ImageButton scaleButton = null;
    private ImageButton patternButton = null;
    public LinearLayout lockLayout = null;
    public ImageButton speedButton = null;
    private TextView elapsedView = null;
    public int speedIndex = 1;
    private VolumeListener gestureHelper = null;
    public int dialogDepth = 0;
    public BtHidSelectDialog hidDialog = null;
    public boolean hasSubtitle = false;
    public String castSessionId = null;
    public ConfirmDialog castDelegate = null;
    public ConfirmDialog continueDialog = null;
    public RelativeLayout overlayLayout = null;
    private TextView borderBottomView = null;
    public boolean autoFocus = false;
    public boolean bannerHidden = false;
    public boolean muted = false;
    public CountdownPromptDialog loadingTask = null;
    private SubtitleParser brightnessSlider = null;
    private SubtitleParser loadTask = null;
    private SubtitleParser primaryTimeline = null;
    private ViewGroup.LayoutParams logLayoutParams = null;
    private TextView debugTextView = null;
    public int playerType = AppSettings.playerSwitch;
    public boolean hardwareDecode = AppSettings.vitamioHwDecEnable;
    public int playState = 0;
    public int pendingVolume = 0;
    private boolean isReleased = false;
    public int mediaType = 0;
    public int repeatMode = 1;
    private ImageView centerIcon = null;
    private Timer hideTimer = null;
    public boolean backPressed = false;
    private Drawable castIconDrawable = null;
    private Object animDrawable = null;


    public PlayerFragment(Context context, int i, String path, FrameLayout layout) {
        super();
        this.context = context;
        this.playerIndex = i;
        this.mediaPath = path;
        this.containerLayout = layout;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (WaxPlayService.player != null && WaxPlayService.player.ready) {
                    String tmpStr = "";
                    switch (msg.what) {
                        case 1:
                        {
                            msg.obj.toString();
                            return;
                        }

                        case 2:
                            dismissOverlay();
                            resetControls(0);
                            WaxPlayer.updatePlaybackStatus(mediaPath, repeatMode, 0);
                            gotoStop2(false, 1, true);
                            if (isSuspended()) {
                                clearBusy();
                            }
                            Message m2 = Message.obtain();
                            m2.what = 13;
                            tmpStr = msg.obj.toString();
                            if (tmpStr != null && tmpStr.length() > 0) {
                                m2.obj = null;
                            }
                            handler.sendMessageDelayed(m2, WaxPlayService.errorDelayMs);
                            if (AppSettings.debugMode) {
                                try {
                                    Runtime.getRuntime().exec("logcat -d -f /mnt/sdcard/AirPin_debug.txt");
                                } catch (IOException e) {
                                }
                            }
                            return;

                        case 3:
                            showLoadingDialog(0);
                            return;

                        case 4:
                            dismissOverlay();
                            return;

                        case 5:
                            showBusyDialog();
                            return;

                        case 6:
                            hideDialogIfIdle(0);
                            return;

                        case 7:
                            refreshPlaybackProgress();
                            return;

                        case 8:
                            handler.sendEmptyMessage(33);
                            updateProgressRange();
                            return;

                        case 19:
                            if (playState == 0 || playState == 1 || isSuspended()) {
                                return;
                            }
                            showLoadingDialog(0);
                            // falls through to prepare the player

                        case 9:     // Prepare the player and start playback
                            if (playState == 0) {
                                updateSubtitle(-1);
                                refreshSubtitle(-1, true);
                            }
                            if (busyState == 1 || overlayLayout == null) {
                                return;
                            }
                            muted = false;
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Prepare for " + playerType);
                            long tStart = System.currentTimeMillis();
                            synchronized (lockD) {
                                if (mediaType == 7) {
                                    releaseAllViews();
                                    playState = 3;
                                    startIconAnimation();
                                } else if (repeatMode == 4 && mediaType == 1) {
                                    releaseAllViews();
                                    playState = 1;
                                    loadWebPage(mediaUrl);
                                    backPressed = true;
                                } else {
                                    if (playerType == 2 && WaxPlayService.forceHwDecode) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            hardwareDecode = true;
                                        } else {
                                            hardwareDecode = AppSettings.vitamioHwDecEnable;
                                        }
                                    }
                                    try {
                                        if (pendingVolume == 0) {
                                            if (playerType == 1) {
                                                setupMediaListeners();
                                            } else if (playerType == 2) {
                                                initPlayerListeners();
                                            }
                                        } else {
                                            sdVideoView.reinitialize(busyState);
                                        }
                                        if (isReleased) {
                                            playState = 1;
                                        }
                                        isReleased = false;
                                        if (playState == 0 && pendingSeeks > 0) {
                                            playState = 1;
                                            SenderUtils.sleep(50);
                                        }
                                        if (playerType == 1) {
                                            mediaUrl = audioInfo != null && audioInfo.length() > 0 ? audioInfo : mediaUrl;
                                            if (userAgent != null && userAgent.length() > 0) {
                                                hdVideoView.setUserAgent(userAgent);
                                            }
                                            hdVideoView.setVideoPath(mediaUrl);
                                            if (bufferPercent > 0) {
                                                hdVideoView.seekTo((long) bufferPercent);
                                            }
                                            hdVideoView.start4();
                                        } else if (playerType == 2) {
                                            mediaUrl = deviceName != null && deviceName.length() > 0 ? deviceName : mediaUrl;
                                            if (mediaType == 3) {
                                                byte[] imgData = WaxPlayService.pd;
                                                final String PFX_TAG = "bytearray://";
                                                if (mediaUrl.startsWith(PFX_TAG) && imgData != null && imgData.length > 0) {
                                                    mediaUrl = mediaUrl.substring(PFX_TAG.length());
                                                    try {
                                                        File f = new File(mediaUrl);
                                                        f.createNewFile();
                                                        OutputStream outputStream = new FileOutputStream(f);
                                                        outputStream.write(imgData, 0, imgData.length);
                                                        outputStream.close();
                                                    } catch (IOException e1) {
                                                    }
                                                }
                                            }
                                            if (userAgent != null && userAgent.length() > 0) {
                                                sdVideoView.setUserAgent(userAgent);
                                            }
                                            sdVideoView.setVideoPath(mediaUrl);
                                            if (mediaType == 2) {
                                                sdVideoView.setBufferSize(32 * 1024);
                                            }
                                            if (bufferPercent > 0) {
                                                sdVideoView.seekTo((long) bufferPercent);
                                            }
                                            sdVideoView.startPlayback();
                                        }
                                    } catch (Exception ex) {
                                        playerType = 0;
                                    }
                                    speedIndex = 1;
                                    handler.sendEmptyMessage(30);
                                }
                            }
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Prepare done in " + (System.currentTimeMillis() - tStart) + " msec");
                            return;

                        case 10:    // Seek
                            if (playState == 0 || playState == 1 || isSuspended() || msg.arg1 < 0 || (getDuration() > 0 && msg.arg1 > getDuration())) {
                                return;
                            }
                            dialogDepth++;
                            showBusyDialog();
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Seekto " + msg.arg1);
                            tStart = System.currentTimeMillis();
                            synchronized (lockD) {
                                if (playState == 4) {
                                    playState = 3;
                                    if (WaxPlayer.service != null) {
                                        WaxPlayer.service.notifyPlaying(mediaPath);
                                    }
                                    WaxPlayService.onPlaybackResumed(mediaPath);
                                }
                                postSeekMessage(0, 0, -1);
                                try {
                                    if (playerType == 1 && hdVideoView != null) {
                                        hdVideoView.seekTo((long) msg.arg1);
                                        hdVideoView.start4();
                                    } else if (playerType == 2 && sdVideoView != null) {
                                        sdVideoView.seekTo((long) msg.arg1);
                                        sdVideoView.startPlayback();
                                    }
                                    WaxPlayService.onSeekRequested();
                                } catch (Exception ex) {
                                }
                            }
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......Start Seekto done in " + (System.currentTimeMillis() - tStart) + " msec");
                            return;

                        case 11:
                            updateControlButtons(msg.arg1, msg.arg2);
                            return;

                        case 12:
                            if (mediaType == 3) {
                                resetControls(0);
                                return;
                            } else if (mediaType == 1 && duration > 30 * 1000 && duration < 64 * 60 * 60 * 1000 && position < duration - 30 * 1000) {
                                return;
                            }
                            if (!isSuspended()) {
                                markPaused();
                                gotoStop2(true, 1, true);
                            }
                            return;

                        case 13:
                            if (!isSuspended()) {
                                markPaused();
                            }
                            if (msg.obj != null) {
                                tmpStr = msg.obj.toString();
                                if (tmpStr != null && tmpStr.length() > 0) {
                                    WaxPlayService.showToast(8, false, tmpStr);
                                }
                            }
                            onPlaybackFinished(0);
                            return;

                        case 14:
                            resetControls(msg.arg1);
                            return;

                        case 15:
                            restorePlayerState(true);
                            if (active) {
                                if (!isSuspended()) {
                                    markPaused();
                                }
                                if (hdImageView != null && mediaType == 3) {
                                    hdImageView.finish();
                                }
                                Message msg2 = Message.obtain();
                                msg2.what = 5;
                                msg2.arg1 = playerIndex;
                                msg2.obj = mediaPath;
                                if (WaxPlayService.player != null) {
                                    WaxPlayService.player.handler.sendMessage(msg2);
                                }
                                active = false;
                            }
                            return;

                        case 16:    // Video size
                            videoWidth = msg.arg1;
                            videoHeight = msg.arg2;
                            boolean refreshed = false;
                            if (mediaType == 2 && (videoWidth > 0 || videoHeight > 0)) {
                                mediaType = 1;
                                refreshed = true;
                            } else if (mediaType == 1 && videoWidth <= 0 && videoHeight <= 0) {
                            }
                            if (refreshed) {
                                updateControlButtons(1, 0);
                            }
                            return;

                        case 17:    // Buffer percentage
                            if (msg.arg1 != bufferedPos) {
                                bufferedPos = msg.arg1;
                                if (bufferedPos < 0) {
                                    bufferedPos = 0;
                                }
                                if (bufferedPos > 100) {
                                    bufferedPos = 100;
                                }
                                if (dialogState == 1 && gestureHelper != null) {
                                    gestureHelper.setProgress(bufferedPos);
                                }
                                WaxPlayService.updateBufferPercent(mediaPath, bufferedPos);
                            }
                            return;

                        case 18:
                            if (dialogState == 1 && gestureHelper != null) {
                                gestureHelper.setText((String) msg.obj);
                            }
                            return;

                        case 20:    // Restart
                            onPlaybackFinished(0);
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "] Restart DONE ...");
                            return;

                        case 21:
                            if (!isSuspended() && busyState == 0 && hdImageView != null) {
                                hdImageView.crossFade(msg.arg1);
                            }
                            return;

                        case 22:
                            removeOverlayView();
                            return;

                        case 23:    // Open the media in an external player
                            try {
                                if (mediaUrl != null) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(mediaUrl), mediaType == 2 ? "audio/mpeg" : (mediaType == 3 ? "image/jpeg" : "video/mp4"));
                                    SenderUtils.startActivitySafe(getActivity(), intent);
                                }
                            } catch (Exception ex) {
                                WaxPlayService.showToast(8, false, getString(R.string.waxplayer_toast_extplayer_fail));
                            }
                            markPaused();
                            onPlaybackFinished(0);
                            return;

                        case 24:
                            if (WaxPlayService.player != null && WaxPlayService.player.ready && !isSuspended() && isAtEnd() && controlMode == 1 && getPlayMode() > 0) {
                                if (adaptiveFlag) {
                                    sendMouseEvent(centerIcon, 4, msg.arg1, msg.arg2, 500);
                                } else if (getPlayMode() == 2) {
                                    sendMouseEvent(centerIcon, 4, 0, 0, 500);
                                }
                            }
                            return;

                        case 25:
                            updateCursorIcons(msg.arg1, msg.arg2, false);
                            return;

                        case 26:        // Play prompt dialog
                            try {
                                loadingTask = new CountdownPromptDialog(getContext(), PlayerFragment.this);
                                loadingTask.setAltMessage("UNKNOWN");
                                if (msg.arg1 == 1) {
                                    loadingTask.setAltMessage("AirPlay");
                                } else if (msg.arg1 == 2) {
                                    loadingTask.setAltMessage("DLNA");
                                } else if (msg.arg1 == 4) {
                                    loadingTask.setAltMessage("DIAL");
                                }
                                loadingTask.setMessage(getString(R.string.waxplayer_prompt_dlg_play_msg1) + msg.obj.toString() + getString(R.string.waxplayer_prompt_dlg_play_msg2));
                                loadingTask.startCountdown(-2, msg.arg2, true);
                                loadingTask.showDialog();
                                positionDialog(loadingTask.dialog, R.id.adg_bgview, true);
                            } catch (Exception e) {
                            }
                            return;

                        case 27:    // DLNA document
                            String DLNA_DOC_PATH = msg.obj.toString();
                            markPaused();
                            applyPathSetting(getActivity(), DLNA_DOC_PATH);
                            Log.i("_ADJNI_", "MPlayer[" + playerIndex + "].......DLNA_DOC (" + DLNA_DOC_PATH + ")");
                            onPlaybackFinished(0);
                            return;

                        case 28:
                            if (primaryTimeline != null || brightnessSlider != null) {
                                return;
                            }
                            Spanned statusText = Html.fromHtml(msg.obj.toString());
                            setOsdText(statusText);
                            break;

                        case 29:    // Append debug text
                            try {
                                if (logLayoutParams == null) {
                                    logLayoutParams = debugTextView.getLayoutParams();
                                    logLayoutParams.width = viewWidth / 2;
                                    logLayoutParams.height = viewHeight / 2;
                                    debugTextView.setLayoutParams(logLayoutParams);
                                }
                                overlayLayout.bringChildToFront(debugTextView);
                                bringAdsToFront();
                                debugTextView.append(msg.obj.toString());
                                int offset = debugTextView.getLineCount() * debugTextView.getLineHeight();
                                if (offset > debugTextView.getHeight() - debugTextView.getLineHeight()) {
                                    debugTextView.scrollTo(0, offset - debugTextView.getHeight());
                                }
                            } catch (Exception ex) {
                            }
                            return;

                        case 30:    // Speed control layout
                            if ((mediaType != 1 && mediaType != 2) || ((playerType != 1 || Build.VERSION.SDK_INT < 26) && playerType != 2)) {
                                lockLayout.setVisibility(View.GONE);
                                return;
                            }
                            lockLayout.setVisibility(View.VISIBLE);
                            elapsedView.setText(speedLabels[speedIndex]);
                            if (WaxPlayService.isLite) {
                                speedButton.setEnabled(false);
                                speedButton.setFocusable(false);
                            } else {
                                speedButton.setEnabled(true);
                                speedButton.setFocusable(true);
                            }
                            return;
                        case 31:    // Capture the screen
                            try {
                                if (WaxPlayService.screenCapEnabled && SenderUtils.canCaptureScreen()) {
                                    new Thread() {
                                        public void run() {
                                            String defpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                            if (defpath.lastIndexOf('/') == defpath.length() - 1) {
                                                defpath = defpath.substring(0, defpath.lastIndexOf('/'));
                                            }
                                            String path = defpath + "/";
                                            String filename = "ScreenCap_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()).toString() + ".png";
                                            String cmd = "screencap -p " + path + filename;
                                            int ret = WaxPlayService.rcmd(cmd, 1);
                                            if (ret >= 0) {
                                                WaxPlayService service = WaxPlayer.service;
                                                if (service != null) {
                                                    service.showToastMessage(8, false, getContext().getString(R.string.alert_drawscreencap_saved) + filename, 0);
                                                }
                                                Uri uri = Uri.fromFile(new File(path + filename));
                                                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                                getContext().sendBroadcast(scanFileIntent);
                                            }
                                        }
                                    }.start();
                                }
                            } catch (Throwable ex) {
                            }
                            try {
                                ((DoodleMenu) WaxPlayService.player.doodleMenu).hide();
                                WaxPlayService.player.doodleMenuVisible = false;
                                return;
                            } catch (Exception e) {
                                return;
                            }

                        case 32: // Show the banner text
                            if (WaxPlayService.man.startsWith("YuanDongHotel")) {
                                return;
                            }
                            if (castIcon != null && bannerLayout != null) {
                                if (bannerText != null && bannerText.length() > 0 && !bannerHidden && WaxPlayer.playerCount > 1) {
                                    castIcon.setText(bannerText);
                                    bannerLayout.setVisibility(View.VISIBLE);
                                    bannerLayout.bringToFront();
                                    return;
                                }
                                bannerLayout.setVisibility(View.GONE);
                                return;
                            }
                            scheduleSubtitle(bannerText, 500);
                            return;

                        case 33: // Show the cast protocol icon and name
                            if (WaxPlayService.man.startsWith("YuanDongHotel")) {
                                if (castIcon != null && castTitleView != null && bannerLayout != null) {
                                    if (mediaType == 7) {
                                        castIcon.setBackgroundResource(R.drawable.hwcast);
                                    } else if (repeatMode == 1) {
                                        castIcon.setBackgroundResource(R.drawable.airplay);
                                    } else if (repeatMode == 2 || repeatMode == 8) {
                                        castIcon.setBackgroundResource(R.drawable.dlna);
                                    } else if (repeatMode == 4) {
                                        castIcon.setBackgroundResource(R.drawable.gcast);
                                    } else {
                                        bannerLayout.setVisibility(View.GONE);
                                        return;
                                    }
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) castIcon.getLayoutParams();
                                    params.height = 80;
                                    params.width = 80;
                                    castIcon.setLayoutParams(params);
                                    if (castTitle != null && castTitle.length() > 0) {
                                        castTitleView.setText(castTitle);
                                        castTitleView.setVisibility(View.VISIBLE);
                                    }
                                    bannerLayout.setVisibility(View.VISIBLE);
                                    bannerLayout.bringToFront();
                                    return;
                                }
                                handler.sendEmptyMessageDelayed(33, 200);
                                return;
                            }
                            return;

                        case 34:
                            setScaleMode(msg.arg1, msg.arg2);
                            return;

                        case 35:
                            resetAdState(false, true, true);
                            return;
                        case 36:    // Show cover, metadata and subtitles
                            if (coverPath != null && coverPath.length() > 0) {
                                Bitmap bmpDefaultPic = BitmapFactory.decodeFile(coverPath, null);
                                logoView.setImageBitmap(bmpDefaultPic);
                            } else {
                                logoView.setBackgroundResource(R.drawable.album_def);
                            }
                            SenderUtils.setAlpha(logoView, 0.8f);
                            int nVisible = View.INVISIBLE;
                            if (cookie != null && cookie.length() > 0) {
                                titleView.setText(cookie);
                                nVisible = View.VISIBLE;
                            } else {
                                titleView.setText("");
                            }
                            if (albumName != null && albumName.length() > 0) {
                                albumView.setText(albumName);
                                nVisible = View.VISIBLE;
                            } else {
                                albumView.setText("");
                            }
                            if (artistName != null && artistName.length() > 0) {
                                artistView.setText(artistName);
                                nVisible = View.VISIBLE;
                            } else {
                                artistView.setText("");
                            }
                            if (audioPath != null && audioPath.length() > 0) {
                                if (brightnessSlider == null && loadTask == null) {
                                    loadTask = new SubtitleParser();
                                    new Thread() {
                                        public void run() {
                                            int count = loadTask.load(audioPath, 15 * 1000);
                                            if (count > 0) {
                                                if (WaxPlayService.isLite) {
                                                    WaxPlayService service = WaxPlayer.service;
                                                    if (service != null) {
                                                        service.showToastMessage(8, false, getContext().getString(R.string.set_srt_disabled_lite), 0);
                                                    }
                                                }
                                                brightnessSlider = loadTask;
                                            } else {
                                                try {
                                                    loadTask.clear();
                                                    loadTask = null;
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }.start();
                                }
                            } else {
                                lyricLine1View.setText("");
                                lyricLine1View.setVisibility(View.GONE);
                                titleView2.setText("");
                                titleView2.setVisibility(View.GONE);
                            }
                            bottomBar.setVisibility(nVisible);
                            if (playState != 0 && mediaType == 2 && repeatMode == 2 && galleryView != null && galleryView.getVisibility() == View.VISIBLE) {
                                controlsContainer.setVisibility(View.VISIBLE);
                                controlsContainer.bringToFront();
                                bringControlsToFront();
                            } else {
                                controlsContainer.setVisibility(View.GONE);
                            }
                            return;
                        case 37: // Input device reminder
                            int delay = 1000;
                            if (WaxPlayService.hidReminderMode > 0 && !isSuspended() && busyState == 0) {
                                if (!hasSubtitle && SenderUtils.getHidDeviceCount() <= 0) {
                                    WaxPlayService.showHidPrompt(getActivity(), -1, true);
                                    delay = 3000;
                                } else if (!hasSubtitle && hidDialog == null && !SenderUtils.isHidConnected()) {
                                    hidDialog = new BtHidSelectDialog(getContext(), R.layout.waxplayer_bthidselect, R.style.WaxDialog, viewWidth, viewHeight, PlayerFragment.this);
                                    hidDialog.show();
                                    hasSubtitle = true;
                                }
                                if (getPlayMode() == 2) {
                                    castSessionId = SenderUtils.hidDeviceName;
                                    adaptiveFlag = false;
                                } else {
                                    handler.sendEmptyMessageDelayed(37, delay);
                                }
                            }
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }
}
