/*
 * Drives the settings sheet of the main screen, opened through Screens, and checks its effects.
 * Each test opens the sheet with tiaoyinqi_btn_set, taps a row, then looks at SettingsStoreImpl,
 * the shown views, the clipboard, the latest toast or alert dialog, or the next started activity.
 * setUp marks the remote config as just fetched before any screen opens, and the Process rule
 * resets screens and the settings proxy after each test.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import framework.base.common.di.ServiceLocator;

import com.evtavan.violintuner.setting.FeedbackActivity;
import com.evtavan.violintuner.startup.LingXinMainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsSheetTest {
    @Rule
    public final Screens.Process process = new Screens.Process();
    /**
     * Tests write the user into this store before mainScreen, so the screen starts with that user
     * already bound.
     */
    private final SettingsStore store = SettingsStoreImpl.getInstance();

    @Before
    public void setUp() {
        // Must come before mainScreen in every test so the screen starts without fetching the
        // remote config.
        Screens.configFetchedNow();
    }

    /**
     * position is an adapter position but getChildAt takes an index among visible rows, so the
     * first visible position is subtracted, e.g. position 3 with first visible 0 gives child 3; a
     * row scrolled out of view yields null.
     */
    private static void pickBackground(int position) {
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_bg);
        // Lets the picker dialog show and lay out its list before a child row is looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = Screens.find(R.id.picker_list);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void backgroundPickerAppliesAndKeepsTheChoice() {
        LingXinMainActivity activity = Screens.mainScreen().get();
        pickBackground(3);
        // Index 3 shows drawable bg3; index 0 shows the plain colour R.color.bg, so that
        // background is read as a ColorDrawable.
        assertEquals(3, store.getBgIndex());
        assertEquals(R.drawable.bg3, shadowOf(activity.findViewById(R.id.root_bg).getBackground()).getCreatedFromResId());
        pickBackground(0);
        assertEquals(activity.getResources().getColor(R.color.bg),
                ((ColorDrawable) activity.findViewById(R.id.root_bg).getBackground()).getColor());
        // Read from a newly opened sheet, so this checks what the sheet shows on opening, not a
        // label updated in place.
        assertEquals("纯色", ((TextView) reopenSheet(R.id.setting_bg_status)).getText().toString());
    }

    private static android.view.View reopenSheet(int id) {
        Screens.tap(R.id.tiaoyinqi_btn_set);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // null when the sheet shows no view with this id.
        return Screens.find(id);
    }

    @Test
    public void rowsCopyTheSupportNumberAndOpenFeedbackAndThePolicies() {
        LingXinMainActivity activity = Screens.mainScreen().get();
        // Each row is reached by a fresh tap on the settings button.
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_fuck_qq);
        // Gives the copy and the toast 200 ms to post.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getText().toString());
        assertEquals("已复制客服QQ号", ShadowToast.getTextOfLatestToast());

        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_fuck);
        // getNextStartedActivity removes the oldest queued intent, so each check reads the intent
        // from the row just tapped.
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_privacy);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.app-server.example/violin/agreement_j.html", privacy.getDataString());
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_agreement);
        assertEquals("https://www.app-server.example/violin/agreement1_j.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void boundUserIsShownAndFiveTapsShowTheUserInfo() {
        store.setUserUnionId("union-7");
        store.setUserName("小明");
        Screens.mainScreen();
        assertEquals("小明", ((TextView) reopenSheet(R.id.wx_bind_title)).getText().toString());
        // Five clicks with no looper time between them; the info dialog is read afterwards as the
        // latest alert dialog.
        for (int i = 0; i < 5; i++) {
            Screens.find(R.id.wx_bing_btn).performClick();
        }
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(info).getMessage().toString();
        // The message must hold the name, the union id and the device id from ServiceLocator; the
        // whole message is the failure text.
        assertTrue(message, message.contains("小明") && message.contains("union-7")
                && message.contains(ServiceLocator.getInstance().getDeviceInfo().getDeviceId()));
    }

    @Test
    public void accountPopupsShowTheUserAndLogoutAsksFirst() {
        store.setUserUnionId("union-8");
        store.setUserName("小红");
        Screens.mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_account);
        assertEquals("微信帐号：小红", Screens.text(R.id.setting_nickname));
        Screens.tap(R.id.userinfo_third_account);
        assertEquals("小红", Screens.text(R.id.wx_bind_name));

        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_account);
        Screens.tap(R.id.setting_logout);
        assertEquals("确定要退出登录状态吗？", Screens.text(R.id.confirm_dilog_msg_short));
        Screens.tap(R.id.media_more_ok_tv);
        // Confirming the logout dialog clears the union id in the store.
        assertNull(store.getUserUnionId());
    }

    @Test
    public void anActivatedAccountCannotBeClosed() {
        store.setUserUnionId("union-9");
        // With payment enabled, both confirm steps are passed, yet the last dialog is still a
        // confirmation and the union id stays.
        store.enablePayment();
        Screens.mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_account);
        Screens.tap(R.id.userinfo_close_account);
        assertEquals("申请注销帐号", Screens.text(R.id.close_account_dialog_title));
        Screens.tap(R.id.media_more_ok_tv);
        assertEquals("注销帐号确认", Screens.text(R.id.close_account_dialog_title));
        Screens.tap(R.id.media_more_ok_tv);
        assertEquals("注销帐号确认", Screens.text(R.id.confirm_dilog_title));
        assertEquals("union-9", store.getUserUnionId());
    }
}
