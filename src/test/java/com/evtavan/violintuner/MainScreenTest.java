/*
 * Robolectric tests of the main screen: a promote entry in the remote config shows a dialog once
 * and opens its target, an update older than this build is not promoted, the uncaught-exception
 * handler installed at start opens the crash screen, and a stored header image becomes a round
 * avatar. Screens.withRemoteConfig supplies the given config array while its block runs, and the
 * backend is started before each test.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.settings.SettingsStoreImpl;
import app.util.SettingProxy;
import backend.BackendServer;

import com.evtavan.violintuner.crash.CrashCaughtActivity;
import com.evtavan.violintuner.startup.LingXinMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final Screens.Process process = new Screens.Process();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    @Test
    public void promoteFromTheRemoteConfigShowsOnceAndOpensItsPage() throws Exception {
        // The promote value is a JSON object carried as a string inside the config array. Its
        // quotes are therefore escaped once for the array's JSON and once more for Java.
        String promote = "{\\\"title\\\":\\\"新曲谱\\\",\\\"comments\\\":\\\"来看看\\\",\\\"confirm\\\":\\\"打开\\\","
                + "\\\"action\\\":1,\\\"target\\\":\\\"https://www.app-server.example/violin/news.html\\\"}";
        Screens.withRemoteConfig("[{\"name\":\"promote\",\"value\":\"" + promote + "\"},"
                + "{\"name\":\"price\",\"value\":\"20\"}]", () -> {
            LingXinMainActivity activity = Screens.mainScreen().get();
            Screens.waitFor(() -> "新曲谱".equals(Screens.text(R.id.confirm_dilog_title)));
            // Tapping media_more_cancel opens the promote's target. The next started activity
            // carries the target URL as its data.
            Screens.tap(R.id.media_more_cancel);
            assertEquals("https://www.app-server.example/violin/news.html",
                    shadowOf(activity).getNextStartedActivity().getDataString());

            // Forces a new fetch with a changed stored price. Waiting for the price to become 20
            // proves the config was read again, and the missing dialog proves the promote is shown
            // only once.
            SettingProxy.getInstance().remove("lingxintech_last_sync");
            SettingsStoreImpl.getInstance().setPrice(1f);
            Screens.mainScreen();
            Screens.waitFor(() -> SettingsStoreImpl.getInstance().getPrice() == 20f);
            assertNull(Screens.text(R.id.confirm_dilog_title));
        });
    }

    @Test
    public void anUpdateOlderThanThisVersionIsNotPromoted() throws Exception {
        // A version of 0 is older than this build, so this update is not promoted.
        String promote = "{\\\"title\\\":\\\"旧版本\\\",\\\"action\\\":0,\\\"version\\\":0}";
        Screens.withRemoteConfig("[{\"name\":\"promote\",\"value\":\"" + promote + "\"},"
                + "{\"name\":\"QQPay\",\"value\":\"true\"}]", () -> {
            Screens.mainScreen();
            // The QQPay entry gives the test something to wait for. Once it has been applied, the
            // whole config has been handled, so the absent dialog is a real result and not an
            // early check.
            Screens.waitFor(SettingsStoreImpl.getInstance()::isQqPayEnabled);
            assertNull(Screens.find(R.id.confirm_dilog_title));
        });
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithItsStackTrace() {
        LingXinMainActivity activity = Screens.mainScreen().get();
        IllegalStateException crash = new IllegalStateException("tuner crashed");
        // Calls the default handler directly. It is the handler SdkInitializer installed, so it
        // starts CrashCaughtActivity from the application.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(CrashCaughtActivity.class.getName(), intent.getComponent().getClassName());
        // The crash screen is built from the very intent the handler started.
        // Log.getStackTraceString begins with the exception's class and message, and that is what
        // the text view shows first.
        CrashCaughtActivity screen = Robolectric.buildActivity(CrashCaughtActivity.class, intent).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.crash_info)).getText().toString();
        assertTrue(shown, shown.startsWith("java.lang.IllegalStateException: tuner crashed"));
    }

    @Test
    public void storedHeaderShowsTheRoundAvatarElseTheSettingsIcon() throws Exception {
        // With no stored header, the settings icon is visible and the avatar view is gone.
        LingXinMainActivity plain = Screens.mainScreen().get();
        assertEquals(View.VISIBLE, plain.findViewById(R.id.tiaoyinqi_btn_set_ic).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.tiaoyinqi_btn_user_ic).getVisibility());

        File header = new File(RuntimeEnvironment.getApplication().getCacheDir(), "header.png");
        // The image is 80 by 60, so its sides differ. The equal width and height checked below
        // therefore come from the avatar's own shaping.
        Bitmap square = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(header)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingsStoreImpl.getInstance().setUserHeader(header.toURI().toString());
        LingXinMainActivity activity = Screens.mainScreen().get();
        ImageView avatar = activity.findViewById(R.id.tiaoyinqi_btn_user_ic);
        assertEquals(View.GONE, activity.findViewById(R.id.tiaoyinqi_btn_set_ic).getVisibility());
        Screens.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        assertEquals(shown.getWidth(), shown.getHeight());
        assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Pixel (1,1) lies in a corner outside the circle, so it is fully transparent, while the
        // centre keeps the blue.
        assertEquals(0, Color.alpha(shown.getPixel(1, 1)));
    }
}
