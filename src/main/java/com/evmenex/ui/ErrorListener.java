/*
 * Handles IMediaPlayer errors only for engineType 2 with a nonzero openState. It sends message 4,
 * then stops playback and reports the two error codes as hex joined by a dash, for example 1 and
 * -110 give "1-ffffff92".
 */
package com.evmenex.ui;

import android.util.Log;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class ErrorListener implements IMediaPlayer.OnErrorListener
{
	final DialogHelper player;
	
	ErrorListener(DialogHelper player)
	{
		this.player = player;
	}
    /** Called to indicate an error. */
	@Override
	public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) 
	{
        Log.i("_ADJNI_","MPlayer["+player.playerIndex+"] Error1.......begin\n");
        if (player.engineType==2&&player.openState!=0)
        {
            if (!player.isStopping())
            {
                player.eventHandler.sendEmptyMessage(4);
                // The stopping state is checked again after message 4 is sent, so stop and report
                // run only if nothing began stopping in between.
                if (!player.isStopping())
                {
                  player.stopPlayback();    
                  player.reportError(String.valueOf(Integer.toHexString(framework_err))+"-"+Integer.toHexString(impl_err));
                }
            }
        }
        // Always returns true, marking the error as handled.
        return true;
    }
};
