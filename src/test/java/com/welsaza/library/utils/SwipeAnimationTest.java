package com.welsaza.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeAnimationTest {

	@Test
	public void swipesWrapAroundWithTheirAnimationsAndSteepDragsAreNoSwipes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewFlipper flipper = new ViewFlipper(activity);
		SwipeAnimation.SetViewFlipper(activity, flipper);
		FrameLayout[] pages = new FrameLayout[3];
		for(int i = 0 ; i < pages.length ; i++) {
			pages[i] = new FrameLayout(activity);
			flipper.addView(pages[i]);
			SwipeAnimation.addLayout(pages[i]);
		}
		SwipeAnimation.setMaxPageSwipe(pages.length);

		// Rightward from the first page wraps to the last, entering from the left.
		assertEquals(true, swipe(pages[0], 100, 400, 0));
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(-100f, translation(flipper.getInAnimation(), 0), 0.01f);
		assertEquals(0f, translation(flipper.getInAnimation(), 1), 0.01f);
		assertEquals(100f, translation(flipper.getOutAnimation(), 1), 0.01f);

		// Leftward from the last page wraps to the first, entering from the right.
		assertEquals(true, swipe(pages[2], 400, 100, 0));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(100f, translation(flipper.getInAnimation(), 0), 0.01f);
		assertEquals(-100f, translation(flipper.getOutAnimation(), 1), 0.01f);

		// A drag that also moves over 250 px up or down is not a swipe.
		assertFalse(swipe(pages[0], 400, 100, 260));
		assertFalse(swipe(pages[0], 400, 100, -260));
		assertEquals(0, flipper.getDisplayedChild());

		// A recreated screen sets up again and counts its own three pages.
		ViewFlipper recreated = new ViewFlipper(activity);
		SwipeAnimation.SetViewFlipper(activity, recreated);
		for(int i = 0 ; i < pages.length ; i++) {
			pages[i] = new FrameLayout(activity);
			recreated.addView(pages[i]);
			SwipeAnimation.addLayout(pages[i]);
		}
		swipe(pages[0], 100, 400, 0);
		assertEquals(2, recreated.getDisplayedChild());
	}

	private static boolean swipe(FrameLayout page, float fromX, float toX, float dy) {
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		return page.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 300 + dy, 0));
	}

	/**@return The x translation at the start (0) or end (1) of the animation, in a 100 px wide parent. */
	private static float translation(Animation animation, int end) {
		animation.initialize(100, 100, 100, 100);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(end * animation.getDuration(), transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}
}
