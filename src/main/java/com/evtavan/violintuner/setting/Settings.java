package com.evtavan.violintuner.setting;

/**
 * A persistent key-value store. Each getter returns its default when the key is unset.
 */
public interface Settings {
    boolean remove(String key);

    void putLong(String key, long value);

    void putInt(String key, int value);

    boolean contains(String key);

    void putFloat(String key, float value);

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);
}
