/*
 * Application that holds the sender's shared state in static and instance fields and creates two
 * helpers lazily, each started on messageHandler. messageHandler receives numbered messages: it
 * rebuilds and sorts the device and service lists, forwards copies to the current SenderActivity's
 * handler, refreshes the settings screen and moves or toggles a cursor overlay. applyFilter builds
 * a playlist of matching items under lock, and selectNext walks it with wrap-around, asking the
 * activity to play each item.
 */
package com.evmenex.droidsender;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.airplayer2.R;
import com.evmenex.droidsender.delegate.CifsBrowser;
import com.evmenex.droidsender.delegate.DlnaDelegate;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.FileIcons;
import com.evmenex.droidsender.delegate.IconResolver;
import com.evmenex.droidsender.delegate.ListSorter;
import com.evmenex.ui.WaxPlayerSetting2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import overlay.CursorOverlay;
import startup.StartupHook;

public class SenderApplication extends Application {

	public static Context appContext=null;
	/**
	 * current activity, receives the messages forwarded by the handler below.
	 */
    public static SenderActivity activity;
	/**
	 * Addresses that getPlaybackHelper probes once, when it first creates the helper; entries
	 * added later are not probed there.
	 */
	public static ArrayList<String> pendingItems=new ArrayList<String>();
	public static HashMap<String,String> userNames = new HashMap<String,String>();
	public static HashMap<String,String> passwords = new HashMap<String,String>();
	private static SenderApplication instance;
	public static SenderApplication getInstance(){
		return instance;
	}
	DlnaDelegate displayHelper=null;
	CifsBrowser playbackHelper=null;
	/**
	 * Counts 8197 messages; the first one only increments it and forwards nothing.
	 */
	private int pendingMessages = 0;
	List deviceList=new ArrayList();
	List serviceList=new ArrayList();
	List filteredItems=new ArrayList();
	/**
	 * Positions in filteredItems, read and written only under lock; startIndex marks where cycling
	 * stops.
	 */
	private int currentIndex=0,startIndex=0;
	private Object lock=new Object();
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try{
			StartupHook.install(this);
		}catch(Throwable t){

		}
	}
	/**
	 * Keeps only items whose flags is 8, 4 or 2 and sets both indices to the position of inf.
	 * Example: items x (flags 1), a (8), b (4) with inf b give filteredItems [a, b] and startIndex
	 * = currentIndex = 1.
	 */
	public void applyFilter(List fileList,final AppConstants.FileItem inf){
		synchronized(lock){
			filteredItems.clear();
			// A null list leaves the playlist empty and both indices unchanged.
			if(fileList==null) return;
			for(Iterator iter=fileList.iterator();iter.hasNext();){
				AppConstants.FileItem item=(AppConstants.FileItem)iter.next();
				if(item.flags!=8&&
						item.flags!=4&&
								item.flags!=2) continue;
				filteredItems.add(item);
			}
			startIndex=currentIndex=filteredItems.indexOf(inf);
			// A pick that is not among them starts no playlist, so selectNext cannot cycle for ever.
			if(startIndex<0) filteredItems.clear();
		}
	}
	/**
	 * Remembers the latest non-null context; the helper is created only once a non-null context
	 * has been given, and is then started on messageHandler.
	 */
	public synchronized DlnaDelegate getDisplayHelper(Context context) {
		if (context != null){
			appContext = context;
		}
		if (displayHelper == null && context != null) {
			displayHelper = new DlnaDelegate();
			displayHelper.init(this, messageHandler);
		}
		return displayHelper;
	}
	public List getDeviceList(){
		return this.deviceList;
	}
	public List getServiceList(){
		return this.serviceList;
	}
	/**
	 * Unlike getDisplayHelper, the helper is created even when context is null. Once started on
	 * messageHandler it probes each saved SMB address.
	 */
	public synchronized CifsBrowser getPlaybackHelper(Context context){
		if(context!=null)
			appContext=context;
		if(playbackHelper==null){
			playbackHelper=new CifsBrowser();
			playbackHelper.init(this, messageHandler);
			for(String ip : pendingItems)
				playbackHelper.probeHost(ip);
		}
		return playbackHelper;
	}
	/**
	 * Advances with wrap-around and asks the activity to play the item at position 0 while still
	 * holding lock. Example: three items with startIndex 1 play indices 2 and then 0; the next
	 * call reaches 1, and with cycle true it returns false without playing. Returns true even when
	 * no activity is set.
	 */
	public boolean selectNext(boolean cycle){
		AppConstants.FileItem item=null;
		synchronized(lock){
			if(filteredItems.size()==0) return false;
			currentIndex++;
			if(currentIndex>filteredItems.size()-1)
				currentIndex=0;
			if(currentIndex==startIndex&&cycle) return false;
			item=(AppConstants.FileItem)filteredItems.get(currentIndex);
			if(activity!=null)
				activity.playLocalMedia(item, 0);
		}
		return true;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance=this;
		// The cursor messages may come before any screen hands its context in.
		appContext=this;
		// Rows of the sender's lists and their icons; position 2 is shown for video, 3 for audio.
		FileIcons.setViewIds(R.layout.sender_file_item, R.id.file_icon, R.id.file_name,
				R.id.file_size, R.id.file_info, R.id.file_date);
		FileIcons.setIconIds(R.drawable.icon_file, R.drawable.icon_video, R.drawable.icon_audio,
				R.drawable.icon_image, R.drawable.icon_folder, R.drawable.icon_folder_locked,
				R.drawable.icon_root, R.drawable.icon_server, R.drawable.icon_playlist,
				R.drawable.icon_unknown, R.drawable.icon_link);
		IconResolver.setDimensions(R.layout.sender_media_item, R.id.media_thumb, R.id.media_name,
				R.id.media_size, R.id.media_subtitle, R.id.media_path);
		IconResolver.setIconIds(R.drawable.icon_file, R.drawable.icon_video, R.drawable.icon_audio,
				R.drawable.icon_image, R.drawable.icon_folder, R.drawable.icon_folder_locked,
				R.drawable.icon_root, R.drawable.icon_server, R.drawable.icon_document,
				R.drawable.icon_back, R.drawable.icon_home);
	}

	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the Application, so
	 * every case below runs on that one thread.
	 */
	public Handler messageHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// While the app is exiting every message is ignored.
			if(AppConstants.exiting){
				super.handleMessage(msg);
				return;
			}
			switch(msg.what){
			// A copy is sent because the incoming Message is recycled once this method returns.
			case 8195:
			case 8196:
				if(activity!=null&&activity.handler!=null){
					Message newMessage=new Message();
					newMessage.copyFrom(msg);
					activity.handler.sendMessage(newMessage);
					return;
				}
				// With no activity or handler, the message is dropped.
				break;
			case 8197:
				// Example: the first 8197 finds pendingMessages at 0, sends nothing and sets it to
				// 1; every later one sends 8193 to the activity.
				if(activity!= null&&activity.handler!= null&&pendingMessages>0){
					activity.handler.sendEmptyMessage(8193);
				}
				pendingMessages++;
				return;
			case 8198:
				// Restarts the helper's search with an empty string; without a helper the message
				// is dropped.
				if(playbackHelper!=null){
					playbackHelper.startSearch("");
					return;
				}
				break;
			case 8193:
				// msg.obj must be a TreeMap of ListEntry values; they are added in key order and
				// then sorted by name. A null or empty map leaves serviceList empty, but the
				// activity and the settings screen are still notified.
				TreeMap services=(TreeMap)msg.obj;
				serviceList.clear();
				int serviceCount = services != null ? services.size():0;
				if(services!=null&&serviceCount>0){
					for(Iterator iter=services.keySet().iterator();iter.hasNext();){
						String key=(String)iter.next();
						AppConstants.ListEntry entry=(AppConstants.ListEntry)services.get(key);
						serviceList.add(entry);
					}
					ListSorter.sortByName(serviceList);
				}
				if(activity!= null&&activity.handler!= null){
					activity.handler.sendEmptyMessage(8193);
				}
				// A non-null settingActivity is cast to WaxPlayerSetting2 before its views are
				// refreshed.
				Context context = WaxPlayService.settingActivity;
				if(context != null)//refresh the views after getting devices/files
					((WaxPlayerSetting2)context).refreshViews(false);
				return;
			case 4100:
				if(activity!= null&&activity.handler!= null){
					Message newMessage=new Message();
					newMessage.copyFrom(msg);
					activity.handler.sendMessage(newMessage);
					return;
				}
				break;

			case 4097: // device branch
				
				 // The whole device list is replaced on each 4097 and then sorted by name.
				 deviceList.clear();
				List devices=(List)msg.obj;

				int deviceCount = devices != null ? devices.size():0;
				if (devices != null && deviceCount > 0) {
					deviceList.addAll(devices);
					ListSorter.sortByName(deviceList);
				}
				// The copy is made even when there is no activity to receive it.
				Message newMessage=new Message();
				newMessage.copyFrom(msg);
				if(activity!= null&&activity.handler!= null)
					activity.handler.sendMessage(newMessage);
				// Reuses the context variable declared in the 8193 case, which shares the switch's
				// scope.
				context = WaxPlayService.settingActivity;
				if(context != null)//refresh the views after getting devices/files
					((WaxPlayerSetting2)context).refreshViews(false);
				break;
			case 24598:
				// Moves the overlay to (arg1, arg2) only while the cursor is marked visible; any
				// exception is ignored.
				try{
					if(WaxPlayService.cursorVisible)
						CursorOverlay.moveTo(msg.arg1, msg.arg2);
				}catch(Exception e){
				}
				break;
			case 24600:
				try{
					// msg.obj is split on commas; only the first field is compared, in lower case,
					// against cursorshow and cursorhide, and any other command does nothing. A
					// null or non-String obj ends in the catch, which logs it.
					String[] sa = ((String)msg.obj).split(",");
					String command = sa[0];
					String param = "";
					if(sa.length > 1)
						param = sa[1];
					if(command.toLowerCase().equals("cursorshow")){
						// Uses appContext, which onCreate has already set, so the overlay can be
						// shown before any screen supplies a context.
						CursorOverlay.show(appContext, false);
						WaxPlayService.cursorVisible = true;
					}else if(command.toLowerCase().equals("cursorhide")){
						WaxPlayService.cursorVisible = false;
						CursorOverlay.hide();
					}
				}catch(Exception e){
					Log.i(AppConstants.TAG, "[CSVW]ex="+e.toString());
				}
				break;
			default:
				break;
			}
		}
		
	};
}
