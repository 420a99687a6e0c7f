/*
 * Exposes the Settings service registered in ServiceLocator through a single instance, and
 * forwards every Settings call unchanged to that service. The service is looked up once, when
 * getInstance first constructs the instance, and is then kept in a static field. Because of this,
 * a service registered later is never seen. The service must be registered before the first
 * getInstance call.
 */
package app.util;

import com.evtavan.violintuner.setting.Settings;

import framework.base.common.di.ServiceLocator;

public final class SettingProxy
  implements Settings
{
  private static SettingProxy INSTANCE;
  private static Settings delegate;

  private SettingProxy()
  {
    delegate = ServiceLocator.getInstance().getService(Settings.class);
  }

  public static SettingProxy getInstance()
  {
    // The first call creates the instance and fixes the delegate; every later call returns that
    // same instance.
    if (INSTANCE == null)
      INSTANCE = new SettingProxy();
    return INSTANCE;
  }

  @Override
  public boolean remove(String key)
  {
    return delegate.remove(key);
  }

  @Override
  public void putLong(String key, long value)
  {
    delegate.putLong(key, value);
  }

  @Override
  public void putInt(String key, int value)
  {
    delegate.putInt(key, value);
  }

  @Override
  public boolean contains(String key)
  {
    return delegate.contains(key);
  }

  @Override
  public void putFloat(String key, float value)
  {
    delegate.putFloat(key, value);
  }

  @Override
  public void putString(String key, String value)
  {
    delegate.putString(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value)
  {
    delegate.putBoolean(key, value);
  }

  @Override
  public boolean getBoolean(String key, boolean defValue)
  {
    return delegate.getBoolean(key, defValue);
  }

  @Override
  public float getFloat(String key, float defValue)
  {
    return delegate.getFloat(key, defValue);
  }

  @Override
  public int getInt(String key, int defValue)
  {
    return delegate.getInt(key, defValue);
  }

  @Override
  public long getLong(String key, long defValue)
  {
    return delegate.getLong(key, defValue);
  }

  @Override
  public String getString(String key, String defValue)
  {
    return delegate.getString(key, defValue);
  }
}
