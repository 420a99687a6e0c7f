package framework.base.common.di;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import framework.base.common.app.AppComponent;
import framework.base.common.util.platform.PlatformService;
import framework.base.common.util.service.CommonService;

/**
 * The one place the app finds its services. The application sets the provider before any activity
 * runs; a lookup of a type nobody registered gives null.
 */
public final class ServiceLocator {
    private static final ServiceLocator INSTANCE = new ServiceLocator();
    private static volatile ServiceProvider provider;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public static void setProvider(ServiceProvider serviceProvider) {
        provider = serviceProvider;
    }

    public <T> T get(Class<T> type) {
        return provider.get(type);
    }

    public <T> T getService(Class<T> type) {
        return get(type);
    }

    public Context getContext() {
        return provider.getContext();
    }

    public AppComponent getAppInfo() {
        return get(AppComponent.class);
    }

    public PlatformService getDeviceInfo() {
        return get(PlatformService.class);
    }

    /**
     * Sends the event as a broadcast inside the app, so receivers registered here hear it.
     */
    public void track(String event) {
        get(CommonService.class).track(event);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        get(CommonService.class).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        get(CommonService.class).unregisterReceiver(receiver);
    }
}
