/*
 * Reference-counts requests to lock an Activity in portrait. requestPortrait adds a token and
 * calls update, which saves the current requested orientation in baseOrientation the first time it
 * forces portrait. Releasing the last token, or the screen becoming ineligible, restores that
 * saved value and resets baseOrientation to NONE. The lock applies only when the smallest screen
 * width is under 600dp and, from Android N, outside multi-window mode.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;

import java.util.ArrayList;

import org.telegram.messenger.FileLog;

public final class OrientationController {

	private static final int LARGE_SCREEN_DP = 600;
	/**
	 * Sentinel for no saved orientation; Integer.MIN_VALUE is not one of the ActivityInfo
	 * orientation constants.
	 */
	private static final int NONE = Integer.MIN_VALUE;

	private final Activity activity;
	private final ArrayList<Request> portraitRequests = new ArrayList<>();
	private int baseOrientation = NONE;

	public interface Request {
		void release();
	}

	OrientationController(Activity activity) {
		this.activity = activity;
	}

	public static OrientationController of(Activity activity) {
		// Only LaunchActivity provides a controller; any other Activity gets null, so callers must
		// check.
		return activity instanceof LaunchActivity LA
				? LA.getOrientationController()
				: null;
	}

	public Request requestPortrait() {
		var request = new Request() {
			@Override
			public void release() {
				// remove returns false on a second release, so releasing twice does not run update
				// again.
				if (portraitRequests.remove(this))
					update();
			}
		};
		portraitRequests.add(request);
		update();
		return request;
	}

	void update() {
		try {
			// With no requests or an ineligible screen, the saved orientation is restored once and
			// cleared, so a later request records a fresh base.
			if (portraitRequests.isEmpty() || !canFixOrientation()) {
				if (baseOrientation != NONE) {
					activity.setRequestedOrientation(baseOrientation);
					baseOrientation = NONE;
				}
				return;
			}

			// Captured only on the first forced change, so repeated requests never overwrite the
			// base with portrait.
			if (baseOrientation == NONE)
				baseOrientation = activity.getRequestedOrientation();
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (Exception error) { FileLog.e(error); }
	}

	private boolean canFixOrientation() {
		return activity.getResources().getConfiguration().smallestScreenWidthDp < LARGE_SCREEN_DP
			&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !activity.isInMultiWindowMode());
	}
}
