/*
 * Lists media sources, lets the user browse the contents of one source page by page, and hands a
 * chosen item to playback. Two ListViews share the screen: mediaListView shows the sources and
 * serverListView shows the folder being browsed, and their visibility decides which screen is
 * active. Each navigation step calls localPlayer (entry type 2) or remotePlayer (entry type 4),
 * clears the browse lists and raises loadingCount. The Handler then refills serverItems from
 * ListResult messages, lowers the count and requests more pages while items remain. Playback
 * either goes through WaxPlayService, with a background PlaybackWaiter advancing to the next item,
 * or through an ACTION_VIEW intent.
 */
package com.evmenex.droidsender;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import com.evmenex.droidsender.delegate.AppConstants.FileItem;
import com.evmenex.droidsender.delegate.AppConstants.ListEntry;
import com.evmenex.droidsender.delegate.AppConstants.ListResult;
import com.evmenex.droidsender.delegate.AppConstants.PlayInfo;
import com.evmenex.droidsender.delegate.CifsBrowser;
import com.evmenex.droidsender.delegate.DlnaDelegate;
import com.evmenex.droidsender.delegate.FileIcons;
import com.evmenex.droidsender.delegate.ListSorter;
import com.evmenex.droidsender.delegate.MediaMeta;
import com.evmenex.ui.WaxPlayer;

import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import com.evmenex.droidsender.adapter.FileListAdapter;
import com.evmenex.droidsender.adapter.MediaListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.dialog.BaseDialog;

public class SenderActivity extends Activity implements OnClickListener
{
	/**
	 * The two lists are switched together, one set GONE and the other VISIBLE. Handlers test
	 * serverListView or mediaListView visibility to decide whether a late result or message still
	 * applies.
	 */
	private ListView 				serverListView;
	private ListView 				mediaListView;
	private FileListAdapter			serverAdapter;
	private MediaListAdapter		mediaAdapter;
	public ImageView	 			playButton;
	public TextView 	 			statusText;
	private SenderApplication		app;
	private BaseDialog				passwordDialog = null;
	private BaseDialog				addressDialog = null;

	/**
	 * Counts loads started by startLoadingAnimation and not yet closed by onLoadFinished. While it
	 * is above zero, paging from scroll or selection is skipped and the Back key is swallowed.
	 */
	private int						loadingCount = 0;
	/**
	 * pageItems collects every raw item received for the current listing. serverItems is the
	 * adapter's backing list: it is built through FileIcons.addVisibleItems and then sorted, and
	 * click positions index into it.
	 */
	private List 					pageItems = new ArrayList();
	private List 					serverItems = new ArrayList();
	/**
	 * visibleEntries is always rebuilt as fixedEntries, then loadedServers, then savedServers.
	 * Because of that order, index 0 is the fixed add-server entry, which the entry click listener
	 * turns into the address dialog.
	 */
	List							loadedServers = new ArrayList();
	List							savedServers = new ArrayList();
	List							visibleEntries = new ArrayList();
	List							fixedEntries = new ArrayList();
	public DlnaDelegate				localPlayer = null;
	public CifsBrowser				remotePlayer = null;

	/**
	 * Fresh copy of the last opened source. Its type chooses localPlayer (2) or remotePlayer (4)
	 * for every later open, page and up step.
	 */
	private ListEntry				selectedEntry = null;
	/**
	 * Name of the remote source being opened. It is the key into SenderApplication.userNames and
	 * passwords and forms part of the password dialog title.
	 */
	private String					selectedDevice = "";
	private String					statusMessage = "";

	private AnimationDrawable 		loadingAnimation = null;
	private Drawable 				loadingFrame = null;
	/**
	 * totalCount takes each ListResult's sortOrder, and loadedCount adds up the items received.
	 * For example, with totalCount 120 and 100 items loaded, loadMore asks for offset 100. Once
	 * loadedCount reaches 120, the next result is treated as a new listing and clears the lists
	 * first.
	 */
	private Integer					totalCount = new Integer(0);
	private int						loadedCount = 0;
	/**
	 * Incremented on every built-in playback. Each PlaybackWaiter captures the value and gives up
	 * as soon as it changes, so only the waiter for the newest item can advance the playlist.
	 */
	public static int				playCounter = 0;
	public static String			serverHost = "127.0.0.1";
	public static FileItem			nowPlaying = null;

	/**
	 * Created in onCreate with the no-argument constructor, so it runs on the main thread's
	 * Looper. It is also handed to the shared MediaMeta instance.
	 */
	public Handler					handler = null;
	/**
	 * Runs on its own thread after WaxPlayService.lpb. It polls lps every 100 ms in three phases
	 * and calls app.selectNext when the item ends.
	 */
	private class PlaybackWaiter implements Runnable
	{
		/**
		 * Starts at -1 and is set to WaxPlayService.playSession only once a status is seen. The
		 * later loops continue only while that session value is unchanged.
		 */
		int	state;

