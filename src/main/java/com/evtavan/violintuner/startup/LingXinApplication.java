/*
 * Builds the app-wide service registry when the process starts. A ServiceStore and ServiceProvider
 * are created from the application context, and the provider is installed in ServiceLocator. Each
 * service interface is then bound to an implementation, and SdkInitializer.init runs last, after
 * every binding is in place.
 */
package com.evtavan.violintuner.startup;

import android.app.Application;

import framework.base.common.app.AppComponent;
import framework.base.common.app.AppComponentImpl;
import framework.base.common.di.ServiceLocator;
import framework.base.common.di.ServiceProvider;
import framework.base.common.di.ServiceStore;
import framework.base.common.util.platform.DefaultPlatformService;
import framework.base.common.util.platform.PlatformService;
import framework.base.common.util.service.CommonService;
import framework.base.common.util.service.CommonServiceImpl;
import framework.sdk.base.init.SdkInitializer;

import app.base.lib.util.task.TaskService;
import app.http.BaseHttpClient;
import app.http.OkHttpRequester;
import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import com.evtavan.violintuner.setting.Settings;
import com.evtavan.violintuner.setting.SharedPrefsStore;

public class LingXinApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initComponents();
    }

    private void initComponents() {
        ServiceStore store = new ServiceStore(getApplicationContext());
        ServiceProvider provider = new ServiceProvider(getApplicationContext(), store);
        // The provider is made global before any register call, so every binding goes into the
        // instance the locator hands out.
        ServiceLocator.setProvider(provider);

        provider.register(PlatformService.class, new DefaultPlatformService());
        // Settings is backed by a private SharedPreferences file named "AppSettingPre".
        // PlatformService and TaskService get new objects, while the other bindings reuse
        // getInstance singletons.
        provider.register(Settings.class, new SharedPrefsStore(this, "AppSettingPre", MODE_PRIVATE));
        provider.register(SettingsStore.class, SettingsStoreImpl.getInstance());
        provider.register(BaseHttpClient.class, OkHttpRequester.getInstance());
        provider.register(TaskService.class, new TaskService());
        provider.register(CommonService.class, CommonServiceImpl.getInstance());
        provider.register(AppComponent.class, AppComponentImpl.getInstance());

        // Placed after all seven register calls, so every binding exists by the time the SDK
        // initializer runs.
        SdkInitializer.init(this);
    }
}
