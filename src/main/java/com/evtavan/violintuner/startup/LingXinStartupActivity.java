/*
 * Launch screen that either shows the privacy dialog on a first run without agreement, or forwards
 * to LingXinMainActivity after a short delay. Both paths queue a Runnable on entireView and keep
 * it in pendingNavigation, so finish, back and onDestroy can remove it before it fires. goToMain
 * is guarded by navigating, so the main screen is started at most once. Agreeing saves the flag
 * through SettingProxy before moving on. Refusing opens a second dialog whose quit action finishes
 * the activity.
 */
package com.evtavan.violintuner.startup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import framework.base.common.dialog.PrivacyDialog;
import framework.base.common.dialog.PrivacyRefusedDialog;
import app.util.SettingProxy;
import framework.base.common.util.screen.ScreenCompat;

import com.evtavan.violintuner.R;

public class LingXinStartupActivity extends AppCompatActivity implements PrivacyDialog.Listener, PrivacyRefusedDialog.Listener {

    /**
     * Set only when the delayed privacy runnable runs. onBackPressed offers the back key to it
     * first.
     */
    private PrivacyDialog popup;
    /**
     * Set at the start of goToMain, so later calls, such as a timer firing after an agree tap,
     * return early.
     */
    private boolean navigating = false;
    /**
     * Root view that serves both as the queue for the delayed runnables and as the anchor passed
     * to both dialogs.
     */
    private View entireView;
    /**
     * Kept so the delayed navigation, or the delayed privacy dialog, can be removed from
     * entireView's queue when the screen closes first.
     */
    private Runnable pendingNavigation;


    /**
     * Requests fullscreen layout and, on API 28 and up, lets content extend into short-edge
     * display cutouts, then applies ScreenCompat. Any exception is only logged, so a window-setup
     * failure does not stop the launch.
     */
    private void setupWindow() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
            ScreenCompat.getInstance().apply(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The privacy dialog is shown only on a first run that has not been agreed to yet.
    private boolean shouldShowPrivacy() {
        // A stored last-sync value of 0, which is also the default when the key is absent, counts
        // as a first run. For example, no sync value and no agreement gives true, while any
        // nonzero sync value skips the dialog even without agreement.
        boolean firstRun = SettingProxy.getInstance()
                .getLong("lingxintech_last_sync", 0) == 0;
        return firstRun && !SettingProxy.getInstance().getBoolean("lingxintech_violin_tuner_privacy_agreemment", false);
    }

    private void cancelPendingNavigation() {
        if (pendingNavigation != null) {
            entireView.removeCallbacks(pendingNavigation);
            pendingNavigation = null;
        }
    }

    private void goToMain() {
        try {
            if (navigating) {
                return;
            }

            navigating = true;
            // Removes the queued runnable so the timer cannot call back in after navigation has
            // already begun.
            cancelPendingNavigation();
            Intent navigation = new Intent(this, LingXinMainActivity.class);
            startActivity(navigation);
            finish();
            // Called after startActivity and finish so the fade and hold animations apply to this
            // transition.
            overridePendingTransition(R.anim.fade, R.anim.hold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaunching from the launcher while a task already exists: just return to it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                // Only a MAIN intent with the LAUNCHER category is dropped; any other intent still
                // builds the screen when the activity is not the task root.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.activity_welcome);
        setupWindow();

        entireView = findViewById(R.id.entire_view);
        if (shouldShowPrivacy()) {
            pendingNavigation = new Runnable() {
                @Override
                public void run() {
                    popup = new PrivacyDialog(LingXinStartupActivity.this, entireView);
                    popup.show(LingXinStartupActivity.this);
                }
            };
            // The dialog appears 200 ms after onCreate; the other branch opens the main screen
            // after 500 ms.
            entireView.postDelayed(pendingNavigation, 200);
        } else {
            pendingNavigation = new Runnable() {
                @Override
                public void run() {
                    goToMain();
                }
            };

            entireView.postDelayed(pendingNavigation, 500);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Covers destruction paths that did not go through finish, back or goToMain.
            cancelPendingNavigation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing after super.finish covers every finish path, including onQuit.
        cancelPendingNavigation();
    }

    @Override
    public void onAgree(View view) {
        // Stored before navigating, so on the next launch shouldShowPrivacy returns false.
        SettingProxy.getInstance().putBoolean("lingxintech_violin_tuner_privacy_agreemment", true);
        goToMain();
    }

    @Override
    public void onRefuse(View view) {
        // Opens a second dialog over the same root view; its quit action arrives in onQuit, which
        // finishes the activity.
        PrivacyRefusedDialog refusedDialog = new PrivacyRefusedDialog(this, entireView);
        refusedDialog.show(this);
    }

    @Override
    public void onBackPressed() {
        // If the privacy dialog consumes the key, the activity stays open and the queued runnable
        // is kept.
        if (popup != null && popup.handleBackPressed()) {
            return;
        }
        super.onBackPressed();
        // Leaving with back must not let the queued runnable open the main screen or the dialog
        // afterwards.
        cancelPendingNavigation();
    }

    @Override
    public void onQuit(View view) {
        finish();
    }
}
