package com.evtavan.violintuner.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its sign-in answer; the main screen hears it as "WxBind_Handle"
 * with the code, or as "WxBind_Handle_Cancel".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    IWXAPI api;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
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
        Intent answer = new Intent("WxBind_Handle_Cancel");
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            answer = new Intent("WxBind_Handle").putExtra("WxBind_Code", ((SendAuth.Resp) baseResp).code);
        }
        sendBroadcast(answer.setPackage(getPackageName()));
        finish();
    }
}
