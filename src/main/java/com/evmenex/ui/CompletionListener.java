/*
 * When IMediaPlayer reaches the end of the media, for engineType 2 with a nonzero openState, it
 * sends message 4 and calls finishPlayback(0). This is skipped if the player is already stopping.
 */
package com.evmenex.ui;

import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class CompletionListener implements IMediaPlayer.OnCompletionListener
{
	final DialogHelper player;
	
	CompletionListener(DialogHelper player)
	{
		this.player = player;
	}
    /** Called when the end of a media source has been reached during playback. */  
	@Override
	public void onCompletion(IMediaPlayer mp)
    {                                       
		Log.i("_ADJNI_","MPlayer["+player.playerIndex+"] onCompletion1.......\n");
        if (player.engineType==2&&player.openState!=0)
        {
            if (!player.isStopping())
            {
	            player.eventHandler.sendEmptyMessage(4);
                player.finishPlayback(0);
            }
        }            
    }
};
