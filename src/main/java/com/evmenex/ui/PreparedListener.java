/*
 * On IMediaPlayer prepare, for engineType 2 with a nonzero openState, it sets prepareState to 2
 * and then either starts playback or starts from position 0. The stored AppSettings.zoom is
 * applied afterwards in both cases.
 */
package com.evmenex.ui;

import android.util.Log;

import com.evmenex.utils.AppSettings;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PreparedListener implements IMediaPlayer.OnPreparedListener
{
	final DialogHelper player;
	PreparedListener(DialogHelper player)
	{
		this.player = player;
	}
	
    /** Called when the media file is ready for playback. */
	@Override
    public void onPrepared(IMediaPlayer mediaplayer)
    {
		Log.i("_ADJNI_","MPlayer["+player.playerIndex+"] prepare1.......begin\n");
		if (player.engineType==2&&player.openState!=0)
		{
			player.prepareState = 2;
			// openState 1 starts playback at once; any other nonzero state sends message 4 and
			// calls startAt(0,0,-1).
			if (player.openState==1)
			{
				player.startPlayback();			
			}
			else 
			{                                       
		        player.eventHandler.sendEmptyMessage(4);
		        player.startAt(0,0,-1);
			} 
			player.setZoom(1,AppSettings.zoom);
		}
    }
};
