/*
 * Plain data holder for one promotion entry, with no checks in its getters and setters. It keeps
 * display texts (title, comments, confirm), a target URL, an action code and a version number.
 */
package com.evtavan.violintuner.pay.bean;

public class PromoteInfo {

    private String comments;
    private String title;
    private String targetUrl;
    private String confirm;
    /**
     * Boxed, so it stays null until setAction is called and getAction can return null, while
     * setAction itself takes a primitive int.
     */
    private Integer action;
    private int version;

    public Integer getAction() {
        return action;
    }

    public String getComments() {
        return comments;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getVersion() {
        return version;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVersion(int version) {
        this.version = version;
    }

}
