/*
 * Finds SMB hosts on the device's local IPv4 subnets and lists folders of a chosen share through
 * jCIFS, posting every result to an Android Handler. startSearch bumps the shared searchId and
 * starts a LocalNetworkScanner, which splits the subnet into address blocks and starts one
 * HostRangeSearcher thread per block; hosts that answer or stop answering update the shares
 * TreeMap, and a copy is posted with what 8193. enterEntry and goUp edit currentShare's paths,
 * reset curChilds and start a ShareListLoader thread that lists under listLock and posts an 8195
 * result or an 8196 error. init must set a Handler before anything is posted, and destroy clears
 * it so later results are dropped.
 */
package com.evmenex.droidsender.delegate;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.NetbiosAddress;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

public class CifsBrowser {

	/**
	 * Generation counter for scans: each scan thread keeps the value it started with and, outside
	 * hint mode, stops once this has moved on to a newer search.
	 */
	public static int searchId = 0;
	public static AppConstants.ListEntry currentShare = null;
	public static Context appContext = null;
	private static final Object handlerLock = new Object();
	public static final Object searchLock = new Object();
	public static final Object shareTableLock = new Object();
	public static final Object listLock = new Object();
	/**
	 * Number of addresses still to probe in the current search; LocalNetworkScanner raises it per
	 * block under searchLock, each searcher lowers it per address, and reaching zero triggers the
	 * done message 8197.
	 */
	private static int pendingCount = 0;
	
	private Handler handler = null;
	public TreeMap shares = null;
	private SmbFile []curChilds =null;
	/**
	 * Stack of queued listings: queueResult pushes at the front and pollResult pops from the
	 * front, so goUp replays the most recently queued one.
	 */
	private LinkedList curChildList = new LinkedList();
	private Random rand = new Random(System.currentTimeMillis());

	/**
	 * Bumps the global listSerial so the loader's result carries a new serial, then lists
	 * currentShare.resolvedPath on its own thread; runMore becomes the loader's recursive flag,
	 * focused makes the caller wait 200 ms, and the result is always true.
	 */
	private boolean startFetch(int start,int count,boolean focused,boolean runMore){
		AppConstants.listSerial += 1;
		ShareListLoader drv = new ShareListLoader(
				AppConstants.listSerial, start, count,
				new String(currentShare.resolvedPath),
				new String(currentShare.name),
				runMore
				);
		new Thread(drv).start();
		if(focused){
			AppConstants.sleep(200);
		}
		return true;
	}
	/**
	 * Probes the addresses host+start up to but not including end, stepping toward end in either
	 * direction; in hint mode only start is probed, whatever the current searchId.
	 */
	private class HostRangeSearcher implements Runnable {
		int searchId;
		String host;
		int start;
		int end;
		boolean hint;
		
		public HostRangeSearcher(int searchId,String host_,int start_,int end_,boolean hint_){
			this.searchId=searchId;
			host=host_;
			start=start_;
			end=end_;
			hint=hint_;
		}
		
