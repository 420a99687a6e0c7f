/*
 * Carries one feedback entry (text, device id, union id, nick name) and posts it to the server.
 * save runs the HTTP post as a background task. It passes the server reply and any error to the
 * caller's ErrorCallback, which is called on success as well as on failure.
 */
package com.evtavan.violintuner.setting;

import framework.base.common.di.ServiceLocator;
import app.util.LogUtils;
import app.http.BaseHttpClient;
import app.http.ErrorCallback;
import app.base.lib.util.task.BackgroundTask;
import app.base.lib.util.task.TaskService;

import java.util.HashMap;
import java.util.Map;

public class FeedBack {
    private String content;
    private String wxunid;
    private String deviceId;
    private String nickName;

    public String getContent() {
        return content;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns at once. The post runs on the TaskService, and the fields are read only when
     * doInBackground runs.
     */
    public void save(final ErrorCallback callback) {
        final BaseHttpClient client = ServiceLocator.getInstance().get(BaseHttpClient.class);
        ServiceLocator.getInstance().get(TaskService.class)
                .execute(new BackgroundTask<String>() {
                    @Override
                    protected String doInBackground() {
                        final Map<String, String> pairs = new HashMap<>();
                        pairs.put("deviceId", deviceId);
                        pairs.put("content", content);
                        pairs.put("wxunid", wxunid);
                        pairs.put("nickName", nickName);
                        // All four fields are sent as form pairs; a field that was never set is
                        // put into the map as null.
                        final String res = client.post("https://api.tuner-backend.example/violin/post_feedback.php", pairs);
                        LogUtils.debug("FeedBack " + res);
                        return res;
                    }

                    @Override
                    protected void onResult(final String res, final Throwable e, final boolean fromCache) {
                        // Called on every outcome: e is null on success, and res carries the reply
                        // text. With a null callback the result is dropped.
                        if (callback != null) {
                            callback.onError(res, e);
                        }
                    }
                });
    }


    public void setContent(String content) {
        this.content = content;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setWxunid(String wxunid) {
        this.wxunid = wxunid;
    }
}
