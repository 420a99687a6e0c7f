/*
 * Checks LingXinStartupActivity when started with a launcher intent. On a first run it shows a
 * privacy dialog: agreeing starts LingXinMainActivity on its tuner content and finishes, while
 * cancelling twice finishes without starting anything. Once agreed, a later start moves to the
 * main screen on its own after a delay. Each test reads the started intent with
 * getNextStartedActivity, and the Process rule resets screens and the settings proxy between
 * tests.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.evtavan.violintuner.startup.LingXinApplication;
import com.evtavan.violintuner.startup.LingXinMainActivity;
import com.evtavan.violintuner.startup.LingXinStartupActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public final Screens.Process process = new Screens.Process();

    /**
     * Same action and category as a home-screen launch, so the activity gets the intent a phone
     * would give it.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstRunAgreesToPrivacyAndOpensTheTuner() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LingXinApplication);
        LingXinStartupActivity startup = Robolectric.buildActivity(LingXinStartupActivity.class, launcher())
                .setup().get();
        // 300 ms of looper time lets the dialog be posted and shown before find looks for it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View agree = Screens.find(R.id.message_ok);
        assertNotNull("privacy dialog", agree);
        agree.performClick();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(LingXinMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
        LingXinMainActivity main = Robolectric.buildActivity(LingXinMainActivity.class, next).setup().get();
        // The main screen opens on tiaoyinqi_content with jiepai_content hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tiaoyinqi_content).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.jiepai_content).getVisibility());
    }

    @Test
    public void refusingThenQuittingClosesTheApp() {
        LingXinStartupActivity startup = Robolectric.buildActivity(LingXinStartupActivity.class, launcher())
                .setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // find runs again after the first click, so the second click goes to whichever
        // message_cancel is shown topmost at that moment.
        Screens.<View>find(R.id.message_cancel).performClick();
        Screens.<View>find(R.id.message_cancel).performClick();
        assertTrue(startup.isFinishing());
        assertEquals(null, shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void laterRunGoesToTheMainScreenAfterHalfASecond() {
        LingXinStartupActivity first = Robolectric.buildActivity(LingXinStartupActivity.class, launcher())
                .setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Screens.<View>find(R.id.message_ok).performClick();
        // The agreement from this first start stays for the rest of this test, so the second start
        // takes the later-run path.
        assertNotNull(shadowOf(first).getNextStartedActivity());

        LingXinStartupActivity again = Robolectric.buildActivity(LingXinStartupActivity.class, launcher())
                .setup().get();
        // Nothing after 400 ms but the main screen after 500 ms: the delay falls between 400 and
        // 500 ms of looper time.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(LingXinMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
