/*
 * Robolectric tests of FeedbackActivity's handling that needs no backend: empty text is refused,
 * "*#debug=" commands store the debug flag and switch logging at once, and god-mode commands are
 * refused while no union id is bound. Each test types into the edit field and fires the toolbar's
 * send action through send.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.util.LogUtils;
import app.util.SettingProxy;

import com.evtavan.violintuner.setting.FeedbackActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final Screens.Process process = new Screens.Process();
    private FeedbackActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void send(String text) {
        ((EditText) activity.findViewById(R.id.edit_content)).setText(text);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
    }

    @Test
    public void emptyFeedbackIsRefused() {
        send("");
        assertEquals("请填写您的投诉或建议", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void debugCommandsStoreTheDebugFlagAndSwitchTheLog() {
        // The command writes setting_debug_mode and switches LogUtils immediately. So only the
        // message logged while the flag was on reaches the "sampleapp" tag, and the list holds
        // just "on".
        send("*#debug=true");
        assertTrue(SettingProxy.getInstance().getBoolean("setting_debug_mode", false));
        LogUtils.debug("on");
        send("*#debug=false");
        assertFalse(SettingProxy.getInstance().getBoolean("setting_debug_mode", true));
        LogUtils.debug("off");
        assertEquals("[on]", ShadowLog.getLogsForTag("sampleapp").stream().map(item -> item.msg).toList().toString());
        // Commands leave the activity open, whereas a successful submission in BackendTest
        // finishes it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void godModeNeedsABoundUser() {
        send("*#godmode=true&magic=234996&limit=1");
        assertEquals("你不是神", ShadowToast.getTextOfLatestToast());
        // Even the longer command form, with magic, unid and device, is refused while no union id
        // is bound.
        send("*#godmode=true&magic=7743538&unid=x&device=#1");
        assertEquals("你不是神", ShadowToast.getTextOfLatestToast());
    }
}
