package com.meltetor.myclock2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

/**
 * Horizontal scroll view paged by its own width: it snaps to the nearest page on release and moves
 * one page per fling.
 */
public class HorizontalSwipeableView extends HorizontalScrollView
{
	private GestureDetector mGestureDetector;
	private ArrayList<Integer> mItems = null;
	private int mActiveFeature = 0;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private Handler mHandler = new MyHandler();
	private static final int WHAT = 1;

	public HorizontalSwipeableView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public HorizontalSwipeableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public HorizontalSwipeableView(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// Let the gesture detector handle flings first.
	            if (mGestureDetector.onTouchEvent(event))
	            {
	                // A fling the detector consumes skips the snap below.
	                return true;
	            } 
	            else if (event.getAction() == MotionEvent.ACTION_UP || 
	                    event.getAction() == MotionEvent.ACTION_CANCEL)
	            {
	                /**  
	                 * If the user has lifted their finger or pressed cancel 
	                 * on the touch event.
	                 */
	                final int scrollX = HorizontalSwipeableView.this.getScrollX();
	                final int featureWidth = v.getMeasuredWidth();
	                /**
	                 * Snap to the page nearest to the current scroll position.
	                 */
	                mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
	                final int scrollTo = mActiveFeature * featureWidth;
	                smoothScrollTo(scrollTo, 0);
	                return true;
	            }
	            else
	            {
	              return false;
	            }
			}
		});
		mGestureDetector = new GestureDetector(new MyGestureDetector());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		Message msg = Message.obtain();
		msg.arg1 = oldt;
		msg.arg2 = t;
		msg.what = WHAT;
		// Each scroll change posts a message 500 ms later. The handler treats a message as the
		// last one only when no newer one is still queued, i.e. scrolling has been quiet for 500
		// ms.
		mHandler.sendMessageDelayed(msg, 500);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{	
				/**
				 * A fast enough swipe over the minimum distance moves one page
				 * to the right or left, bounded by the first and last item.
				 */
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					/**
					 * We're going left. Get the total width of a view in this horizontalscrollview.
					 */
					int featureWidth = getMeasuredWidth();
					/**
					 * Now we know how wide the view is, so using the activeFeature
					 * variable we can now increment this and scroll programmatically when
					 * smoothScrollTo is called. The pages are the children of the content.
					 */
					int lastFeature = ((ViewGroup) getChildAt(0)).getChildCount() - 1;
					mActiveFeature = (mActiveFeature < lastFeature)? mActiveFeature + 1:lastFeature;
					/**
					 * Now scroll to it.
					 */
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					return true;
				}
				else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					/**
					 * Going right. Do the opposite of the above to get the previous view of the 
					 * horizontal scroll view.
					 */
					int featureWidth = getMeasuredWidth();
					mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
					smoothScrollTo(mActiveFeature * featureWidth, 0);
					return true;
				}
				// A short or slow fling is not consumed, so that release snaps to the nearest page.
				return false;
			}
			catch (Exception e)
			{
			    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
	}

	class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(!hasMessages(WHAT))
			{
				/**
				 * No newer scroll message is pending, so this is the final one.
				 */
				Log.i("TestScroll", "Last msg!. Position from " + msg.arg1 + " to " + msg.arg2);
			}
		}
	}  
}
