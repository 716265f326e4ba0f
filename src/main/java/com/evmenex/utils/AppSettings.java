/*
 * Keeps the receiver app's settings in one private SharedPreferences file and mirrors most of them
 * in public static fields that other classes read directly. The constructor opens the file first.
 * Next, applyPermOptions rewrites the static defaults from the vendor tag in WaxPlayService.man
 * and from the device's Build fields. Only then is each stored value read, with the current static
 * value as its fallback, so a vendor default applies only while no value has been stored. Setters
 * usually update the static field and then put and commit through one shared editor. Every
 * exception is swallowed, so a failed read yields the fallback and a failed write leaves only the
 * in-memory change.
 */
package com.evmenex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.SenderApplication;
import com.evmenex.droidsender.delegate.SenderUtils;
import com.evmenex.ui.PlayerFragment;
import com.evmenex.ui.WaxPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * All settings state is static, so every instance reads and writes the same fields and the same
 * preferences file. Constructing a second instance reruns applyPermOptions and reloads every
 * field.
 */
public class AppSettings {

    /**
     * Cleared again at the end of applyPermOptions whenever mirrorEnhanced is 1 or more or the SDK
     * level is below 16, whatever a vendor block set earlier.
     */
    public static int mirrorHwDecode = 0;
    public static boolean benqLegacy = false;
    public static int amlogicWidth = 0;
    public static int amlogicHeight = 0;
    public static int mirrorEnhanced = 0;
    public static int keepAliveSeconds = 30;
    public static int dlna = 1;
    public static int dlnaDiscover = 1;

    public static int airPlay2 = 0;

    static public int airTuneBuffer = 10;

    /**
     * Overwritten by getNickname, which never leaves it null or empty.
     */
    public static String nickname = "";
    /**
     * Fallback for getNickname. Vendor blocks in applyPermOptions replace it, in two of them with
     * Build.MODEL and in others with a system setting or property when one is present.
     */
    public static String defaultNickname = "ATV";
    public static String password = "";
    public static String defaultPassword = "";
    /**
     * Fallback for getSetPasscode. Only vendor blocks in applyPermOptions assign it;
     * setSetPasscode writes the preference without touching this field.
     */
    public static String setPasscode = "";
    public static int    passwordDymc = 0;
    public static String bindInterface = "";
    public static String customServerUri = "";
    public static String transferServerAddr = "";
    public static int zoom = 2;
    public static int persistCover = 0;
    public static int rmpfMode = 0;
    /**
     * Fallback for getNicknameRmpf, whose result the constructor stores in rmpfMode. Many vendor
     * blocks set it to 1 before that read.
     */
    public static int defaultRmpfMode = 0;

    public static int ccDial = 0;
    public static int controlled = 0;
    public static int mobileStart = 1;
    public static int autoResume = 1;
    public static int doodleView = 0;
    /**
     * Gates the constructor's read of hwsMirror: while this is 0, hwsMirror is set to 0 without
     * looking at the stored value.
     */
    public static int hwsCapable = 0;

    public static int autoBoot = 1;
    public static int servicePopup = 1;
    public static boolean videoHwAccel = false;

    public static int atvVersion = 3;
    public static int atvSecure = 0;
    
    public static int vitamioInit = 1;

    public static boolean audioBgMode = false;
    
    public static int airPlay = 1;
    public static int airMirror = 1;
    public static int airTune = 1;

    public static int airMirrorResolution = 0;
    
    public static int orientationLandscape = 1;

    public static int textureViewChecked = 1;

    public static boolean vitamioHwDecEnable = false;
    public static boolean vitamioHwDecSetup = false;
    /**
     * Ceiling for increaseFltUiNoticeCount. Vendor blocks that preset fltUiNoticeCount to this
     * value make later increments leave the count unchanged.
     */
    public static int maxNoticeCount = 2;
    public static int fltUiNoticeCount = 0;
    public static int bhNoticed = 0;
    public static boolean firstNotice = true;
    /**
     * Copied into bhNoticed by applyPermOptions when WaxPlayService.bhNoticeEnabled is false, so
     * getBhNoticed then falls back to 2 instead of 0.
     */
    public static int defaultBhNoticed = 2;
    public static boolean secondNotice = true;
    /**
     * Filled by getBhName, which generates and stores a value the first time none exists.
     */
    public static String bhName = "";

    /**
     * Set to 1 when the default Locale string starts with "zh" and to 0 otherwise; the constructor
     * sets it through applyLocale on every start.
     */
    public static int locale = 0;
    public static boolean cursorMode = true;

    /**
     * Fallback for getMpBufferDuration, so -1 is returned when nothing has been stored.
     */
    public static int mpBufferDuration = -1;

    public static String serviceUrl = "http://castmaker.example";
    public static String supportEmail = "support@castmaker.example";
    
    public static String brandName="CastMaker";

    /**
     * dlnaMirror starts from this default. Vendor blocks may set dlnaMirror to 0 or -1 before the
     * constructor reads the DLNA_MIRROR preference.
     */
    public static int dlnaMirrorDefault = 3;
    public static int dlnaMirror = dlnaMirrorDefault;

    public static boolean playerHlsDiscard = false;

    public static int playerSwitch = 1;
    
    public static boolean feedBeef = false;

    /**
     * Stays -1 unless a vendor block assigns a limit. Within this class, only maxBitrate is ever
     * set, to 200.
     */
    public static int maxWidth = -1;
    public static int maxBitrate = -1;

    public static int hwsMirror = 0;
    
    public static int dlnaCntlMode = 0 ;

    /**
     * Name of the preferences file. It is fixed, so the same file is used whatever
     * context.getPackageName() returns.
     */
    private String packageName = "com.evmenex.airplaydmr";
    /**
     * Null until initPreference succeeds. Every getter reads it inside a try, so a null here makes
     * each getter return its fallback.
     */
    private SharedPreferences prefs = null;
    /**
     * One editor shared by all setters. Each setter puts a single key and calls commit, which
     * writes synchronously and also flushes any other pending edits made on this editor.
     */
    SharedPreferences.Editor editor = null;
    /**
     * Converts the SMB address list and the two SMB string maps to and from JSON strings, each
     * stored under a single key.
     */
    private Gson gson = new Gson();

    /**
     * If getSharedPreferences throws, prefs and editor stay null and the constructor carries on.
     * All later reads then fall back to static defaults, and writes change memory only.
     */
    private void initPreference(Context context) {
        try {
            prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
    		editor = prefs.edit();
        } catch (Exception e) {
        }
    }

