/*
 * Shows a popup that fills the anchor's window, offers payment methods, shows the price and
 * reports the user's choice to a PayActionListener. Each show call builds a new view and
 * PopupWindow, hides every method that SettingsStore reports as disabled, and formats the price as
 * a whole number when it has no fraction. Picking a method sets paid before dismissing, so the
 * overridden PopupWindow.dismiss fires onCancel only for the other ways of closing. Opening and
 * closing slide animLayer and fade animBg, each starting 30 ms after it is requested, and the
 * window closes when the fade-out ends.
 */
package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;
import app.util.ResourceUtils;

import com.evtavan.violintuner.R;

public final class PayActionDialog {

    private Context context;
    private View anchor;

    private PopupWindow popupWindow;
    private PayActionListener listener;
    /**
     * Never set back to false, so once a method is picked on this instance, later dismissals of it
     * skip onCancel.
     */
    private boolean paid=false;

    private ImageView tipsView;

    private View animLayer;
    private View animBg;

    /**
     * Hides both layers, then 30 ms later, once the popup shown in show has laid them out and
     * getHeight is real, runs two animations together for 250 ms at constant speed. animLayer
     * slides up by its own height and animBg fades from alpha 0 to 0.65, and fillAfter holds both
     * end states.
     */
    private void startEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animBg.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                animBg.clearAnimation();
                TranslateAnimation moveIn = new TranslateAnimation(0, 0, animLayer.getHeight(), 0);
                moveIn.setDuration(250);
                moveIn.setInterpolator(new LinearInterpolator());
                moveIn.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(moveIn);
                AlphaAnimation bgAppear = new AlphaAnimation(0f, 0.65f);
                bgAppear.setDuration(250);
                bgAppear.setInterpolator(new LinearInterpolator());
                bgAppear.setFillAfter(true);
                animBg.setVisibility(View.VISIBLE);
                animBg.setAnimation(bgAppear);
                animBg.startAnimation(bgAppear);

            }
        }, 30);
    }

    /**
     * @param activity the activity this popwindow to appear
     * @param anchorView the view the popwindow is shown at
     */
    public PayActionDialog(Context activity, View anchorView) {
        this.context = activity;
        anchor = anchorView;
    }

    /**
     * Needs an earlier show, because popupWindow is assigned only there. It runs the animated
     * dismiss, including the onCancel check.
     */
    public void dismiss10() {
        popupWindow.dismiss();
    }

    /**
     * Stays true during the 250 ms exit animation and turns false once super.dismiss runs.
     */
    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Read only when a button is tapped or the dialog closes, so it can be set before or after
     * show; a null listener skips every callback.
     */
    public void setListener(PayActionListener l) {
        listener = l;
    }

    public interface PayActionListener {
        void onTipsClick();
        void onWechatPayClick();
        void onAlipayClick();
        void onCancel();
        void onQqPayClick();
    }

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = layoutInflater.inflate(R.layout.lingxintech_pay_action_dialog, null);
        // Each payment button sets paid before dismiss10 so that the dismiss override reports no
        // cancel. It then calls its callback while the exit animation is still pending.
        v.findViewById(R.id.pay_wxpy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                paid = true;
                dismiss10();
                if (listener != null) {
                    listener.onWechatPayClick();
                }
            }
        });
        v.findViewById(R.id.pay_alipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                paid = true;
                dismiss10();
                if (listener != null) {
                    listener.onAlipayClick();
                }
            }
        });
        v.findViewById(R.id.pay_qqpay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                paid = true;
                dismiss10();
                if (listener != null) {
                    listener.onQqPayClick();
                }
            }
        });

        // SettingsStore comes from the service locator, and each disabled method's button is set
        // to GONE.
        SettingsStore settingsStore = ServiceLocator.getInstance().get(SettingsStore.class);

        if (!settingsStore.isWxPayEnabled()) {
            v.findViewById(R.id.pay_wxpy).setVisibility(View.GONE);
        }
        if (!settingsStore.isAliPayEnabled()) {
            v.findViewById(R.id.pay_alipay).setVisibility(View.GONE);
        }
        if (!settingsStore.isQqPayEnabled()) {
            v.findViewById(R.id.pay_qqpay).setVisibility(View.GONE);
        }
        
        TextView tv = v.findViewById(R.id.pay_price);
        // A price with no fractional part, such as 12.0, goes to the whole-number format as the
        // int 12, while 12.5 goes unchanged to pay_action_title_float.
        if ((settingsStore.getPrice() - (int)(settingsStore.getPrice())) == 0) {
            tv.setText(String.format(
                    ResourceUtils.getString(R.string.pay_action_title),
                    (int) (settingsStore.getPrice())));
        } else {
            tv.setText(String.format(
                    ResourceUtils.getString(R.string.pay_action_title_float),
                    settingsStore.getPrice()));
        }
        // Tapping tips only calls onTipsClick and leaves the dialog open.
        tipsView = v.findViewById(R.id.pay_tips);
        tipsView.setColorFilter(Color.parseColor("#aaaaaa"));
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTipsClick();
                }
            }
        });

        animLayer = v.findViewById(R.id.confirm_dialog_anim_layer);
        animBg = v.findViewById(R.id.confirm_dialog_anim_bg);
        // Taps on the backdrop and the root view close the dialog with paid unchanged, so onCancel
        // fires unless a method was picked earlier.
        animBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss10();
            }
        });
        // Queued before the window exists; its delayed runnable runs after showAtLocation.
        startEnterAnimation();

        // The animation listener is a separate anonymous class, so dismissDirectly is its route to
        // PopupWindow.dismiss. Calling dismiss instead would run onCancel and the exit animation
        // again.
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true) {
            private void dismissDirectly() {
                super.dismiss();
            }
            @SuppressWarnings("deprecation")
            @Override
            public void dismiss() {
                // onCancel is reported as the exit starts, before the 30 ms delay and the
                // animation.
                if (!paid && listener != null) { listener.onCancel(); }
                // 开始动画
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        animBg.clearAnimation();
                        TranslateAnimation moveIn = new TranslateAnimation(0, 0, 0,
                                animLayer.getHeight());
                        moveIn.setDuration(250);
                        moveIn.setFillAfter(true);

                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(moveIn);
                        AlphaAnimation bgDisappear = new AlphaAnimation(0.65f, 0.01f);
                        bgDisappear.setInterpolator(new AccelerateDecelerateInterpolator());
                        bgDisappear.setDuration(250);
                        bgDisappear.setFillAfter(true);
                        bgDisappear.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dismissDirectly();
                            }
                        });
                        animBg.setVisibility(View.VISIBLE);
                        animBg.startAnimation(bgDisappear);
                    }
                }, 30);

            }

        };
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        // Any exception from showing is printed and swallowed, and the root click listener below
        // is still attached.
        try {
            popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) { e.printStackTrace(); }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss10();
            }
        });
    }
}
