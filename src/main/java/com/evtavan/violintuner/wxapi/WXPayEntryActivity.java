package com.evtavan.violintuner.wxapi;

import com.evtavan.violintuner.qqpay.CallbackActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat starts this activity with its pay answer, handled as qqpay.CallbackActivity handles QQ's.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(final BaseResp baseResp) {
        CallbackActivity.onPayAnswer(this, baseResp.errCode == BaseResp.ErrCode.ERR_OK);
    }
}
