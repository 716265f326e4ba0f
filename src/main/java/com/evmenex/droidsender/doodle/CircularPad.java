/*
 * Draws a round directional pad with four direction dots and a centre "OK" label, turns touches
 * into one of five zones, and reports them to a PadListener. Every touch goes through
 * onTouchEvent, which handles moves and releases itself and then hands the event to a
 * GestureDetector; the detector's onDown picks the zone, redraws and posts a single notification,
 * while onLongPress starts a background loop that repeats a direction until touchActive is
 * cleared. handleRelease clears both touchActive and currentZone, which ends that loop and removes
 * the highlight. Radius and point positions are recomputed in each onLayout from the view size,
 * and that layout reads the font metrics that setup stores from the constructor.
 */
package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Container containing circular pad
 */
public class CircularPad
{
    /**
     * Circular pad listener
     */
    public interface PadListener
    {
        /**
         * Click up.
         */
        void onUp();

        /**
         * Click down.
         */
        void onDown2();

        /**
         * Click left.
         */
        void onLeft();

        /**
         * Click right.
         */
        void onRight();

        /**
         * Click in center.
         */
        void onCenter();
    }

    /**
     * Inner view to customize the pad to user's needs
     */
    public class PadView extends View implements GestureDetector.OnGestureListener
    {
	    /**
	     * Created in setup with this view as its listener, so onDown, onLongPress and the other
	     * callbacks below are driven by the events fed to it in onTouchEvent.
	     */
	    private GestureDetector   gestureDetector;

	    /**
         * Listener for controller events.
         */
        private PadListener listener;
        /**
         * Delay in ms between successive notifications when the pad is held
         * down.
         */
        private int         repeatDelay = 100;
        /**
         * Radius of the direction indicator dots.
         */
        private int         dotRadius   = 8;
        /**
         * Vertical offset of the center highlight above the text baseline.
         */
        private int         centerOffset = 25;
        /**
         * Stroke width of the pad in pixels.
         */
        private int         strokeWidth   = 4;
        /**
         * Highlight color. The current active direction is highlighted by a
         * translucent circle in this color.
         */
        private int         highlightColor = Color.argb(153, 17, 140, 227);
        /**
         * Highlight size. Radius of the highlight circle in pixels.
         */
        private int         highlightRadius = 200;
        /**
         * Flag to enable directional highlight.
         */
        private boolean     showHighlight = true;
        /**
         * Radius of the pad in pixels.
         */
        private int         radius;
        /**
         * Width of the view in pixels.
         */
        private int         width;
        /**
         * Height of the view in pixels.
         */
        private int         height;
        
        /**
         * Set while the pad is touched; keeps the repeat thread running.
         */
        private volatile boolean     touchActive   = false;
        /**
         * Repeat thread belonging to the current press; cleared on release.
         */
        private volatile Thread      repeatThread  = null;
        /**
         * Current touch area on the pad.
         */
        private int         currentZone   = 0;

        /**
         * Single paint shared by every drawing step; onDraw changes its style and colour before
         * each shape, so the order of those calls decides how each shape looks.
         */
        private Paint                 paint     = new Paint();
        /**
         * Read once in setup after the text size is set; layout uses its ascent and descent to
         * place the label baseline.
         */
        private Paint.FontMetricsInt  fontMetrics;
        /**
         * Direction dot positions, set in layout at three quarters of the radius from the centre
         * and reused by onDraw for the dots and the highlight.
         */
        private Point           leftPoint    = new Point();
        private Point           rightPoint   = new Point();
        private Point           topPoint     = new Point();
        private Point           bottomPoint  = new Point();
        /**
         * Holds the centre x and the label baseline y, not the geometric centre; onDraw lifts the
         * centre highlight by centerOffset from it.
         */
        private Point           centerPoint  = new Point();

        /**
         * Runnable to notify listener of event.
         */
        private Runnable zoneRunnable = new Runnable()
        {
            // Reads currentZone when it runs rather than when it was posted, so a zone cleared in
            // between yields no notification.
            @Override
            public void run()
            {
                // Posting this from onDown makes the first notification run on the UI thread after
                // the touch callback has returned.
                notifyZone(currentZone);
            }
        };
        
        /**
         * Stores the sizes and builds the paint and gesture detector; pixel geometry waits for the
         * first onLayout, when the view size is known.
         */
        public PadView(Context context, int mStrokeWidth, int mHightLightSize,
        		int mDotSize, int mFontSize, int mCenterOffset) {
			super(context);
			setup(mStrokeWidth, mHightLightSize, mDotSize, mFontSize, mCenterOffset);
		}
        
        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Moves and releases are handled here before the detector sees them, so on ACTION_UP
            // the zone is already NONE and touchActive false by the time the detector processes
            // the release.
            switch(event.getAction())
            {
                //Handled by the gesture detector's onDown().
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handleRelease(event);
                    break;
            }
            