		public void run() {
			Log.i(AppConstants.TAG,"SearchTarget["+start+" - "+end+"]\n");			
			
			// Example: start 34, end 66 probes .34 to .65, while start 32, end 0 probes .32 down
			// to .1.
			while(start!=end){
				boolean succeed=false;
				int retryTime=0;
				String ip_=host+start;				
				// At most two attempts per address; after a failed attempt the thread sleeps a
				// random 1 ms to 1 s before retrying.
				for(retryTime=0;retryTime<2;retryTime++){
					if(!hint && searchId!=CifsBrowser.searchId)
						break;
					String smbUrl = "smb://"+ip_+"/";
					 SmbFile f=null;
					 int fcnt=0;
					 boolean sharesPrivate=true;
					 try {
					    	 f = openShare(smbUrl);
					         String []names = f.list();
					         succeed=names!=null;
					         try{
					        	 // A null listing throws here and leaves the host private with
					        	 // zero shares; an auth refusal also counts as found, private and
					        	 // with zero shares.
					        	 fcnt=names.length;
					        	 sharesPrivate=false;
					         }catch(Throwable th2){fcnt=0;}
					    } catch (SmbAuthException e) {
							// the host answered but refused the listing
							succeed=true;						
						}catch(Throwable th){
						}
					    if(succeed){					    	
					    	// The entry's description is the host's NetBIOS name, or empty when
					    	// the lookup fails.
					    	addShare(serverComment(f,ip_),ip_,fcnt,sharesPrivate);
					    	break;
					    }else{
					    	AppConstants.sleep(1 + rand.nextInt(1000));
					    }
				}
				 // retryTime reaches 2 only when both attempts ran and failed; stopping early for
				 // a newer search leaves it lower, so the host is kept.
				 if(retryTime==2)
					 removeShare(ip_);
				// A hint probe ends after its single address and never touches pendingCount or
				// sends the done message.
				if(hint)
					return;
				if(end>start)
					start+=1;
				if(end<start)
					start-=1;
				// The decrement that brings pendingCount to zero ends this thread's loop, making
				// it the one that can report the search as done.
				synchronized (searchLock) {
					if(!hint && searchId==CifsBrowser.searchId && pendingCount>0){
						 pendingCount-=1;
						 if(pendingCount<=0)
							 break;
					}
				}
			}
			boolean isDove=false;
			synchronized (handlerLock) {
				 if(searchId==CifsBrowser.searchId 
						 && pendingCount<=0
						 && !hint){
					 isDove=true;
					 if(handler!=null){
						 Log.i(AppConstants.TAG,"SearchTarget[Done]\n");
						 handler.sendEmptyMessage(8197);
					 }else
						 isDove=false;
				 }
			}
			// The thread that sent the done message then idles in 1 s steps for up to 900000 ms
			// (15 minutes) or until a new search starts.
			if(searchId==CifsBrowser.searchId && isDove==true){
				 int timeout=900000;
				 while(searchId==CifsBrowser.searchId && timeout>0){
					 AppConstants.sleep(1000);
					 timeout-=1000;
				 }
			}
		}		
	}
	
	/**
	 * For each non-loopback IPv4 address on interfaces whose names lack "rmnet" and "dummy" (in
	 * any case), and equal to ip when ip is non-empty, launches range searchers outward from the
	 * device's own last octet.
	 */
	private class LocalNetworkScanner implements Runnable {
		int searchId;
		String ip;
		
		public LocalNetworkScanner(int searchId,String ipToScan){
			this.searchId=searchId;
			ip=ipToScan;
		}
		
