/*
 * Colors the status bar and reports its height. On API 21 and up the window's status bar color is
 * set directly. On API 19 and 20 a colored view of status bar height is added to the content view.
 * Below 19 nothing happens, and any exception is swallowed.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class StatusBarUtils {

	private static final int defaultStatusBarColor = Color
			.parseColor("#FF000000");

	// 状态栏颜色
	@TargetApi(21)
	public static void setStatusBarColor(Activity act, int color) {
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				// -1 means no color was given: API 21 and up leave the bar unchanged, and API
				// 19–20 use opaque black. Opaque white also has the int value -1, so it is handled
				// the same way.
				if (color != -1)
					act.getWindow().setStatusBarColor(color);
			} else if (Build.VERSION.SDK_INT >= 19
					&& Build.VERSION.SDK_INT < 21) {
				final int statusBarColor = color != -1 ? color
						: defaultStatusBarColor;

				ViewGroup decor = act
						.findViewById(android.R.id.content);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						getStatusBarHeight(act));
				View statusBarView = new View(act);
				statusBarView.setBackgroundColor(statusBarColor);
				// Each call on API 19–20 adds another view to the content view.
				decor.addView(statusBarView, params);
			}
		} catch (Exception e) {
		}
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		// A resource id of 0 means the platform has no such dimen, so the height is reported as 0.
		if (resourceId > 0)
			result = context.getResources().getDimensionPixelSize(resourceId);
		return result;
	}
}
