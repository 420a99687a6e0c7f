/*
 * Runs a violin tuner and a metronome on one screen. Microphone audio is captured with TarsosDSP,
 * pitch is detected with YIN on a worker thread, and each pitch goes to the tuner view; the second
 * tab shows the metronome. A trial-and-purchase gate decides whether these features run:
 * isPayBlocked combines a remotely fetched pay switch with the stored payment and trial state, and
 * checkActivation, switchMode, onResume and the StartupCallback methods all consult it before
 * starting audio. Purchases go through Alipay, WeChat Pay or QQ Wallet after the server creates an
 * order, and the resulting order number is reported again ten minutes later. A WeChat login
 * supplies a union id, which fetchWxUserInfo and syncPayInfo use to restore or revoke activation.
 */
package com.evtavan.violintuner.startup;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;

import app.audio.ToneGenerator;
import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import app.base.lib.settings.pay.PayResult;
import app.util.AppInfo;
import app.util.ClipboardUtils;
import app.util.LogUtils;
import app.util.Md5Utils;
import app.base.lib.util.PayInfoBuilder;
import app.util.ResourceUtils;
import app.util.SettingProxy;
import app.base.lib.util.dialog.PermissionDialog;
import app.http.BaseHttpClient;
import app.http.ErrorCallback;
import app.http.OkHttpRequester;
import app.base.lib.util.statusbar.StatusBarHelper;
import app.base.lib.util.task.BackgroundTask;
import app.base.lib.util.task.TaskService;
import app.base.lib.util.task.UiHandler;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.evtavan.violintuner.R;
import com.evtavan.violintuner.metro.FragmentMetrosnome;
import com.evtavan.violintuner.pay.bean.KeyValueBean;
import com.evtavan.violintuner.pay.bean.PayDetailInfo;
import com.evtavan.violintuner.pay.bean.PromoteInfo;
import com.evtavan.violintuner.setting.AccountCloseDialog;
import com.evtavan.violintuner.setting.AccountInfoPopup;
import com.evtavan.violintuner.setting.FeedbackActivity;
import com.evtavan.violintuner.setting.MetroSettingDialog;
import com.evtavan.violintuner.setting.SettingDialog;
import com.evtavan.violintuner.setting.ThirdAccountPopup;
import com.evtavan.violintuner.setting.UserInfoDialog;
import com.evtavan.violintuner.setting.WxBindDialog;
import com.evtavan.violintuner.tuner.play.FragmentAutoMode;
import com.evtavan.violintuner.widget.ActivateDialog;
import com.evtavan.violintuner.widget.AvatarLoader;
import com.evtavan.violintuner.widget.ConfirmDialog;
import com.evtavan.violintuner.widget.ListPickerDialog;
import com.evtavan.violintuner.widget.LoadingDialog;
import com.evtavan.violintuner.widget.PayActionDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StartupCallback so the two mode views, which receive this activity through
 * setFrozenListener, can ask it to recheck audio, request the microphone or report the pay gate
 * through checkAudioState, dismiss and isShowing.
 */
