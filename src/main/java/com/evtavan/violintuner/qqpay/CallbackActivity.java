/*
 * Receives the QQ wallet's pay result. The activity is started, or re-delivered, with the wallet's
 * intent and hands it to the QQ open-pay API, which calls back onOpenResponse. That result goes to
 * the shared onPayAnswer. On success it turns payment on in the settings store and records the pay
 * time. In every case it shows a toast, logs tracking events and closes the activity.
 */
package com.evtavan.violintuner.qqpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.IOpenApiListener;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.base.BaseResponse;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class CallbackActivity extends Activity implements IOpenApiListener {

    IOpenApi api;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with this delivery. api is already set, because
        // onCreate runs before any onNewIntent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onOpenResponse(final BaseResponse baseResponse) {
        // The pay counts as paid only when the response is a PayResponse that reports success; any
        // other response type counts as a failure.
        onPayAnswer(this, baseResponse instanceof PayResponse && ((PayResponse) baseResponse).isSuccess());
    }

    /**
     * A wallet's pay answer, QQ's here and WeChat's in wxapi.WXPayEntryActivity.
     */
    public static void onPayAnswer(final Activity activity, final boolean paid) {
        ServiceLocator.getInstance().track("wxqqpay_result_notify");
        if (!paid) {
            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
        } else {
            final SettingsStore settings = ServiceLocator.getInstance().get(SettingsStore.class);
            settings.enablePayment();
            settings.markPayDateNow();
            Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
            ServiceLocator.getInstance().track("wxqqpay_result_success");
        }
        activity.finish();
    }
}