		public PlaybackWaiter() { this.state = -1; }

		@Override
		public void run()
		{
			// Snapshots the item and the counter. With no nowPlaying item the type defaults to 1,
			// which never triggers the timed advance below.
			FileItem item = nowPlaying;
			int type = (item != null)?item.flags:1;
			int cnt = playCounter;
			// First phase budget of 9000 ms: up to 90 polls of 100 ms until lps turns
			// non-negative.
			int res = 9000;
			// wait until the receiver reports a status for the new item
			do
			{
				AppConstants.sleep(100);
				res -= 100;
			} while((WaxPlayService.lps(serverHost)<0)&&(res>0)&&(cnt==playCounter)&&(!AppConstants.exiting));
			// Second phase waits up to startTimeout ms while lps keeps reporting 0 or 1, again
			// stopping early on a newer play or on exit.
			res = WaxPlayService.startTimeout;
			int status;
			do
			{
				AppConstants.sleep(100);
				res -= 100;
				status = WaxPlayService.lps(serverHost);
			} while(res>0&&cnt==playCounter&&(status==0||status==1)&&!AppConstants.exiting);
			// The session is recorded only when the last polled status was not 0; otherwise state
			// stays -1.
			if(status!=0) this.state = WaxPlayService.playSession;
			// Counts 100 ms ticks spent in the loop below.
			int pauseCount = 0;
			// Third phase keeps polling while lps reports 2 and both the session and the counter
			// are unchanged.
			while(this.state == WaxPlayService.playSession)
			{
				if(cnt!=playCounter||
					(WaxPlayService.lps(SenderActivity.serverHost)!=2)||
					(AppConstants.exiting)) break;
				AppConstants.sleep(100);
				pauseCount++;
				// For items whose flags are 8, after 130 ticks (13*10, about 13 seconds) the
				// waiter advances by itself instead of waiting for lps to change.
				if((this.state==WaxPlayService.playSession)&&(cnt==playCounter)
					&&(pauseCount>=(13*10))&&(type==8)
					&&(!AppConstants.exiting))
				{
					app.selectNext(true); return;
				}
			}
			// the item has finished on the receiver: move on to the next one
			if((this.state==WaxPlayService.playSession)&&(cnt==playCounter)
				&&(WaxPlayService.lps(SenderActivity.serverHost)==0)
				&&(WaxPlayer.getSessionState(SenderActivity.serverHost, 8)==0)
				&&(!AppConstants.exiting))
			{
				app.selectNext(true);
			}
		}
	}

