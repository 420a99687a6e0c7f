/*
 * Contract with three methods: report whether something is showing, dismiss it, and check the
 * audio state.
 */
package com.evtavan.violintuner.startup;

public interface StartupCallback {
    public boolean isShowing();
    public void dismiss();
    public void checkAudioState();
}
