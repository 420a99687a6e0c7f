/*
 * Typed get/set access to persisted settings, one string key per value, with a default supplied on
 * each read. The class is a lazily created singleton that holds no values of its own. Every call
 * goes straight to SettingProxy.getInstance(), so a read always reflects the latest write.
 * setDebugMode additionally mirrors its value into AppConfig.debug.
 */
package app.settings;

import app.core.AppConfig;
import app.util.SettingProxy;

public class PrefSettings {

    /**
     * These key strings are what is stored; changing one makes reads fall back to the default and
     * leaves the old value orphaned.
     */
    private static final String KEY_PAYMENT = "SETTING_PAYMENT";
    private static final String KEY_FIRST_TIME = "SETTING_FIRST_TIME";
    private static final String KEY_LAST_PAY_TIME = "setting_lastpay_date";
    private static final String KEY_PAY_ENABLE = "setting_pay_func_enable";
    private static final String KEY_PAY_ALI_ENABLE = "setting_pay_ali_enable";
    private static final String KEY_PAY_WX_ENABLE = "setting_pay_wx_enable";
    private static final String KEY_PAY_QQ_ENABLE = "setting_pay_qq_enable";
    private static final String KEY_PAY_CONFIG_VALID_TIME = "setting_pay_config_valid_time";
    private static final String KEY_PAY_FIRST_POPPAY = "SETTING_FIRST_POPPAY";
    private static final String KEY_DEBUG_MODE = "setting_debug_mode";
    private static final String KEY_STAND_HZ = "setting_standhz";
    private static final String KEY_TONE = "setting_jiepaiqi_tone";
    private static final String KEY_SPEED = "setting_jiepaiqi_speed";
    private static final String KEY_PAIZI = "setting_jiepaiqi_paizi";
    private static final String KEY_TUNER_SAMPLE_DURATION = "setting_tuner_sample_duration_130";
    private static final String KEY_TUNER_MODE = "setting_tuner_mode";
    private static final String KEY_FETCH_FUNC_ERROR_COUNT = "setting_fetch_func_error_count";
    private static final String KEY_BG_INDEX = "setting_bg_index";

    private static PrefSettings mInstance;

    private PrefSettings() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized PrefSettings getInstance() {
        if (mInstance == null) {
            mInstance = new PrefSettings();
        }
        return mInstance;
    }

