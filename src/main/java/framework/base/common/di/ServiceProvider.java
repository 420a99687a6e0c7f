/*
 * Wraps a ServiceStore so callers register and look up services by their Class key. Every call
 * passes straight through to the store, which holds both the map and the context.
 */
package framework.base.common.di;

import android.content.Context;

/**
 * Registers services into a ServiceStore and hands them out by type. A later registration of the
 * same type replaces the earlier one. The context is the store's, the one it was built for.
 */
public class ServiceProvider {
    private final ServiceStore store;

    public ServiceProvider(Context context, ServiceStore store) {
        this.store = store;
    }

    public <T> void register(Class<T> type, T service) {
        store.put(type, service);
    }

    public <T> T get(Class<T> type) {
        return store.get(type);
    }

    public Context getContext() {
        return store.getContext();
    }
}
