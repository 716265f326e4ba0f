/*
 * Holds device and account strings, all empty after construction, plus a VersionChecker that is
 * given this instance. systemInfo is built once as manufacturer:model/release. context starts null
 * and must be assigned before getAppVersion can read the package version.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    public Context context;
    public String ipAddress;
    public String macAddress;
    public String hostName;
    public String deviceId;
    final AppConstants app;
    private String systemInfo;
    private String appVersion;
    private VersionChecker checker;
    private String serverUrl;
    private String username;
    private String password;
    private String token;
    private String sessionId;
    private String localPath;
    private String remark;
    private long lastUpdated;
    private int retryCount;
    private int maxRetries;
    private int connectTimeoutMs;

    public DeviceInfo(AppConstants app) {
        this.app = app;
        this.context = null;
        this.systemInfo = Build.MANUFACTURER + ":" + Build.MODEL + "/" + Build.VERSION.RELEASE;
        this.ipAddress = "";
        this.macAddress = "";
        this.hostName = "";
        this.deviceId = "";
        this.appVersion = "";
        this.serverUrl = "";
        this.username = "";
        this.password = "";
        this.token = "";
        this.sessionId = "";
        this.localPath = "";
        this.remark = "";
        this.lastUpdated = 0;
        this.retryCount = 0;
        this.maxRetries = 0;
        // Connect timeout in milliseconds, preset to 15000.
        this.connectTimeoutMs = 15000;
        // Created last, so the checker receives a DeviceInfo whose fields are all set.
        this.checker = new VersionChecker(this);
    }

    /**
     * Reads versionName lazily and caches it; while context is null or the lookup fails, the
     * exception is swallowed, the empty string is returned, and the next call tries again.
     */
    public String getAppVersion() {
        if (this.appVersion.length() == 0) {
            try {
                this.appVersion = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 16384).versionName;
            } catch (PackageManager.NameNotFoundException nameNotFound) {
            } catch (Exception ignored) {
            }
        }
        return this.appVersion;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }
}
