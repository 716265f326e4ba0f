/*
 * Forwards a MediaPlayer video size change to DialogHelper.updateVideoSize, but only when
 * engineType is 1 and openState is nonzero; every call is logged either way.
 */
package com.evmenex.ui;

import android.media.MediaPlayer;
import android.util.Log;

class VideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener
{
    final DialogHelper player;
    
    VideoSizeChangedListener(DialogHelper player)
    {
    	this.player = player;
    }

    @Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		Log.i("_ADJNI_","MPlayer["+player.playerIndex+"] onVideoSizeChanged0: ("+width+"x"+height+")");
		if (player.engineType==1&&player.openState!=0)
		{
			 player.updateVideoSize(width,height);
		}
	}
}
