package app.base.lib.util.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import app.util.StatusBarUtils;

/**
 * Status bar and display cutout of a window.
 */
public class StatusBarHelper {
    private static final StatusBarHelper INSTANCE = new StatusBarHelper();

    public static StatusBarHelper getInstance() {
        return INSTANCE;
    }

    /**
     * True when the window's display has a cutout (notch); false before the window is attached.
     */
    public boolean isNotchSupported(Window window) {
        DisplayCutout cutout = cutout(window);
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /**
     * Null before API 28, before the window is attached, or on a display without a cutout.
     */
    private static DisplayCutout cutout(Window window) {
        if (Build.VERSION.SDK_INT < 28) {
            return null;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    /**
     * Content is drawn behind a transparent status bar.
     */
    public void setupImmersive(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * The cutout's top inset where the display has one, else the system's status bar height.
     */
    public int getStatusBarHeight(Window window) {
        DisplayCutout cutout = cutout(window);
        if (cutout != null) {
            return cutout.getSafeInsetTop();
        }
        return StatusBarUtils.getStatusBarHeight(window.getContext());
    }
}
