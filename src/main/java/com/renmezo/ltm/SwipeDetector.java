/*
 * Classifies a drag as a horizontal or vertical swipe by comparing each move position with where
 * the touch went down, storing the result for swipeDetected and getAction. Horizontal movement
 * beyond 40 px is tested first, so it wins over vertical movement beyond 80 px. Its static fields
 * are shared by every instance.
 */
package com.renmezo.ltm;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

public class SwipeDetector implements OnTouchListener {

	private static final String logTag = "SwipeDetector";

	public static int flag_right = 0;
	public static int flag_left = 0;

	/**
	 * Static and readable anywhere; it holds "ltr" or "rtl" for the last horizontal swipe until
	 * overwritten.
	 */
	public static String swipedetectorstatus = "";

	private float downX, downY, upX, upY;
	int HORIZONTAL_MIN_DISTANCE = 40;
	int VERTICAL_MIN_DISTANCE = 80;

	public enum Action {
		LR, // Left to Right
		RL, // Right to Left
		TB, // Top to bottom
		BT, // Bottom to Top
		None // when no action was detected
	}

	private Action mSwipeDetected = Action.None;

	public boolean swipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		// Only down and move are handled; up and any other action fall through and return false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			downY = event.getY();
			// Each new touch clears the previous result.
			mSwipeDetected = Action.None;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			upX = event.getX();
			upY = event.getY();

			// Start minus current, so a negative value means the finger moved right or down: down
			// at x 100 and now at 150 gives -50, which exceeds 40 and yields LR.
			float deltaX = downX - upX;
			float deltaY = downY - upY;

			// horizontal swipe detection
			if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
				// left or right
				if (deltaX < 0) {
					Log.i(logTag, "Swipe Left to Right");
					flag_left = 1;

					swipedetectorstatus = "ltr";

					mSwipeDetected = Action.LR;
					return true;
				}
				if (deltaX > 0) {
					Log.i(logTag, "Swipe Right to Left");

					swipedetectorstatus = "rtl";

					mSwipeDetected = Action.RL;
					return true;
				}

			} else

			// vertical swipe detection
			if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) {
				// top or down
				if (deltaY < 0) {
					mSwipeDetected = Action.TB;
					// Vertical swipes are recorded but not consumed, unlike horizontal ones and
					// moves below either threshold, which return true.
					return false;
				}
				if (deltaY > 0) {
					mSwipeDetected = Action.BT;
					return false;
				}

			}
			return true;
		}
		}

		return result;
	}

}
