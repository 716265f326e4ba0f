/*
 * Connects the app to DLNA media servers and renderers through a DLNA_Controller and turns what it
 * finds into list entries, folder listings and playable URLs for the UI. Discovery callbacks,
 * background browse threads and the init and destroy steps all report to one shared Handler,
 * posting messages 4097, 4098 and 4100 and the 24582 to 24584 status codes, always while holding
 * initLock. Shared static state (currentItem, lastItem, the handler, the proxy server) must be set
 * by init and setCurrentItem before browsing or building stream info. Folder navigation keeps the
 * controller's position and the two path strings on currentItem in step.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.ProxyServer;
import debug.DebugLog;

import org.evdelix.dmc.ControllerCallback;
import org.evdelix.dmc.DLNA_ContentObj;
import org.evdelix.dmc.DLNA_Controller;
import org.evdelix.dmc.DLNA_DeviceData;
import org.evdelix.dmc.DLNA_MediaItemResource;
import org.evdelix.dmc.DLNA_MediaObject;

public class DlnaDelegate {
	
    /**
     * Set by init from the caller's Context on every call, including a call that only re-attaches
     * a new handler.
     */
    public static Context context = null;
    // 取 UUID 前缀作为设备匹配过滤条件。
    public static String uuidPrefix = "898f9738-d930-4db4-a3cf";
	/**
	 * One listener shared by all instances; init creates it only if it is still null.
	 */
	public static DeviceUpdateListener upnpListener = null;
	public DLNA_Controller upnpService = null;
    private static ProxyServer proxyServer = null;
    /**
     * Fixed port passed to the ProxyServer the first time getProxyServer creates it.
     */
    private static int proxyPort = 56789;
	/**
	 * currentItem is the selected server entry whose paths drive browsing, while lastItem is the
	 * entry whose host buildStreamInfo and pickReachableUrl use as the renderer address;
	 * setCurrentItem sets both and destroy clears both.
	 */
	public static AppConstants.ListEntry currentItem = null;
	public static AppConstants.ListEntry lastItem = null;
    public static int stopCount = 0;
    public static int resetCount = 0;
	/**
	 * Written only through setHandler under initLock; volatile so that destroy's wait loop, which
	 * runs outside the lock, sees the teardown thread set it to null.
	 */
	private static volatile Handler handler = null;
	private static final Object initLock = new Object();
	private static final Object serverLock = new Object();
    private static LinkedList pendingItems = new LinkedList();
    private static final Object queueLock = new Object();
    private static int browseCount = 0;
	private static LinkedList pendingResults = new LinkedList();
	/**
	 * Cache of listings that goToParent replays; addResult pushes to the head and pollResult takes
	 * from the head, so the newest entry comes out first.
	 */
	private LinkedList resultQueue = new LinkedList();
	public List itemList = new ArrayList();
	private static final Object pollLock = new Object();
	private static int destroyCount = 0;
	public static int sequence = 0;
	public static String deviceFilter = "";
	/**
	 * Maps the first uuidPrefix.length() characters of a device UDN to the filter name; it stays
	 * null unless the static block builds it.
	 */
	private static HashMap deviceKeys = null;
    
    /**
     * Reads up to totalCount listable entries of the current container, starting at startIndex, on
     * its own thread, and posts them to the handler as one ListResult.
     */
    private class BrowseTask implements Runnable {
        int sessionId = 0;
        int startIndex = 0;
        int totalCount = 0;
        boolean needsCheck = false;
        String basePath = "";
        
        /**
         * reqId tags the posted result so the UI can match it to its request; path is the
         * container's resolvedPath, which ends with '/' and prefixes each child's full path.
         */
        public BrowseTask(int reqId, int start, int count, String path, boolean checkCodec) {
            this.sessionId = reqId;
            this.startIndex = start;
            this.totalCount = count;
            this.basePath = path;
            this.needsCheck = checkCodec;
        }

        // 异步拉取目录项并逐条转换为 UI 列表模型。
        @Override
        public void run() {
            // totalBox receives the server's reported child count on each browse call, and later
            // loop passes compare startIndex with it.
            int rc = 0;
            Integer total = new Integer(0);
            Integer[] totalBox = new Integer[]{total};
            List<AppConstants.FileItem> children = new ArrayList();
            long start = System.currentTimeMillis();
            int completed = 0;
            // Ends when a browse returns nothing, when completed reaches totalCount, or when
            // startIndex passes the reported total; with total 50 and a page of 20, for example,
            // startIndex moves 0, 20, 40, 60.
            do {
                if (completed >= this.totalCount) break;
                List<DLNA_ContentObj> items = null;
                try {
                    // A thrown browse leaves items null, which ends the loop with whatever was
                    // collected so far.
                    items = DlnaDelegate.this.upnpService.browseDirectory(this.startIndex, this.totalCount, totalBox);
                } catch (Throwable ex) {
                }
                if (items == null || items.size() <= 0) break;
                rc = items.size();
                for (int i = 0; i < rc; ++i) {
                    DLNA_ContentObj entry;
                    AppConstants.FileItem item;
                    item = null;
                    try {
                        entry = items.get(i);
                        String item_mime = "";
                        // Size comes from the first resource of the detailed object when it has
                        // any; otherwise it stays at -1 for the fallback below.
                        DLNA_MediaObject probe = DlnaDelegate.this.upnpService.getMediaObject(entry.id);
                        long size = -1L;
                        if (probe != null) {
                            if (probe.resources != null && probe.resources.size() > 0) {
                                size = probe.resources.get(0).size;
                            }
                            item_mime = probe.date;
                        }
                        String full_path = this.basePath + entry.title;
                        // When needsCheck is true every child is marked supported and checkFormat
                        // is skipped.
                        boolean supported = this.needsCheck;
                        // Containers use flag 32, and their size field holds the child count,
                        // which openItem later requires to be nonzero.
                        if (entry.objectClass.contains("container")) {
                            Integer[] count = new Integer[]{total};
                            // The child count comes from a one-item browse inside the container,
                            // and navigateBack() restores the position. These three calls must stay
                            // together, or later entries are fetched from the wrong container.
                            DlnaDelegate.this.upnpService.navigateInto(entry.id);
                            DlnaDelegate.this.upnpService.browseDirectory(0, 1, count);
                            DlnaDelegate.this.upnpService.navigateBack();
                            // The one-item browse reports the container's full child count, so a
                            // folder of 12 items gets 12 here; a missing or negative count becomes
                            // 0.
                            int childCount = count[0] > 0 ? count[0] : 0;
                            if (full_path.lastIndexOf('/') != full_path.length() - 1) {
                                full_path = full_path + "/";
                            }
                            if (!supported) {
                                supported = AppConstants.checkFormat(entry.title, childCount, 32);
                            }
                            item = new AppConstants().new FileItem(1, 32, entry.title, full_path, childCount, supported, 0L, item_mime, entry);
                        } else {
							// With no size from the resource, the value httpRequest returns for
							// the chosen URL is used instead.
							if (size < 0) {
								size = AppConstants.httpRequest(null, "GET", "", DlnaDelegate.pickReachableUrl(entry), "", null, null, "", 0, 0, 0, null);
							}
							// A zero or negative size becomes 0x7FFFFFFF (2147483647), so
							// non-container items never carry size 0.
							if (size <= 0) {
								size = 0x7FFFFFFF;
							}
							// The UPnP class string selects the flag: audio 4, video and unknown
							// 2, image 8, text 16; any other class takes its code from fileTypeOf
							// applied to the chosen URL.
							if (entry.objectClass.contains("item.audioItem")) {
								if (!supported) {
									supported = AppConstants.checkFormat(entry.title, size, 4);
								}
								item = new AppConstants().new FileItem(1, 4, entry.title, full_path, size, supported, 0L, item_mime, entry);
							} else if (entry.objectClass.contains("item.videoItem") || entry.objectClass.contains("item.unknownItem")) {
								if (!supported) {
									supported = AppConstants.checkFormat(entry.title, size, 2);
								}
								item = new AppConstants().new FileItem(1, 2, entry.title, full_path, size, supported, 0L, item_mime, entry);
							} else if (entry.objectClass.contains("item.imageItem")) {
								if (!supported) {
									supported = AppConstants.checkFormat(entry.title, size, 8);
								}
								item = new AppConstants().new FileItem(1, 8, entry.title, full_path, size, supported, 0L, item_mime, entry);
								if (probe != null && probe.resources != null && probe.resources.size() > 0) {
									for (int m = 0; m < probe.resources.size(); ++m) {
										if (probe.resources.get(m).resolution == null) continue;
										//找到第一个像样的分辨率字符串（如 "1920x1080"），拆出宽高算面积，小于 65536 像素就取它。
										if (probe.resources.get(m).resolution.length() <= 0) continue;
										try {
											int width, height;
											String res = new String(probe.resources.get(m).resolution).toLowerCase();
											int item2 = res.indexOf("x");
											width = Integer.valueOf(res.substring(0, item2));
											height = Integer.valueOf(res.substring(item2 + 1));
											// The first resolution whose area is below 65536
											// pixels supplies altUrl: "160x120" gives 19200 and is
											// taken, while "1920x1080" gives 2073600 and is
											// skipped; a string without 'x' or with non-numbers
											// throws and moves on to the next resource.
											if (width > 0 && height > 0 && width * height < (1 << 16)) {
												item.altUrl = new String(probe.resources.get(m).url);
												break;
											}
										} catch (Exception ex) {
										}
									}
								}
							} else if (entry.objectClass.contains("item.textItem")) {
								if (!supported) {
									supported = AppConstants.checkFormat(entry.title, size, 16);
								}
								item = new AppConstants().new FileItem(1, 16, entry.title, full_path, size, supported, 0L, item_mime, entry);
							} else {
								int code = AppConstants.fileTypeOf(DlnaDelegate.pickReachableUrl(entry));
								if (!supported) {
									supported = AppConstants.checkFormat(entry.title, size, code);
								}
								item = new AppConstants().new FileItem(1, code, entry.title, full_path, size, supported, 0L, item_mime, entry);
							}
						}
                    } catch (Throwable ex) {
                    }
                    // Entries that failed to convert are dropped; every converted entry is listed,
                    // but only those isListable accepts count toward totalCount.
                    if (item == null) continue;
					children.add(item);
					if (!AppConstants.isListable(item)) continue;
					++completed;
                }
                // Advances by the page size received, not by the number kept.
                this.startIndex += rc;
            } while (totalBox[0] != 0 && this.startIndex < totalBox[0]);
            long end = System.currentTimeMillis();
            // The message is sent only while a handler is attached; the 200 ms sleep happens while
            // initLock is still held.
            synchronized (DlnaDelegate.getInitLock()) {
                if (DlnaDelegate.getHandler() != null) {
                    // The posted startIndex is the position after the last page, and totalBox[0]
                    // is the server's reported total.
                    AppConstants.ListResult result = new AppConstants().new ListResult(this.sessionId, this.startIndex, this.totalCount, totalBox[0], children);
                    Message msg = Message.obtain();
                    msg.obj = result;
                    msg.what = 4100;
                    DlnaDelegate.getHandler().sendMessage(msg);
                    AppConstants.sleep(200);
                }
            }
        }
    }
    
	/**
	 * Static bridge so the listener can reach the private parcel copy.
	 */
	static DLNA_DeviceData cloneDevice(DlnaDelegate self, DLNA_DeviceData devSrc) {
        return self.cloneDeviceData(devSrc);
    }
    
	static Handler getHandler() {
        return handler;
    }
    static Object getInitLock() {
        return initLock;
    }
    static void setHandler(Handler H) {
        handler = H;
    }
	/**
	 * Static entry point for the listener to the private UDN filter.
	 */
	static boolean isAllowedDevice(String key) {
        return DlnaDelegate.passesDeviceFilter(key);
    }
    
    public DlnaDelegate() {
    }
	
   	// 根据目录节点的资源列表和局域网子网关系选出最合适的播放 URL。
	public static String pickReachableUrl(Object entry) {
        List<String> urls = null;
        if (entry != null) {
            urls = ((DLNA_ContentObj)entry).urls;
        }
		// Returned as is when the entry has no URL list, and otherwise replaced by any
		// non-loopback URL that is seen.
		String fallback = "http://127.0.0.1:65535/unknown_path.unknown_fmt";
		if (urls == null) {
			return fallback;
		}
		String deviceAddress = DlnaDelegate.lastItem == null ? "" : DlnaDelegate.lastItem.host;
		// Matches a dotted IPv4 address whose first number is 1 to 255 without a leading zero,
		// such as 192.168.1.20.
		Pattern ipPattern = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
		for (int idx = 0; idx < urls.size(); ++idx) {
			String url = urls.get(idx);
			Matcher ipMatcher = ipPattern.matcher(url);
			// Without an IP in the URL, the host is the text after "://", which can still hold a
			// port and path.
			String host = url.substring(url.indexOf("://") + 3);
			if (ipMatcher.find()) {
				host = ipMatcher.group(0);
			}
			// 47 is '/', so the host is cut at the first path slash; "nas:8200/a.mp4" becomes
			// "nas:8200".
			if (host.indexOf(47) > 0) {
				host = host.substring(0, host.indexOf(47));
			}
			// Loopback URLs are never chosen, not even as the fallback.
			if (host.contains("127.0.0.1")) continue;
			// The first URL that isSameSubnet reports as matching the renderer host wins at once;
			// if none matches, the last non-loopback URL is returned.
			if (AppConstants.isSameSubnet(deviceAddress, host)) {
				return url;
			}
			fallback = url;
		}
        return fallback;
    }
    
    /**
     * Copies the device record by writing it to a Parcel and reading it back, giving the UI its
     * own instance apart from the controller's list; the data position must be rewound to 0 before
     * reading, and the parcel is recycled afterwards.
     */
    private DLNA_DeviceData cloneDeviceData(DLNA_DeviceData devSrc) {
        Parcel src = Parcel.obtain();
        devSrc.writeToParcel(src, 0);
        src.setDataPosition(0);
        DLNA_DeviceData devDst = DLNA_DeviceData.CREATOR.createFromParcel(src);
        src.recycle();
        return devDst;
    }
    
    /**
     * Creates the proxy on first use under serverLock; if the constructor throws, null is returned
     * and the next call tries again, so callers must check for null.
     */
    public static ProxyServer getProxyServer() {
        synchronized (serverLock) {
            try {
				if (proxyServer == null) {
					proxyServer = new ProxyServer(proxyPort);
				}
            } catch (Exception ex) {
            }
        }
        return proxyServer;
    }
    
	/**
	 * True only for renderer entries (type 3) whose UDN starts with uuidPrefix, or that pass the
	 * device filter when a filter name is set; a tag of another type throws inside the try and
	 * gives false.
	 */
	public static boolean isDmrItem(AppConstants.ListEntry item) {
        try {
            if (item != null && item.type == 3 && ((DLNA_DeviceData)item.tag).udn != null) {
                if (((DLNA_DeviceData)item.tag).udn.startsWith(uuidPrefix)) {
                    return true;
                }
                if (DlnaDelegate.deviceFilter.length() > 0 && DlnaDelegate.passesDeviceFilter(((DLNA_DeviceData)item.tag).udn)) {
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }
    
    /**
     * Fetches a protocol string from the renderer's web server and returns it, or "" when the
     * device has no URLs or any step fails.
     */
    public static String queryDmrInfo(Object dmrObj) {
        String prot = "";
        try {
            if (((DLNA_DeviceData)dmrObj).urls == null) {
                return prot;
            }
            String q_url = ((DLNA_DeviceData)dmrObj).urls[0].substring(0, ((DLNA_DeviceData)dmrObj).urls[0].lastIndexOf('/')) + "/dmr-qp.txt";
            String q_path = AppConstants.cacheDir + "/dmr-qp.txt";
            // Deleting before the download means a failed request cannot leave a stale file to be
            // read, and deleting afterwards clears the cache.
            AppConstants.deleteFile(q_path);
            AppConstants.httpRequest(null, "GET", "", q_url, "", null, null, "", 0, 0, 0, q_path);
            prot = AppConstants.readTextFile(q_path, "GBK");
            AppConstants.deleteFile(q_path);
            if (prot != null && prot.length() > 0) {
				// Waits at most 7000 ms, checking every 50 ms (140 checks), for AppConstants.ready
				// before the result is logged and returned.
				int wait_ms = 7000;
                while (!AppConstants.ready && wait_ms > 0) {
                    AppConstants.sleep(50);
                    wait_ms -= 50;
                }
				Log.i(AppConstants.TAG, "DLNA Query DMR: PASS is '" + prot + "'");
            }
        } catch (Throwable ex) {
        }
        return prot;
    }
    
	/**
	 * Stops the proxy and clears the reference under the same lock as creation, so the next
	 * getProxyServer builds a new one.
	 */
	public static void releaseProxyServer() {
        synchronized (serverLock) {
            if (proxyServer != null) {
                proxyServer.stop();
                proxyServer = null;
            }
        }
    }
	
	/**
	 * Without a key map every UDN passes, and so does a null UDN or one shorter than uuidPrefix
	 * (23 characters); otherwise only its first 23 characters are looked up.
	 */
	private static boolean passesDeviceFilter(String u) {
		if (deviceKeys == null || deviceKeys.size() == 0) {
			return true;
		}
		if (u == null || u.length() < DlnaDelegate.uuidPrefix.length()) {
			return true;
		}
		if (deviceKeys.get(u.substring(0, DlnaDelegate.uuidPrefix.length())) != null) {
			return true;
		}
		return false;
	}
	
    static {
		// Builds the key map only when deviceFilter is non-empty at class initialization; names
		// are compared without case, except two that match by prefix, and an unknown name leaves
		// the map empty, so every device passes.
		if (deviceKeys == null && deviceFilter.length() > 0) {
			deviceKeys = new HashMap();
			if (deviceFilter.compareToIgnoreCase("InnSpire") == 0) {
				deviceKeys.put("3184cd14-6b24-db6a-2ed5", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("UNISMAISON") == 0) {
				deviceKeys.put("040d92b0-2e03-d82e-161e", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("XuLian") == 0) {
				deviceKeys.put("2facb39f-36c3-dcba-c155", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("HELLOCAM") == 0) {
				deviceKeys.put("458ed16f-4380-3553-67b5", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("BenQ_SuZhou") == 0) {
				deviceKeys.put("039fc062-85ee-3ae9-523c", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("XGIMI") == 0) {
				deviceKeys.put("e59fe16a-18c4-9664-6ac6", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("ZTE_OFFICE") == 0) {
				// For this filter value the key is uuidPrefix itself, so only UDNs sharing that
				// prefix pass.
				deviceKeys.put(uuidPrefix, deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("FlySky") == 0) {
				deviceKeys.put("6ea36253-827f-2c4860f2e", deviceFilter);
			} else if (deviceFilter.compareToIgnoreCase("JingGong") == 0) {
				deviceKeys.put("a5504f9b-4358-8752-5b6d", deviceFilter);
			} else if (deviceFilter.startsWith("FangHuaTech")) {
				deviceKeys.put("14b720ce-ee12-b9fb-b9f3", deviceFilter);
			} else if (deviceFilter.startsWith("SENKEN_USBoNDB")) {
				deviceKeys.put("6b33b0ab-df03-2d56-d588", deviceFilter);
			}
		}
	}
	
	/**
	 * Callback that the controller calls when its renderer or server lists change; each handler
	 * rebuilds the whole list and sends it to the UI.
	 */
	public class DeviceUpdateListener implements ControllerCallback {
        // DMR 列表变化时把过滤后的设备条目通知给主界面。
		@Override
		public void onRenderersChanged() {
			// Each renderer is copied, filtered by UDN and turned into a type 3 entry whose URL is
			// the first device URL or "".
			Log.i(AppConstants.TAG, "DLNA Update DMR");
            List temp_list = new ArrayList();
			List devlist = DlnaDelegate.this.upnpService.getRenderers();
            if (devlist != null && devlist.size() > 0) {
				int rc = devlist.size();
        		for (int n = 0; n < rc; n++) {
					DLNA_DeviceData datac = DlnaDelegate.cloneDevice(DlnaDelegate.this, (DLNA_DeviceData)devlist.get(n));
					if (!DlnaDelegate.isAllowedDevice(datac.udn)) {
						continue;
					}
					boolean prot_connect = false;
					String prot = "";
					// Only for one filter value is the renderer asked for its protocol string;
					// prot_connect is true when that string is non-empty.
					if (deviceFilter.compareToIgnoreCase("ZTE_OFFICE") == 0) {
						prot = DlnaDelegate.queryDmrInfo(datac);
					}
					prot_connect = prot != null && prot.length() > 0;
					Log.i(AppConstants.TAG, "DLNA found DMR: " + datac.host + "(" + datac.name + "), PROT = " + prot_connect);
					temp_list.add(new AppConstants().new ListEntry(3, 1, datac.name,
						datac.host, datac.urls != null && datac.urls.length > 0 ? datac.urls[0] : "", prot_connect, (Object)datac, "", prot));
        		}
            }
			
            // Sends the full list as message 4098 and then holds initLock for a further 200 ms.
            synchronized (DlnaDelegate.getInitLock()) {
                if (DlnaDelegate.getHandler() != null) {
                    Message msg = Message.obtain();
                    msg.what = 4098;
                    msg.obj = temp_list;
                    DlnaDelegate.getHandler().sendMessage(msg);
                    AppConstants.sleep(200);
                };
            };
        }
        
        // DMS 列表变化时把设备条目透传给上层。
		@Override
		public void onServersChanged() {
			// Servers are not filtered; each becomes a type 2 entry, the type that setCurrentItem
			// selects as the browse source.
			Log.i(AppConstants.TAG, "DLNA Update DMS");
            List temp_list = new ArrayList();
			List devlist = DlnaDelegate.this.upnpService.getServers();
            if (devlist != null && devlist.size() > 0) {
				int rc = devlist.size();
        		for (int n = 0; n < rc; n++) {
					DLNA_DeviceData datac = DlnaDelegate.cloneDevice(DlnaDelegate.this, (DLNA_DeviceData)devlist.get(n));
					Log.i(AppConstants.TAG, "DLNA found DMS: " + datac.host + "(" + datac.name + ")");
					temp_list.add(new AppConstants().new ListEntry(2, 1, datac.name,
						datac.host, datac.urls != null && datac.urls.length > 0 ? datac.urls[0] : "", false, (Object)datac, "", ""));
        		}
            }
			
            // Sends the full list as message 4097 and then holds initLock for a further 200 ms.
            synchronized (DlnaDelegate.getInitLock()) {
                if (DlnaDelegate.getHandler() != null) {
                    Message msg = Message.obtain();
                    msg.what = 4097;
                    msg.obj = temp_list;
                    DlnaDelegate.getHandler().sendMessage(msg);
                    AppConstants.sleep(200);
                };
            };
        }
	}
	
	/**
	 * Requires currentItem to be non-null; callers check it before calling.
	 */
	public boolean isAtRoot() {
        return DlnaDelegate.currentItem.resolvedPath.equals(currentItem.rootPath);
    }
	
	// 根据目录条目类型封装 DLNA 浏览、容器跳转和下级目录拉取逻辑。
	public boolean openItem(AppConstants.FileItem item, int start, int count, boolean clean_up) {
		if (this.upnpService == null) {
			return false;
		}
		
		if (DlnaDelegate.currentItem == null) {
			return false;
		}
		
		// With no item, start 0 re-selects the server and resets its paths to browse the root,
		// while a later start continues paging the current folder.
		if (item == null) {
			if (start == 0) {
				this.upnpService.selectServer((DLNA_DeviceData) DlnaDelegate.currentItem.tag);
				DlnaDelegate.currentItem.refreshPaths();
			}
		} else {
            // Only containers (flag 32) with at least one child can be opened.
            if (item.flags != 32) {
                return false;
            }
            if (item.size == 0) {
                return false;
            }
			// subPath keeps no trailing '/', while resolvedPath always ends with one; BrowseTask
			// builds child paths from resolvedPath.
			DlnaDelegate.currentItem.subPath = DlnaDelegate.currentItem.subPath + "/" + item.name;
			// Trims a trailing slash carried in the name: "/a" plus "b/" gives "/a/b/", which
			// becomes "/a/b".
			int sep_index = DlnaDelegate.currentItem.subPath.lastIndexOf('/');
			if (sep_index > 1 && sep_index == DlnaDelegate.currentItem.subPath.length() - 1) {
				DlnaDelegate.currentItem.subPath = DlnaDelegate.currentItem.subPath.substring(0, sep_index);
			}
			DlnaDelegate.currentItem.resolvedPath = DlnaDelegate.currentItem.resolvedPath + item.name;
			if (DlnaDelegate.currentItem.resolvedPath.lastIndexOf('/') != DlnaDelegate.currentItem.resolvedPath.length() - 1) {
				DlnaDelegate.currentItem.resolvedPath = DlnaDelegate.currentItem.resolvedPath + "/";
			}
			// The controller must enter the container before startBrowseTask, whose thread browses
			// the controller's current position.
			this.upnpService.navigateInto(((DLNA_ContentObj)item.tag).id);
		}
		
		// The item's hidden flag becomes needsCheck, which marks every child supported.
		return startBrowseTask(start, count, clean_up, item != null ? item.hidden : false);
	}
	
	public boolean goToParent(int start, int count, boolean clean_up) {
		if (this.upnpService == null) {
			return false;
		}
		
		if (DlnaDelegate.currentItem == null) {
			return false;
		}
		
		// The counter rises even when the call returns false at the root.
		AppConstants.requestCounter++;
		if (this.isAtRoot()) {
			return false;
		}
		
		// "/a/b" becomes "/a"; a subPath with no slash is left unchanged.
		int sep_index = DlnaDelegate.currentItem.subPath.lastIndexOf('/');
		if (sep_index >= 0) {
			DlnaDelegate.currentItem.subPath = DlnaDelegate.currentItem.subPath.substring(0, sep_index);
		}
		
		// hasParent is the value returned when the parent is browsed again.
		boolean hasParent = this.upnpService.navigateBack();
		// Trims the last segment: for "/a/b/", the trailing slash is at 4, the search in "/a/"
		// finds 2, and resolvedPath becomes "/a/".
		sep_index = DlnaDelegate.currentItem.resolvedPath.lastIndexOf('/');
        if (sep_index > 0 && sep_index == DlnaDelegate.currentItem.resolvedPath.length() - 1) {
			sep_index = DlnaDelegate.currentItem.resolvedPath.substring(0, sep_index - 1).lastIndexOf('/');
        }
        // A root resolvedPath such as "/" gives sep_index 0 and fails this test, so the method
        // returns false with the paths left unchanged.
        if (sep_index > 0 && sep_index < DlnaDelegate.currentItem.resolvedPath.length() - 1) {
			DlnaDelegate.currentItem.resolvedPath = DlnaDelegate.currentItem.resolvedPath.substring(0, sep_index + 1);
            // With a UI handler present, a cached result is replayed without a new browse; with no
            // cached result, or with no handler, the parent is browsed again.
            synchronized (initLock) {
				if (handler != null) {
                    AppConstants.ListResult result;
					// 有界面 Handler 时，优先回放缓存的结果。
                    if ((result = pollResult()) != null) {
                        // The replayed result gets the current request number and a start of 0 and
                        // is sent after 100 ms, returning true whatever navigateBack reported.
                        AppConstants.ListResult resp = new AppConstants().new ListResult(AppConstants.requestCounter, 0, result.items.size(), result.sortOrder, result.items);
                        resp.path = result.path;
                        Message msg = Message.obtain();
                        msg.obj = resp;
                        msg.what = 4100;
                        handler.sendMessageDelayed(msg, 100);
						return true;
                    }
					startBrowseTask(start, count, clean_up, false);
					return hasParent;
				}
			}
			startBrowseTask(start, count, clean_up, false);
			return hasParent;
        }
		
		return false;
	}
	
    /**
     * Builds the URL, size and MIME type used to play an item, or returns null for an unknown type
     * or an empty URL.
     */
    public AppConstants.PlayInfo buildStreamInfo(AppConstants.FileItem item, boolean local) {
        if (item == null) {
            return null;
        }
        String address = DlnaDelegate.lastItem == null ? "" : DlnaDelegate.lastItem.host;
        String mime = "";
        String url = "";
        long dur = 0;
        DlnaDelegate.isDmrItem(DlnaDelegate.lastItem);
        dur = item.size;
        // Types select the URL source: 2 the current share's path plus the name, 1 a URL chosen
        // from the DLNA entry, 3 and 5 the item's own path, 4 AppConstants.defaultUrl.
        if (item.type == 2) {
            url = CifsBrowser.currentShare.resolvedPath + item.name;
        } else if (item.type == 1 && item.tag != null) {
            url = DlnaDelegate.pickReachableUrl(item.tag);
        } else if (item.type == 3) {
            url = item.path;
        } else if (item.type == 4) {
            url = AppConstants.defaultUrl;
        } else if (item.type == 5) {
			url = item.path;
		} else {
			return null;
		}
        if (url == null || url.length() < 1) {
            return null;
        }
		
        // The MIME type comes first from the flags; when not local, a known file extension
        // overrides it, so "clip.MKV" is looked up as "mkv".
        if (item.flags == 2) {
            mime = item.type != 4 ? "video/mp4" : "video/flv";
        } else if (item.flags == 4) {
            mime = "audio/mpeg";
        } else if (item.flags == 8) {
            mime = "image/jpeg";
        } else if (item.flags == 16) {
            mime = "text/richtext";
        }
        if (!local) {
            String ext;
            int dot_index = url.lastIndexOf('.');
            ext = dot_index >= 0 ? ProxyServer.mimeTypes.get(url.substring(dot_index + 1).toLowerCase()) : null;
            if (ext != null) {
                mime = ext;
            }
        }
		boolean is_scaled = false;
		// Images sent to a remote renderer are scaled to 1920x1080; when the result is a scaled
		// file in the cache, its file length replaces item.size.
		if (item.flags == 8 && !local) {
			url = AppConstants.scaleImage(item, url, 1920, 1080, AppConstants.imageScaleMode);
			if (url.contains(AppConstants.scaledMarker) && url.contains(AppConstants.cacheDir)) {
				try {
					dur = new File(url).length();
				} catch (Exception ex) {
				}
				is_scaled = true;
			}
		}
        if (local && item.type == 3) {
            url = "file://" + url;
        } else if ((item.type != 1 && item.type != 4 && item.type != 5) || (item.type == 1 && is_scaled)) {
			int sep_idx = url.lastIndexOf('/');
			ProxyServer proxy = DlnaDelegate.getProxyServer();
			if (sep_idx > 0 && sep_idx < url.length() && proxy != null) {
				proxy.register(url);
				url = "http://" + AppConstants.hostOf(address) + ":" +
					proxy.getPort() + "/" + 
					ProxyServer.encodeName(url.substring(sep_idx + 1));
			}
        }
        return new AppConstants().new PlayInfo(url, dur, mime);
    }
    
	/**
	 * Each browse gets a new request number; the path is copied so later path changes by openItem
	 * or goToParent cannot alter a running task.
	 */
	private boolean startBrowseTask(int start, int count, boolean RETURN, boolean needsCheck) {
		int reqSeq = ++AppConstants.requestCounter;
		Runnable run_i = new BrowseTask(reqSeq, start, count, new String(DlnaDelegate.currentItem.resolvedPath), needsCheck);
        Thread thread = new Thread(run_i);
		thread.start();
        // When RETURN is set the caller's thread sleeps 200 ms after starting the browse; the
        // method always returns true.
        if (RETURN) {
            AppConstants.sleep(200);
        }
		return true;
	}
	
	/**
	 * Returns null when the cache is empty, because removeFirst throws and the exception is
	 * swallowed.
	 */
	public AppConstants.ListResult pollResult() {
        AppConstants.ListResult ret = null;
        try {
            ret = (AppConstants.ListResult) this.resultQueue.removeFirst();
        } catch (Exception ex) {
        }
        return ret;
	}
	
	/**
	 * Stores a copy of the list together with copies of the start value and the text.
	 */
	public void addResult(List list, Integer start, String items) {
        this.resultQueue.addFirst(new AppConstants().new ListResult(AppConstants.copyList(list), new Integer(start.intValue()), new String(items), null));
    }
    
    /**
     * A call made while a handler is attached only swaps in the new handler and context, so the
     * controller is started once until destroy clears the handler.
     */
    public void init(Context ctx, Handler H) {
		synchronized (DlnaDelegate.getInitLock()) {
			if (DlnaDelegate.getHandler() != null) {
				DlnaDelegate.setHandler(H);
				DlnaDelegate.context = ctx;
				Log.i(AppConstants.TAG, "UPnP already Initialized\n");
				return;
			}
			// 24582 is sent before startup, 24583 after the controller starts, and 24584 when no
			// controller exists at the end.
			DlnaDelegate.setHandler(H);
			DlnaDelegate.context = ctx;
			try {
				if (DlnaDelegate.handler != null) {
					DlnaDelegate.handler.sendEmptyMessage(24582);
				}
				Log.i(AppConstants.TAG, "UPnP Init...\n");
				try {
					if (this.upnpService == null) {
						this.upnpService = new DLNA_Controller();
					}
					if (DlnaDelegate.upnpListener == null) {
						DlnaDelegate.upnpListener = new DeviceUpdateListener();
					}
					if (this.upnpService != null) {
						if (AppConstants.logLevel >= 3) {
							DebugLog.verbose = true;
						}
						// The service is started with the shared listener, which reports renderer
						// changes through onRenderersChanged and server changes through
						// onServersChanged.
						this.upnpService.initialize(DlnaDelegate.context, DlnaDelegate.upnpListener, "AirPinSender", "", false);
						if (DlnaDelegate.handler != null) {
							DlnaDelegate.handler.sendEmptyMessage(24583);
						}
					}
				} catch (Throwable ex) {
					// A failed start leaves upnpService null, so the other public methods return
					// early; the proxy is still created below.
					this.upnpService = null;
				}
				
				DlnaDelegate.getProxyServer();
				if (this.upnpService != null) {
					AppConstants.started = true;
				}
				Log.i(AppConstants.TAG, "UPnP Init done\n");
			} catch (Throwable ex) {
			}
			if (this.upnpService == null && DlnaDelegate.handler != null) {
				DlnaDelegate.handler.sendEmptyMessage(24584);
			}
		}
	}
	
	/**
	 * Does nothing until init has created the controller; for a server entry (type 2) it selects
	 * that server and resets its paths to the root.
	 */
	public void setCurrentItem(AppConstants.ListEntry item) {
        if (this.upnpService != null) {
            DlnaDelegate.currentItem = item;
            DlnaDelegate.lastItem = item;
			if (DlnaDelegate.currentItem == null) {
				return;
			}
            if (DlnaDelegate.currentItem.type == 2 && DlnaDelegate.currentItem.tag != null) {
                this.upnpService.selectServer((DLNA_DeviceData)DlnaDelegate.currentItem.tag);
                DlnaDelegate.currentItem.refreshPaths();
            }
        }
    }
    
	/**
	 * Clears the selection and starts teardown on a separate thread, then blocks until that thread
	 * has cleared the handler.
	 */
	public void destroy() {
		synchronized (DlnaDelegate.getInitLock()) {
			DlnaDelegate.currentItem = null;
            DlnaDelegate.lastItem = null;
			DlnaDelegate.browseCount = 0;
			++DlnaDelegate.destroyCount;
            ++DlnaDelegate.stopCount;
            ++DlnaDelegate.resetCount;
			// The thread stops the controller and the proxy, then takes initLock to clear the
			// handler, which is possible only once this method has left its synchronized block.
			final Thread destroy = new Thread() {
				@Override
				public void run() {
					if (DlnaDelegate.this.upnpService != null) {
						Log.i(AppConstants.TAG, "UPnP Destroy...\n");
						try {
							DlnaDelegate.this.upnpService.destroy();
						} catch (Throwable ex) {
						}
						DlnaDelegate.this.upnpService = null;
					}
					DlnaDelegate.releaseProxyServer();
					synchronized (DlnaDelegate.getInitLock()) {
						DlnaDelegate.setHandler((Handler)null);
					}
					Log.i(AppConstants.TAG, "UPnP Destroy done\n");
				}
			};
            destroy.start();
		}
        // The wait must stay outside the synchronized block, or the teardown thread could never
        // take initLock and this loop would never end; if no handler was set, it returns at once.
        while (DlnaDelegate.handler != null) {
            AppConstants.sleep(100);
        }
	}
}