    /**
     * The order matters. initPreference must run first because applyPermOptions may already write
     * preferences through markNoticed, setAirPlay, setAirTune and setDlna. applyPermOptions must
     * precede the reads below because each getter uses the static value it prepared as its
     * fallback.
     */
    public AppSettings(Context context) {
        initPreference(context);
        applyPermOptions(context);
        try {
            // Derives the locale from the system on every start and persists it. For "zh_CN",
            // applyLocale(1, "") runs; for "en_US", applyLocale(0, "") runs. An empty string skips
            // the call and leaves LOCALE as stored.
            String slang = Locale.getDefault().toString();
            if (slang != null) {
                if (slang.length() > 0) {
                    if (slang.toLowerCase().startsWith("zh"))
                        applyLocale(1, "");
                    else
                        applyLocale(0, "");
                }
            }
    	    // Each getter returns the stored value or its static fallback. The whole sequence
    	    // shares one try, so an exception in one read stops the rest and leaves later fields
    	    // at their static defaults.
    	    fltUiNoticeCount = getFltUiNoticeCount();
    	    bhNoticed = getBhNoticed();
    	    bhName = getBhName();
    	    feedBeef = getFeedBeef();
    	    
    	    // Reads back the LOCALE value that applyLocale just committed, so it normally equals
    	    // the system-derived value.
    	    locale = getLocale();
    	    airPlay2 = getAirPlay2();
    	    airPlay = getAirPlay();
    	    airMirror = getAirMirror();
    	    airTune = getAirTune();
    	    airTuneBuffer = getAirTuneBuffer();
    	    dlna = getDlna();
    	    dlnaDiscover = getDlnaDiscover();
    	    dlnaMirror = getDlnaMirror();
    	    // hwsCapable is set only in applyPermOptions. On builds without a matching vendor
    	    // block, hwsMirror is forced to 0 here even if 1 was stored earlier.
    	    hwsMirror = hwsCapable==0?0:getHwsMirror();
    	    controlled = getControlled();
    	    ccDial = getCcDial();
    	    zoom = getZoom();
    	    persistCover = getPersistCover();
    	    rmpfMode = getNicknameRmpf();
    	    nickname = getNickname();
    	    password = getPassword();
    	    passwordDymc = getPasswordDymc();
    	    mobileStart = getMobileStart();
    	    vitamioInit = getVitamioInit();
    	    servicePopup = getServicePopup();
    	    autoResume = getAutoResume();
    	    doodleView = getDoodleView();
    	    autoBoot = getAutoBoot();
    	    // Reads the MULTICOUNT preference, clamped to 1..4, only when multi-window support is
    	    // on; otherwise the count is pinned to 1.
    	    WaxPlayer.multiCount = (WaxPlayer.multiWindowEnabled ? getMultiCount() : 1);
    	    bindInterface = getBindInterface();
    	    playerSwitch = getPlayerSwitch();
    	    playerHlsDiscard = getPlayerHlsDiscard();
    	    audioBgMode = getAudioBgMode();
            cursorMode = getCursorMode();
            mirrorHwDecode = getMirrorHwDecode();
            mirrorEnhanced = getMirrorEnhanced();
            firstNotice = getFirstNotice();
            secondNotice = getSecondNotice();
        } catch(Exception e) {
        }
        // Runs after the read of SECONDNOTICE. It persists false when the vendor tag lacks the
        // expected prefix or when tfb or pgb is nonzero, so the flag stays off on those builds on
        // every later start.
        if(secondNotice && (!WaxPlayService.man.startsWith("EvmeNex") || WaxPlayService.tfb!=0 || WaxPlayService.pgb!=0)) {
            setSecondNotice(false);
        }
        // A separate try, so a failure in the first block still lets these reads run.
        try {
            airMirrorResolution = getAirMirrorResolution();
            orientationLandscape = getOrientationLandscape();
            textureViewChecked = getTextureViewChecked();
            // Below SDK level 14, the field is forced to 0 in memory whatever value is stored; the
            // preference itself is left as it is.
            if(android.os.Build.VERSION.SDK_INT<14) {
                textureViewChecked = 0;
            }
                
    	    vitamioHwDecEnable = getVitamioHwDecEnable();
    	    vitamioHwDecSetup = getVitamioHwDecSetup();
            mpBufferDuration = getMpBufferDuration();
            atvVersion = getAtvVersion();
            atvSecure = getAtvSecure();
        } catch(Exception e) {
        }
        // Rebuilds the SMB address list and the two string maps held in SenderApplication from
        // their JSON preferences.
        loadSmbIpList();
        loadSmbCredentialMaps();
    }
    
    /**
     * Restores the built-in address whenever the field was set to null or empty, so callers never
     * receive an empty value.
     */
    public static String getSupportEmail() {
        if(supportEmail==null || supportEmail.length()==0)
            supportEmail = "support@castmaker.example";
        return supportEmail;
    }
    
    /**
     * Applies the same repair rule as getSupportEmail to serviceUrl, which vendor blocks may have
     * replaced earlier.
     */
    public static String getServiceUrl() {
        if(serviceUrl==null || serviceUrl.length()==0)
            serviceUrl = "http://castmaker.example";
        return serviceUrl;
    }

    /**
     * Uses the current dlnaMirror as the fallback when DLNA_MIRROR has not been stored; that is 3
     * unless a vendor block changed it.
     */
    public int getDlnaMirror() {
        int val = dlnaMirror;
        try {
            val = prefs.getInt("DLNA_MIRROR", dlnaMirror);
        } catch(Exception e) {
        }
        return (val);
    }
    
    /**
     * Uses a fixed fallback of 0 and has no static field behind it; setP2pServLib only writes the
     * preference.
     */
    public int getP2pServLib() {
        int val = 0;
        try {
            val = prefs.getInt("P2PSERVLIB", val);        
        } catch(Exception e) {
        }
        return (val);
    }