	    public void run() {
	        try {
	            for (Enumeration<NetworkInterface> en = NetworkInterface
	                    .getNetworkInterfaces(); en.hasMoreElements();) {
	            	try{
	            		NetworkInterface intf = en.nextElement();
	            		if(intf.getName().toLowerCase().contains("rmnet")
	            				|| intf.getName().toLowerCase().contains("dummy"))
	            			continue;
		                for (Enumeration<InetAddress> enumIpAddr = intf
		                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
		                	try{
			                    InetAddress inetAddress = enumIpAddr.nextElement();
			                    String host=inetAddress.getHostAddress().toString();
			                    if (inetAddress.isLoopbackAddress())
			                    	continue;
			                    if(!(inetAddress instanceof Inet4Address))
			                    	continue;
			                    if(ip!=null && ip.length()>0 && ip.equals(host)==false)
			                    	continue;
			            		int localIpPos = host.lastIndexOf('.')+1;
				            	String ipTarget = host.substring(0,localIpPos);
				            	int ipNum=Integer.parseInt(host.substring(localIpPos));
				            	
				            	int psNext=ipNum+1;
				            	int psPrev=ipNum-1;				            	
				            	// Block size starts at 32 and doubles once, to 64, after the first
				            	// downward block.
				            	int max=32;	 	            	
				            	boolean diffNext=false;
				            	boolean diffPrev=false;
				            	// An own octet of 0 or 1 leaves nothing below to scan, and 254 or
				            	// more nothing above.
				            	if(ipNum<=1){
				            		diffPrev=true;
				            	}else if(ipNum>=254)
				            		diffNext=true;
				            	int p=0;
				            	// scan upwards and downwards alternately, in growing blocks
				            	while(searchId==CifsBrowser.searchId
				            			&& (diffNext==false || diffPrev==false)){
				            		int s=-1;
				            		int e=-1;
				            		// Trace for ipNum 100: up 101–133, down 99–67 (max becomes
				            		// 64), up 133–197, down 67–3, up 197–255 (upward done), down
				            		// 3–0 (downward done); since ends are exclusive, .0 and .255
				            		// are never probed.
				            		if(p%2==0 && diffNext==false){
				            			s=psNext;
				            			psNext+=max;
				            			e=psNext;
				            			if(e>=255){
				            				e=255;
				            				diffNext=true;
				            			}
				            		}else if(p%2==1 && diffPrev==false){
				            			s=psPrev;
				            			psPrev-=max;
				            			e=psPrev;
				            			if(e<=0){
				            				e=0;
				            				diffPrev=true;
				            			}
				            			if(max<64)
				            				max*=2;
				            		}
				            		// Skips turns whose direction is already finished (s and e
				            		// stay -1) and any start outside 1..254.
				            		if(s>0 && s<255 && e>=0 && e<=255){			            			   
				            			synchronized (searchLock) {
				            				// |e-s| matches the number of addresses the searcher
				            				// probes, since the end is excluded.
				            				pendingCount+=Math.abs(e-s);
				            			}
				            			new Thread(new HostRangeSearcher(searchId,new String(ipTarget),s,e,false)).start();
				            			AppConstants.sleep(200);				            			
				            		}
				            		p++;
				            	}
		            		}catch(Throwable th2){
		        			}
		                }
            		}catch(Throwable th2){
	        		}	                
	            }
	        }catch(Throwable th){            
	        }
	    }
	}
	
	/**
	 * Lists one page of thisPath for listing serial netId; the folder's entries are fetched once
	 * into curChilds and reused for later pages until enterEntry or goUp resets it.
	 */
	private class ShareListLoader implements Runnable {
		int netId;
		int startPos;
		int listCount;
		String thisPath;
		String thisHost;
		boolean recursive;
		
		public ShareListLoader(int netId_,int startPos_,int listCount_,String thisPath_,String thisHost_,boolean recursive_){
			netId=netId_;
			startPos=startPos_;
			listCount=listCount_;
			thisPath=thisPath_;
			thisHost=thisHost_;
			recursive=recursive_;
		}
		
