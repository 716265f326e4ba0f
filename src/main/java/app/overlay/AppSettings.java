/*
 * Holds the receiver's settings as public static fields that the rest of the app reads directly,
 * and mirrors most of them into one private SharedPreferences file. The constructor works in a
 * fixed order. It opens the preference file, then replaces the declared defaults with per-device
 * values chosen from the manufacturer tag, Build data and model lists. It then reloads each static
 * from storage, using that device value as the fallback, so a stored choice wins over a device
 * default. Getters read storage with the current static as their default, and most setters assign
 * the static and then commit at once. Storage failures are swallowed throughout, which leaves the
 * in-memory value in force. Saved SMB host addresses and the user-name and password maps are kept
 * as JSON through Gson.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.SenderApplication;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.ui.PlayerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The statics hold the values in force for the whole process, and an instance is only a handle on
 * storage. Until the constructor has run, each static still holds its declared default rather than
 * a device or stored value.
 */
public class AppSettings {
	public static int zoom = 0x02;
	public static int mobileStart = 0x01;
	public static int servicePopup = 0x01;
	public static int hwsSupported = 0x00;
	public static int hwsMirror = 0x00;
	public static int controlled = 0x00;
	public static int cc2Buffer = 0x00;
	public static int ccDial = 0x00;
	public static int persistCover = 0x00;
	public static String bindInterface = "";
	public static String customServerUri = "";
	public static String transferServerAddr = "";
	public static int nicknameRmpf = 0x00;
	public static int nicknameFlag = 0x00;
	public static String nickname = "";
	/**
	 * Fallback that getNickname returns when the stored name is missing, empty or "ITV".
	 * configureForDevice may replace it for a given device, and that happens before the stored
	 * name is loaded.
	 */
	public static String defaultNickname = "APTV";
	public static String password = "";
	/** Whether the home screen's status block shows the host name (WaxPlayerSetting); no setting stores it. */
	public static int showHostname = 0;
	/**
	 * Default for getPassword when no PASSWORD key is stored. Some device rules set it.
	 */
	public static String defaultPassword = "";
	/**
	 * Default that getSetPasscode returns for a missing SETPASSCODE key. Only device rules assign
	 * it, and setSetPasscode leaves it unchanged.
	 */
	public static String passcode = "";
	public static int dynamicPassword = 0x00;
	public static int vitamioInit = 0x01;
	public static int autoResume = 0x01;
	public static int doodleView = 0x00;
	public static int autoBoot = 0x01;
	public static int mirrorHwDecode = 0x00;
	public static int mirrorEnhanced = 0x00;
	public static boolean benqLegacy = false;
	public static int amlogicBufferMax = 0x00;
	public static int amlogicBufferMin = 0x00;
	
	public static int defaultTimeout= 30;
	public static boolean enableFlag = false;
	public static int playerSwitch = 0x01;
	public static String websiteUrl = "http://www.receiver.example";
	public static boolean hlsDiscard = false;
	public static String supportEmail = "support@receiver.example";
	public static boolean audioBackground = false;
	public static String productName = "DemoSoft";
	public static boolean cursorMode = true;
	public static boolean feedbackEnabled = false;
	public static int landscapeOrientation = 0x01;
	/**
	 * Moves up one step per incrementFltuiNoticed call until it reaches maxNoticeCount. Some
	 * device rules start it at that cap.
	 */
	public static int fltuiNoticedCount = 0;
	public static int textureViewChecked = 0x01;
	/**
	 * Upper bound for fltuiNoticedCount. With the value 2, repeated increments give 0, 1, 2, 2.
	 */
	public static int maxNoticeCount = 0x02;
	public static boolean vitamioHwdecEnable = false;
	public static int bhNoticed = 0x00;
	public static boolean vitamioHwdecSetup= false;
	/**
	 * Copied into bhNoticed at the end of configureForDevice when WaxPlayService.bhNoticeEnabled
	 * is false.
	 */
	public static int defaultBhNoticed = 0x02;
	public static boolean firstNotice = true;
	public static String bhName = "";
	public static boolean secondNotice = true;
	public static int airMirror = 0x01;
	public static int pcmReverseEndian = 0x00;
	public static int airplay2 = 0x00;
	public static int cropLimit = 0x00;
	public static int airplay = 0x01;
	public static boolean videoHwAccel = false;
	public static int airTune = 0x01;
	/**
	 * Stays -1 unless a value is stored; getMpBufferDuration also returns -1 when reading fails.
	 */
	public static int mpBufferDuration = -1;
	public static int airMirrorResolution = 0x00;
	public static int reservedInt = 0x00;
	public static int airTuneBuffer = 0x0A;
	public static int atvSecure = 0x00;
	/**
	 * Only a device rule assigns this value; no getter or setter here stores it.
	 */
	public static int maxBitrateOverride = -1;
	public static int atvVersion = 0x03;
	public static int spareSlot = -1;
	public static int dlnaEnabled = 0x01;
	public static int dlnaDiscover= 0x01;
	public static int defaultMode = 0x03;
	public static int dlnaMirror = 0x03;
	/**
	 * Serializes and parses the SMB address list and the two SMB maps.
	 */
	private Gson gson;
	/**
	 * Name of the preference file. It is a fixed string and does not follow
	 * context.getPackageName(), so builds with other package names use the same file name.
	 */
	private String packageName = "com.evmenex.airplaydmr";
	/**
	 * Stays null if initPrefs fails. In that case every getter lands in its catch and returns the
	 * static or local default.
	 */
	private SharedPreferences prefs = null;

	/**
	 * One editor shared by every setter. Each setter commits right after its put, so no edit is
	 * left pending for the next commit to pick up.
	 */
	SharedPreferences.Editor prefsEditor = null;

	/**
	 * Callers must construct this before relying on the statics, since the device rules and stored
	 * values only reach them here.
	 */
	public AppSettings(Context context)
	{
		gson = new Gson();
		// This must come before configureForDevice. That method can call setAirplay, setAirTune,
		// setDlnaEnabled and setNoticed, which write through prefsEditor.
		initPrefs(context);
		configureForDevice(context);
		try
		{
			// A locale such as "zh_CN" gives index 1 and any other non-empty locale gives 0, and
			// setLocale persists the result on every start. getLocale below therefore reads back
			// this value rather than an earlier choice.
			String deflang = java.util.Locale.getDefault().toString();
			if(deflang!=null&&deflang.length()>0)
			{
				if(deflang.toLowerCase().startsWith("zh"))
					setLocale(1,"");
				else
					setLocale(0,"");
			}
			// Each load passes the device-adjusted static as its default, so a key that was never
			// stored keeps the device value. A throw that escapes here skips all later loads, and
			// those statics keep their device values.
			fltuiNoticedCount = getFltuiNoticed();
			bhNoticed = getBhNoticed();
			bhName = getBhName();
			feedbackEnabled = isFeedbeef();
			AppConstants.localeIndex = getLocale();
			airplay2 = getAirplay2();
			airplay = getAirplay();
			airMirror = getAirMirror();
			airTune = getAirTune();		
			airTuneBuffer = getAirTuneBuffer();
			dlnaEnabled = getDlnaEnabled();
			dlnaDiscover = getDlnaDiscover();
			dlnaMirror = getDlnaMirror();
			// A stored HWS_MIRROR counts only when the device rules set hwsSupported. For example,
			// hwsSupported 0 with a stored 1 still gives hwsMirror 0.
			hwsMirror = hwsSupported==0?0:getHwsMirror();
			controlled = getControlled();
			cc2Buffer = getCc2Buffer();
			ccDial = getCcDial();
			zoom = getZoom();
			persistCover = getPersistCover();
			nicknameRmpf = getNicknameRmpf();
			nickname = getNickname();
			password = getPassword();
			dynamicPassword = getPasswordDymc();
			mobileStart = getMobileStart();
			vitamioInit = getVitamioInit();
			servicePopup = getServicePopup();
			autoResume = getAutoResume();
			doodleView = getDoodleView();
			autoBoot = getAutoBoot();
			// With multi-window off the count is fixed at 1. Otherwise getMultiCount gives a value
			// clamped to 1..4.
			WaxPlayService.windowCount = WaxPlayService.multiWindowEnabled?getMultiCount():1;
			bindInterface = getBindonInterface();
			playerSwitch = getPlayerSwitch();
			hlsDiscard = isPlayerHlsDiscard();
			audioBackground = isAudioBgMode();
			cursorMode = isCursorMode();
			mirrorHwDecode = getMirrHwDec();
			mirrorEnhanced = getMirrorEnhanced();
			firstNotice = getFirstNotice();
			secondNotice = isSecondNotice();
			pcmReverseEndian = getPcmReverseEndian();
			cropLimit = getCropLimit();
			airMirrorResolution = getAirMirrorResolution();
			landscapeOrientation = getOrientationLandscape();
			textureViewChecked = getTextureViewChecked();
			vitamioHwdecEnable = isVitamioHwdecEnable();
			vitamioHwdecSetup = isVitamioHwdecSetup();
			mpBufferDuration = getMpBufferDuration();
			atvVersion = getAtvVersion();
			atvSecure = getAtvSecure();
		}
		catch(Exception e)
		{
		}
		// secondNotice is switched off and persisted when this is not a EvmeNex build, or when tfb
		// or pgb is nonzero. Once persisted as false, it stays false on later starts.
		if(secondNotice)
		{
			if(!WaxPlayService.man.startsWith("EvmeNex")||WaxPlayService.tfb!=0||WaxPlayService.pgb!=0)
				setSecondNotice(false);
		}
		// The SMB data is loaded after the settings. When nothing is stored, each load leaves its
		// SenderApplication field set to a new empty collection.
		loadSmbIpList();
		loadSmbMaps();
	}
	
