/*
 * Runs the receiver's home screen: it starts the background service, shows a cover (a still image,
 * an animated GIF or a downloaded custom cover) with rotating hints and a status panel, and leads
 * the user through a chain of notice and permission dialogs. onResume starts a two-second timer
 * whose task posts message 1 to the UI-thread handler, which rebuilds the status text; other
 * message codes rebuild the layout, run activation checks and show a cast-name dialog. The dialog
 * fields double as state: a non-null field means that dialog is open, and showNextDialog checks
 * them in order (overlay, first notice, second notice, permissions) before telling the service to
 * show its overlay views. Permission and settings screens report back through request codes 1 to 5
 * in onActivityResult and onRequestPermissionsResult. onPause closes every dialog, stops the timer
 * and detaches the activity from the service, so messages still queued are dropped.
 */
package com.evmenex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.TextSwitcherView;

import app.dialog.BaseDialog;
import app.overlay.AppSettings;
import app.res.ActivationDialog;
import app.res.AnimRes;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleRes;
import app.res.ViewIds;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WaxPlayerSetting extends Activity implements View.OnClickListener
{

	/**
	 * Registered as the click listener of whichever cover view setupLayout shows. A tap opens the
	 * main settings screen through the passcode check, except for man values with one prefix,
	 * where taps are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (!WaxPlayService.man.startsWith("FangHuaTech"))
			openMainActivity(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shared settings object taken from WaxPlayService.settings in onCreate, which creates it
	 * there if absent; the persisted notice and consent flags below are read and written through
	 * it.
	 */
	public AppSettings controller = null;

	/**
	 * Each dialog field is non-null only while its dialog is open. The show methods test these
	 * fields to avoid stacking duplicates and to decide which notice comes next, so every dismiss
	 * path must set the field back to null.
	 */
	public BaseDialog overlayDialog = null;
	public BaseDialog firstRunDialog = null;
	public BaseDialog ownPackageDialog = null;
	public BaseDialog fangHuaDialog = null;
	public BaseDialog exitDialog = null;
	public BaseDialog infoDialog = null;
	public BaseDialog startupDialog = null;
	public AlertDialog alertDialog = null;
	public BaseDialog secondNoticeDialog = null;
	public BaseDialog activationDialog = null;
	public BaseDialog passwordDialog = null;
	public ActivationDialog activeDialog = null;

	private boolean menuPressed = false;

	/**
	 * Created in onCreate before setupLayout runs, because the cover download thread and the
	 * refresh timer both post to it; it must exist before requestStatusUpdate or requestInfoUpdate
	 * is called.
	 */
	private Handler handler = null;
	/**
	 * Daemon timer started by startRefreshTimer and cancelled in onPause; null means no refresh is
	 * scheduled.
	 */
	private Timer timer = null;
	private TimerTask timerTask = null;

	/**
	 * Lets only one activation polling thread start per activity instance, even though message 4
	 * can be handled many times.
	 */
	private boolean activationStarted = false;
	/**
	 * Set to 1 when the launching intent carries one specific "data" extra, otherwise 0; message 5
	 * builds its cast-name dialog only for 1.
	 */
	private int launchMode = 0;

	private RelativeLayout rootLayout = null;
	private ImageView coverImage = null;
	private GifView gifView = null;
	private TextView statusText = null;
	private TextView castNameText = null;
	private TextView wifiText = null;
	private ImageView qrImage = null;

	/**
	 * Position of the QR hint in the text switcher's list, or -1 when no QR hint was added.
	 */
	private int switcherIndex = -1;

	/**
	 * Counts slot messages already scheduled: the first waits AppConstants.messageDelay, and later
	 * ones wait a random 300 to 599 ms.
	 */
	private int heatRetries = 0;
	/**
	 * Slot to announce on the next status refresh. onResume sets it to 1 for man values with one
	 * prefix, and message 1 resets it to -1 after scheduling, so there is at most one announcement
	 * per resume.
	 */
	private int heatSlot = -1;

	/**
	 * These fields are static, so grants and request counters persist across activity recreation
	 * within the process, and each permission request is made at most three times per process.
	 */
	public static boolean bluetoothPermissionsGranted = false;
	public static int bluetoothPermissionRequests = 0;
	public static boolean locationPermissionGranted = false;
	public static int locationPermissionRequests = 0;
	/** A path the player could not open for want of storage access, kept once access is asked for (PlayerFragment). */
	public static String pendingText = null;
	/** Hardware-decode level; 5 and above makes the player decode HLS in hardware (PlayerFragment). Nothing sets it. */
	public static int hwDecodeLevel = 0;

	// PalVision: the confirm key pressed three times in a row opens the passcode dialog
	private int keySequence[] = { KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER };
	/**
	 * Time of the previous key in the passcode sequence; a gap of more than one second restarts
	 * matching at index 0.
	 */
	private long lastKeyTime = 0;
	private int keyIndex = 0;

	/**
	 * True once the overlay permission no longer needs asking: always below API 23, after the
	 * stored notice count reaches maxNoticeCount, or once the user was sent to the overlay
	 * settings. Every later notice in the chain waits for it.
	 */
	private boolean overlayChecked = false;
	private boolean bluetoothChecked = false;
	/**
	 * Keeps the no-network dialog from being rebuilt on every two-second refresh; it is cleared
	 * when a Wi-Fi name appears or when the activity pauses.
	 */
	private boolean fangHuaDialogShown = false;
	/**
	 * Copy of WaxPlayService.launcherFlags taken in onResume; when the value 2 bit is set,
	 * onResume returns right after starting the launcher.
	 */
	private int pendingLaunchFlags = 0;

	/**
	 * Runs from the permission dialog's button or back key. Location is asked first; because of
	 * the else, bluetooth is requested only on a later call, once location is granted. The notice
	 * is recorded as seen only when both flags are true.
	 */
	private void ensurePermissions()
	{
		if (activationDialog != null)
		{
			activationDialog.cancel();
			activationDialog.dismiss();
			activationDialog = null;
		}

		if (!locationPermissionGranted)
		{
			checkLocationPermissions(true);
		}
		else if (!bluetoothPermissionsGranted)
		{
			checkBluetoothPermissions(true);
		}

		if (locationPermissionGranted && bluetoothPermissionsGranted)
		{
			controller.setBhNoticed();
			bluetoothChecked = true;
		}
	}

	/**
	 * Static so that the static dismissPmNotice can close it without an activity reference; all
	 * instances share it.
	 */
	public static BaseDialog pmNoticeDialog = null;

	/**
	 * Shows the first-run notice only after the overlay step is done and while no startup notice
	 * is open. AppSettings.firstNotice stays true until the user dismisses the notice, so it comes
	 * back on every resume until then.
	 */
	private void showStartupDialog()
	{
		if (overlayChecked && overlayDialog == null && AppSettings.firstNotice && startupDialog == null && alertDialog == null)
		{
			// In lite mode, player controls hide after 5000 ms.
			if (WaxPlayService.pmLite)
				PlayerFragment.hideControlsDelayMs = 5000;

			// One man value gets the platform AlertDialog, which create() builds without showing,
			// so it needs the explicit show() below.
			if (WaxPlayService.man.equals("OCEANWING"))
			{
				alertDialog = new AlertDialog.Builder(this).setTitle(this.getString(StringIds.tipTitle)).setMessage(this.getString(StringIds.firstNoticeMessage))
						.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dismissStartupDialogs();
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								// Back or Escape act like OK only on ACTION_DOWN, so one press
								// dismisses once rather than on both down and up. Returning false
								// still lets the dialog handle the key.
								if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
								{
									if (event.getAction() == KeyEvent.ACTION_DOWN)
									{
										dismissStartupDialogs();
									}
								}
								return false;
							}
						}).create();
				alertDialog.show();
			}
			else
			{
				startupDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
						AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
						.setTitle(this.getString(StringIds.tipTitle))
						.setMessage(this.getString(StringIds.firstNoticeMessage))
						.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dismissStartupDialogs();
							}
						})
						.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
								{
									if (event.getAction() == KeyEvent.ACTION_DOWN)
									{
										dismissStartupDialogs();
									}
								}
								return false;
							}
						}).create(true);
			}
		}
	}

	/**
	 * Closes whichever startup notice is open, saves that the first notice was seen, and moves on
	 * to the next step in the chain.
	 */
	private void dismissStartupDialogs()
	{
		if (startupDialog != null)
		{
			startupDialog.cancel();
			startupDialog.dismiss();
			startupDialog = null;
		}
		if (alertDialog != null)
		{
			alertDialog.cancel();
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (AppSettings.firstNotice)
			controller.setFirstNotice(false);
		showNextDialog();
	}

	/**
	 * Returns -1 when nothing needs showing: the permission is held, the device or the target is
	 * below API 23, or the user was already asked. Otherwise it creates the overlay notice and
	 * returns 1 on a TV-mode device or 2 otherwise. onResume calls showNextDialog only for results
	 * at or below 0, because the notice's own handler continues the chain.
	 */
	private int checkOverlayPermission()
	{
		boolean tv = false;
		int fll = -1;
		try
		{
			UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
			// TV mode counts only on API 29 and above. If UiModeManager throws, tv stays false and
			// the non-TV wording is used.
			if (Build.VERSION.SDK_INT >= 29 && (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION || WaxPlayService.tfb == 1))
				tv = true;
		}
		catch (Exception e)
		{
		}
		if (Build.VERSION.SDK_INT >= 23 && this.getApplicationInfo().targetSdkVersion >= 23 && !AppConstants.canDrawOverlays(this.getApplicationContext()))
		{
			// If the user was already asked, or the notice is already open, the step is marked
			// done instead of creating a second dialog.
			if (overlayChecked || overlayDialog != null)
			{
				overlayChecked = true;
				fll = -1;
			}
			else
			{
				fll = 1;
				overlayDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
						AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
						.setTitle(this.getString(StringIds.tipTitle))
						.setMessage(tv ? this.getString(StringIds.overlayNoticeTv) : this.getString(StringIds.overlayNotice))
						.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								requestOverlayPermission(true, !true);
							}
						})
						.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
								{
									if (event.getAction() == KeyEvent.ACTION_DOWN)
									{
										requestOverlayPermission(true, !true);
									}
								}
								return false;
							}
						}).create(true);
				if (tv)
				{
					fll = 1;
				}
				else
				{
					fll = 2;
				}
			}
		}
		else
		{
			overlayChecked = true;
			fll = -1;
		}
		return fll;
	}

	/**
	 * Closes the overlay notice and opens the system overlay-permission screen with request code
	 * 1, so onActivityResult continues the chain. If that screen cannot open, the notice count is
	 * raised to its maximum so later launches skip this step, and the chain continues at once.
	 */
	@SuppressLint("InlinedApi")
	private void requestOverlayPermission(boolean yes, boolean showNext)
	{
		if (overlayDialog != null)
		{
			overlayDialog.cancel();
			overlayDialog.dismiss();
			overlayDialog = null;
		}
		// Only the first pass increments the stored counter, so closing the same notice twice
		// counts once.
		if (!overlayChecked)
			controller.incrementFltuiNoticed();
		overlayChecked = true;
		if (yes)
		{
			try
			{
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 1);
			}
			catch (Exception e)
			{
				AppSettings.fltuiNoticedCount = AppSettings.maxNoticeCount;
				showNext = !true;
				showNextDialog();
			}
		}
		if (showNext)
			showNextDialog();
	}

	/**
	 * Returns when the notice is already open or the feature is already running. Both the button
	 * and the back key go to dismissPmNotice, which starts the feature.
	 */
	private void showPmNotice()
	{
		if (pmNoticeDialog != null || WaxPlayService.pmRunning)
			return;
		pmNoticeDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
				AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
				.setTitle(this.getString(StringIds.noticeTitle))
				.setMessage(AppConstants.getLocalizedString("PM_NOTICE"))
				.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dismissPmNotice(WaxPlayerSetting.this);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
						{
							if (event.getAction() == KeyEvent.ACTION_DOWN)
							{
								dismissPmNotice(WaxPlayerSetting.this);
							}
						}
						return false;
					}
				}).create(true);
	}

	/**
	 * Static, so it takes its context explicitly. The feature starts only when the DRM layer is
	 * ready and WaxPlayService.oid returns a non-empty id; otherwise a no-device-id message is
	 * shown instead.
	 */
	public static void dismissPmNotice(Context context)
	{
		if (pmNoticeDialog != null)
		{
			pmNoticeDialog.cancel();
			pmNoticeDialog.dismiss();
			pmNoticeDialog = null;
		}
		String drmPID = "";
		if (WaxPlayService.drmReady)
			drmPID = WaxPlayService.oid(0, "");
		if (drmPID != null && drmPID.length() != 0)
		{
			if (!WaxPlayService.pmRunning)
				WaxPlayService.startPm(context);
		}
		else
		{
			WaxPlayService.showMessage(8, false, context.getString(StringIds.noDeviceId));
		}
	}

	/**
	 * Second link in the chain. It returns unless the overlay step and the first notice are both
	 * finished, no earlier dialog is open, and the second notice is still pending and not already
	 * shown.
	 */
	private void showSecondNotice()
	{
		if (!overlayChecked || overlayDialog != null || AppSettings.firstNotice || startupDialog != null || alertDialog != null || !AppSettings.secondNotice || secondNoticeDialog != null)
			return;
		String content = AppConstants.getLocalizedString("DLG_SECOND_NOTICE");
		if (WaxPlayService.pmLite)
			content = WaxPlayerSetting.this.getString(StringIds.secondNoticeLite);
		secondNoticeDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
				AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
				.setTitle(this.getString(StringIds.noticeTitle))
				.setMessage(content)
				.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dismissSecondNotice();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
						{
							if (event.getAction() == KeyEvent.ACTION_DOWN)
							{
								dismissSecondNotice();
							}
						}
						return false;
					}
				}).create(true);
	}

	/**
	 * Saves that the second notice was seen, then lets the chain pick the next step.
	 */
	private void dismissSecondNotice()
	{
		if (secondNoticeDialog != null)
		{
			secondNoticeDialog.cancel();
			secondNoticeDialog.dismiss();
			secondNoticeDialog = null;
		}
		if (AppSettings.secondNotice)
			controller.setSecondNotice(false);
		showNextDialog();
	}

	/**
	 * Acts only while WaxPlayService.serviceState is 0. It points WaxPlayService.ssp at the app's
	 * files directory, creates and initialises that directory when it is missing, then starts the
	 * service.
	 */
	private void startBackgroundService()
	{
		if (WaxPlayService.serviceState == 0)
		{
			try
			{
				if (this.getApplicationContext() != null && this.getApplicationContext().getFilesDir() != null)
					WaxPlayService.ssp = this.getApplicationContext().getFilesDir().getAbsolutePath();
			}
			catch (Exception e)
			{
			}

			// If the files-directory lookup failed, ssp keeps its earlier value and that path is
			// used here.
			File mh = new File(WaxPlayService.ssp);
			if (!mh.exists())
			{
				mh.mkdir();
				AppConstants.initDirectory(WaxPlayService.ssp);
			}
			Intent intent = new Intent();
			// setPackage makes the service intent explicit, which the platform requires for
			// starting services from API 21 on.
			intent.setAction("com.evmenex.airplaydmr.WaxPlayService");
			intent.setPackage(this.getPackageName());
			try
			{
				// On API 26+ with a target of 26+, a service started from an app that may leave
				// the foreground must use startForegroundService. Start failures are ignored.
				if (Build.VERSION.SDK_INT >= 26 && this.getApplicationInfo().targetSdkVersion >= 26)
					this.startForegroundService(intent);
				else
					this.startService(intent);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Refreshes the static grant flag; below API 31 these runtime permissions do not exist, so the
	 * flag is simply true. With checkOnly true and fewer than three earlier attempts, it requests
	 * all four permissions with code 5. If that request is not made, it asks the user to turn
	 * bluetooth on with code 4. Either way the attempt counts toward the limit.
	 */
	private void checkBluetoothPermissions(boolean checkOnly)
	{
		String btPermissions[] = new String[] { android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_ADVERTISE };
		bluetoothPermissionsGranted = (Build.VERSION.SDK_INT < 31) || (this.getPackageManager().checkPermission(btPermissions[0], getPackageName()) == PackageManager.PERMISSION_GRANTED && this.getPackageManager().checkPermission(btPermissions[1], getPackageName()) == PackageManager.PERMISSION_GRANTED && this.getPackageManager().checkPermission(btPermissions[2], getPackageName()) == PackageManager.PERMISSION_GRANTED && this.getPackageManager().checkPermission(btPermissions[3], getPackageName()) == PackageManager.PERMISSION_GRANTED);

		if (!bluetoothPermissionsGranted && checkOnly && bluetoothPermissionRequests < 3)
		{
			boolean requested = false;
			if (Build.VERSION.SDK_INT >= 31)
			{
				try
				{
					requestPermissions(btPermissions, 5);
					requested = true;
				}
				catch (Exception e)
				{
				}
			}
			// fall back to asking the user to enable bluetooth
			if (!requested)
			{
				try
				{
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 4);
				}
				catch (Exception e2)
				{
					// If even the enable screen cannot open, bluetooth is marked as noticed so
					// this step is not repeated, and the chain moves on.
					AppSettings.bhNoticed = AppSettings.defaultBhNoticed;
					showNextDialog();
				}
			}
			bluetoothPermissionRequests++;
		}
	}

	/**
	 * A permission passes if the device is below API 28, the app targets below 26, or the
	 * permission is granted. The loop stops at the first failure, so the flag is set only when the
	 * count reaches 2 of 2.
	 */
	private void checkLocationPermissions(boolean checkOnly)
	{
		String locationPermissions[] = new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION };
		int locationCount = 0;
		for (locationCount = 0; locationCount < locationPermissions.length; locationCount++)
		{
			if (Build.VERSION.SDK_INT < 28 || this.getApplicationInfo().targetSdkVersion < 26 || this.getPackageManager().checkPermission(locationPermissions[locationCount], getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{

			}
			else
				break;
		}

		if (locationCount == locationPermissions.length)
			locationPermissionGranted = true;

		// With checkOnly true, both permissions are requested together with code 3, up to three
		// times per process. Below API 23 the counter still rises, even though no request is made.
		if (!locationPermissionGranted && checkOnly && locationPermissionRequests < 3)
		{
			if (Build.VERSION.SDK_INT >= 23)
				requestPermissions(locationPermissions, 3);
			locationPermissionRequests++;
		}

		if (locationPermissionGranted)
		{
			// permission alone is not enough, location services must be switched on too
			boolean bGPS = false;
			// The assignment stores whether location services are switched on into the grant flag,
			// so an app holding the permission with location off ends up not granted. Comparing
			// with false then opens the location settings screen when prompting is allowed.
			if (bGPS == (locationPermissionGranted = AppConstants.isLocationEnabled(this)))
			{
				if (checkOnly && Build.VERSION.SDK_INT >= 28 && this.getApplicationInfo().targetSdkVersion >= 26)
				{
					try
					{
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
					catch (Exception e)
					{

					}
				}
			}
		}
	}

	/**
	 * Stops the refresh task and clears the field, so startRefreshTimer creates a fresh timer on
	 * the next resume.
	 */
	private void cancelTimer()
	{
		if (timer != null)
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
		}
	}

	/**
	 * Replaces any open exit dialog. OK calls closeApp. The second button offers Home only when
	 * overlays are allowed (or the device is below API 23) and the device is not flagged with tfb
	 * 1 on API 29+; otherwise it is a Cancel that just closes the dialog.
	 */
	private void showExitDialog()
	{
		if (exitDialog != null)
		{
			exitDialog.cancel();
			exitDialog.dismiss();
			exitDialog = null;
		}

		UiModeManager modeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

		final boolean canGoHome = (Build.VERSION.SDK_INT < 23 || AppConstants.canDrawOverlays(this.getApplicationContext())) && (!(Build.VERSION.SDK_INT >= 29) || WaxPlayService.tfb != 1);

		exitDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground, AppConstants.dialogButtonFocusBackground,
				AppConstants.dialogDivider, ViewIds.message).setTitle(WaxPlayService.man.startsWith("FangHuaTech") ? null : this.getString(StringIds.tipTitle)).setMessage(this.getString(StringIds.exitConfirm))
				.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						closeApp();
						if (exitDialog != null)
						{
							exitDialog.cancel();
							exitDialog.dismiss();
							exitDialog = null;
						}
					}
				})
				.setNegativeButton(this.getString(canGoHome ? StringIds.goHome : StringIds.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (canGoHome)
							goToHome();
						if (exitDialog != null)
						{
							exitDialog.cancel();
							exitDialog.dismiss();
							exitDialog = null;
						}
					}
				}).create(true);
	}

	/**
	 * Builds or rebuilds the screen. start is 1 from onCreate and 0 when message 3 rebuilds after
	 * a custom cover arrives; only a non-zero start launches the download thread. The content view
	 * is set once and reused. Any exception skips the rest, and if neither a GIF view nor an image
	 * view was assigned, the activity finishes and opens the main settings screen instead.
	 */
	private void setupLayout(int start)
	{
		try
		{
			int coverId = DrawableIds.homeCover;

			if (rootLayout == null)
			{
				setContentView(LayoutIds.settingsLayout);
				rootLayout = (RelativeLayout) findViewById(ViewIds.rootLayout);
			}

			// The alternate layout swaps which info text and QR image are used, and hides the
			// other info text.
			if (WaxPlayService.altLayout)
			{
				coverId = DrawableIds.homeCoverAlt;
				statusText = (TextView) findViewById(ViewIds.infoTextAlt);
				TextView waxpublish = (TextView) findViewById(ViewIds.infoText);
				waxpublish.setVisibility(View.GONE);
				qrImage = (ImageView) findViewById(ViewIds.qrImageAlt);
			}
			else
			{
				statusText = (TextView) findViewById(ViewIds.infoText);
				TextView waxpublish2 = (TextView) findViewById(ViewIds.infoTextAlt);
				waxpublish2.setVisibility(View.GONE);
				qrImage = (ImageView) findViewById(ViewIds.qrImage);
			}

			if (AppConstants.edition == 2)
			{
				((TextView) findViewById(ViewIds.icpText)).setVisibility(View.VISIBLE);
				((TextView) findViewById(ViewIds.icpText)).setText("ICP备案号：蜀ICP备2023004183号-3A");
			}

			// The dialogs' size unit (dialogTextUnit) is the status text size plus 2, so a 20 px text
			// gives 22. It must run before statusText is cleared below.
			PlayerFragment.dialogTextUnit = (int) statusText.getTextSize() + 2;

			// For two man values, the cast-name and Wi-Fi labels are set in Chinese when
			// localeIndex is 1 and in English otherwise; one of these values blanks the Wi-Fi
			// label.
			if (WaxPlayService.man.equals("FangHuaTech") || WaxPlayService.man.equals("HEATCast"))
			{
				if (AppConstants.localeIndex == 1)
				{
					((TextView) findViewById(ViewIds.castNameLabel)).setText("投屏名称：");
					((TextView) findViewById(ViewIds.wifiLabel)).setText("无线网络：");
				}
				else
				{
					((TextView) findViewById(ViewIds.castNameLabel)).setText("Cast Name: ");
					((TextView) findViewById(ViewIds.wifiLabel)).setText("WiFi: ");
				}
				if (WaxPlayService.man.equals("HEATCast"))
				{
					((TextView) findViewById(ViewIds.wifiLabel)).setText("");
				}
				((LinearLayout) findViewById(ViewIds.castInfoLayout)).setVisibility(View.VISIBLE);

				// This man value aligns the info block to the left and overlays two extra 5 sp
				// TextViews at fixed pixel margins (1316,438 and 1515,409) on the root layout.
				// Message 1 later fills them with the device name and the Wi-Fi name.
				if (WaxPlayService.man.equals("HEATCast"))
				{
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((LinearLayout) findViewById(ViewIds.castInfoLayout)).getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					((LinearLayout) findViewById(ViewIds.castInfoLayout)).setLayoutParams(params);

					((ImageView) findViewById(ViewIds.castInfoIcon)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(ViewIds.castInfoImage)).setVisibility(View.VISIBLE);
					castNameText = new TextView(this);
					castNameText.setBackgroundColor(0x00000000);
					RelativeLayout.LayoutParams castNameTextParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					if (WaxPlayService.man.equals("HEATCast"))
					{
						castNameText.setTextSize(5.0f);
						castNameText.setTextColor(0xFFF9F9F9);
					}
					castNameTextParams.leftMargin = 1316;
					castNameTextParams.topMargin = 438;
					castNameText.setLayoutParams(castNameTextParams);
					rootLayout.addView(castNameText);
					rootLayout.bringChildToFront(castNameText);
					wifiText = new TextView(this);
					wifiText.setBackgroundColor(0x00000000);
					RelativeLayout.LayoutParams wifiTextParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
					if (WaxPlayService.man.equals("HEATCast"))
					{
						wifiText.setTextSize(5.0f);
						wifiText.setTextColor(0xff000000);
					}
					wifiTextParams.leftMargin = 1515;
					wifiTextParams.topMargin = 409;
					wifiText.setLayoutParams(wifiTextParams);
					rootLayout.addView(wifiText);
					rootLayout.bringChildToFront(wifiText);
				}
			}

			// Cover chosen by man value: one prefix uses an English cover when localeIndex is 0
			// and a Chinese one otherwise, and shows its guide panel.
			if (WaxPlayService.man.startsWith("JingGong"))
			{
				if (AppConstants.localeIndex == 0)
					coverId = AppConstants.coverJingGongEn;
				else
					coverId = AppConstants.coverJingGongCn;
				(findViewById(ViewIds.jingGongPanel)).setVisibility(View.VISIBLE);
			}
			else if (WaxPlayService.man.equals("HEATCast"))
			{
				coverId = AppConstants.coverHeatCast;
			}
			else if (WaxPlayService.man.equals("NovaVision"))
			{
				coverId = AppConstants.coverNovaVision;
				// A bg_home.gif already downloaded into the service directory, if it is non-empty,
				// becomes the custom cover right away.
				String customCover = WaxPlayService.ssp + "/bg_home.gif";
				File gifBg = new File(customCover);
				if (gifBg.exists() && gifBg.length() > 0)
					WaxPlayService.customCover = customCover;
				if (start != 0)
				{
					// keep trying to fetch a custom cover, then rebuild the layout with it
					new Thread()
					{
						public void run()
						{
							// Polls in 10 ms steps until serviceState leaves 0 before any download
							// is attempted.
							while (WaxPlayService.serviceState == 0)
								AppConstants.sleep(10);
							String mh = WaxPlayService.ssp + "/bg_home.gif";
							while (!AppConstants.exiting)
							{
								try
								{
									// Retries once a second until exiting is set. A download
									// counts only if it exceeds 102400 bytes and the file length
									// matches the returned size. For example, a 150000-byte result
									// with a 150000-byte file is renamed into place, while a
									// 50000-byte one is deleted and tried again.
									long sz = AppConstants.httpRequest(null, "GET", "", "http://cover.example:8081/" + AppSettings.nickname + ".gif", null, null, null, "", 0, -1, 0, mh + ".download");
									File t = new File(mh + ".download");
									if (sz > 102400 && t.exists() && t.length() == sz)
									{
										AppConstants.renameFile(mh + ".download", mh);
										WaxPlayService.customCover = mh;
										try
										{
											// Message 3 makes the handler run setupLayout(0) on
											// the UI thread with the new cover, and the thread
											// then ends.
											handler.sendEmptyMessage(3);
											return;
										}
										catch (Exception t3)
										{
										}
									}
									else
									{
										try
										{
											AppConstants.deleteFile(mh + ".download");
										}
										catch (Exception t2)
										{
										}
									}
								}
								catch (Exception t)
								{

								}
								AppConstants.sleep(1000);
							}
						}
					}.start();
				}
			}

			// When info is hidden or any custom cover is set, the hint switcher and status text
			// are hidden. Nulling statusText also makes message 1 skip the status update.
			if (WaxPlayService.hideInfo || WaxPlayService.customCover != null)
			{
				TextSwitcherView switcher = (TextSwitcherView) findViewById(ViewIds.textSwitcher);
				switcher.setVisibility(View.GONE);
				statusText.setVisibility(View.GONE);
				statusText = null;
				qrImage = null;
			}

			try
			{
				// A custom cover that is not a GIF is shown as a plain image and the method
				// returns, skipping the GIF view and the hint rotation.
				if (WaxPlayService.customCover != null && !WaxPlayService.customCover.endsWith(".gif") && new File(WaxPlayService.customCover).exists())
				{
					coverImage = (ImageView) findViewById(ViewIds.coverImage);
					coverImage.setImageURI(Uri.fromFile(new File(WaxPlayService.customCover)));
					coverImage.setVisibility(View.VISIBLE);
					coverImage.setOnClickListener(this);
					return;
				}
			}
			catch (Exception e)
			{
			}

			boolean isgif = true;
			try
			{
				// The cover counts as a GIF when the resource's file path ends in .gif
				// (case-insensitively) or the custom cover is a GIF; if the lookup throws, the
				// default true stands.
				TypedValue coverValue = new TypedValue();
				this.getResources().getValue(coverId, coverValue, true);
				isgif = (coverValue.string != null && coverValue.string.toString().toLowerCase().endsWith(".gif")) || (WaxPlayService.customCover != null && WaxPlayService.customCover.endsWith(".gif"));
			}
			catch (Exception e)
			{
			}

			if (isgif)
			{
				try
				{
					if (gifView != null)
					{
						gifView.h();
					}
					gifView = (GifView) findViewById(ViewIds.coverGif);
					if (WaxPlayService.customCover != null && WaxPlayService.customCover.endsWith(".gif") && new File(WaxPlayService.customCover).exists())
					{
						gifView.setGifImage(new FileInputStream(new File(WaxPlayService.customCover)));
					}
					else
						gifView.setGifImage(coverId);
					gifView.setGifImageType(GifView.GifImageType.COVER);
					gifView.setVisibility(View.VISIBLE);
					gifView.setOnClickListener(this);
					gifView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout()
						{
							try
							{
								gifView.j(gifView.getWidth(), gifView.getHeight());
							}
							catch (Exception e)
							{
							}
						}
					});
				}
				catch (Exception e)
				{
					// Any GIF failure falls through to the still-image fallback below.
					gifView = null;
				}
			}

			try
			{
				if (gifView == null)
				{
					coverImage = (ImageView) findViewById(ViewIds.coverImage);
					coverImage.setImageResource(coverId);
					coverImage.setVisibility(View.VISIBLE);
					coverImage.setOnClickListener(this);
				}
			}
			catch (Exception e)
			{
				coverImage = null;
			}
			// Hints rotate only while the switcher is visible. The general and last hints are
			// always present; the extra hint and the web and QR pair are added unless hidden or
			// the man value has one prefix, so the list holds 2 to 5 entries.
			if (((TextSwitcherView) findViewById(ViewIds.textSwitcher)).getVisibility() != View.GONE)
			{
				TextSwitcherView switcher = (TextSwitcherView) findViewById(ViewIds.textSwitcher);
				final ArrayList<String> strs = new ArrayList<String>();
				String s0 = this.getString(StringIds.hintGeneral);
				String s1 = this.getString(StringIds.hintExtra);
				String s2 = this.getString(StringIds.hintWeb);
				String s3 = this.getString(StringIds.hintQrCode);
				String s4 = this.getString(StringIds.hintLast);
				qrImage = null;
				strs.add(s0);

				if (!WaxPlayService.hideExtraHint && !WaxPlayService.man.startsWith("JingGong"))
					strs.add(s1);
				if (!WaxPlayService.hideWebHint && !WaxPlayService.man.startsWith("JingGong"))
				{
					strs.add(s2);
					strs.add(s3);
					// Records the QR hint's position: 3 when the extra hint was added (general,
					// extra, web, QR), or 2 without it.
					switcherIndex = strs.size() - 1;
					String qrText = "http://" + WaxPlayService.webAddress;
					if (qrImage != null)
					{
						final int qrlen = 300;
						final Bitmap qrBitmap = AppConstants.createQrCode(qrText, qrlen, qrlen);

						if (qrBitmap != null)
						{
							qrImage.setImageBitmap(qrBitmap);
						}
					}
				}
				strs.add(s4);

				// the QR image is only shown while the QR hint is on screen
				switcher.setOnSwitchedListener(new TextSwitcherView.OnSwitchedListener()
				{
					@Override
					public void onSwitched(int currentIndex)
					{
						if (qrImage != null)
						{
							if (currentIndex == switcherIndex && statusText != null && statusText.getVisibility() == View.VISIBLE)
								qrImage.setVisibility(View.VISIBLE);
							else
								qrImage.setVisibility(View.GONE);
						}
					}
				});

				// Each hint stays on screen for 5000 ms; the size check always passes, since at
				// least two hints were added.
				if (strs.size() >= 1)
					switcher.startSwitching(strs, 5 * 1000, AnimRes.switcherIn, AnimRes.switcherOut);
			}
		}
		catch (Exception t)
		{

		}
		// Also reached after an exception above, so a layout that failed to build still leads to a
		// usable screen.
		if (gifView == null && coverImage == null)
		{
			finish();
			openMainActivity(true);
		}
	}

	/**
	 * Does nothing while a timer exists, so repeated resumes do not stack tasks. The daemon timer
	 * thread only posts message 1 and leaves all view work to the handler. onResume passes no
	 * delay and a 2000 ms period.
	 */
	private void startRefreshTimer(int delay, int interval)
	{
		if (timer == null)
		{
			timer = new Timer(true);
			try
			{
				timerTask = new TimerTask()
				{
					public void run()
					{
						requestStatusUpdate();
					}
				};
				// schedule throws for a negative delay, a non-positive period or a cancelled
				// timer; those exceptions are ignored here.
				timer.schedule(timerTask, delay, interval);
			}
			catch (IllegalArgumentException e)
			{
			}
			catch (IllegalStateException e)
			{
			}
		}
	}

	/**
	 * Returns when the main screen is disabled. Without force, a non-empty stored passcode diverts
	 * to the password dialog, and a correct entry there calls back here with force true.
	 */
	private void openMainActivity(boolean force)
	{
		if (WaxPlayService.mainDisabled)
			return;

		if (!force)
		{
			String code = controller.getSetPasscode();
			if (code != null && code.length() > 0)
			{
				showPasswordDialog();
				return;
			}
		}
		Intent intent = new Intent(this, WaxPlayerSetting2.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppConstants.startActivitySafely(this, intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Last link in the chain, for builds that need nearby access. Once all earlier dialogs are
	 * done and none is open, it shows the permission notice if either the location flag or the
	 * bluetooth flag is false; its button runs ensurePermissions.
	 */
	private void showActivationDialog()
	{
		if (WaxPlayService.nearbyRequired && activationDialog == null && overlayChecked && overlayDialog == null && !AppSettings.firstNotice && startupDialog == null && alertDialog == null && !AppSettings.secondNotice && secondNoticeDialog == null)
		{

			boolean haveLocationPermission = !locationPermissionGranted || !bluetoothPermissionsGranted;
			if (haveLocationPermission)
			{
				activationDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
						AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
						.setTitle(this.getString(StringIds.tipTitle))
						.setMessage(this.getString(StringIds.permissionNotice))
						.setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								ensurePermissions();
							}
						})
						.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
								{
									if (event.getAction() == KeyEvent.ACTION_DOWN)
									{
										ensurePermissions();
									}
								}
								return false;
							}
						}).create(true);
			}
		}
	}

	/**
	 * Called after each dialog closes and after each permission or settings result. Each show
	 * method checks its own preconditions, so calling all three in order opens at most the first
	 * pending step. Once no step is pending or open, the service is told to show its five overlay
	 * views with mode 1.
	 */
	public void showNextDialog()
	{
		showStartupDialog();
		showSecondNotice();
		showActivationDialog();
		if (overlayChecked && overlayDialog == null && !AppSettings.firstNotice && startupDialog == null && alertDialog == null && !AppSettings.secondNotice && secondNoticeDialog == null && (!WaxPlayService.nearbyRequired || activationDialog == null))
		{
			WaxPlayService.showAdView(this, 1, WaxPlayService.adView);
			WaxPlayService.showNoticeView(this, 1, WaxPlayService.noticeView);
			WaxPlayService.showTipView(this, 1, WaxPlayService.tipView);
			WaxPlayService.showEchoView(this, 1, WaxPlayService.echoView);
			WaxPlayService.showFloatView(this, 1, WaxPlayService.floatView);
		}
	}

	/**
	 * Privacy consent, shown only for edition 2 and only until privNoticed becomes 1. Agreeing
	 * saves consent and runs the overlay check; disagreeing closes the app. The back-key handler
	 * acts only outside edition 2, so in edition 2 the user has to pick a button.
	 */
	public void showFirstRunDialog()
	{
		if (AppConstants.edition != 2 || controller.getPrivNoticed() != 0 || firstRunDialog != null)
			return;
		BaseDialog.Builder firstRunBuilder = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
				AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
				.setTitle(this.getString(StringIds.privacyTitle))
				.setMessage(this.getString(StringIds.privacyMessage))
				.setPositiveButton(this.getString(StringIds.agree), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (firstRunDialog != null)
						{
							firstRunDialog.cancel();
							firstRunDialog.dismiss();
							firstRunDialog = null;
						}
						// The stored flag is still 0 at this point, so the overlay check runs
						// before consent is saved.
						if (AppConstants.edition == 2 && controller.getPrivNoticed() == 0)
							checkOverlayPermission();
						controller.setPrivNoticed(1);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
						{
							if (event.getAction() == KeyEvent.ACTION_DOWN && AppConstants.edition != 2)
							{
								if (firstRunDialog != null)
								{
									firstRunDialog.cancel();
									firstRunDialog.dismiss();
									firstRunDialog = null;
								}
								if (controller.getPrivNoticed() == 0)
									checkOverlayPermission();
								controller.setPrivNoticed(1);
							}
						}
						return false;
					}
				});
		if (AppConstants.edition == 2)
			firstRunBuilder.setNegativeButton(this.getString(StringIds.disagree), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (firstRunDialog != null)
					{
						firstRunDialog.cancel();
						firstRunDialog.dismiss();
						firstRunDialog = null;
					}
					closeApp();
				}
			});
		firstRunDialog = firstRunBuilder.create(true);
	}

	/**
	 * Sends the user to the launcher with a HOME intent; this activity stays in the background
	 * rather than finishing.
	 */
	public void goToHome()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	public void closeApp()
	{
		// Setting exiting makes onCreate finish at once and makes the handler ignore messages, and
		// it stops the background loops. The sticky service would keep the process (and the flag)
		// alive, so it is stopped and the process ends, and a later launch starts afresh.
		if (!AppConstants.exiting)
			AppConstants.exiting = true;
		// Exceptions are caught so that exitDelayed(500, ...) still runs whether or not stopping
		// the service or finishing throws.
		try
		{
			this.stopService(new Intent(this, WaxPlayService.class));
			this.onBackPressed();
			this.finish();
		}
		catch (Exception e)
		{
		}
		AppConstants.exitDelayed(500, null);
	}

	/**
	 * Replaces any open password dialog. It is created with false and shown explicitly only after
	 * the key listener is attached; then the input field takes focus and the soft keyboard is
	 * requested.
	 */
	public void showPasswordDialog()
	{
		if (passwordDialog != null)
		{
			passwordDialog.cancel();
			passwordDialog.dismiss();
			passwordDialog = null;
		}

		LayoutInflater factory = LayoutInflater.from(this);
		final View container = factory.inflate(LayoutIds.passwordLayout, null);

		passwordDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
				AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message).setTitle(this.getString(StringIds.passwordTitle)).setView(container).setPositiveButton(this.getString(StringIds.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (passwordDialog != null)
				{
					passwordDialog.cancel();
					passwordDialog.dismiss();
					passwordDialog = null;

					EditText passwordEditText = (EditText) container.findViewById(ViewIds.passwordEdit);
					String inputCode = passwordEditText.getText().toString().trim();
					String realCode = controller.getSetPasscode();
					// The trimmed input must equal the stored passcode exactly. A wrong code
					// simply closes the dialog, with no message.
					if (realCode != null && inputCode != null && realCode.equals(inputCode))
						openMainActivity(true);
				}
			}
		})
				.setNegativeButton(this.getString(StringIds.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (passwordDialog != null)
						{
							passwordDialog.cancel();
							passwordDialog.dismiss();
							passwordDialog = null;
						}
					}
				}).create(false);

		// The OK button exists only after create, so it is fetched here for the field's key
		// listener.
		Button yesButton = (passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE);
		EditText passwordEditText = (EditText) container.findViewById(ViewIds.passwordEdit);
		passwordEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Back, Escape or D-pad down in the field move focus to OK instead of closing the
				// dialog, so a D-pad can reach the button; returning true consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
				{
					yesButton.requestFocus();
					return true;
				}
				return false;
			}
		});
		passwordDialog.show();
		try
		{
			EditText passwordEditText2 = (EditText) container.findViewById(ViewIds.passwordEdit);
			passwordEditText2.requestFocus();
			InputMethodManager imm = (InputMethodManager) passwordEditText2.getContext().getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(passwordEditText2, 0);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Removing any pending message 5 first keeps at most one queued. It can be called from other
	 * threads, because the work runs on the handler's UI thread.
	 */
	public void requestInfoUpdate()
	{
		handler.removeMessages(5);
		handler.sendEmptyMessage(5);
	}

	/**
	 * Called by the timer thread every 2000 ms. Dropping a still-pending message 1 stops refreshes
	 * from piling up when the UI thread is slow.
	 */
	public void requestStatusUpdate()
	{
		handler.removeMessages(1);
		handler.sendEmptyMessage(1);
	}

	/**
	 * For one man value, D-pad center opens the main screen without the passcode check. The event
	 * is still passed on, so onKeyDown sees it too.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (WaxPlayService.man.equals("FangHuaTech2") && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			openMainActivity(true);
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Request codes: 4 is the bluetooth enable screen, and the network restarts only if the user
	 * turned bluetooth on. 1 is the overlay settings screen: a toast appears if the permission is
	 * still missing, then the chain continues. 2 is the echo manager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 4)
		{
			if (resultCode == RESULT_OK)
			{
				WaxPlayService.restartNetwork(this, RESULT_OK, true);
				showNextDialog();
			}
		}
		else if (requestCode == 1)
		{
			if (Build.VERSION.SDK_INT >= 23)
			{
				if (!AppConstants.canDrawOverlays(this))
					Toast.makeText(this, this.getString(StringIds.overlayNotice), Toast.LENGTH_SHORT).show();
			}
			showNextDialog();
		}
		else if (requestCode == 2)
		{
			// echoMgrState is negated when the manager opens, so its absolute value is the state.
			// 0 or 2 restores the default echo view; 3 installs the manager package and leaves
			// this screen. The state is then reset to 0.
			int fromAPK = WaxPlayService.echoMgrState;
			if (fromAPK < 0)
				fromAPK = -fromAPK;
			if (fromAPK == 0 || fromAPK == 2)
			{
				WaxPlayService.echoViewMode = WaxPlayService.echoViewModeDefault;
				WaxPlayService.showEchoView(this, 1, WaxPlayService.echoView);
			}
			else if (fromAPK == 3)
			{
				WaxPlayService.installApk(this, WaxPlayService.echoMgrApk);
				try
				{
					this.onBackPressed();
				}
				catch (Exception e)
				{
				}
			}
			WaxPlayService.echoMgrState = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("_ADJNI_", "Settings onCreate called");
		// While the app is exiting, the activity finishes at once, so a relaunch during shutdown
		// shows nothing.
		if (AppConstants.exiting)
		{
			this.finish();
			return;
		}
		WaxPlayService.prepare(this);
		if (WaxPlayService.settings == null)
			WaxPlayService.settings = new AppSettings(this);
		controller = WaxPlayService.settings;
		// The overlay step counts as done below API 23 or once the stored notice count has reached
		// maxNoticeCount.
		overlayChecked = (Build.VERSION.SDK_INT < 23 || AppSettings.fltuiNoticedCount >= AppSettings.maxNoticeCount);
		bluetoothChecked = (AppSettings.bhNoticed >= AppSettings.defaultBhNoticed);

		// For one specific package name without authorization, auto-boot is switched off.
		if (this.getPackageName().equals("com.evmenex.airplaydmr_OW") && !WaxPlayService.isAuthorized() && AppSettings.autoBoot != 0)
			controller.setAutoBoot(0);

		try
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				String data = intent.getStringExtra("data");
				if (data != null && data.equals("com.oceanwing.receiver"))
				{
					launchMode = 1;
				}
			}
		}
		catch (Exception e)
		{
		}

		// The service starts before the settingsDisabled check, so it runs even when this screen
		// then closes itself.
		startBackgroundService();

		if (AppSettings.airMirrorResolution != 0)
			WaxPlayService.amr = AppSettings.airMirrorResolution;
		
		if (WaxPlayService.settingsDisabled)
		{
			finish();
			return;
		}	

		WaxPlayService.attachSettings(this);

		// UI-thread handler for message codes 1 (status refresh), 2 (slot message), 3 (layout
		// rebuild), 4 (activation check) and 5 (cast-name dialog). Messages that arrive while
		// exiting, or while paused (settingsActivity is null), are dropped.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if (AppConstants.exiting || WaxPlayService.settingsActivity == null)
				{
					super.handleMessage(msg);
					return;
				}
				final int m = msg.what;

				switch (m)
				{
					case 1:
						String ip = "";
						// For three man prefixes, the location permission is checked first (and
						// requested within its limit), since Android reveals the Wi-Fi name only
						// with location access; then the Wi-Fi name is read.
						if (WaxPlayService.man.startsWith("FangHuaTech") || WaxPlayService.man.startsWith("JingGong") || WaxPlayService.man.startsWith("HEATCast"))
						{
							checkLocationPermissions(true);
							try
							{
								ip = AppConstants.getWifiName(WaxPlayerSetting.this);
							}
							catch (Exception t)
							{
							}
						}
						// One prefix fills the three guide lines, in English when localeIndex is 0
						// and in Chinese otherwise, plus a 200 by 200 QR code of the download
						// address.
						if (WaxPlayService.man.startsWith("JingGong"))
						{
							if (AppConstants.localeIndex == 0)
							{
								((TextView) findViewById(ViewIds.guideTextTop)).setText(Html.fromHtml("Download from <font color=\"#D18E88\">get.example/mt</font> or scan QR-Code"));
								((TextView) findViewById(ViewIds.guideTextMiddle)).setText(Html.fromHtml("Connect all devices to the same WiFi <font color=\"#D18E88\">" + ip + "</font><br>IP：" + WaxPlayService.ipAddress));
								((TextView) findViewById(ViewIds.guideTextBottom)).setText(Html.fromHtml("Select Screen Miroring in System Menu for iPhone<br>Start cast-AD for Android <br>then select <font color=\"#D18E88\">" + WaxPlayService.deviceName + "</font>"));
							}
							else
							{
								((TextView) findViewById(ViewIds.guideTextTop)).setText(Html.fromHtml("安卓手机访问 <font color=\"#D18E88\">get.example/mt</font> 或扫描二维码"));
								((TextView) findViewById(ViewIds.guideTextMiddle)).setText(Html.fromHtml("确保所有设备已连接到同一网络 <font color=\"#D18E88\">" + ip + "</font><br>IP：" + WaxPlayService.ipAddress));
								((TextView) findViewById(ViewIds.guideTextBottom)).setText(Html.fromHtml("苹果手机滑出 系统菜单，打开 屏幕镜像<br>安卓手机打开 cast-AD<br>选择 <font color=\"#D18E88\">" + WaxPlayService.deviceName + "</font>"));
							}
							Bitmap qrBitmap = null;
							qrBitmap = AppConstants.createQrCode("http://get.example/mt", 200, 200);

							if (qrBitmap != null)
							{
								((ImageView) findViewById(ViewIds.guideQrImage)).setImageBitmap(qrBitmap);
							}
						}
						else if (WaxPlayService.man.equals("FangHuaTech") || WaxPlayService.man.startsWith("HEATCast"))
						{
							((TextView) findViewById(ViewIds.castNameValue)).setText(WaxPlayService.deviceName);
							((TextView) findViewById(ViewIds.wifiValue)).setText(ip);
							if (castNameText != null)
								castNameText.setText(WaxPlayService.deviceName);
							if (wifiText != null)
								wifiText.setText(ip);

							// Schedules one slot message per resume. The first retry count uses
							// AppConstants.messageDelay; later resumes wait 300 + nextInt(300),
							// which is 300 to 599 ms.
							if (heatSlot >= 0 && WaxPlayService.slotNoticeEnabled)
							{
								Random rnd = new Random(System.currentTimeMillis());
								Message slotMsg = Message.obtain();
								slotMsg.arg1 = heatSlot;
								slotMsg.what = 2;
								handler.sendMessageDelayed(slotMsg, heatRetries == 0 ? AppConstants.messageDelay : (rnd.nextInt(300) + 300));
								heatRetries++;
								heatSlot = -1;
							}
						}
						// The status text lists each label on its own line with its value on the
						// next, indented by a full-width space; kk counts the values actually
						// present. For example, a device name "TV" with an empty IP gives kk 1:
						// the name label, the indented TV, then the IP label alone. With kk 0 the
						// text is hidden.
						if (!WaxPlayService.man.startsWith("JingGong") && statusText != null)
						{
							int kk = 0;
							String statuString = "";
							if (WaxPlayService.man.equals("FangHuaTech2") && ip != null && ip.length() > 0)
							{
								statuString += WaxPlayerSetting.this.getString(StringIds.labelWifi);
								statuString += "\n";
								statuString += "　";
								statuString += ip;
								statuString += "\n";
								kk++;
							}
							statuString += WaxPlayerSetting.this.getString(StringIds.labelName);
							statuString += "\n";
							if (WaxPlayService.deviceName != null && WaxPlayService.deviceName.length() > 0)
							{
								statuString += "　";
								statuString += WaxPlayService.deviceName;
								kk++;
							}
							statuString += "\n";
							statuString += WaxPlayerSetting.this.getString(StringIds.labelIp);
							statuString += "\n";
							if (WaxPlayService.ipAddress != null && WaxPlayService.ipAddress.length() > 0)
							{
								statuString += "　";
								statuString += WaxPlayService.ipAddress;
								kk++;
							}
							// The hostname row appears only when enabled in settings and the man
							// value lacks one prefix.
							if (AppSettings.showHostname != 0 && WaxPlayService.man.startsWith("FangHuaTech") == false)
							{
								statuString += "\n";
								statuString += WaxPlayerSetting.this.getString(StringIds.labelHostname);
								statuString += "\n";
								if (WaxPlayService.hostName != null && WaxPlayService.hostName.length() > 0)
								{
									statuString += "　";
									statuString += WaxPlayService.hostName;
									kk++;
								}
							}
							if (AppSettings.dynamicPassword != 0 || (AppSettings.password != null && AppSettings.password.length() > 0))
							{
								statuString += "\n";
								statuString += WaxPlayerSetting.this.getString(StringIds.labelPassword);
								statuString += "\n";
								// the password is shown masked, at half its length
								String s1 = "";
								// Prints one asterisk per two characters of the stored password,
								// so a 9-character password shows as 4 asterisks; this reads
								// AppSettings.password even when only dynamicPassword is set.
								while (AppSettings.password != null && s1.length() < ((AppSettings.password.length()) / 2))
									s1 += "*";
								statuString += "　";
								statuString += s1;
								kk++;
							}
							statusText.setTextColor(0xffcccccc);
							if (kk > 0)
							{
								statusText.setText(statuString);
								statusText.setVisibility(View.VISIBLE);
								// The QR image is kept square at the status text's height; its
								// params are reassigned only when that height changed, which
								// avoids a layout pass on every refresh.
								if (qrImage != null)
								{
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) qrImage.getLayoutParams();
									if (params.width != statusText.getHeight())
									{
										params.width = params.height = statusText.getHeight();
										qrImage.setLayoutParams(params);
									}
								}
							}
							else
							{
								statusText.setText("");
								statusText.setVisibility(View.GONE);
							}
						}
						if (WaxPlayService.man.startsWith("FangHuaTech"))
						{
							// For one prefix, shows the no-network dialog once when both the
							// device name and the Wi-Fi name are empty. The shown flag stops it
							// being rebuilt every two seconds. A Wi-Fi name appearing closes it
							// and clears the flag, so a later loss shows it again.
							if (!fangHuaDialogShown && ((WaxPlayService.deviceName == null || WaxPlayService.deviceName.length() == 0) && (ip == null || ip.length() == 0)))
							{
								fangHuaDialog = new BaseDialog.Builder(WaxPlayerSetting.this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground, AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
										.setTitle(WaxPlayService.man.startsWith("FangHuaTech") ? null : WaxPlayerSetting.this.getString(StringIds.tipTitle))
										.setMessage(WaxPlayerSetting.this.getString(StringIds.noNetwork))
										.setPositiveButton(WaxPlayerSetting.this.getString(StringIds.ok), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												if (fangHuaDialog != null)
												{
													fangHuaDialog.cancel();
													fangHuaDialog.dismiss();
													fangHuaDialog = null;
												}
											}
										})
										.setOnKeyListener(new DialogInterface.OnKeyListener()
										{
											@Override
											public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
											{
												if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
												{
													if (event.getAction() == KeyEvent.ACTION_DOWN)
													{
														if (fangHuaDialog != null)
														{
															fangHuaDialog.cancel();
															fangHuaDialog.dismiss();
															fangHuaDialog = null;
														}
													}
												}
												return false;
											}
										}).create(true);
								fangHuaDialogShown = true;
							}
							if (ip != null && ip.length() > 0)
							{
								if (fangHuaDialog != null)
								{
									fangHuaDialog.cancel();
									fangHuaDialog.dismiss();
									fangHuaDialog = null;
								}
								fangHuaDialogShown = false;
							}
						}
						break;
					case 2:
						// Shows a message in the slot from arg1, with a sender label chosen by man
						// prefix, lasting three message delays.
						String t = WaxPlayService.man.startsWith("FangHuaTech") ? WaxPlayerSetting.this.getString(StringIds.slotSender) : "CastHub@Studio";
						WaxPlayService.showMessage(msg.arg1, false, t, 3 * AppConstants.messageDelay, true);
						break;
					case 4:
						// While in activation mode, waits for the DRM layer in 200 ms steps before
						// checking activation.
						if (WaxPlayService.activationMode && !WaxPlayService.drmReady)
						{
							handler.sendEmptyMessageDelayed(4, 200);
							return;
						}
						if (WaxPlayService.activationMode && controller.getActivationResult() == 0)
						{
							// Only a -11 result opens the activation dialog, replacing any one
							// already open.
							if (WaxPlayService.checkActivation() == -11)
							{
								if (activeDialog != null)
								{
									activeDialog.cancel();
									activeDialog.dismiss();
									activeDialog = null;
								}
								activeDialog = new ActivationDialog(WaxPlayerSetting.this, AppConstants.activationLayout, AppConstants.dialogTheme, WaxPlayService.screenWidth, WaxPlayService.screenHeight);
								activeDialog.show();
							}
							// Starts one polling thread per activity. Every 2000 ms, while the
							// activation dialog is closed and a code of at least 10 characters is
							// stored, it shows a checking message; it stops once the result is 1.
							if (!activationStarted)
							{
								// poll until the entered activation code has been accepted
								new Thread()
								{
									public void run()
									{
										while (!AppConstants.exiting)
										{
											if (activeDialog == null && WaxPlayer.playService != null)
											{
												if (controller.getActivationCode().length() >= 10)
												{
													WaxPlayer.playService.showMessage(5, true, AppConstants.localeIndex == 1 ? "正在检测激活状态..." : "CHECKING ACTIVATION...", 0);
													if (controller.getActivationResult() == 1)
													{
														WaxPlayer.playService.showMessage(5, true, AppConstants.localeIndex == 1 ? "激活成功！" : "ACTIVATION SUCCESS!", 0);
														break;
													}
												}
											}
											AppConstants.sleep(2000);
										}
									}
								}.start();
								activationStarted = true;
							}
						}
						break;
					case 5:
						String desc = null;
						// Only launchMode 1 builds a text, wrapping the device name between the
						// prefix and suffix strings; mode 0 shows nothing.
						if (launchMode == 1)
						{
							desc = WaxPlayerSetting.this.getString(StringIds.castNamePrefix) + WaxPlayService.deviceName + WaxPlayerSetting.this.getString(StringIds.castNameSuffix);
						}
						if (launchMode != 0 && desc != null)
						{
							infoDialog = new BaseDialog.Builder(WaxPlayerSetting.this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
									AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
									.setTitle(WaxPlayerSetting.this.getString(StringIds.tipTitle))
									.setMessage(desc)
									.setPositiveButton(WaxPlayerSetting.this.getString(StringIds.ok), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											if (infoDialog != null)
											{
												infoDialog.cancel();
												infoDialog.dismiss();
												infoDialog = null;
											}
										}
									})
									.setOnKeyListener(new DialogInterface.OnKeyListener()
									{
										@Override
										public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
										{
											if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
											{
												if (event.getAction() == KeyEvent.ACTION_DOWN)
												{
													if (infoDialog != null)
													{
														infoDialog.cancel();
														infoDialog.dismiss();
														infoDialog = null;
													}
												}
											}
											return false;
										}
									}).create(true);
						}
						break;
					// Rebuilds after the custom cover download; start 0 keeps setupLayout from
					// starting another download thread.
					case 3:
						setupLayout(0);
						break;
					default:
						break;
				}
			}
		};
		AppConstants.activeStyle = StyleRes.settingsStyle;
		setupLayout(1);
	}

	@Override
	protected void onDestroy()
	{
		Log.i("_ADJNI_", "Settings onDestroy called");
		// Errors while releasing the GIF view are ignored, so super.onDestroy always runs.
		try
		{
			if (gifView != null)
			{
				gifView.h();
			}
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	/**
	 * Back or Escape, depending on the man value, does normal back handling, goes home, or opens
	 * the exit dialog, and is always consumed. Volume and Home keys go to the system. For one
	 * prefix, every key except Menu passes through. For one other man value, keys feed the
	 * three-press passcode sequence. Any other key opens the main screen through the passcode
	 * check.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
		{
			if (WaxPlayService.man.equals("PalVision"))
			{
				this.onBackPressed();
			}
			else if (WaxPlayService.man.equals("HUAN_SCBT"))
			{
				goToHome();
			}
			else
			{
				showExitDialog();
				menuPressed = true;
			}
			return true;
		}
		else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
				|| (keyCode == KeyEvent.KEYCODE_HOME))
		{
			return false;
		}
		else if (WaxPlayService.man.startsWith("FangHuaTech") && keyCode != KeyEvent.KEYCODE_MENU)
		{
			return false;
		}
		else if (WaxPlayService.man.equals("PalVision"))
		{
			if ((System.currentTimeMillis() - lastKeyTime) > 1000)
				keyIndex = 0;
			// A first press of D-pad center or Enter rewrites the whole sequence to that key, so
			// either key works as long as all three presses match. For example, center three
			// times, each within one second of the last, opens the password dialog, while center
			// then Enter resets the count to 0.
			boolean firstKeyInPalvisionMode = (keyIndex == 0) && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
			if (firstKeyInPalvisionMode)
			{
				for (int k = 0; k < keySequence.length; k++)
					keySequence[k] = keyCode;
			}
			lastKeyTime = System.currentTimeMillis();
			if (keyIndex < keySequence.length && keyCode == keySequence[keyIndex])
				keyIndex++;
			else
				keyIndex = 0;
			if (keyIndex == keySequence.length)
			{
				showPasswordDialog();
				keyIndex = 0;
			}
			return true;
		}
		openMainActivity(false);
		return true;
	}

	/**
	 * Back and Escape are consumed on release too, so the default Activity handling does not call
	 * onBackPressed after onKeyDown has already acted.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
			return true;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Closes every dialog, including the static notice that all instances share, stops the refresh
	 * timer and hides the service's overlay views. Clearing settingsActivity makes the handler
	 * ignore messages still queued; onResume sets it again and restarts the dialog chain.
	 */
	@Override
	protected void onPause()
	{
		Log.i("_ADJNI_", "Settings onPause called");
		if (overlayDialog != null)
		{
			overlayDialog.cancel();
			overlayDialog.dismiss();
			overlayDialog = null;
		}
		if (firstRunDialog != null)
		{
			firstRunDialog.cancel();
			firstRunDialog.dismiss();
			firstRunDialog = null;
		}
		if (ownPackageDialog != null)
		{
			ownPackageDialog.cancel();
			ownPackageDialog.dismiss();
			ownPackageDialog = null;
		}
		if (fangHuaDialog != null)
		{
			fangHuaDialog.cancel();
			fangHuaDialog.dismiss();
			fangHuaDialog = null;
			// Clearing the flag lets the no-network dialog appear again after resume.
			fangHuaDialogShown = false;
		}
		if (infoDialog != null)
		{
			infoDialog.cancel();
			infoDialog.dismiss();
			infoDialog = null;
		}
		if (startupDialog != null)
		{
			startupDialog.cancel();
			startupDialog.dismiss();
			startupDialog = null;
		}
		if (alertDialog != null)
		{
			alertDialog.cancel();
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (secondNoticeDialog != null)
		{
			secondNoticeDialog.cancel();
			secondNoticeDialog.dismiss();
			secondNoticeDialog = null;
		}
		if (activationDialog != null)
		{
			activationDialog.cancel();
			activationDialog.dismiss();
			activationDialog = null;
		}
		if (pmNoticeDialog != null)
		{
			pmNoticeDialog.cancel();
			pmNoticeDialog.dismiss();
			pmNoticeDialog = null;
		}
		if (passwordDialog != null)
		{
			passwordDialog.cancel();
			passwordDialog.dismiss();
			passwordDialog = null;
		}
		if (activeDialog != null)
		{
			activeDialog.cancel();
			activeDialog.dismiss();
			activeDialog = null;
		}
		if (exitDialog != null)
		{
			exitDialog.cancel();
			exitDialog.dismiss();
			exitDialog = null;
		}
		cancelTimer();

		WaxPlayService.hideAdView(1);
		WaxPlayService.hideNoticeView(1);
		WaxPlayService.hideTipView(1);
		WaxPlayService.hideEchoView(1);
		WaxPlayService.hideFloatView(1);

		WaxPlayService.settingsActivity = null;

		super.onPause();
	}

	/**
	 * Code 3 is location and code 5 is bluetooth. If the first permission is granted, the flags
	 * are re-read without prompting again (checkOnly false). The network restarts only in nearby
	 * builds for location, but always for bluetooth; in both cases the chain then continues.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 3)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				checkLocationPermissions(false);

			if (WaxPlayService.nearbyRequired)
			{
				WaxPlayService.restartNetwork(this, RESULT_OK, true);
				showNextDialog();
			}
		}
		else if (requestCode == 5)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				checkBluetoothPermissions(false);

			WaxPlayService.restartNetwork(this, RESULT_OK, true);
			showNextDialog();
		}
	}

	@Override
	protected void onResume()
	{
		Log.i("_ADJNI_", "Settings onResume called");
		super.onResume();

		// In nearby builds, the permission flags are refreshed without prompting. None of the rest
		// runs if onCreate returned before creating the handler.
		if (WaxPlayService.nearbyRequired)
		{
			checkLocationPermissions(false);
			checkBluetoothPermissions(false);
		}
		if (WaxPlayService.man.startsWith("FangHuaTech"))
			heatSlot = 1;
		if (handler != null)
		{
			// When layout logging is on, post defers the measurement until after the root layout
			// has been laid out, so its screen position and size are real values.
			if (AppConstants.logLayout)
			{
				rootLayout.post(new Runnable()
				{
					public void run()
					{
						try
						{
							int[] location = new int[2];
							rootLayout.getLocationOnScreen(location);
							AppConstants.layoutX = location[0];
							AppConstants.layoutY = location[1];
							AppConstants.layoutWidth = rootLayout.getWidth();
							AppConstants.layoutHeight = rootLayout.getHeight();
							Log.i("_ADJNI_", "Settings Layout = " + AppConstants.layoutWidth + "x" + AppConstants.layoutHeight + "@" + AppConstants.layoutX + "," + AppConstants.layoutY);
						}
						catch (Exception e)
						{
						}
					}
				});
			}
			WaxPlayService.settingsActivity = this;
			// A positive launcher flag opens the launcher first. With the value 2 bit set, the
			// rest of resume is skipped; otherwise the copy is cleared and resume continues.
			pendingLaunchFlags = WaxPlayService.launcherFlags;
			if (pendingLaunchFlags > 0)
			{
				Intent intent = new Intent(WaxPlayerSetting.this, WaxPlayerLauncher.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AppConstants.startActivitySafely(this, intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				if ((pendingLaunchFlags & 2) != 0)
					return;
				else
					pendingLaunchFlags = 0;
			}
			// An unauthorized build of one specific package shows only a notice whose button and
			// back key both close the app; no timer or other dialog starts.
			if (this.getPackageName().equals("com.evmenex.airplaydmr_OW") && !WaxPlayService.isAuthorized())
			{
				ownPackageDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8f, AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor, AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
						AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
						.setTitle(this.getString(StringIds.ownPackageTitle))
						.setMessage(this.getString(StringIds.ownPackageMessage))
						.setPositiveButton(this.getString(StringIds.agree), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (ownPackageDialog != null)
								{
									ownPackageDialog.cancel();
									ownPackageDialog.dismiss();
									ownPackageDialog = null;
								}
								closeApp();
							}
						})
						.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
								{
									if (event.getAction() == KeyEvent.ACTION_DOWN)
									{
										if (ownPackageDialog != null)
										{
											ownPackageDialog.cancel();
											ownPackageDialog.dismiss();
											ownPackageDialog = null;
										}
										closeApp();
									}
								}
								return false;
							}
						}).create(true);
			}
			else
			{
				// Otherwise, edition 2 asks for privacy consent first. After that the overlay
				// check runs, and the chain starts directly only when no overlay notice was
				// created.
				if (AppConstants.edition == 2 && controller.getPrivNoticed() == 0)
				{
					showFirstRunDialog();
				}
				else
				{
					if (checkOverlayPermission() <= 0)
					{
						showNextDialog();
					}
				}
				startRefreshTimer(0, 2000);
				// A positive echoMgrState opens the echo manager once; negating it marks it as
				// opened for onActivityResult.
				if (WaxPlayService.echoMgrState > 0)
				{
					WaxPlayService.openEchoManager(this);
					WaxPlayService.echoMgrState = -WaxPlayService.echoMgrState;
				}
				// Activation checks start 200 ms later, through message 4.
				if (WaxPlayService.activationMode)
					handler.sendEmptyMessageDelayed(4, 200);
				// With tfb and pgb both 0, outside activation mode, and for one man value
				// excluded, the notice is offered when the DRM layer returns an id and lite mode
				// is off. If the feature is already running, a stopped message is shown and the
				// app exits after 3000 ms.
				if (WaxPlayService.tfb == 0 && WaxPlayService.pgb == 0 && !WaxPlayService.activationMode && (WaxPlayService.pmSupported || WaxPlayService.pmLite) && !WaxPlayService.man.equals("EvmeNex2"))
				{
					String drmPID = "";
					if (WaxPlayService.drmReady)
						drmPID = WaxPlayService.oid(0, "");
					if (drmPID != null && drmPID.length() > 0 && !WaxPlayService.pmLite)
						showPmNotice();
					if (WaxPlayService.pmRunning)
					{
						AppConstants.prepareExit();
						WaxPlayService.showMessage(8, false, AppConstants.messagePrefix + this.getString(StringIds.pmStopped));
						AppConstants.exitDelayed(3000, null);
					}
				}
			}
		}
	}
}
