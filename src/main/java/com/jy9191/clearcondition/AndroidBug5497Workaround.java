/*
 * A global-layout listener on the content view's first child runs resizeChild on every layout
 * pass, which reads the window's visible frame and resizes the child only when that height changed
 * since the last pass, kept in visibleHeightBefore.
 */
package com.jy9191.clearcondition;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Android bug 5497: adjustResize does nothing in a full-screen activity. This
 * sizes the content's child to the visible frame while the soft keyboard is up.
 */
public class AndroidBug5497Workaround {
	private final View child;
	private int visibleHeightBefore;

	/**
	 * Call after the content view is set, because the constructor takes the first child of
	 * android.R.id.content.
	 */
	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		child = content.getChildAt(0);
		child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				resizeChild();
			}
		});
	}

	private void resizeChild() {
		Rect frame = new Rect();
		child.getWindowVisibleDisplayFrame(frame);
		int visibleHeight = frame.height();
		if (visibleHeight == visibleHeightBefore) {
			return;
		}
		int fullHeight = child.getRootView().getHeight();
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// More than a quarter hidden counts as the keyboard: a 2000-pixel root with 1200 visible
		// hides 800, over 500, so the height becomes 1200; with 1900 visible only 100 is hidden,
		// so the height goes back to 2000.
		params.height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : fullHeight;
		child.requestLayout();
		visibleHeightBefore = visibleHeight;
	}
}
