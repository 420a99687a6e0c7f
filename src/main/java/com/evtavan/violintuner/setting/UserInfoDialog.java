package com.evtavan.violintuner.setting;

import android.app.AlertDialog;
import android.content.Context;

import app.settings.SettingsStore;
import framework.base.common.di.ServiceLocator;

/**
 * Shows the bound WeChat user's name and union id, and this device's id.
 */
public final class UserInfoDialog {
    private final Context context;

    public UserInfoDialog(Context context) {
        this.context = context;
    }

    public void show() {
        SettingsStore userInfo = ServiceLocator.getInstance().get(SettingsStore.class);
        String message = "昵称：" + userInfo.getUserName()
                + "\nunionid：" + userInfo.getUserUnionId()
                + "\n设备：" + ServiceLocator.getInstance().getDeviceInfo().getDeviceId();
        new AlertDialog.Builder(context)
                .setTitle("用户信息")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }
}
