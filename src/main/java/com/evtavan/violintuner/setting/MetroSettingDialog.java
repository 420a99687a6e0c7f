/*
 * Shows a full-screen popup whose bottom panel lists setting rows and passes each row tap to a
 * MetroListener, leaving the popup open. showDialog inflates the layout and fills the tone text
 * from SettingsStore and the paizi text from its argument. It then sets the pay row to one of
 * three states, queues the slide-in animation and opens the window. The window is a local
 * PopupWindow subclass whose dismiss() first slides the panel down. showDialog sets animLayer and
 * popupWindow, so it must run before dismiss().
 */
package com.evtavan.violintuner.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtavan.violintuner.R;
import app.settings.SettingsStore;
import app.util.ResourceUtils;
import framework.base.common.di.ServiceLocator;

public final class MetroSettingDialog {
    private Context context;
    /**
     * Supplies the tone text and the two flags that pick the pay row's state.
     */
    private SettingsStore accountInfo;
    private PopupWindow popupWindow;
    /**
     * Panel moved by both animations; reassigned on every showDialog call.
     */
    private View animLayer;

    /**
     * Row callbacks; no row handler closes the popup, so the implementor decides whether to call
     * dismiss().
     */
    public interface MetroListener {
        void onJiepaiqiClick();

        void onPaiziClick();

        void onSpeedClick();

        void onPayClick();
    }

    public MetroSettingDialog(Context context) {
        this.context = context;
        accountInfo = ServiceLocator.getInstance().get(SettingsStore.class);
    }

    /**
     * Hides the panel, then 30 ms later slides it from its own height below its place up to zero
     * offset over 250 ms. getHeight() is read inside the runnable because the view is still
     * unmeasured here, before showAtLocation.
     */
    private void playEnterAnimation() {
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                TranslateAnimation slideIn = new TranslateAnimation(0, 0,
                        animLayer.getHeight(), 0);
                slideIn.setDuration(250);
                slideIn.setInterpolator(new LinearInterpolator());
                slideIn.setFillAfter(true);
                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(slideIn);
            }
        }, 30);
    }

    /**
     * Routes through the subclass override, so the close waits for the slide-out; popupWindow is
     * null until showDialog has run.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * paiziText is shown as given. The listener must be non-null before any row is tapped, because
     * the row handlers call it unchecked.
     */
    public void showDialog(String paiziText, MetroListener listener) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lingxintech_setting_metro_dialog, null);

        // One tint shared by the four row arrows.
        int col = Color.parseColor("#99666666");
        ((ImageView) view.findViewById(R.id.arrow1)).setColorFilter(col);
        ((ImageView) view.findViewById(R.id.arrow2)).setColorFilter(col);
        ((ImageView) view.findViewById(R.id.arrow3)).setColorFilter(col);
        ((ImageView) view.findViewById(R.id.arrow4)).setColorFilter(col);

        // Both the cancel view and the background close the popup through the slide-out.
        view.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.media_more_content_list_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.setting_jiepaiqi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onJiepaiqiClick();
            }
        });
        TextView tone = view.findViewById(R.id.setting_jiepaiqi_tone);
        // Read once when the dialog opens; a later tone change shows only after showDialog runs
        // again.
        tone.setText(accountInfo.getTone());

        view.findViewById(R.id.setting_jiepaiqi_paizi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPaiziClick();
            }
        });
        TextView paizi = view.findViewById(R.id.setting_jiepaiqi_paizi_tv);
        paizi.setText(paiziText);

        view.findViewById(R.id.setting_jiepaiqi_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSpeedClick();
            }
        });

        View pay = view.findViewById(R.id.setting_pay);
        View payUnderline=view.findViewById(R.id.setting_pay_underline);
        TextView payStatus = view.findViewById(R.id.setting_pay_status);
        // With payment enabled, the status shows with no arrow, no background and no click
        // handler. Otherwise the row and its underline are shown with an onPayClick handler while
        // isFirstPopPay() is true, and both are hidden when it is false.
        if (accountInfo.isPaymentEnabled()) {
            payStatus.setText("已激活");
            view.findViewById(R.id.arrow4).setVisibility(View.GONE);
            pay.setBackgroundResource(R.color.transparent);
            // The cast requires payStatus to sit in a LinearLayout, or a ClassCastException is
            // thrown; the 14 dp right margin is set after arrow4 is hidden.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) payStatus.getLayoutParams();
            p.rightMargin = ResourceUtils.dpToPx(14.0F);
            payStatus.setLayoutParams(p);
            payUnderline.setVisibility(View.VISIBLE);
        } else {
            if(accountInfo.isFirstPopPay()){
                payStatus.setText("未激活");
                pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPayClick();
                    }
                });
                pay.setVisibility(View.VISIBLE);
                payUnderline.setVisibility(View.VISIBLE);
            }else{
                pay.setVisibility(View.GONE);
                payUnderline.setVisibility(View.GONE);
            }
        }

        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // The empty listener makes the panel consume taps, so they do not fall through to the
        // background's dismiss listener.
        animLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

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
                // Each call posts a new slide-out 30 ms later that moves the panel down by its own
                // height over 250 ms; only the end callback calls super.dismiss().
                animLayer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        TranslateAnimation slideOut = new TranslateAnimation(0, 0, 0, animLayer.getHeight());
                        slideOut.setDuration(250);
                        // Holds the panel at the lowered end position until the window actually
                        // closes.
                        slideOut.setFillAfter(true);
                        slideOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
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

        // Full-screen and focusable, so the popup covers the screen and takes key input;
        // 0x33000000 gives a translucent black dim.
        popupWindow = new MyPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dim = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dim);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Tapping the root view dismisses as well.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
