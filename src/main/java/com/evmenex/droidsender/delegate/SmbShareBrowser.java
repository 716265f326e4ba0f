/*
 * Finds SMB hosts on the device's own IPv4 subnets and browses the folders of a chosen share,
 * reporting to a UI Handler through Messages. initialize stores the handler and calls startScan,
 * which starts a SubnetScanner thread. That thread starts HostProbeTask threads over ranges of
 * last-octet values, and each probe feeds addHost or removeHost, which post a clone of the host
 * map. openEntry and goUp edit currentShare's paths and start an SmbListLoader thread, which fills
 * and pages currentFiles under listingLock and posts either a ListPayload or an error.
 * searchGeneration lets scan threads from an older scan notice that a newer one has started and
 * stop.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import c.d.g;
import c.f.u;
import c.f.w0;

import com.evmenex.droidsender.delegate.SenderUtils.FileEntry;
import com.evmenex.droidsender.delegate.SenderUtils.ListPayload;
import com.evmenex.droidsender.delegate.SenderUtils.StorageEntry;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.apache.http.conn.util.InetAddressUtils;

public class SmbShareBrowser {

	/**
	 * Null until initialize and again after destroy; every post checks it under handlerLock, so
	 * nothing is sent once destroy has run.
	 */
	private Handler handler = null;
	public  TreeMap<String, StorageEntry> hosts = null;
	/**
	 * Listing of the folder at currentShare.mountPath, read and written under listingLock; null
	 * tells the next SmbListLoader to fetch it again instead of paging the cached array.
	 */
	private w0 [] currentFiles = null;

	public  static StorageEntry currentShare = null;
	public  static int searchGeneration = 0;
	/**
	 * Addresses still to probe in the current scan: SubnetScanner adds each range's size and
	 * HostProbeTask subtracts one per address, and a value at or below zero triggers the done
	 * message.
	 */
	private static int pendingHostCount = 0;

	private static final Object handlerLock  = new Object();
	public  static final Object treeLock = new Object();
	public  static final Object hostsLock  = new Object();
	public  static final Object listingLock = new Object();

	/**
	 * Used as a stack: queueResult pushes on the front and pollResult pops the front, so goUp gets
	 * the most recently queued listing.
	 */
	private LinkedList<ListPayload> pendingResults = new LinkedList<ListPayload>();
	private Random random = new Random(System.currentTimeMillis());

	/**
	 * A second call only swaps in the new handler without rescanning; the first also starts a scan
	 * over all local addresses.
	 */
	public void initialize(Context context, Handler dialHandler){
		synchronized (handlerLock) {
			if(this.handler != null){
				this.handler = dialHandler;
				Log.i(SenderUtils.logTag, "CIFS already Initialized\n");
				return;
			}
			this.handler = dialHandler;
			startScan("");
		}
		Log.i(SenderUtils.logTag, "CIFS Init done\n");
	}

	/**
	 * The share becomes currentShare even when it is null or not kind 4; only kind 4 entries
	 * receive the credentials and a refreshStorage call.
	 */
	public void setCredentials(StorageEntry share, String userName, String password) {
		currentShare = share;
		if (currentShare == null || currentShare.kind != 4) return;
		currentShare.userName = userName;
		currentShare.password = password;
		currentShare.refreshStorage();	
	}

	public void startScan(String filterAddress){
		synchronized (treeLock) {
			// Hosts are cleared only before the very first scan; later scans keep known entries
			// and update or drop them as probes answer.
			if(searchGeneration == 0){
				clearHosts();
			}
			// The new value makes every ranged HostProbeTask of an older scan leave its loop.
			searchGeneration ++;
			pendingHostCount = 0;
			SubnetScanner dialRunnable = 
					new SubnetScanner(searchGeneration, new String(filterAddress));
			new Thread(dialRunnable).start();		
		}
	}

	/**
	 * free receives the share count from HostProbeTask. An existing entry keeps its name when
	 * shareName is empty, so a failed name lookup does not erase it.
	 */
	public void addHost(String shareName, String hostAddress, int free, boolean guestLogin){
		if(hostAddress == null || hostAddress.length() == 0) return;
		synchronized (hostsLock) {
			if(hosts == null) hosts = new TreeMap<String, StorageEntry>();
			StorageEntry entry = hosts.get(hostAddress);
			if(entry == null){
				entry = (new SenderUtils()).new StorageEntry(
						4, 1,
						shareName, hostAddress, "", guestLogin, null,"","");
				entry.freeSpace = free;
				hosts.put(hostAddress, entry);
				Log.i(SenderUtils.logTag, "CIFS found: "+hostAddress+","+shareName+","+guestLogin);
			}else{
				if (shareName != null && shareName.length() > 0) entry.entryName = shareName; 
				entry.ftpGuestAllowed = guestLogin;
				entry.freeSpace = free;
			}
			synchronized (handlerLock) {
				if(handler != null){
					// The UI gets a clone, so later changes to hosts on probe threads do not alter
					// the map it holds. Lock order here is hostsLock, then handlerLock.
					TreeMap<String, StorageEntry> browserNodes = (TreeMap<String, StorageEntry>) hosts.clone();
					Message msg = Message.obtain();
					msg.obj = browserNodes;
					msg.what = 8193;
					handler.sendMessage(msg);					
				}
			}
		}
	}

	/**
	 * Pairs the list, count and path with the present currentFiles array, so goUp can later
	 * restore both the shown entries and the paging cache.
	 */
	public void queueResult(List<FileEntry> list, Integer cnt, String initpath){
		ListPayload result = (new SenderUtils()).new ListPayload(
				SenderUtils.deepCopyList(list), new Integer(cnt.intValue()), new String(initpath), currentFiles);
		pendingResults.addFirst(result);
	}

	/**
	 * currentShare must be non-null here; SmbListLoader also calls it.
	 */
	public boolean isAtRoot(){
		return currentShare.mountPath.equals(currentShare.rootPath);
	}

	public boolean goUp(int from, int to, boolean backward){
		if(currentShare == null) return false;
		SenderUtils.doodleSlotY ++;
		if (!isAtRoot()) {
			// Drops the last segment of parentPath, e.g. "/a/b" becomes "/a".
			int pos = currentShare.parentPath.lastIndexOf('/');
			if(pos >= 0){
				currentShare.parentPath = currentShare.parentPath.substring(0, pos);
			}
			pos = currentShare.mountPath.lastIndexOf('/');
			if(pos > 0 && pos == currentShare.mountPath.length()-1){
				pos = currentShare.mountPath.substring(0, pos-1).lastIndexOf('/');
			}
			// pos must fall strictly inside the string, so a path that yields no inner slash stays
			// unchanged and false is returned.
			if(pos > 0 && pos < currentShare.mountPath.length()-1){
				currentShare.mountPath = currentShare.mountPath.substring(0, pos+1);
				synchronized (handlerLock){
					if(handler != null){
						// Reuse the listing queued for the parent folder
						ListPayload result = this.pollResult();
						// With nothing queued this returns false, although both paths have already
						// been trimmed.
						if(result != null){	
							// The payload is rebuilt with the doodleSlotY value just incremented,
							// and the cached array is restored so later paging reads the parent
							// folder.
							ListPayload r = (new SenderUtils())
							.new ListPayload(SenderUtils.doodleSlotY,0,result.children.size(),result.count,result.children);
							r.label = result.label;
							synchronized (listingLock) {
								currentFiles = (w0[])result.payload;
							}
							Message msg = Message.obtain();
							msg.obj = r;
							msg.what = 8195;
							handler.sendMessageDelayed(msg, 100);							
							return true;
						}else{
							return false;
						}
					}
				}
				// Reached only with no handler: the cache is dropped and the parent folder is
				// fetched afresh.
				synchronized (listingLock) {
					currentFiles = null;
				}
				return startListing(from, to, backward, false);
			}
		}
		return false;
	}

	/**
	 * A null item reloads the current folder. With from 0 it refreshes storage and drops the
	 * cache; any other from keeps currentFiles so the loader only pages further. Only depth-32
	 * entries with a non-zero fileSize, which SmbListLoader sets to a folder's child count, can be
	 * opened.
	 */
	public boolean openEntry(FileEntry item, int from, int to, boolean backward){
		if(currentShare == null) return false;
		if(item == null){
			if (from == 0) { 
				currentShare.refreshStorage();
				synchronized (listingLock) { currentFiles = null; }
			}
		} else {
			if (item.depth != 32) {
				return false;
			}
			if (item.fileSize == 0) {
				return false;
			}
			currentShare.parentPath +=  "/" + item.filePath;
			int pos = currentShare.parentPath.lastIndexOf('/');
			if(pos > 1 && pos == currentShare.parentPath.length()-1){
				currentShare.parentPath = currentShare.parentPath.substring(0, pos);
			}
			currentShare.mountPath += (currentShare.mountPath.lastIndexOf('/') == currentShare.mountPath.length()-1) ? item.filePath : ("/" + item.filePath);
			if (currentShare.mountPath.lastIndexOf('/') != currentShare.mountPath.length()-1) {
				currentShare.mountPath += "/";
			}
			synchronized (listingLock) { currentFiles = null; }
		}
		// An opened hidden folder passes showHidden true, so every entry listed inside it starts
		// out hidden.
		return startListing(from, to, backward, item != null ? item.hidden : false );
	}

	/**
	 * Incrementing doodleSlotY gives the loader's result a new generation tag. The share name
	 * travels as the error text. With backward set, the calling thread sleeps 200 ms before
	 * returning.
	 */
	private boolean startListing(int from, int to, boolean backward, boolean showHidden) {
		SenderUtils.doodleSlotY ++;
		SmbListLoader listAgent = new SmbListLoader(SenderUtils.doodleSlotY, from, to, new String(currentShare.mountPath), new String(currentShare.entryName), showHidden);
		new Thread(listAgent).start();
		if (backward) { SenderUtils.sleepMs(200); }
		return true;		
	}

	/**
	 * Running threads keep going but post nothing further.
	 */
	public void destroy(){
		synchronized (handlerLock) {
			this.handler = null;
		}
		Log.i(SenderUtils.logTag, "CIFS Destroy done\n");
	}

	public void probeHost(String hostAddress){
		if(this.handler == null) return;
		try{
			int pos = hostAddress.lastIndexOf('.') + 1;
			String baseAddress = hostAddress.substring(0,pos);
			int hostNet = Integer.parseInt(hostAddress.substring(pos));
			HostProbeTask smbHostDialRunnable = 
					new HostProbeTask(searchGeneration, hostNet-1, new String(baseAddress), hostNet, hostNet+1, true);
			new Thread(smbHostDialRunnable).start();		
			SenderUtils.sleepMs(200);		
		}catch(Throwable ex1){ }
	}

	public ListPayload pollResult(){
		// An empty queue yields null instead of an exception.
		try { return pendingResults.removeFirst();} catch (Exception e) {}
		return null;
	}

	public void removeHost(String hostAddress){
		if(hostAddress == null || hostAddress.length() == 0) return;
		synchronized (hostsLock) {
			// A message is posted only when an entry was actually removed.
			StorageEntry entry = hosts.get(hostAddress);
			if(entry != null){
				hosts.remove(hostAddress);
				Log.i(SenderUtils.logTag, "CIFS remove: "+hostAddress);
				synchronized (handlerLock) {
					if(handler != null){
						TreeMap<String, StorageEntry> browserNodes = (TreeMap<String, StorageEntry>) hosts.clone();
						Message msg = Message.obtain();
						msg.obj = browserNodes;
						msg.what = 8193;
						handler.sendMessage(msg);					
					}
				}
			}
		}
	}

	public void clearHosts(){
		synchronized (hostsLock) {
			// An existing map is emptied in place rather than replaced, so code that holds the
			// hosts reference sees it empty.
			if(hosts != null){ hosts.clear(); }
			if(hosts == null){ hosts = new TreeMap<String, StorageEntry>(); }
		}
	}

	/**
	 * Probes last-octet values fromE to toE-1 on baseAddr, skipping the value in skipped, which
	 * SubnetScanner sets to the device's own octet.
	 */
	private class HostProbeTask implements Runnable{
		int generation;
		int skipped;
		int fromE;
		int toE;
		String baseAddr = "";
		boolean singleTask = false;

		public HostProbeTask(int generation, int post, String baseAddr, int fromE, int toE, boolean singleTask){
			this.generation = generation;
			this.skipped = post;
			this.baseAddr = baseAddr;
			this.fromE = fromE;
			this.toE = toE;
			this.singleTask = singleTask;
		}
		public void run() {
			Log.i(SenderUtils.logTag, "SearchTarget["+fromE+" - "+toE+"]\n");
			// A single-address probe runs regardless of generation; a ranged one stops once a
			// newer scan begins.
			while(fromE < toE && (singleTask || generation == searchGeneration)){
				if(fromE != skipped){
					String checkAddress = baseAddr + fromE;
					int m = 0;
					// At most two attempts per address, with a random 1–1000 ms pause after each
					// miss.
					while(m < 2 && generation == searchGeneration){
						boolean guest = true;
						boolean reached = false;
						int shareCount = 0;
						try {
							String[] shares = (new w0("smb://"+checkAddress+"/")).y();
							// A null result makes the next line throw, which the last catch turns
							// into an unreached host.
							reached = shares != null;
							shareCount = shares.length;
							guest = false;
						} catch (MalformedURLException e) {
							guest = false;
						} catch (u ex) {
							// Authentication required: host is there but refuses guest access
							reached = true;
						} catch (Throwable e) {
							guest = false;
						}
						if(!reached){
							SenderUtils.sleepMs(random.nextInt(1000) + 1);
							m ++;
							continue;
						}
						String shareName = "";
						try {
							// Picks the first name whose e() equals 0x20 and uses its c(); any
							// failure leaves the name empty.
							g [] ns = g.a(checkAddress);
							if (ns != null){
								for (int k = 0; k < ns.length; k++) {
									if (ns[k].e() == 0x20) { 
										shareName = ns[k].c();
										break;
									}
								}
							}
						} catch (Throwable e) { }
						addHost(shareName,checkAddress,shareCount,guest);
						break;
					}
					// m reaches 2 only after two misses, so a host that stopped answering is
					// dropped. If the generation changed between tries, m stays below 2 and
					// nothing is removed.
					if(m == 2){ removeHost(checkAddress); }
				}
				// A single-address probe returns here, skipping the count update and the done
				// message.
				if(this.singleTask){
					return;
				}
				synchronized (handlerLock) {
					if(generation == searchGeneration){
						pendingHostCount --;
					}
				}
				fromE ++;
			}
			// The range that leaves pendingHostCount at or below zero posts 8197, then sleeps
			// 900000 ms (15 minutes) and posts 8198 if the handler is still set.
			if (generation == searchGeneration) {
				boolean searchFinished = false;
				synchronized (handlerLock) {
					if(pendingHostCount <= 0){
						if(handler != null){
							Log.i(SenderUtils.logTag, "SearchTarget[Done]\n");
							handler.sendEmptyMessage(8197);
							searchFinished = true;
						}
					}
				}
				if(searchFinished){
					SenderUtils.sleepMs(900000); 
				}
				synchronized (handlerLock) {
					if(searchFinished && handler != null){
						handler.sendEmptyMessageDelayed(8198, 100);
					}
				}
			}
		}
	}

	/**
	 * For each non-loopback IPv4 address on interfaces whose names contain neither rmnet nor
	 * dummy, optionally only the one equal to filterAddress, it splits off the last octet and
	 * starts probes over the rest of that /24.
	 */
	private class SubnetScanner implements Runnable{
		int generation;
		String filterAddress;
		public SubnetScanner(int generation, String filterAddress){
			this.generation = generation;
			this.filterAddress = filterAddress;
		}
		public void run() {
			boolean scanned = false;
			Enumeration<NetworkInterface> interfaces = null;
			try{
				interfaces = NetworkInterface.getNetworkInterfaces();
			}catch (Throwable ex) { }
			while (interfaces != null) {
				try{
					if(!interfaces.hasMoreElements()) break;
				}catch (Throwable ex) {
					break;
				}
				Enumeration<InetAddress> addrs;
				try{
					NetworkInterface cur = interfaces.nextElement();
					if(cur.getName().toLowerCase().contains("rmnet")|| cur.getName().toLowerCase().contains("dummy") )
						continue;
					addrs = cur.getInetAddresses();
				}catch (Throwable ex) {
					continue;
				}
				while (true) {
					try{
						if(!addrs.hasMoreElements()) break;
					}catch (Throwable ex) {
						break;
					}
					String netAddress;
					try{
						InetAddress addr = addrs.nextElement();
						netAddress = addr.getHostAddress().toString();
						if (addr.isLoopbackAddress()
								|| !InetAddressUtils.isIPv4Address(netAddress))
							continue;
						if(filterAddress != null && filterAddress.length() > 0){
							if(!filterAddress.equals(netAddress)) continue;
						}
					}catch (Throwable ex) {
						continue;
					}
					try {
						int pos = netAddress.lastIndexOf('.') + 1;
						String baseAddr = netAddress.substring(0,pos);
						int centerE = Integer.parseInt(netAddress.substring(pos));
						// With own address .100: startE is 90, and the blocks come out as 90–153,
						// 26–89, 154–217, 1–25 and 218–254, alternating up and down.
						int startE = centerE - 10;
						boolean upperDone = false;
						boolean lowerDone = false;
						// An own octet of 11 or less leaves nothing below to scan.
						if(startE <= 1){ lowerDone = true; startE = 1; }
						// Alternate 64-address blocks above and below the own address
						for(int m = 0; ; m ++){
							int fromE;
							int toE;
							if((m % 2 == 0) && !upperDone){
								fromE = startE + m/2 * 64;
								toE = fromE + 64;
								if(toE >= 255){ toE = 255; upperDone = true; }
							}else if((m % 2 == 1) && !lowerDone){
								toE = startE - m/2 * 64;
								fromE = toE - 64;
								if(fromE <= 1){ lowerDone = true; fromE = 1; }
							}else{
								// A side that is already finished yields -1, so this turn starts
								// nothing.
								fromE = -1;
								toE = -1;
							}
							if(generation != searchGeneration) break;
							if(fromE > 0 && toE <= 255){
								synchronized (handlerLock) {
									pendingHostCount+=(toE-fromE);
								}
								HostProbeTask smbHostDialRunnable = 
										new HostProbeTask(generation, centerE, new String(baseAddr), fromE, toE, false);
								new Thread(smbHostDialRunnable).start();		
								// The 200 ms gap staggers thread starts; a newer generation stops
								// the loop at the next turn.
								SenderUtils.sleepMs(200);
							}
							if(upperDone && lowerDone) break;
						}
					} catch (Throwable ex) {
					}
					// Set even when parsing failed, so only a lack of any usable address triggers
					// the retry below.
					scanned = true;
				}
			}
			boolean retry;
			synchronized (handlerLock) {
				// With no usable address, it waits 15 minutes, then posts 8198 if a handler is
				// still set.
				retry = !scanned && handler != null;
			}
			if(retry){
				SenderUtils.sleepMs(900000); 
			}
			synchronized (handlerLock) {
				if(retry && handler != null){
					handler.sendEmptyMessageDelayed(8198, 100);
				}
			}
		}
	}

	/**
	 * Loads the listing of path when the cache is empty, converts up to to counted entries from
	 * index from into FileEntry items, and posts them tagged with generation, or posts
	 * errorMessage as 8196 on failure.
	 */
	private class SmbListLoader implements Runnable {

		int generation;
		int from;
		int to;
		String path;
		String errorMessage;
		boolean showHidden;

		public SmbListLoader(int generation, int from, int to, String path, String errorMessage, boolean showHidden){
			this.generation = generation;
			this.from = from;
			this.to = to;
			this.path = path;
			this.errorMessage = errorMessage;
			this.showHidden = showHidden;
		}

		public void run(){

			boolean failed = false;
			Integer countx = new Integer(0);
			List<FileEntry> fentries = new ArrayList<FileEntry>();
			long x = System.currentTimeMillis();

			synchronized (listingLock) {
				if(currentFiles == null){
					try{
						w0 sfconn = new w0(this.path);
						currentFiles = sfconn.z();
						// An empty listing is a failure only at the share root; deeper down it
						// posts an empty page.
						if(currentFiles == null || currentFiles.length == 0){
							if(isAtRoot()){ failed = true; }
						}
					}
					catch (u e){
						failed = true;
					}
					catch (MalformedURLException e) {
					}
					catch (Throwable t){
					}
				}
				// countx stays 0 when nothing was listed or from is past the end.
				if(currentFiles != null && currentFiles.length > 0 && from < currentFiles.length){
					countx = (Integer) currentFiles.length;
					// to is a count, not an end index: with 30 files, from 20 and to 20, it
					// becomes 10.
					if(from + to > currentFiles.length) to = currentFiles.length - from;
					int i = from;
					int added = 0;
					// Only entries passing isCountedEntry raise added, so more than to items may
					// be read; the index check at the loop's end stops it at the last file.
					while(added < to){
						long fileLastModifiedTime = currentFiles[i].getLastModified();
						boolean hidden  = this.showHidden;
						try {
							String filename = currentFiles[i].l();
							String filepath = this.path + filename;
							FileEntry fentry;
							// For a folder, the name loses its trailing slash, the path gains one,
							// and fileSize becomes its child count from a second listing, 0 when
							// empty or failing.
							if(currentFiles[i].t()){
								if(filename.lastIndexOf('/') == filename.length()-1){
									filename = filename.substring(0, filename.length()-1);
								}
								if(filepath.lastIndexOf('/') != filepath.length()-1){
									filepath += "/"; 
								}
								long fileSize = 0;
								try {
									w0 sfconn = new w0(filepath);
									w0[] ls = sfconn.z();
									if(ls != null && ls.length > 0){
										fileSize = ls.length;
									}
								} catch (Throwable e1) {
								}
								if(!hidden){
									hidden = SenderUtils.isFilteredFile(filename, fileSize, 32);
								}
								fentry = (new SenderUtils()).new FileEntry(
										2, 32,
										filename,filepath,fileSize, hidden,fileLastModifiedTime,"", null);
							}else{
								int fileDepth = SenderUtils.getFileTypeCode(filename);
								long fileSize = currentFiles[i].x();
								if(!hidden){
									hidden = SenderUtils.isFilteredFile(filename, fileSize, fileDepth);
								}
								fentry = (new SenderUtils()).new FileEntry(
										2, fileDepth,
										filename,filepath,fileSize, hidden,fileLastModifiedTime,"", null);
							}
							fentries.add(fentry);
							if(SenderUtils.isCountedEntry(fentry)){
								added ++;
							}
						} catch (Throwable e) {
						}
						if(i >= countx - 1){ break; }
						i ++;
					}
				}
			}

			long y = System.currentTimeMillis();
			synchronized (handlerLock) {
				if(handler != null){
					Message msg = Message.obtain();
					// The 200 ms sleep happens while handlerLock is still held, so destroy and
					// other posts wait for it.
					if(failed){
						msg.obj = errorMessage;
						msg.what = 8196;
						handler.sendMessage(msg);						
						SenderUtils.sleepMs(200);						
					} else {
						ListPayload r = (new SenderUtils()).
								new ListPayload(this.generation,0,fentries.size(),countx,fentries);
						msg.obj = r;
						msg.what = 8195;
						handler.sendMessage(msg);						
						SenderUtils.sleepMs(200);						
					}
				}
			}
		}

	}

}