public class LingXinMainActivity extends AppCompatActivity implements
        StartupCallback {

    /**
     * Set when a payment app is launched from the pay sheet. onResume then runs syncPayInfo(false)
     * once and clears it, so returning from the payment app makes the device query the server.
     */
    private boolean needRefresh;
    /**
     * True only when binding was started from the restore-purchase dialog. fetchWxUserInfo then
     * shows a no-record toast when the server answers with payStatus fail.
     */
    private boolean payAfterBind;
    /**
     * Set when the activation prompt must bind WeChat first. A later fail payStatus in
     * fetchWxUserInfo opens the pay sheet and clears the flag; a success clears it without opening
     * the sheet.
     */
    boolean pendingPayDialog;
    private View rootBg;
    private View setButton;
    private View moreButton;
    private ImageView btnMoreIcon;
    private ImageView btnSetIcon;
    private ImageView btnUserIcon;
    private TextView tunerModeTab;
    private TextView metroModeTab;
    private FragmentAutoMode autoModeFragment;
    private FragmentMetrosnome metronomeFragment;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;
    private AudioDispatcher audioDispatcher;
    private ToneGenerator tonePlayer;
    private Thread audioThread;
    private Runnable toneStopTask;
    /**
     * Single reusable pay sheet. Every sheet action sets this back to null, so the next
     * showPayActionSheet builds a fresh dialog.
     */
    private PayActionDialog currentSheet;
    /**
     * Holds whichever confirm dialog is current. Most dialog helpers dismiss it before creating a
     * new one, so at most one of them shows at a time.
     */
    private ConfirmDialog currentDialog;
    private TextView currentModeTab;
    /**
     * Cached copy of the remote pay switch. loadPayState reloads it from the store and
     * syncRemoteConfig overwrites both. While it is false, isPayBlocked is always false and no
     * trial gating happens.
     */
    private boolean payEnabled;
    /**
     * Becomes true after the first checkActivation pass that reaches the trial logic. Later passes
     * then only call setFirstTimeIfEarlier and do not show the first-time prompt again.
     */
    private boolean payChecked;
    /**
     * The single payment order task in flight. Each payment start cancels the previous task before
     * replacing it.
     */
    private BackgroundTask<?> payTask;
    private BroadcastReceiver payResultReceiver;
    /**
     * Serial number for QQ Wallet requests. It starts at 1 for each activity instance and is
     * incremented on every attempt.
     */
    private int serialCounter = 1;
    private IOpenApi qqOpenApi;
    /**
     * Order number from the latest order request. It is written on the background thread and read
     * by the Alipay result and by the success broadcast to schedule the order report.
     */
    private String outTradeNo;
    /**
     * True while the tuner tab is active and the activity is resumed; switchMode(1) and onPause
     * clear it. checkAudioState only restarts capture while it is set.
     */
    private boolean resumed;
    private ConfirmDialog updateDialog;
    private PermissionDialog permissionDialog;
    /**
     * Prevents overlapping permission requests. The request callbacks never clear it; only dismiss
     * and the retry button in showRecordRefused reset it.
     */
    private boolean permissionRequesting;
    /**
     * Set by the callback that schedules the explanation dialog and cleared by the other
     * callbacks. The dialog therefore appears only if no other callback arrives within 300 ms.
     */
    private boolean recordPermissionPending;
    /**
     * Set by restartAudioLater and cleared when the delayed start runs. While it is set,
     * checkAudioState triggers no further permission check.
     */
    private boolean reRequestingAudio;
    /**
     * Throttle timestamp shared by onResume and checkAudioState (3000 ms) and by dismiss (500 ms).
     * A call inside any one window also delays the others.
     */
    long lastClickTime;
    /**
     * Compared in showRecordRefused to suppress a first refusal dialog that would follow within
     * 1000 ms.
     */
    private long lastToastTime;
    /**
     * Debounce timestamp for showActivatePrompt. Calls within 300 ms of the previous one are
     * ignored, so the many gated buttons and isShowing cannot stack prompts.
     */
    long lastRecordCheckTime;

    /**
     * Checks the current RECORD_AUDIO state without requesting anything. It takes the b() result
     * of the first returned entry whose b field names that permission. A true result schedules an
     * audio restart through restartAudioLater and hides the permission tips. A false result, a
     * null or empty array, or no matching entry shows the tips instead. Requesting the permission
     * is left to requestRecordPermission.
     */
    private void refreshRecordPermission() {
        boolean record = false;
        c.c.a.a.d.a_2[] perms = c.c.a.a.c_2.k().g(Manifest.permission.RECORD_AUDIO);
        if(perms != null && perms.length > 0){
            for(c.c.a.a.d.a_2 pi : perms){
                if(pi.b.equals(Manifest.permission.RECORD_AUDIO)){
                    record = pi.b();
                    break;
                }
            }
        }
        if(record){
            restartAudioLater();
            autoModeFragment.setPermissionTipsVisible(false);
        }else{
            autoModeFragment.setPermissionTipsVisible(true);
        }
    }

    /**
     * Registers one receiver for both payment and WeChat-login broadcasts. The null check makes
     * repeated calls from bindWechat, startWxPay and startQqPay return early, so the receiver is
     * never registered twice.
     */
    private void registerPayReceiver() {
        if(payResultReceiver != null){
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("wxqqpay_result_success");
        filter.addAction("wxqqpay_result_notify");
        filter.addAction("WxBind_Handle");
        filter.addAction("WxBind_Handle_Cancel");
        payResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()){
                    // Payment success: schedules the delayed report for the last order number,
                    // rechecks the microphone so audio can restart, and hides the pay tips. The
                    // stored payment state itself is not changed here.
                    case "wxqqpay_result_success": {
                        if(!TextUtils.isEmpty(outTradeNo)){
                            schedulePayReport(outTradeNo);
                        }
                        refreshRecordPermission();
                        if(autoModeFragment != null){
                            autoModeFragment.setPayTipsVisible(false);
                        }
                        break;
                    }
                    // Login result: a non-empty WxBind_Code extra is exchanged for user info, and
                    // that request later cancels the loading dialog. Without a code the case falls
                    // through to the cancel branch, so the spinner does not stay up.
                    case "WxBind_Handle": {
                        String code = null;
                        Bundle bundle = intent.getExtras();
                        if(bundle != null){
                            code = bundle.getString("WxBind_Code");
                        }
                        if(!TextUtils.isEmpty(code)){
                            fetchWxUserInfo(code);
                            break;
                        }
                    }
                    // Payment notices and cancelled logins only close the loading dialog.
                    case "wxqqpay_result_notify":
                    case "WxBind_Handle_Cancel":
                        LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                        break;
                }
            }
        };
        ServiceLocator.getInstance().registerReceiver(payResultReceiver, filter);
    }

    /**
     * Called from onDestroy. It does nothing if no login or payment was ever started, because the
     * receiver is registered lazily.
     */
    private void unregisterPayReceiver() {
        if(payResultReceiver != null){
            ServiceLocator.getInstance().unregisterReceiver(payResultReceiver);
        }
    }

    /**
     * Retries an order report that schedulePayReport persisted. POST_PAYINFO_COUNT limits retries
     * to two launches: count 0 schedules a retry and stores 1, count 1 schedules one and stores 2,
     * and from 2 on nothing is scheduled. The retry runs 600000 ms (ten minutes) after onCreate,
     * and the count rises only when the retry actually runs.
     */
    private void resumePendingPay() {
        final SettingProxy proxy = SettingProxy.getInstance();
        if(proxy.contains("POST_PAYINFO")){
            final String order = proxy.getString("POST_PAYINFO", null);
            final int currCount = proxy.getInt("POST_PAYINFO_COUNT", 0);
            if(currCount > 1){
                return;
            }
            if(TextUtils.isEmpty(order)){
                return;
            }
            //未完成上报的订单，延迟重试
            ServiceLocator.getInstance().getService(TaskService.class)
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reportPayInfo(order);
                            proxy.putInt("POST_PAYINFO_COUNT", currCount+1);
                        }
                    }, 600000L);
        }
    }

    /**
     * Persists the order number before the ten-minute delay starts. If the process ends before the
     * delayed report runs, resumePendingPay can still send it on a later launch.
     */
    private void schedulePayReport(final String order) {
        SettingProxy.getInstance().putString("POST_PAYINFO", order);
        ServiceLocator.getInstance().getService(TaskService.class)
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportPayInfo(order);
                    }
                }, 600000L);
    }

    /**
     * Sends the device id, WeChat union id and order number as a PayDetailInfo record; an empty
     * order is ignored. The persisted POST_PAYINFO entry is removed only when the save callback
     * passes a non-empty message; otherwise it stays for resumePendingPay.
     */
    private void reportPayInfo(final String order) {
        if(TextUtils.isEmpty(order)){
            return;
        }
        final String deviceId = ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        PayDetailInfo payInfo = new PayDetailInfo();
        payInfo.setDevice(deviceId);
        payInfo.setWxUnId(SettingsStoreImpl.getInstance().getUserUnionId());
        payInfo.setOrderNumber(order);
        payInfo.save(new ErrorCallback() {
            @Override
            public void onError(String s, Throwable throwable) {
                if(!TextUtils.isEmpty(s)){
                    SettingProxy.getInstance().remove("POST_PAYINFO");
                }
            }
        });
    }

    /**
     * Applies the stored background index. Index 0 uses the plain bg colour; any other index N
     * loads the drawable named bgN, so 4 loads bg4. Indices 4, 10 and 11 get darker icon tints,
     * with different greys per icon for 10 and 11; all other indices keep the light grey that
     * bindViews also sets.
     */
    private void applyBackground() {
        int index = SettingsStoreImpl.getInstance().getBgIndex();
        if(index == 0){
            rootBg.setBackgroundResource(R.color.bg);
            btnSetIcon.setColorFilter(Color.parseColor("#aaaaaa"));
            btnMoreIcon.setColorFilter(Color.parseColor("#aaaaaa"));
        }else{
            String name = String.format(Locale.getDefault(), "bg%d", index);
            rootBg.setBackgroundResource(ResourceUtils.getDrawableId(name));
            if(index == 4){
                btnMoreIcon.setColorFilter(Color.parseColor("#888888"));
                btnSetIcon.setColorFilter(Color.parseColor("#888888"));
            }else if(index == 11){
                btnMoreIcon.setColorFilter(Color.parseColor("#666666"));
                btnSetIcon.setColorFilter(Color.parseColor("#999999"));
            }else if(index == 10){
                btnMoreIcon.setColorFilter(Color.parseColor("#888888"));
                btnSetIcon.setColorFilter(Color.parseColor("#999999"));
            }else{
                btnSetIcon.setColorFilter(Color.parseColor("#aaaaaa"));
                btnMoreIcon.setColorFilter(Color.parseColor("#aaaaaa"));
            }
        }
    }

    /**
     * Reloads the cached pay switch. It runs in onCreate before the remote sync and on every
     * resume, so a value stored by an earlier syncRemoteConfig is picked up.
     */
    private void loadPayState() {
        this.payEnabled = SettingsStoreImpl.getInstance().isPayFuncEnabled();
    }

    /**
     * Makes the window full screen and, on API 28 and higher, lets content extend into the
     * short-edge display cutout. It then positions the tab bar and the two buttons. Each block has
     * its own try, so a failure in the first still lets the margins be set.
     */
    private void setupStatusBar() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Worked trace of the margin h: it starts at 15 dp. If the system status_bar_height
        // resource exists, h becomes that pixel size, and on a device without notch support whose
        // bar is 60 px or less the method returns with the layout margins unchanged. Otherwise
        // immersive mode is set up and h2 = status bar height + 15 px. A 72 px bar gives 87, which
        // is used because it exceeds 30; a reported 10 px would give 25, so h + 5 is used instead.
        try {
            boolean result = StatusBarHelper.getInstance().isNotchSupported(getWindow());
            int h = ResourceUtils.dpToPx(15.0F);
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if(resId > 0){
                h = getResources().getDimensionPixelSize(resId);
                if(!result && h <= 60){
                    return;
                }
            }
            StatusBarHelper.getInstance().setupImmersive(this);
            int h2 = StatusBarHelper.getInstance().getStatusBarHeight(getWindow()) + 15;
            if(h2 > 30){
                h = h2;
            }else{
                h += 5;
            }
            //调音器按钮
            View v = findViewById(R.id.tiaoyinqi_tab);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            lp.topMargin = h;
            v.setLayoutParams(lp);
            // The buttons sit 15 dp above the tab margin. With h = 87 px on a 3x screen, where 15
            // dp is 45 px, they get 42 px.
            lp = (FrameLayout.LayoutParams) moreButton.getLayoutParams();
            lp.topMargin = h-ResourceUtils.dpToPx(15.0F);
            moreButton.setLayoutParams(lp);
            lp = (FrameLayout.LayoutParams) setButton.getLayoutParams();
            lp.topMargin = h-ResourceUtils.dpToPx(15.0F);
            setButton.setLayoutParams(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the tuner and metronome may run. Paid devices pass directly, and so does
     * every device while the remote pay switch is off. Otherwise, on the first pass in this
     * instance, the trial start is initialised and the activation prompt is shown once if it never
     * popped before; later passes call setFirstTimeIfEarlier(now). A blocked state then stops
     * capture and the metronome and shows the pay tips, while an unblocked one rechecks the record
     * permission.
     */
    private void checkActivation() {
        if(SettingsStoreImpl.getInstance().isPaymentEnabled() || !payEnabled){
            refreshRecordPermission();
            if(autoModeFragment != null){
                autoModeFragment.setPayTipsVisible(false);
            }
            return;
        }
        if(SettingsStoreImpl.getInstance().isFirstPopPay() || payChecked){
            SettingsStoreImpl.getInstance().setFirstTimeIfEarlier(System.currentTimeMillis());
        }else{
            SettingsStoreImpl.getInstance().initFirstTime();
            SettingsStoreImpl.getInstance().markFirstPopPayShown();
            showActivatePrompt();
        }
        payChecked = true;
        if(isPayBlocked()){
            stopAudio();
            if(metronomeFragment != null){
                metronomeFragment.pause();
            }
            if(autoModeFragment != null){
                autoModeFragment.setPayTipsVisible(true);
            }
        }else{
            refreshRecordPermission();
            if(autoModeFragment != null){
                autoModeFragment.setPayTipsVisible(false);
            }
        }
    }

    /**
     * Blocked only when all three hold: the remote switch enables payment, the device is not
     * marked paid, and the trial has expired. If any of them is false the features run; in
     * particular, payEnabled false never blocks.
     */
    private boolean isPayBlocked(){
        return payEnabled
                && !SettingsStoreImpl.getInstance().isPaymentEnabled()
                && SettingsStoreImpl.getInstance().isTrialExpired();
    }

    /**
     * Shows a server-supplied promotion at most once per distinct text. The MD5 of the raw JSON is
     * used as a boolean settings key, which is set after the dialog is shown. Missing fields
     * become empty strings or 0 through optString and optInt. Malformed JSON is caught before the
     * key is stored, so the same text is parsed again on the next sync.
     */
    private void handlePromote(String content) {
        if(TextUtils.isEmpty(content)){
            return;
        }
        try{
            String md5 = Md5Utils.md5(content.getBytes());
            if(SettingProxy.getInstance().getBoolean(md5, false)){
                return;
            }
            JSONObject object = new JSONObject(content);
            final PromoteInfo info = new PromoteInfo();
            info.setTitle(object.optString("title"));
            info.setComments(object.optString("comments"));
            info.setConfirm(object.optString("confirm"));
            info.setAction(object.optInt("action"));
            info.setVersion(object.optInt("version"));
            info.setTargetUrl(object.optString("target"));
            showPromoteDialog(info);
            SettingProxy.getInstance().putBoolean(md5, true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Action 0 is an update notice and is skipped when its version is lower than the installed
     * version code; an equal version still shows. One updateDialog is reused, and if it is already
     * showing, this call dismisses it instead of showing the new content. An empty title, message
     * or button text falls back to a string resource.
     */
    private void showPromoteDialog(final PromoteInfo info) {
        if(info == null){
            return;
        }
        if(info.getAction() == 0){
            //升级
            int versionCode = AppInfo.getVersionCode();
            if(info.getVersion() < versionCode){
                return;
            }
        }
        if(updateDialog == null){
            updateDialog = new ConfirmDialog(this, moreButton);
        }
        if(updateDialog.isShowing()){
            updateDialog.dismiss();
        }else{
            String title = info.getTitle();
            if(TextUtils.isEmpty(title)){
                title = ResourceUtils.getString(R.string.check_update_new_title);
            }
            String msg = info.getComments();
            if(TextUtils.isEmpty(msg)){
                msg = ResourceUtils.getString(R.string.check_update_new_msg);
            }
            String btnText = info.getConfirm();
            if(TextUtils.isEmpty(btnText)){
                btnText = ResourceUtils.getString(R.string.check_update_new_ok);
            }
            updateDialog.show(title, msg, btnText, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(View v) {
                    // Action 0 opens the app market; action 1 opens the target URL with
                    // ACTION_VIEW. Any other action value does nothing on confirm.
                    if(info.getAction() == 0){
                        //跳转商店升级
                        openMarket();
                    }else if(info.getAction() == 1){
                        //打开网页
                        Intent it = new Intent();
                        it.setData(Uri.parse(info.getTargetUrl()));
                        it.setAction(Intent.ACTION_VIEW);
                        startActivity(it);
                    }
                }
            });
        }
    }

    /**
     * Fetches the remote key/value config at most once per interval: 86400000 ms (24 h) for paid
     * devices and 3600000 ms (1 h) otherwise. The sync timestamp is stored before the request, so
     * a failed fetch still waits a full interval. For example, an unpaid device that synced 30
     * minutes ago returns at once.
     */
    private void syncRemoteConfig() {
        final long now = System.currentTimeMillis();
        long lastSync = SettingProxy.getInstance().getLong("lingxintech_last_sync", 0);
        long threshold = SettingsStoreImpl.getInstance().isPaymentEnabled()?
                86400000L : 3600000L;
        if(now - lastSync < threshold){
            return;
        }
        SettingProxy.getInstance().putLong("lingxintech_last_sync", now);
        final String versionName = AppInfo.getVersionTag();
        final SettingsStore store = ServiceLocator.getInstance().getService(SettingsStore.class);
        final BaseHttpClient http = ServiceLocator.getInstance().getService(BaseHttpClient.class);
        ServiceLocator.getInstance().getService(TaskService.class)
                .execute(new BackgroundTask<List<KeyValueBean>>() {
                    @Override
                    protected List<KeyValueBean> doInBackground() {
                        try{
                            final String RESP = http.get("https://www.app-server.example/violin/get_config.php");
                            LogUtils.debug("RemoteSwitch " + RESP);
                            if(TextUtils.isEmpty(RESP)){
                                return null;
                            }
                            JSONArray arr = new JSONArray(RESP);
                            List<KeyValueBean> list = new ArrayList<>();
                            for(int i=0; i< arr.length(); i++){
                                JSONObject obj = arr.getJSONObject(i);
                                KeyValueBean bean = new KeyValueBean();
                                bean.setKey(obj.getString("name"));
                                bean.setValue(obj.getString("value"));
                                list.add(bean);
                            }
                            return list;
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onResult(List<KeyValueBean> resp, Throwable throwable, boolean isCancel) {
                        try{
                            // Each null or empty result increments a persistent error counter.
                            // When the counter reaches 10, the pay switch is forced on and the
                            // counter is reset, so repeated failures leave the switch on rather
                            // than at its last fetched value.
                            if(resp == null || resp.size()<1){
                                //容错
                                int errCount = store.incrementFetchErrorCount();
                                if(errCount >= 10){
                                    payEnabled = true;
                                    store.setPayFuncEnabled(true);
                                    store.resetFetchErrorCount();
                                }
                                return;
                            }
                            // The pay switch is looked up under the current version tag first and
                            // under All only if that is missing, so a version entry overrides the
                            // global one. Any key that is absent leaves its stored setting
                            // unchanged.
                            KeyValueBean kb = findConfigItem(resp, versionName);
                            if(kb == null){
                                kb = findConfigItem(resp, "All");
                            }
                            if(kb != null){
                                payEnabled = kb.getBooleanValue();
                                store.setPayFuncEnabled(kb.getBooleanValue());
                            }
                            kb = findConfigItem(resp, "AliPay");
                            if(kb != null){
                                store.setAliPayEnabled(kb.getBooleanValue());
                            }
                            kb = findConfigItem(resp, "WxPay");
                            if(kb != null){
                                store.setWxPayEnabled(kb.getBooleanValue());
                            }
                            kb = findConfigItem(resp, "QQPay");
                            if(kb != null){
                                store.setQqPayEnabled(kb.getBooleanValue());
                            }
                            // A non-numeric price throws NumberFormatException. The catch below
                            // then skips all later keys as well as the avatar refresh and
                            // checkActivation.
                            kb = findConfigItem(resp, "price");
                            if(kb != null){
                                store.setPrice(Float.parseFloat(kb.getValue()));
                            }
                            kb = findConfigItem(resp, "promote");
                            if(kb != null){
                                handlePromote(kb.getValue());
                            }
                            kb = findConfigItem(resp, "changedevice");
                            if(kb != null){
                                store.setDeviceChanged(kb.getBooleanValue());
                            }
                            // After the config is applied, the avatar is refreshed and the pay
                            // gate is evaluated again with the new payEnabled value.
                            refreshUserAvatar();
                            checkActivation();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Linear search that returns the first entry whose key equals the given key, ignoring case. A
     * null list, a null key or no match gives null.
     */
    private KeyValueBean findConfigItem(List<KeyValueBean> list, String key){
        if(list == null || key == null){
            return null;
        }
        for(KeyValueBean b : list){
            if(key.equalsIgnoreCase(b.getKey())){
                return b;
            }
        }
        return null;
    }

    /**
     * Creates the FULL_WAKE_LOCK without acquiring it. onResume acquires it with a 7200000 ms
     * (two-hour) timeout, and onPause and onDestroy release it.
     */
    private void createWakeLock() {
        try{
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                    , "com.evtavan.violintuner:MyLock");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Must run before syncRemoteConfig, initTabs and setupStatusBar, which use moreButton,
     * setButton or the icon views assigned here. The more button opens the tuner or the metronome
     * settings, depending on which tab is current.
     */
    private void bindViews() {
        rootBg = findViewById(R.id.root_bg);
        moreButton = findViewById(R.id.tiaoyinqi_btn_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentModeTab == tunerModeTab){
                    showTunerSettings();
                }else{
                    showMetroSettings();
                }
            }
        });
        setButton = findViewById(R.id.tiaoyinqi_btn_set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsDialog();
            }
        });
        btnMoreIcon = findViewById(R.id.tiaoyinqi_btn_more_ic);
        btnMoreIcon.setColorFilter(Color.parseColor("#aaaaaa"));
        btnSetIcon = findViewById(R.id.tiaoyinqi_btn_set_ic);
        btnSetIcon.setColorFilter(Color.parseColor("#aaaaaa"));
        btnUserIcon = findViewById(R.id.tiaoyinqi_btn_user_ic);
        refreshUserAvatar();
    }

    /**
     * Clears the stored user info and swaps the avatar back to the settings icon. Payment state is
     * left as it is.
     */
    private void logoutAccount(){
        SettingsStoreImpl.getInstance().clearUserInfo();
        refreshUserAvatar();
    }

    /**
     * Replaces any dialog showing in currentDialog with a logout confirmation; only the confirm
     * button logs out.
     */
    private void showExitLoginDialog() {
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, setButton);
        currentDialog.showWithOptions("退出提示",
                "确定要退出登录状态吗？",
                "确定",
                "取消",
                true,
                new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                logoutAccount();
            }
        });
    }

    /**
     * With a stored avatar URL, the settings icon is hidden and the avatar is loaded into the user
     * icon by Glide, with the AvatarLoader transform and no animation. Without one, the two icons
     * swap back.
     */
    private void refreshUserAvatar() {
        String wxHeader = SettingsStoreImpl.getInstance().getUserHeader();
        if(!TextUtils.isEmpty(wxHeader)){
            btnSetIcon.setVisibility(View.GONE);
            btnUserIcon.setVisibility(View.VISIBLE);
            RequestBuilder<Drawable> request = Glide.with(this).load(wxHeader);
            request.transform(new AvatarLoader(this));
            request.dontAnimate();
            request.into(btnUserIcon);
        }else{
            btnSetIcon.setVisibility(View.VISIBLE);
            btnUserIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Wires both tabs and the two mode views with their listeners, then selects the tuner. A click
     * on the tab that is already active is ignored. The delayed pay-tips update reads
     * autoModeFragment 300 ms later, after it has been assigned a few lines below.
     */
    private void initTabs() {
        tunerModeTab = findViewById(R.id.mode_tuner);
        metroModeTab = findViewById(R.id.mode_metro);
        tunerModeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentModeTab != tunerModeTab){
                    switchMode(0);
                }
            }
        });
        metroModeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentModeTab != metroModeTab){
                    switchMode(1);
                }
            }
        });
        moreButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoModeFragment.setPayTipsVisible(isPayBlocked());
            }
        }, 300);
        autoModeFragment = findViewById(R.id.tiaoyinqi_content);
        autoModeFragment.setPlayListener(new FragmentAutoMode.PlayListener() {
            @Override
            public void onFrequencySelected(float s) {
                onPitchUpdate(s);
            }
        });
        autoModeFragment.setFrozenListener(this);
        metronomeFragment = findViewById(R.id.jiepai_content);
        metronomeFragment.setFrozenListener(this);
        switchMode(0);
    }

    /**
     * Mode 0 shows the tuner, sets resumed and pauses the metronome. Mode 1 shows the metronome,
     * clears resumed and stops any reference tone. Afterwards capture is rechecked only for an
     * unblocked tuner; every other case, including ids other than 0 and 1, stops the microphone.
     */
    private void switchMode(int id){
        if(id == 0){
            //自动调音
            resumed = true;
            currentModeTab = tunerModeTab;
            tunerModeTab.setTextColor(Color.parseColor("#333333"));
            metroModeTab.setTextColor(Color.parseColor("#888888"));
            metronomeFragment.pause();
            autoModeFragment.setVisibility(View.VISIBLE);
            metronomeFragment.setVisibility(View.GONE);
        }else if(id == 1){
            resumed = false;
            //节拍器
            currentModeTab = metroModeTab;
            tunerModeTab.setTextColor(Color.parseColor("#888888"));
            metroModeTab.setTextColor(Color.parseColor("#333333"));
            stopTone();
            autoModeFragment.setVisibility(View.GONE);
            metronomeFragment.setVisibility(View.VISIBLE);
        }
        try{
            if(!isPayBlocked() && id == 0){
                refreshRecordPermission();
            }else {
                stopAudio();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the account popup. Its three actions lead to the logout confirmation, the third-party
     * account popup, or the two-step account closing flow.
     */
    private void showAccountInfo() {
        AccountInfoPopup popup = new AccountInfoPopup(this);
        popup.show(new AccountInfoPopup.AccountActionListener() {
            @Override
            public void onLogout() {
                showExitLoginDialog();
            }

            @Override
            public void onThirdAccount() {
                ThirdAccountPopup popup = new ThirdAccountPopup(LingXinMainActivity.this);
                popup.show();
            }

            @Override
            public void onCloseAccount() {
                showCloseAccountDialog();
            }
        });
    }

    /**
     * Closing an account needs two confirmations, dialog stage 0 and then stage 1. A paid device
     * is not closed and gets an explanatory dialog instead; only an unpaid device sends the close
     * request.
     */
    private void showCloseAccountDialog() {
        AccountCloseDialog accountDialog = new AccountCloseDialog(this);
        accountDialog.showDialog(0, new AccountCloseDialog.CloseConfirmListener() {
            @Override
            public void onConfirm() {
                AccountCloseDialog accountDialog = new AccountCloseDialog(LingXinMainActivity.this);
                accountDialog.showDialog(1, new AccountCloseDialog.CloseConfirmListener() {
                    @Override
                    public void onConfirm() {
                        if(SettingsStoreImpl.getInstance().isPaymentEnabled()){
                            showCloseFailedDialog();
                        }else{
                            closeAccountRequest();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the device id, plus the union id when one is bound. The 500 ms sleep after the
     * response keeps the loading dialog up at least that long. Only a response containing success
     * logs out locally; a null response or any other text shows the network hint.
     */
    private void closeAccountRequest() {
        LoadingDialog.getInstance(this).show("帐号注销中...");
        ServiceLocator.getInstance().getService(TaskService.class)
                .execute(new BackgroundTask<String>() {
                    @Override
                    protected String doInBackground() throws InterruptedException {
                        Map<String, String> para = new HashMap<>();
                        para.put("deviceId", ServiceLocator.getInstance().getDeviceInfo().getDeviceId());
                        if(!TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId())){
                            para.put("wxunid", SettingsStoreImpl.getInstance().getUserUnionId());
                        }
                        String resp = OkHttpRequester.getInstance().post("https://www.app-server.example/violin/close_account.php", para);
                        LogUtils.debug("closeAccount " + resp);
                        Thread.sleep(500);
                        return resp;
                    }

                    @Override
                    protected void onResult(String s, Throwable throwable, boolean isCancel) {
                        LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                        if(s != null && s.contains("success")){
                            //注销成功
                            logoutAccount();
                            showToast("注销成功！");
                        }else{
                            showToast("请检查网络设置！");
                        }
                    }
                });
    }

    /**
     * Informational dialog only; its confirm listener does nothing.
     */
    private void showCloseFailedDialog(){
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String msg = ResourceUtils.getString(R.string.tips_close_account_failed);
        String btnText = ResourceUtils.getString(R.string.instrument_play_more_ok);
        currentDialog.show("注销帐号确认", msg, btnText, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {

            }
        });
    }

    /**
     * With isWxChange true, the device is now tied to a different WeChat account and the dialog is
     * only a notice. With false, which follows the logout answer in syncPayInfo, confirming starts
     * WeChat binding again with payAfterBind cleared.
     */
    private void showWxChangedDialog(final boolean isWxChange) {
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String msg = ResourceUtils.getString(
                isWxChange?R.string.tips_wxbind_change_wx:R.string.tips_wxbind_change_dev);
        String btnText = ResourceUtils.getString(
                isWxChange?R.string.instrument_play_more_ok:R.string.instrument_play_more_login_rebind);
        currentDialog.show("微信变更提示", msg, btnText, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                if(!isWxChange){
                    //更换设备，重新绑定
                    payAfterBind = false;
                    bindWechat();
                }
            }
        });
    }

    private void showUserInfo(){
        UserInfoDialog dialog = new UserInfoDialog(this);
        dialog.show();
    }

    /**
     * The twelve names map in order to background indices 0 to 11, so index 0 is the plain colour
     * and index N loads bgN in applyBackground. The stored index must stay within 0 to 11, because
     * it indexes this list directly.
     */
    private void showSettingsDialog() {
        final int index = SettingsStoreImpl.getInstance().getBgIndex();
        final List<String> nameList = new ArrayList<>();
        nameList.add("纯色");
        nameList.add("清新");
        nameList.add("淡雅");
        nameList.add("水墨");
        nameList.add("兰花");
        nameList.add("山水");
        nameList.add("小船");
        nameList.add("荷花");
        nameList.add("飞鸟");
        nameList.add("江山");
        nameList.add("梅花");
        nameList.add("古风");
        final WxBindDialog dialog = new WxBindDialog(this);
        dialog.showDialog(nameList.get(index), new WxBindDialog.SettingListener() {
            @Override
            public void onAccountClick() {
                dialog.dismiss();
                showAccountInfo();
            }

            // A blocked user gets the activation prompt instead. Otherwise the background picker
            // opens; choosing an item stores the position as the new index and reapplies the
            // background at once.
            @Override
            public void onBackgroundClick() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                ListPickerDialog bgDialog = new ListPickerDialog(moreButton);
                bgDialog.show("请选择应用背景",
                        nameList,
                        nameList.get(index),
                        new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                dialog.dismiss();
                                SettingsStoreImpl.getInstance().setBgIndex(position);
                                applyBackground();
                            }
                        });
                dialog.dismiss();
            }

            @Override
            public void onAgreementClick() {
                dialog.dismiss();
                try{
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse("https://www.app-server.example/violin/agreement1_j.html"));
                    startActivity(it);
                }catch(Exception e){
                    e.printStackTrace();
                    showToast("没有找到浏览器");
                }
            }

            @Override
            public void onBindClick() {
                dialog.dismiss();
                payAfterBind = false;
                bindWechat();
            }

            // A bound user queries purchases directly, with the loading dialog shown. An unbound
            // user first sees the restore explanation, whose confirm binds WeChat with
            // payAfterBind set.
            @Override
            public void onPayRecordClick() {
                if(!TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId())){
                    //已注册
                    syncPayInfo(true);
                }else{
                    showRestorePurchaseDialog();
                }
                dialog.dismiss();
            }

            @Override
            public void onPrivacyClick() {
                dialog.dismiss();
                try{
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(Uri.parse("https://www.app-server.example/violin/agreement_j.html"));
                    startActivity(it);
                }catch(Exception e){
                    e.printStackTrace();
                    showToast("没有找到浏览器");
                }
            }

            // Copies the support QQ number to the clipboard and confirms with a toast.
            @Override
            public void onQqClick() {
                ClipboardUtils.copyText("100000000", LingXinMainActivity.this);
                showToast("已复制客服QQ号");
                dialog.dismiss();
            }

            @Override
            public void onFeedbackClick() {
                startActivity(new Intent(LingXinMainActivity.this, FeedbackActivity.class));
                dialog.dismiss();
            }

            @Override
            public void onBindUnlock() {
                dialog.dismiss();
                showUserInfo();
            }

            @Override
            public void onPayClick() {
                showActivatePrompt();
                dialog.dismiss();
            }
        });
    }

    /**
     * While blocked, each entry shows the activation prompt and leaves the settings dialog open
     * instead of acting.
     */
    private void showTunerSettings() {
        final SettingDialog dialog = new SettingDialog(this);
        dialog.show(new SettingDialog.SettingListener() {
            @Override
            public void onPurchaseClick() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                showActivatePrompt();
                dialog.dismiss();
            }

            // Offers 435 to 460 Hz, 26 items. The chosen position maps back by adding 435, so
            // position 5 stores 440 Hz, and the tuner view is then told to reload its reference.
            @Override
            public void onStandHzClick() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                final List<String> list = new ArrayList<>();
                for(int i=435; i <= 460; i++){
                    list.add(String.format(Locale.getDefault(), "%dHz", i));
                }
                String curr = String.format(Locale.getDefault(), "%dHz",
                        SettingsStoreImpl.getInstance().getStandHz());
                new ListPickerDialog(moreButton)
                        .show("请选择标准音频率", list, curr, new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                SettingsStoreImpl.getInstance().setStandHz(position + 435);
                                dialog.dismiss();
                                //重载自动调音类型
                                autoModeFragment.reloadReference();
                            }
                        });
                dialog.dismiss();
            }

            @Override
            public void onVolumeReleased() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                autoModeFragment.restartTimers();
            }

            // Temperament names come from the store and are indexed by the stored tuner mode.
            // After a choice, the new index is stored and the tuner view reloads everything.
            @Override
            public void onModeClick() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                List<String> list = SettingsStoreImpl.getInstance().getTemperamentNames();
                new ListPickerDialog(moreButton).show("请选择调音模式",
                        list,
                        list.get(SettingsStoreImpl.getInstance().getTunerMode()),
                        new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                SettingsStoreImpl.getInstance().setTunerMode(position);
                                dialog.dismiss();
                                //重载自动调音
                                autoModeFragment.reloadAll();
                            }
                        });
                dialog.dismiss();
            }

            @Override
            public void onHelpClick() {
                if(isPayBlocked()){
                    showActivatePrompt();
                    return;
                }
                //提示
                showAutoModeHelp();
                dialog.dismiss();
            }
        });
    }

    /**
     * Metronome settings are not pay-gated in this method; gating for the metronome comes through
     * checkActivation and the StartupCallback methods.
     */
    private void showMetroSettings() {
        final MetroSettingDialog dialog = new MetroSettingDialog(this);
        dialog.showDialog(metronomeFragment.getPaizi(), new MetroSettingDialog.MetroListener() {
            @Override
            public void onPayClick() {
                showActivatePrompt();
                dialog.dismiss();
            }

            // Positions 0 to 7 map to 1 to 8 beats through position + 1; the metronome's current
            // value preselects the entry.
            @Override
            public void onPaiziClick() {
                List<String> list = new ArrayList<>();
                list.add("一拍");
                list.add("二拍");
                list.add("三拍");
                list.add("四拍");
                list.add("五拍");
                list.add("六拍");
                list.add("七拍");
                list.add("八拍");
                new ListPickerDialog(moreButton)
                        .show("请选择节拍", list, metronomeFragment.getPaizi(),
                                new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                dialog.dismiss();
                                metronomeFragment.setPaizi(position + 1);
                            }
                        });
                dialog.dismiss();
            }

            // Offers Tone1 to Tone27 and stores the chosen name, not its index, then asks the
            // metronome to reload its sounds.
            @Override
            public void onJiepaiqiClick() {
                final List<String> list = new ArrayList<>();
                for(int i=1; i <= 27; i++){
                    list.add(String.format(Locale.getDefault(), "Tone%d", i));
                }
                String curr = SettingsStoreImpl.getInstance().getTone();
                new ListPickerDialog(moreButton)
                        .show("请选择节拍器音效", list, curr, new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                SettingsStoreImpl.getInstance().setTone(list.get(position));
                                dialog.dismiss();
                                metronomeFragment.reloadSounds();
                            }
                        });
                dialog.dismiss();
            }

            // Each label starts with its BPM, and the text before the first " -- " is parsed. For
            // example, "108 -- 小快板 -- allegretto" gives a speed of 108.
            @Override
            public void onSpeedClick() {
                final List<String> list = new ArrayList<>();
                list.add("46 -- 广板 -- largo");
                list.add("52 -- 慢板 -- lento");
                list.add("56 -- 柔板 -- adagio");
                list.add("66 -- 行板 -- andante");
                list.add("69 -- 小行板 -- andantino");
                list.add("88 -- 中板 -- moderato");
                list.add("108 -- 小快板 -- allegretto");
                list.add("132 -- 快板 -- allegro");
                list.add("184 -- 急板 -- presto");
                new ListPickerDialog(moreButton)
                        .show("节拍速率", list, metronomeFragment.getPaiziSpeed(),
                                new ListPickerDialog.ItemSelectListener() {
                            @Override
                            public void onItemSelected(View v, int position) {
                                String item = list.get(position);
                                int speed = Integer.parseInt(item.substring(0, item.indexOf(" -- ")));
                                dialog.dismiss();
                                metronomeFragment.setSpeed(speed);
                            }
                        });
                dialog.dismiss();
            }
        });
    }

    /**
     * Plays a reference tone at the frequency picked in the tuner view. Any running tone and its
     * pending stop task are cancelled first, then a stop is scheduled 1500 ms later on
     * moreButton's handler. One ToneGenerator is created lazily and reused.
     */
    private void onPitchUpdate(float freq) {
        stopTone();
        if(tonePlayer == null){
            tonePlayer = new ToneGenerator();
        }
        tonePlayer.play(freq);
        toneStopTask = new Runnable() {
            @Override
            public void run() {
                stopTone();
            }
        };
        moreButton.postDelayed(toneStopTask, 1500L);
    }

    /**
     * Stops the tone and removes the pending auto-stop, so an older task cannot cut a newer tone
     * short.
     */
    private void stopTone() {
        try{
            if(tonePlayer != null){
                tonePlayer.stop();
            }
            if(toneStopTask != null){
                moreButton.removeCallbacks(toneStopTask);
                toneStopTask = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stops the dispatcher and interrupts its thread, then nulls both. A null audioThread is what
     * checkAudioState uses to see that capture is off.
     */
    private void stopAudio(){
        try{
            if(audioDispatcher != null){
                audioDispatcher.stop();
                audioDispatcher = null;
            }
            if(audioThread != null){
                audioThread.interrupt();
                audioThread = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts microphone capture at 22050 Hz in 1024-sample buffers with no overlap, about 46 ms
     * per analysed buffer, using FFT_YIN. Any running dispatcher is stopped first, so at most one
     * capture thread exists.
     */
    private void startAudio() {
        if(audioDispatcher != null){
            stopAudio();
        }
        try{
            audioDispatcher = AudioDispatcherFactory.fromDefaultMicrophone(22050, 1024, 0);
            PitchDetectionHandler handler = new PitchDetectionHandler() {
                @Override
                public void handlePitch(final PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
                    final float pitch = pitchDetectionResult.getPitch();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(autoModeFragment != null){
                                autoModeFragment.collectSample(pitch,
                                        pitchDetectionResult.getProbability());
                            }
                        }
                    });
                }
            };
            PitchProcessor processor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN,
                    22050.0F, 1024,
                    handler);
            audioDispatcher.addAudioProcessor(processor);
            audioThread = new Thread(audioDispatcher, "Audio Dispatcher");
            audioThread.start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts capture 300 ms later on rootBg's handler. If several calls arrive before the first
     * runnable runs, only one start happens, because that runnable clears the flag. While the flag
     * is set, checkAudioState skips its own check. If rootBg is still null, the flag is set but
     * nothing is posted.
     */
    public void restartAudioLater(){
        reRequestingAudio = true;
        if(rootBg != null){
            rootBg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(reRequestingAudio){
                        startAudio();
                        reRequestingAudio = false;
                    }
                }
            }, 300L);
        }
    }

    /**
     * The help text gets an extra paragraph when the pay function is enabled.
     */
    private void showAutoModeHelp(){
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String title = ResourceUtils.getString(R.string.tips_auto_mode_help_title);
        String desc = ResourceUtils.getString(R.string.tips_auto_mode_help_desc_dis_pay);
        if(SettingsStoreImpl.getInstance().isPayFuncEnabled()){
            desc += ResourceUtils.getString(R.string.tips_auto_mode_help_desc_pay_enable_append);
        }
        String btnText = ResourceUtils.getString(R.string.instrument_play_more_ok);
        currentDialog.show(title, desc, btnText, null);
    }

    /**
     * Shows the activation prompt unless it was called within 300 ms of the last call or the
     * device is already paid. The text differs for an expired trial and for remaining hours, and
     * unbound users are told to bind WeChat first. Confirm opens the pay sheet for a bound user;
     * an unbound user binds WeChat with pendingPayDialog set, so the sheet opens after a fail
     * payStatus. Cancel shows the activation explanation.
     */
    private void showActivatePrompt() {
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastRecordCheckTime < 300){
            return;
        }
        lastRecordCheckTime = currentTime;
        if(SettingsStoreImpl.getInstance() != null && SettingsStoreImpl.getInstance().isPaymentEnabled()){
            return;
        }
        final boolean hasWx = !TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId());
        ActivateDialog dialog = new ActivateDialog(this, moreButton);
        String tips = "";
        if(SettingsStoreImpl.getInstance().isTrialExpired()){
            tips = "您的剩余试用时长已结束<br/>如果您想继续使用本软件，可以点击下方按钮支付激活。支付后即可自动激活本软件，解锁所有功能并永久使用。";
        }else{
            tips = String.format(Locale.getDefault(), "剩余试用时长：<b> %d小时</b>", SettingsStoreImpl.getInstance().getRemainingTrialHours());
            tips += "<br/>您可以点击下方按钮支付激活，支付后可解锁所有功能并永久使用。";
        }
        if(!hasWx){
            tips += "<h5></h5>为避免您更换手机后再次激活，您需要绑定微信后方能进行下一步操作。点击下方按钮绑定微信后继续激活。";
        }
        dialog.show("支付激活，解锁所有功能并永久使用", tips,
                hasWx ? "立即激活" : "绑定微信后激活", new ActivateDialog.ActivateListener() {
                    @Override
                    public void onCancel() {
                        showBindWxDialog();
                        currentSheet = null;
                    }

                    @Override
                    public void onConfirm(View v) {
                        if(hasWx){
                            //显示支付
                            showPayActionSheet();
                        }else{
                            //绑定微信
                            pendingPayDialog = true;
                            payAfterBind = false;
                            bindWechat();
                        }
                    }
                });
    }

    /**
     * Opens the payment-method sheet. It does nothing for a paid device or while a sheet is
     * showing. Each payment choice clears currentSheet and sets needRefresh, so onResume queries
     * the server after returning from the payment app.
     */
    private void showPayActionSheet() {
        if(SettingsStoreImpl.getInstance().isPaymentEnabled()){
            return;
        }
        if(currentSheet != null && currentSheet.isShowing()){
            return;
        }
        if(currentSheet == null){
            currentSheet = new PayActionDialog(this, moreButton);
        }
        currentSheet.setListener(new PayActionDialog.PayActionListener() {

            @Override
            public void onTipsClick() {
                //操作说明
                showBindWxDialog();
                currentSheet = null;
            }

            @Override
            public void onWechatPayClick() {
                startWxPay();
                currentSheet = null;
                needRefresh = true;
            }

            @Override
            public void onAlipayClick() {
                startAlipay();
                currentSheet = null;
                needRefresh = true;
            }

            @Override
            public void onCancel() {
                currentSheet = null;
            }

            @Override
            public void onQqPayClick() {
                startQqPay();
                currentSheet = null;
                needRefresh = true;
            }
        });
        currentSheet.show();
    }

    /**
     * Posts the toast 100 ms later on moreButton's handler, which lets code on background threads,
     * such as the QQ order task, call it too.
     */
    private void showToast(final String s) {
        moreButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LingXinMainActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        }, 100);
    }

    /**
     * The confirm button starts binding with payAfterBind set, so fetchWxUserInfo can report a
     * missing purchase; an already bound account only gets a toast.
     */
    private void showRestorePurchaseDialog() {
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String btnText = ResourceUtils.getString(R.string.instrument_play_more_login);
        currentDialog.show("恢复购买记录说明",
                "需要您绑定微信帐号才能执行下一步操作，若您之前绑定过微信帐号并购买过本软件，在您登录微信后会自动激活本设备，点击下方按钮绑定微信并查询购买记录。",
                btnText, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                if(!TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId())){
                    //已绑定
                    showToast("您已绑定微信账号");
                    return;
                }
                payAfterBind = true;
                bindWechat();
            }
        });
    }

    /**
     * Same binding flow as the restore dialog but with payAfterBind cleared, so no no-record toast
     * appears after login.
     */
    private void showBindWxDialog() {
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
            currentDialog = null;
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String msg = ResourceUtils.getString(R.string.tips_payaction_desc);
        String btnText = ResourceUtils.getString(R.string.instrument_play_more_login);
        currentDialog.show("激活说明", msg, btnText, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                if(!TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId())){
                    //已绑定
                    showToast("您已绑定微信账号");
                    return;
                }
                payAfterBind = false;
                bindWechat();
            }
        });
    }

    /**
     * Starts a WeChat login with scope snsapi_userinfo. The loading dialog stays up until the
     * receiver handles a login broadcast, and it is cancelled here if WeChat is not installed. The
     * receiver is registered before the request is sent.
     */
    private void bindWechat() {
        LoadingDialog.getInstance(this).show("正在登录微信...");
        IWXAPI api = WXAPIFactory.createWXAPI(this,
                "YOUR_WX_APP_ID",
                false);
        if(!api.isWXAppInstalled()){
            Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
            LoadingDialog.getInstance(this).cancel();
            return;
        }
        api.registerApp("YOUR_WX_APP_ID");
        registerPayReceiver();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /** 支付宝支付 */
    private void startAlipay() {
        // The amount is the float price as text, so a price of 12.0 gives "12.0". The server
        // creates the order and returns the pay parameters and the order number. payV2 runs on the
        // background thread and blocks until the Alipay flow ends. Only the result status 9000
        // marks the device paid, stores the pay date and schedules the delayed report; a cancelled
        // task only closes the loading dialog.
        final String total = String.valueOf(SettingsStoreImpl.getInstance().getPrice());
        final String subject = ResourceUtils.getString(R.string.app_name);
        if(payTask != null){
            payTask.cancel(true);
        }
        LoadingDialog.getInstance(this).show("正在启动支付宝...");
        payTask = new BackgroundTask<PayResult>() {
            @Override
            protected PayResult doInBackground() throws JSONException {
                Map<String, String> params = new HashMap<>();
                params.put("total_amount", total);
                params.put("passback_params", PayInfoBuilder.build(buildPassback()));
                params.put("client_time", String.valueOf(System.currentTimeMillis()));
                params.put("subject", subject);
                JSONObject jsonObject = OkHttpRequester.getInstance()
                        .getJson("https://www.app-server.example/violin/alipay_gen_order_sae.php", params);
                String payInfo = jsonObject.getString("pay_param");
                outTradeNo = jsonObject.getString("out_trade_no");
                //发起支付
                PayTask payTask = new PayTask(LingXinMainActivity.this);
                Map<String, String> result = payTask.payV2(payInfo, false);
                return new PayResult(result);
            }

            @Override
            protected void onResult(PayResult resp, Throwable throwable, boolean isCancel) {
                LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                if(isCancel){
                    return;
                }
                if(resp != null && TextUtils.equals(resp.getResultStatus(), "9000")){
                    SettingsStoreImpl.getInstance().enablePayment();
                    SettingsStoreImpl.getInstance().markPayDateNow();
                    schedulePayReport(outTradeNo);
                    showToast("应用激活成功！");
                    refreshRecordPermission();
                    if(autoModeFragment != null){
                        autoModeFragment.setPayTipsVisible(false);
                    }
                }else{
                    showToast("支付失败！");
                }
            }
        };
        ServiceLocator.getInstance().getService(TaskService.class).execute(payTask);
    }

    /** 微信支付 */
    private void startWxPay() {
        // The amount is sent in cents and truncated to int, so a price of 12.0 becomes "1200". The
        // server's pay_param object fills the PayReq, and either the prepay_id or the prepayid
        // field is accepted. onResult only closes the loading dialog; any outcome of the payment
        // is handled by the broadcast receiver registered below.
        final String total = String.valueOf((int)(SettingsStoreImpl.getInstance().getPrice() * 100));
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        final String subject = ResourceUtils.getString(R.string.app_name);
        wxapi.registerApp("YOUR_WX_APP_ID");
        if(payTask != null){
            payTask.cancel(true);
        }
        LoadingDialog.getInstance(this).show("正在启动微信...");
        payTask = new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() throws JSONException {

                Map<String, String> params = new HashMap<>();
                params.put("total_amount", total);
                params.put("passback_params", PayInfoBuilder.build(buildPassback()));
                params.put("client_time", String.valueOf(System.currentTimeMillis()));
                params.put("subject", subject);
                JSONObject jsonObject = OkHttpRequester.getInstance()
                        .getJson("https://www.app-server.example/violin/wxpay_gen_order_sae.php", params);
                JSONObject payInfo = jsonObject.getJSONObject("pay_param");
                outTradeNo = jsonObject.getString("out_trade_no");
                //发起支付
                PayReq request = new PayReq();
                request.appId			= payInfo.getString("appid");
                request.partnerId		= payInfo.getString("partnerid");
                if(payInfo.has("prepay_id")){
                    request.prepayId	= payInfo.getString("prepay_id");
                }else{
                    request.prepayId	= payInfo.getString("prepayid");
                }
                request.packageValue	= payInfo.getString("package");
                request.nonceStr		= payInfo.getString("noncestr");
                request.timeStamp		= payInfo.getString("timestamp");
                request.sign			= payInfo.getString("sign");
                wxapi.sendReq(request);
                return null;
            }

            @Override
            protected void onResult(Void resp, Throwable throwable, boolean isCancel) {
                LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
            }
        };
        ServiceLocator.getInstance().getService(TaskService.class).execute(payTask);
        registerPayReceiver();
    }

    /** QQ支付 */
    private void startQqPay() {
        // Also sends the amount in cents. The server order supplies the token from prepay_id and
        // the merchant id; the nonce comes from the clock in milliseconds and the timestamp in
        // seconds. The request is signed by signPayApi and sent only when checkParams passes.
        // Failures show a toast through the posted showToast.
        final String total = String.valueOf((int)(SettingsStoreImpl.getInstance().getPrice() * 100));
        final String subject = ResourceUtils.getString(R.string.app_name);
        if(qqOpenApi == null){
            qqOpenApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        }
        if(payTask != null){
            payTask.cancel(true);
        }
        LoadingDialog.getInstance(this).show("正在启动QQ支付...");
        payTask = new BackgroundTask<Void>() {
            @Override
            protected Void doInBackground() {
                Map<String, String> params = new HashMap<>();
                params.put("total_amount", total);
                params.put("passback_params", PayInfoBuilder.build(buildPassback()));
                params.put("client_time", String.valueOf(System.currentTimeMillis()));
                params.put("body", subject);
                try {
                    JSONObject jsonObject = OkHttpRequester.getInstance()
                            .getJson("https://www.app-server.example/violin/qpay_gen_order_sae.php", params);
                    PayApi api = new PayApi();
                    api.appId = "YOUR_QQ_APP_ID";
                    api.serialNumber = (serialCounter++)+"";
                    api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
                    api.tokenId = jsonObject.getString("prepay_id");
                    outTradeNo = jsonObject.optString("out_trade_no");
                    api.pubAcc = "";
                    api.pubAccHint = "";
                    api.nonce = String.valueOf(System.currentTimeMillis());
                    api.timeStamp = System.currentTimeMillis()/1000;
                    api.bargainorId = jsonObject.getString("mch_id");
                    signPayApi(api);
                    if(api.checkParams()){
                        qqOpenApi.execApi(api);
                    }else{
                        showToast("支付失败！");
                        LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                    }
                } catch (Exception e) {
                    showToast("支付失败！");
                    LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onResult(Void resp, Throwable throwable, boolean isCancel) {
                LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
            }
        };
        ServiceLocator.getInstance().getService(TaskService.class).execute(payTask);
        registerPayReceiver();
    }

    /**
     * Builds the passback JSON with the device id and, when bound, the union id, so the server can
     * link the order to both. If JSON building throws, a string holding only the device id is
     * formatted by hand.
     */
    private String buildPassback(){
        String did = ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        String wxunion = SettingsStoreImpl.getInstance().getUserUnionId();
        try{
            JSONObject payload = new JSONObject();
            payload.put("deviceId", did);
            if(!TextUtils.isEmpty(wxunion)){
                payload.put("wxunid", wxunion);
            }
            return payload.toString();
        }catch(Exception e){
            e.printStackTrace();
        }
        return String.format("{\"deviceId\":\"%s\"}" , did);
    }

    /**
     * Signs the QQ Wallet request with HMAC-SHA1 over the string
     * appId=…&bargainorId=…&nonce=…&pubAcc=&tokenId=…, in exactly that field order. pubAcc is
     * always empty, matching the empty pubAcc set in startQqPay. The digest is Base64-encoded
     * without line wrapping and stored in sig, with sigType HMAC-SHA1. Reordering fields or
     * changing the string's encoding changes the signature.
     */
    public void signPayApi(PayApi api) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException{
        String appId		= api.appId;
        String bargainorId	= api.bargainorId;
        String nonce		= api.nonce;
        String tokenId		= api.tokenId;
        String key			= "YOUR_QQPAY_APP_KEY&";
        byte[] bytes		= key.getBytes("UTF-8");
        SecretKeySpec sk	= new SecretKeySpec(bytes, "HmacSHA1");

        Mac mac				= Mac.getInstance("HmacSHA1");
        mac.init(sk);

        // 加密无pubAcc的分支
        String str = "appId=" + appId + "&bargainorId=" + bargainorId + "&nonce=" + nonce
                + "&pubAcc=" + "" + "&tokenId=" + tokenId;
        String sig = Base64.encodeToString(mac.doFinal(((str).getBytes("UTF-8"))), Base64.NO_WRAP);
        api.sig	= sig;
        api.sigType = "HMAC-SHA1";
    }

    /**
     * Exchanges the login code for user info on the server and always cancels the loading dialog
     * first. A response without a union id, or an exception, shows a login failure toast. With a
     * union id, name, avatar and id are stored and the avatar is refreshed. payStatus success
     * activates the device and hides the pay tips, and rechecks the microphone only while the
     * tuner is active. If originWx differs from the new union id, a change notice is shown.
     */
    private void fetchWxUserInfo(final String code) {
        final String deviceId = ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        ServiceLocator.getInstance().getService(TaskService.class)
                .execute(new BackgroundTask<JSONObject>() {
                    @Override
                    protected JSONObject doInBackground() {
                        Map<String, String> p = new HashMap<>();
                        p.put("deviceId", deviceId);
                        p.put("code", code);
                        JSONObject resp = OkHttpRequester.getInstance()
                                .getJson("https://www.app-server.example/violin/get_userinfo.php", p);
                        return resp;
                    }

                    @Override
                    protected void onResult(JSONObject resp, Throwable throwable, boolean isCancel) {
                        LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                        if(resp == null){
                            return;
                        }
                        try{
                            String payStatus = resp.optString("payStatus");
                            String unionId = resp.optString("unionid");
                            String nickname = resp.optString("nickname");
                            String avatar = resp.optString("headimgurl");
                            String originWx = resp.optString("originWx");
                            if(!TextUtils.isEmpty(unionId)){
                                SettingsStoreImpl.getInstance().setUserName(nickname);
                                SettingsStoreImpl.getInstance().setUserHeader(avatar);
                                SettingsStoreImpl.getInstance().setUserUnionId(unionId);
                                refreshUserAvatar();
                                if("success".equalsIgnoreCase(payStatus)){
                                    if(!SettingsStoreImpl.getInstance().isPaymentEnabled()){
                                        showToast("应用激活成功！");
                                    }
                                    SettingsStoreImpl.getInstance().enablePayment();
                                    if(currentModeTab == tunerModeTab){
                                        refreshRecordPermission();
                                    }
                                    if(autoModeFragment != null){
                                        autoModeFragment.setPayTipsVisible(false);
                                    }
                                    if(!TextUtils.isEmpty(originWx) && !unionId.equals(originWx)){
                                        //此设备更换微信
                                        showWxChangedDialog(true);
                                    }
                                    pendingPayDialog = false;
                                }else if("fail".equalsIgnoreCase(payStatus)){
                                    if(payAfterBind){
                                        //提示没有购买记录
                                        showToast("没有购买记录");
                                    }
                                    if(SettingsStoreImpl.getInstance().isWeeklyCheckDue()){
                                        SettingsStoreImpl.getInstance().clearPayment();
                                        //刷新显示
                                        checkActivation();
                                    }
                                    if(pendingPayDialog){
                                        pendingPayDialog = false;
                                        showPayActionSheet();
                                    }
                                }
                            }else{
                                showToast("登录失败！");
                            }
                        }catch (Exception e){
                            showToast("登录失败！");
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Asks the server whether this device or its bound account has paid. A paid device that
     * checked within 86400000 ms (24 h) returns before any request; this check comes after the
     * loading dialog is shown. The response is matched case-insensitively against true, false and
     * logout; any other text, including null, changes nothing.
     */
    private void syncPayInfo(boolean showLoading) {
        if(showLoading){
            LoadingDialog.getInstance(this).show("正在查找购买记录...");
        }
        final long lastCheckTime = SettingProxy.getInstance().getLong("last_sync_payinfo", 0);
        final long now = System.currentTimeMillis();
        if(SettingsStoreImpl.getInstance().isPaymentEnabled()
                && now - lastCheckTime < 86400000L){
            return;
        }
        final String deviceId = ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        ServiceLocator.getInstance().getService(TaskService.class)
                .execute(new BackgroundTask<String>() {
                    @Override
                    protected String doInBackground() {
                        Map<String, String> p = new HashMap<>();
                        p.put("deviceId", deviceId);
                        if(!TextUtils.isEmpty(SettingsStoreImpl.getInstance().getUserUnionId())){
                            p.put("wxunid", SettingsStoreImpl.getInstance().getUserUnionId());
                        }
                        String resp = OkHttpRequester.getInstance()
                                .post("https://www.app-server.example/violin/get_payinfo.php", p);
                        LogUtils.debug("syncPayInfo " +resp);
                        return resp;
                    }

                    @Override
                    protected void onResult(String resp, Throwable throwable, boolean isCancel) {
                        if(showLoading){
                            UiHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.getInstance(LingXinMainActivity.this).cancel();
                                }
                            }, 500);
                        }
                        // true activates the device and stores the check time, which starts the 24
                        // h skip window for the next call.
                        if(Boolean.TRUE.toString().equalsIgnoreCase(resp)){
                            if(!SettingsStoreImpl.getInstance().isPaymentEnabled()){
                                showToast("应用激活成功！");
                            }
                            SettingsStoreImpl.getInstance().enablePayment();
                            if(currentModeTab == tunerModeTab){
                                refreshRecordPermission();
                            }
                            if(autoModeFragment != null){
                                autoModeFragment.setPayTipsVisible(false);
                            }
                            SettingProxy.getInstance().putLong("last_sync_payinfo", now);
                        }else if(String.valueOf(Boolean.FALSE).equalsIgnoreCase(resp)){
                            if(showLoading){
                                //提示没有购买记录
                                showToast("没有购买记录");
                            }else{
                                if(SettingsStoreImpl.getInstance().isWeeklyCheckDue()){
                                    SettingsStoreImpl.getInstance().clearPayment();
                                    //刷新显示
                                    checkActivation();
                                }
                            }
                        }else if("logout".equalsIgnoreCase(resp)){
                            //退出登录并提示
                            SettingsStoreImpl.getInstance().clearPayment();
                            SettingsStoreImpl.getInstance().clearUserInfo();
                            refreshUserAvatar();
                            showWxChangedDialog(false);
                        }
                    }
                });
    }

    /**
     * Order matters: the pay switch is cached before the config sync, bindViews assigns the views
     * used by the sync callback, initTabs and setupStatusBar, and initTabs must precede any audio
     * check because refreshRecordPermission uses autoModeFragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiaoyinqi);
        loadPayState();
        bindViews();
        syncRemoteConfig();
        initTabs();
        applyBackground();
        setupStatusBar();
        try{
            createWakeLock();
            resumePendingPay();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Releases everything this activity started: the tone, capture thread, receiver, wake lock and
     * the timers and resources of both mode views. One try covers all of it, so an exception skips
     * the remaining steps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            stopTone();
            stopAudio();
            unregisterPayReceiver();
            if(wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
            }
            autoModeFragment.stopTimers();
            metronomeFragment.releaseResources();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears resumed so checkAudioState will not restart capture while paused, then stops the tone
     * and capture and pauses the metronome only while it is the active tab.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        try{
            stopTone();
            stopAudio();
            if(currentModeTab == metroModeTab){
                metronomeFragment.pause();
            }
            // onResume acquires it again.
            if(wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On return, any pending payment is verified silently and the pay state is reloaded. Capture
     * is rechecked for an unblocked tuner at most once every 3000 ms, using the timestamp shared
     * with checkAudioState. The wake lock is reacquired with a two-hour timeout, and the metronome
     * view takes its own wake lock when active.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try{
            loadPayState();
            if(needRefresh){
                syncPayInfo(false);
                needRefresh = false;
            }
            if(!isPayBlocked() && currentModeTab == tunerModeTab){
                long currentTime = System.currentTimeMillis();
                if(currentTime - lastClickTime > 3000){
                    lastClickTime = currentTime;
                    refreshRecordPermission();
                }
                if(autoModeFragment != null){
                    autoModeFragment.setPayTipsVisible(false);
                }
            }
            if(currentModeTab == metroModeTab){
                //节拍器
                metronomeFragment.acquireWakeLock();
            }
            if(wakeLock != null){
                wakeLock.acquire(7200000L);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens this package's store page in the app market and shows a toast when no market app can
     * handle the intent.
     */
    public void openMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "本机未安装应用市场", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests RECORD_AUDIO once until permissionRequesting is reset. In the first callback, a()
     * shows the tips and the refusal dialog, passing secondTime true when the answer came within
     * 550 ms of the request; b() restarts audio and hides the tips. In the second callback, a()
     * dismisses the explanation dialog, while b() arms recordPermissionPending and shows the
     * explanation after 300 ms if nothing has cleared the flag by then.
     */
    private void requestRecordPermission(){
        if(permissionRequesting){
            return;
        }
        permissionRequesting = true;
        final long startTime = System.currentTimeMillis();
        c.c.a.a.c_2.k().d(Manifest.permission.RECORD_AUDIO,
                new c.c.a.a.e.b_2() {
                    @Override
                    public void a(c.c.a.a.d.a_2 info) {
                        recordPermissionPending = false;
                        autoModeFragment.setPermissionTipsVisible(true);
                        long now = System.currentTimeMillis();
                        showRecordRefused(now - startTime < 550);
                    }

                    @Override
                    public void b(c.c.a.a.d.a_2 info) {
                        //权限已获取
                        restartAudioLater();
                        autoModeFragment.setPermissionTipsVisible(false);
                    }
                },
                new c.c.a.a.e.a_2() {
                    @Override
                    public void a() {
                        recordPermissionPending = false;
                        dismissPermissionDialog();
                    }

                    @Override
                    public void b(final c.c.a.a.d.a_2[] infos, final Activity activity) {
                        recordPermissionPending = true;
                        UiHandler.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(recordPermissionPending){
                                    showPermissionDialog(infos, activity);
                                }
                            }
                        }, 300L);
                    }
                });
    }

    /**
     * Dismisses the explanation dialog if present and forgets it, so the next showPermissionDialog
     * builds a new one.
     */
    private void dismissPermissionDialog(){
        if(permissionDialog != null){
            permissionDialog.dismiss();
        }
        permissionDialog = null;
    }

    /**
     * Shows a non-cancelable microphone explanation built for the passed activity. If one already
     * exists, nothing new is shown.
     */
    private void showPermissionDialog(c.c.a.a.d.a_2[] infos, Activity activity){
        String title = ResourceUtils.getString(R.string.permission_tips_microphone_title);
        String desc = ResourceUtils.getString(R.string.permission_tips_microphone_desc);
        if(permissionDialog == null){
            permissionDialog = new PermissionDialog(activity, title, desc);
            permissionDialog.setCancelable(false);
            permissionDialog.show();
        }
    }

    /**
     * With secondTime false, the dialog offers to request again; confirming resets the request
     * guard and the throttle timestamp first. With secondTime true, the 1000 ms suppression is
     * skipped, other texts are used, and confirming opens the system permission settings. The
     * permission tips are shown again 300 ms later either way.
     */
    private void showRecordRefused(final boolean secondTime){
        long now = System.currentTimeMillis();
        if(now - lastToastTime < 1000 && !secondTime){
            return;
        }
        if(currentDialog != null && currentDialog.isShowing()){
            currentDialog.dismiss();
        }
        currentDialog = new ConfirmDialog(this, moreButton);
        String title = ResourceUtils.getString(R.string.request_record_permission_refuse_title);
        String msg = secondTime ? ResourceUtils.getString(R.string.request_record_permission_refuse_msg2)
                : ResourceUtils.getString(R.string.request_record_permission_refuse_msg);
        String btnText = secondTime ? ResourceUtils.getString(R.string.request_record_permission_refuse_btn2)
                : ResourceUtils.getString(R.string.request_record_permission_refuse_btn);
        currentDialog.show(title, msg, btnText, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(View v) {
                if(secondTime){
                    //跳转系统权限设置页
                    openVendorPermissionSettings();
                }else{
                    permissionRequesting = false;
                    lastClickTime = System.currentTimeMillis();
                    requestRecordPermission();
                }
            }
        });
        rootBg.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoModeFragment.setPermissionTipsVisible(true);
            }
        }, 300);
    }

    /**
     * Tries a vendor permission manager by explicit component. If no such activity exists,
     * startActivity throws and the standard app-details settings page is opened instead.
     */
    private void openVendorPermissionSettings(){
        try{
            Intent intent = new Intent(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //华为
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
            openAppSettings();
        }
    }

    /**
     * Opens this package's details page in system settings; a failure is only logged.
     */
    private void openAppSettings(){
        try{
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rechecks the microphone only when capture is off, the activity is resumed on the tuner tab,
     * no confirm dialog is showing and the user is not blocked. It also waits while a delayed
     * restart is pending and keeps to one check per 3000 ms.
     */
    @Override
    public void checkAudioState() {
        if(audioThread == null && resumed){
            if(currentDialog != null && currentDialog.isShowing()){
                return;
            }
            if(isPayBlocked()){
                return;
            }
            if(!reRequestingAudio){
                long t = System.currentTimeMillis();
                if(t - lastClickTime > 3000){
                    lastClickTime = t;
                    refreshRecordPermission();
                }
            }
        }
    }

    /**
     * Starts a fresh permission request unless the user is blocked. Within 500 ms of the shared
     * timestamp, calls are ignored.
     */
    @Override
    public void dismiss() {
        if(isPayBlocked()){
            return;
        }
        long t = System.currentTimeMillis();
        if(t - lastClickTime > 500){
            lastClickTime = t;
            permissionRequesting = false;
            requestRecordPermission();
        }
    }

    /**
     * Reports true and shows the activation prompt while the user is blocked; otherwise reports
     * false.
     */
    @Override
    public boolean isShowing() {
        if(isPayBlocked()){
            showActivatePrompt();
            return true;
        }
        return false;
    }
}
