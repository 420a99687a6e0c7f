/*
 * Resource and display helpers. All of them except getScreenWidth, which takes a Context, get the
 * application Context from ServiceLocator.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import framework.base.common.di.ServiceLocator;

public class ResourceUtils {

	public static int dpToPx(float dp) {
		return convertDp(ServiceLocator.getInstance().getContext(), dp);
	}

	private static int convertDp(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dp * displayMetrics.density + 0.5f);
	}

	public static int getColor(int colorId) {
		return getResources().getColor(colorId);
	}

	private static Context getContext() {
		return ServiceLocator.getInstance().getContext();
	}

	public static int getDrawableId(String iconName) {
		Resources res = getResources();
		// getIdentifier returns 0 when no drawable has that name in the app's package.
		return res.getIdentifier(iconName, "drawable", getContext()
				.getPackageName());
	}

	private static Resources getResources() {
		return getContext().getResources();
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	public static String getString(int strId) {
		return getResources().getString(strId);
	}

	public static float scaleValue(float value, float min, float max,
			float min2, float max2) {
		// Maps linearly from [min, max] to [min2, max2]: 5 in [0, 10] mapped to [100, 200] gives
		// 100 + 0.5 × 100 = 150. Equal min and max divide by zero, giving infinity or NaN.
		return min2 + (value - min) / (max - min) * (max2 - min2);
	}
}
