/*
 * Follows the app's start chain in one test, the way a phone launch would. It starts the backend
 * server, takes the launch intent from the package manager, then for each intent builds the named
 * activity, prints its name and saves a PNG of it under target/ with Screens.save. On
 * LingXinStartupActivity it taps message_ok in the privacy dialog so the chain goes on. The loop
 * ends when an activity starts nothing within its 500 ms of looper time.
 */
package com.evtavan.violintuner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app as a phone would, from the launcher to the main screen,
 * prints each activity reached and saves a picture of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void launch() throws Exception {
        backend.BackendServer.start();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int screen = 0;
        while (intent != null) {
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("activity reached: " + type.getName());
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            // Numbered from 1 in the order reached, e.g. target/screen-1-<simple name>.png.
            String png = "target/screen-" + (++screen) + "-" + type.getSimpleName() + ".png";
            Screens.save(activity, png);
            System.out.println("screen saved: " + png);
            // find searches every window, so the class check keeps a message_ok on any other
            // screen from being tapped.
            View agree = Screens.find(R.id.message_ok);
            if (agree != null && activity.getClass().getSimpleName().equals("LingXinStartupActivity")) {
                System.out.println("privacy dialog: agree");
                agree.performClick();
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