    public void setP2pServLib(int value) {
        try {
            editor.putInt("P2PSERVLIB", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * A plain stored integer with a fallback of 0 and no static copy; setDmrIcon is its only
     * writer in this class.
     */
    public int getDmrIcon() {
        int val = 0;
        try {
            val = prefs.getInt("DMRICON", val);        
        } catch(Exception e) {
        }
        return (val);
    }
    
    public void setDmrIcon(int value) {
        try {
            editor.putInt("DMRICON", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to the static passwordDymc, which one vendor block sets to 1 before the
     * constructor reads this key.
     */
    public int getPasswordDymc() {
        int val = passwordDymc;
        try {
            val = prefs.getInt("PASSWORDDYMC", passwordDymc);      
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Updates the static first, so the in-memory value changes even if the commit throws.
     */
    public void setPasswordDymc(int value) {
        passwordDymc = value;
        try {
            editor.putInt("PASSWORDDYMC", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to doodleView, which one vendor block sets to 1.
     */
    public int getDoodleView() {
        int val = doodleView;
        try {
            val = prefs.getInt("DOODLEVIEW", doodleView);      
        } catch(Exception e) {
        }
        return (val);
    }
    
    public void setDoodleView(int value) {
        doodleView = value;
        try {
            editor.putInt("DOODLEVIEW", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to persistCover, which applyPermOptions never changes, so without a stored value
     * it stays 0.
     */
    public int getPersistCover() {
        int val = persistCover;
        try {
            val = prefs.getInt("PERSISTCOVER", persistCover);        
        } catch(Exception e) {
        }
        return (val);
    }
    
    public void setPersistCover(int value) {
        persistCover = value;
        try {
            editor.putInt("PERSISTCOVER", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to playerSwitch, which several vendor blocks and the enhancedPlayerModels and
     * hwDecodePlayerModels tables raise from 1 to 2.
     */
    public int getPlayerSwitch() {
        int val = playerSwitch;
        try {
            val = prefs.getInt("PLAYERSWITCH", playerSwitch);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setPlayerSwitch(int value) {
        playerSwitch = value;
        try {
            editor.putInt("PLAYERSWITCH", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    /**
     * Falls back to firstNotice. Several vendor blocks set it to false, so on those builds the
     * default is false until something is stored.
     */
    public boolean getFirstNotice() {
        boolean val = firstNotice;
        try {
            val = prefs.getBoolean("FIRSTNOTICE", firstNotice);            
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Commits the field after assigning it, so the stored value and the field agree once the
     * commit succeeds.
     */
    public void setFirstNotice(boolean value) {
        firstNotice = value;
        try {
            editor.putBoolean("FIRSTNOTICE", firstNotice);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Reads FLTUINOTICED with the current count as its fallback. Vendor blocks that preset the
     * count to maxNoticeCount therefore start at the ceiling.
     */
    public int getFltUiNoticeCount() {
        int val = fltUiNoticeCount;
        try {
            val = prefs.getInt("FLTUINOTICED", fltUiNoticeCount);            
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Example with maxNoticeCount 2: a count of 1 becomes 2, and a further call leaves 2 but still
     * writes it. The committed value is the in-memory count, not a value read back from
     * preferences.
     */
    public void increaseFltUiNoticeCount() {
        // counts up to maxNoticeCount only
        if(fltUiNoticeCount < maxNoticeCount)
            fltUiNoticeCount++;
        try {
            editor.putInt("FLTUINOTICED", fltUiNoticeCount);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Write-only here; getPrivNoticed reads the same PRIVNOTICED key with a fallback of 0.
     */
    public void setPrivNoticed(int value) {
        try {
            editor.putInt("PRIVNOTICED", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * The fallback is what applyPermOptions left after its final clearing rules, so on SDK levels
     * below 16 it is 0. A stored 1 is still returned.
     */
    public int getMirrorHwDecode() {
        int val = mirrorHwDecode;
        try {
            val = prefs.getInt("MIRRHWDEC", mirrorHwDecode);
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Stores the value as given. The clearing rules in applyPermOptions affect only the fallback
     * on the next start.
     */
    public void setMirrorHwDecode(int value) {
        mirrorHwDecode = value;
        try {
            editor.putInt("MIRRHWDEC", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Pairs with getDebugHelp, which reads DEBUGHELP with a fallback of 0.
     */
    public void setDebugHelp(int value) {
        try {
            editor.putInt("DEBUGHELP", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * The stored value wins over the static, but the constructor calls this only when hwsCapable
     * is nonzero.
     */
    public int getHwsMirror() {
        int val = hwsMirror;
        try {
            val = prefs.getInt("HWS_MIRROR", hwsMirror);          
        } catch(Exception e) {
        }
        return(val);
    }

    public void setHwsMirror(int value) {
        hwsMirror = value;
        try {
            editor.putInt("HWS_MIRROR", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to servicePopup, which many vendor blocks, and
     * WaxPlayService.servicePopupDisabled, set to 0.
     */
    public int getServicePopup() {
        int val = servicePopup;
        try {
            val = prefs.getInt("SERVICEPOPUP", servicePopup);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setServicePopup(int value) {
        servicePopup = value;
        try {
            editor.putInt("SERVICEPOPUP", value);
            editor.commit(); 
        } catch(Exception e) {
        }        
    }

    /**
     * Falls back to orientationLandscape, which is -2 on two listed models under one vendor tag
     * and -1 for another tag.
     */
    public int getOrientationLandscape() {
        int val = orientationLandscape;
        try {
            val = prefs.getInt("ORIENTATION_LANDSCAPE", orientationLandscape);
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Example: with the matching tag and model, passing -1 leaves orientationLandscape at -2 in
     * memory. Passing 1 keeps 1, because only negative values are adjusted.
     */
    public void setOrientationLandscape(int value) {
        orientationLandscape = value;
        // negative values are forced to -2 on these models
        if(WaxPlayService.man.equals("BenQ_SuZhou") && orientationLandscape < 0 &&
           (android.os.Build.MODEL.equalsIgnoreCase("BenQ.E60") ||
            android.os.Build.MODEL.equalsIgnoreCase("BenQ.QSC2")))
            orientationLandscape = -2;
        try {
            editor.putInt("ORIENTATION_LANDSCAPE", orientationLandscape);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to mirrorEnhanced. That is 1 or 2 on some vendor builds and listed models, and 0
     * when a hardware-decode table matches.
     */
    public int getMirrorEnhanced() {
        int val = mirrorEnhanced;
        try {
            val = prefs.getInt("MIRRORENHANCED", mirrorEnhanced);
        } catch(Exception e) {
        }
        return(val);
    }
    
    public void setMirrorEnhanced(int value) {
        mirrorEnhanced = value;
        try {
            editor.putInt("MIRRORENHANCED", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to locale. The constructor commits LOCALE just before calling this, so it mostly
     * returns the system-derived value.
     */
    public int getLocale() {
        int val = locale;
        try {
            val = prefs.getInt("LOCALE", locale);
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Returns the stored value or the static default, which is 1, or 0 for one vendor block. The
     * constructor then zeroes it below SDK level 14.
     */
    public int getTextureViewChecked() {
        int val = textureViewChecked;
        try {
            val = prefs.getInt("TEXTUREVIEW_CHECKED", textureViewChecked);
        } catch(Exception e) {
        }
        return(val);
    }
    
    public void setTextureViewChecked(int value) {
        textureViewChecked = value;
        try {
            editor.putInt("TEXTUREVIEW_CHECKED", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Fixed fallback of 0 with no static copy; setMirrorLibInit writes the same MIRRORLIBINIT key.
     */
    public int getMirrorLibInit() {
        int val = 0;
        try {
            val = prefs.getInt("MIRRORLIBINIT", val);            
        } catch(Exception e) {
        }
        return(val);
    }

    public void setMirrorLibInit(int value) {
        try {
            editor.putInt("MIRRORLIBINIT", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to vitamioInit, which is 1 and which applyPermOptions never changes.
     */
    public int getVitamioInit() {
        int val = vitamioInit;
        try {
            val = prefs.getInt("VITAMIOINIT", vitamioInit);           
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Falls back to mobileStart, which one vendor block sets to 0. No setter for MOBILESTART
     * exists in this class.
     */
    public int getMobileStart() {
        int val = mobileStart;
        try {
            val = prefs.getInt("MOBILESTART", mobileStart);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setVitamioInit(int value) {
        vitamioInit = value;
        try {
            editor.putInt("VITAMIOINIT", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Fixed fallback of 0 with no static copy; paired with setVitamioInstall.
     */
    public int getVitamioInstall() {
        int val = 0;
        try {
            val = prefs.getInt("VITAMIO_INSTALL", val);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setVitamioInstall(int value) {
        try {
            editor.putInt("VITAMIO_INSTALL", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * The local -1 survives only when the read throws, for example while prefs is null. Otherwise
     * the fallback is the static mpBufferDuration, which is also -1 unless setMpBufferDuration
     * changed it.
     */
    public int getMpBufferDuration() {
        int val = -1;
        try {
            val = prefs.getInt("MP_BUFFER_DURATION", mpBufferDuration);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setMpBufferDuration(int value) {
        mpBufferDuration = value;
        try {
            editor.putInt("MP_BUFFER_DURATION", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Fixed fallback of 0 with no static copy; setWdogInit writes WDOGINIT.
     */
    public int getWdogInit() {
        int val = 0;
        try {
            val = prefs.getInt("WDOGINIT", val);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setWdogInit(int value) {
        try {
            editor.putInt("WDOGINIT", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * The fallback is WaxPlayer.multiCount, and the local 1 stands only if the read throws. The
     * result is then clamped: a stored 0 gives 1 and a stored 7 gives 4.
     */
    public int getMultiCount() {
        int val = 1;
        try {
            val = prefs.getInt("MULTICOUNT", WaxPlayer.multiCount);
        } catch(Exception e) {
        }
        // clamped to 1..4
        if(val < 1) val = 1;
        else if(val > 4) val = 4;
        return(val);
    }

    /**
     * Writes the raw value. The 1..4 clamp happens only when getMultiCount reads it back, and
     * WaxPlayer.multiCount is not updated here.
     */
    public void setMultiCount(int value) {
        try {
            editor.putInt("MULTICOUNT", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Fixed fallback of 0 with no static copy; setXuLinkLib writes the same key.
     */
    public int getXuLinkLib() {
        int val = 0;
        try {
            val = prefs.getInt("XULINKLIB", val);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setXuLinkLib(int value) {
        try {
            editor.putInt("XULINKLIB", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Returns 45 when NETSKTO has never been written.
     */
    public int getNetSkto() {
        int val = 45;
        try {
            val = prefs.getInt("NETSKTO", val);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setNetSkto(int value) {
        try {
            editor.putInt("NETSKTO", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to zoom, which is 2 unless setZoom changed it earlier in the process.
     */
    public int getZoom() {
        int val = zoom;
        try {
            val = prefs.getInt("ZOOM", zoom);            
        } catch(Exception e) {
        }
        return (val);
    }

    public void setZoom(int value) {
        zoom = value;
        try {
            editor.putInt("ZOOM", zoom);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Reads NICKNAME with defaultNickname as the fallback and writes the result into the static
     * nickname. A stored "ITV", a null or an empty value also becomes defaultNickname, so the
     * returned name is never empty unless defaultNickname is.
     */
    public String getNickname() {
        try {
            nickname = prefs.getString("NICKNAME", defaultNickname);
        } catch(Exception e) {
        }
        if(nickname!=null && nickname.equals("ITV"))
            nickname = defaultNickname;
        if(nickname==null || nickname.length() == 0)
            nickname = defaultNickname;
        return (nickname);
    }

    /**
     * Stores the value unchecked; the "ITV" and empty checks happen only on the next getNickname.
     */
    public void setNickname(String value) {
        nickname = value;
        try {
            editor.putString("NICKNAME", nickname);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * The fallback is defaultRmpfMode, not the static rmpfMode, so vendor defaults apply on any
     * build without a stored NICKNAME_RMPF.
     */
    public int getNicknameRmpf() {
        int val = defaultRmpfMode;
        try {
            val = prefs.getInt("NICKNAME_RMPF", defaultRmpfMode);            
        } catch(Exception e) {
        }
        return (val);
    }

    public void setNicknameRmpf(int value) {
        rmpfMode = value;
        try {
            editor.putInt("NICKNAME_RMPF", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Returns the stored PASSWORD or defaultPassword, which a few vendor blocks set. Unlike
     * getNickname, it leaves the static password alone; the constructor assigns that field from
     * this result.
     */
    public String getPassword() {

        try {
            return prefs.getString("PASSWORD", defaultPassword);
        } catch(Exception e) {
        }
        return (defaultPassword);
    }

    public void setPassword(String value) {
        password = value;
        try {
            editor.putString("PASSWORD", password);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to dlna, which is 1. When applyPermOptions disables DLNA, it commits 0, so this
     * then returns the stored 0.
     */
    public int getDlna() {
        int val = dlna;
        try {
            val = prefs.getInt("DLNA", dlna);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setDlna(int value) {
        dlna = value;
        try {
            editor.putInt("DLNA", dlna);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * The only reader of DLNADISCOVER in this class; with nothing stored it returns dlnaDiscover,
     * which is 1.
     */
    public int getDlnaDiscover() {
        int val = dlnaDiscover;
        try {
            val = prefs.getInt("DLNADISCOVER", dlnaDiscover);
        } catch(Exception e) {
        }
        return (val);
    }
    
    public void setDlnaMirror(int value) {
        dlnaMirror = value;
        try {
            editor.putInt("DLNA_MIRROR", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to airTune. applyPermOptions may already have committed 0 here through
     * setAirTune.
     */
    public int getAirTune() {
        int val = airTune;
        try {
            val = prefs.getInt("AIRTUNE", airTune);
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Example of the merge: with airTune at 3, setAirTune(0) leaves 2 in memory and setAirTune(1)
     * leaves 3; with airTune at 1, setAirTune(0) gives 0. The preference receives value as passed.
     */
    public void setAirTune(int value) {
        // bit 1 of the current state is kept
        airTune = (airTune & 2) | value;
        try {
            editor.putInt("AIRTUNE", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to airPlay2, which is 0 and which applyPermOptions never changes.
     */
    public int getAirPlay2() {
        int val = airPlay2;
        try {
            val = prefs.getInt("AIRPLAY2", airPlay2);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAirPlay2(int value) {
        airPlay2 = value;
        try {
            editor.putInt("AIRPLAY2", airPlay2);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to airTuneBuffer, which is 10 by default and 1 or 2 on some vendor builds and
     * models.
     */
    public int getAirTuneBuffer() {
        int val = airTuneBuffer;
        try {
            val = prefs.getInt("AIRTUNEBUFFER", airTuneBuffer);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAirTuneBuffer(int value) {
        airTuneBuffer = value;
        try {
            editor.putInt("AIRTUNEBUFFER", airTuneBuffer);
            editor.commit();
        } catch(Exception e) {
        }
    }

    public void setCcDial(int value) {
        ccDial = value;
        try {
            editor.putInt("CCDIAL", ccDial);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to ccDial, which several vendor blocks set to 3. applyPermOptions turns off
     * WaxPlayService.builtinDialEnabled whenever that default is above 0.
     */
    public int getCcDial() {
        int val = ccDial;
        try {
            val = prefs.getInt("CCDIAL", ccDial);
        } catch(Exception e) {
        }
        return (val);
    }

    public static boolean compress = false;

    public void setControlled(int value) {
        controlled = value;
        try {
            editor.putInt("CONTROLLED", controlled);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to controlled, which one vendor block sets to 1.
     */
    public int getControlled() {
        int val = controlled;
        try {
            val = prefs.getInt("CONTROLLED", controlled);           
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Falls back to autoResume, which is 1 except for one vendor tag that sets 0.
     */
    public int getAutoResume() {
        int val = autoResume;
        try {
            val = prefs.getInt("AUTORESUME", autoResume);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAutoResume(int value) {
        autoResume = value;
        try {
            editor.putInt("AUTORESUME", autoResume);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Reads VIDEO_HWACCL with the static videoHwAccel as the fallback. The constructor does not
     * call this, so videoHwAccel keeps its vendor default in memory.
     */
    public boolean getVideoHwAccel() {
        boolean val = videoHwAccel;
        try {
            val = prefs.getBoolean("VIDEO_HWACCL", videoHwAccel);
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Writes only the preference and leaves the static videoHwAccel unchanged, so the new value is
     * seen through getVideoHwAccel.
     */
    public void setVideoHwAccel(boolean value) {
        try {
            editor.putBoolean("VIDEO_HWACCL", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to autoBoot, which many vendor blocks and two listed manufacturer and model pairs
     * set to 0.
     */
    public int getAutoBoot() {
        int val = autoBoot;
        try {
            val = prefs.getInt("AUTOBOOT", autoBoot);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAutoBoot(int value) {
        autoBoot = value;
        try {
            editor.putInt("AUTOBOOT", autoBoot);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to atvVersion, which is 3.
     */
    public int getAtvVersion() {
        int val = atvVersion;
        try {
            val = prefs.getInt("ATV_VERSION", atvVersion);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAtvVersion(int value) {
        atvVersion = value;
        try {
            editor.putInt("ATV_VERSION", atvVersion);

            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to transferServerAddr, which is empty. setXferServAddr writes only the
     * preference, so the static never changes here.
     */
    public String getXferServAddr() {
        String val = transferServerAddr;
        try {
            val = prefs.getString("XFERSERVADDR", transferServerAddr);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setXferServAddr(String value) {
        try {
            editor.putString("XFERSERVADDR", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to atvSecure, which is 0.
     */
    public int getAtvSecure() {
        int val = atvSecure;
        try {
            val = prefs.getInt("ATV_SECURE", atvSecure);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAtvSecure(int value) {
        atvSecure = value;
        try {
            editor.putInt("ATV_SECURE", atvSecure);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Returns "0.0.0" when VERSION has never been written; there is no static copy.
     */
    public String getVersion() {
        String val = "0.0.0";
        try {
            val = prefs.getString("VERSION", val);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setVersion(String value) {
        try {
            editor.putString("VERSION", value);

            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to vitamioHwDecEnable, which some vendor blocks and the two player model tables
     * set to true.
     */
    public boolean getVitamioHwDecEnable() {
        boolean val = vitamioHwDecEnable;
        try {
            val = prefs.getBoolean("VITAMIO_HWDEC_ENABLE", vitamioHwDecEnable);           
        } catch(Exception e) {
        }
        return (val);
    }

    public void setVitamioHwDecEnable(boolean value) {
        vitamioHwDecEnable = value;
        try {
            editor.putBoolean("VITAMIO_HWDEC_ENABLE", vitamioHwDecEnable);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to vitamioHwDecSetup, which is false and which applyPermOptions never changes.
     */
    public boolean getVitamioHwDecSetup() {
        boolean val = vitamioHwDecSetup;
        try {
            val = prefs.getBoolean("VITAMIO_HWDEC_SETUP", vitamioHwDecSetup);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setVitamioHwDecSetup(boolean value) {
        vitamioHwDecSetup = value;
        try {
            editor.putBoolean("VITAMIO_HWDEC_SETUP", vitamioHwDecSetup);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Empty fallback; WELCOME has no static copy.
     */
    public String getWelcome() {
        String val = "";
        try {
            val = prefs.getString("WELCOME", val);          
        } catch(Exception e) {
        }
        return (val);
    }

    public void setWelcome(String value) {
        try {
            editor.putString("WELCOME", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
   
    /**
     * Falls back to audioBgMode, which is false.
     */
    public boolean getAudioBgMode() {
        boolean val = audioBgMode;
        try {
            val = prefs.getBoolean("AUDIO_BG_MODE", audioBgMode);            
        } catch(Exception e) {
        }
        return(val);
    }

    public void setAudioBgMode(boolean value) {
        audioBgMode = value;
        try {
            editor.putBoolean("AUDIO_BG_MODE", audioBgMode);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * applyPermOptions calls this with 0 when WaxPlayService.allReceiversDisabled or
     * airPlayDisabled is set. That persists the 0 before the constructor reads AIRPLAY.
     */
    public void setAirPlay(int value) {
        airPlay = value;
        try {
            editor.putInt("AIRPLAY", airPlay);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Returns the stored AIRPLAY, so a 0 committed by applyPermOptions overrides the static
     * default of 1.
     */
    public int getAirPlay() {
        int val = airPlay;
        try {
            val = prefs.getInt("AIRPLAY", airPlay);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setAirMirror(int value) {
        airMirror = value;
        try {
            editor.putInt("AIRMIRROR", airMirror);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to airMirror, which is 1 and which no vendor block changes.
     */
    public int getAirMirror() {
        int val = airMirror;
        try {
            val = prefs.getInt("AIRMIRROR", airMirror);
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * The key is spelled AIRMIRRRESOLUTION, and getAirMirrorResolution must use the same spelling.
     */
    public void setAirMirrorResolution(int value) {
        airMirrorResolution = value;
        try {
            editor.putInt("AIRMIRRRESOLUTION", airMirrorResolution);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to airMirrorResolution, which vendor blocks and every model table set to 3 or 4.
     */
    public int getAirMirrorResolution() {
        int val = airMirrorResolution;
        try {
            val = prefs.getInt("AIRMIRRRESOLUTION", airMirrorResolution);
        } catch(Exception e) {
        }
        return (val);
    }

    /**
     * Fixed fallback of 0 with no static copy; setAirPinLib writes the same key.
     */
    public int getAirPinLib() {
        int val = 0;
        try {
            val = prefs.getInt("AIRPINLIB", 0);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setAirPinLib(int value) {
        try {
            editor.putInt("AIRPINLIB", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to customServerUri. setCustServUri writes only the preference, leaving that field
     * empty.
     */
    public String getCustServUri() {
        String val = customServerUri;
        try {
            val = prefs.getString("CUSTSERVURI", customServerUri);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setCustServUri(String value) {
        try {
            editor.putString("CUSTSERVURI", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to cursorMode, which is true.
     */
    public boolean getCursorMode() {
        boolean val = cursorMode;
        try {
            val = prefs.getBoolean("CURSOR_MODE", cursorMode);          
        } catch(Exception e) {
        }
        return(val);
    }

    public void setCursorMode(boolean value) {
        cursorMode = value;
        try {
            editor.putBoolean("CURSOR_MODE", cursorMode);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Falls back to playerHlsDiscard, which is false.
     */
    public boolean getPlayerHlsDiscard() {
        boolean val = playerHlsDiscard;
        try {
            val = prefs.getBoolean("PLAYERHLSDISCARD", playerHlsDiscard);            
        } catch(Exception e) {
        }
        return(val);
    }

    public void setPlayerHlsDiscard(boolean value) {
        playerHlsDiscard = value;
        try {
            editor.putBoolean("PLAYERHLSDISCARD", playerHlsDiscard);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to feedBeef, which is false; the constructor stores the result back into it.
     */
    public boolean getFeedBeef() {
        boolean val = feedBeef;
        try {
            val = prefs.getBoolean("FEEDBEEF", feedBeef);            
        } catch(Exception e) {
        }
        return(val);
    }

    public void setFeedBeef(boolean value) {
        feedBeef = value;
        try {
            editor.putBoolean("FEEDBEEF", feedBeef);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Returns true when SUBTITLE_ENABLE was never stored; this class has no setter or static copy
     * for it.
     */
    public boolean getSubtitleEnable() {
        boolean val = true;
        try {
            val = prefs.getBoolean("SUBTITLE_ENABLE", val);
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Leaves SenderApplication.stringList as it was when nothing is stored. JSON that parses to
     * null is replaced by an empty list in the next check.
     */
    public void loadSmbIpList() {
        try {
            String json = prefs.getString("SMB_IP_LIST", "");
            if(json!=null && json.length()>0)
                SenderApplication.stringList = (ArrayList<String>) gson.fromJson(json, new TypeToken<ArrayList<String>>(){}.getType());
            // Ensures addSmbIp has a list to scan and append to after a successful but empty
            // parse.
            if(SenderApplication.stringList == null)
                SenderApplication.stringList = new ArrayList<String>();
        } catch(Exception e) {
        }
    }

    public boolean addSmbIp(String ip) {
        try {
            if(ip == null || ip.length() == 0)
                return(false);
            String[] ipSplit = ip.split("\\.");
            if(ipSplit == null || ipSplit.length != 4)
                return(false);
            for(int i=0; i<SenderApplication.stringList.size(); i++) {
                if(ip.equals(SenderApplication.stringList.get(i)))
                        return(false);
            }
            // The whole list is serialized again and committed on each addition.
            SenderApplication.stringList.add(ip);
            String json = gson.toJson(SenderApplication.stringList);
            editor.putString("SMB_IP_LIST", json).commit();
        } catch(Exception e) {
        }
        return(true);
    }
    
    /**
     * Uses two independent try blocks, so a corrupt SMB_UNAME_MAP still lets SMB_PASSWD_MAP load
     * into stringMapCache. Either map becomes an empty HashMap when it parses to null.
     */
    public void loadSmbCredentialMaps() {
        try {
            String json = prefs.getString("SMB_UNAME_MAP", "");
            if(json!=null && json.length()>0)
                SenderApplication.stringMap = (HashMap<String, String>) gson.fromJson(json,new TypeToken<HashMap<String, String>>(){}.getType());
            if(SenderApplication.stringMap == null)
                SenderApplication.stringMap = new HashMap<String,String>();
        } catch(Exception e) {
        }
        try {
            String json = prefs.getString("SMB_PASSWD_MAP", "");
            if(json!=null && json.length()>0)
                SenderApplication.stringMapCache = (HashMap<String, String>) gson.fromJson(json,new TypeToken<HashMap<String, String>>(){}.getType());
            if(SenderApplication.stringMapCache == null)
                SenderApplication.stringMapCache = new HashMap<String,String>();
        } catch(Exception e) {
        }
    }

    /**
     * Serializes both maps as they stand and commits each key separately. If the first step
     * throws, the second map is not written.
     */
    public void saveSmbCredentialMaps() {
        try {
            String json = gson.toJson(SenderApplication.stringMap);
            editor.putString("SMB_UNAME_MAP", json).commit();
            json = gson.toJson(SenderApplication.stringMapCache);
            editor.putString("SMB_PASSWD_MAP", json).commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to bhNoticed, which applyPermOptions sets to defaultBhNoticed (2) when the notice
     * is disabled.
     */
    public int getBhNoticed() {
        int val = bhNoticed;
        try {
            val = prefs.getInt("BHNOTICED", val);           
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Writes the current static bhNoticed instead of taking a parameter, so callers must change
     * the field first.
     */
    public void saveBhNoticed() {
        try {
            editor.putInt("BHNOTICED", bhNoticed);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * On first use, builds a name from two hex values, each from nextInt(253) and so between 0 and
     * fc. For example, 10 and 171 give "a" + "ab" = "aab", and the length ranges from 2 to 4
     * characters. The name is committed, so later calls return the stored value.
     */
    public String getBhName() {
        try {
            bhName = prefs.getString("BHNAME", "");
            if(bhName==null || bhName.length()==0) {
                Random rand = new Random(System.currentTimeMillis());
                bhName = Integer.toHexString(rand.nextInt(253)) + Integer.toHexString(rand.nextInt(253));
                editor.putString("BHNAME", bhName);
                editor.commit();
            }
        } catch(Exception e) {
        }
        return(bhName);
    }
    
    /**
     * Falls back to bindInterface, which one vendor block sets from a system property. The local
     * empty string remains only if the read throws.
     */
    public String getBindInterface() {
        String val = "";
        try {
            val = prefs.getString("BINDON_IF", bindInterface);
        } catch(Exception e) {
        }
        return (val);
    }

    public void setBindInterface(String value) {
        bindInterface = value;
        try {
            editor.putString("BINDON_IF", bindInterface);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Empty fallback; this class has no setter for BINDDESTIP.
     */
    public String getBindDestIp() {
        String val = "";
        try {
            val = prefs.getString("BINDDESTIP", val);
        } catch(Exception e) {
        }
        return (val);
    }
    
    /**
     * Returns 0 until setPrivNoticed has stored a value.
     */
    public int getPrivNoticed() {
        int val = 0;
        try {
            val = prefs.getInt("PRIVNOTICED", 0);
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Returns 0 until setDebugHelp has stored a value.
     */
    public int getDebugHelp() {
        int val = 0;
        try {
            val = prefs.getInt("DEBUGHELP", 0);
        } catch(Exception e) {
        }
        return(val);
    }
    
    /**
     * Always writes NOTICED as 1. applyPermOptions calls it for one vendor tag, which is another
     * reason the editor must exist before applyPermOptions runs.
     */
    public void markNoticed() {
        int val = 1;
        try {
            editor.putInt("NOTICED", val);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Falls back to secondNotice. The constructor may then force it off and persist that.
     */
    public boolean getSecondNotice() {
        boolean val = secondNotice;
        try {
            val = prefs.getBoolean("SECONDNOTICE", val);
        } catch(Exception e) {
        }
        return(val);
    }
    
    public void setSecondNotice(boolean value) {
        secondNotice =  value;
        try {
            editor.putBoolean("SECONDNOTICE", secondNotice);
            editor.commit();
        } catch(Exception e) {
        }        
    }
    
    /**
     * Returns -1 when nothing has been stored.
     */
    public int getActivationResult() {
        int val = -1;
        try {
            val = prefs.getInt("ACTIVATIONRESULT", val);            
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Reads the device's primary ABI directly from Build; nothing is stored.
     */
    public String getCpuAbi() {
        return android.os.Build.CPU_ABI;
    }

    public void setActivationResult(int value) {
        try {
            editor.putInt("ACTIVATIONRESULT", value);
            editor.commit();
        } catch(Exception e) {
        }
    }

    /**
     * Empty fallback when ACTIVATIONCODE has never been written.
     */
    public String getActivationCode() {
        String val = "";
        try {
            val = prefs.getString("ACTIVATIONCODE", val);
        } catch(Exception e) {
        }
        return(val);
    }

    public void setActivationCode(String value) {
        try {
            editor.putString("ACTIVATIONCODE", value);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    /**
     * Passes the language to WaxPlayService.sl only once WaxPlayService.nativeReady is set. The
     * value is still persisted before that point, so it can be read back later.
     */
    public void applyLocale(int lang,String country) {

        locale = lang;
        if(WaxPlayService.nativeReady)
            WaxPlayService.sl(lang, country);
        
        try {
            editor.putInt("LOCALE", locale);
            editor.commit();
        } catch(Exception e) {
        }
    }
    
    // Defaults that depend on the vendor build and on the device model
    public void applyPermOptions(Context context) {

        // The blocks run in order and each only assigns fields, so when several match, the later
        // one wins. Most compare the full tag with equals; a few use startsWith, so tags with a
        // suffix also match.
        if (WaxPlayService.tfb == 1) {
            defaultNickname = "FireTV";
        }

        // Devices with two or fewer CPUs default mirrorHwDecode to 1, subject to the clearing
        // rules at the end of this method.
        if (WaxPlayService.cpuCount <= 2) {
            mirrorHwDecode = 1;
        }

        // Branding-only blocks replace the service address and support address that getServiceUrl
        // and getSupportEmail return.
        if (WaxPlayService.man.equals("NUMIGHTY")) {
            serviceUrl = "http://www.brandq.example";
            supportEmail = "sales@brandq.example";
        }
        
        if (WaxPlayService.man.equals("MINIX")) {
            serviceUrl = "http://www.brandp.example";
            supportEmail = "sales@brandp.example";
        }
        
        // Typical combined block: it changes branding, the nickname, popup and decode defaults at
        // once, and sets airMirrorResolution to 3, the only block that uses 3.
        if (WaxPlayService.man.equals("EcamTime")) {
            serviceUrl = "http://www.branda.example";
            supportEmail = "info@branda.example";
            defaultNickname = "eCam";
            servicePopup = 0;
            brandName = "BrandA";
            mirrorHwDecode = 1;
            airMirrorResolution = 3;
        }
       
        if (WaxPlayService.man.equals("BeyondTV")) {
            servicePopup = 0;
            defaultRmpfMode = 1;
            defaultNickname = "BrandG";
        }
        
        if (WaxPlayService.man.equals("RoadRover")) {
            firstNotice = false;
        }
        
        if (WaxPlayService.man.equals("InnSpire")) {
            servicePopup = 0;
            mobileStart = 0;
            defaultRmpfMode = 1; 
            airTuneBuffer = 1;
            defaultNickname = "BrandH";
        }
        
        if (WaxPlayService.man.equals("HELLOCAM")) {
            servicePopup = 0;
            defaultRmpfMode = 1;
            defaultNickname = "HELLO";
            airMirrorResolution = 4;
        }
        
        if (WaxPlayService.man.equals("LAVA")) {        
            autoResume = 0;
            servicePopup = 0;
            defaultRmpfMode = 1; 
        }
        
        if (WaxPlayService.man.equals("INFITECH")) {
            defaultRmpfMode = 1;
        }
        
        if (WaxPlayService.man.equals("XMedia_PTV")) {
            defaultRmpfMode = 1; 
        }
        
        if (WaxPlayService.man.equals("Luxspace")) {
            defaultRmpfMode = 1; 
        }

        if(WaxPlayService.man.equals("Linvison")) {
            serviceUrl = "http://www.brandb.example";
            supportEmail = "contact@brandb.example";
            brandName = "BrandB";
            defaultNickname = "MEETPAD"; 
        }

        if(WaxPlayService.man.equals("Hmovie")) {
            serviceUrl = "http://www.brandc.example";
            supportEmail = "tech@brandc.example";
            brandName = "BrandC团队";
            defaultNickname = "BrandC"; 
        }
        
        if(WaxPlayService.man.equals("xingyingtong")) {
            serviceUrl = "http://www.brandd.example";
            supportEmail = "info@brandd.example";
            brandName = "BrandD";
            defaultNickname = "MyCar"; 
        }
        
        if(WaxPlayService.man.equals("AirFly")) {
            serviceUrl = "http://www.brandr.example";
            supportEmail = "sales@brandr.example";
            defaultNickname = "MyCar"; 
        }
        
        if(WaxPlayService.man.equals("ruoyu_tvbiao")) {
            controlled = 1;
            brandName = "BrandE";
            defaultRmpfMode = 1;
        }
        
        // Besides local defaults, this block switches off PlayerFragment.retryEnabled directly for
        // the whole process.
        if(WaxPlayService.man.equals("EXCEL_SG")) {
            PlayerFragment.retryEnabled = false;
            servicePopup = 0; 
            playerSwitch = 2;
            videoHwAccel = true;
            defaultRmpfMode = 1; 
            defaultPassword = "DEFAULT_PASSWORD_1";
        }        
        
        if(WaxPlayService.man.equals("ESTB_Qpd")) {
            vitamioHwDecEnable = true;
        }
        
        if(WaxPlayService.man.equals("Hola_Projector")) {
            servicePopup = 0;
            defaultNickname = "BrandI";
            mirrorHwDecode = 1;
        }
        
        if(WaxPlayService.man.equals("iStage")) {
            defaultNickname = "BrandJ";
        }

        if(WaxPlayService.man.equals("bittel_AirMedia")) {
            servicePopup = 0; 
            defaultRmpfMode = 1; 
            defaultNickname = "airmedia";
            // markNoticed commits immediately, unlike the plain assignments around it.
            markNoticed();
        }

        if(WaxPlayService.man.equals("WISEPLAY")) {
            serviceUrl = "http://www.brandf.example";
            supportEmail = "sales@brandf.example";
            brandName = "BrandF Tech.";
            defaultNickname = "room";
        }

        if(WaxPlayService.man.equals("SZJY_SOUNDBOX")) {
            servicePopup = 0; 
            defaultRmpfMode = 1; 
            defaultNickname = "SoundBox";
        }
        if(WaxPlayService.man.equals("Gooagoo_YKCC")) {
            servicePopup = 0; 
            autoBoot = 0; 
            defaultRmpfMode = 1; 
        }
        if(WaxPlayService.man.equals("17MS_MeiShuBao")) {
            defaultNickname = "BrandK-";
            defaultRmpfMode = 1;
        }

        if (WaxPlayService.man.equals("XGIMI")) {
            // The default nickname becomes the device model string, so each model advertises its
            // own name until the user stores one.
            defaultNickname = android.os.Build.MODEL;
            defaultRmpfMode = 1;
            autoBoot = 0;
            servicePopup = 0;
            videoHwAccel = true;
            dlnaMirror = 0;
        }

        if (WaxPlayService.man.equals("OCEANWING")) {
            servicePopup = 0;
            fltUiNoticeCount = maxNoticeCount;
            defaultRmpfMode = 1;
            defaultNickname = "Nebula-";
            dlnaMirror = -1;
            // Splits by installed package name. One package gets hardware decoding, unless the
            // model is the listed exception, plus resolution 4. Other packages get mirrorEnhanced
            // 1, which later clears mirrorHwDecode.
            if(context.getPackageName().equals("com.evmenex.airplaydmr_OW")) {
                if(!android.os.Build.MODEL.equalsIgnoreCase("D4112"))
                    mirrorHwDecode = 1;
                airMirrorResolution=4;
            } else {
                mirrorEnhanced = 1;
            }
            try {
                // Reads a global system setting, which is null when absent. A value equal to
                // "null" in any letter case is ignored, so only a real name replaces
                // defaultNickname.
                String aliasName = Settings.Global.getString(context.getContentResolver(), "Anker_APP_AirplayAlias");
                if(aliasName!=null && aliasName.length()>0) {
                    if(aliasName.toLowerCase().equals("null"))
                        ;
                    else
                        defaultNickname = aliasName;
                }
            } catch (Exception e) {
            }
        }

        if (WaxPlayService.man.equals("TRIPATH")) {
            autoBoot = 0;
        }

        if (WaxPlayService.man.equals("cremotech")) {
            defaultRmpfMode = 1;
            servicePopup = 0;
            autoBoot = 0;
            mirrorHwDecode = 1;
        }

        if (WaxPlayService.man.equals("ValuePlus")) {
            servicePopup = 0; 
            defaultRmpfMode = 1; 
            autoBoot = 0;
            defaultNickname = "Smart_Laser_Beam";
        }
        if (WaxPlayService.man.equals("DVDO_AIR3C")) {
            servicePopup = 0; 
            defaultRmpfMode = 1; 
            autoBoot = 0;
            defaultNickname = "CastMaker TV";
            airMirrorResolution = 4;
        }
        if (WaxPlayService.man.equals("INCAST_EDU")) {
            autoBoot = 0;
        }

        if(WaxPlayService.man.equals("BlueBerry")) {
            mirrorHwDecode = 1;
            servicePopup = 0; 
            autoBoot = 0;
            airMirrorResolution = 4;
            defaultRmpfMode = 1;
        }

        if(WaxPlayService.man.equals("tranzas")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
        }

        if(WaxPlayService.man.equals("ReadBoy")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
            videoHwAccel = true;
        }
        
        if(WaxPlayService.man.equals("w2here_stb")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
        }

        if(WaxPlayService.man.equals("Honix_GYM")) {
            defaultNickname = "Mirror";
            defaultPassword = "DEFAULT_PASSWORD_2";
            servicePopup = 0; 
            autoBoot = 0;
            defaultRmpfMode = 1;
            dlnaMirror = -1;
        }  
        
        if(WaxPlayService.man.equals("PurCotton")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
        }

        if(WaxPlayService.man.equals("FN_XERL")) {
            servicePopup = 0; 
            autoBoot = 0;
            defaultRmpfMode = 1;
            mirrorHwDecode = 1;
        }

        if(WaxPlayService.man.equals("paaticles")) {
            ccDial = 3;
        }

        if(WaxPlayService.man.equals("CPIC_ITDP")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
            firstNotice = false;
            videoHwAccel = true;
        }

        if(WaxPlayService.man.startsWith("YuanDongHotel")) {
            hwsMirror = 1;
            hwsCapable = 1;
            playerSwitch = 2;
            vitamioHwDecEnable = true;
            airMirrorResolution = 4;
            mirrorHwDecode = 1;
            defaultRmpfMode = 1;
        }

        if(WaxPlayService.man.equals("yuhlinyeap")) {
            servicePopup = 0; 
            firstNotice = false;
        }

        // The null checks on MANUFACTURER and MODEL guard the equalsIgnoreCase calls here and in
        // the following checks.
        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Ingenic") &&
                android.os.Build.MODEL.equalsIgnoreCase("RDK")) {
            	if(WaxPlayService.cpuCount<2)
            		mirrorHwDecode = 1;
            }
        } 
        // Two specific manufacturer and model pairs turn autoBoot off regardless of the vendor
        // tag.
        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            if((android.os.Build.MANUFACTURER.equalsIgnoreCase("Roadrover for Tecno") &&
                android.os.Build.MODEL.equalsIgnoreCase("imx51_bbg")) ||
               (android.os.Build.MANUFACTURER.equalsIgnoreCase("RoadroverByChenjian") &&
                    android.os.Build.MODEL.equalsIgnoreCase("Q7010HD"))) {
                    autoBoot = 0;
            }
        } 

        if (WaxPlayService.man.equals("BenQ_SuZhou")) {
            defaultNickname = "BrandL";
            videoHwAccel = true;
            hwsMirror = 1;
            hwsCapable = 1;
            ccDial = 3;
            // These two models also get orientationLandscape -2, which setOrientationLandscape
            // repeats for negative values, and benqLegacy true.
            if(android.os.Build.MODEL.equalsIgnoreCase("BenQ.E60") ||
               android.os.Build.MODEL.equalsIgnoreCase("BenQ.QSC2")) {
                orientationLandscape = -2;
                benqLegacy = true;
            }
            if(android.os.Build.MODEL.equalsIgnoreCase("BenQ.QSC2") ||
                    android.os.Build.MODEL.equalsIgnoreCase("BenQ.QSC3")) {
            	airTuneBuffer = 2;
            }
            try {
                // A non-empty system property replaces the nickname and sets defaultRmpfMode to 1;
                // an empty or missing property keeps the block's own nickname.
                String value = SenderUtils.getSystemProperty("persist.benq.cast.name", "");
                if(value!=null && value.length()>0) {
                    defaultNickname = value;
                    defaultRmpfMode = 1;
                }
            } catch (Exception e) {
            }
        }

        if(WaxPlayService.man.equals("FlySky")) {
            defaultRmpfMode = 1;
            servicePopup = 0; 
            autoBoot = 0;
            videoHwAccel = true;
            airMirrorResolution = 4;
            mirrorHwDecode = 1;
            ccDial = 3;
            maxBitrate = 200;
        }

        if(WaxPlayService.man.equals("VisualElec")) {
            defaultRmpfMode = 1;
            servicePopup = 0; 
            mirrorHwDecode = 1;
        }

        if(WaxPlayService.man.equals("36KR_OFFICE")) {
            videoHwAccel = true;
        }

        // Matches every tag with this prefix, but one exact tag keeps autoBoot at its default of
        // 1.
        if(WaxPlayService.man.startsWith("FangHuaTech")) {
            defaultRmpfMode = 1;
            firstNotice = false;
            if(!WaxPlayService.man.equals("FangHuaTechCB"))
                autoBoot = 0;
            playerSwitch = 2;
            airMirrorResolution = 4;
            dlnaMirror = -1;
        }   

        if(WaxPlayService.man.equals("ForMovie")) {
            mirrorHwDecode = 1;
            airMirrorResolution = 4;
        }   
        
        if(WaxPlayService.man.equals("EvmeNex_OSCA")) {
            mirrorHwDecode = 1;
        }   

        if(WaxPlayService.man.startsWith("CARAVN")) {
            firstNotice = false;
            hwsMirror = 1;
            hwsCapable = 1;
            ccDial = 3;
            mirrorHwDecode = 1;
            airMirrorResolution = 4;
            defaultNickname = "BrandM";
        }   
        
        if(WaxPlayService.man.startsWith("DaCongCast")) {
            defaultRmpfMode = 1;
            servicePopup = 0; 
            autoBoot = 0;
            airMirrorResolution = 4;
            textureViewChecked = 0;
            dlnaMirror=-1;
            defaultNickname = "iOS-";
            // Reads the interface name from a system property with "wlan1" as the fallback. The
            // value "lan" maps to an empty bindInterface.
            bindInterface = SenderUtils.getSystemProperty("ro.dc.interface", "wlan1");
            if(bindInterface!=null && bindInterface.equals("lan"))
                bindInterface = "";
        }   
        
        if(WaxPlayService.man.equals("HUAN_SCBT")) {
            servicePopup = 0; 
            defaultRmpfMode = 1;
            ccDial = 3;
            hwsMirror = 1; hwsCapable = 1;
            defaultNickname = "川流TV-";
        }
        
        if(WaxPlayService.man.startsWith("JingGong")) { 
            doodleView = 1;
            fltUiNoticeCount = maxNoticeCount;
            orientationLandscape = -1;
            defaultNickname = "cast";
            mirrorHwDecode = 1; hwsMirror = 1; hwsCapable = 1;
            // Reverts hardware decoding when both system properties match and either
            // SenderUtils.bluetoothRetryA or bluetoothRetryB is 0 or less.
            if(SenderUtils.getSystemProperty("ro.config.build.name", "unknown").equalsIgnoreCase("Hisilicon") &&
                    SenderUtils.getSystemProperty("ro.product.device", "unknown").equalsIgnoreCase("SmartTV235X") && 
                    (SenderUtils.bluetoothRetryA<=0 || SenderUtils.bluetoothRetryB<=0)) {

                    mirrorHwDecode = 0;
            }
        }

        if(WaxPlayService.man.equals("YiChuangJoy")) { 
            servicePopup = 0; 
            defaultRmpfMode = 1;
            firstNotice = false;
            airMirrorResolution = 4;
            dlnaMirror=-1;
            defaultNickname = "BrandN投屏";
            defaultPassword = "DEFAULT_PASSWORD_2";
        	mirrorHwDecode = 1; hwsMirror = 1; hwsCapable = 1;
        }

        if(WaxPlayService.man.equals("PalVision")) { 
        	firstNotice = false;
        	setPasscode = "DEFAULT_PASSCODE_1";
        	mirrorHwDecode = 1;
        }
        
        if(WaxPlayService.man.equals("mPhotool")) { 
            servicePopup = 0; 
            defaultRmpfMode = 1;
            defaultNickname = "PhotoolCast";
            mirrorHwDecode = 1;
            ccDial = 3;
        }

        if(WaxPlayService.man.startsWith("Bozee")) { 
            servicePopup = 0; 
            defaultRmpfMode = 1;
            defaultNickname = "BzCast";
            mirrorHwDecode = 1;
            ccDial = 3;
        }
        if(WaxPlayService.man.equals("AAXA")) { 
            defaultNickname = android.os.Build.MODEL;
        }
        
        if(WaxPlayService.man.equals("XuLian")) { 
            mirrorHwDecode = 1; hwsMirror = 1; hwsCapable = 1;
            ccDial = 3;
        }
        
        if(WaxPlayService.man.equals("twdrc")) { 
            defaultRmpfMode = 1;
            defaultNickname = "miniOne電腦";
            airMirrorResolution = 4;
            setPasscode = "DEFAULT_PASSCODE_2";
            passwordDymc = 1;
        }
        
        if(WaxPlayService.man.equals("SENKEN_USB")) { 
            servicePopup = 0; 
            firstNotice = false;
            fltUiNoticeCount = maxNoticeCount;
            mirrorHwDecode = 1;
        }
        
        if(WaxPlayService.man.startsWith("EvmeNex")) {
             
        }

        // For two manufacturers, compared case-insensitively, hwsMirror and hwsCapable are cleared
        // after all vendor blocks. The constructor then skips the stored HWS_MIRROR.
        if(android.os.Build.MANUFACTURER!=null &&
           (0==android.os.Build.MANUFACTURER.compareToIgnoreCase("huawei")
           || 0==android.os.Build.MANUFACTURER.compareToIgnoreCase("honor")))
            hwsMirror = hwsCapable = 0;

        // One manufacturer and model pair sets amlogicWidth and amlogicHeight to 200 by 100;
        // everywhere else they stay 0.
        if(android.os.Build.MANUFACTURER!=null && android.os.Build.MODEL!=null) {
            if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Amlogic")&&
               android.os.Build.MODEL.equalsIgnoreCase("TX9 Pro")) {
                amlogicWidth = 200;
                amlogicHeight = 100;
            }
        }
        if(android.os.Build.MANUFACTURER!=null && android.os.Build.MODEL!=null) {
        	// The lookup key is "manufacturer:model" in lower case: MANUFACTURER "Foo" and MODEL
        	// "Box 1" give "foo:box 1".
        	String key = android.os.Build.MANUFACTURER + ":" + android.os.Build.MODEL;
                key = key.toLowerCase();
        	// The tables are checked in this order and later hits override earlier ones. For
        	// example, a model in both enhancedMirrorModels and hwDecodeMirrorModels ends with
        	// mirrorEnhanced 0 and mirrorHwDecode 1.
        	if(WaxPlayService.enhancedMirrorModels.get(key) != null) {
        		airMirrorResolution = 4;
        		mirrorEnhanced = 2;
        	}
            if(WaxPlayService.hwDecodeMirrorModels.get(key) != null) {
                airMirrorResolution = 4;
                mirrorHwDecode = 1;
                mirrorEnhanced = 0;
            }
            if(WaxPlayService.enhancedPlayerModels.get(key) != null) {
                airMirrorResolution = 4;
                playerSwitch = 2;
                mirrorEnhanced = 2;
                vitamioHwDecEnable = true;
            }
            if(WaxPlayService.hwDecodePlayerModels.get(key) != null) {
                airMirrorResolution = 4;
                mirrorHwDecode = 1;
                mirrorEnhanced = 0;
                playerSwitch = 2;
                vitamioHwDecEnable = true;
            }
            if(WaxPlayService.hiResMirrorModels.get(key) != null) {
                airMirrorResolution = 4;
            }
        }
        
        // Example: an enhancedPlayerModels hit sets mirrorEnhanced 2 after a vendor block set
        // mirrorHwDecode 1, so this resets mirrorHwDecode to 0. A hwDecodeMirrorModels hit sets
        // mirrorEnhanced 0 and keeps it.
        if (mirrorEnhanced>=1 && mirrorHwDecode!=0)
            mirrorHwDecode = 0;
        
        // The constructor then reads BHNOTICED with 2 as its fallback.
        if(!WaxPlayService.bhNoticeEnabled)
            bhNoticed = defaultBhNoticed;

        // Hardware-decoded mirroring is not defaulted on below SDK level 16, whatever the vendor
        // blocks or tables chose.
        if(android.os.Build.VERSION.SDK_INT<16 && mirrorHwDecode!=0)
            mirrorHwDecode = 0;
        
        // A global switch that overrides every vendor block that left servicePopup at 1.
        if(WaxPlayService.servicePopupDisabled)
            servicePopup = 0;

        // These setters persist zeros through the editor, unlike the plain assignments above, so
        // the disabling survives as the stored value that the constructor reads back.
        if(WaxPlayService.allReceiversDisabled) {
            setAirPlay(0);
            setAirTune(0);
            setDlna(0);
        }
        if(WaxPlayService.airPlayDisabled) {
            setAirPlay(0);
            setAirTune(0);
        }

        if(WaxPlayService.dlnaDisabled) {
            setDlna(0);
        }
        
        // Any vendor ccDial default above 0 turns off WaxPlayService.builtinDialEnabled, even
        // before CCDIAL is read from preferences.
        if(ccDial>0) {
        	WaxPlayService.builtinDialEnabled = false;
        }
    }

    /**
     * Returns the stored SETPASSCODE or the vendor default in setPasscode. The local empty string
     * remains only when the read throws.
     */
    public String getSetPasscode() {
        String val = "";
        try {
            val = prefs.getString("SETPASSCODE", setPasscode);            
        } catch(Exception e) {
        }
        return(val);
    }

    /**
     * Writes only the preference and leaves setPasscode as the vendor default.
     */
    public void setSetPasscode(String passcode) {
        try {
            editor.putString("SETPASSCODE", passcode);
            editor.commit();
        } catch(Exception e) {
        }                
    }
}
