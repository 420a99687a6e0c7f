// Stand-in for the QQ wallet pay SDK (com.tencent.mobileqq.openpay, served by no registry here). QQ
// and its wallet are not on this machine and billing is not rebuilt: execApi answers every valid
// order as not paid, the way the wallet answers, with an intent to the app's callbackScheme that
// handleIntent reads back.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class OpenApiFactory {

    public static IOpenApi getInstance(final Context context, final String appId) {
        return new IOpenApi() {
            @Override
            public boolean execApi(PayApi api) {
                if (!api.checkParams()) {
                    return false;
                }
                Uri answer = Uri.parse(api.callbackScheme + "://pay").buildUpon()
                        .appendQueryParameter("serialNumber", api.serialNumber)
                        .appendQueryParameter("retCode", "-1")
                        .appendQueryParameter("retMsg", "QQ钱包未安装").build();
                context.startActivity(new Intent(Intent.ACTION_VIEW, answer)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                Uri data = intent == null ? null : intent.getData();
                if (data == null || !("qwallet" + appId).equals(data.getScheme())) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.serialNumber = data.getQueryParameter("serialNumber");
                response.retCode = Integer.parseInt(data.getQueryParameter("retCode"));
                response.retMsg = data.getQueryParameter("retMsg");
                listener.onOpenResponse(response);
                return true;
            }
        };
    }
}
