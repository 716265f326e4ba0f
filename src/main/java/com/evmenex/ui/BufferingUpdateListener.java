/*
 * Passes the MediaPlayer buffered percentage to DialogHelper.updateBuffering, but only when
 * engineType is 1 and openState is nonzero.
 */
package com.evmenex.ui;

import android.media.MediaPlayer;

class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener
{
	final DialogHelper player;
	
	BufferingUpdateListener(DialogHelper player)
	{
		this.player = player;
	}
    /**         
     * @param percent 已缓冲进度  
     */     
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		if (player.engineType==1&&player.openState!=0)
		{
            player.updateBuffering(percent);
		}
	}
}
