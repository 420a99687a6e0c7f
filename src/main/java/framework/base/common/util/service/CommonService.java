/*
 * Callers send events with track and listen for them with registerReceiver. A receiver registered
 * here is removed again with unregisterReceiver.
 */
package framework.base.common.util.service;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * App-wide events: an event tracked here reaches the receivers registered here.
 */
public interface CommonService {
    void track(String event);

    void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

    void unregisterReceiver(BroadcastReceiver receiver);
}
