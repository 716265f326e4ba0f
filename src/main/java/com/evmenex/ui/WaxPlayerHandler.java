/*
 * A Handler that runs UI work on a WaxPlayer, chosen by msg.what, and only while the player is
 * running. Messages 4 and 5 add and remove player slots under WaxPlayer.playerLock. Each removal
 * queues message 9, which closes playback once no slot is left. Message 13 reposts itself to keep
 * the orientation matching the video, and messages 10 and 11 keep a hold count that reapplies the
 * window flags when it falls to zero.
 */
package com.evmenex.ui;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.evmenex.airplaydmr.WaxPlayService;
import com.evmenex.droidsender.delegate.AppConstants;
import app.overlay.AppSettings;

class WaxPlayerHandler extends  Handler 
{
    final WaxPlayer player; 
	
	WaxPlayerHandler(WaxPlayer player)
	{
		this.player = player;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
    	// When the player is not running, messages are handed straight to super and ignored here.
    	if (player.isRunning)
    	{
	    	boolean isWait=false;
	    	switch(msg.what)
	        {
	    	    case 1:
	    	    	 player.updateControls(false);
			    	 break;    
	    	    case 3:
	    	    	 player.scheduleHide(1000);
	    	    	 break;
	            case 2:
			    	 player.refreshStatus();
	            	 break;
	            case 13:
	            	 // follow the video aspect when orientation is set to automatic
			    	 if (AppSettings.landscapeOrientation==3&&player.playerMode==1&&!player.isLocked("*", -1))
	    			 {
	    				 // Example: a 1920x1080 video sets target 2 (landscape) and a 720x1280
	    				 // video sets 1 (portrait). These values match Configuration's orientation
	    				 // constants, so an orientation is requested only when they differ.
	    				 int tmp0 = player.getVideoWidth("*");
	    			     int tmp1 = player.getVideoHeight("*"); 
	    			     if (tmp0>0&&tmp1>0)
	    			     {
	    			        player.targetOrientation = tmp0>tmp1?2:1;
				    		int ori=player.getResources().getConfiguration().orientation;
				    		if (player.targetOrientation!=ori)
				    		{
				    			if (player.targetOrientation==2) 
				    				player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				    			else if (player.targetOrientation==1)
				    				player.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    		}
	    			     }
				    	 // Repeats every 500 ms while the condition holds; the loop stops once the
				    	 // setting, mode or lock state changes.
				    	 player.uiHandler.sendEmptyMessageDelayed(13,500);
	    			 }
	            	 break;
	            case 4:{
	                 // tryLock does not block, so the work runs even when the lock is held
	                 // elsewhere; unlock is called only when the lock was acquired.
	                 isWait=WaxPlayer.playerLock.tryLock();
	                 try
	 	             {
	                	String urlName=(String)msg.obj;
	                	int sIndx=player.findPlayerSlot(1,-1,urlName);
	                	// Adds only to a valid slot, and only when pauseState is 0.
	                	if (sIndx>=0&&sIndx<player.players.length&&player.pauseState==0)
	                	{
   		                	  player.relayoutPlayers(); 
   		                	  FragmentTransaction rc=player.getSupportFragmentManager().beginTransaction();
   		                	  rc.add(player.playerContainerIds[sIndx],player.players[sIndx]);
   		                	  Log.i("_ADJNI_","MActivity ADD MPlayer["+(sIndx+1)+"] = "+player.playerContainerIds[sIndx]+","+player.players[sIndx]);
                   		      rc.commit();  
	                	}
 	                }catch (Exception e){}
	                catch (Throwable e){}
                	if (isWait) 
                		WaxPlayer.playerLock.unlock();
                	// The handler thread sleeps 50 after each add.
                	AppConstants.sleep(50);
	                break;}
	            case 5:{
	        	     isWait = WaxPlayer.playerLock.tryLock();
	 	             try
		             {
	            	    String  url=(String)msg.obj;
	            	    int dIndx = player.findPlayerSlot(-1,msg.arg1,url);
	 	        	    if (dIndx>=0&&dIndx<player.players.length)
	 	        	    {
	 	        		    FragmentManager rc=player.getSupportFragmentManager();
	 	        		    PlayerFragment dp=player.players[dIndx];
	 	        		    // The transaction runs only when busyState is 0, but the slot arrays
	 	        		    // are cleared either way.
	 	        		    if (dp!=null&&dp.busyState==0)
	 	        		    {
	 	        		       FragmentTransaction rc1=rc.beginTransaction();
		 	        		   rc1.remove(dp);
		 	        		   rc1.commitAllowingStateLoss();
		 	        		   Log.i("_ADJNI_","MActivity DEL MPlayer["+(dIndx+1)+"] = "+player.playerContainerIds[dIndx]+","+dp);
	 	        		    }
		 	        	    player.playerContainerIds[dIndx] = 0;
		 	        	    player.players[dIndx] = null;
		 	        	    player.relayoutPlayers();	 	        	     
	 	        	    }
	 	             } catch (Exception e){}
	 	             catch (Throwable e){}
	 	             // Queued even when the lookup failed, so message 9 always checks whether any
	 	             // slot is still occupied.
	 	             player.uiHandler.sendEmptyMessageDelayed(9,100);	 
                	 if (isWait) 
                		WaxPlayer.playerLock.unlock();
                	 AppConstants.sleep(50);
	            	 break;}
	            case 7:
			    	 // Messages 7 and 8 simulate D-pad left and right presses on the player.
			    	 player.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_LEFT));
	            	break;
	            case 8:
			    	 player.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT));
	            	break;
	            case 6: {
			    	boolean isWait1 = WaxPlayer.playerLock.tryLock();
	                try
					{
		    	        player.relayoutPlayers();
					}catch (Exception e) {}		            
			    	catch (Throwable e) {}	
                	if (isWait1) 
                		WaxPlayer.playerLock.unlock();
	    	    	 break;}
	            case 9: {
	    	    	int i=0;
					isWait = WaxPlayer.playerLock.tryLock();
	 	        	// When no slot is occupied, the loop ends with i equal to the array length.
	 	        	for (i=0;i<player.players.length;i++)
	 	        		if (player.players[i]!=null) break;
	 	        	// no player left
	 	        	if (i==player.players.length)
	 	        	{
	 	        		player.clearPlayers();
	 	        		player.closePlayback(true);
	 	        	}
	                if (isWait)WaxPlayer.playerLock.unlock();
	    	    	break;}
	            case 10:
			    	 // Example: two 10s followed by two 11s reapply the window flags only on the
			    	 // second 11; the count never drops below zero.
			    	 player.holdCount++;
	                 break;    
	            case 11:
			    	 if (player.holdCount>0) player.holdCount--;
		    		 if (player.holdCount<=0) player.applyWindowFlags(player.getWindow());
		    		 break;
	            case 12:
			    	 // These use id 2, unlike the id 1 used by the settings screen.
			    	 WaxPlayService.registerFourthClient(player,2,WaxPlayService.fourthClientConfig);
			    	 WaxPlayService.registerFifthClient(player,2,WaxPlayService.fifthClientConfig);
			    	 break;
	            }
	            super.handleMessage(msg);	
        }else {
        	super.handleMessage(msg);
        }
	}
}
