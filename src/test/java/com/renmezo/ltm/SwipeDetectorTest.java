package com.renmezo.ltm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import com.renmezo.ltm.testing.AppTestRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The side list of the status screen opens and closes on the direction SwipeDetector reports. */
@RunWith(AppTestRunner.class)
public class SwipeDetectorTest {

	private static boolean move(SwipeDetector d, float x0, float y0, float x1, float y1) {
		d.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		return d.onTouch(null, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
	}

	@Test
	public void horizontalSwipesGiveTheirDirection() {
		SwipeDetector d = new SwipeDetector();
		assertTrue(move(d, 10, 100, 200, 100));
		assertEquals(SwipeDetector.Action.LR, d.getAction());
		assertEquals("ltr", SwipeDetector.swipedetectorstatus);
		assertTrue(move(d, 200, 100, 10, 100));
		assertEquals(SwipeDetector.Action.RL, d.getAction());
		assertEquals("rtl", SwipeDetector.swipedetectorstatus);
	}

	@Test
	public void shortAndVerticalMovesAreNoHorizontalSwipe() {
		SwipeDetector d = new SwipeDetector();
		assertTrue(move(d, 100, 100, 130, 130));
		assertFalse(d.swipeDetected());
		assertFalse(move(d, 100, 10, 100, 300));
		assertEquals(SwipeDetector.Action.TB, d.getAction());
	}
}