		@SuppressWarnings("unchecked")
		public void run() {
			boolean errorOccured=false;
			Integer totalCount=new Integer(0);
			Integer skipCount=new Integer(0);
			List fArray=new ArrayList();
			
			long tBegin=System.currentTimeMillis();
			
			synchronized(listLock){
				String temp;
				boolean hasDirFound=true;
				if(curChilds==null){				
					try {
						SmbFile sFile = openShare(thisPath);
						curChilds=sFile.listFiles();
						// an empty listing counts as an error only at the share root
						if((curChilds==null || curChilds.length==0)
								&& isRootShare())
							hasDirFound=false;
					}catch(SmbAuthException se){
						hasDirFound=false;
					}catch(Throwable th){
						
					}		
				}
				// A startPos at or past the end lists nothing and still posts an empty result
				// unless an error was flagged.
				if(curChilds!=null && curChilds.length>0 && startPos<curChilds.length){
					totalCount=curChilds.length;
					for(SmbFile c : curChilds){
						String n=c.getName().toLowerCase();
						// The administrative shares ipc$, print$ and admin$ go into skipCount so
						// the reported total leaves them out.
						if(n.startsWith("ipc$") || n.startsWith("print$") || n.startsWith("admin$"))
							skipCount+=1;
					}
					if (startPos+listCount > curChilds.length)
						listCount = curChilds.length - startPos;
					// Example: entries ipc$, a, b with startPos 1 (a already sent): k=0 hits ipc$,
					// so i becomes 2 and listing resumes at b; the loop bound k<i grows with i.
					int i=startPos;
					// startPos counts the entries sent so far, which leave the hidden shares out
					for(int k=0;k<i && i<curChilds.length;k++){
						String n=curChilds[k].getName().toLowerCase();
						if(n.startsWith("ipc$") || n.startsWith("print$") || n.startsWith("admin$"))
							i+=1;
					}
					int curPos=0;
					// Only items passing isListable count toward listCount, so a page may walk
					// past more raw entries than listCount.
					while (curPos < listCount && i < curChilds.length){
						boolean pickUpDir=recursive;
						try {
							long modifyTime=curChilds[i].getLastModified();
							temp = curChilds[i].getName();
							// thisPath ends with '/', as enterEntry and goUp keep it, so the child
							// name is appended directly.
							String fullPath = thisPath +temp;
							if(temp.toLowerCase().startsWith("ipc$")
								|| temp.toLowerCase().startsWith("print$")
								|| temp.toLowerCase().startsWith("admin$")
								){
								// already counted in skipCount over the whole listing
							}else if (curChilds[i].isDirectory() == false) {
								int appType=AppConstants.fileTypeOf(temp);
								long fileSize=curChilds[i].length();
								// The recursive flag marks every item as picked; otherwise
								// checkFormat decides from name, size and type.
								if(pickUpDir==false)
									pickUpDir=AppConstants.checkFormat(temp,fileSize,appType);
								AppConstants.FileItem tItem=
									new AppConstants().new FileItem(
									2, appType, temp,
									fullPath, fileSize,
									pickUpDir, modifyTime,"",null);
								fArray.add(tItem);
								if(AppConstants.isListable(tItem))
									curPos+=1;
							}else{
								// Folder names from jCIFS carry a trailing '/', which is dropped
								// for display while fullPath keeps exactly one.
								if(temp.lastIndexOf('/')==temp.length()-1){
									temp=temp.substring(0,temp.length()-1);
								}
								if(fullPath.lastIndexOf('/')!=fullPath.length()-1)
									fullPath+="/";
								int subCount=0;
								try {
									// A folder's size field holds its entry count, which costs one
									// extra listing per folder and is 0 when that listing fails.
									SmbFile []subFile = openShare(fullPath).listFiles();
									if (subFile != null && subFile.length > 0){
										subCount=subFile.length;
									}									
								}catch(Throwable th){
								}
								if(pickUpDir==false)
									pickUpDir=AppConstants.checkFormat(temp,subCount,32);
								AppConstants.FileItem tItem=new AppConstants().new FileItem(
										2,
										32, temp,
										fullPath, subCount,
										pickUpDir, modifyTime, "", null);
								fArray.add(tItem);
								if(AppConstants.isListable(tItem))
									curPos+=1;
							}				
						}catch(Throwable th){
						}
						// Stops at the last entry of the listing.
						if(i>=totalCount-1)
							break;
						i+=1;
					}
				}else if(hasDirFound!=true)
					errorOccured=true;
			}
			long tLast=System.currentTimeMillis();
			// Posted under handlerLock and dropped when destroy has cleared the handler; 8196
			// carries the host name, 8195 a ListResult with netId, the item count and the total
			// without hidden shares.
			synchronized (handlerLock) {
				if(handler!=null){
					Message m = Message.obtain();
					// Only set when nothing was listed and either authentication failed or the
					// share root came back empty.
					if (errorOccured==true) {
						m.obj = thisHost;
						m.what = 8196;
						handler.sendMessage(m);
						AppConstants.sleep(200);
					} else {
						m.obj = new AppConstants().new ListResult(
								netId, 0, fArray.size(),totalCount-skipCount, fArray);
						m.what = 8195;
						handler.sendMessage(m);
						AppConstants.sleep(200);
					}
				}
			}
		}
	}

	/**
	 * Returns null when the URL or the client context cannot be built.
	 */
	public static SmbFile openFileOrNull(String url){
		SmbFile f=null;
		try{
			f=openShare(url);
		}catch(Throwable th){			
		}
		return f;
	}
	
