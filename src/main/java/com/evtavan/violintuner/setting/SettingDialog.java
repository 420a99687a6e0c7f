package com.evtavan.violintuner.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtavan.violintuner.R;
import app.settings.SettingsStore;
import framework.base.common.di.ServiceLocator;

/**
 * Tuner settings sheet: activation, standard pitch, tuning mode, sample duration and help. The
 * slider stores the sample duration (50..800 ms) as it moves and reports its release.
 */
public final class SettingDialog {
    private static final int MIN_DURATION = 50;
    private static final int MAX_DURATION = 800;
    private final Context context;
    private final SettingsStore settings;
    private PopupWindow popupWindow;

    public interface SettingListener {
        void onPurchaseClick();

        void onStandHzClick();

        void onVolumeReleased();

        void onModeClick();

        void onHelpClick();
    }

    public SettingDialog(Context context) {
        this.context = context;
        settings = ServiceLocator.getInstance().get(SettingsStore.class);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void show(final SettingListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.lingxintech_setting_tuner_dialog, null);
        view.findViewById(R.id.media_more_cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.media_more_content_list_bg).setOnClickListener(v -> dismiss());

        // Three pay states, as in the metronome sheet: activated (no action), offered after the
        // first activation prompt, or hidden.
        View pay = view.findViewById(R.id.setting_pay);
        TextView payStatus = view.findViewById(R.id.setting_pay_status);
        if (settings.isPaymentEnabled()) {
            payStatus.setText("已激活");
        } else if (settings.isFirstPopPay()) {
            payStatus.setText("未激活");
            pay.setOnClickListener(v -> listener.onPurchaseClick());
        } else {
            pay.setVisibility(View.GONE);
        }

        view.findViewById(R.id.setting_standhz).setOnClickListener(v -> listener.onStandHzClick());
        ((TextView) view.findViewById(R.id.setting_standhz_value)).setText(settings.getStandHz() + "Hz");
        view.findViewById(R.id.setting_mode).setOnClickListener(v -> listener.onModeClick());
        ((TextView) view.findViewById(R.id.setting_mode_value))
                .setText(settings.getTemperamentNames().get(settings.getTunerMode()));
        view.findViewById(R.id.setting_help).setOnClickListener(v -> listener.onHelpClick());

        final TextView durationText = view.findViewById(R.id.setting_duration_value);
        durationText.setText(settings.getTunerSampleDuration() + "ms");
        SeekBar duration = view.findViewById(R.id.setting_duration);
        duration.setMax(MAX_DURATION - MIN_DURATION);
        duration.setProgress(settings.getTunerSampleDuration() - MIN_DURATION);
        duration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setTunerSampleDuration(progress + MIN_DURATION);
                durationText.setText((progress + MIN_DURATION) + "ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onVolumeReleased();
            }
        });

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x33000000));
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
