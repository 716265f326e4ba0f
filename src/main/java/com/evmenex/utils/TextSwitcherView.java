/*
 * TextSwitcher that cycles through a list of strings on a fixed period. startSwitching stores the
 * list and starts a java.util.Timer whose background task posts message 1 to handler, which runs
 * showNextText on the thread that created the view. makeView supplies the two TextViews that the
 * switcher alternates between.
 */
package com.evmenex.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evmenex.airplayer2.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TextSwitcherView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private ArrayList<String> texts = new ArrayList<String>();

    public TextSwitcherView(Context context) {
        super(context);
	// Set before init because setFactory calls makeView, which reads this field.
	this.context = context;
        init();
    }

    public TextSwitcherView(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
        init();
    }

    private void init() {
        setFactory(this);
        setInAnimation(getContext(), R.anim.vertical_in);
        setOutAnimation(getContext(), R.anim.vertical_out);
    }

    public interface OnSwitchedListener {
        void onSwitched(int index);
    }

    private OnSwitchedListener listener = null;
    private int index = 0;

    /**
     * java.util.Timer throws IllegalStateException when a task is scheduled again, so every start
     * of the timer takes a new task from newTimerTask.
     */
    TimerTask timerTask;

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showNextText();
            }
        }
    };

    /**
     * The listener gets the index of the text about to be shown; index then advances and wraps, so
     * with three texts the order is 0, 1, 2, 0.
     */
    public void showNextText() {
        if (texts != null && texts.size() > 0) {
            if (listener != null) listener.onSwitched(index);
            setText(texts.get(index++));
            if (index > texts.size() - 1) {
                index = 0;
            }
        }
    }

    public void startSwitching(ArrayList<String> texts, int duration) {
        this.texts = texts;
        this.duration = duration;
        if (timer != null) timer.cancel();
        timerTask = newTimerTask();
        // The first switch comes after 1 ms, then one every duration milliseconds.
        timer = new Timer();
        timer.schedule(timerTask, 1, duration);
        switching = true;
    }

    private Timer timer;
    private int duration;
    private boolean switching = false;

    private TimerTask newTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (switching && timer == null) {
            timerTask = newTimerTask();
            timer = new Timer();
            timer.schedule(timerTask, duration, duration);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    private Context context;

    @Override
    public View makeView() {
        TextView t = new TextView(this.getContext());
        int fontSize = 20;
        // Falls back to 20 px when the dimension cannot be read.
        try {
        	fontSize = context.getResources().getDimensionPixelSize(R.dimen.tsize_large);
        } catch (Exception e) {
        	
        }
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        t.setTextColor(Color.LTGRAY);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(false);
        return t;
    }

    public void setOnSwitchedListener(OnSwitchedListener listener) {
        this.listener = listener;
    }
}
