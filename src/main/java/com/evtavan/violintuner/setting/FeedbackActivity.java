/*
 * Lets the user type feedback and send it with a toolbar button. submitFeedback checks the text
 * for command strings first. Two of them switch debug mode in the settings store. Two others,
 * found by their marker text, go to sendGodModeCommand or queryHistory, which send a
 * FeedbackSender request carrying an MD5 of the user's union id. Any other text is posted as a
 * FeedBack behind a loading dialog, and every result comes back through ErrorCallback as a toast.
 */
package com.evtavan.violintuner.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;
import app.util.Md5Utils;
import app.util.ResourceUtils;
import app.util.StatusBarUtils;
import app.http.ErrorCallback;

import com.evtavan.violintuner.R;
import com.evtavan.violintuner.widget.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    private EditText contentEdit;
    private SettingsStore userInfo;
    private Toolbar toolbar;

    /**
     * Requests past feedback entries. From the first entry it builds a command text holding that
     * entry's union id and device, and puts it in the edit box, so the next submit routes it to
     * sendGodModeCommand. An optional limit follows &limit=, so text ending in &limit=20 gives 20.
     * A non-number there throws, is caught, and nothing is sent.
     */
    private void queryHistory(final String contentEdit) {
        if (TextUtils.isEmpty(userInfo.getUserUnionId())) {
            showToast("你不是神");
            return;
        }
        int limit = 0;
        try {
            if (contentEdit.contains("&limit=")) {
                limit = Integer.parseInt(contentEdit.split("&limit=")[1]);
            }
            final FeedbackSender feedbackSender = new FeedbackSender();
            feedbackSender.setGodId(Md5Utils.md5(userInfo.getUserUnionId().getBytes()));
            feedbackSender.setGodMode("1");
            feedbackSender.setLimit(limit);
            feedbackSender.submit(new ErrorCallback() {
                @Override
                public void onError(String res, Throwable throwable) {
                    if (res != null) {
                        try {
                            // The reply is read as a JSON array and only its first object is used.
                            // A parse failure or a missing key shows the raw reply instead.
                            final JSONObject jsonObject = new JSONArray(res).getJSONObject(0);
                            final String wxunid = jsonObject.getString("wxunid");
                            final String godMode = "*#godmode=true&magic=7743538&unid=" + (TextUtils.isEmpty(wxunid) ? "" : wxunid) + "&device=" + jsonObject.getString("device");
                            FeedbackActivity.this.contentEdit.setText(godMode);
                            showToast("nickName:" + jsonObject.getString("nickName") + "\ncontent:" + jsonObject.getString("content"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(res);
                        }
                    } else {
                        showToast("神力失效");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes unid and device out of the command text and sends them with mode 2. For text ending in
     * &unid=abc&device=#123, unid is abc and device becomes androidId_123. If &device= is missing,
     * substring throws and the catch drops the command.
     */
    private void sendGodModeCommand(final String contentEdit) {
        if (TextUtils.isEmpty(userInfo.getUserUnionId())) {
            showToast("你不是神");
            return;
        }
        try {
            final int unidIdx = contentEdit.indexOf("&unid=");//6
            final int deviceIdx = contentEdit.indexOf("&device=");//8
            String unid = contentEdit.substring(unidIdx + 6, deviceIdx);
            String device = contentEdit.substring(deviceIdx + 8);
            if (TextUtils.isEmpty(unid) && TextUtils.isEmpty(device)) {
                return;
            }
            if (device.startsWith("#")) {
                device = "androidId_" + device.substring(1);
            }
            final FeedbackSender feedbackSender = new FeedbackSender();
            feedbackSender.setWxUnionId(unid);
            feedbackSender.setDeviceId(device);
            feedbackSender.setGodId(Md5Utils.md5(userInfo.getUserUnionId().getBytes()));
            feedbackSender.setGodMode("2");
            feedbackSender.submit(new ErrorCallback() {
                @Override
                public void onError(String res, Throwable throwable) {
                    if (res != null) {
                        showToast("神迹：" + res);
                    } else {
                        showToast("神力失效");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideProgress() {
        // Does nothing if showProgress has never run.
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    private void initToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        toolbar.inflateMenu(R.menu.activity_upload);
        // Only the send item acts, and returning true marks every item click as handled.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                if (item.getItemId() == R.id.action_send) {
                    submitFeedback();
                }
                return true;
            }
        });
        StatusBarUtils.setStatusBarColor(this, ResourceUtils.getColor(R.color.colorStatus));
    }

    private void findViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        contentEdit = findViewById(R.id.edit_content);
    }

    private void submitFeedback() {
        final String contentEditStr = contentEdit.getText().toString();
        if (TextUtils.isEmpty(contentEditStr)) {
            showToast("请填写您的投诉或建议");
            return;
        }
        // Command strings are checked before the normal path, so they are never posted as feedback
        // and no progress dialog is shown for them.
        if (TextUtils.equals(contentEditStr, "*#debug=true")) {
            ServiceLocator.getInstance().get(SettingsStore.class).setDebugMode(true);
            return;
        } else if (TextUtils.equals(contentEditStr, "*#debug=false")) {
            ServiceLocator.getInstance().get(SettingsStore.class).setDebugMode(false);
            return;
        } else if (contentEditStr.contains("*#godmode=true&magic=7743538")) {
            sendGodModeCommand(contentEditStr);
            return;
        } else if (contentEditStr.contains("*#godmode=true&magic=234996")) {
            queryHistory(contentEditStr);
            return;
        }
        showProgress("正在提交...");
        final FeedBack feedBack = new FeedBack();
        feedBack.setContent(contentEditStr);
        feedBack.setDeviceId(ServiceLocator.getInstance().getDeviceInfo().getDeviceId());
        // An empty union id or user name is sent as the text empty.
        feedBack.setWxunid(TextUtils.isEmpty(userInfo.getUserUnionId()) ? "empty" : userInfo.getUserUnionId());
        feedBack.setNickName(!TextUtils.isEmpty(userInfo.getUserName()) ? userInfo.getUserName() : "empty");
        feedBack.save(new ErrorCallback() {
            @Override
            public void onError(String res, Throwable throwable) {
                hideProgress();
                // A null throwable means the post went through. The activity then reports
                // RESULT_OK to its caller and closes.
                if (throwable == null) {
                    showToast("提交成功");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast("操作失败，请检查您的网络设置");
                }
            }
        });
    }

    private void showProgress(final String text) {
        // The dialog is created once and reused; later calls only change its message.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, false);
        }
        loadingDialog.setMessage(text);
        loadingDialog.show();
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_edit_layout);
        // userInfo has to be set before any submit, because every path reads it.
        userInfo = ServiceLocator.getInstance().get(SettingsStore.class);
        findViews();
        initToolbar();
    }


}
