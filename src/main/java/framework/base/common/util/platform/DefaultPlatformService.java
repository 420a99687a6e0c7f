/*
 * Reads ANDROID_ID through the context held by ServiceLocator. If that is empty, it falls back to
 * a value stored under "id" in the private preferences file "device". That fallback is made on the
 * first call and reused on every later call.
 */
package framework.base.common.util.platform;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import framework.base.common.di.ServiceLocator;

/**
 * The device id is "androidId_" and the system's ANDROID_ID; a device without one gets a random
 * id, kept in the app's preferences.
 */
public class DefaultPlatformService implements PlatformService {

    @Override
    public String getDeviceId() {
        Context context = ServiceLocator.getInstance().getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            android.content.SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (id == null) {
                // A UUID string is 36 characters with four dashes, so the stored fallback is 32
                // hex digits.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("id", id).apply();
            }
        }
        // The prefix is added whichever source supplied the id.
        return "androidId_" + id;
    }
}
