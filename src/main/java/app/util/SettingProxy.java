package app.util;

import com.evtavan.violintuner.setting.Settings;

import framework.base.common.di.ServiceLocator;

/**
 * A Settings implementation that forwards every call unchanged to the Settings service registered
 * in ServiceLocator.
 */
public final class SettingProxy
  implements Settings
{
  /**
   * Created lazily on the first getInstance call, with no locking.
   */
  private static SettingProxy INSTANCE;
  /**
   * Resolved once, when the instance is built. A Settings service registered after that is not
   * seen.
   */
  private static Settings delegate;

  private SettingProxy()
  {
    // The Settings service must be registered in ServiceLocator before the first getInstance call.
    delegate = ServiceLocator.getInstance().getService(Settings.class);
  }

  public static SettingProxy getInstance()
  {
    if (INSTANCE == null)
      INSTANCE = new SettingProxy();
    return INSTANCE;
  }

  @Override
  public boolean remove(String paramString)
  {
    return delegate.remove(paramString);
  }

  @Override
  public void putLong(String paramString, long paramLong)
  {
    delegate.putLong(paramString, paramLong);
  }

  @Override
  public void putInt(String paramString, int paramInt)
  {
    delegate.putInt(paramString, paramInt);
  }

  @Override
  public boolean contains(String paramString)
  {
    return delegate.contains(paramString);
  }

  @Override
  public void putFloat(String paramString, float paramFloat)
  {
    delegate.putFloat(paramString, paramFloat);
  }

  @Override
  public void putString(String paramString1, String paramString2)
  {
    delegate.putString(paramString1, paramString2);
  }

  @Override
  public void putBoolean(String paramString, boolean paramBoolean)
  {
    delegate.putBoolean(paramString, paramBoolean);
  }

  @Override
  public boolean getBoolean(String paramString, boolean paramBoolean)
  {
    return delegate.getBoolean(paramString, paramBoolean);
  }

  @Override
  public float getFloat(String paramString, float paramFloat)
  {
    return delegate.getFloat(paramString, paramFloat);
  }

  @Override
  public int getInt(String paramString, int paramInt)
  {
    return delegate.getInt(paramString, paramInt);
  }

  @Override
  public long getLong(String paramString, long paramLong)
  {
    return delegate.getLong(paramString, paramLong);
  }

  @Override
  public String getString(String paramString1, String paramString2)
  {
    return delegate.getString(paramString1, paramString2);
  }
}