	/**
	 * Selecting the last row, for example with the D-pad, requests the next page unless a load is
	 * already pending.
	 */
	private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView parent, View view, int position, long id)
		{
			if(loadingCount>0) return;
			if(position==(serverListView.getCount()-1))
			{
				loadMore(true);
			}
		}

		@Override
		public void onNothingSelected(AdapterView arg0) {}
	};

	/**
	 * position indexes serverItems, the list the adapter shows. Items with flags 32 are opened
	 * inside the current source; items with flags 1 are ignored; every other item is played.
	 */
	private OnItemClickListener serverItemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			FileItem item = (FileItem)serverItems.get(position);
			if(item.flags == 32)
			{
				if(selectedEntry.type == 2)
				{
					if(localPlayer.openItem(item, 0, AppConstants.pageSize, false))
					{
						// addResult receives pageItems and totalCount before the next lines reset
						// them, so it sees the listing being left. Resetting totalCount to 0 makes
						// the next ListResult start a fresh listing.
						localPlayer.addResult(pageItems, totalCount, item.name);
						totalCount = 0;
						pageItems.clear();
						serverItems.clear();
						serverAdapter.notifyDataSetChanged();
						statusMessage = DlnaDelegate.currentItem.subPath;
						statusText.setText(statusMessage);
						startLoadingAnimation();
						AppConstants.sleep(200);
					}
				}
				else if(selectedEntry.type == 4)
				{
					if(remotePlayer.enterEntry(item, 0, AppConstants.pageSize, false))
					{
						remotePlayer.queueResult(pageItems, totalCount, item.name);
						totalCount = 0;
						pageItems.clear();
						serverItems.clear();
						serverAdapter.notifyDataSetChanged();
						statusMessage = CifsBrowser.currentShare.subPath;
						statusText.setText(statusMessage);
						startLoadingAnimation();
						AppConstants.sleep(200);
					}
				}
			}
			else if(item.flags != 1)
			{
				// Playback is started first, then applyFilter is given the visible list together
				// with the played item.
				playLocalMedia(item, 0);
				SenderApplication.getInstance().applyFilter(serverItems, item);
			}
		}
	};

	/**
	 * Any scroll state change that leaves the last row visible requests the next page, unless a
	 * load is pending.
	 */
	private OnScrollListener scrollListener = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int state)
		{
			if(loadingCount>0) return;
			if(view.getLastVisiblePosition() == view.getCount()-1)
			{
				loadMore(true);
			}
		}

		@Override
		public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
	};

	/**
	 * Does nothing until a total is known and items remain. A null item continues the current
	 * folder from offset loadedCount. async only controls the 200 ms pause; the handler passes
	 * false when it chains pages.
	 */
	private void loadMore(boolean async)
	{
		if(totalCount>0&&loadedCount<totalCount)
		{
			if(selectedEntry.type==2)
			{
				if(localPlayer.openItem(null, loadedCount, AppConstants.pageSize, false))
				{
					startLoadingAnimation();
					if(async) AppConstants.sleep(200);
				}
			}
			else if(selectedEntry.type==4)
			{
				if(remotePlayer.enterEntry(null, loadedCount, AppConstants.pageSize, false))
				{
					startLoadingAnimation();
					if(async) AppConstants.sleep(200);
				}
			}
		}
	}

	/**
	 * Handles a click in the source list. Position 0 always opens the address dialog because
	 * visibleEntries starts with the single fixed entry.
	 */
	private OnItemClickListener entryClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			if(position==0)
			{
				showAddressDialog(); return;
			}
			ListEntry entry = (ListEntry)visibleEntries.get(position);
			// Copies every field of the clicked entry into a new ListEntry instead of keeping a
			// reference to the list element.
			selectedEntry = new AppConstants().new ListEntry(entry.type, entry.subType, entry.name, entry.host, entry.hostPath, entry.readOnly, entry.tag, entry.user, entry.password);
			if(selectedEntry.type == 2)
			{
				// Local source: sets it as current, opens offset 0, swaps to the browse list and
				// clears the old listing. The results arrive later through the handler.
				localPlayer.setCurrentItem(entry);
				if(localPlayer.openItem(null, 0, AppConstants.pageSize, false))
				{
					mediaListView.setVisibility(View.GONE);
					serverListView.setVisibility(View.VISIBLE);
					serverListView.requestFocus();
					totalCount = 0;
					pageItems.clear();
					serverItems.clear();
					serverAdapter.notifyDataSetChanged();
					statusMessage = DlnaDelegate.currentItem.subPath;
					statusText.setText(statusMessage);
					startLoadingAnimation();
					AppConstants.sleep(200);
				}
			}
			else if(selectedEntry.type == 4)
			{
				// Remote source: an entry with readOnly set needs a stored user name. With none
				// stored, the password dialog is shown and this method stops; the dialog's OK
				// button repeats the open. Other entries open with empty credentials.
				selectedDevice = new String(entry.name);
				if(entry.readOnly)
				{
					String user = SenderApplication.userNames.get(selectedDevice);
					String pwd = SenderApplication.passwords.get(selectedDevice);
					if((user!=null)&&(user.length()>0))
					{
						remotePlayer.setCurrentShare(entry, user, pwd);
					}
					else
					{
						showPasswordDialog(); return;
					}
				}
				else
				{
					remotePlayer.setCurrentShare(entry, "", "");
				}
				if(remotePlayer.enterEntry(null, 0, AppConstants.pageSize, false))
				{
					mediaListView.setVisibility(View.GONE);
					serverListView.setVisibility(View.VISIBLE);
					serverListView.requestFocus();
					totalCount = 0;
					pageItems.clear();
					serverItems.clear();
					serverAdapter.notifyDataSetChanged();
					statusMessage = CifsBrowser.currentShare.subPath;
					statusText.setText(statusMessage);
					startLoadingAnimation();
					AppConstants.sleep(200);
				}
			}
		}
	};

	/**
	 * The play button acts as "up". When goToParent or goUp returns false, the view returns to the
	 * source list and the button shows loading3 and is disabled.
	 */
	private OnClickListener playButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId()!=ViewIds.play)return;
			if(selectedEntry.type==2)
			{
				if(localPlayer.goToParent(0, AppConstants.pageSize, false))
				{
					totalCount = 0;
					pageItems.clear();
					serverItems.clear();
					serverAdapter.notifyDataSetChanged();
					statusMessage = DlnaDelegate.currentItem.subPath;
					statusText.setText(statusMessage);
					startLoadingAnimation();
					AppConstants.sleep(200);
				}
				else
				{
					serverListView.setVisibility(View.GONE);
					mediaListView.setVisibility(View.VISIBLE);
					mediaListView.requestFocus();
					playButton.setClickable(false);
					playButton.setImageResource(DrawableIds.loading3);
					statusMessage = "";
					statusText.setText(statusMessage);
				}
			}
			else if(selectedEntry.type==4)
			{
				if(remotePlayer.goUp(0, AppConstants.pageSize, false))
				{
					totalCount = 0;
					pageItems.clear();
					serverItems.clear();
					serverAdapter.notifyDataSetChanged();
					statusMessage = CifsBrowser.currentShare.subPath;
					statusText.setText(statusMessage);
					startLoadingAnimation();
					AppConstants.sleep(200);
				}
				else
				{
					serverListView.setVisibility(View.GONE);
					mediaListView.setVisibility(View.VISIBLE);
					mediaListView.requestFocus();
					playButton.setClickable(false);
					playButton.setImageResource(DrawableIds.loading3);
					statusMessage = "";
					statusText.setText(statusMessage);
				}
			}
		}
	};

	/**
	 * Any previous password dialog is closed first. getButton(-1) fetches the positive (OK)
	 * button, since DialogInterface.BUTTON_POSITIVE is -1; the key handlers move focus to it.
	 */
	public void showPasswordDialog()
	{
		if(null != passwordDialog)
		{
			passwordDialog.cancel(); passwordDialog.dismiss(); passwordDialog = null;
		}
		LayoutInflater inflater = LayoutInflater.from(SenderActivity.this);
		final View dialogView = inflater.inflate(LayoutIds.layout_passwd_dlg, null);
		final Button btn = (passwordDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8F,
					AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor,
					AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
					AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
					.setTitle(this.getString(StringIds.moutsmb)+selectedDevice)
					.setView(dialogView)
					.setPositiveButton(this.getString(StringIds.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The null check makes a second click, or a click after onPause
							// already closed the dialog, return without acting.
							if(null != passwordDialog)
							{
								passwordDialog.cancel(); passwordDialog.dismiss(); passwordDialog = null;
							} else return;
							String user = ((EditText)dialogView.findViewById(ViewIds.u_input)).getText().toString().trim();
							String pwd = ((EditText)dialogView.findViewById(ViewIds.p_input)).getText().toString().trim();
							// An empty user name just closes the dialog. Otherwise the credentials
							// are stored under selectedDevice and saved, and only savedServers is
							// searched for the entry to reopen.
							if(user.length()>0)
							{
								SenderApplication.userNames.put(selectedDevice, user);
								SenderApplication.passwords.put(selectedDevice, pwd);
								WaxPlayService.instance.SavePrefs();
								for(int i=0; i<savedServers.size(); i++)
								{
									ListEntry p = (ListEntry)savedServers.get(i);
									if(selectedDevice.equals(p.name))
									{
										remotePlayer.setCurrentShare((ListEntry)savedServers.get(i), user, pwd);
										// Same sequence as a first open from the entry list: swap
										// to the browse list, clear the old listing and start the
										// loading indicator.
										if(remotePlayer.enterEntry(null, 0, AppConstants.pageSize, false))
										{
											mediaListView.setVisibility(View.GONE);
											serverListView.setVisibility(View.VISIBLE);
											serverListView.requestFocus();
											totalCount = 0;
											pageItems.clear();
											serverItems.clear();
											serverAdapter.notifyDataSetChanged();
											statusMessage = CifsBrowser.currentShare.subPath;
											statusText.setText(statusMessage);
											startLoadingAnimation();
											AppConstants.sleep(200);
										}
										return;
									}
								}
							}
						}
				}).setNegativeButton(this.getString(StringIds.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								if(null != passwordDialog)
								{
									passwordDialog.cancel(); passwordDialog.dismiss(); passwordDialog = null;
								}
							}
				}).create(false)).getButton(-1);
		((EditText)dialogView.findViewById(ViewIds.u_input)).setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Focus cycle in the user field: Up goes to OK, while Down, Back or Escape go to
				// the password field. Returning true consumes the key so Back does not close the
				// dialog.
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
					(keyCode==KeyEvent.KEYCODE_DPAD_UP))
				{
					btn.requestFocus();
					return true;
				}
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
					((keyCode==KeyEvent.KEYCODE_BACK)||
					(keyCode==KeyEvent.KEYCODE_ESCAPE)||
					(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)))
				{
					((EditText)dialogView.findViewById(ViewIds.p_input)).requestFocus();
					return true;
				}
				return false;
			}
		});
		((EditText)dialogView.findViewById(ViewIds.p_input)).setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// In the password field, Down, Back or Escape go to OK and Up returns to the user
				// field.
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
					((keyCode==KeyEvent.KEYCODE_BACK)||
					(keyCode==KeyEvent.KEYCODE_ESCAPE)||
					(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)))
				{
					btn.requestFocus();
					return true;
				}
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
					(keyCode==KeyEvent.KEYCODE_DPAD_UP))
				{
					((EditText)dialogView.findViewById(ViewIds.u_input)).requestFocus();
					return true;
				}
				return false;
			}
		});
		passwordDialog.show();
		// After showing the dialog, fills in any stored user name, focuses the field and asks for
		// the soft keyboard. Failures are ignored.
		String user = SenderApplication.userNames.get(selectedDevice);
		try
		{
			final EditText editText = (EditText)dialogView.findViewById(ViewIds.u_input);
			if((user!=null)&&(user.length()>0))
			{
				editText.setText(user);
			}
			editText.requestFocus();
			InputMethodManager mImm = (InputMethodManager)editText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
			mImm.showSoftInput(editText, 0);
		}
		catch(Exception e)
		{;}
	}

	/**
	 * Address dialog: an OK click with a non-empty trimmed address passes it to addServerAddress,
	 * and the host is probed only if that returns true.
	 */
	public void showAddressDialog()
	{
		if(null != addressDialog)
		{
			addressDialog.cancel(); addressDialog.dismiss(); addressDialog = null;
		}
		LayoutInflater inflater = LayoutInflater.from(SenderActivity.this);
		final View dialogView = inflater.inflate(LayoutIds.layout_address_dlg, null);
		final Button btn = (addressDialog = new BaseDialog.Builder(this, AppConstants.dialogTheme, AppConstants.dialogLayout, 0.8F,
					AppConstants.dialogBackground, AppConstants.dialogTitleColor, AppConstants.dialogMessageColor,
					AppConstants.dialogButtonColor, AppConstants.dialogButtonFocusColor, AppConstants.dialogButtonBackground,
					AppConstants.dialogButtonFocusBackground, AppConstants.dialogDivider, ViewIds.message)
					.setTitle(this.getString(StringIds.mtitle))
					.setView(dialogView)
					.setPositiveButton(this.getString(StringIds.ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if(null != addressDialog)
							{
								addressDialog.cancel(); addressDialog.dismiss(); addressDialog = null;
							} else return;
							String address = ((EditText)dialogView.findViewById(ViewIds.a_input)).getText().toString().trim();
							if((address!=null)&&(address.length()>0))
							{
								if(WaxPlayService.instance.addServerAddress(address))
								{
									remotePlayer.probeHost(address);
								}
							}
						}
				}).setNegativeButton(this.getString(StringIds.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								if(null != addressDialog)
								{
									addressDialog.cancel(); addressDialog.dismiss(); addressDialog = null;
								}
							}
				}).create(false)).getButton(-1);
		((EditText)dialogView.findViewById(ViewIds.a_input)).setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Arrow keys, Back and Escape in the address field all jump to OK instead of
				// leaving the dialog.
				if((event.getAction()==KeyEvent.ACTION_DOWN)&&
					((keyCode==KeyEvent.KEYCODE_DPAD_UP)||
					(keyCode==KeyEvent.KEYCODE_DPAD_DOWN)||
					(keyCode==KeyEvent.KEYCODE_BACK)||
					(keyCode==KeyEvent.KEYCODE_ESCAPE)))
				{
					btn.requestFocus();
					return true;
				}
				return false;
			}
		});
		addressDialog.show();
		try
		{
			final EditText editText = (EditText)dialogView.findViewById(ViewIds.a_input);
			editText.requestFocus();
			InputMethodManager mImm = (InputMethodManager)editText.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
			mImm.showSoftInput(editText, 0);
		}
		catch(Exception e)
		{;}
	}

	/**
	 * Increments on every call but only restarts the animation for the first load, or when it is
	 * not running. Each call must be matched by one onLoadFinished.
	 */
	public void startLoadingAnimation()
	{
		loadingCount++;
		if((loadingCount>1)&&(loadingAnimation.isRunning())) return;
		playButton.setImageDrawable(loadingAnimation);
		playButton.setClickable(false);
		loadingAnimation.start();
	}

	/**
	 * Extra calls, such as for discarded results, leave the count at zero instead of making it
	 * negative.
	 */
	public void onLoadFinished()
	{
		if(loadingCount<=0) return;
		if(loadingCount>0)loadingCount--;
		updateLoadingIndicator();
	}

	/**
	 * Chooses one of three looks. Exiting or pending loads show the animation. A visible or not
	 * yet created source list shows a disabled loading3. Otherwise the clickable play icon
	 * appears. Example: browse list shown, loadingCount falls from 1 to 0, so state is 3.
	 */
	public void updateLoadingIndicator()
	{
		int state = 0;
		if(AppConstants.exiting)
		{
			state = 2;
		}
		else if((mediaListView == null)||(mediaListView.getVisibility()==View.VISIBLE))
		{
			state = 1;
		}
		else
		{
			if(loadingCount>0)
			{
				state = 2;
			}
			else
			{
				state = 3;
			}
		}

		// Stop is always attempted, and any exception is ignored, including the first call in
		// onCreate before loadingAnimation exists.
		try { loadingAnimation.stop(); } catch(Exception e) { }
		if(state == 1)
		{
			playButton.setClickable(false);
			playButton.setImageResource(DrawableIds.loading3);
		}
		else if(state == 2)
		{
			playButton.setImageDrawable(loadingAnimation);
			playButton.setClickable(false);
			loadingAnimation.start();
		}
		else if(state == 3)
		{
			playButton.setClickable(true);
			playButton.setImageResource(DrawableIds.ic_menu_play);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration cf)
	{
		super.onConfigurationChanged(cf);
		// Recomputes the side margins for the new orientation.
		adjustLayoutMargins(false);
	}

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		// requestWindowFeature has to run before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.main);
		adjustLayoutMargins(false);
        if(handler == null)
        {
			handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// While exiting, every message is left to default handling and otherwise
					// ignored.
					if(AppConstants.exiting)
					{
						super.handleMessage(msg); return;
					}
					switch(msg.what)
					{
					// Carries a ListResult. It is applied only if its type matches
					// AppConstants.listSerial and the browse list is visible; otherwise only the
					// pending-load count drops.
					case 8195:
						{
							ListResult result = (ListResult) msg.obj;
							if(result.type!=AppConstants.listSerial||(serverListView.getVisibility()!=View.VISIBLE))
							{
								onLoadFinished(); break;
							}
							List items = result.items;
							// A zero total or a fully loaded listing means this result begins a
							// new listing, so the old items and count are cleared.
							if((totalCount==0)||(loadedCount==totalCount))
							{
								serverItems.clear();
								pageItems.clear();
								loadedCount = 0;
							}
							totalCount = result.sortOrder;
							boolean more = false;
							if((items!=null)&&(items.size()>0))
							{
								loadedCount += items.size();
								pageItems.addAll(items);
								// New items pass through addVisibleItems and the whole list is
								// re-sorted with mode 1 on each page, so rows already shown can
								// move.
								FileIcons.addVisibleItems(serverItems, items);
								ListSorter.sortItems(serverItems, 1);
								// Tops up short pages. Example: if pageSize were 50 and 50 raw
								// items gave 30 visible rows while loadedCount 50 is below
								// totalCount 200, the next page is requested at once.
								if((serverItems.size()<AppConstants.pageSize)
									&&(loadedCount<totalCount))
								{
									more = true;
								}
								// Posts the path back as message 16385 and hides the list with
								// INVISIBLE. The post is queued behind this notifyDataSetChanged,
								// so the row is selected in the refreshed list.
								if(result.path!=null)
								{
									Message mm = Message.obtain(); mm.what = 16385; mm.obj = result.path;
									SenderActivity.this.handler.sendMessage(mm);
									serverListView.setVisibility(View.INVISIBLE);
								}
								serverAdapter.notifyDataSetChanged();
							}
							// The current load is closed before loadMore opens the next one, so
							// loadingCount stays balanced.
							onLoadFinished();
							if(more)
							{
								loadMore(false);
							}
							break;
						}
					// Same processing as 8195, but the result must match
					// AppConstants.requestCounter.
					case 4100:
						{
							ListResult result = (ListResult) msg.obj;
							if(result.type!=AppConstants.requestCounter||(serverListView.getVisibility()!=View.VISIBLE))
							{
								onLoadFinished(); break;
							}
							List items = result.items;
							if((totalCount==0)||(loadedCount==totalCount))
							{
								serverItems.clear();
								pageItems.clear();
								loadedCount = 0;
							}
							totalCount = result.sortOrder;
							boolean more = false;
							if((items!=null)&&(items.size()>0))
							{
								loadedCount += items.size();
								pageItems.addAll(items);
								FileIcons.addVisibleItems(serverItems, items);
								ListSorter.sortItems(serverItems, 1);
								if((serverItems.size()<AppConstants.pageSize)
									&&(loadedCount<totalCount))
								{
									more = true;
								}
								if(result.path!=null)
								{
									Message mm = Message.obtain(); mm.what = 16385; mm.obj = result.path;
									SenderActivity.this.handler.sendMessage(mm);
									serverListView.setVisibility(View.INVISIBLE);
								}
								serverAdapter.notifyDataSetChanged();
							}
							onLoadFinished();
							if(more)
							{
								loadMore(false);
							}
							break;
						}
					// Carries a new device list that replaces loadedServers, then rebuilds
					// visibleEntries in the fixed, loaded, saved order.
					case 4097:
						{
							loadedServers.clear();
							List devices = (List)msg.obj;
							if((devices!=null)&&(devices.size()>0))
							{
								loadedServers.addAll(devices);
							}
							visibleEntries.clear();
							visibleEntries.addAll(fixedEntries);
							visibleEntries.addAll(loadedServers);
							visibleEntries.addAll(savedServers);
							mediaAdapter.notifyDataSetChanged();
							if(visibleEntries.size()==0)
							{
								serverListView.setVisibility(View.GONE);
								mediaListView.setVisibility(View.VISIBLE);
								break;
							}
							// When the source list is on screen, it is raised and refocused so it
							// keeps focus after the refresh.
							if(mediaListView.getVisibility()==View.VISIBLE)
							{
								mediaListView.bringToFront();
								mediaListView.requestFocus();
							}
							break;
						}
					case 24579:
						{
							// Redraws the browse list only while it is visible.
							if(serverListView.getVisibility()!=View.VISIBLE)break;
							serverAdapter.notifyDataSetChanged();
							break;
						}
					case 16385:
						{
							// Ignored once the user is back on the source list. Otherwise selects
							// the first row with flags 32 whose name equals the posted path, then
							// shows and focuses the list again.
							if(mediaListView.getVisibility()==View.VISIBLE)break;
							FileItem item;
							for(int i=0; i<serverItems.size(); i++)
							{
								item = (FileItem) serverItems.get(i);
								if((item.flags==32)&&
									(item.name.equals(msg.obj)))
								{
									serverListView.setSelection(i);
									break;
								}
							}
							serverListView.setVisibility(View.VISIBLE);
							serverListView.requestFocus();
							break;
						}
					case 8196:
						{
							// Carries a device name. Any stored password for it is blanked, the
							// view returns to the source list and the password dialog opens for
							// new input.
							String device = (String)msg.obj;
							onLoadFinished();
							if(SenderApplication.passwords.get(device)!=null)
							{
								SenderApplication.passwords.put(device, "");
							}
							serverListView.setVisibility(View.GONE);
							mediaListView.setVisibility(View.VISIBLE);
							mediaListView.requestFocus();
							playButton.setClickable(false);
							playButton.setImageResource(DrawableIds.loading3);
							statusMessage = "";
							statusText.setText(statusMessage);
							showPasswordDialog();
							break;
						}
					case 8193:
						{
							// Reloads savedServers from app.getServiceList and rebuilds the source
							// list the same way as 4097.
							savedServers.clear();
							List servers = app.getServiceList();
							if((servers!=null)&&(servers.size()>0))
							{
								savedServers.addAll(servers);
							}
							visibleEntries.clear();
							visibleEntries.addAll(fixedEntries);
							visibleEntries.addAll(loadedServers);
							visibleEntries.addAll(savedServers);
							mediaAdapter.notifyDataSetChanged();
							if(visibleEntries.size()==0)
							{
								serverListView.setVisibility(View.GONE);
								mediaListView.setVisibility(View.VISIBLE);
								break;
							}
							if(mediaListView.getVisibility()==View.VISIBLE)
							{
								mediaListView.bringToFront();
								mediaListView.requestFocus();
							}
							break;
						}
					default:
						break;
					}
				}
			};
		}
		// MediaMeta is created once, using the application context, and kept in AppConstants; each
		// new activity points its three handlers at its own handler.
		SenderApplication.activity = this;
		if(AppConstants.mediaMeta==null)
			AppConstants.mediaMeta = new MediaMeta(getApplicationContext());
		AppConstants.mediaMeta.setThumbHandler(handler);
		AppConstants.mediaMeta.setFrameHandler(handler);
		AppConstants.mediaMeta.setMetaHandler(handler);
		playButton = (ImageView) findViewById(ViewIds.play);
		playButton.setClickable(false);
		playButton.setOnClickListener(playButtonClickListener);
		updateLoadingIndicator();
		statusText = (TextView) findViewById(ViewIds.status);
		statusMessage = "";
		statusText.setText(statusMessage);

		//get the loadingAnimation
		loadingAnimation = new AnimationDrawable();
		// Builds a looping animation from the drawables named loading1 to loading6, each shown for
		// 200 ms.
		for (int i = 1; i <= 6; i++)
		{
			int id = this.getResources().getIdentifier("loading" + i, "drawable", this.getPackageName());
			loadingFrame = this.getResources().getDrawable(id);
			loadingAnimation.addFrame(loadingFrame,200);
		}
		loadingAnimation.setOneShot(false);
		loadingAnimation.start();
		AppConstants.sleep(200);
		loadingAnimation.stop();

		//get the localPlayer
		app = SenderApplication.getInstance();
		localPlayer = app.getDisplayHelper(this);
		remotePlayer = app.getPlaybackHelper(this);

		//create serverListView & Adapter
		serverListView = (ListView) findViewById(ViewIds.serverlist);
		// The browse list starts GONE and the source list starts visible and focused.
		serverAdapter = new FileListAdapter(this, serverItems, Color.YELLOW);
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemClickListener(serverItemClickListener);
		serverListView.setOnItemSelectedListener(itemSelectedListener);
		serverListView.setOnScrollListener(scrollListener);
		serverListView.setVisibility(View.GONE);
		serverListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		//create mediaListView & Adapter
		mediaAdapter = new MediaListAdapter(this, visibleEntries, Color.YELLOW);
		mediaListView = (ListView) findViewById(ViewIds.medialist);
		mediaListView.setAdapter(mediaAdapter);
		mediaListView.setOnItemClickListener(entryClickListener);
		mediaListView.setVisibility(View.VISIBLE);
		mediaListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mediaListView.bringToFront();
		mediaListView.requestFocus();

		//init entries
		fixedEntries.add(new AppConstants().new ListEntry(4, 1, getString(StringIds.add_server), "", "", false, null, "", ""));

		//init lists
		visibleEntries.clear();
		loadedServers.clear();
		savedServers.clear();
		pageItems.clear();
		serverItems.clear();
		loadedServers.addAll(app.getDeviceList());
		savedServers.addAll(app.getServiceList());
		visibleEntries.addAll(fixedEntries);
		visibleEntries.addAll(loadedServers);
		visibleEntries.addAll(savedServers);
		mediaAdapter.notifyDataSetChanged();

		Log.i(AppConstants.TAG, "DMS/NAS onCreate()");
    }

    @Override
	protected void onDestroy()
    {
		// Detaches the MediaMeta handlers only when this instance is still the registered
		// activity.
		if((AppConstants.mediaMeta!=null)&&(SenderApplication.activity==this))
		{
			AppConstants.mediaMeta.setThumbHandler(null);
			AppConstants.mediaMeta.setFrameHandler(null);
			AppConstants.mediaMeta.setMetaHandler(null);
		}
		SenderApplication.activity = null;
    	super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back or Escape is swallowed while exiting or loading. A clickable play button means the
		// browse list is shown, so Back goes up one level. On the source list it finishes with a
		// fade.
		if(((keyCode==KeyEvent.KEYCODE_BACK)||
			(keyCode==KeyEvent.KEYCODE_ESCAPE)))
		{
			if(AppConstants.exiting) { return true; }
			if(loadingCount>0) { return true; }
			if(playButton.isClickable())
			{
				playButton.performClick();
				return true;
			}
			if(mediaListView.getVisibility()==View.VISIBLE)
			{
				finish(); overridePendingTransition(0, android.R.anim.fade_out);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onPause()
    {
		// Closes and nulls both dialogs, so a late OK click returns early.
		if(null != passwordDialog)
		{
			passwordDialog.cancel(); passwordDialog.dismiss(); passwordDialog = null;
		}

		if(null != addressDialog)
		{
			addressDialog.cancel(); addressDialog.dismiss(); addressDialog = null;
		}

		Log.i(AppConstants.TAG, "DMS/NAS onPause()");
		super.onPause();
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		// An exit in progress finishes the activity right away; otherwise the play button look is
		// refreshed.
		if(AppConstants.exiting)
		{
			finish(); overridePendingTransition(0, android.R.anim.fade_out); return;
		}
		updateLoadingIndicator();
	}

	@Override
	public void onClick(View arg0)
	{
		;
	}

	/**
	 * In landscape, both layers get side margins of |screenWidth - screenHeight| / 4; for example
	 * 1920x1080 gives 840/4 = 210 px per side. In portrait the margins are 0. Any failure is
	 * ignored.
	 */
	public void adjustLayoutMargins(boolean manual)
	{
		try
		{
			int adj = 0;
			if(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
			{
				adj = Math.abs(WaxPlayService.screenWidth-WaxPlayService.screenHeight)/4;
			}
			RelativeLayout header = (RelativeLayout)findViewById(ViewIds.frontlayer);
			final RelativeLayout body = (RelativeLayout)findViewById(ViewIds.backlayer);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)header.getLayoutParams();
			params.setMargins(adj, 0, adj, 0); header.setLayoutParams(params);
			params = (RelativeLayout.LayoutParams)body.getLayoutParams();
			params.setMargins(adj, 0, adj, 0); body.setLayoutParams(params);
		}
		catch(Exception e)
		{;}
	}

	public void playLocalMedia(FileItem selectedItem, int flags)
	{
		// Returns silently on a null item, when there is no localPlayer, or when no stream info
		// can be built.
		if(selectedItem == null) return;
		if(localPlayer == null) return;
		PlayInfo info = localPlayer.buildStreamInfo(selectedItem, true);
		if(info == null) return;
		Log.i(AppConstants.TAG, "LocalPlay: "+info.url+"\n");
		if(WaxPlayService.useBuiltinPlayer)
		{
			String path = info.url;
			// Maps item flags to the lpb type argument: 8 gives 3, 4 gives 2, 16 gives 9, and
			// anything else gives 1.
			int cast = 1;
			if(selectedItem.flags==8)
			{
				cast = 3;
			}
			else if(selectedItem.flags==4)
			{
				cast = 2;
			}
			else if(selectedItem.flags==16)
			{
				cast = 9;
			}
			// The counter is incremented before lpb, so any older waiter stops at its next poll.
			// No waiter is started for flags 16.
			SenderActivity.nowPlaying = selectedItem.copyItem();
			SenderActivity.playCounter++;
			WaxPlayService.lpb(SenderActivity.serverHost, path, cast, selectedItem.name);
			if(selectedItem.flags!=16)
			{
				PlaybackWaiter waiter = new PlaybackWaiter();
				Thread thread = new Thread(waiter);
				thread.start();
			}
		}
		else
		{
			try
			{
				String path = info.url;
				String mimeType = info.mimeType;
				// Without the built-in player, the stream URL and MIME type are sent in an
				// ACTION_VIEW intent. Exceptions are ignored.
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(path), mimeType);
				AppConstants.startActivitySafely(this, intent);
			}
			catch(Exception e)
			{;}
		}
	}
}
