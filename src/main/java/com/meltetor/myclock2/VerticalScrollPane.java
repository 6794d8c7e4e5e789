/*
 * A vertical scroll view that pages between items one pane-height tall: a quick swipe moves to the
 * next or previous item, and letting go after a drag snaps to the nearest one. Nothing scrolls
 * until setActive(true), because the touch listener consumes all events while inactive. The
 * overridden post installs the listener and gesture detector, and each constructor calls it.
 * mActiveFeature holds the current item index shared by the snap and fling paths.
 */
package com.meltetor.myclock2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;

public class VerticalScrollPane extends ScrollView {

	private GestureDetector mGestureDetector;
	private ArrayList mItems = null;
	/**
	 * Index of the item in view; the scroll target is always this index times the pane's height.
	 */
	private int mActiveFeature = 0;
	private boolean scrollActive = false;
	
	/**
	 * Distance in pixels and speed in pixels per second that a fling must exceed to change item.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	
	public VerticalScrollPane(Context context) {
		super(context);
		this.post(null);
	}

	public VerticalScrollPane(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.post(null);
	}

	public VerticalScrollPane(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.post(null);
	}
	
	public void setActive(boolean active) {
			this.scrollActive = active;
	}
	
	@Override
	public boolean post(Runnable action) {
		// Every call to post installs a fresh listener and detector, replacing the earlier ones.
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector.onTouchEvent(event)) {
					return true;
				} else if ((event.getAction() == MotionEvent.ACTION_UP && VerticalScrollPane.this.scrollActive) || 
						   (event.getAction() == MotionEvent.ACTION_CANCEL && VerticalScrollPane.this.scrollActive)) {
					// snap to the nearest item
					int scrollY = VerticalScrollPane.this.getScrollY();
					// v is this pane, so each item is taken to be one pane tall.
					int itemHeight = v.getMeasuredHeight();
					// Rounds to the nearest item: with scrollY 450 and height 300, (450 + 150) /
					// 300 = 2, so it scrolls to 600.
					VerticalScrollPane.this.mActiveFeature = ((scrollY + (itemHeight/2)) / itemHeight);
					int scrollTo = VerticalScrollPane.this.mActiveFeature * itemHeight;
					VerticalScrollPane.this.smoothScrollTo(0, scrollTo);
					return true;
				} else if (VerticalScrollPane.this.scrollActive) {
					// While active, other events go on to the ScrollView's normal scrolling; while
					// inactive, they are consumed so it stays still.
					return false;
				} else {
					return true;
				}
			}
		});
		
		mGestureDetector = new GestureDetector(new MyGestureDetector());
		return super.post(action);
	}
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try 
	        {
	            // An upward finger motion advances to the next item, clamped to the last child of
	            // the content; a downward one goes back, clamped at 0.
	            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY 
	            		&& VerticalScrollPane.this.scrollActive) {
	            	
	            	int itemHeight = VerticalScrollPane.this.getMeasuredHeight();
	            	// The last index is the child count of the content's first child minus one;
	            	// with 4 rows it is 3, so a fling at item 3 stays there.
	            	int lastItem = ((ViewGroup) VerticalScrollPane.this.getChildAt(0)).getChildCount() - 1;
	            	VerticalScrollPane.this.mActiveFeature = (VerticalScrollPane.this.mActiveFeature < lastItem)? VerticalScrollPane.this.mActiveFeature + 1:lastItem;
	            	VerticalScrollPane.this.smoothScrollTo(0, VerticalScrollPane.this.mActiveFeature*itemHeight);
	                return true;
	            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY 
	            		&& VerticalScrollPane.this.scrollActive) {
	            	
	            	int itemHeight = VerticalScrollPane.this.getMeasuredHeight();
	            	VerticalScrollPane.this.mActiveFeature = (VerticalScrollPane.this.mActiveFeature > 0)? VerticalScrollPane.this.mActiveFeature - 1:0;
	            	VerticalScrollPane.this.smoothScrollTo(0, VerticalScrollPane.this.mActiveFeature*itemHeight);
	                return true;
	            } else if (VerticalScrollPane.this.scrollActive) {
	            	return false;
	            }
	            // When inactive, the fling is reported as handled so nothing else acts on it.
	            return true;
	        } catch (Exception e) {
	            Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
	        }
	        return false;
	    }
	}

}
