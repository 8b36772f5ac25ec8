/*
 * Turns horizontal swipes on registered layouts into page changes of one ViewFlipper, with
 * matching slide animations. All state is static and shared, so SetViewFlipper must run first to
 * load the animations and build the touch listener. addLayout then attaches that listener and
 * counts one page per layout, and setMaxPageSwipe can override the count. The page index wraps
 * around in both directions.
 */
package com.welsaza.library.utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.welsaza.library.R;

public class SwipeAnimation {	
	private static final int SWIPE_MIN_DISTANCE = 125;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	
	private static Animation flip_in_from_left, flip_in_from_right,
						flip_out_to_left, flip_out_to_right,
						stay_still;	
	
	private static float downXValue, downYValue;
	private static float currentX, currentY;
	
	private static int maxPage = 0;
	private static int position = 0;
	
	private static View.OnTouchListener listener;
	
	public static void SetViewFlipper(final Context context, final ViewFlipper viewFlipper) {
		flip_in_from_left = AnimationUtils.loadAnimation(context, R.anim.push_in_from_left);
		flip_in_from_right = AnimationUtils.loadAnimation(context, R.anim.push_in_from_right);
		flip_out_to_left = AnimationUtils.loadAnimation(context, R.anim.push_out_to_left);
		flip_out_to_right = AnimationUtils.loadAnimation(context, R.anim.push_out_to_right);		
		stay_still = AnimationUtils.loadAnimation(context, R.anim.stay_still);
		// Because position is static, this shows the page that was current when the flipper was
		// last set up.
		viewFlipper.setDisplayedChild(position);
		// The pages are counted anew by addLayout, also when a recreated screen sets up again.
		maxPage = 0;
		
		listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true for the down event keeps the later up event coming to this
                // listener, so the start point is always recorded.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downXValue = motionEvent.getX();
                        downYValue = motionEvent.getY();
                        
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        currentX = motionEvent.getX();
                        currentY = motionEvent.getY();

                        // A drift of more than 250 pixels vertically is not treated as a swipe,
                        // and the event is left unconsumed.
                        if (Math.abs(currentY - downYValue) > SWIPE_MAX_OFF_PATH)
                            return false;
                        if (Math.abs(currentX - downXValue) > SWIPE_MIN_DISTANCE) {
                            if (downXValue < currentX) {
                                // A rightward swipe steps back with wraparound; with 3 pages and
                                // position 0 this gives (3 - 1 + 0) % 3 = 2.
                                position = (maxPage - 1 + position) % maxPage;
                                // The animations are set before the child changes, because the
                                // flipper uses whatever animations are current at the switch.
                                flipPrevious(viewFlipper);
                                viewFlipper.setDisplayedChild(position);
                            }
                            if (downXValue > currentX) {
                                position++;
                                // A leftward swipe steps forward; with 3 pages, position 2 becomes
                                // 3 % 3 = 0.
                                position = position % maxPage;
                                flipNext(viewFlipper);
                                viewFlipper.setDisplayedChild(position);
                            }
                        }
                        break;
                    }
                }
                return true;
            }
        };
	}
	
	public static void addLayout(final RelativeLayout layout) {
		layout.setOnTouchListener(listener);
		maxPage++;
	}
	
	public static void addLayout(final FrameLayout layout) {
		layout.setOnTouchListener(listener);
		maxPage++;
	}
	
	public static void setMaxPageSwipe(int num) {
		maxPage = num;
	}
	
	public static void flipNext(ViewFlipper viewFlipper) {
		viewFlipper.setInAnimation(flip_in_from_right);
		viewFlipper.setOutAnimation(flip_out_to_left);
	}
	
	public static void flipPrevious(ViewFlipper viewFlipper) {
		viewFlipper.setInAnimation(flip_in_from_left);
		viewFlipper.setOutAnimation(flip_out_to_right);
	}
	
	/**
	 * Sets the stay_still animation for both directions, so the next child change uses it in place
	 * of a slide.
	 */
	public static void stayStill(ViewFlipper viewFlipper) {
		viewFlipper.setInAnimation(stay_still);
		viewFlipper.setOutAnimation(stay_still);
	}
}