	/**
	 * Refills a null or empty address with the built-in one on each call, so callers never get a
	 * blank string.
	 */
	public static String getSupportEmail()
	{
		if(supportEmail==null||supportEmail.length()==0)
			supportEmail = "support@receiver.example";
		return supportEmail;
	}
	
	public static String getWebsiteUrl()
	{
		if(websiteUrl==null||websiteUrl.length()==0)
			websiteUrl = "http://www.receiver.example";
		return websiteUrl;
	}

	/**
	 * If this throws, prefs and prefsEditor stay null. Reads then fall back to the statics, and
	 * writes become silent no-ops.
	 */
	private void initPrefs(Context context){
		try {
			prefs = context.getSharedPreferences(packageName,
					Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
		} catch (Exception e) {
		}
	}

	/**
	 * Every getter built like this one uses the current static as the default for a missing key.
	 * It returns that same static on any exception, such as prefs being null or the key stored
	 * with another type, which makes SharedPreferences throw ClassCastException.
	 */
	public int getDlnaEnabled()
	{
		try {
			return prefs.getInt("DLNA", dlnaEnabled);
		} catch (Exception e) {
			return dlnaEnabled;
		}		
	}

	/**
	 * Writes storage only, with no static behind it; getActivationCode reads it back with "" as
	 * its default.
	 */
	public void setActivationCode(String activationcode)
	{
		try 
		{
			prefsEditor.putString("ACTIVATIONCODE", activationcode);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}	
	
	/**
	 * Setters built like this one change the static first and then commit synchronously. If the
	 * editor is null the throw is swallowed, and the new value exists only in memory until the
	 * next start. The boolean that commit() returns is ignored.
	 */
	public void setMirrorEnhanced(int mirrorenhanced)
	{
		mirrorEnhanced = mirrorenhanced;
		try 
		{
			prefsEditor.putInt("MIRRORENHANCED", mirrorenhanced);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	public int getDlnaDiscover()
	{
		try {
			return prefs.getInt("DLNADISCOVER", dlnaDiscover);
		} catch (Exception e) {
			return dlnaDiscover;
		}		
	}
	
	/**
	 * getActivationResult reads this key back with -1 as its default.
	 */
	public void setActivationResult(int activationresult)
	{
		try 
		{
			prefsEditor.putInt("ACTIVATIONRESULT", activationresult);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}

	public void setTextureViewChecked(int textureviewchecked)
	{
		textureViewChecked = textureviewchecked;
		try 
		{
			prefsEditor.putInt("TEXTUREVIEW_CHECKED", textureviewchecked);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}
	
	public int getDlnaMirror()
	{
		try {
			return prefs.getInt("DLNA_MIRROR", dlnaMirror);
		} catch (Exception e) {
			return dlnaMirror;
		}		
	}
	
	public void setAirMirrorResolution(int airmirrorresolution)
	{
		airMirrorResolution = airmirrorresolution;
		try 
		{
			// Writes the static, which was just set to the parameter, so what is stored is the
			// same value.
			prefsEditor.putInt("AIRMIRRRESOLUTION", airMirrorResolution);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}
	
	public void setVersion(String vers)
	{
		try 
		{
			prefsEditor.putString("VERSION", vers);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}	
	}

	/**
	 * No static backs this key; a missing key or a failed read gives 0.
	 */
	public int getDmrIcon()
	{
		int iconval = 0;
		try {
			iconval = prefs.getInt("DMRICON", iconval);
		} catch (Exception e) {
		}		
		return iconval;
	}
	
	public void setAirpinLib(int lib)
	{
		try 
		{
			prefsEditor.putInt("AIRPINLIB", lib);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public void setVitamioHwdecEnable(boolean enabled)
	{
		vitamioHwdecEnable = enabled;
		try 
		{
			prefsEditor.putBoolean("VITAMIO_HWDEC_ENABLE", vitamioHwdecEnable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
		
	public int getDoodleView()
	{
		try {
			return prefs.getInt("DOODLEVIEW", doodleView);
		} catch (Exception e) {
			return doodleView;
		}		
	}

	public void setAirplay(int enable)
	{
		airplay = enable;
		try 
		{
			prefsEditor.putInt("AIRPLAY",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public void setVitamioHwdecSetup(boolean setup)
	{
		vitamioHwdecSetup = setup;
		try 
		{
			prefsEditor.putBoolean("VITAMIO_HWDEC_SETUP", vitamioHwdecSetup);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	/**
	 * Device rules can start firstNotice as false, but a stored FIRSTNOTICE still overrides that.
	 */
	public boolean getFirstNotice()
	{
		try {
			return prefs.getBoolean("FIRSTNOTICE", firstNotice);
		} catch (Exception e) {
			return firstNotice;
		}		
	}
	
	public void setAirplay2(int enable)
	{
		airplay2 = enable;
		try 
		{
			prefsEditor.putInt("AIRPLAY2",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public void setVitamioInit(int init)
	{
		vitamioInit = init;
		try 
		{
			prefsEditor.putInt("VITAMIOINIT",init);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
		
	public int getFltuiNoticed()
	{
		try {
			return prefs.getInt("FLTUINOTICED", fltuiNoticedCount);
		} catch (Exception e) {
			return fltuiNoticedCount;
		}		
	}

	public void setAirMirror(int enable)
	{
		airMirror = enable;
		try 
		{
			prefsEditor.putInt("AIRMIRROR",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public void setVitamioInstall(int installed)
	{
		try 
		{
			prefsEditor.putInt("VITAMIO_INSTALL", installed);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
		
	/**
	 * The default comes from the device rules, but a stored MIRRHWDEC takes precedence over them,
	 * including the rules that clear mirrorHwDecode.
	 */
	public int getMirrHwDec()
	{
		try {
			return prefs.getInt("MIRRHWDEC", mirrorHwDecode);
		} catch (Exception e) {
			return mirrorHwDecode;
		}		
	}

	/**
	 * Storage gets enable alone, without the kept bit. With airTune 3, setAirTune(0) leaves 2 in
	 * memory, writes 0, and the next start loads 0.
	 */
	public void setAirTune(int enable)
	{
		// keep bit 1 of the current value, replace the rest with the new flag
		airTune = (airTune&0x2) | enable;
		try 
		{
			prefsEditor.putInt("AIRTUNE",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	/**
	 * Only storage changes. The videoHwAccel static is not updated here, and the constructor does
	 * not reload it, so the stored value is visible only through isVideoHwAccel.
	 */
	public void setVideoHwAccel(boolean enable)
	{
		try 
		{
			prefsEditor.putBoolean("VIDEO_HWACCL",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
		
	public int getHwsMirror()
	{
		try {
			return prefs.getInt("HWS_MIRROR", hwsMirror);
		} catch (Exception e) {
			return hwsMirror;
		}		
	}

	public void setAirTuneBuffer(int buffer)
	{
		airTuneBuffer = buffer;
		try 
		{
			prefsEditor.putInt("AIRTUNEBUFFER",buffer);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	public void setWdogInit(int init)
	{
		try 
		{
			prefsEditor.putInt("WDOGINIT",init);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
		
	public void setAtvSecure(int enable)
	{
		atvSecure = enable;
		try 
		{
			prefsEditor.putInt("ATV_SECURE",enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public void setWelcome(String msg)
	{
		try 
		{
			prefsEditor.putString("WELCOME",msg);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
		
	public void setAtvVersion(int version)
	{
		atvVersion = version;
		try 
		{
			prefsEditor.putInt("ATV_VERSION",version);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	public void setXferServerAddr(String addr)
	{
		try 
		{
			prefsEditor.putString("XFERSERVADDR",addr);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}	
	}

	public int getOrientationLandscape()
	{
		try {
			return prefs.getInt("ORIENTATION_LANDSCAPE", landscapeOrientation);
		} catch (Exception e) {
			return landscapeOrientation;
		}		
	}

	public void setAudioBgMode(boolean enable)
	{
		audioBackground = enable;
		try 
		{
			prefsEditor.putBoolean("AUDIO_BG_MODE", enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
	
	public void setXuLinkLib(int lib)
	{
		try 
		{
			prefsEditor.putInt("XULINKLIB", lib);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	/**
	 * The default is AppConstants.localeIndex, which setLocale has already set and persisted
	 * during construction.
	 */
	public int getLocale()
	{
		try {
			return prefs.getInt("LOCALE", AppConstants.localeIndex);
		} catch (Exception e) {
			return AppConstants.localeIndex;
		}		
	}

	public void setFeedbeef(boolean enable)
	{
		feedbackEnabled = enable;
		try 
		{
			prefsEditor.putBoolean("FEEDBEEF", enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	/**
	 * The parameter shadows the static field, so the assignment is qualified with the class name.
	 */
	public void setZoom(int zoom)
	{
		AppSettings.zoom = zoom;
		try 
		{
			prefsEditor.putInt("ZOOM", zoom);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getCropLimit()
	{
		try {
			return prefs.getInt("CROP_LIMIT", cropLimit);
		} catch (Exception e) {
			return cropLimit;
		}		
	}

	public void setAutoBoot(int autoboot)
	{
		this.autoBoot = autoboot;
		try 
		{
			prefsEditor.putInt("AUTOBOOT", autoboot);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	/**
	 * No static backs this key; a missing key or a failed read gives 0.
	 */
	public int getMirrorLibInit()
	{
		int libinit = 0;
		try {
			libinit = prefs.getInt("MIRRORLIBINIT", 0);
		} catch (Exception e) {
		}		
		return libinit;
	}
		
	public void setAutoResume(int autoResume)
	{
		this.autoResume = autoResume;
		try 
		{
			prefsEditor.putInt("AUTORESUME", autoResume);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getMobileStart()
	{
		try {
			return prefs.getInt("MOBILESTART", mobileStart);
		} catch (Exception e) {
			return mobileStart;
		}		
	}

	public void setBindonInterface(String bindon)
	{
		bindInterface = bindon;
		try 
		{
			prefsEditor.putString("BINDON_IF", bindon);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	/**
	 * A missing key gives the static, but a failure gives -1 no matter what the static holds.
	 */
	public int getMpBufferDuration()
	{
		try {
			return prefs.getInt("MP_BUFFER_DURATION", mpBufferDuration);
		} catch (Exception e) {
			return -1;
		}		
	}

	/**
	 * Takes no argument and writes whatever bhNoticed holds, so callers change the static before
	 * calling.
	 */
	public void setBhNoticed()
	{
		try 
		{
			prefsEditor.putInt("BHNOTICED", bhNoticed);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	/**
	 * The result is clamped to 1..4. A stored 0 gives 1 and a stored 6 gives 4, and the default
	 * taken from WaxPlayService.windowCount is clamped the same way.
	 */
	public int getMultiCount()
	{
		int mc = 1;
		try 
		{
			mc = prefs.getInt("MULTICOUNT", WaxPlayService.windowCount);
		} 
		catch (Exception e) 
		{
		}
		if(mc<1) mc = 1;
		if(mc>4) mc = 4;
		return mc;
	}
	
	public void setCc2Buffer(int buffer)
	{
		cc2Buffer = buffer;
		try 
		{
			prefsEditor.putInt("CC2BUFF", buffer);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	public void setCcDial(int dial)
	{
		ccDial = dial;
		try 
		{
			prefsEditor.putInt("CCDIAL", dial);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Has no static; a missing key or a failed read gives 45.
	 */
	public int getNetSkto()
	{
		int netskto = 45;
		try {
			netskto = prefs.getInt("NETSKTO", netskto);
		} catch (Exception e) {
		}		
		return netskto;
	}

	public void setControlled(int controlled)
	{
		AppSettings.controlled = controlled;
		try 
		{
			prefsEditor.putInt("CONTROLLED", controlled);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	/**
	 * Also overwrites the static nickname as a side effect. A stored "ITV" is treated as unset:
	 * with defaultNickname "APTV" it returns "APTV". If reading fails, the previous static value
	 * goes through the same blank check.
	 */
	public String getNickname()
	{
		try {
			nickname = prefs.getString("NICKNAME", defaultNickname);
		} catch (Exception e) {
		}
		if(nickname!=null&&nickname.equals("ITV"))
			nickname = defaultNickname;
		if(nickname==null||nickname.length()==0)
			nickname = defaultNickname;
		return nickname;
	}

	public void setCursorMode(boolean cursorflag)
	{
		cursorMode = cursorflag;
		try 
		{
			prefsEditor.putBoolean("CURSOR_MODE", cursorflag);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	/**
	 * The default comes from nicknameFlag, which the device rules set, not from nicknameRmpf.
	 * setNicknameRmpf is what writes the NICKNAME_RMPF key.
	 */
	public int getNicknameRmpf()
	{
		try {
			return prefs.getInt("NICKNAME_RMPF", nicknameFlag);
		} catch (Exception e) {
			return nicknameFlag;
		}		
	}

	public void setCustServUri(String uri)
	{
		try 
		{
			prefsEditor.putString("CUSTSERVURI", uri);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}

	public int getP2pServLib()
	{
		int servp2p = 0;
		try {
			servp2p = prefs.getInt("P2PSERVLIB", 0);
		} catch (Exception e) {
		}		
		return servp2p;
	}

	public void setDlnaEnabled(int val)
	{
		dlnaEnabled = val;
		try 
		{
			prefsEditor.putInt("DLNA", val);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public void setDlnaMirror(int val)
	{
		dlnaMirror = val;
		try 
		{
			prefsEditor.putInt("DLNA_MIRROR", val);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public void setDmrIcon(int iconval)
	{
		try 
		{
			prefsEditor.putInt("DMRICON", iconval);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public void setDoodleView(int doodle)
	{
		doodleView = doodle;
		try 
		{
			prefsEditor.putInt("DOODLEVIEW", doodle);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}	
	}
	
	public int getPasswordDymc()
	{
		try {
			return prefs.getInt("PASSWORDDYMC", dynamicPassword);
		} catch (Exception e) {
			return dynamicPassword;
		}		
	}
	
	/**
	 * The default is defaultPassword, so a device password applies until one is stored.
	 */
	public String getPassword()
	{
		try {
			return prefs.getString("PASSWORD", defaultPassword);
		} catch (Exception e) {
			return defaultPassword;
		}		
	}	
	
	public int getPcmReverseEndian()
	{
		try {
			return prefs.getInt("PCM_REVERSE_ENDIAN", pcmReverseEndian);
		} catch (Exception e) {
			return pcmReverseEndian;
		}		
	}
		
	public int getPersistCover()
	{
		try {
			return prefs.getInt("PERSISTCOVER", persistCover);
		} catch (Exception e) {
			return persistCover;
		}		
	}

	/**
	 * Each check below runs in sequence, so a tag that matches several blocks, for example through
	 * startsWith and equals, gets all of them in order, and later assignments win. Plain
	 * assignments change memory only, and a stored key later overrides them in the constructor.
	 * The setters near the end persist their values instead.
	 */
	public void configureForDevice(Context context)
	{
		// Assigned before the per-manufacturer blocks, so any block that sets defaultNickname
		// replaces it.
		if(WaxPlayService.tfb==1) defaultNickname = "FireTV";
		// Two or fewer cores turn mirror hardware decoding on by default. The final rules at the
		// end of this method can still clear it.
		if(WaxPlayService.cpuCores<=2)mirrorHwDecode = 1;
		// Most blocks compare the exact tag in WaxPlayService.man; the ones using startsWith match
		// any tag with that prefix.
		if(WaxPlayService.man.equals("MINIX"))
		{
			websiteUrl = "http://www.vendor-one.example";
			supportEmail = "sales@vendor-one.example";
		}
		if(WaxPlayService.man.equals("NUMIGHTY"))
		{
			websiteUrl = "http://www.vendor-two.example";
			supportEmail = "sales@vendor-two.example";
		}
		if(WaxPlayService.man.equals("EcamTime"))
		{			
			websiteUrl = "http://www.vendor-three.example";
			supportEmail = "info@vendor-three.example";
			defaultNickname = "LensView";
			servicePopup = 0;
			productName = "Optiview";
			mirrorHwDecode = 1;
			airMirrorResolution = 3;
		}
		if(WaxPlayService.man.equals("RoadRover"))
		{
			firstNotice = false;
		}
		if(WaxPlayService.man.equals("BeyondTV"))
		{
			servicePopup = 0;
			nicknameFlag = 1;
			defaultNickname = "FarScreen";
		}
		if(WaxPlayService.man.equals("LAVA"))
		{
			servicePopup = 0;
			autoResume = 0;
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("InnSpire"))
		{
			airTuneBuffer = 1;
			servicePopup = 0;
			mobileStart = 0;
			nicknameFlag= 1;
			defaultNickname = "LobbyView";		
		}
		if(WaxPlayService.man.equals("HELLOCAM"))
		{
			defaultNickname = "GreetBox";		
			nicknameFlag= 1;
			servicePopup = 0;
			airMirrorResolution = 4;
		}
		if(WaxPlayService.man.equals("INFITECH"))
		{
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("XMedia_PTV"))
		{
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("Luxspace"))
		{
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("Linvison"))
		{
			defaultNickname = "ConfBoard";
			websiteUrl = "http://www.vendor-four.example";
			supportEmail = "support@vendor-four.example";
			productName = "ConfTech";
		}
		if(WaxPlayService.man.equals("Hmovie"))
		{
			defaultNickname = "FilmHub";
			websiteUrl = "http://www.vendor-five.example";
			supportEmail = "tech@vendor-five.example";
			productName = "FilmHub团队";
		}
		if(WaxPlayService.man.equals("xingyingtong"))
		{
			defaultNickname = "MyCar";
			websiteUrl = "http://www.vendor-six.example";
			supportEmail = "gps@vendor-six.example";
			productName = "NaviTrack";
		}
		if(WaxPlayService.man.equals("AirFly"))
		{
			defaultNickname = "MyCar";
			websiteUrl = "http://www.vendor-seven.example";
			supportEmail = "sales@vendor-seven.example";
		}
		if(WaxPlayService.man.equals("ruoyu_tvbiao"))
		{
			controlled = 1;
			nicknameFlag= 1;
			productName = "某公司";
		}
		if(WaxPlayService.man.equals("EXCEL_SG"))
		{
			PlayerFragment.retryEnabled = false;
			servicePopup = 0;
			playerSwitch = 2;
			defaultPassword = "PASSWORD_PLACEHOLDER_1";
			nicknameFlag= 1;
			videoHwAccel = true;
		}
		if(WaxPlayService.man.equals("ESTB_Qpd"))
		{
			vitamioHwdecEnable = true;
		}	
		if(WaxPlayService.man.equals("Hola_Projector"))
		{
			servicePopup = 0;
			defaultNickname = "BeamPro";
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("iStage"))
		{
			defaultNickname = "ShowDeck";
		}
		if(WaxPlayService.man.equals("bittel_AirMedia"))
		{
			defaultNickname = "CloudShow";
			nicknameFlag= 1;
			servicePopup = 0;
			// Unlike the plain assignments around it, setNoticed writes NOTICED=1 to storage
			// immediately.
			setNoticed();
		}
		if(WaxPlayService.man.equals("WISEPLAY"))
		{
			defaultNickname = "room";
			websiteUrl = "http://www.vendor-eight.example";
			supportEmail = "sales@vendor-eight.example";
			productName = "Example Labs";
		}
		if(WaxPlayService.man.equals("SZJY_SOUNDBOX"))
		{
			defaultNickname = "SoundBox";
			nicknameFlag= 1;
			servicePopup = 0;
		}
		if(WaxPlayService.man.equals("Gooagoo_YKCC"))
		{
			autoBoot = 0;
			servicePopup = 0;
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("17MS_MeiShuBao"))
		{
			defaultNickname = "ArtPad-";
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("XGIMI"))
		{
			dlnaMirror = 0;
			// The device model string from Build becomes the default name.
			defaultNickname = android.os.Build.MODEL;
			nicknameFlag= 1;
			autoBoot = 0;
			servicePopup = 0;
			videoHwAccel = true;
		}
		if(WaxPlayService.man.equals("OCEANWING"))
		{
			fltuiNoticedCount = maxNoticeCount;
			servicePopup = 0;
			dlnaMirror = -1;
			defaultNickname = "Starfield-";
			nicknameFlag= 1;
			// The running package name decides between two sets of values for the same
			// manufacturer tag.
			if(context.getPackageName().equals("com.evmenex.airplaydmr_OW"))
			{
				autoBoot = 0;
				airTuneBuffer = 2;
				airMirrorResolution = 4;
				if(!android.os.Build.MODEL.equalsIgnoreCase("D4112"))
					mirrorHwDecode = 1;
			}
			else
			{
				mirrorEnhanced = 1;
			}
			try 
			{
				// Only a non-empty value other than the literal "null", in any letter case,
				// replaces the default name. A failed read keeps the name set just above.
				String ankername = android.provider.Settings.Global.getString(context.getContentResolver(), "Anker_APP_AirplayAlias"); 
				if(ankername!=null&&ankername.length()>0&&!ankername.toLowerCase().equals("null"))
					defaultNickname = ankername;
			} 
			catch (Exception e) 
			{
			}
		}
		if(WaxPlayService.man.equals("TRIPATH"))
		{
			autoBoot = 0;
		}
		if(WaxPlayService.man.equals("cremotech"))
		{
			autoBoot = 0;
			nicknameFlag= 1;
			servicePopup = 0;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("ValuePlus"))
		{
			autoBoot = 0;
			servicePopup = 0;
			defaultNickname = "Smart_Laser_Beam";
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("DVDO_AIR3C"))
		{
			defaultNickname = "ScreenLink TV";
			nicknameFlag= 1;
			autoBoot = 0;
			servicePopup = 0;
			airMirrorResolution = 4;
		}
		if(WaxPlayService.man.equals("INCAST_EDU"))
		{
			autoBoot = 0;
		}
		if(WaxPlayService.man.equals("BlueBerry"))
		{
			autoBoot = 0;
			servicePopup = 0;
			mirrorHwDecode = 1;
			nicknameFlag= 1;
			airMirrorResolution = 4;
		}
		if(WaxPlayService.man.equals("tranzas"))
		{
			servicePopup = 0;
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("ReadBoy"))
		{
			servicePopup = 0;
			nicknameFlag= 1;
			videoHwAccel = true;
		}
		if(WaxPlayService.man.equals("w2here_stb"))
		{
			servicePopup = 0;
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("Honix_GYM"))
		{
			autoBoot = 0;
			servicePopup = 0;
			dlnaMirror = -1;
			defaultNickname = "Mirror";
			nicknameFlag= 1;
			defaultPassword = "PASSWORD_PLACEHOLDER_2";
		}
		if(WaxPlayService.man.equals("PurCotton"))
		{
			servicePopup = 0;
			nicknameFlag= 1;
		}
		if(WaxPlayService.man.equals("FN_XERL"))
		{
			autoBoot = 0;
			servicePopup = 0;
			mirrorHwDecode = 1;
			nicknameFlag = 1;
		}		
		if(WaxPlayService.man.equals("paaticles"))
		{
			ccDial = 3;
		}
		if(WaxPlayService.man.equals("CPIC_ITDP"))
		{
			firstNotice = false;
			servicePopup = 0;
			nicknameFlag = 1;
			videoHwAccel = true;
		}
		if(WaxPlayService.man.startsWith("YuanDongHotel"))
		{
			autoBoot = 0;
			hwsSupported = hwsMirror = 1;
			airMirrorResolution = 4;
			defaultNickname = "ATV";
			nicknameFlag = 1;
			playerSwitch = 2;
			vitamioHwdecEnable = true;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("yuhlinyeap"))
		{
			firstNotice = false;
			servicePopup= 0;
		}
		// The Build.MANUFACTURER checks from here on apply regardless of which manufacturer tag
		// matched.
		String mnfc = android.os.Build.MANUFACTURER;
		if(mnfc!=null&&mnfc.equalsIgnoreCase("Ingenic"))
		{
			String modl = android.os.Build.MODEL;
			// The condition needs fewer than two cores, which is stricter than the two-or-fewer
			// rule at the top.
			if(modl!=null&&modl.equalsIgnoreCase("RDK")&&WaxPlayService.cpuCores<2)
				mirrorHwDecode = 1;
		}
		if(mnfc!=null)
		{
			String modl = android.os.Build.MODEL;
			if(modl!=null&&((mnfc.equalsIgnoreCase("Roadrover for Tecno")&&modl.equalsIgnoreCase("imx51_bbg"))||(mnfc.equalsIgnoreCase("RoadroverByChenjian")&&modl.equalsIgnoreCase("Q7010HD"))))
				autoBoot = 0;
		}
		if(WaxPlayService.man.equals("BenQ_SuZhou"))
		{
			defaultNickname = "ProjectorOne";
			videoHwAccel = true;
			hwsMirror = hwsSupported = 1;
			ccDial = 3;
			String modl = android.os.Build.MODEL;
			if(modl.equalsIgnoreCase("BenQ.E60")||modl.equalsIgnoreCase("BenQ.QSC2")||modl.equalsIgnoreCase("BenQ.QSC2 Pro"))
			{
				landscapeOrientation = -2;
				benqLegacy = true;
			}
			if(modl.equalsIgnoreCase("BenQ.QSC2")||modl.equalsIgnoreCase("BenQ.QSC3")||modl.equalsIgnoreCase("BenQ.QSC2 Pro"))
			{
				airTuneBuffer = 0x02;
			}
			try
			{
				// A non-empty value of this system property becomes the default name and also sets
				// nicknameFlag. A failed read leaves the name set above in place.
				String benqName = AppConstants.getSystemProperty("persist.benq.cast.name", "");
				if(benqName!=null&&benqName.length()>0)
				{
					defaultNickname = benqName;
					nicknameFlag = 1;
				}
			}
			catch(Exception ex)
			{
			}
		}
		if(WaxPlayService.man.equals("FlySky"))
		{
			airMirrorResolution = 4;
			mirrorHwDecode = 1;
			videoHwAccel = true;
			maxBitrateOverride = 200;
			nicknameFlag= 1;
			servicePopup = 0;
			autoBoot = 0;
			ccDial = 3;
		}
		if(WaxPlayService.man.equals("VisualElec"))
		{
			nicknameFlag = 1; 
			servicePopup = 0;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("36KR_OFFICE"))
		{
			videoHwAccel = true;
		}
		if(WaxPlayService.man.startsWith("FangHuaTech"))
		{
			firstNotice= false;
			airMirrorResolution = 4;
			playerSwitch = 2;
			dlnaMirror = -1;
			nicknameFlag = 1;
			// Any tag with this prefix gets autoBoot 0, except this one exact tag, which keeps its
			// current value.
			if(!WaxPlayService.man.equals("FangHuaTechCB"))
				autoBoot = 0;
		}		
		if(WaxPlayService.man.equals("ForMovie"))
		{
			airMirrorResolution = 4;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.startsWith("CARAVN"))
		{
			firstNotice= false;
			airMirrorResolution = 4;
			mirrorHwDecode = 1;
			defaultNickname = "AutoNav";
			hwsMirror = hwsSupported = 1;
			ccDial = 3;
		}
		if(WaxPlayService.man.startsWith("DaCongCast"))
		{
			servicePopup = 0;
			autoBoot = 0;
			ccDial = 3;
			hwsSupported = 1;
			dlnaMirror = -1;
			// Whether hardware decoding is on depends on AppConstants.hwDecodeUnsupported, which
			// this method does not set.
			mirrorHwDecode = AppConstants.hwDecodeUnsupported?0:1;
			defaultNickname = "iOS-";
			nicknameFlag = 1;
			airMirrorResolution = 0x03;
			textureViewChecked = 0x00;
			// The persist property is tried first, then the ro property with "wlan1" as its
			// fallback. The value "lan" is mapped to the empty string that bindInterface starts
			// with.
			String dc_if = AppConstants.getSystemProperty("persist.dc.interface","");
			if(dc_if==null||dc_if.length()==0)
				dc_if = AppConstants.getSystemProperty("ro.dc.interface","wlan1");
			bindInterface = dc_if;
			if(bindInterface!=null&&bindInterface.equals("lan")) bindInterface = "";
		}
		if(WaxPlayService.man.equals("HUAN_SCBT"))
		{
			ccDial = 3;
			hwsMirror = hwsSupported = 1;
			servicePopup = 0;
			defaultNickname = "StreamTV-";
			nicknameFlag = 1;
		}
		if(WaxPlayService.man.startsWith("JingGong"))
		{
			fltuiNoticedCount = maxNoticeCount;
			hwsMirror = hwsSupported = 1;
			defaultNickname = "cast";
			landscapeOrientation = -1;
			mirrorHwDecode = 1;
			doodleView = 1;
			String cfgcode = AppConstants.getSystemProperty("ro.config.build.name","unknown");
			String hisicode = AppConstants.getSystemProperty("ro.product.device","unknown");
			// On this build, if the screen size is not yet known (either dimension at most 0), the
			// hardware decoding just enabled is cleared.
			if(cfgcode.equalsIgnoreCase("Hisilicon")&&hisicode.equalsIgnoreCase("SmartTV235X"))
			{
				if(AppConstants.screenWidth<=0||AppConstants.screenHeight<=0)
					mirrorHwDecode = 0;
			}
		}
		if(WaxPlayService.man.equals("YiChuangJoy"))
		{
			hwsMirror = hwsSupported = 1;
			servicePopup= 0;
			firstNotice = false;
			dlnaMirror = -1;
			defaultNickname = "无线投屏";
			nicknameFlag = 1;
			defaultPassword = "PASSWORD_PLACEHOLDER_2";
			airMirrorResolution = 0x04;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("PalVision"))
		{
			firstNotice = false;
			passcode = "PASSCODE_PLACEHOLDER";
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("mPhotool"))
		{
			mirrorHwDecode = 1;
			defaultNickname = "PicCast";
			nicknameFlag = 1;
			servicePopup = 0;
			ccDial = 3;			
		}
		if(WaxPlayService.man.startsWith("Bozee"))
		{
			mirrorHwDecode = 1;
			defaultNickname = "BoardCast";
			nicknameFlag = 1;
			servicePopup = 0;
			ccDial = 3;			
		}
		if(WaxPlayService.man.equals("AAXA"))
		{
			defaultNickname = android.os.Build.MODEL;
		}
		if(WaxPlayService.man.equals("XuLian"))
		{
			mirrorHwDecode = 1;
			hwsMirror = hwsSupported = 1;
			ccDial = 3;
		}
		if(WaxPlayService.man.equals("twdrc"))
		{
			ccDial = 3;
			defaultNickname = "TinyBox電腦";
			nicknameFlag = 1;
			airMirrorResolution = 4;
			passcode = "0000";
			dynamicPassword = 1;
		}
		if(WaxPlayService.man.equals("SENKEN_USB"))
		{
			fltuiNoticedCount = maxNoticeCount;
			firstNotice= false;
			servicePopup= 0;
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.equals("YouPuTai"))
		{
			defaultNickname = android.os.Build.MODEL;
			nicknameFlag = 1;
			ccDial = 3;
		}
		if(WaxPlayService.man.equals("HEATCastLIB")||WaxPlayService.man.equals("HEATCast"))
		{
			autoBoot = 0;
			firstNotice= false;
			servicePopup= 0;
			airMirrorResolution = 0x04;
			defaultNickname = "GlowCast_";
			nicknameFlag = 1;
			mirrorHwDecode = 1;
			hwsMirror = hwsSupported = 1;
			ccDial = 3;
		}
		if(WaxPlayService.man.equals("EvmeNex_OSCA"))
		{
			mirrorHwDecode = 1;
		}
		if(WaxPlayService.man.startsWith("EvmeNex"))
		{
		}
		// compareToIgnoreCase returning 0 means a case-insensitive match. This check runs after
		// the tag blocks, so it clears hwsMirror and hwsSupported even where a block set them.
		if(mnfc!=null&&(mnfc.compareToIgnoreCase("huawei")==0||mnfc.compareToIgnoreCase("honor")==0))
		{
			hwsMirror = hwsSupported = 0;
		}
		if(mnfc != null&&android.os.Build.MODEL!=null&&android.os.Build.MODEL.equalsIgnoreCase("TX9 Pro")&&mnfc.equalsIgnoreCase("Amlogic"))
		{
			amlogicBufferMax = 200;
			amlogicBufferMin = 100;
		}
		if(mnfc != null&&android.os.Build.MODEL!=null)
		{
			// The lookup key is the manufacturer and model, lowercased and joined by a colon; for
			// example "Maker" and "Box X1" give "maker:box x1". The five lists are checked in
			// order, and a model found in several gets the settings of the last one that matches.
			String mnfcName = (mnfc + ":" + android.os.Build.MODEL).toLowerCase();
			if(WaxPlayService.enhancedMirrorModels.get(mnfcName)!=null)
			{
				airMirrorResolution = 4;
				mirrorEnhanced = 2;
			}
			if(WaxPlayService.hwDecodeMirrorModels.get(mnfcName)!=null)
			{
				airMirrorResolution = 4;
				mirrorEnhanced = 0;
				mirrorHwDecode = 1;
			}
			if(WaxPlayService.vitamioEnhancedModels.get(mnfcName)!=null)
			{
				playerSwitch = 2;
				vitamioHwdecEnable = true;
				airMirrorResolution = 4;
				mirrorEnhanced = 2;
			}
			if(WaxPlayService.vitamioHwDecodeModels.get(mnfcName)!=null)
			{
				playerSwitch = 2;
				vitamioHwdecEnable = true;
				airMirrorResolution = 4;
				mirrorEnhanced = 0;
				mirrorHwDecode = 1;
			}
			if(WaxPlayService.highResMirrorModels.get(mnfcName)!=null)
			{
				airMirrorResolution = 4;
			}
		}
		// These rules run after every device block, so they take precedence over them. For
		// example, a model in both the enhanced and the hardware-decode lists ends with
		// mirrorEnhanced 0, and mirrorHwDecode stays 1.
		if(mirrorEnhanced>=1&&mirrorHwDecode!=0)mirrorHwDecode=0;
		if(!WaxPlayService.bhNoticeEnabled)bhNoticed = defaultBhNoticed;
		// Releases before API level 16 never get mirror hardware decoding from the device rules.
		if(Build.VERSION.SDK_INT<16&&mirrorHwDecode!=0)mirrorHwDecode=0;
		if(WaxPlayService.silentService)servicePopup = 0;
		// These switches are turned off through setters, which persist 0, so the constructor's
		// later reads load 0 from storage as well. setAirTune(0) still keeps bit 1 of airTune in
		// memory.
		if(WaxPlayService.receiversDisabled)
		{
			setAirplay(0);
			setAirTune(0);
			setDlnaEnabled(0);
		}
		if(WaxPlayService.airplayDisabled)
		{
			setAirplay(0);
			setAirTune(0);
		}
		if(WaxPlayService.dlnaDisabled)
		{
			setDlnaEnabled(0);
		}
		// This tests the device default of ccDial, because the stored CCDIAL value has not been
		// loaded yet.
		if(ccDial>0) WaxPlayService.defaultDialEnabled = false;
	}  
	
	public boolean isPlayerHlsDiscard()
	{
		try {
			return prefs.getBoolean("PLAYERHLSDISCARD", hlsDiscard);
		} catch (Exception e) {
			return hlsDiscard;
		}		
	}

	public void setFirstNotice(boolean firstnotice)
	{
		firstNotice = firstnotice;
		try 
		{
			prefsEditor.putBoolean("FIRSTNOTICE", firstnotice);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	public String getCpuAbi() {
		return android.os.Build.CPU_ABI;
	}

	public int getPlayerSwitch()
	{
		try {
			return prefs.getInt("PLAYERSWITCH", playerSwitch);
		} catch (Exception e) {
			return playerSwitch;
		}		
	}
	
	/**
	 * The count stops at the cap, but it is written back on every call. With a cap of 2, calls go
	 * 0 to 1 to 2, then stay at 2.
	 */
	public void incrementFltuiNoticed()
	{
		if(fltuiNoticedCount<maxNoticeCount)
			++fltuiNoticedCount;
		try 
		{
			prefsEditor.putInt("FLTUINOTICED", fltuiNoticedCount);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
		
	/**
	 * Reads back what setActivationCode stored, or "" when nothing is stored or reading fails.
	 */
	public String getActivationCode()
	{
		String acvtcode = "";
		try {
			acvtcode = prefs.getString("ACTIVATIONCODE", "");
		} catch (Exception e) {
		}		
		return acvtcode;
	}

	public int getPrivNoticed()
	{
		int priv_noticed = 0;
		try {
			priv_noticed = prefs.getInt("PRIVNOTICED", 0);
		} catch (Exception e) {
		}		
		return priv_noticed;
	}

	public void setMirrHwDec(int enable)
	{
		mirrorHwDecode = enable;
		try 
		{
			prefsEditor.putInt("MIRRHWDEC", enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	/**
	 * Gives -1 both when nothing is stored and when reading fails.
	 */
	public int getActivationResult()
	{
		int acvtresult = -1;
		try {
			acvtresult = prefs.getInt("ACTIVATIONRESULT", -1);
		} catch (Exception e) {
		}		
		return acvtresult;		
	}
	
	public int getDebugHelp()
	{
		int dbghelp = 0;
		try {
			dbghelp = prefs.getInt("DEBUGHELP", 0);
		} catch (Exception e) {
		}		
		return dbghelp;
	}

	public void setHwsMirror(int mirror)
	{
		hwsMirror = mirror;
		try 
		{
			prefsEditor.putInt("HWS_MIRROR", mirror);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	public int getAirMirrorResolution()
	{
		try {
			return prefs.getInt("AIRMIRRRESOLUTION", airMirrorResolution);
		} catch (Exception e) {
			return airMirrorResolution;
		}		
	}
	
	public boolean isSecondNotice()
	{
		try {
			return prefs.getBoolean("SECONDNOTICE", secondNotice);
		} catch (Exception e) {
			return secondNotice;
		}		
	}

	public void setOrientationLandscape(int orientation)
	{
		landscapeOrientation = orientation;
		// For these models, any negative orientation is held as -2, in memory and in storage.
		if(WaxPlayService.man.equals("BenQ_SuZhou")&&landscapeOrientation<0)
		{
			String modl = android.os.Build.MODEL;
			if(modl.equalsIgnoreCase("BenQ.E60")||modl.equalsIgnoreCase("BenQ.QSC2")||modl.equalsIgnoreCase("BenQ.QSC2 Pro"))
			{
				landscapeOrientation = -2;
			}
		}
		try 
		{
			prefsEditor.putInt("ORIENTATION_LANDSCAPE", landscapeOrientation);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
		
	public int getAirpinLib()
	{
		int libinit = 0;
		try {
			libinit = prefs.getInt("AIRPINLIB", 0);
		} catch (Exception e) {
		}		
		return libinit;
	}	
	
	public int getServicePopup()
	{
		try {
			return prefs.getInt("SERVICEPOPUP", servicePopup);
		} catch (Exception e) {
			return servicePopup;
		}		
	}

	/**
	 * The native sl call is made only when WaxPlayService.nativeLoaded is set. The index is stored
	 * and persisted either way, so it takes effect through getLocale on the next start as well.
	 */
	public void setLocale(int enable,String tag)
	{
		AppConstants.localeIndex = enable;
		if(WaxPlayService.nativeLoaded)
			WaxPlayService.sl(enable, tag);
		try 
		{
			prefsEditor.putInt("LOCALE", enable);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getAirplay()
	{
		try {
			return prefs.getInt("AIRPLAY", airplay);
		} catch (Exception e) {
			return airplay;
		}		
	}

	/**
	 * A missing key gives the device passcode, but a failed read gives "".
	 */
	public String getSetPasscode()
	{
		try {
			return prefs.getString("SETPASSCODE", passcode);
		} catch (Exception e) {
			return "";
		}		
	}
	
	public void setCropLimit(int crop)
	{
		cropLimit = crop;
		try 
		{
			prefsEditor.putInt("CROP_LIMIT", crop);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getAirplay2()
	{
		try {
			return prefs.getInt("AIRPLAY2", airplay2);
		} catch (Exception e) {
			return airplay2;
		}		
	}

	public int getMirrorEnhanced()
	{
		try {
			return prefs.getInt("MIRRORENHANCED", mirrorEnhanced);
		} catch (Exception e) {
			return mirrorEnhanced;
		}		
	}
		
	public void setMirrorLibInit(int init)
	{
		try 
		{
			prefsEditor.putInt("MIRRORLIBINIT", init);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
		
	public int getAirMirror()
	{
		try {
			return prefs.getInt("AIRMIRROR", airMirror);
		} catch (Exception e) {
			return airMirror;
		}		
	}

	public boolean isSubtitleEnable()
	{
		boolean enabled = true;
		try {
			enabled = prefs.getBoolean("SUBTITLE_ENABLE", enabled);
		} catch (Exception e) {
		}		
		return enabled;
	}

	public void setMpBufferDuration(int duration)
	{
		mpBufferDuration = duration;
		try 
		{
			prefsEditor.putInt("MP_BUFFER_DURATION",duration);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}
		
	public int getAirTune()
	{
		try {
			return prefs.getInt("AIRTUNE", airTune);
		} catch (Exception e) {
			return airTune;
		}		
	}

	public int getTextureViewChecked()
	{
		try {
			return prefs.getInt("TEXTUREVIEW_CHECKED", textureViewChecked);
		} catch (Exception e) {
			return textureViewChecked;
		}		
	}
	
	/**
	 * Stores the raw value without clamping and leaves WaxPlayService.windowCount alone. Clamping
	 * happens only when getMultiCount reads the value.
	 */
	public void setMultiCount(int val)
	{
		try 
		{
			prefsEditor.putInt("MULTICOUNT", val);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}
		
	public int getAirTuneBuffer()
	{
		try {
			return prefs.getInt("AIRTUNEBUFFER", airTuneBuffer);
		} catch (Exception e) {
			return airTuneBuffer;
		}		
	}

	/**
	 * Gives "0.0.0" when no version has been stored or reading fails.
	 */
	public String getVersion()
	{
		String version = "0.0.0";
		try {
			version = prefs.getString("VERSION", version);
		} catch (Exception e) {
		}		
		return version;
	}
	
	public void setNetSkto(int netskto)
	{
		try 
		{
			prefsEditor.putInt("NETSKTO",netskto);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public int getAtvSecure()
	{
		try 
		{
			return prefs.getInt("ATV_SECURE", atvSecure);
		} 
		catch (Exception e) 
		{
			return atvSecure;
		}		
	}

	public boolean isVitamioHwdecEnable()
	{
		try 
		{
			return prefs.getBoolean("VITAMIO_HWDEC_ENABLE", vitamioHwdecEnable);
		} 
		catch (Exception e) 
		{
			return vitamioHwdecEnable;
		}			
	}	

	public void setNickname(String nick)
	{
		nickname = nick;
		try 
		{
			prefsEditor.putString("NICKNAME", nick);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getAtvVersion()
	{
		try 
		{
			return prefs.getInt("ATV_VERSION", atvVersion);
		} 
		catch (Exception e) 
		{
			return atvVersion;
		}		
	}

	public boolean isVitamioHwdecSetup()
	{
		try 
		{
			return prefs.getBoolean("VITAMIO_HWDEC_SETUP", vitamioHwdecSetup);
		} 
		catch (Exception e) 
		{
			return vitamioHwdecSetup;
		}			
	}

	public void setNicknameRmpf(int nicknamerampf)
	{
		nicknameRmpf = nicknamerampf;
		try 
		{
			prefsEditor.putInt("NICKNAME_RMPF", nicknamerampf);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	public boolean isAudioBgMode()
	{
		try 
		{
			return prefs.getBoolean("AUDIO_BG_MODE",audioBackground);
		} 
		catch (Exception e) 
		{
			return audioBackground;
		}			
	}

	public int getVitamioInit()
	{
		try 
		{
			return prefs.getInt("VITAMIOINIT", vitamioInit);
		} 
		catch (Exception e) 
		{
			return vitamioInit;
		}			
	}

	/**
	 * Always stores 1; no getter here reads the NOTICED key.
	 */
	public void setNoticed()
	{
		try 
		{
			prefsEditor.putInt("NOTICED", 1);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public boolean isFeedbeef()
	{
		try 
		{
			return prefs.getBoolean("FEEDBEEF", feedbackEnabled);
		} 
		catch (Exception e) 
		{
			return feedbackEnabled;
		}		
	}

	public int getVitamioInstall()
	{
		int vitamio_install = 0;
		try 
		{
			vitamio_install = prefs.getInt("VITAMIO_INSTALL", vitamio_install);
		} 
		catch (Exception e) 
		{
		}				
		return vitamio_install;
	}

	public void setP2pServLib(int servp2p)
	{
		try 
		{
			prefsEditor.putInt("P2PSERVLIB", servp2p);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public int getAutoBoot()
	{
		try 
		{
			return prefs.getInt("AUTOBOOT", autoBoot);
		} 
		catch (Exception e) 
		{
			return autoBoot;
		}		
	}

	public boolean isVideoHwAccel()
	{
		try 
		{
			return prefs.getBoolean("VIDEO_HWACCL", videoHwAccel);
		} 
		catch (Exception e) 
		{
			return videoHwAccel;
		}	
	}


	public void setPasswordDymc(int pwddymc)
	{
		dynamicPassword = pwddymc;
		try 
		{
			prefsEditor.putInt("PASSWORDDYMC", pwddymc);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	public int getAutoResume()
	{
		try 
		{
			return prefs.getInt("AUTORESUME", autoResume);
		} 
		catch (Exception e) 
		{
			return autoResume;
		}		
	}

	public int getWdogInit()
	{
		int wdogrampf = 0;
		try 
		{
			wdogrampf = prefs.getInt("WDOGINIT", wdogrampf);
		} 
		catch (Exception e) 
		{
		}		
		return wdogrampf;		
	}

	public void setPassword(String pwd)
	{
		password = pwd;
		try 
		{
			prefsEditor.putString("PASSWORD", pwd);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}

	public String getBindDestIp()
	{
		String ip = "";
		try 
		{
			ip = prefs.getString("BINDDESTIP", ip);
		} 
		catch (Exception e) 
		{
		}		
		return ip;
	}
		
	public String getWelcome()
	{
		String msg = "";
		try 
		{
			msg = prefs.getString("WELCOME", msg);
		} 
		catch (Exception e) 
		{
		}		
		return msg;
	}

	public void setPcmReverseEndian(int reverse)
	{
		pcmReverseEndian = reverse;
		try 
		{
			prefsEditor.putInt("PCM_REVERSE_ENDIAN", reverse);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * A missing key gives the current bindInterface, which device rules may have set, but a failed
	 * read gives "".
	 */
	public String getBindonInterface()
	{
		try 
		{
			return prefs.getString("BINDON_IF", bindInterface);
		} 
		catch (Exception e) 
		{
			return "";
		}		
	}

	public String getXferServerAddr()
	{
		try 
		{
			return prefs.getString("XFERSERVADDR", transferServerAddr);
		} 
		catch (Exception e) 
		{
			return transferServerAddr;
		}		
	}

	public void setPersistCover(int cover)
	{
		persistCover = cover;
		try 
		{
			prefsEditor.putInt("PERSISTCOVER", cover);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
	
	/**
	 * Generates a name on first use and persists it, so the same name is returned on later starts.
	 * It also overwrites the bhName static as a side effect.
	 */
	public String getBhName()
	{
		try 
		{
			bhName = prefs.getString("BHNAME", "");
			if(bhName==null||bhName.length()==0)
			{
				Random rnd = new Random(System.currentTimeMillis());
				// Each nextInt(0xFD) call gives 0..252, which is one or two hex digits, so the
				// name is two to four hex characters. For example, 10 and 200 give "a" + "c8" =
				// "ac8". The generator is seeded with the current time.
				bhName = Integer.toHexString(rnd.nextInt(0xFD))+Integer.toHexString(rnd.nextInt(0xFD));
				prefsEditor.putString("BHNAME", bhName);
				prefsEditor.commit();
			}
		} 
		catch (Exception e) 
		{
		}		
		return bhName;
	}

	public int getXuLinkLib()
	{
		int servp2p = 0;
		try 
		{
			servp2p = prefs.getInt("XULINKLIB", servp2p);
		} 
		catch (Exception e) 
		{
		}				
		return servp2p;
	}
	
	public void setPlayerHlsDiscard(boolean discarded)
	{
		hlsDiscard = discarded;
		try 
		{
			prefsEditor.putBoolean("PLAYERHLSDISCARD", discarded);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	public int getBhNoticed()
	{
		try {
			return prefs.getInt("BHNOTICED", bhNoticed);
		} catch (Exception e) {
			return bhNoticed;
		}		
	}

	public int getZoom()
	{
		try 
		{
			return prefs.getInt("ZOOM", zoom);
		} 
		catch (Exception e) 
		{
			return zoom;
		}		
	}

	public void setPlayerSwitch(int sw)
	{
		playerSwitch = sw;
		try 
		{
			prefsEditor.putInt("PLAYERSWITCH", sw);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	public int getCc2Buffer()
	{
		try 
		{
			return prefs.getInt("CC2BUFF", cc2Buffer);
		} 
		catch (Exception e) 
		{
			return cc2Buffer;
		}	
	}

	public void setPrivNoticed(int noticed)
	{
		try 
		{
			prefsEditor.putInt("PRIVNOTICED", noticed);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}

	public int getCcDial()
	{
		try 
		{
			return prefs.getInt("CCDIAL", ccDial);
		} 
		catch (Exception e) 
		{
			return ccDial;
		}			
	}

	/**
	 * The anonymous TypeToken subclass records the generic type, so Gson builds an ArrayList of
	 * String. The parsed list replaces SenderApplication.pendingItems.
	 */
	public void loadSmbIpList() 
	{
		try 
		{
			String ipjson = prefs.getString("SMB_IP_LIST", "");
			if(ipjson!=null&&ipjson.length()>0)
			{
				java.lang.reflect.Type mType = new TypeToken<ArrayList<String>>() 
				{}.getType();
				SenderApplication.pendingItems = gson.fromJson((ipjson), mType);
			}
			if(SenderApplication.pendingItems==null)
				SenderApplication.pendingItems = new ArrayList<String>();			
		} 
		catch (Exception e) 
		{
		}
	}

	public void setDebugHelp(int help)
	{
		try 
		{
			prefsEditor.putInt("DEBUGHELP", help);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public int getControlled()
	{
		try 
		{
			return prefs.getInt("CONTROLLED", controlled);
		} 
		catch (Exception e) 
		{
			return controlled;
		}	
	}

	/**
	 * The two maps load in separate try blocks, so a failure loading the user names does not stop
	 * the passwords from loading. Both are parsed as HashMap of String to String through
	 * TypeToken.
	 */
	public void loadSmbMaps()
	{
		try 
		{
			String uname_json = prefs.getString("SMB_UNAME_MAP", "");
			if(uname_json!=null&&uname_json.length()>0)
			{
				java.lang.reflect.Type mType = new TypeToken<HashMap<String, String>>() 
				{}.getType();
				SenderApplication.userNames = gson.fromJson((uname_json), mType);
			}
			if(SenderApplication.userNames==null) 
				SenderApplication.userNames = new HashMap<String, String>();			
		} 
		catch (Exception e) 
		{
		}
		try 
		{
			String passwd_json = prefs.getString("SMB_PASSWD_MAP", "");
			if(passwd_json!=null&&passwd_json.length()>0)
			{
				java.lang.reflect.Type mType = new TypeToken<HashMap<String, String>>() 
				{}.getType(); 
				SenderApplication.passwords = gson.fromJson((passwd_json), mType);
			}
			if(SenderApplication.passwords ==null) 
				SenderApplication.passwords = new HashMap<String, String>();			
		} 
		catch (Exception e) 
		{
		}
	}

	public void setSecondNotice(boolean second_notice)
	{
		secondNotice = second_notice;
		try 
		{
			prefsEditor.putBoolean("SECONDNOTICE", second_notice);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}					
	}

	public boolean isCursorMode()
	{
		try 
		{
			return prefs.getBoolean("CURSOR_MODE",cursorMode);
		} 
		catch (Exception e) 
		{
			return cursorMode;
		}	
	}

	public boolean addSmbIp(String ip)
	{
		try 
		{
			if(ip == null || ip.length() == 0)
				return false;
			String[] arr2 = ip.split("\\.");
			if(arr2 == null || arr2.length != 4)
				return false;
			for(int i=0;i<SenderApplication.pendingItems.size();i++)
			{
				String ip0 = SenderApplication.pendingItems.get(i);
				if(ip.equals(ip0)) 
					return false;
			}
			// The entry is appended in memory first, and then the whole list is written back to
			// SMB_IP_LIST as JSON.
			SenderApplication.pendingItems.add(ip);
			String nip = gson.toJson(SenderApplication.pendingItems);
			prefsEditor.putString("SMB_IP_LIST", nip).commit();
		} 
		catch (Exception e) 
		{
		}
		return true;
	}

	public void setServicePopup(int hidenotif)
	{
		servicePopup = hidenotif;
		try 
		{
			prefsEditor.putInt("SERVICEPOPUP", hidenotif);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}				
	}

	public String getCustServUri()
	{
		try 
		{
			return prefs.getString("CUSTSERVURI", customServerUri);
		} 
		catch (Exception e) 
		{
			return customServerUri;
		}			
	}

	/**
	 * Each map is written with its own commit. If the first serialization or commit throws, the
	 * password map is not written.
	 */
	public void saveSmbMaps()
	{
		try 
		{
			String nuname = gson.toJson(SenderApplication.userNames);
			prefsEditor.putString("SMB_UNAME_MAP", nuname).commit();
			String npass = gson.toJson(SenderApplication.passwords);
			prefsEditor.putString("SMB_PASSWD_MAP", npass).commit();
		} 
		catch (Exception e) 
		{
		}			
	}

	/**
	 * Writes storage only, leaving the passcode static unchanged; getSetPasscode reads the stored
	 * value back.
	 */
	public void setSetPasscode(String setpw)
	{
		try 
		{
			prefsEditor.putString("SETPASSCODE", setpw);
			prefsEditor.commit();
		} 
		catch (Exception e) 
		{
		}		
	}
}
