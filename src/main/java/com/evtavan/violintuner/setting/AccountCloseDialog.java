/*
 * Shows a full-screen popup that slides a confirmation panel up from the bottom. When its OK view
 * is tapped, the panel slides away and the caller's CloseConfirmListener is called. showDialog
 * builds the view, picks one of two title and message pairs by type, wires the buttons, queues the
 * enter animation and then opens the window. The window is a local PopupWindow subclass whose
 * dismiss() plays a slide-out before it really closes. showDialog sets the animLayer and
 * popupWindow fields that the animation code and dismiss() read, so showDialog must run before
 * dismiss().
 */
package com.evtavan.violintuner.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;
import app.settings.SettingsStore;
import app.util.ResourceUtils;
import framework.base.common.di.ServiceLocator;

public final class AccountCloseDialog {
    /**
     * The sliding panel that both the enter and exit animations move; it is reassigned on every
     * showDialog call.
     */
    private View animLayer;
    private Context context;
    /**
     * Time in ms when showDialog last ran; the background tap handler compares the current time
     * against it.
     */
    private long lastShowTime = 0;
    private SettingsStore accountInfo;
    /**
     * Null until showDialog runs, and dismiss() dereferences it, so calling dismiss() first throws
     * a NullPointerException.
     */
    private PopupWindow popupWindow;

    public interface CloseConfirmListener {
        void onConfirm();
    }

    public AccountCloseDialog(Context context) {
        this.context = context;
        this.accountInfo = ServiceLocator.getInstance().get(SettingsStore.class);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Hides the panel, then after 30 ms slides it up by its own height to its resting place. This
     * runs before the window is shown, when the panel is not yet measured, so getHeight() is read
     * only inside the deferred runnable. Hiding first keeps the panel from appearing at its final
     * spot before the slide starts.
     */
    private void playEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                // Starts shifted down by the panel's height and ends at zero offset; a 600 px
                // panel moves from y+600 to y+0 over 250 ms.
                TranslateAnimation slideIn = new TranslateAnimation(0, 0,
                        animLayer.getHeight(), 0);
                slideIn.setDuration(250);
                slideIn.setInterpolator(new LinearInterpolator());
                // Keeps the panel at its end position once the slide finishes.
                slideIn.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(slideIn);
            }
        }, 30);
    }

    /**
     * Goes through MyPopupWindow.dismiss(), so the window closes only after the 250 ms slide-out,
     * not at once.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * A type of 0 selects the first title and tips_close_account_desc; any other value selects the
     * second title and tips_close_account_desc2. The listener must be non-null, since the OK
     * handler calls it without a check.
     */
    @SuppressLint("SetTextI18n")
    public void showDialog(int type, CloseConfirmListener listener) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.lingxintech_account_close_confirm_dialog, null);

        TextView title= view.findViewById(R.id.close_account_dialog_title);
        title.setText(type==0?"申请注销帐号":"注销帐号确认");

        TextView desc= view.findViewById(R.id.confirm_dilog_msg);
        // The string resource is parsed as HTML, so markup in it is rendered as styling in the
        // message.
        desc.setText(Html.fromHtml(ResourceUtils.getString(type==0? R.string.tips_close_account_desc : R.string.tips_close_account_desc2)));

        view.findViewById(R.id.media_more_ok_tv).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // dismiss() only schedules the slide-out, so onConfirm runs while the panel is
                // still on screen.
                dismiss();
                listener.onConfirm();
            }
        });
        view.findViewById(R.id.media_more_cancel_tv2).setOnClickListener(v -> onCancelClick(v));

        // Recorded before the window opens: a background tap 300 ms after this is ignored, and one
        // at 600 ms dismisses.
        lastShowTime = System.currentTimeMillis();
        view.findViewById(R.id.media_more_content_list_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore background taps right after the dialog was shown
                if (System.currentTimeMillis() - lastShowTime > 500) {
                    dismiss();
                }
            }
        });
        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // An empty click listener makes the panel consume its own taps, so they do not reach the
        // background views' dismiss listeners.
        animLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Queued before the window is shown; showAtLocation below attaches the view that the
        // runnable measures.
        playEnterAnimation();

        // Plays the slide-out animation before actually dismissing the window
        class MyPopupWindow extends PopupWindow {

            MyPopupWindow(View contentView, int width, int height, boolean focusable) {
                super(contentView, width, height, focusable);
            }

            private void dismissSuper() {
                super.dismiss();
            }

            @Override
            public void dismiss() {
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, animLayer.getHeight());
                        slideOut.setDuration(250);
                        slideOut.setFillAfter(true);
                        slideOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The window is really closed only here, after the slide-out ends;
                                // the fill-after keeps the panel at its lowered end position until
                                // then.
                                dismissSuper();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(slideOut);
                    }
                }, 30);
            }
        }

        // Full-screen and focusable, so the dimmed area around the panel also belongs to the popup
        // and catches taps.
        popupWindow = new MyPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Translucent black (alpha 0x33) drawn behind the content as the dim.
        ColorDrawable dim = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dim);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Taps on the root view dismiss without the 500 ms check that the background view uses.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