    public void setPaymentEnabled(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAYMENT, value);
    }

    public void setPaizi(int duration) {
        SettingProxy.getInstance().putInt(KEY_PAIZI, duration);
    }

    public void setSpeed(int speed) {
        SettingProxy.getInstance().putInt(KEY_SPEED, speed);
    }

    public void setPayFuncEnabled(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAY_ENABLE, value);
    }

    public void setQqPayEnabled(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAY_QQ_ENABLE, value);
    }

    public void setStandHz(int value) {
        SettingProxy.getInstance().putInt(KEY_STAND_HZ, value);
    }

    public void setTunerMode(int value) {
        SettingProxy.getInstance().putInt(KEY_TUNER_MODE, value);
    }

    public void setTunerSampleDuration(int value) {
        SettingProxy.getInstance().putInt(KEY_TUNER_SAMPLE_DURATION, value);
    }

    public void setWxPayEnabled(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAY_WX_ENABLE, value);
    }

    public int getBgIndex() {
        // Defaults to 11 when nothing is stored.
        return SettingProxy.getInstance().getInt(KEY_BG_INDEX, 11);
    }

    public int getFetchErrorCount() {
        // Starts at 0; SettingsStoreImpl increments it and resets it to 0.
        return SettingProxy.getInstance().getInt(KEY_FETCH_FUNC_ERROR_COUNT, 0);
    }

    public long getFirstTime() {
        // 0 means no mark has been stored; SettingsStoreImpl treats 0 as missing and writes the
        // current epoch milliseconds.
        return SettingProxy.getInstance().getLong(KEY_FIRST_TIME, 0);
    }

    public String getTone() {
        // Defaults to "Tone1".
        return SettingProxy.getInstance().getString(KEY_TONE, "Tone1");
    }

    public long getLastPayDate() {
        // 0 when never set, which makes the weekly check in SettingsStoreImpl due at once.
        return SettingProxy.getInstance().getLong(KEY_LAST_PAY_TIME, 0);
    }

    public int getPaizi() {
        // Defaults to 6.
        return SettingProxy.getInstance().getInt(KEY_PAIZI, 6);
    }

    public int getSpeed() {
        // Defaults to 60.
        return SettingProxy.getInstance().getInt(KEY_SPEED, 60);
    }

    public int getConfigValidHours() {
        // 0 when unset; SettingsStoreImpl turns 0 into 24 hours.
        return SettingProxy.getInstance().getInt(KEY_PAY_CONFIG_VALID_TIME, 0);
    }

    public int getStandHz() {
        // Defaults to 440.
        return SettingProxy.getInstance().getInt(KEY_STAND_HZ, 440);
    }

    public int getTunerMode() {
        return SettingProxy.getInstance().getInt(KEY_TUNER_MODE, 0);
    }

    public int getTunerSampleDuration() {
        // Defaults to 200.
        return SettingProxy.getInstance().getInt(KEY_TUNER_SAMPLE_DURATION, 200);
    }

    public boolean isAliPayEnabled() {
        // The Ali and Wx switches default to true, while the QQ switch and the general pay
        // switches default to false.
        return SettingProxy.getInstance().getBoolean(KEY_PAY_ALI_ENABLE, true);
    }

    public boolean isFirstPopPay() {
        return SettingProxy.getInstance().getBoolean(KEY_PAY_FIRST_POPPAY, false);
    }

    public boolean isPaymentEnabled() {
        return SettingProxy.getInstance().getBoolean(KEY_PAYMENT, false);
    }

    public boolean isPayFuncEnabled() {
        return SettingProxy.getInstance().getBoolean(KEY_PAY_ENABLE, false);
    }

    public boolean isQqPayEnabled() {
        return SettingProxy.getInstance().getBoolean(KEY_PAY_QQ_ENABLE, false);
    }

    public boolean isWxPayEnabled() {
        return SettingProxy.getInstance().getBoolean(KEY_PAY_WX_ENABLE, true);
    }

    public void setAliPayEnabled(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAY_ALI_ENABLE, value);
    }

    public void setBgIndex(int value) {
        SettingProxy.getInstance().putInt(KEY_BG_INDEX, value);
    }

    public void setDebugMode(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_DEBUG_MODE, value);
        // Keeps the in-memory flag in step with the stored one; isDebugMode reads only the stored
        // value.
        AppConfig.debug = value;
    }

    public boolean isDebugMode() {
        return SettingProxy.getInstance().getBoolean(KEY_DEBUG_MODE, false);
    }

    public void setFetchErrorCount(int value) {
        SettingProxy.getInstance().putInt(KEY_FETCH_FUNC_ERROR_COUNT, value);
    }

    public void setFirstPopPay(boolean value) {
        SettingProxy.getInstance().putBoolean(KEY_PAY_FIRST_POPPAY, value);
    }

    public void setFirstTime(long time) {
        // SettingsStoreImpl passes System.currentTimeMillis() values here, so the stored time is
        // in epoch milliseconds.
        SettingProxy.getInstance().putLong(KEY_FIRST_TIME, time);
    }

    public void setTone(String tone) {
        SettingProxy.getInstance().putString(KEY_TONE, tone);
    }

    public void setLastPayDate(long date) {
        // Stored as epoch milliseconds by markPayDateNow in SettingsStoreImpl.
        SettingProxy.getInstance().putLong(KEY_LAST_PAY_TIME, date);
    }
}
