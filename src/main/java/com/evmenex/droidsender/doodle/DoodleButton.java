/*
 * A RelativeLayout that passes every touch event to an optional listener set through
 * setOnTouchCallback, then still runs the normal layout handling. The listener's return value is
 * ignored.
 */
package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class DoodleButton extends  RelativeLayout{

	private View.OnTouchListener b = null;
	
	public DoodleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		if(b!=null)
			b.onTouch(this, event);
		
		return super.onTouchEvent(event);
	}

	public void setOnTouchCallback(View.OnTouchListener v){
		this.b = v;
	}
	
}