	public static SmbFile childOf(SmbFile f,String name){		
		try{
			return new SmbFile(f,name);
		}catch(Throwable th){
			return null;
		}
	}
	
	/**
	 * Each call builds a new client context with 7 s socket, connect and response timeouts. Share
	 * listings are not required to be signed, which a guest session cannot do.
	 */
	private static CIFSContext baseContext() throws CIFSException {
		Properties prop = new Properties();
		prop.setProperty("jcifs.smb.client.soTimeout", Integer.toString(7000));
		prop.setProperty("jcifs.smb.client.connTimeout", Integer.toString(7000));
		prop.setProperty("jcifs.smb.client.responseTimeout", Integer.toString(7000));
		prop.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");
		return new BaseContext(new PropertyConfiguration(prop));
	}

	/**
	 * Credentials are used only when currentShare has a non-empty user; otherwise guest
	 * credentials apply.
	 */
	private static SmbFile openShare(String url) throws MalformedURLException, CIFSException {
		SmbFile f;
		CIFSContext bc = baseContext();
		CIFSContext ContextIn = bc.withGuestCrendentials();
		if(currentShare!=null
				&& currentShare.user!=null
				&& currentShare.user.length()>0)
			ContextIn = bc.withCredentials(new NtlmPasswordAuthenticator(currentShare.user, currentShare.password));
		f = new SmbFile(url,ContextIn);
		return f;
	}
	
	private static String serverComment(Object o,String host_){
		String note="";
		try{
			NetbiosAddress ntar[]=baseContext().getNameServiceClient().getNbtAllByAddress(host_);
			if(ntar!=null){
				for(int i=0;i<ntar.length;i++){
					if(ntar[i].getNameType()==0x20){
						note=ntar[i].getHostName();
						break;
					}
				}
			}
		}catch(Throwable th){
		}
		return note;
	}
	
	/**
	 * Returns null when the file cannot be opened, does not exist or is a folder.
	 */
	public static InputStream openStreamAt(String url){
		SmbFile f;
		InputStream is=null;
		try{
			f=openFileOrNull(url);
			if(f!=null)
				is=openStream(f);
		}	
		catch(Throwable th){
		}			    	
		return is;
	}
	
	/**
	 * Returns null for a null file, a missing file, a folder or any error while opening.
	 */
	public static InputStream openStream(SmbFile f){
		InputStream is=null;
		try{
			if(f!=null && f.exists()==true && f.isDirectory()==false)
				is = f.getInputStream();
		}	
		catch(Throwable th){
		}			    	
		return is;
	}
	
	/**
	 * Posts only when an entry was really removed; locks are taken shareTableLock then
	 * handlerLock, the same order as addShare, and the posted map is a shallow copy so later table
	 * changes do not alter it.
	 */
	public void removeShare(String host){
		boolean hasDel=false;
		if(host==null || host.length()==0)
			return;
		synchronized (shareTableLock) {
			AppConstants.ListEntry item =
				(AppConstants.ListEntry) shares.get(host);
			if(item!=null){
				shares.remove(host);
				hasDel=true;
				Log.i(AppConstants.TAG,"CIFS remove: "+host);
			}
			synchronized (handlerLock) {
				if(hasDel==true && handler!=null){
					@SuppressWarnings("unchecked")
					TreeMap curShares = (TreeMap) shares.clone();
					Message m = Message.obtain();
					m.obj = curShares;
					m.what = 8193;
					handler.sendMessage(m);
				}
			}
		}		
	}
	
	public void clearShares(){
		synchronized (shareTableLock) {
			if(shares!=null)
				shares.clear();
			if(shares==null)
				shares=new TreeMap();			
		}
	}
	
	/**
	 * With no current share this counts as the root, so goUp refuses to move.
	 */
	public boolean isRootShare(){
		boolean rootPos=true;
		if(currentShare==null)
			return rootPos;
		else
			rootPos=currentShare.resolvedPath.equals(currentShare.rootPath);
		return rootPos;
	}
	
