/*
 * A single shared instance whose apply sets FLAG_FULLSCREEN on one activity's window. It has to be
 * called for each activity, because the flag belongs to that window only.
 */
package framework.base.common.util.screen;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Full screen through the window flag as well, for systems that ignore the UI visibility flags.
 */
public class ScreenCompat {
    private static final ScreenCompat INSTANCE = new ScreenCompat();

    public static ScreenCompat getInstance() {
        return INSTANCE;
    }

    public void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
