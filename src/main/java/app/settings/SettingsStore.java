/*
 * Contract for persisted app settings, covering trial timing, payment switches, user profile
 * strings, price and tuner options. SettingsStoreImpl implements it by forwarding to PrefSettings
 * and SettingProxy.
 */
package app.settings;

import com.evtavan.violintuner.tuner.data.TunerPreset;

import java.util.List;

public interface SettingsStore {

    /**
     * In the implementation, true once the configured number of hours has passed since the
     * first-use time.
     */
    boolean isTrialExpired();

    boolean isQqPayEnabled();

    void initFirstTime();

    boolean isPaymentEnabled();

    void enablePayment();

    void setUserUnionId(String value);

    void setTone(String value);

    void setTunerSampleDuration(int value);

    void resetFetchErrorCount();

    /**
     * In the implementation, this only moves the first-use time earlier; a later time is ignored.
     */
    void setFirstTimeIfEarlier(long time);

    void setPaizi(int value);

    String getUserName();

    TunerPreset getUkuleleTemperament();

    boolean isWeeklyCheckDue();

    void markFirstPopPayShown();

    void markPayDateNow();

    void setAliPayEnabled(boolean value);

    void setSpeed(int value);

    void setWxPayEnabled(boolean value);

    String getUserHeader();

    void setDeviceChanged(boolean value);

    float getPrice();

    void setUserName(String value);

    void setDebugMode(boolean value);

    int getRemainingTrialHours();

    void setBgIndex(int value);

    String getUserUnionId();

    void setStandHz(int value);

    void setTunerMode(int value);

    void setPrice(float value);

    void setPayFuncEnabled(boolean value);

    boolean isWxPayEnabled();

    void setUserHeader(String value);

    /**
     * Returns the count after adding one, already saved.
     */
    int incrementFetchErrorCount();

    void clearUserInfo();

    boolean isAliPayEnabled();

    int getSpeed();

    int getTunerMode();

    void clearPayment();

    int getStandHz();

    String getTone();

    boolean isFirstPopPay();

    boolean isPayFuncEnabled();

    void setQqPayEnabled(boolean value);

    int getPaizi();

    /**
     * In the implementation, the names come from the pitch list of the ukulele preset.
     */
    List<String> getTemperamentNames();

    int getTunerSampleDuration();

    int getBgIndex();
}