	/**
	 * A null item with start 0 re-lists the current folder from scratch, while a null item with a
	 * later start keeps curChilds and fetches the next page. A non-null item must have flags 32
	 * and a non-zero size. The recursive argument only adds the 200 ms wait, and item.hidden
	 * becomes the loader's recursive flag.
	 */
	public boolean enterEntry(AppConstants.FileItem item,int start,int count,boolean recursive){		
		if(currentShare==null)
			return false;
		if(item==null){
			if(start==0){
				currentShare.refreshPaths();
				synchronized (listLock) {
					this.curChilds=null;
				}
			}
		}else{			
			if(item.flags !=32)
				return false;
			if(item.size == 0)
				return false;			
			// Example: subPath "" plus name "Music/" gives "/Music/", and the next step trims it
			// to "/Music"; curP>1 keeps a bare "/" intact.
			currentShare.subPath+="/"+item.name;
			int curP=currentShare.subPath.lastIndexOf('/');
			if(curP>1 && curP==currentShare.subPath.length()-1)
				currentShare.subPath=currentShare.subPath.substring(0,curP);
			// Keeps resolvedPath ending in exactly one slash, which is what ShareListLoader relies on
			// when it appends child names.
			if(currentShare.resolvedPath.lastIndexOf('/')==currentShare.resolvedPath.length()-1)
				currentShare.resolvedPath+=item.name;
			else
				currentShare.resolvedPath+="/"+item.name;
			if(currentShare.resolvedPath.lastIndexOf('/')!=currentShare.resolvedPath.length()-1)
				currentShare.resolvedPath+="/";			
			synchronized (listLock) {
				curChilds=null;
			}
		}		
		return startFetch(
				start,count,
				recursive,
				item==null?false:item.hidden);
	}
	
	/**
	 * Bumping searchId under searchLock makes older scan threads stop, and pendingCount restarts
	 * at zero; an empty address scans every eligible interface.
	 */
	public void startSearch(String ipToBeSearched){
		synchronized (searchLock) {
			CifsBrowser.searchId+=1;
			pendingCount=0;
			new Thread(new LocalNetworkScanner(CifsBrowser.searchId,new String(ipToBeSearched))).start();
		}
	}
		
	/**
	 * Credentials are stored only on type 4 entries, the kind addShare creates, and openShare
	 * reads them from the static currentShare.
	 */
	public void setCurrentShare(AppConstants.ListEntry item,String ux,String px){
		currentShare=item;
		if(item!=null && item.type==4){
			item.user=ux;
			item.password=px;
			item.refreshPaths();
		}
	}
	
	/**
	 * A repeat call only swaps the handler and context without a new scan; the share table is
	 * cleared only before the first search ever run (searchId 0).
	 */
	public void init(Context ctx,Handler h){
		synchronized (handlerLock) {
			if(handler!=null){
				handler=h;
				CifsBrowser.appContext=ctx;
				Log.i(AppConstants.TAG,"CIFS already Initialized\n");
				return;
			}
			if(searchId == 0)
				clearShares();
			handler=h;
			CifsBrowser.appContext=ctx;
			startSearch("");
		}
		Log.i(AppConstants.TAG,"CIFS Init done\n");
	}
	
	/**
	 * Running threads keep working, but nothing is posted once the handler is null.
	 */
	public void destroy(){
		synchronized (handlerLock) {
			handler=null;
		}
		Log.i(AppConstants.TAG,"CIFS Destroy done\n");
	}
	
