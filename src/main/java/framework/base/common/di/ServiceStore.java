/*
 * Keeps one service per Class key in a ConcurrentHashMap, so threads may register and look up at
 * the same time. put overwrites any earlier entry. get casts the stored object back to the key's
 * type and gives null for a type never registered.
 */
package framework.base.common.di;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services registered for one application, one instance per type.
 */
public class ServiceStore {
    private final Context context;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public ServiceStore(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    <T> void put(Class<T> type, T service) {
        services.put(type, service);
    }

    <T> T get(Class<T> type) {
        return type.cast(services.get(type));
    }
}
