/*
 * Robolectric tests of WeChat sign-in, activation and payment against a locally started
 * BackendServer. Tests write the settings store directly to reach the state they need (pay
 * function on, first pay popup shown, a union id bound). They open the main screen through
 * mainScreen, so the controller field can drive its lifecycle, and reach the pay sheet with
 * openPaySheet. Answers from WeChat and the QQ wallet come back the way they do on a device: as an
 * intent to the app's entry or callback activity, built with the real SDK classes. A paid order is
 * kept under POST_PAYINFO until the backend has taken it.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.settings.PrefSettings;
import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import app.util.Md5Utils;
import app.util.SettingProxy;
import backend.BackendServer;

import com.evtavan.violintuner.qqpay.CallbackActivity;
import com.evtavan.violintuner.startup.LingXinMainActivity;
import com.evtavan.violintuner.widget.LoadingDialog;
import com.evtavan.violintuner.wxapi.WXEntryActivity;
import com.evtavan.violintuner.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule
    public final Screens.Process process = new Screens.Process();
    /**
     * One hour in milliseconds, used to move the first-start time and the last pay date into the
     * past.
     */
    private static final long HOUR = 3600_000L;
    /**
     * The app's own settings singleton. Tests write to it directly to set state before opening a
     * screen.
     */
    private final SettingsStore store = SettingsStoreImpl.getInstance();
    private ActivityController<LingXinMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
    }

    /** The state a device has after a remote config with the pay function on. */
    private void payFunctionOn() {
        store.setPayFuncEnabled(true);
        Screens.configFetchedNow();
    }

    private LingXinMainActivity mainScreen() {
        controller = Screens.mainScreen();
        return controller.get();
    }

    private static void waitForToast(String text) {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Settings sheet, pay row, then the activation prompt's button. */
    private static void openPaySheet() {
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_pay);
        Screens.tap(R.id.message_ok);
    }

    /** WeChat hands its answer to the app's entry activity, as it does on a device. */
    private static void answerFromWeChat(BaseResp resp, Class<?> entry) {
        // The entry activity receives the response bundle the SDK way. The token entry is what the
        // SDK's intent handling checks before it accepts the answer as coming from WeChat.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer;
        // Other activities may have been started first, so the loop skips started intents until it
        // finds the one for the entry class.
        do {
            answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!entry.getName().equals(answer.getComponent().getClassName()));
        // The entry activity is built from that intent, and the main looper is drained so its
        // response handling, toasts and store writes have run before the test asserts.
        Robolectric.buildActivity(entry.asSubclass(android.app.Activity.class), answer).setup();
        ShadowLooper.idleMainLooper();
    }

    private static SendAuth.Resp signIn(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    /** Main screen with WeChat on the device, then the settings sheet's bind button. */
    private void bindFromTheSettingsSheet() {
        // Installing a package under WeChat's name makes the app find WeChat present, so the bind
        // button goes on to a sign-in rather than asking for WeChat to be installed.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        Screens.configFetchedNow();
        mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.wx_bing_btn);
    }

    @Test
    public void weChatSignInShowsTheUserAndACancelLeavesNone() {
        bindFromTheSettingsSheet();
        // A cancelled sign-in closes the loading dialog and binds no union id.
        answerFromWeChat(signIn(BaseResp.ErrCode.ERR_USER_CANCEL, null), WXEntryActivity.class);
        assertFalse(LoadingDialog.getInstance(controller.get()).isShowing());
        assertEquals(null, store.getUserUnionId());

        // An OK answer carries a code that the backend turns into the violinist's union id and
        // nick name, and the nick name appears in the sheet's bind title. Sign-in alone does not
        // activate the app.
        answerFromWeChat(signIn(BaseResp.ErrCode.ERR_OK, "code-for-violinist"), WXEntryActivity.class);
        Screens.waitFor(() -> "violinist-union-id".equals(store.getUserUnionId()));
        Screens.tap(R.id.tiaoyinqi_btn_set);
        assertEquals("小提琴手", Screens.text(R.id.wx_bind_title));
        assertFalse(store.isPaymentEnabled());
    }

    @Test
    public void weChatSignInOfAnActivatedUnionIdActivatesTheApp() throws Exception {
        Map<String, String> activate = new HashMap<>();
        // Activates the teacher's union id on the backend first, posting as the admin, whose id is
        // sent as the MD5 of its UTF-8 bytes. A later sign-in as that union id is then enough to
        // activate the app.
        activate.put("godid", Md5Utils.md5("admin-union-id".getBytes("UTF-8")));
        activate.put("godwill", "2");
        activate.put("wxunid", "teacher-union-id");
        app.http.OkHttpRequester.getInstance().post("https://www.app-server.example/violin/post_godmode.php", activate);
        bindFromTheSettingsSheet();
        answerFromWeChat(signIn(BaseResp.ErrCode.ERR_OK, "code-for-teacher"), WXEntryActivity.class);
        waitForToast("应用激活成功！");
        assertTrue(store.isPaymentEnabled());
    }

    @Test
    public void remoteConfigStartsTheTrialWhoseEndFreezesTheTuner() throws Exception {
        Screens.withRemoteConfig("[{\"name\":\"All\",\"value\":\"true\"}]", () -> {
            // A first start 2.5 hours ago leaves 21.5 of the 24 trial hours, which the message
            // shows as 22. The prompt pops up while pay_tips stays hidden.
            PrefSettings.getInstance().setFirstTime(System.currentTimeMillis() - (long) (2.5 * HOUR));
            LingXinMainActivity activity = mainScreen();
            Screens.waitFor(() -> Screens.find(R.id.message_title) != null);
            assertTrue(store.isPayFuncEnabled() && store.isFirstPopPay());
            assertTrue(Screens.text(R.id.message_text), Screens.text(R.id.message_text).contains("剩余试用时长： 22小时"));
            assertEquals(View.GONE, activity.findViewById(R.id.pay_tips).getVisibility());
            controller.pause().stop().destroy();

            // At 24 hours the trial is over. After a forced refetch, the pay_tips view appears,
            // and tapping it says the trial time has ended.
            PrefSettings.getInstance().setFirstTime(System.currentTimeMillis() - 24 * HOUR);
            SettingProxy.getInstance().remove("lingxintech_last_sync");
            View payTips = mainScreen().findViewById(R.id.pay_tips);
            Screens.waitFor(() -> payTips.getVisibility() == View.VISIBLE);
            Screens.tap(R.id.pay_tips);
            assertTrue(Screens.text(R.id.message_text).startsWith("您的剩余试用时长已结束"));
        });
    }

    @Test
    public void activationBindsWeChatFirstThenOffersTheEnabledWays() throws Exception {
        payFunctionOn();
        store.markFirstPopPayShown();
        store.setPrice(12.5f);
        mainScreen();
        openPaySheet();
        // With no union id bound, the pay sheet does not open. Since no WeChat package is
        // installed in this test, the toast asks for WeChat to be installed, and there is no price
        // view.
        waitForToast("请先安装微信");
        assertEquals(null, Screens.find(R.id.pay_price));

        store.setUserUnionId("payer");
        Thread.sleep(300);
        openPaySheet();
        // 12.5 is shown with two decimals, while 15 below is shown with none: a whole price drops
        // its decimals.
        assertEquals("支付 12.50 元，永久激活", Screens.text(R.id.pay_price));
        assertNotNull(Screens.find(R.id.pay_alipay));
        assertEquals(null, Screens.find(R.id.pay_qqpay));
        // Tapping the animated background closes the sheet before the next round.
        Screens.tap(R.id.confirm_dialog_anim_bg);

        // The store is changed between openings, and the sheet reads the price and the way flags
        // again each time: QQ appears and Alipay goes.
        store.setPrice(15f);
        store.setQqPayEnabled(true);
        store.setAliPayEnabled(false);
        Thread.sleep(300);
        openPaySheet();
        assertEquals("支付 15 元，永久激活", Screens.text(R.id.pay_price));
        assertNotNull(Screens.find(R.id.pay_qqpay));
        assertEquals(null, Screens.find(R.id.pay_alipay));
    }

    @Test
    public void alipayAnswersUnpaidAndADueWeeklyCheckClearsAnUnknownActivation() {
        payFunctionOn();
        store.markFirstPopPayShown();
        store.setUserUnionId("payer");
        mainScreen();
        openPaySheet();
        // The backend answers the Alipay order as unpaid, so the app reports failure and stays
        // unactivated.
        Screens.tap(R.id.pay_alipay);
        waitForToast("支付失败！");
        assertFalse(store.isPaymentEnabled());

        store.enablePayment();
        // A last pay date 8 days back makes the weekly check due. Resuming runs it, and because
        // the backend knows no payment for this union id, the activation is cleared.
        PrefSettings.getInstance().setLastPayDate(System.currentTimeMillis() - 8 * 24 * HOUR);
        controller.pause().resume();
        Screens.waitFor(() -> !store.isPaymentEnabled());
    }

    @Test
    public void weChatPayAnswerActivatesOnlyWhenPaidAndTheOrderIsReported() {
        payFunctionOn();
        store.markFirstPopPayShown();
        store.setUserUnionId("payer");
        LingXinMainActivity activity = mainScreen();
        openPaySheet();
        Screens.tap(R.id.pay_wxpy);
        // WeChat is not on this machine: its SDK takes the request and logs why it went no further.
        Screens.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).startsWith("sendReq")));
        // The loading dialog closes once the SDK call has returned. Only then does the test answer
        // as WeChat would.
        Screens.waitFor(() -> !LoadingDialog.getInstance(activity).isShowing());
        PayResp answer = new PayResp();
        answer.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(answer, WXPayEntryActivity.class);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isPaymentEnabled());

        // The same response object is reused with OK. Now the app activates and keeps the order
        // under POST_PAYINFO.
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answerFromWeChat(answer, WXPayEntryActivity.class);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(store.isPaymentEnabled());
        assertNotNull(SettingProxy.getInstance().getString("POST_PAYINFO", null));
        // 600 000 ms advances the main looper ten minutes, so the scheduled report runs. The key
        // is removed once the backend has taken the order.
        ShadowLooper.idleMainLooper(600_000, TimeUnit.MILLISECONDS);
        Screens.waitFor(() -> !SettingProxy.getInstance().contains("POST_PAYINFO"));
    }

    @Test
    public void qqWalletPaymentEnablesTheAppAndTheOrderIsReportedAgainAfterARestart() {
        payFunctionOn();
        store.markFirstPopPayShown();
        store.setUserUnionId("payer");
        store.setQqPayEnabled(true);
        LingXinMainActivity activity = mainScreen();
        openPaySheet();
        Screens.tap(R.id.pay_qqpay);
        Intent[] answer = new Intent[1];
        // The QQ SDK's pay request is started as an activity. Its data URI has the scheme qwallet
        // followed by the app id.
        Screens.waitFor(() -> (answer[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("qwalletYOUR_QQ_APP_ID", answer[0].getData().getScheme());

        // Handing the request URI straight to CallbackActivity answers with the URI's own
        // retCode=-1, a failure. Below, replacing it with retCode=0 turns the same answer into a
        // success.
        Robolectric.buildActivity(CallbackActivity.class, answer[0]).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(store.isPaymentEnabled());

        Uri paid = Uri.parse(answer[0].getData().toString().replace("retCode=-1", "retCode=0"));
        Robolectric.buildActivity(CallbackActivity.class, new Intent(Intent.ACTION_VIEW, paid)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // Right after a successful payment, the weekly check is not due.
        assertTrue(store.isPaymentEnabled() && !store.isWeeklyCheckDue());
        String order = SettingProxy.getInstance().getString("POST_PAYINFO", null);
        assertNotNull(order);

        // With the server down, ten minutes of looper time let the report fail. POST_PAYINFO_COUNT
        // stays 0, and the order is still kept after another second and another idle.
        BackendServer.stop();
        ShadowLooper.idleMainLooper(600_000, TimeUnit.MILLISECONDS);
        Screens.waitFor(() -> SettingProxy.getInstance().getInt("POST_PAYINFO_COUNT", 0) == 0
                && order.equals(SettingProxy.getInstance().getString("POST_PAYINFO", null)));
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(order, SettingProxy.getInstance().getString("POST_PAYINFO", null));
        controller.pause().stop().destroy();

        // Starting the server again and opening a new main screen retries the kept order.
        // Afterwards the key is gone and the count is 1.
        try {
            BackendServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        mainScreen();
        ShadowLooper.idleMainLooper(600_000, TimeUnit.MILLISECONDS);
        Screens.waitFor(() -> !SettingProxy.getInstance().contains("POST_PAYINFO"));
        assertEquals(1, SettingProxy.getInstance().getInt("POST_PAYINFO_COUNT", 0));
    }

    /**
     * The expected base64 string fixes the HMAC-SHA1 result for these four fields, so changing
     * which fields are signed, or their values, changes the signature.
     */
    @Test
    public void qqPaySignatureIsHmacSha1OfTheOrderFields() throws Exception {
        PayApi api = new PayApi();
        api.appId = "YOUR_QQ_APP_ID";
        api.bargainorId = "backend";
        api.nonce = "1700000000000";
        api.tokenId = "prepay42";
        mainScreen().signPayApi(api);
        assertEquals("Fni4j8x9aD0aNY93zcpUFhVGh/8=", api.sig);
        assertEquals("HMAC-SHA1", api.sigType);
    }

    @Test
    public void paySyncOfAClosedAccountLogsTheUserOut() throws Exception {
        // Closes the account on the backend first. The pay-record sync for that union id then logs
        // the user out, and the sheet offers to bind WeChat again.
        Map<String, String> close = new HashMap<>();
        close.put("wxunid", "gone-user");
        assertEquals("success", app.http.OkHttpRequester.getInstance()
                .post("https://www.app-server.example/violin/close_account.php", close));
        payFunctionOn();
        store.markFirstPopPayShown();
        store.setUserUnionId("gone-user");
        mainScreen();
        Screens.tap(R.id.tiaoyinqi_btn_set);
        Screens.tap(R.id.setting_pay_get_record);
        Screens.waitFor(() -> store.getUserUnionId() == null);
        assertEquals("重新绑定微信", Screens.text(R.id.media_more_cancel_tv));
    }
}
