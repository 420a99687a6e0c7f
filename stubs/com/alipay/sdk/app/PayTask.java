// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk). Billing is not rebuilt here and no
// Alipay app is on this machine: payV2 answers every order as not paid ("4000", the order was not
// paid), with the order it was given.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("memo", "支付宝未安装");
        result.put("result", orderInfo);
        return result;
    }
}
