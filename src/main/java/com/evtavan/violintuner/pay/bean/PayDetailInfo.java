/*
 * Carries a payment record's device id, order number and optional wxUnid, and save posts them as
 * form pairs to the payment endpoint on a background task from the service locator. The raw
 * response and any error then go to the caller's callback. Set the fields before calling save,
 * because the task reads them when it runs, not when save is called.
 */
package com.evtavan.violintuner.pay.bean;

import android.text.TextUtils;

import framework.base.common.di.ServiceLocator;
import app.util.LogUtils;
import app.http.BaseHttpClient;
import app.http.ErrorCallback;
import app.base.lib.util.task.BackgroundTask;
import app.base.lib.util.task.TaskService;

import java.util.HashMap;
import java.util.Map;

public class PayDetailInfo {
    private String wxUnid;
    private String device;
    private String orderNumber;

    public String getDevice() {
        return device;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void save(final ErrorCallback callback) {
        // The client is looked up on the calling thread and captured for the task.
        final BaseHttpClient client = ServiceLocator.getInstance().get(BaseHttpClient.class);
        ServiceLocator.getInstance().get(TaskService.class)
                .execute(new BackgroundTask<String>() {
                    @Override
                    protected String doInBackground() {
                        final Map<String, String> pairs = new HashMap<>();
                        pairs.put("deviceId", device);
                        // A null or empty wxUnid leaves its key out, while deviceId and
                        // orderNumber are always put, even when null.
                        if (!TextUtils.isEmpty(wxUnid)) {
                            pairs.put("wxunid", wxUnid);
                        }
                        pairs.put("orderNumber", orderNumber);
                        final String res = client.post("https://api.tuner-backend.example/violin/post_payinfo.php", pairs);
                        LogUtils.debug("PostPayDetailInfo " + res);
                        return res;
                    }

                    @Override
                    protected void onResult(final String res, final Throwable e, final boolean fromCache) {
                        // Runs for every result and passes both res and e through, so the callback
                        // must check e itself; a null callback drops the result.
                        if (callback != null) {
                            callback.onError(res, e);
                        }
                    }
                });
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setWxUnId(String wxUnid) {
        this.wxUnid = wxUnid;
    }
}