            // Every event, including ACTION_DOWN, is forwarded; without this onDown never runs and
            // no zone is ever selected.
            gestureDetector.onTouchEvent(event);

            // Returning true keeps the view receiving the rest of the gesture even when no zone
            // was hit.
            return true;
        }
        
	    @Override
	    public boolean onDown(MotionEvent e)
	    {
	    	// Must be set before any long press starts the repeat loop, which runs only while this
	    	// stays true.
	    	this.touchActive = true;
            // A touch in the gap ring, a diagonal wedge or outside the pad gives NONE; the
            // runnable then notifies nothing and the highlight stays off.
            currentZone = zoneAt((int) e.getX(), (int) e.getY());
            invalidate();
            // One notification per press; repeats come only from onLongPress.
            this.post(this.zoneRunnable);

	        return true;
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	    {
	        return false;
	    }

	    @Override
	    public void onLongPress(MotionEvent e)
	    {
            // Uses the zone chosen at onDown; if the finger has since moved into another zone,
            // handleMove has already set it to NONE and nothing repeats.
            int zone = currentZone;
            // Only the four directions repeat while held; the centre button fires once per press.
            if (zone != CENTER && zone != NONE)
            {
                startRepeat(zone);
            }
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	    {
	        //do not consume event
	        return false;
	    }

	    @Override
	    public void onShowPress(MotionEvent e)
	    {
	        //do nothing
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e)
	    {
	        //return false so that we don't consume the event
	        return false;
	    }

	    @Override
	    protected void onDraw(Canvas canvas)
	    {
	        super.onDraw(canvas);

	        //Pad
	        paint.setStyle(Paint.Style.STROKE);
	        // The outline uses a fixed grey regardless of the colour left over from a previous
	        // highlight.
	        paint.setColor(0xFF888888);
	        canvas.drawCircle(width / 2, height / 2, radius, paint);
	        // The inner circle at half the radius marks where direction zones begin in zoneAt; the
	        // gap between it and a quarter radius selects nothing.
	        canvas.drawCircle(width / 2, height / 2, radius / 2, paint);
	        
	        //center text
	        paint.setStyle(Paint.Style.FILL);
	        // Drawn filled with the same grey; centered horizontally because setup set the text
	        // alignment to CENTER.
	        canvas.drawText("OK", centerPoint.x, centerPoint.y, paint);
	        
	        //Direction indicator dots
	        canvas.drawCircle(leftPoint.x, leftPoint.y, dotRadius, paint);
	        canvas.drawCircle(rightPoint.x, rightPoint.y, dotRadius, paint);
	        canvas.drawCircle(topPoint.x, topPoint.y, dotRadius, paint);
	        canvas.drawCircle(bottomPoint.x, bottomPoint.y, dotRadius, paint);
	        
	        //Active button
	        if(showHighlight)
	        {
	            paint.setStyle(Paint.Style.FILL);
	            // The highlight is drawn after the dots and label so its translucent colour lies
	            // over them.
	            paint.setColor(highlightColor);
	            
	            switch(currentZone)
	            {
	                case LEFT:  canvas.drawCircle(leftPoint.x,  leftPoint.y,  highlightRadius, paint); break;
	                case RIGHT: canvas.drawCircle(rightPoint.x, rightPoint.y, highlightRadius, paint); break;
	                case UP:    canvas.drawCircle(topPoint.x,   topPoint.y,   highlightRadius, paint); break;
	                case DOWN:  canvas.drawCircle(bottomPoint.x,bottomPoint.y,highlightRadius, paint); break;
	                // centerPoint.y is the text baseline, so the circle is lifted by centerOffset
	                // to sit over the label instead of below it.
	                case CENTER:canvas.drawCircle(centerPoint.x,centerPoint.y - centerOffset, highlightRadius, paint); break;
	            }
	            
	            // Restores the stroke style for the next frame's outline; the colour is reset at
	            // the start of onDraw.
	            paint.setStyle(Paint.Style.STROKE);
	        }
	    }

	    @Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	    {
	        super.onLayout(changed, left, top, right, bottom);
	        // Runs on every layout pass, so resizing the view also moves the dots, label and zone
	        // boundaries.
	        layout();
	    }
	    
	    /**
         * Handle motion action.
         *
         * @param  event Motion event to handle.
         *
         * @return always true.
         */
        public boolean handleMove(MotionEvent event)
        {
            //Handle pad transition
            if (currentZone != NONE)
            {
                // Only while a zone is active; once a release has set NONE, further moves are
                // ignored until the next touch down.
                int zone = zoneAt((int) event.getX(), (int) event.getY());

                if (zone != currentZone)
                {
                    // Sliding out of the pressed zone counts as a release, which stops any repeat
                    // loop and clears the highlight; sliding back in does not reselect.
                    handleRelease(event);
                }
            }
            return true;
        }

        /**
         * Handle release action.
         *
         * @param  event Motion event to handle.
         *
         * @return always true.
         */
        public boolean handleRelease(MotionEvent event)
        {
            // Clearing this ends the while loop in the repeat thread after its current sleep.
            touchActive = false;
            repeatThread = null;
            currentZone = NONE;
            // postInvalidate rather than invalidate, so a redraw is requested the same way
            // wherever this is called from.
            postInvalidate();
            return true;
        }

		/**
         * Return the zone located at (x, y). Directions are detected in the
         * outer ring of the pad, the center button inside a quarter of the
         * radius.
         *
         * @param  x X coordinate on the pad.
         * @param  y Y coordinate on the pad.
         *
         * @return zone number (NONE, CENTER, LEFT, RIGHT, UP, DOWN); NONE if
         *         outside of all the zones.
         */
        private int zoneAt(int x, int y)
        {
            // Distance is measured from the view centre, the same centre onDraw uses; with radius
            // 196, under 49 is CENTER, 49 to 97 is NONE and 98 to 195 is checked for a direction.
            int d = distance(width / 2, height / 2, x, y);

            //Inside the pad, outside the ring around the center button
            if (d < radius && (d <= radius / 4 || d >= radius / 2))
            {
                //Over center button
                if (d < radius / 4)
                {
                    // A point exactly at radius / 4 passes the outer test but not this one, so it
                    // is classified by direction.
                    return CENTER;
                }

                //See if a direction is pressed
                if (x > width / 2)
                {
                    // Slope is dy/dx with y growing downward; on the right side x - width/2 is
                    // always positive, so dividing is never by zero. Example: centre (200,200),
                    // touch (300,210) gives 10/100 = 0.1, which returns RIGHT.
                    float slope = (y - height / 2) / (float) (x - width / 2);

                    // A steep negative slope on the right means the point is well above the
                    // centre; touch (210,100) gives -100/10 = -10, which returns UP.
                    if (slope <= -1.73)
                    {
                        return UP;
                    }
                    else if (slope > 1.73)
                    {
                        return DOWN;
                    }
                    else if (slope > -0.58 && slope < 0.58)
                    {
                        // Slopes between 0.58 and 1.73 in size fall to NONE, leaving diagonal
                        // wedges between the four directions that select nothing.
                        return RIGHT;
                    }
                    else
                    {
                        return NONE;
                    }
                }
                else
                {
                    // On the left dx is negative, so the signs flip relative to the right side:
                    // touch (190,100) gives -100/-10 = 10 and returns UP. A zero horizontal offset
                    // is replaced by -1, making the slope the negated vertical offset instead of
                    // an infinite value.
                    float slope = (y - height / 2) / (float) ((x - width
                            / 2) == 0 ? -1 : (x - width / 2));

                    if (slope <= -1.73)
                    {
                        return DOWN;
                    }
                    else if (slope > 1.73)
                    {
                        return UP;
                    }
                    else if (slope > -0.58 && slope < 0.58)
                    {
                        return LEFT;
                    }
                    else
                    {
                        return NONE;
                    }
                }
            }
            else
            {
                // Reached at or beyond the outer radius and inside the gap ring between a quarter
                // and half of the radius.
                return NONE;
            }
        }

        /**
         * @return integer distance between two points.
         */
        private int distance(int x, int y, int x2, int y2)
        {
            int deltaX = x - x2;
            int deltaY = y - y2;
            // The square root is truncated toward zero, so a true distance of 97.9 counts as 97 in
            // zoneAt's comparisons; offsets 3 and 4 give 5.
            return (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

        /**
         * Perform the initial layout on the pad based on the width and height
         * of the view.
         */
        private void layout()
        {
            width = getWidth();
            height = getHeight();

            if (width > height)
            {
                // The smaller side minus its padding sets the diameter, and the stroke width is
                // subtracted so the outline stays inside the view. Example: 500x400, no padding,
                // stroke 4 gives radius 400/2 - 4 = 196.
                radius = (height - getPaddingBottom() - getPaddingTop()) / 2 - strokeWidth ;
            }
            else
            {
                radius = (width - getPaddingLeft() - getPaddingRight()) / 2 - strokeWidth;
            }

            // radius * 3 / 4 puts each dot halfway between the inner circle and the outer edge;
            // with radius 196 that is 147, so the left dot sits at (103, 200) in a 400-pixel-high
            // view.
            leftPoint.set(width / 2 - radius * 3 / 4, height / 2);
            rightPoint.set(width / 2 + radius * 3 / 4, height / 2);
            topPoint.set(width / 2, height / 2 - radius * 3 / 4);
            bottomPoint.set(width / 2, height / 2 + radius * 3 / 4);
            // ascent is negative, so this baseline centres the text vertically. Example: height
            // 400, ascent -30, descent 8 gives (400 + 30 - 8) / 2 = 211. fontMetrics must already
            // be set by setup.
            centerPoint.set(width / 2, (height - fontMetrics.ascent - fontMetrics.descent) / 2);
        }

        /**
         * Notify correct zone listener based on specified zone.
         *
         * @param zone Zone for which to notify the handler
         */
        private void notifyZone(int zone)
        {
            // Without a listener presses still update the highlight; only the callbacks are
            // skipped.
            if (listener == null)
            {
                return;
            }

            // NONE and any other value fall through to default and notify nothing.
            switch(zone)
            {
                case UP:
                    listener.onUp();
                    break;
                case DOWN:
                    listener.onDown2();
                    break;
                case RIGHT:
                    listener.onRight();
                    break;
                case LEFT:
                    listener.onLeft();
                    break;
                case CENTER:
                    listener.onCenter();
                    break;
                default:
                    break;
            }
        }

        /**
         * Initialize the pad values and the paint.
         *
         * @param  mStrokeWidth    Stroke width of the pad.
         * @param  mHightLightSize Radius of the highlight circle.
         * @param  mDotSize        Radius of the direction indicator dots.
         * @param  mFontSize       Text size of the center text.
         * @param  mCenterOffset   Vertical offset of the center highlight.
         */
        private void setup(int mStrokeWidth, int mHightLightSize,
        		int mDotSize, int mFontSize, int mCenterOffset)
        {
            // Only stored here; the pixel geometry that depends on strokeWidth is computed later
            // in layout.
            strokeWidth = mStrokeWidth;
            highlightRadius = mHightLightSize;
            dotRadius = mDotSize;
            centerOffset = mCenterOffset;
            paint.setAntiAlias(true);
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(mFontSize);
            // Taken after setTextSize, so the metrics match the size the label is drawn with.
            fontMetrics = paint.getFontMetricsInt();
            // getContext() is valid here because setup runs after super(context) in the
            // constructor.
            gestureDetector = new GestureDetector(getContext(), this);
        }
        
        /**
         * Start a repeat thread for the zone specified. Press and hold
         * functionality is implemented by this method.
         *
         * @param zone Zone for which to start the repeat thread.
         */
        private void startRepeat(final int zone)
        {
            // Notifications from this loop are made on this new thread, not on the UI thread.
            Thread repeat = new Thread()
            {
                public void run()
                {
                    while (touchActive && repeatThread == this)
                    {
                        // The time spent in the listener is measured so that call and sleep
                        // together take about repeatDelay per round.
                        long startTime = System.currentTimeMillis();
                        notifyZone(zone);
                        long endTime = System.currentTimeMillis() - startTime;

                        // Example: a listener call taking 30 ms leads to a 70 ms sleep; one taking
                        // 120 ms skips the sleep and the next call follows at once.
                        if (endTime < repeatDelay)
                        {
                            try
                            {
                                // The sleep is the only point where the loop waits; touchActive is
                                // checked again only after it ends.
                                Thread.sleep(repeatDelay - endTime);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Each long press starts a fresh thread; it ends by itself once touchActive is false.
            repeatThread = repeat;
            repeat.start();
        }

        /**
         * Set the OnControllerKeyListener for the controller.
         *
         * @param l The OnControllerKeyListener that is to be notified of
         *          events.
         */
        public void setOnControllerKeyListener(PadListener l)
        {
            // Passing null turns notifications off; notifyZone checks for it on every call.
            listener = l;
        }
    }
    
    // Touch zones on the pad
    public final static int NONE   = 0;
    /**
     * Zone codes shared by zoneAt, onDraw and notifyZone; NONE is 0, the initial value of
     * currentZone.
     */
    public final static int CENTER = 5;
    public final static int LEFT   = 3;
    public final static int RIGHT  = 4;
    public final static int UP     = 1;
    public final static int DOWN   = 2;

}
