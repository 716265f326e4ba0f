/*
 * Bridges a DLNA controller to an Android UI thread: it discovers renderers and media servers,
 * browses a server's folder tree in pages, and turns picked entries into playable URLs with MIME
 * types. Controller callbacks and background BrowseTask threads only post their results to the
 * shared static uiHandler, always under the shared lock. Callers must run init before the other
 * methods; selectDevice or openItem then set currentDevice and move the controller. openItem and
 * goUp keep the controller position, mountPath and parentPath in step. Listings saved by
 * queueResults are replayed by goUp, and destroy tears down the controller and HTTP server
 * asynchronously.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import com.evmenex.droidsender.delegate.SenderUtils.FileEntry;
import com.evmenex.droidsender.delegate.SenderUtils.ListPayload;
import com.evmenex.droidsender.delegate.SenderUtils.NamedValue;
import com.evmenex.droidsender.delegate.SenderUtils.StorageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.evdelix.dmc.ControllerCallback;
import org.evdelix.dmc.DLNA_ContentObj;
import org.evdelix.dmc.DLNA_Controller;
import org.evdelix.dmc.DLNA_DeviceData;
import org.evdelix.dmc.DLNA_MediaItemResource;
import org.evdelix.dmc.DLNA_MediaObject;

public class DlnaManager {
    /**
     * Created lazily in init and nulled by the destroy thread; most public methods return false or
     * do nothing while it is null.
     */
    public DLNA_Controller upnpService = null;
    public UpnpListener listener = null;
    /**
     * The media server being browsed; its mountPath and parentPath are rewritten in place as
     * openItem and goUp move through folders.
     */
    public static StorageEntry currentDevice = null;
    /**
     * Device whose shareName is used as the host hint in resolveUrl and buildResource; destroy
     * clears it together with currentDevice.
     */
    public static StorageEntry activeDevice = null;
    /**
     * Guards uiHandler and serializes every post to it, so a handler swap in init or destroy never
     * races with a post.
     */
    private static final Object lock = new Object();
    /**
     * Static, so one handler receives results from every DlnaManager instance; a null value makes
     * all posts silently drop their results.
     */
    private static volatile Handler uiHandler = null;
    private LocalHttpServer httpServer = null;
    private int serverPort = 56789;
    /**
     * Used as a stack: queueResults pushes at the front and pollResult pops from the front, so
     * goUp replays the most recently saved listing first.
     */
    private LinkedList<ListPayload> resultQueue = new LinkedList<ListPayload>();

    /**
     * These counters are only incremented here, once per destroy call.
     */
    public static int stopCount = 0;
    public static int sessionCount = 0;
    private static int destroyCount = 0;
    public static String modelName = "";
    /**
     * Stays null unless the static block ran with a non-empty modelName; isAllowedUuid treats a
     * null or empty map as allowing every device.
     */
    private static HashMap<String, String> modelByUuid;
    /**
     * Serves both as the prefix isSupportedDevice accepts and as the key length isAllowedUuid uses
     * when comparing device identifiers.
     */
    public static String uuidPrefix = "898f9738-d930-4db4-a3cf";
    public static Context appContext;

    static {
        // Runs once at class load, so it sees modelName as it stands at that moment; assigning
        // modelName later never fills the map. At most one key is stored, chosen by the first
        // matching model name, exact or by prefix.
        if ((modelByUuid == null) && (modelName != null) && (modelName.length() > 0)) {
            modelByUuid = new HashMap<String, String>();
            if (modelName.compareToIgnoreCase("InnSpire") == 0)
                modelByUuid.put("3184cd14-6b24-db6a-2ed5", modelName);
            else if (modelName.compareToIgnoreCase("UNISMAISON") == 0)
                modelByUuid.put("040d92b0-2e03-d82e-161e", modelName);
            else if (modelName.compareToIgnoreCase("XuLian") == 0)
                modelByUuid.put("2facb39f-36c3-dcba-c155", modelName);
            else if (modelName.compareToIgnoreCase("HELLOCAM") == 0)
                modelByUuid.put("458ed16f-4380-3553-67b5", modelName);
            else if (modelName.compareToIgnoreCase("BenQ_SuZhou") == 0)
                modelByUuid.put("039fc062-85ee-3ae9-523c", modelName);
            else if (modelName.compareToIgnoreCase("XGIMI") == 0)
                modelByUuid.put("e59fe16a-18c4-9664-6ac6", modelName);
            else if (modelName.compareToIgnoreCase("ZTE_OFFICE") == 0)
                modelByUuid.put(uuidPrefix, modelName);
            else if (modelName.compareToIgnoreCase("FlySky") == 0)
                modelByUuid.put("6ea36253-827f-2c4860f2e", modelName);
            else if (modelName.compareToIgnoreCase("JingGong") == 0)
                modelByUuid.put("a5504f9b-4358-8752-5b6d", modelName);
            else if (modelName.startsWith("FangHuaTech"))
                modelByUuid.put("14b720ce-ee12-b9fb-b9f3", modelName);
            else if (modelName.startsWith("SENKEN_USBoNDB"))
                modelByUuid.put("6b33b0ab-df03-2d56-d588", modelName);
        }
    }

    /**
     * Picks one URL from the object's R list: any URL whose host part contains the loopback
     * address is skipped, and the last remaining one wins unless an earlier one passes
     * sameParentPackage with the active device name, which stops the scan. With no object, a null
     * list or only loopback URLs, the fixed placeholder URL is returned.
     */
    public static String resolveUrl(Object _obj) {
        String res = "http://127.0.0.1:65535/unknown_path.unknown_fmt";
        DLNA_ContentObj obj = (DLNA_ContentObj) _obj;
        List<String> urlSet = null;
        if (obj != null) {
            urlSet = obj.R;
        }
        if (urlSet == null)
            return res;

        // Matches a dotted IPv4 address whose first octet is 1 to 255; the first match anywhere in
        // the URL replaces the raw host part.
        String regex = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
        Pattern p = Pattern.compile(regex);
        String activeDeviceName = (DlnaManager.activeDevice == null ? ""
                : DlnaManager.activeDevice.shareName);
        for (int i = 0; i < urlSet.size(); i++) {
            String url = urlSet.get(i);
            Matcher m = p.matcher(url);
            // Starts from whatever follows the scheme separator. A URL without "://" has indexOf
            // return -1, so the substring starts at index 2 instead.
            String urlIP = url.substring(url.indexOf("://") + "://".length());
            if (m.find()) {
                urlIP = m.group(0);
            }
            if (urlIP.indexOf('/') > 0) {
                urlIP = urlIP.substring(0, urlIP.indexOf('/'));
            }
            if (urlIP.contains("127.0.0.1") == false) {
                res = url;
                if (SenderUtils.sameParentPackage(activeDeviceName, urlIP)) {
                    break;
                }
            }
        }
        return res;
    }

    private class UpnpListener implements ControllerCallback {
        /**
         * Rebuilds the full renderer list on every change, then hands it to the UI as a message
         * with what=4098. Each entry is a parcel copy of the controller's data, and devices
         * rejected by isAllowedUuid are skipped.
         */
        @Override
        public void onRenderersChanged() {
            ArrayList<StorageEntry> deviceEntries = new ArrayList<StorageEntry>();
            Log.i(SenderUtils.logTag, "DLNA Update DMR");
            final DLNA_Controller upnpService = DlnaManager.this.upnpService;
            List<DLNA_DeviceData> devices = upnpService == null ? null : upnpService.getRenderers();
            if (devices != null && devices.size() > 0) {
                for (int i = 0, len = devices.size(); i < len; i++) {
                    DLNA_DeviceData dev = devices.get(i);
                    dev = copyDevice(dev);
                    // dev.O is checked against the model-specific prefix table; with no table
                    // loaded every renderer passes.
                    if (isAllowedUuid(dev.O) == false)
                        continue;
                    boolean bEcrypt = false;
                    String pass = "";
                    // For this one model name each renderer is asked for a password over the
                    // network, which blocks this callback for up to the download time plus a
                    // 7-second wait.
                    if (DlnaManager.modelName
                            .compareToIgnoreCase("ZTE_OFFICE") == 0) {
                        pass = queryPassword(dev);
                    }
                    // A non-empty password is what marks the entry as protected; every other
                    // renderer gets false.
                    if (pass != null && pass.length() > 0) {
                        bEcrypt = true;
                    }
                    Log.i(SenderUtils.logTag, "DLNA found DMR: " +
                            dev.T + "(" + dev.b
                            + "), PROT = " + bEcrypt);
                    StorageEntry entry = new SenderUtils()
                            .new StorageEntry(3, 1,
                            dev.b, dev.T,
                            (dev.R != null ? dev.R[0] : ""), bEcrypt, dev, "",
                            pass);
                    deviceEntries.add(entry);
                }
            }
            synchronized (lock) {
                if (DlnaManager.uiHandler != null) {
                    Message m = Message.obtain();
                    m.what = 4098;
                    m.obj = (Object) deviceEntries;
                    DlnaManager.uiHandler.sendMessage(m);
                    // The sleep runs while the lock is still held, so any other poster waiting on
                    // the lock is delayed by at least 200 ms after this post.
                    SenderUtils.sleepMs(200);
                }
            }
        }

        /**
         * Same flow as onRenderersChanged, but for media servers: there is no prefix filter or
         * password query, every entry is unprotected, and the list is posted with what=4097.
         */
        @Override
        public void onServersChanged() {
            ArrayList<StorageEntry> deviceEntries = new ArrayList<StorageEntry>();
            Log.i(SenderUtils.logTag, "DLNA Update DMS");
            final DLNA_Controller upnpService = DlnaManager.this.upnpService;
            List<DLNA_DeviceData> devices = upnpService == null ? null : upnpService.getServers();
            if (devices != null && devices.size() > 0) {
                for (int i = 0, len = devices.size(); i < len; i++) {
                    DLNA_DeviceData dev = devices.get(i);
                    dev = copyDevice(dev);
                    Log.i(SenderUtils.logTag, "DLNA found DMS: " +
                            dev.T + "(" + dev.b
                            + ")");
                    StorageEntry entry = new SenderUtils()
                            .new StorageEntry(2, 1,
                            dev.b, dev.T,
                            (dev.R != null ? dev.R[0] : ""), false, dev,
                            "", "");
                    deviceEntries.add(entry);
                }
            }
            synchronized (lock) {
                if (DlnaManager.uiHandler != null) {
                    Message m = Message.obtain();
                    m.what = 4097;
                    m.obj = (Object) deviceEntries;
                    DlnaManager.uiHandler.sendMessage(m);
                    SenderUtils.sleepMs(200);
                }
            }
        }
    }

    /**
     * Loads one page of the current server folder on a background thread and posts it as a
     * ListPayload with what=4099. It starts browsing at startIndex and keeps fetching further
     * batches until requestCount visible entries are collected or the folder runs out. The
     * controller must already be positioned inside the folder that basePath names.
     */
    private class BrowseTask implements Runnable {
        /**
         * The SenderUtils.doodleSlotX value at launch, copied into the result payload so the
         * result can be matched to this request.
         */
        int doodleSlot = 0;
        int startIndex = 0;
        /**
         * Used both as the batch size passed to browseDirectory and as the number of visible
         * entries to gather, so one call may issue several batches.
         */
        int requestCount = 0;
        String basePath = "";
        boolean isFiltered = false;

        public BrowseTask(int _doodleSlot, int _startIndex, int _reqBatch,
                          String _basePath, boolean _filter) {
            doodleSlot = _doodleSlot;
            startIndex = _startIndex;
            requestCount = _reqBatch;
            basePath = _basePath;
            isFiltered = _filter;
        }

        @Override
        public void run() {
            // destroy clears the field from another thread: this browse keeps the controller it
            // started with, whose calls return null once it is destroyed.
            final DLNA_Controller upnpService = DlnaManager.this.upnpService;
            int showedCount = 0;
            List<DLNA_ContentObj> items = null;
            // One-element array that browseDirectory fills as an out parameter; the loop reads it
            // as the folder's total child count.
            Integer[] throwMatches = new Integer[1];
            throwMatches[0] = 0;
            List<FileEntry> mediaItems = new ArrayList<FileEntry>();

            long t1 = System.currentTimeMillis();
            // Keep browsing until enough visible items were collected
            while (showedCount < requestCount) {
                // Hidden entries do not count toward showedCount, so a folder full of filtered
                // names may need several batches to fill one page.
                items = upnpService == null ? null : upnpService.browseDirectory(startIndex, requestCount,
                        throwMatches);
                if (items == null || items.size() <= 0) {
                    break;
                }
                for (int j = 0, len = items.size(); j < len; j++) {
                    DLNA_ContentObj item = items.get(j);
                    long itemSize = -1;
                    String createTime = "";
                    DLNA_MediaObject mediaContent = null;
                    // Size and creation time come from the media object's first resource; when
                    // that is missing, itemSize stays -1 for the fallback below.
                    mediaContent = upnpService.getMediaObject(item.O);
                    if (mediaContent != null) {
                        if (mediaContent.a0 != null
                                && mediaContent.a0.size() > 0) {
                            itemSize = mediaContent.a0.get(0).Q;
                        }
                        createTime = mediaContent.T;
                    }
                    String filePath = basePath + item.b;
                    // To count a sub-container's children, the controller steps into it, browses
                    // one entry only to fill the count, and steps back. navigateBack must run
                    // before the next item, or later calls would act on the child folder.
                    if (item.P.contains("container")) {
                        Integer[] throwContainerMatches = new Integer[1];
                        throwContainerMatches[0] = 0;
                        upnpService.navigateInto(item.O);
                        upnpService.browseDirectory(0, 1,
                                throwContainerMatches);
                        upnpService.navigateBack();
                        int containerCount = (throwContainerMatches[0] > 0 ? throwContainerMatches[0]
                                : 0);
                        if (filePath.lastIndexOf('/') != filePath.length() - 1)
                            filePath += "/";
                        // Inside a folder opened with the filter flag set, every entry is marked
                        // hidden without asking isFilteredFile.
                        boolean isHiddenFile = isFiltered;
                        if (!isFiltered) {
                            isHiddenFile = SenderUtils.isFilteredFile(item.b,
                                    containerCount,
                                    32);
                        }
                        FileEntry entry = new SenderUtils()
                                .new FileEntry(1,
                                32, item.b,
                                filePath, containerCount, isHiddenFile, 0,
                                createTime, item);
                        mediaItems.add(entry);
                        if (SenderUtils.isShownItem(entry)) {
                            showedCount++;
                        }
                    } else {
                        // Without a size from the media object, an HTTP GET to the resolved URL is
                        // issued and its return value is taken as the size.
                        if (itemSize < 0) {
                            itemSize = SenderUtils.httpRequest(null, "GET", "",
                                    DlnaManager.resolveUrl(item), "", null, null,
                                    "", 0, 0, 1, null);
                        }
                        // Any non-positive size, from a failed probe for instance, becomes
                        // Integer.MAX_VALUE, so size-based filtering sees a very large file.
                        itemSize = (itemSize > 0 ? itemSize : 2147483647);
                        if (item.P.contains("item.audioItem")) {
                            boolean isFilteredFile = isFiltered;
                            if (!isFilteredFile) {
                                isFilteredFile = SenderUtils.isFilteredFile(
                                        item.b, itemSize, 4);
                            }
                            FileEntry entry = new SenderUtils()
                                    .new FileEntry(1,
                                    4, item.b,
                                    filePath, itemSize, isFilteredFile, 0,
                                    createTime, item);
                            if (SenderUtils.isShownItem(entry)) {
                                showedCount++;
                            }
                            mediaItems.add(entry);
                        } else if (item.P.contains("item.videoItem")
                                || item.P.contains("item.unknownItem")) {
                            boolean isFilteredFile = isFiltered;
                            if (!isFilteredFile) {
                                isFilteredFile = SenderUtils.isFilteredFile(
                                        item.b, itemSize, 2);
                            }
                            FileEntry entry = new SenderUtils()
                                    .new FileEntry(1,
                                    2, item.b,
                                    filePath, itemSize, isFilteredFile, 0,
                                    createTime, item);
                            if (SenderUtils.isShownItem(entry)) {
                                showedCount++;
                            }
                            mediaItems.add(entry);
                        } else if (item.P.contains("item.imageItem")) {
                            boolean isFilteredFile = isFiltered;
                            if (!isFilteredFile) {
                                isFilteredFile = SenderUtils.isFilteredFile(
                                        item.b, itemSize, 8);
                            }
                            FileEntry entry = new SenderUtils()
                                    .new FileEntry(1,
                                    8, item.b,
                                    filePath, itemSize, isFilteredFile, 0,
                                    createTime, item);

                            // Looks for a small resource to record as the entry's extraInfo: W is
                            // parsed as width x height, and the first one under 65536 pixels wins.
                            // 160x120 = 19200 qualifies, 320x240 = 76800 does not. Unparsable
                            // values throw and are skipped.
                            if (mediaContent != null) {
                                if (mediaContent.a0 != null
                                        && mediaContent.a0.size() > 0) {
                                    for (int o = 0; o < mediaContent.a0
                                            .size(); o++) {
                                        if (mediaContent.a0.get(o).W != null
                                                && mediaContent.a0.get(o).W
                                                .length() > 0) { //resolution
                                            String resInfo = "";
                                            try {
                                                resInfo = new String(
                                                        mediaContent.a0
                                                                .get(o).W)
                                                        .toLowerCase();
                                                int x, w, h;
                                                x = resInfo.indexOf("x");
                                                w = Integer.valueOf(resInfo
                                                        .substring(0, x));
                                                h = Integer.valueOf(resInfo
                                                        .substring(x + 1));
                                                if (w > 0
                                                        && h > 0
                                                        && w * h < 65536) {
                                                    entry.extraInfo = new String(
                                                            mediaContent.a0
                                                                    .get(o).b);
                                                    break;
                                                }
                                            } catch (Throwable e) {
                                            }
                                        }
                                    }
                                }
                            }

                            mediaItems.add(entry);
                            if (SenderUtils.isShownItem(entry)) {
                                showedCount++;
                            }
                        } else if (item.P.contains("item.textItem")) {
                            boolean isFilteredFile = isFiltered;
                            if (!isFilteredFile) {
                                isFilteredFile = SenderUtils.isFilteredFile(
                                        item.b, itemSize, 16);
                            }
                            FileEntry entry = new SenderUtils()
                                    .new FileEntry(1,
                                    16, item.b,
                                    filePath, itemSize, isFilteredFile, 0,
                                    createTime, item);
                            if (SenderUtils.isShownItem(entry)) {
                                showedCount++;
                            }
                            mediaItems.add(entry);
                        } else {
                            int entryType = SenderUtils
                                    .getFileTypeCode(DlnaManager.resolveUrl(item));
                            boolean isFilteredFile = isFiltered;
                            if (!isFilteredFile) {
                                isFilteredFile = SenderUtils.isFilteredFile(
                                        item.b, itemSize, entryType);
                            }
                            FileEntry entry = new SenderUtils()
                                    .new FileEntry(1, entryType, item.b,
                                    filePath, itemSize, isFilteredFile, 0,
                                    createTime, item);
                            if (SenderUtils.isShownItem(entry)) {
                                showedCount++;
                            }
                            mediaItems.add(entry);
                        }
                    }
                }
                // Advances past everything received, shown or hidden, so the next batch or page
                // continues after the last fetched item.
                startIndex = startIndex + items.size();
                // Stops when no total was reported or startIndex has reached it; with a total of
                // 50, reaching index 50 ends the loop.
                if (throwMatches[0] == 0
                        || startIndex >= throwMatches[0]) {
                    break;
                }
            }
            long t2 = System.currentTimeMillis();
            // The payload holds the advanced startIndex and the total, so the caller can ask for
            // the next page starting where this one ended.
            synchronized (lock) {
                if (DlnaManager.uiHandler != null) {
                    ListPayload payload = new SenderUtils()
                            .new ListPayload(doodleSlot,
                            startIndex, requestCount,
                            throwMatches[0],
                            mediaItems);
                    Message m = Message.obtain();
                    m.obj = payload;
                    m.what = 4099;
                    DlnaManager.uiHandler.sendMessage(m);
                    SenderUtils.sleepMs(200);
                }
            }
        }
    }

    /**
     * Writes the device into a Parcel and reads it back through CREATOR, giving a separate object
     * that the entries can hold on to. The parcel is recycled before returning.
     */
    private DLNA_DeviceData copyDevice(DLNA_DeviceData devData) {
        Parcel p = Parcel.obtain();
        devData.writeToParcel(p, 0);
        p.setDataPosition(0);
        DLNA_DeviceData dev = DLNA_DeviceData.CREATOR.createFromParcel(p);
        p.recycle();
        return dev;
    }

    /**
     * Bumps the shared doodleSlotX counter and tags the new task with it. The mountPath is copied
     * at launch, so later path changes don't affect the running task. It requires currentDevice to
     * be non-null and always returns true; the debounce option only adds a 200 ms pause after the
     * thread starts.
     */
    private boolean startBrowseTask(int startIndex, int requestCount,
                                    boolean debounce, boolean _filter) {
        SenderUtils.doodleSlotX++;
        BrowseTask task = new BrowseTask(SenderUtils.doodleSlotX, startIndex,
                requestCount, new String(currentDevice.mountPath),
                _filter);
        new Thread(task).start();
        if (debounce) {
            SenderUtils.sleepMs(200);
        }
        return true;
    }

    /**
     * Allows a device unless a prefix table exists and the first characters of its id, as many as
     * uuidPrefix has, are not a key in it. A null id or one shorter than the prefix is allowed.
     */
    private static boolean isAllowedUuid(String uuid) {
        boolean newrom = (modelByUuid == null || modelByUuid.size() == 0);
        boolean res = true;
        if (!newrom && uuid != null
                && uuid.length() >= DlnaManager.uuidPrefix.length()) {
            String uuidstart = uuid.substring(0, DlnaManager.uuidPrefix.length());
            if (modelByUuid.get(uuidstart) == null) {
                res = false;
            }
        }
        return res;
    }

    /**
     * Downloads a text file that sits next to the renderer's R[0] URL and returns its contents as
     * the password. Any exception is swallowed, leaving whatever value pass had reached, often "".
     */
    public static String queryPassword(Object dmr) {
        String pass = "";
        try {
            if (((DLNA_DeviceData) dmr).R != null) {
                String qpurl = ((DLNA_DeviceData) dmr).R[0].substring(0,
                        ((DLNA_DeviceData) dmr).R[0]
                                .lastIndexOf('/')) + "/dmr-qp.txt";
                // The local copy is deleted before the download so an earlier file can't be read
                // as this device's answer, and deleted again after reading.
                String qpfile = SenderUtils.filesDirPath + "/dmr-qp.txt";
                SenderUtils.deleteFile(qpfile);
                SenderUtils.httpRequest(null, "GET", "", qpurl, "", null, null,
                        "", 0, 0, 1, qpfile);
                pass = SenderUtils.readTextFile(qpfile, "GBK");
                SenderUtils.deleteFile(qpfile);
                if (pass != null && pass.length() > 0) {
                    // After a password arrives, polls SenderUtils.hidPending every 50 ms for at
                    // most 7000 ms, about 140 checks, before returning.
                    int checkWait = 7000;
                    while (!SenderUtils.hidPending && checkWait > 0) {
                        SenderUtils.sleepMs(50);
                        checkWait -= 50;
                    }
                    Log.i(SenderUtils.logTag, "DLNA Query DMR: PASSWD received");
                }
            }
        } catch (Throwable e) {
        }
        return pass;
    }

    /**
     * True when the entry's DLNA_DeviceData id starts with uuidPrefix, or when a model name is set
     * and isAllowedUuid accepts the id. A null entry, a null tagObject or a tagObject of another
     * type ends up false.
     */
    public static boolean isSupportedDevice(StorageEntry entry) {
        boolean res = false;
        try {
            if (entry != null && ((DLNA_DeviceData) entry.tagObject).O != null) {
                if (((DLNA_DeviceData) entry.tagObject).O
                        .startsWith(uuidPrefix)) {
                    res = true;
                } else {
                    if (modelName.length() > 0
                            && isAllowedUuid(((DLNA_DeviceData) entry.tagObject).O)) {
                        res = true;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return res;
    }

    /**
     * Builds the path, size and MIME type used to play an entry. The entryType chooses where the
     * path comes from, depth chooses the default MIME, and files that need serving get registered
     * with the local HTTP server. Returns null for a null entry, an unknown entryType or an empty
     * path.
     */
    public NamedValue buildResource(FileEntry entry, boolean local) {
        if (entry == null) {
            return null;
        }
        int depth = entry.depth;
        String path = "";
        long size = 0;
        String _destMime = "";
        String _host = activeDevice == null ? "" : activeDevice.shareName;
        boolean _fromDevice = isSupportedDevice(activeDevice);
        boolean _localThumb = false;
        size = entry.fileSize;
        // Type 2 joins SmbShareBrowser.currentShare.mountPath with the file path; type 1 needs a
        // tag and resolves its URL; types 3 and 5 use the file name; type 4 uses
        // SenderUtils.lastDeviceName.
        if (entry.entryType == 2) {
            path = SmbShareBrowser.currentShare.mountPath + entry.filePath;
        } else if (entry.entryType == 1
                && entry.tag != null) {
            path = resolveUrl(entry.tag);
        } else if (entry.entryType == 3) {
            path = entry.fileName;
        } else if (entry.entryType == 5) {
            path = entry.fileName;
        } else if (entry.entryType == 4) {
            path = SenderUtils.lastDeviceName;
        } else {
            return null;
        }

        if (path == null || path.length() < 1) return null;
        // Default MIME per depth code; depth 2 gives "video/flv" for entryType 4 and "video/mp4"
        // otherwise. Other depths leave it empty unless the extension lookup below finds one.
        if (depth == 2) {
            _destMime = entry.entryType == 4 ? "video/flv"
                    : "video/mp4";
        } else if (depth == 4) {
            _destMime = "audio/mpeg";
        } else if (depth == 8) {
            _destMime = "image/jpeg";
        } else if (depth == 16) {
            _destMime = "text/richtext";
        }
        // For remote playback, the path's extension looked up in LocalHttpServer.mimeTypes
        // overrides the default; "a.MKV" is looked up as "mkv".
        if (!local) {
            int pos = path.lastIndexOf('.');
            if (pos >= 0) {
                String extMime = LocalHttpServer.mimeTypes.get(path.substring(pos
                        + 1).toLowerCase());
                if (extMime != null) {
                    _destMime = extMime;
                }
            }
        }
        // Remote images go through loadThumbnail at 1920x1080. When the result is the screenshot
        // file under filesDirPath, the size is taken from that file and the path is marked for
        // local serving.
        if ((depth == 8) && !local) {
            path = SenderUtils.loadThumbnail(entry, path, 1920,
                    1080, SenderUtils.toastPlayCount);
            if (path.contains(SenderUtils.screenshotFileName)
                    && path.contains(SenderUtils.filesDirPath)) {
                try {
                    size = new File(path).length();
                } catch (Throwable e) {
                }
                _localThumb = true;
            }
        }

        // Local type-3 entries become file URLs. Types 2 and 3 in remote mode, and type-1 entries
        // with a local thumbnail, are served over HTTP; types 4 and 5 and other type-1 paths pass
        // through unchanged.
        if (local && (entry.entryType == 3)) {
            path = "file://" + path;
        } else if ((entry.entryType != 1
                && entry.entryType != 4 && entry.entryType != 5)
                || (entry.entryType == 1 && _localThumb)) {
            // Serve the file through the local HTTP server
            int pos2 = path.lastIndexOf('/');
            if (pos2 > 0 && pos2 < path.length() && httpServer != null) {
                httpServer.registerFile(path);
                path = path.substring(pos2 + 1);
                path = LocalHttpServer.encodeFileName(path);
                path = "http://" + SenderUtils.findLocalIp(_host) + ":"
                        + httpServer.getPort() + "/" + path;
            }
        }

        SenderUtils u = new SenderUtils();
        NamedValue rv = u.new NamedValue(path, size, _destMime);
        return rv;
    }

    /**
     * The first call with a non-null handler builds the controller, the listener and the HTTP
     * server and sends status messages 24582 and 24583, or 24584 if the controller is still null.
     * Later calls only swap the handler and context. A first call with a null handler leaves
     * uiHandler null, so the next call runs the full setup again.
     */
    public void init(Context context, Handler ui) {
        synchronized (lock) {
            if (uiHandler != null) {
                uiHandler = ui;
                appContext = context;
                Log.i(SenderUtils.logTag, "UPnP already Initialized\n");
                return;
            }
            uiHandler = ui;
            appContext = context;
            // Failures in controller setup and in HTTP server creation are caught separately, so
            // either one may stay null; hidConnected is set only when the controller is.
            try {
                if (uiHandler != null)
                    uiHandler
                            .sendEmptyMessage(24582);
                Log.i(SenderUtils.logTag, "UPnP Init...\n");
                try {
                    if (upnpService == null) {
                        upnpService = new DLNA_Controller();
                    }
                    if (listener == null) {
                        listener = new UpnpListener();
                    }
                    if (upnpService != null) {
                        upnpService.initialize(appContext, listener,
                                "AirPinSender", "", false);
                        if (uiHandler != null)
                            uiHandler
                                    .sendEmptyMessage(24583);
                    }
                } catch (Throwable e) {
                    upnpService = null;
                }
                // A failed bind leaves httpServer null, which buildResource later needs to serve
                // local files.
                try {
                    httpServer = new LocalHttpServer(serverPort);
                } catch (Exception e) {
                }
                if (upnpService != null) {
                    SenderUtils.hidConnected = true;
                }
                Log.i(SenderUtils.logTag, "UPnP Init done\n");
            } catch (Throwable e1) {
            }
            if (upnpService == null && uiHandler != null) {
                uiHandler
                        .sendEmptyMessage(24584);
            }
        }
    }

    /**
     * currentDevice is replaced even when the new entry is null or not kind 2; only a kind-2 entry
     * with a tagObject selects the server in the controller and refreshes its storage.
     */
    public void selectDevice(StorageEntry entry) {
        if (upnpService == null)
            return;
        currentDevice = entry;
        if (currentDevice == null) return;
        if (currentDevice.kind != 2) return;
        if (currentDevice.tagObject == null) return;
        upnpService.selectServer((DLNA_DeviceData) currentDevice.tagObject);
        currentDevice.refreshStorage();
    }

    /**
     * Pushes a copy of a listing onto the front of resultQueue; goUp later pops it to restore the
     * parent view without browsing again. A null values argument throws.
     */
    public void queueResults(List<FileEntry> presetItems, Integer values,
                             String cached) {
        ListPayload payload = new SenderUtils()
                .new ListPayload(SenderUtils.copyFileList(presetItems),
                new Integer(values.intValue()), new String(cached),
                null);
        resultQueue.addFirst(payload);
    }

    /**
     * The root is reached when mountPath equals userName; currentDevice must be non-null.
     */
    public boolean isAtRoot() {
        return currentDevice.mountPath.equals(currentDevice.userName);
    }

    /**
     * Moves one level up. parentPath loses its last segment and the controller steps back;
     * mountPath then drops its last segment, for example "dev/Music/Rock/" becomes "dev/Music/".
     * If the root check or the mountPath cut fails it returns false, and in the cut case
     * parentPath and the controller have already moved up.
     */
    public boolean goUp(int startIndex, int requestCount, boolean debounce) {
        if (upnpService == null)
            return false;
        if (currentDevice == null)
            return false;
        // Bumped before the root check, so the counter changes even when the call returns false.
        SenderUtils.doodleSlotX++;
        if (isAtRoot()) {
            return false;
        }
        boolean rt = false;
        int pos = currentDevice.parentPath.lastIndexOf('/');
        if (pos >= 0)
            currentDevice.parentPath = currentDevice.parentPath.substring(0,
                    pos);
        rt = upnpService.navigateBack();
        // Skips the trailing slash: in "dev/Music/Rock/" pos 14 is the last index, so the search
        // is rerun on "dev/Music/Roc" and finds 9, keeping "dev/Music/".
        pos = currentDevice.mountPath.lastIndexOf('/');
        if (pos > 0 && pos == currentDevice.mountPath.length() - 1) {
            pos = currentDevice.mountPath.substring(0, pos - 1).lastIndexOf(
                    '/');
        }
        if (pos > 0 && pos < currentDevice.mountPath.length() - 1) {
            currentDevice.mountPath = currentDevice.mountPath.substring(0,
                    pos + 1);
        } else {
            return false;
        }
        // With a handler set, the method returns inside this block: it posts the popped listing
        // with what=4099 after 100 ms, or browses the folder when the queue is empty. The payload is
        // re-tagged with the current counter, starts at 0 and keeps the cached total and label.
        synchronized (lock) {
            if (uiHandler != null) {
                ListPayload payload = pollResult();
                if (payload != null) {
                    Message m = Message.obtain();
                    ListPayload cachedPayload = new SenderUtils()
                            .new ListPayload(SenderUtils.doodleSlotX, 0,
                            payload.children.size(),
                            payload.count,
                            payload.children);
                    cachedPayload.label = payload.label;
                    m.obj = cachedPayload;
                    m.what = 4099;
                    uiHandler.sendMessageDelayed(m, 100);
                    return true;
                }
                startBrowseTask(startIndex, requestCount, debounce, false);
                return rt;
            }
        }
        // Reached only when uiHandler is null.
        startBrowseTask(startIndex, requestCount, debounce, false);
        return rt;
    }

    /**
     * Loads a page of the current folder when entry is null, or enters a container entry (depth
     * 32) and browses its first page. With a null entry and startIndex 0, the server is reselected
     * and its storage refreshed first; any other startIndex just pages further through the current
     * folder. Entries of other depths return false.
     */
    public boolean openItem(FileEntry entry, int startIndex, int requestCount,
                            boolean debounce) {
        boolean filtered = false;
        if (upnpService == null) {
            return false;
        }
        if (currentDevice == null) {
            return false;
        }
        if (entry == null) {
            if (startIndex == 0) {
                upnpService
                        .selectServer((DLNA_DeviceData) currentDevice.tagObject);
                currentDevice.refreshStorage();
            }
        } else if (entry.depth == 32) {
            // A container with a fileSize of 0 is not entered.
            if (entry.fileSize == 0) {
                return false;
            }
            // Path bookkeeping: parentPath "A" with filePath "B/" becomes "A/B/" and is trimmed to
            // "A/B"; mountPath always ends with '/' afterwards.
            currentDevice.parentPath += ("/" + entry.filePath);
            int pos = currentDevice.parentPath.lastIndexOf('/');
            if (pos > 1 && pos == currentDevice.parentPath.length() - 1) {
                currentDevice.parentPath = currentDevice.parentPath.substring(
                        0, pos);
            }
            currentDevice.mountPath += (entry.filePath);
            if (currentDevice.mountPath.lastIndexOf('/') != currentDevice.mountPath
                    .length() - 1) {
                currentDevice.mountPath += "/";
            }
            upnpService.navigateInto(((DLNA_ContentObj) entry.tag).O);
        } else {
            return false;
        }

        // The opened folder's hidden flag becomes the filter for its children, so everything under
        // a hidden folder is marked hidden as well.
        filtered = (entry != null ? entry.hidden : false);
        return startBrowseTask(startIndex, requestCount, debounce, filtered);
    }

    /**
     * Clears the devices and bumps the counters under the lock, then tears down the controller and
     * HTTP server on a new thread. The caller blocks until that thread sets uiHandler to null.
     */
    public void destroy() {
        synchronized (lock) {
            currentDevice = null;
            activeDevice = null;
            destroyCount++;
            stopCount++;
            sessionCount++;
            new Thread() {
                @Override
                public void run() {
                    if (upnpService != null) {
                        Log.i(SenderUtils.logTag, "UPnP Destroy...\n");
                        upnpService.destroy();
                        upnpService = null;
                    }
                    if (httpServer != null) {
                        httpServer.stop();
                        httpServer = null;
                    }
                    // This block waits for the caller to leave its synchronized block; the polling
                    // loop below sits outside that block, which lets this thread get the lock.
                    synchronized (lock) {
                        uiHandler = null;
                    }
                    Log.i(SenderUtils.logTag, "UPnP Destroy done\n");
                }
            }.start();
        }
        // Polls every 100 ms; it returns at once if no handler was set.
        while (uiHandler != null) {
            SenderUtils.sleepMs(100);
        }
    }

    /**
     * Returns null when resultQueue is empty, because the exception from removeFirst is swallowed.
     */
    public ListPayload pollResult() {
        ListPayload payload = null;
        try {
            payload = resultQueue.removeFirst();
        } catch (Throwable e) {
        }
        return payload;
    }
}
