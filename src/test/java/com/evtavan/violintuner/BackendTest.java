/*
 * Robolectric tests that drive the app's screens against a locally started BackendServer: feedback
 * and its god-mode query, the remote config fetch and failure counting, account closing, and
 * pay-record sync. setUp starts the server before each test. The remote-config test stops it and
 * starts it again in finally, so the server is running again when that test ends.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import backend.BackendServer;

import com.evtavan.violintuner.setting.FeedbackActivity;
import framework.base.common.di.ServiceLocator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    @Rule
    public final Screens.Process process = new Screens.Process();

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    /**
     * Builds a fresh FeedbackActivity, types the text and fires the toolbar's send item, just as a
     * tap on the menu would.
     */
    private static FeedbackActivity send(String text) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_content)).setText(text);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
        return activity;
    }

    @Test
    public void feedbackReachesTheBackendAndTheGodModeQueryShowsIt() {
        // The activity finishes once the backend has accepted the feedback, so the test waits for
        // that before it reads the toast.
        FeedbackActivity activity = send("E弦总是跑音");
        Screens.waitFor(activity::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        // God-mode commands need a bound union id, as FeedbackTest shows. With this id, the query
        // with limit=1 is answered with the latest feedback, which is the one just sent.
        SettingsStoreImpl.getInstance().setUserUnionId("admin-union-id");
        FeedbackActivity god = send("*#godmode=true&magic=234996&limit=1");
        Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("nickName:"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("content:E弦总是跑音"));
        // After the query, the edit field holds a new command: a different magic value, an empty
        // union id, and the device id in the "androidId_" form made by DefaultPlatformService.
        String command = ((EditText) god.findViewById(R.id.edit_content)).getText().toString();
        assertTrue(command, command.startsWith("*#godmode=true&magic=7743538&unid=empty&device=androidId_"));
    }

    @Test
    public void remoteConfigReachesTheSettingsAndAFailedFetchCountsAnError() throws Exception {
        SettingsStore store = SettingsStoreImpl.getInstance();
        Screens.mainScreen();
        // Waits until a value the fetched config sets has arrived, then checks the price and the
        // other pay flags that the backend's config carries.
        Screens.waitFor(store::isQqPayEnabled);
        assertEquals(12f, store.getPrice(), 0f);
        assertTrue(store.isAliPayEnabled() && store.isWxPayEnabled() && !store.isPayFuncEnabled());

        BackendServer.stop();
        try {
            // Removing the last-sync key makes the next main screen fetch the config again.
            app.util.SettingProxy.getInstance().remove("lingxintech_last_sync");
            // Worked example: nine failures are stored and the server is down, so one more failed
            // fetch turns the pay function on. incrementFetchErrorCount then returning 1 shows the
            // count was reset to 0.
            app.settings.PrefSettings.getInstance().setFetchErrorCount(9);
            Screens.mainScreen();
            Screens.waitFor(store::isPayFuncEnabled);
            assertEquals(1, store.incrementFetchErrorCount());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void closingTheAccountInTheMainScreenLogsTheUserOut() {
        SettingsStoreImpl.getInstance().setUserUnionId("closing-user");
        SettingsStoreImpl.getInstance().setUserName("小明");
        Screens.mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_account);
        Screens.tap(R.id.userinfo_close_account);
        Screens.tap(R.id.media_more_ok_tv);
        // Tapped twice: a second confirmation that uses the same button id follows the first.
        Screens.tap(R.id.media_more_ok_tv);
        Screens.waitFor(() -> SettingsStoreImpl.getInstance().getUserUnionId() == null);
        Screens.waitFor(() -> "注销成功！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payRecordSyncActivatesADeviceTheBackendKnows() {
        SettingsStoreImpl.getInstance().setUserUnionId("admin-union-id");
        // Uses the device id the app reports itself, so the god-mode command activates this very
        // device.
        String device = ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        send("*#godmode=true&magic=7743538&unid=&device=" + device);
        Screens.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("神迹："));

        // The settings sheet shows its pay rows only after this mark, as MetronomeTest checks for
        // the pay row.
        SettingsStoreImpl.getInstance().markFirstPopPayShown();
        Screens.mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_pay_get_record);
        Screens.waitFor(SettingsStoreImpl.getInstance()::isPaymentEnabled);
    }
}
