/*
 * Shows a full-screen popup anchored at the bottom, with the account name and avatar from the
 * settings store. show builds the view, fills in the name, loads the header image with Glide and
 * opens the window. animateIn slides the panel up, and the overridden PopupWindow.dismiss slides
 * it down before really closing. Cancel, the backdrop and the root layout all close it, and
 * dismiss needs show to have run first.
 */
package com.evtavan.violintuner.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;

import com.evtavan.violintuner.R;

public final class ThirdAccountPopup {
    private Context context;
    private PopupWindow popupWindow;
    private SettingsStore userInfo;
    private View animLayer;
    /**
     * Set in show. Backdrop taps within 500 ms of it are ignored, so a quick tap right after
     * opening does not close the popup.
     */
    private long lastClickTime = 0;

    public ThirdAccountPopup(Context context) {
        this.context = context;
        userInfo = ServiceLocator.getInstance().get(SettingsStore.class);
    }

    /**
     * Hides the panel, then 30 ms later slides it over 250 ms from one panel height below its
     * place up to its place. The height is read when the runnable runs, and fillAfter holds the
     * end position.
     */
    private void animateIn() {
        animLayer.setVisibility(View.INVISIBLE);
        animLayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                animLayer.clearAnimation();
                TranslateAnimation anim = new TranslateAnimation(0, 0,
                        animLayer.getHeight(), 0);
                anim.setDuration(250);
                anim.setInterpolator(new LinearInterpolator());
                anim.setFillAfter(true);

                animLayer.setVisibility(View.VISIBLE);
                animLayer.startAnimation(anim);
            }
        }, 30);

    }

    /**
     * Calls the overridden dismiss, so closing is animated; popupWindow is null until show has
     * run.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    @SuppressLint("SetTextI18n")
    public void show() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.lingxintech_accountthird_dialog,
                null);

        layout.findViewById(R.id.account_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        lastClickTime = System.currentTimeMillis();
        layout.findViewById(R.id.media_more_content_list_bg).
                setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (System.currentTimeMillis() - lastClickTime > 500) {
                            dismiss();
                        }
                    }
                });

        ((TextView) layout.findViewById(R.id.wx_bind_name)).setText(userInfo.getUserName());
        ImageView head = layout.findViewById(R.id.wx_icon);
        // Glide loads the image off the main thread and sets it on the view when it is ready; the
        // popup does not wait for it.
        Glide.with(context).load(userInfo.getUserHeader()).into(head);

        // Must be assigned before animateIn runs and before the window's dismiss runs, since both
        // post runnables to it.
        animLayer = layout.findViewById(R.id.media_more_content_list_anim_layer);
        animLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Swallow clicks so they don't reach the background
            }
        });

        animateIn();
        // dismiss is overridden to start only the slide-out. dismissNow calls PopupWindow.dismiss
        // once the animation ends, so the window stays open for the 30 ms delay plus 250 ms.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true) {
            private void dismissNow() {
                super.dismiss();
            }

            public void dismiss() {
                animLayer.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        animLayer.clearAnimation();
                        // Moves the panel down by its own height. fillAfter keeps it there until
                        // the window is gone, so it does not snap back.
                        TranslateAnimation anim = new TranslateAnimation(0, 0,
                                0, animLayer.getHeight());
                        anim.setDuration(250);
                        anim.setFillAfter(true);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                dismissNow();
                            }
                        });

                        animLayer.setVisibility(View.VISIBLE);
                        animLayer.startAnimation(anim);
                    }

                }, 30);
            }
        }
        ;
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // ARGB black with alpha 0x33: a light tint over the screen behind the panel.
        ColorDrawable dw = new ColorDrawable(
                0x33000000);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
        layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
