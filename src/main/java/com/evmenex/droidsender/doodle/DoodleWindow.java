/*
 * Shows a full-screen transparent overlay window holding a DoodleView, on which touch events
 * passed in from outside draw freehand paths or shapes. The constructor builds the view, inflates
 * the root layout, puts the view inside it and adds the root to the WindowManager. release undoes
 * this and nulls the view, after which the other DoodleWindow methods would dereference null. The
 * window itself is not touchable, so the view receives input only through handleEvent, which hands
 * TouchEvent objects to DoodleView.onEvent.
 */
package com.evmenex.droidsender.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evmenex.droidsender.delegate.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class DoodleWindow {

	private WindowManager.LayoutParams layoutParams = null;
	private WindowManager windowManager = null;
	/**
	 * Set by initialize after inflation; release clears it once it has been removed from the
	 * window manager.
	 */
	private View rootView = null;
	
	/**
	 * The drawing surface; it is null after release.
	 */
	public DoodleView view = null;

	/**
	 * A plain copy of an action and position, so drawing can be driven without a real MotionEvent.
	 * The int coordinates become floats and the timestamp is not kept.
	 */
	public static class TouchEvent{
		private int action;
		private float x;
		private float y;
		
		public TouchEvent(int action, int x, int y, long timeStamp){
			this.action = action;
			this.x = x*1.0f;
			this.y = y*1.0f; 
		}
		
		public int getAction(){
			return this.action;
		}
		
		public float getX(){
			return this.x;
		}
		
		public float getY(){
			return this.y;
		}
		
	}
	
	/**
	 * An ImageView that, on every onDraw, paints the committed strokes in order and then the
	 * stroke in progress on top.
	 */
	public static class DoodleView extends ImageView{
		private Bitmap cacheBitmap;
        
		/**
		 * Opaque red in ARGB by default; each stroke's new Paint copies this value when the stroke
		 * starts.
		 */
		public int paintColor = 0xffff0000;
		public enum DrawMode { NONE,GRAPH_MODE,DOODLE_MODE }
		public DrawMode mode = DrawMode.DOODLE_MODE;
		public enum GraphType { RECT,OVAL,ARROW,LINE,DIRECT_LINE }
		public GraphType graphType = GraphType.RECT;
		/**
		 * Stroke width in px: 3dp converted in init, replaced by setPaintWidth.
		 */
		public int strokeWidth;
		
		private Bitmap overlayBitmap;
		
		private ArrayList<GraphShape> graphs = new ArrayList<GraphShape>();
		/**
		 * Holds every committed DoodlePath and GraphShape in the order drawn. onDraw paints in
		 * this order and undo removes the tail. doodles and graphs hold the same objects split by
		 * kind, so every add or remove must touch both lists to keep them in step.
		 */
		private ArrayList<Object> events = new ArrayList<Object>();
		private boolean editable = false;
		private ArrayList<DoodlePath> doodles = new ArrayList<DoodlePath>();
		private List<TouchEvent> drawEvents = new ArrayList<TouchEvent>();

		
		private int viewWidth;
		private int viewHeight;
		
		/**
		 * Half-thickness, in px, of the hit box kept for axis-snapped lines.
		 */
		private float handleRadius;
        /**
         * Distance in px that totalDx or totalDy must exceed before a shape counts as drawn.
         */
        private float minMove;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        /**
         * Each MOVE adds the absolute distance from the down point, not from the previous point.
         * For example, three moves at 2, 4 and 6 px right of the down point make totalDx 12.
         */
        private float totalDx;
        private float totalDy;

        /**
         * Paint of the stroke in progress. A new one is made per stroke and handed to the
         * committed stroke, and this field is cleared on UP.
         */
        private Paint paint;
        private Path doodlePath;
        private GraphShape currentGraph;

        private DrawListener listener;
        
        /**
         * Called from onEvent, undo and the setters. onUndoStateChanged reports whether any
         * committed stroke remains.
         */
        public static interface DrawListener {
            void onStrokeStart();
            void onStrokeMove();
            void onStrokeEnd();
            void onUndoStateChanged(boolean canUndo);
        }
        
        public DoodleView(Context context) {
			super(context);
			init(context);
		}

		public DoodleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		/**
		 * A shape spanning the down point and the current point. left/top stay at the start while
		 * right/bottom follow the finger, so right can be less than left until drawGraph
		 * normalises. The shape stays unfinished, and therefore invisible, until the move
		 * threshold is passed.
		 */
		class GraphShape{
			public float left;
		    public float top;
		    public float right;
		    public float bottom;
		    public GraphType type;
		    public Paint shapePaint;
		    PointF startPoint = new PointF();
		    PointF endPoint = new PointF();
			boolean finished = false;
			/**
			 * Starts with one box built from the initial corners; updateStroke reshapes that
			 * single box in place.
			 */
			List<RectF> rects = new ArrayList<RectF>();
		    GraphShape(float l, float t, float r, float b, GraphType type, Paint p) {
		    	    this.left = l;
			        this.top = t;
			        this.right = r;
			        this.bottom = b;
			        this.type = type;
			        this.shapePaint = p;
			        this.startPoint.x = l;
		    	    this.startPoint.y = t;
		    	    this.endPoint.x = r;
		    	    this.endPoint.y = b;
		    	    this.rects.add(new RectF(left,top,right,bottom));
		    }
		    
		}
		
        /**
         * A committed freehand path paired with the Paint it was drawn with.
         */
        class DoodlePath{
        	public Paint paint;
        	public Path path;
        	DoodlePath(Path p, Paint pt, DrawMode mode) {
        		this.paint = pt;
        		this.path = p;
        	}
        }
        
        /**
         * The dp sizes are converted once, using the screen density at construction time.
         */
        private void init(Context context) {
            minMove = dpToPx(context, 6f);
            handleRadius = dpToPx(context, 8f);
            strokeWidth = dpToPx(context, 3f);
            setMode(mode);
        }

        /**
         * Gives the direction from (x2,y2) to (x1,y1) in degrees, -180 to 180. For example, point
         * 1 directly right of point 2 gives 0 and directly left gives 180.
         */
        public float angleDegrees(float x1,float y1,float x2,float y2) {
        	// angle in radians, from -PI to +PI
        	double rad = Math.atan2(y1-y2, x1-x2);

        	//to degrees
        	return (float) Math.toDegrees(rad);
        }
        
        /**
         * Adds 0.5 before truncating, which rounds to the nearest pixel; for example, 3dp at
         * density 2.75 gives 8.25 + 0.5 = 8.75, which truncates to 8.
         */
        public int dpToPx(Context context, float dp) {
            float d = context.getResources().getDisplayMetrics().density;
            return (int) (dp * d + 0.5f);
        }

        /**
         * Builds a filled arrow polygon. The shaft widens from the start point to 8 px on each
         * side at a base 30 px short of the end, the head flares to 16 px on each side there, and
         * the tip is the end point. Example: (0,0) to (100,0) gives base (70,0) and points
         * (70,-8), (70,-16), (100,0), (70,16), (70,8).
         */
        private void drawArrow(
        		float startX, float startY,
                float endX, float endY,
                Canvas canvas, Paint pt) {

            float arrowEndPadding = 30;
            int tailWidth = 8,headWidth = 16;
	            float dx = endX - startX;
	            float dy = endY - startY;
	            double lineLen = Math.sqrt(dx * dx + dy * dy);
	            float tipX = (float) (endX - (dx * arrowEndPadding) / lineLen);
	            float tipY = (float) (endY - (dy * arrowEndPadding) / lineLen);

        	float rel_tipX = tipX-startX;
        	float rel_tipY = tipY-startY;
        	
        	double len = Math.sqrt(rel_tipX*rel_tipX+rel_tipY*rel_tipY);

        	Path arrow = new Path(); 
        	arrow.moveTo(startX,startY);
        	arrow.lineTo((float) (tipX+(tailWidth*rel_tipY)/len), (float) (tipY-(tailWidth*rel_tipX)/len));
        	arrow.lineTo((float) (tipX+(headWidth*rel_tipY/len)), (float) (tipY-(headWidth*rel_tipX)/len));
        	arrow.lineTo(endX, endY);
        	arrow.lineTo((float) (tipX-(headWidth*rel_tipY/len)), (float) (tipY+(headWidth*rel_tipX)/len));
        	arrow.lineTo((float) (tipX-(tailWidth*rel_tipY/len)), (float) (tipY+(tailWidth*rel_tipX)/len));
        	arrow.close();

            canvas.drawPath(arrow, pt);
        }

        
        private void drawGraph(Canvas canvas, GraphShape shape) {
            // A shape that never passed the move threshold draws nothing, which hides a plain tap.
            if (!shape.finished) return;

            float l = shape.left;
            float t = shape.top;
            float r = shape.right;
            float b = shape.bottom;

            // normalize
            if (shape.type == GraphType.RECT || shape.type == GraphType.OVAL){
                // Only rectangles and ovals get their corners swapped; arrows and lines must keep
                // start before end so they point the way they were dragged.
                if (l>r){float tmp=r;r=l;l=tmp;}
                if (t>b){float tmp=t;t=b;b=tmp;}
            }
            
            // The style is set on the shape's own Paint at each draw: outline for rectangles and
            // ovals, fill for the arrow polygon. drawLine is stroked whatever the style.
            if (shape.type == GraphType.RECT) {
            	shape.shapePaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(l, t, r, b, shape.shapePaint);
            } else if (shape.type == GraphType.OVAL) {
            	shape.shapePaint.setStyle(Paint.Style.STROKE);
                android.graphics.RectF rectf = new RectF(l,t,r,b);
                canvas.drawOval(rectf, shape.shapePaint);
            } else if (shape.type == GraphType.ARROW) {
            	shape.shapePaint.setStyle(Paint.Style.FILL);
                drawArrow(l, t, r, b, canvas, shape.shapePaint);
            } else if (shape.type == GraphType.LINE || shape.type == GraphType.DIRECT_LINE) {
            	shape.shapePaint.setStyle(Paint.Style.FILL);
                canvas.drawLine(l, t, r, b, shape.shapePaint);
            }
        }

        /**
         * Keeps the end point on the horizontal through the start when the drag is within 45
         * degrees of horizontal, and on the vertical otherwise. From (0,0), a finger at (100,30)
         * gives about -163 degrees and so (100,0); a finger at (30,100) gives about -107 degrees
         * and so (0,100).
         */
        private float[] snapToAxis(float sx, float sy, float fx, float fy) {
            float angle = angleDegrees(sx, sy, fx, fy);
            float[] r = new float[2];
            if ((angle >= -45 && angle <= 45) || (angle >= 135 || angle <= -135)) {
                r[0] = fx; r[1] = sy;
            } else {
                r[0] = sx; r[1] = fy;
            }
            return r;
        }
        
        /**
         * Each stroke gets a new Paint built from the current colour and width. In graph mode the
         * shape starts as a zero-size box at the down point, using the current graphType.
         */
        private void startStroke() {
            if (mode == DrawMode.GRAPH_MODE) {
            	setModePaint(mode);
                currentGraph = new GraphShape(downX, downY, downX, downY, graphType, paint);
            } else if (mode == DrawMode.DOODLE_MODE) {
            	setModePaint(mode);
                doodlePath = new Path();
                doodlePath.moveTo(downX, downY);
            }
        }

        private void updateStroke() {
            if (mode == DrawMode.DOODLE_MODE) {
                // A doodle grows by a straight segment to each move point.
                if (doodlePath != null) doodlePath.lineTo(lastX, lastY);
            } else if (mode == DrawMode.GRAPH_MODE && currentGraph != null) {                	
            	// Below the threshold the shape is left unchanged and unfinished.
            	if (totalDx > minMove || totalDy > minMove) 
                	currentGraph.finished = true;
            	else return;            	
                
                if (currentGraph.type == GraphType.DIRECT_LINE) {
                    float[] r = snapToAxis(currentGraph.left, currentGraph.top, lastX, lastY);
                    currentGraph.right = r[0];
                    currentGraph.bottom = r[1];
                    currentGraph.endPoint.x = r[0];
                    currentGraph.endPoint.y = r[1];
                    
                    // For a snapped line the single box becomes a band 2*handleRadius thick along
                    // it: horizontal when top equals bottom, vertical otherwise.
                    if (currentGraph.rects.size() == 1) {
                        RectF currentRect = currentGraph.rects.get(0);
                        if (currentGraph.top == currentGraph.bottom) {
                            currentRect.left = currentGraph.left;
                            currentRect.top = currentGraph.top - handleRadius;
                            currentRect.right = currentGraph.right;
                            currentRect.bottom = currentGraph.top + handleRadius;
                        } else {
                            currentRect.left = currentGraph.left - handleRadius;
                            currentRect.top = currentGraph.top;
                            currentRect.right = currentGraph.left + handleRadius;
                            currentRect.bottom = currentGraph.bottom;
                        }
                    }
                } else {
                    // Other shapes take the finger point as their opposite corner.
                    currentGraph.right = lastX;
                    currentGraph.bottom = lastY;
                    currentGraph.endPoint.x = lastX;
                    currentGraph.endPoint.y = lastY;
                    
                    if (currentGraph.rects.size() == 1) {
                    	currentGraph.rects.get(0).right = lastX;
                    	currentGraph.rects.get(0).bottom = lastY;
                    }
                }
            }
        }
        
        
        /**
         * Only doodles get STROKE here; shapes get their style in drawGraph. Every stroke is drawn
         * with a 1 px black shadow.
         */
        private void setModePaint(DrawMode mode) {
            paint = new Paint();
            if (mode == DrawMode.DOODLE_MODE){paint.setStyle(Paint.Style.STROKE);}
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(paintColor);
            paint.setShadowLayer(1, 0, 0, Color.BLACK);
        }

        /**
         * Recycles whichever bitmaps are present and drops the listener; the stroke lists are left
         * as they are.
         */
        public void releaseBitmaps() {
        	if(overlayBitmap!=null && !overlayBitmap.isRecycled()){
        		overlayBitmap.recycle();
        		overlayBitmap = null;
        	}
        	if(cacheBitmap!=null && !cacheBitmap.isRecycled()){
        		cacheBitmap.recycle();
        		cacheBitmap = null;
        	}
        	
            listener = null;
        }

        public void onEvent(TouchEvent event){
        	// Events are dropped while the view is not editable. DOWN starts a stroke, MOVE grows
        	// it and redraws, and UP or CANCEL commits it; other actions do nothing.
        	if(!editable) return;
        	
		    lastX = event.getX();
		    lastY = event.getY();
		    int cAction = event.getAction();
		    
            if (cAction == MotionEvent.ACTION_DOWN) {
                // starte neuen Strich
                downX = lastX; downY = lastY;
                totalDx = 0; totalDy = 0;
                startStroke();
                if (listener != null) listener.onStrokeStart();
                return;
            }

            if (cAction == MotionEvent.ACTION_MOVE) {
                if (currentGraph==null && doodlePath==null) {
                    // starte neuen Strich, falls DOWN nicht angekommen ist
                    downX = lastX; downY = lastY;
                    totalDx = 0; totalDy = 0;
                    startStroke();
                }

                totalDx += Math.abs(lastX - downX);
                totalDy += Math.abs(lastY - downY);

                updateStroke();
                
                if (listener != null) listener.onStrokeMove();
                // postInvalidate, unlike invalidate, may be called from any thread, so events need
                // not arrive on the UI thread.
                postInvalidate();
                return;
            }

            if (cAction == MotionEvent.ACTION_UP || cAction == MotionEvent.ACTION_CANCEL) {
                // keep the finished stroke so it is redrawn and can be undone
                if (mode == DrawMode.DOODLE_MODE) { 
                	// A doodle is committed even after only a DOWN, as a path holding just a
                	// moveTo. A shape is committed even if it never passed the threshold; it then
                	// draws nothing but still takes one undo step.
                	if( doodlePath != null && paint != null){
                		DoodlePath newPath = new DoodlePath(doodlePath, paint, mode);
	                	doodles.add(newPath);
	                	synchronized (events) { events.add(newPath); }
                	}
                } else if (mode == DrawMode.GRAPH_MODE){
                	if(currentGraph != null){
	                	graphs.add(currentGraph);
	                	synchronized (events) { events.add(currentGraph); }
                	}
                }
                // Clearing these ends the in-progress preview in onDraw, and makes the next MOVE
                // without a DOWN start a fresh stroke.
                doodlePath = null;
                paint = null;
                currentGraph = null;
                
                // Callback when finished
                if (listener != null) {
                    listener.onStrokeEnd();
                    listener.onUndoStateChanged(canUndo(mode));
                }

                // notify View  to redraw
                postInvalidate();
                return;
            }
            
        }

        public boolean canUndo(DrawMode mode) {
            // True when any stroke of either kind is committed.
            return events.size() > 0;
        }

        public void refresh(){
                postInvalidate();
        }
        
        /**
         * Drops all committed strokes; a stroke in progress is kept.
         */
        public void clearAll() {
                events.clear();
                doodles.clear();
                graphs.clear();
                postInvalidate();
        }

        
        /**
         * Removes the newest committed stroke from events and from its kind's list, and returns
         * the count from before removal, so 0 means nothing was undone. doodles and graphs receive
         * strokes in the same order as events, so removing their last element removes the same
         * object.
         */
        public int undo() {
            int size = events.size();
            if(size>0){
	            Object lastEvent = events.get(size-1);
	            if(lastEvent instanceof DoodlePath && doodles.size()>0){
	            	int indx = doodles.size(); 
	            	if(indx>0){
		            	doodles.remove(indx-1);
		            	events.remove(size-1);
	            	}
	            }
	            if(lastEvent instanceof GraphShape && graphs.size()>0){
	            	int indx = graphs.size(); 
	            	if(indx>0){
		            	events.remove(size-1);               	
		            	graphs.remove(indx-1);
	            	}
	            }	            
	            if (listener != null) {
	            	listener.onUndoStateChanged(events.size()>0);
	            }
            }
            postInvalidate();
            return size;
        }
        
        public List<TouchEvent> getDrawEvents(){
        	return this.drawEvents;
        }
        
        
        @Override
        protected void onDraw(Canvas canvas) {
                // Committed strokes are painted in order, then the in-progress path and shape on
                // top. Each field is read once into a local, so the null check and the draw use
                // the same value even if onEvent clears the field in between.
                super.onDraw(canvas);

                // Nothing is drawn until onSizeChanged has seen a positive size.
                if (viewWidth <= 0 || viewHeight <= 0) return;

                synchronized (events) {
                for (Object drawable : events) {
                	if(drawable instanceof GraphShape){
                		drawGraph(canvas, (GraphShape) drawable);
                	}
                	if(drawable instanceof DoodlePath){
                		DoodlePath current = (DoodlePath)drawable;
                		canvas.drawPath (
                			current.path,
                			current.paint	
                		);	
                	}
                }
                
                }
                Path cur;
                if ((cur=doodlePath) != null) {
                	Paint p;
                	if((p=paint)!=null)
                		canvas.drawPath(cur, p);
                }
                GraphShape curGr;
                if ((curGr=currentGraph) != null) {
                	drawGraph(canvas, curGr);
                }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Zero sizes are ignored, so the last positive size is kept.
            if (w > 0 && h > 0) {
                viewWidth = w;
                viewHeight = h;
            }
        }
        
        public void setEditable(boolean flag){
        	this.editable = flag;
        }
        
        public void setGraphType(GraphType type) {
        	// The type is read only in startStroke, so the change applies from the next stroke.
        	refresh();
            this.graphType = type;
            if (listener != null) listener.onUndoStateChanged(canUndo(mode));
        }
                
        public void setMode(DrawMode mode) {
            // Every branch only requests a redraw; the stored mode decides how the following
            // events are handled.
            if (mode == DrawMode.DOODLE_MODE) {
                // Zeichenmodus
            	refresh();
            } else if (mode == DrawMode.GRAPH_MODE) {
                refresh();
            } else {
            	refresh();
            }
            this.mode = mode;
            if (listener != null) listener.onUndoStateChanged(canUndo(this.mode));
        }
        
		public void setPaintColor(int color){
			// Alpha is forced to 255; for example, 0x0000ff00 becomes 0xff00ff00. The live paint
			// is updated as well, so a stroke in progress changes colour at once.
			this.paintColor = (Color.argb(255, 0, 0, 0) | color);
			if(paint != null){
				paint.setColor(paintColor);
			}
		}
		
        public void setPaintWidth(int width){
            // The width is in px and is not converted from dp; a stroke in progress takes it at
            // once.
            this.strokeWidth = width;
            if(paint != null){
                paint.setStrokeWidth(strokeWidth);
            }
        }
	}
	
	public DoodleWindow( Context pContext ) {
		release();
		initialize( pContext );
	}
	
	public void clear(){
		view.clearAll();
	}
	
	public void setColor(int color){
		view.setPaintColor(color);
	}
	
	public void handleEvent( TouchEvent event ) {
		view.onEvent(event);
	}
	
	public void setEditable2(boolean flag){
		view.setEditable(flag);
	}
	
	public void release() {
		// A second call finds both fields null and does nothing.
		if ( rootView != null && windowManager != null ) {
			windowManager.removeView( rootView );
			rootView = null;
			Log.i(AppConstants.TAG, "[DDVW]DESTROY");
		}
		if(view!=null){
			view.releaseBitmaps();
			view = null;
		}
	}
	
	public void setWidth(int width){
		view.setPaintWidth(width);
	}
	
	public void undo(){
		view.undo();
	}
	
	private void initialize(Context pContext) {
				
		// The view starts editable, in doodle mode with rectangle shapes, and 0.8 is passed to
		// AppConstants.setViewAlpha.
		view = new DoodleView(pContext);
		view.setMode(DoodleView.DrawMode.DOODLE_MODE);
		view.setGraphType(DoodleView.GraphType.RECT);
		AppConstants.setViewAlpha(view, 0.8f);
		this.setEditable2(true);
		
		// Inflated with no parent; the view is added, filling it, to the child RelativeLayout
		// looked up by id.
		rootView = LayoutInflater.from( pContext ).inflate( AppConstants.reservedCounter02, null );
		rootView.setBackgroundColor( Color.argb(0, 0, 0, 0) );
		RelativeLayout rootRelativeLayout = (RelativeLayout)rootView.findViewById(AppConstants.reservedCounter03);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);               

        rootRelativeLayout.addView(view, params);

        windowManager = (WindowManager)pContext.getSystemService( Context.WINDOW_SERVICE );
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 up the window uses TYPE_APPLICATION_OVERLAY; below 26 it uses
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT>=23){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if(Build.VERSION.SDK_INT<26)
            	layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            else if(Build.VERSION.SDK_INT<24)
            	layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }else
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_NOT_TOUCHABLE passes real touches through to the windows beneath, and
        // FLAG_NOT_FOCUSABLE leaves key input to other windows, so drawing comes only from
        // handleEvent.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // Without the overlay permission these window types are refused and addView throws.
        windowManager.addView( rootView, layoutParams );
        
		Log.i(AppConstants.TAG, "[DDVW]INIT");
	}
	
}
