package com.evtavan.violintuner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its pay answer, handled as qqpay.CallbackActivity handles QQ's.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    IWXAPI api;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(final BaseReq baseReq) {
    }

    @Override
    public void onResp(final BaseResp baseResp) {
        ServiceLocator.getInstance().track("wxqqpay_result_notify");
        if (baseResp.errCode != BaseResp.ErrCode.ERR_OK) {
            Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
        } else {
            final SettingsStore settings = ServiceLocator.getInstance().get(SettingsStore.class);
            settings.enablePayment();
            settings.markPayDateNow();
            Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
            ServiceLocator.getInstance().track("wxqqpay_result_success");
        }
        finish();
    }
}
