/*
 * When an IMediaPlayer seek completes, for engineType 2 with a nonzero openState, it sends message
 * 6 and then calls onSeekDone(true).
 */
package com.evmenex.ui;

import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class SeekCompleteListener implements IMediaPlayer.OnSeekCompleteListener
{
	final DialogHelper player;
	
	SeekCompleteListener(DialogHelper player)
	{
		this.player = player;
	}
	@Override
	public void onSeekComplete(IMediaPlayer mp)
    {             
		Log.i("_ADJNI_","MPlayer["+player.playerIndex+"] onSeekComplete1.......\n");
        if (player.engineType==2&&player.openState!=0)
        {
            player.eventHandler.sendEmptyMessage(6);
            player.onSeekDone(true);
        }
    }
};
