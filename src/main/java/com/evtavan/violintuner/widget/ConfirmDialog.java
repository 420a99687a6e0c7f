/*
 * Shows a confirmation popup that fills the anchor's window and is pinned to its bottom, with an
 * optional title, an HTML message and one or two buttons. Each showWithOptions call inflates a new
 * view and creates a new PopupWindow, and stores both in the fields that dismiss and isShowing
 * then use. Opening and closing both slide animLayer, and each slide starts 30 ms after it is
 * requested. The overridden PopupWindow.dismiss closes the window only when the exit slide ends.
 * Confirming calls the listener and then dismisses; the cancel button, the backdrop and outside
 * touches only dismiss.
 */
package com.evtavan.violintuner.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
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

public final class ConfirmDialog {
	private Context context;
	private View anchor;
	private PopupWindow popupWindow;

	private View animLayer;
	private View animBg;

	/**
	 * Hides both layers, then 30 ms later slides animLayer up from one full height below its place
	 * over 250 ms at constant speed, and fillAfter keeps the final position. It is called before
	 * the window exists. The delay lets the popup, shown later in showWithOptions, lay the layer
	 * out first, so getHeight returns its real height instead of 0.
	 */
	private void startEnterAnimation() {
		animLayer.setVisibility(View.INVISIBLE);
		animBg.setVisibility(View.INVISIBLE);
		animLayer.postDelayed(new Runnable() {
			@Override
			@SuppressWarnings("deprecation")
			public void run() {
				animLayer.clearAnimation();
				animBg.clearAnimation();
				TranslateAnimation moveIn = new TranslateAnimation(0, 0, animLayer.getHeight(), 0);
				moveIn.setDuration(250);
				moveIn.setInterpolator(new LinearInterpolator());
				moveIn.setFillAfter(true);
				animBg.setVisibility(View.VISIBLE);
				animLayer.setVisibility(View.VISIBLE);
				animLayer.startAnimation(moveIn);
			}
		}, 30);
	}
	public ConfirmDialog(Context context, View anchor) {
		this.context = context;
		this.anchor = anchor;
	}

	/**
	 * Needs an earlier show call, because popupWindow is assigned only in showWithOptions. It goes
	 * through the overridden dismiss, so the window closes only after the exit slide.
	 */
	public void dismiss() {
		popupWindow.dismiss();
	}

	/**
	 * Stays true during the 250 ms exit slide and turns false once super.dismiss runs.
	 */
	public boolean isShowing(){
		return popupWindow != null && popupWindow.isShowing();
	}

	public interface ConfirmListener {
		void onConfirm(View v);
	}

	/**
	 * Single-button form that uses the regular message view.
	 */
	public void show(String title, String msg, String okBtnText, final ConfirmListener listener) {
		showWithOptions(title, msg, okBtnText, null, false, listener);
	}

	/**
	 * msg is rendered as HTML, and an empty or null title hides the title view and zeroes its
	 * padding. shortMsg picks which of the two message views is used, and a non-empty
	 * cancelBtnText switches to the two-button row.
	 */
	public void showWithOptions(String title, String msg, String okBtnText, String cancelBtnText, boolean shortMsg, final ConfirmListener listener) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = layoutInflater.inflate(R.layout.lingxintech_confirm_dialog, null);
		TextView tv = v.findViewById(R.id.confirm_dilog_title);
		if(!TextUtils.isEmpty(title)) {
			tv.setText(title);
		} else {
			tv.setVisibility(View.GONE);
			tv.setPadding(0, 0, 0, 0);
		}
		if (shortMsg) {
			v.findViewById(R.id.confirm_dilog_msg).setVisibility(View.GONE);
			TextView tvs = v.findViewById(R.id.confirm_dilog_msg_short);
			tvs.setVisibility(View.VISIBLE);
			tvs.setText(Html.fromHtml(msg));
			tvs.setMovementMethod(ScrollingMovementMethod.getInstance());
		} else {
			tv = v.findViewById(R.id.confirm_dilog_msg);
			tv.setText(Html.fromHtml(msg));
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		// Two-button case. An empty okBtnText keeps the label from the layout, and the cancel
		// button only dismisses without calling the listener.
		if (cancelBtnText != null && cancelBtnText.length() > 0) {
			v.findViewById(R.id.media_more_cancel).setVisibility(View.GONE);
			v.findViewById(R.id.media_more_ok_cancel).setVisibility(View.VISIBLE);
			tv = v.findViewById(R.id.media_more_ok_tv);
			if (!TextUtils.isEmpty(okBtnText)) {
				tv.setText(okBtnText);
			}
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (listener != null) {
						listener.onConfirm(arg0);
					}
					dismiss();
				}
			});
			tv = v.findViewById(R.id.media_more_cancel_tv2);
			tv.setText(cancelBtnText);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		} else {
			// Single-button case. The click handler goes on the whole container, and the text view
			// inside it only receives the label.
			v.findViewById(R.id.media_more_cancel).setVisibility(View.VISIBLE);
			v.findViewById(R.id.media_more_ok_cancel).setVisibility(View.GONE);
			tv = v.findViewById(R.id.media_more_cancel_tv);
			if (!TextUtils.isEmpty(okBtnText)) tv.setText(okBtnText);
			v.findViewById(R.id.media_more_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (listener != null) {
						listener.onConfirm(arg0);
					}
					dismiss();
				}
			});
		}
		animLayer = v.findViewById(R.id.confirm_dialog_anim_layer);
		animBg = v.findViewById(R.id.confirm_dialog_anim_bg);
		// Taps on the backdrop, and on the root view further down, both close the dialog through
		// the animated dismiss.
		animBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});
		
		startEnterAnimation();
		
		// The animation listener is its own anonymous class, so dismissDirectly is how it reaches
		// PopupWindow.dismiss. Calling dismiss from there would only schedule another exit slide.
		popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true) {
			private void dismissDirectly() {
				super.dismiss();
			}
			@SuppressWarnings("deprecation")
			@Override
			public void dismiss() {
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
						moveIn.setAnimationListener(new Animation.AnimationListener() {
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
						animLayer.setVisibility(View.VISIBLE);
						animLayer.startAnimation(moveIn);
					}
				}, 30);
			}

		};
		// Touches outside the window also reach the overridden dismiss, so they animate as well.
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		
		ColorDrawable dw = new ColorDrawable(0x33000000);
        popupWindow.setBackgroundDrawable(dw);
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