	/**
	 * Moves resolvedPath to its parent. When a queued result is available it is replayed under a new
	 * serial without hitting the network; otherwise the parent is listed again. Returns false at
	 * the root.
	 */
	public boolean goUp(int start,int count,boolean recursive){
		if (currentShare == null)
			return false;
		// The serial is bumped even when the call then returns false at the root.
		AppConstants.listSerial += 1;		
		if (isRootShare())
			return false;		
		int curP=currentShare.subPath.lastIndexOf('/');
		if(curP>=0)
			currentShare.subPath=currentShare.subPath.substring(0,curP);
		curP=currentShare.resolvedPath.lastIndexOf('/');
		// resolvedPath ends in '/', so the search for the parent's separator is repeated on the path
		// with the trailing separator removed.
		if(curP>0 && curP==currentShare.resolvedPath.length()-1)
			curP=currentShare.resolvedPath.substring(0,curP-1).lastIndexOf('/');
		if(curP>0 && curP<currentShare.resolvedPath.length()-1){
			currentShare.resolvedPath=currentShare.resolvedPath.substring(0,curP+1);			
			synchronized (handlerLock) {
				if(handler!=null){
					// A queued listing is replayed under the new serial, and its saved entries are
					// put back into curChilds so later pages come from them instead of the
					// network.
					AppConstants.ListResult rst=pollResult();
					if(rst!=null){
						AppConstants.ListResult rst2=new AppConstants().new ListResult(
								AppConstants.listSerial,
								0, rst.items.size(),rst.sortOrder,
								rst.items
							);
						rst2.path=rst.path;
						synchronized (listLock) {
							curChilds=(SmbFile [])rst.extra;
						}
						Message m = Message.obtain();
						m.obj = rst2;
						m.what = 8195;
						handler.sendMessageDelayed(m, 100);
					}else{
						synchronized (listLock) {
							curChilds=null;
						}
						return startFetch(start,count,recursive,false);
					}
					return true;
				}
			}
			// Without a handler the parent is listed again anyway.
			synchronized (listLock) {
				curChilds=null;
			}
			return startFetch(start,count,recursive,false);
		}
		return false;
	}
	
	public void addShare(String desc,String host,int mounts,boolean privRes){
		if(host==null || host.length()==0)
			return;
		synchronized (shareTableLock) {
			if(shares==null)
				shares=new TreeMap();			
			AppConstants.ListEntry item =
				(AppConstants.ListEntry) shares.get(host);
			if(item==null){
				item = new AppConstants().new ListEntry(
						4,
						1,
						desc, host, "", privRes,  null,
						"","");
				item.totalBytes=mounts;
				shares.put(host, item);
				Log.i(AppConstants.TAG,"CIFS found: "+host+","+desc+","+privRes);
			}else{
				if(desc!=null && desc.length()>0)
					item.name=desc;
				item.readOnly=privRes;
				item.totalBytes=mounts;
			}			
			synchronized (handlerLock) {
				if(handler!=null){
					@SuppressWarnings("unchecked")
					TreeMap curShares = (TreeMap) shares.clone();
					Message m = Message.obtain();
					m.obj = curShares;
					m.what = 8193;
					handler.sendMessage(m);
				}
			}
		}
	}
	
	/**
	 * Probes the single address ip in hint mode, outside pendingCount, and only while a handler is
	 * set; an address that cannot be parsed is ignored.
	 */
	public void probeHost(String ip){
		if(handler!=null){
			try{
				int lastDotPos=ip.lastIndexOf('.')+1;
				String tIp=ip.substring(0,lastDotPos);
				int s=Integer.parseInt(ip.substring(lastDotPos));			
				new Thread(new HostRangeSearcher(CifsBrowser.searchId,new String(tIp),s,s+1,true)).start();
				AppConstants.sleep(200);
			}catch(Throwable th){				
			}
		}
	}	
	
	/**
	 * Returns null when nothing is queued, since removeFirst throws on an empty list.
	 */
	public AppConstants.ListResult pollResult(){
		AppConstants.ListResult res=null;
		try{
			res=(AppConstants.ListResult) curChildList.removeFirst();
		}catch(Exception e){
			res=null;
		}
		return res;
	}
	
	/**
	 * Stores a copy of the items with the current curChilds array so goUp can later restore both
	 * the view and its paging.
	 */
	public void queueResult(List fArray1,Integer totalCount1,String curP) {
		AppConstants.ListResult tItem=new AppConstants().new ListResult(
				AppConstants.copyList(fArray1),
				new Integer(totalCount1.intValue()),
				new String(curP),curChilds
				);
		curChildList.addFirst(tItem);		 
	}
}
