/*
 * Holds one string key and value, and can read the value as a boolean.
 */
package com.evtavan.violintuner.pay.bean;

public class KeyValueBean {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    /**
     * Boolean.valueOf returns true only for the text true in any letter case, and false for any
     * other text or null, so a null value gives false without an exception.
     */
    public boolean getBooleanValue() {
        //true可以任意大写字母
        try {
            return Boolean.valueOf(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        try {
            return Integer.valueOf(value) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
