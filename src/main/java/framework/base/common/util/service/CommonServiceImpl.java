/*
 * Every call reads the context from ServiceLocator at that moment, so this singleton holds no
 * context of its own and needs the locator set up before first use. track sends an intent whose
 * action is the event name, and receivers match it through the actions in their IntentFilter.
 */
package framework.base.common.util.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import framework.base.common.di.ServiceLocator;

/**
 * Events are broadcasts limited to this app's package, with the event name as the action.
 */
public class CommonServiceImpl implements CommonService {
    private static final CommonServiceImpl INSTANCE = new CommonServiceImpl();

    public static CommonServiceImpl getInstance() {
        return INSTANCE;
    }

    private Context context() {
        return ServiceLocator.getInstance().getContext();
    }

    @Override
    public void track(String event) {
        context().sendBroadcast(new Intent(event).setPackage(context().getPackageName()));
    }

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts from this app, which matches the package-limited sends in track.
        if (Build.VERSION.SDK_INT >= 33) {
            context().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        context().unregisterReceiver(receiver);
    }
}
