/*
 * Shows a full-screen settings popup whose bottom panel holds a binding section, several link rows
 * and a pay row, and passes each row tap to a SettingListener. showDialog inflates the layout and
 * lets setupWxBinding fill the binding section from SettingsStore. It then sets the background
 * status text and the pay row state, queues the slide-in and opens the window. Its local
 * PopupWindow subclass holds back the real close until a slide-out ends. setupWxBinding also
 * resets the clickCount field, which the bind button's handler uses to count repeated taps.
 */
package com.evtavan.violintuner.setting;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evtavan.violintuner.R;
import app.settings.SettingsStore;
import app.util.ResourceUtils;
import framework.base.common.di.ServiceLocator;

public final class WxBindDialog {
    private Context context;
    /**
     * Counts taps on the bind button while an account is bound; it is reset to 0 by setupWxBinding
     * and after each unlock.
     */
    private int clickCount=0;
    private SettingsStore accountInfo;
    private PopupWindow popupWindow;
    private View animLayer;

    /**
     * Row callbacks; no row handler dismisses the popup.
     */
    public interface SettingListener{
        void onBackgroundClick();
        void onQqClick();
        void onFeedbackClick();
        void onPrivacyClick();
        void onAgreementClick();
        void onPayClick();
        void onPayRecordClick();
        void onBindClick();

        void onAccountClick();

        void onBindUnlock();
    }

    public WxBindDialog(Context context) {
        this.context = context;
        accountInfo = ServiceLocator.getInstance().get(SettingsStore.class);
    }

    /**
     * getUserUnionId() chooses between two states. Empty or null means unbound, and the bind
     * button then only forwards to onBindClick. Otherwise the section shows the stored avatar,
     * name and a tip picked by payment state, the bind button becomes a tap counter and the
     * account row is shown.
     */
    private void setupWxBinding(View view, SettingListener listener){
        if (TextUtils.isEmpty(accountInfo.getUserUnionId())) {
            view.findViewById(R.id.wx_bing_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBindClick();
                }
            });
        }else{
            ImageView imageView= view.findViewById(R.id.wx_icon);
            // Glide loads the image from getUserHeader() asynchronously into the icon.
            Glide.with(context).load(accountInfo.getUserHeader()).into(imageView);

            view.findViewById(R.id.circle_mask).setVisibility(View.VISIBLE);
            TextView title= view.findViewById(R.id.wx_bind_title);
            title.setText(accountInfo.getUserName());
            TextView tips= view.findViewById(R.id.wx_bind_tips);

            if(accountInfo.isPaymentEnabled()){
                tips.setText("已激活，更换手机后可登录此微信继续使用");
            }else {
                tips.setText("激活后，更换手机后可登录此微信继续使用");
            }

            // Reset on each showDialog, so taps made in an earlier popup do not count toward the
            // unlock.
            clickCount=0;
            view.findViewById(R.id.wx_bing_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // More than four taps trigger the unlock callback
                    if(clickCount++>3){
                        // Reached on the fifth tap: the post-increment compares the old value, so
                        // taps 1 to 4 see 0 to 3 and the fifth sees 4.
                        clickCount=0;
                        listener.onBindUnlock();
                    }else {
                        // With payment enabled, only the first tap of a run shows the toast. After
                        // the increment clickCount is 1 on that tap, while taps 2 to 4 see 2 to 4
                        // and return. After an unlock resets the count, the next tap shows the
                        // toast again. With payment disabled, taps 1 to 4 do nothing.
                        if(accountInfo.isPaymentEnabled()){
                            if(clickCount>1){
                                return;
                            }
                            Toast.makeText(context,"此微信号已激活",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // Made visible only in the bound state; the unbound branch leaves its layout
            // visibility unchanged.
            View account=view.findViewById(R.id.setting_account);
            account.setVisibility(View.VISIBLE);
            account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAccountClick();
                }
            });
        }
    }

    /**
     * Hides the panel, then after 30 ms slides it up from its own height below to rest over 250
     * ms. getHeight() is read late because the panel is unmeasured before showAtLocation.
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
     * Goes through the subclass override, so the close waits for the slide-out; popupWindow is
     * null until showDialog has run.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }

    /**
     * bgStatus is the text shown in the background row. The listener must be non-null before any
     * row is tapped, because the handlers call it unchecked.
     */
    public void showDialog(String bgStatus, WxBindDialog.SettingListener listener) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.lingxintech_setting_dialog, null);

        // Fills the binding section and resets clickCount for this popup.
        setupWxBinding(view,listener);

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

        view.findViewById(R.id.setting_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackgroundClick();
            }
        });

        TextView bg=view.findViewById(R.id.setting_bg_status);
        bg.setText(bgStatus);

        view.findViewById(R.id.setting_fuck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFeedbackClick();
            }
        });

        view.findViewById(R.id.setting_fuck_qq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onQqClick();
            }
        });

        view.findViewById(R.id.setting_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrivacyClick();
            }
        });

        view.findViewById(R.id.setting_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAgreementClick();
            }
        });

        View pay=view.findViewById(R.id.setting_pay);
        TextView payStatus=view.findViewById(R.id.setting_pay_status);
        View payGetRecord=view.findViewById(R.id.setting_pay_get_record);
        View payArrow=view.findViewById(R.id.arrow_pay);
        // With payment enabled, the status text shows with the arrow hidden, no background and no
        // click handler. When payment is not enabled and isFirstPopPay() is true, the row, its
        // record view and its arrow get handlers. Otherwise the row is hidden.
        if(accountInfo.isPaymentEnabled()){
            payStatus.setText("已激活");
            payArrow.setVisibility(View.GONE);
            pay.setBackgroundResource(R.color.transparent);
            // The cast needs payStatus's parent to be a LinearLayout; the 14 dp right margin is
            // set once the arrow is gone.
            LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)payStatus.getLayoutParams();
            p.rightMargin = ResourceUtils.dpToPx(14.0F);
            payStatus.setLayoutParams(p);
        }else {
            if(accountInfo.isFirstPopPay()){
                payStatus.setText("未激活");
                pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPayClick();
                    }
                });
                payGetRecord.setVisibility(View.VISIBLE);
                payGetRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onPayRecordClick();
                    }
                });
                // The arrow opens the pay record, not the pay action that the row itself triggers.
                payArrow.setOnClickListener((v)-> listener.onPayRecordClick());
                pay.setVisibility(View.VISIBLE);
            }else{
                pay.setVisibility(View.GONE);
            }
        }

        animLayer = view.findViewById(R.id.media_more_content_list_anim_layer);
        // The empty listener makes the panel consume its own taps, so they do not reach the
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
                // Each dismiss() posts the slide-out 30 ms later, moving the panel down by its own
                // height over 250 ms. Only onAnimationEnd calls super.dismiss(), so the window
                // stays open until the slide ends.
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

        // Full-screen and focusable, so the popup covers everything behind it; the ColorDrawable
        // below is a translucent black dim with alpha 0x33.
        popupWindow = new MyPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        ColorDrawable dim = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dim);
        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Root view taps dismiss too, like the cancel and background views.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
