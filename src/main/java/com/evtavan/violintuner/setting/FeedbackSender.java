/*
 * Collects values through its setters and, on submit, posts them as form parameters to a fixed
 * HTTP endpoint. The request runs as a background task from TaskService, and the outcome is then
 * reported to an ErrorCallback. The fields are read inside doInBackground, so the values sent are
 * those held when the task runs, not when submit is called.
 */
package com.evtavan.violintuner.setting;

import app.http.BaseHttpClient;
import app.http.ErrorCallback;
import app.util.LogUtils;
import app.base.lib.util.task.BackgroundTask;
import app.base.lib.util.task.TaskService;
import framework.base.common.di.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

public class FeedbackSender {
    private String godId;
    private String godMode;
    private int limit;
    private String deviceId;
    private String wxUnionId;

    public void submit(ErrorCallback callback) {
        BaseHttpClient httpClient = ServiceLocator.getInstance().get(BaseHttpClient.class);
        TaskService executor = ServiceLocator.getInstance().get(TaskService.class);
        executor.execute(new BackgroundTask<String>() {
            @Override
            protected String doInBackground() {
                // godid and godwill are always sent. A godMode of "1" adds limit, "2" adds
                // deviceId and wxunid, and any other value, null included, adds nothing more.
                Map<String,String> params=new HashMap<>();
                params.put("godid",godId);
                params.put("godwill",godMode);
                if("1".equals(godMode)){
                    // limit stays 0 when setLimit was never called, so "0" is sent.
                    params.put("limit",String.valueOf(limit));
                }else if("2".equals(godMode)){
                    params.put("deviceId",deviceId);
                    params.put("wxunid",wxUnionId);
                }
               String response= httpClient.post("https://www.api.example/violin/post_godmode.php", params);
                LogUtils.debug("FeedBack " + response);
                return response;
            }

            @Override
            protected void onResult(String errorMsg, Throwable cause, boolean canceled) {
                if (callback != null) {
                    callback.onError(errorMsg, cause);
                }
            }
        });
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGodId(String godId) {
        this.godId = godId;
    }

    public void setGodMode(String godMode) {
        this.godMode = godMode;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setWxUnionId(String wxUnionId) {
        this.wxUnionId = wxUnionId;
    }
}
