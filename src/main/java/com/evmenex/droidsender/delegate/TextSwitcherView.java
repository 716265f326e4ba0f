/*
 * Cycles through a list of texts on a fixed period. A java.util.Timer posts message 1 to a
 * Handler, and the Handler calls switchText on the view's thread, which shows the next text and
 * tells the listener. startSwitching must run first, and detaching from the window stops the cycle
 * until the view is attached again.
 */
package com.evmenex.droidsender.delegate;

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

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TextSwitcherView extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private ArrayList texts = new ArrayList();
    private final int step = 1;
    private int index = 0;
    private OnSwitchedListener listener = null;
    TimerTask timerTask;
    Handler handler;
    private Timer timer;
    private int interval = 0;

    private Context context;

    public TextSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Handler() binds to the looper of the thread that builds the view, so switchText runs on
        // that thread; only message 1 does anything.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        switchText();
                        break;

                    default:
                        break;
                }
            }
        };
        this.context = context;
        setupFactory();
    }

    private void setupFactory() {
        // setFactory asks makeView for both child views at once, so the text size is read here
        // during construction.
        setFactory(this);
    }

    public void startSwitching(ArrayList textList, int intv, int in_ani, int out_ani) {
        setInAnimation(getContext(), in_ani);
        setOutAnimation(getContext(), out_ani);
        this.texts = textList;
        this.interval = intv;
        // intv must be above zero, since Timer.schedule rejects a period of zero or less. The
        // first text shows after 1 ms.
        scheduleTimer(1);
    }

    private void scheduleTimer(long delay) {
        // Only one timer runs at a time: the old one is cancelled and a new Timer is made, because
        // a cancelled Timer takes no new tasks.
        if (timer != null) timer.cancel();
        timerTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, delay, interval);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // An interval above zero means startSwitching has run. After a detach, the cycle resumes
        // one full interval later.
        if (interval > 0 && timer == null) scheduleTimer(interval);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Drops switches already posted but not yet handled, so none runs after detach.
        handler.removeMessages(1);
        super.onDetachedFromWindow();
    }

    public void switchText() {
        if (texts == null || texts.size() <= 0) return;
        // The listener gets the index of the text about to show. The index then wraps, so with
        // three texts it runs 0, 1, 2, 0.
        if (listener != null) listener.onSwitched(index);
        setText((CharSequence) texts.get(index));
        index += step;
        if (index > texts.size() - 1) index = 0;
    }

    public View makeView() {
        TextView t = new TextView(getContext());
        int textSize = 30;
        try {
            // The size stays 30 pixels when textSizeRes is 0 or does not resolve.
            if (AppConstants.textSizeRes != 0) {
                textSize = context.getResources().getDimensionPixelSize(AppConstants.textSizeRes);
            }
        } catch (Exception e) {
        }
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setTextColor(Color.LTGRAY);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(false);
        return t;
    }

    public void setOnSwitchedListener(OnSwitchedListener listen) {
        listener = listen;
    }

    public interface OnSwitchedListener {

        void onSwitched(int index);
    }
}
