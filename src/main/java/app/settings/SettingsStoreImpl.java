/*
 * Implements SettingsStore as a lazily created singleton. Most calls forward to PrefSettings; user
 * profile, device and price values are written directly to SettingProxy. Trial and weekly checks
 * compare System.currentTimeMillis() with two stored epoch-millisecond marks: the first-use time,
 * created on its first read, and the last pay date. Every call reads storage afresh; the only
 * in-memory state is the instance field.
 */
package app.settings;

import app.util.SettingProxy;
import com.evtavan.violintuner.tuner.data.TunerPreset;
import com.evtavan.violintuner.tuner.data.TunerPresetLoader;

import java.util.ArrayList;
import java.util.List;

public class SettingsStoreImpl implements SettingsStore {

    /**
     * volatile is what makes the double-checked locking below publish a fully constructed object
     * to other threads.
     */
    private static volatile SettingsStore instance;

    private SettingsStoreImpl() {}

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating one.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStoreImpl.class) {
                if (instance == null) {
                    instance = new SettingsStoreImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isTrialExpired() {
        // The L suffix keeps the product in long, since 1000 hours is 3.6e9 ms and exceeds int.
        // With the default 24 hours, the limit is 86,400,000 ms. When getFirstTime has just
        // created the mark, elapsed is zero or slightly negative, so the result is false.
        return System.currentTimeMillis() - getFirstTime() >= getConfigValidHours() * 3600_000L;
    }

    @Override
    public boolean isQqPayEnabled() {
        return PrefSettings.getInstance().isQqPayEnabled();
    }

    @Override
    public void initFirstTime() {
        // Called only for its side effect: with no stored mark, getFirstTime writes the current
        // time, which starts the trial clock.
        getFirstTime();
    }

    @Override
    public boolean isPaymentEnabled() {
        return PrefSettings.getInstance().isPaymentEnabled();
    }

    @Override
    public void enablePayment() {
        PrefSettings.getInstance().setPaymentEnabled(true);
    }

    @Override
    public void setUserUnionId(String value) {
        SettingProxy.getInstance().putString("VIOLIN_TUNER_WX_USER_UNIONID", value);
    }

    @Override
    public void setTone(String value) {
        PrefSettings.getInstance().setTone(value);
    }

    @Override
    public void setTunerSampleDuration(int value) {
        PrefSettings.getInstance().setTunerSampleDuration(value);
    }

    @Override
    public void resetFetchErrorCount() {
        PrefSettings.getInstance().setFetchErrorCount(0);
    }

    @Override
    public void setFirstTimeIfEarlier(long time) {
        // getFirstTime runs first and may create the mark. With a stored mark of 1000, a time of
        // 500 replaces it, while a time of 2000 leaves it at 1000.
        if (time < getFirstTime()) {
            PrefSettings.getInstance().setFirstTime(time);
        }
    }

    @Override
    public void setPaizi(int value) {
        PrefSettings.getInstance().setPaizi(value);
    }

    @Override
    public String getUserName() {
        // Returns null when no name is stored; clearUserInfo removes this key together with the
        // union id and header keys.
        return SettingProxy.getInstance().getString("VIOLIN_TUNER_WX_USER_NAME", null);
    }

    @Override
    public TunerPreset getUkuleleTemperament() {
        // "ukelele" is passed to the loader exactly as spelled here.
        return TunerPresetLoader.instance.getPreset("ukelele");
    }

    @Override
    public boolean isWeeklyCheckDue() {
        // Seven days is 604,800,000 ms; with no pay date stored (0), elapsed time counts from the
        // epoch, so this is true.
        return System.currentTimeMillis() - getLastPayDate() >= 7 * 86_400_000L;
    }

    @Override
    public void markFirstPopPayShown() {
        PrefSettings.getInstance().setFirstPopPay(true);
    }

    @Override
    public void markPayDateNow() {
        // Restarts the seven-day window that isWeeklyCheckDue measures.
        PrefSettings.getInstance().setLastPayDate(System.currentTimeMillis());
    }

    @Override
    public void setAliPayEnabled(boolean value) {
        PrefSettings.getInstance().setAliPayEnabled(value);
    }

    @Override
    public void setSpeed(int value) {
        PrefSettings.getInstance().setSpeed(value);
    }

    @Override
    public void setWxPayEnabled(boolean value) {
        PrefSettings.getInstance().setWxPayEnabled(value);
    }

    @Override
    public String getUserHeader() {
        return SettingProxy.getInstance().getString("VIOLIN_TUNER_WX_USER_HEADER", null);
    }

    @Override
    public void setDeviceChanged(boolean value) {
        SettingProxy.getInstance().putBoolean("VIOLIN_TUNER_CHANGE_DEVICE", value);
    }

    @Override
    public float getPrice() {
        // Returns 15.0 until a price has been stored.
        return SettingProxy.getInstance().getFloat("VIOLIN_TUNER_PRICE_FLOAT", 15.0f);
    }

    // Stored first-use time; reset to now when missing or in the future.
    public long getFirstTime() {
        long first = PrefSettings.getInstance().getFirstTime();
        // A mark ahead of the current clock is replaced as well, so elapsed time measured from it
        // starts at zero rather than negative.
        if (first == 0 || first > System.currentTimeMillis()) {
            first = System.currentTimeMillis();
            PrefSettings.getInstance().setFirstTime(first);
        }
        return first;
    }

    public long getLastPayDate() {
        return PrefSettings.getInstance().getLastPayDate();
    }

    public int getConfigValidHours() {
        int value = PrefSettings.getInstance().getConfigValidHours();
        // Only 0 (unset) becomes 24 hours; any other stored value is returned as it is.
        return value == 0 ? 24 : value;
    }

    @Override
    public void setUserName(String value) {
        SettingProxy.getInstance().putString("VIOLIN_TUNER_WX_USER_NAME", value);
    }

    @Override
    public void setDebugMode(boolean value) {
        PrefSettings.getInstance().setDebugMode(value);
    }

    @Override
    public int getRemainingTrialHours() {
        long firstTime = getFirstTime();
        long validHours = getConfigValidHours();
        long elapsed = System.currentTimeMillis() - firstTime;
        // Integer division drops partial hours: with 24 valid hours and 5.9 hours elapsed, 24 - 5
        // = 19. After 25 hours the difference is -1, and the clamp below returns 0.
        long remaining = validHours - elapsed / 3_600_000L;
        return (int) Math.max(0, remaining);
    }

    @Override
    public void setBgIndex(int value) {
        PrefSettings.getInstance().setBgIndex(value);
    }

    @Override
    public String getUserUnionId() {
        return SettingProxy.getInstance().getString("VIOLIN_TUNER_WX_USER_UNIONID", null);
    }

    @Override
    public void setStandHz(int value) {
        PrefSettings.getInstance().setStandHz(value);
    }

    @Override
    public void setTunerMode(int value) {
        PrefSettings.getInstance().setTunerMode(value);
    }

    @Override
    public void setPrice(float value) {
        SettingProxy.getInstance().putFloat("VIOLIN_TUNER_PRICE_FLOAT", value);
    }

    @Override
    public void setPayFuncEnabled(boolean value) {
        PrefSettings.getInstance().setPayFuncEnabled(value);
    }

    @Override
    public boolean isWxPayEnabled() {
        return PrefSettings.getInstance().isWxPayEnabled();
    }

    @Override
    public void setUserHeader(String value) {
        SettingProxy.getInstance().putString("VIOLIN_TUNER_WX_USER_HEADER", value);
    }

    @Override
    public int incrementFetchErrorCount() {
        // Starts from the default 0, so the first call after a reset saves and returns 1.
        int count = PrefSettings.getInstance().getFetchErrorCount();
        PrefSettings settings = PrefSettings.getInstance();
        count = count + 1;
        settings.setFetchErrorCount(count);
        return count;
    }

    @Override
    public void clearUserInfo() {
        // Only the three profile keys are removed; the device flag, price and payment state stay.
        SettingProxy.getInstance().remove("VIOLIN_TUNER_WX_USER_NAME");
        SettingProxy.getInstance().remove("VIOLIN_TUNER_WX_USER_UNIONID");
        SettingProxy.getInstance().remove("VIOLIN_TUNER_WX_USER_HEADER");
    }

    @Override
    public boolean isAliPayEnabled() {
        return PrefSettings.getInstance().isAliPayEnabled();
    }

    @Override
    public int getSpeed() {
        return PrefSettings.getInstance().getSpeed();
    }

    @Override
    public int getTunerMode() {
        return PrefSettings.getInstance().getTunerMode();
    }

    @Override
    public void clearPayment() {
        // Writes false rather than removing the key; since the read default is also false, the two
        // are equivalent.
        PrefSettings.getInstance().setPaymentEnabled(false);
    }

    @Override
    public int getStandHz() {
        return PrefSettings.getInstance().getStandHz();
    }

    @Override
    public String getTone() {
        return PrefSettings.getInstance().getTone();
    }

    @Override
    public boolean isFirstPopPay() {
        return PrefSettings.getInstance().isFirstPopPay();
    }

    @Override
    public boolean isPayFuncEnabled() {
        return PrefSettings.getInstance().isPayFuncEnabled();
    }

    @Override
    public void setQqPayEnabled(boolean value) {
        PrefSettings.getInstance().setQqPayEnabled(value);
    }

    @Override
    public int getPaizi() {
        return PrefSettings.getInstance().getPaizi();
    }

    @Override
    public List<String> getTemperamentNames() {
        TunerPreset preset = getUkuleleTemperament();
        List<String> names = new ArrayList<>();
        // Takes the first field of each pitch entry, keeping the list order.
        for (int i = 0; i < preset.pitches.size(); i++) {
            names.add(preset.pitches.get(i).first);
        }
        return names;
    }

    @Override
    public int getTunerSampleDuration() {
        return PrefSettings.getInstance().getTunerSampleDuration();
    }

    @Override
    public int getBgIndex() {
        return PrefSettings.getInstance().getBgIndex();
    }
}
