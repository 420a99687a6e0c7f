/*
 * Tuner view that turns pitch readings into a string number, a verdict text and an animated
 * needle, checked against the current entry of a preset read from the settings store.
 * collectSample filters readings and posts them into sampleBuffer, and the refresh pass also runs
 * on the UI thread, so the buffer is only touched there. Four string buttons play the preset note
 * of their string through PlayListener, and a gallery picks automatic mode or one string. init
 * must run its loaders in order, and restartTimers rebuilds the schedule after settings change.
 */
package com.evtavan.violintuner.tuner.play;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import app.util.ResourceUtils;

import com.evtavan.violintuner.R;
import com.evtavan.violintuner.startup.StartupCallback;
import com.evtavan.violintuner.tuner.ModeSelectAdapter;
import com.evtavan.violintuner.tuner.TunerModeGallery;
import com.evtavan.violintuner.tuner.data.TunerPreset;
import com.evtavan.violintuner.tuner.pitch.NoteScale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Samples arrive through collectSample, and a timer averages them every refreshPeriod ms on the UI
 * thread. updateDisplay turns the average into a string number, a text verdict and a needle angle.
 * tuningIndex picks the preset entry; selectedString picks the string, with 0 meaning automatic
 * string detection.
 */
public class FragmentAutoMode extends FrameLayout {

    /**
     * Reused by startRefresh until stopTimers or restartTimers cancels it and sets it to null.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private float referenceFrequency = 440.f;
    private TextView frequencyText;
    private TextView keyText;
    private int rightColor, wrongColor, unknownColor;
    private View degreeIndicator;
    private TextView payTipsView, permissionTipsView;
    private View bottomPanel;
    /**
     * Index into preset.pitches, loaded from the settings store's tuner mode.
     */
    private int tuningIndex;
    /**
     * String n uses entry n-1 of the current pitch list.
     */
    private int selectedString = 0;
    /**
     * Start angle for the next rotation, and input for choosing its duration; rotateNeedle does
     * not update it, so callers set it after rotating.
     */
    private float lastAngle = 0.f;
    /**
     * Milliseconds between refresh passes, clamped to 50..800 by loadSettings.
     */
    private int refreshPeriod;
    private TextView firstStringButton, secondStringButton, thirdStringButton, fourthStringButton;
    /**
     * collectSample drops readings whose amplitude is below this or whose frequency is below
     * frequencyThreshold; loadSettings recomputes both from refreshPeriod.
     */
    private float amplitudeThreshold = 0.5f;
    private float frequencyThreshold = 120f;
    private PlayListener playListener = null;


    /**
     * Resolved note names per tuning index, in preset order, so position i belongs to string i+1.
     */
    private HashMap<Integer, List<String>> instrumentKeysCache = new HashMap<>();
    private StartupCallback frozenListener;
    private TextView guideTipsText;
    /**
     * Last frequency shown. An equal repeat skips the redraw, and the gallery replays this value
     * when the string changes.
     */
    private float lastFrequency = 0;


    /**
     * Filled by collectSample and drained by the refresh pass, both inside runOnUiThread.
     */
    private ArrayList<Float> sampleBuffer = new ArrayList<>();

    public FragmentAutoMode(Context context, AttributeSet atts) {
        super(context, atts);
        init(LayoutInflater.from(context));
    }

    /**
     * The pivot is the view's horizontal centre at its bottom edge. clearAnimation stops a running
     * rotation first, and fillAfter keeps the needle at the end angle once the animation finishes.
     */
    private void rotateNeedle(float angle, int animTime) {
        RotateAnimation anim = new RotateAnimation(
                lastAngle,
                angle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(animTime);
        anim.setFillAfter(true);
        degreeIndicator.clearAnimation();
        degreeIndicator.startAnimation(anim);
    }

    /**
     * Posts only when the context is an Activity. Otherwise the runnable is dropped, so no samples
     * are buffered and no refresh pass runs.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            Context activity = getActivity();
            if (activity instanceof Activity) {
                ((Activity) activity).runOnUiThread(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Context getActivity() {
        return getContext();
    }

    /**
     * Built once per tuning index, then served from the cache. Each pitch's second value goes
     * through resolveFlat so that flats match the sharp names nearestNote returns. A null pitch
     * list yields an empty list, which is also cached.
     */
    private List<String> getCurrentInstrumentKeys() {

        final int tuning = getTuningIndex();
        if (instrumentKeysCache.containsKey(tuning)) {
            return instrumentKeysCache.get(tuning);
        }

        final TunerPreset preset = SettingsStoreImpl.getInstance().getUkuleleTemperament();
        List<Pair<String, String>> pitches = preset.pitches.get(tuning).second;
        List<String> ret = new ArrayList<>();
        for (int i = 0; pitches != null && i < pitches.size(); i++) {
            ret.add(NoteScale.getInstance().resolveFlat(pitches.get(i).second));
        }
        instrumentKeysCache.put(tuning, ret);
        return ret;
    }

    /**
     * If tuningKeys has entries, the key is that list's value at the tuning index. Otherwise it is
     * the selected string's pitch at index selectedString-1, but at least 0 (string 2 reads entry
     * 1), or null when either index is out of range.
     */
    private String getCurrentSelectKey() {
        final TunerPreset preset = SettingsStoreImpl.getInstance().getUkuleleTemperament();
        final int tuning = getTuningIndex();
        final int pitchIndex = Math.max(getSelectedString() - 1, 0);

        return (preset.tuningKeys.size() > 0 ? preset.tuningKeys.get(tuning).second : (tuning < preset.pitches.size() && pitchIndex < preset.pitches.get(tuning).second.size() ? preset.pitches.get(tuning).second.get(pitchIndex).second : null));
    }

    /**
     * Returns 0 if the window service or display lookup throws.
     */
    private int getScreenWidth() {
        try {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            return dm.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void updateDisplay(final float frequency) {

        // Skips calls made before bindViews has found the views.
        if (keyText == null) {
            return;
        }
        // The refresh pass sends 0 when no sample arrived; that lands here and shows the prompt
        // for any string or for the selected one.
        if (frequency <= 0.1) {

            if (getSelectedString() == 0) {
                keyText.setText("空弦");
                guideTipsText.setText("请拉动任意一根弦");
            } else {
                keyText.setText(getSelectedString() + "弦");
                guideTipsText.setText("请拉动第" + getSelectedString() + "根弦");
            }
            frequencyText.setText("——");
            frequencyText.setTextColor(unknownColor);
            return;
        } else {
            // An unchanged average would only restart the same animation.
            if (lastFrequency == frequency) {
                return;
            }
            lastFrequency = frequency;


            // Copied so that sorting leaves the cached list unchanged.
            final List<String> pitches = new ArrayList<>(getCurrentInstrumentKeys());
            final Pair<String, Float> nearest = NoteScale.getInstance().nearestNote(frequency, referenceFrequency);
            int n = -1;

            float deflection = nearest.second;
            final boolean autoMode = getSelectedString() == 0;

            if (autoMode) {
                // Sorts by semitone distance to the detected note; Collections.sort is stable, so
                // ties keep preset order. With keys a1 and e2 and a detected b1 (positions 48, 55
                // and 50), the distances are 2 and 5, so a1 comes first.
                Collections.sort(pitches, new Comparator<String>() {
                    @Override
                    public int compare(String s, String t1) {
                        int d1 = NoteScale.getInstance().noteDistance(s, nearest.first);
                        int d2 = NoteScale.getInstance().noteDistance(t1, nearest.first);
                        if (d1 > d2) {
                            return 1;
                        } else if (d1 < d2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                // One-based string number of the closest key, or -1 if that key is not among the
                // keys.
                n = indexOfKey(pitches.get(0));

                if (n <= 0) {
                    keyText.setText("空弦");
                    guideTipsText.setText("请拉响任意一根琴弦");
                    frequencyText.setText("——");
                    frequencyText.setTextColor(unknownColor);
                    return;
                } else {
                    keyText.setText(n + "弦");
                    // When the reading is nearest to a note other than the string's key, the
                    // needle is pinned to the end on the side of the key's frequency. In the b1
                    // example the reading is above a1, so the deflection becomes 90.
                    if (!TextUtils.equals(pitches.get(0), nearest.first)) {
                        if (frequency > NoteScale.getInstance().frequencyOfNote(pitches.get(0), referenceFrequency)) {
                            deflection = 90;
                        } else {
                            deflection = -90;
                        }
                    }
                }
            } else {
                String standardFrq = getCurrentSelectKey();

                standardFrq = NoteScale.getInstance().resolveFlat(standardFrq);
                // Same pinning as in automatic mode, measured against the key from
                // getCurrentSelectKey.
                if (!TextUtils.equals(standardFrq, nearest.first)) {
                    if (frequency > NoteScale.getInstance().frequencyOfNote(standardFrq, referenceFrequency)) {
                        deflection = 90;
                    } else {
                        deflection = -90;
                    }
                }
                n = getSelectedString();
                keyText.setText(n + "弦");
            }

            // Deflection 0 maps to -25, and deflections of 18 and -18 map to 0 and -50, so the
            // in-tune band is deflection -18..18. The 445 Hz reading near a1 gives about 34.4 and
            // an angle of about 22.8, which is shown as too high.
            float angle = deflectionToAngle(deflection);

            if (angle > 0) {
                frequencyText.setText("高了");
                frequencyText.setTextColor(wrongColor);
                guideTipsText.setText("请拧松" + n + "弦");
            } else if (angle < -50) {
                frequencyText.setText("低了");
                frequencyText.setTextColor(wrongColor);
                guideTipsText.setText("请拧紧" + n + "弦");
            } else {
                frequencyText.setText("正好");
                frequencyText.setTextColor(rightColor);
                guideTipsText.setText("已调好" + n + "弦");
            }


            // Duration depends on movement relative to the band. Leaving the in-tune band, or
            // moving outside it, takes refreshPeriod bounded to 300..800 ms; entering the band
            // takes 200 ms, and moving within it takes 300 ms.
            if (lastAngle < 0 && lastAngle > -50 && (angle > 0 || angle < -50)) {
                rotateNeedle(angle, Math.min(800, Math.max(refreshPeriod, 300)));
            } else if ((lastAngle > 0 || lastAngle < -50) && angle < 0 && angle > -50) {
                rotateNeedle(angle, 200);
            } else if (lastAngle < 0 && lastAngle > -50 && angle < 0 && angle > -50) {
                rotateNeedle(angle, 300);
            } else {
                rotateNeedle(angle, Math.min(800, Math.max(refreshPeriod, 300)));
            }
            lastAngle = angle;
        }
    }

    /**
     * Only a trailing 3 is removed: c3 becomes c, while a1 stays as it is.
     */
    private String stripOctave(String note) {
        if (TextUtils.isEmpty(note)) {
            return note;
        }
        if (note.endsWith("3")) {
            return note.substring(0, note.length() - 1);
        }
        return note;
    }

    private int indexOfKey(final String note) {
        List<String> keys = getCurrentInstrumentKeys();
        int d = -1;
        for (int i = 0; i < keys.size(); i++) {
            if (TextUtils.equals(note, keys.get(i))) {
                d = i + 1;
                break;
            }
        }
        return d;
    }

    private void loadTuningIndex() {
        tuningIndex = SettingsStoreImpl.getInstance().getTunerMode();
    }

    /**
     * Labels are the automatic entry plus each pitch's first value for the current tuning, in
     * preset order.
     */
    private void setupGallery(View v) {
        final TunerPreset preset = SettingsStoreImpl.getInstance().getUkuleleTemperament();
        List<Pair<String, String>> pitches = preset.pitches.get(tuningIndex).second;
        final ArrayList<String> labels = new ArrayList<>();
        labels.add("自动");
        for (int i = 0; i < pitches.size(); i++) {
            labels.add(pitches.get(i).first);
        }

        TunerModeGallery gallery = v.findViewById(R.id.gallery);
        ModeSelectAdapter adapter = new ModeSelectAdapter(getActivity());

        adapter.setItems(labels);
        gallery.setAdapter(adapter);
        gallery.setScreenWidth(getScreenWidth());
        // 16000 % 5 is 0, so with the listener's modulus this starting position selects automatic
        // mode.
        gallery.setSelection(16000);
        gallery.setSpacing(ResourceUtils.dpToPx(12.0f));

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (frozenListener != null) {
                    frozenListener.isShowing();
                }

                // The modulus must equal the item count in labels. 5 matches "自动" plus four pitches.
                selectedString = position % 5;
                // Only replays when a reading has already been shown; otherwise the next refresh
                // pass uses the new string.
                if (lastFrequency > 0) {
                    // Cleared first, or updateDisplay would skip the unchanged reading.
                    float frequency = lastFrequency;
                    lastFrequency = 0;
                    updateDisplay(frequency);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void loadSettings() {
        SettingsStore settings = SettingsStoreImpl.getInstance();
        refreshPeriod = settings.getTunerSampleDuration();

        // Clamped before deriving the thresholds, so scaleValue only receives values within the
        // 50..800 range it is given.
        refreshPeriod = Math.min(refreshPeriod, 800);
        refreshPeriod = Math.max(refreshPeriod, 50);

        amplitudeThreshold = ResourceUtils.scaleValue(refreshPeriod, 50.f, 800.f, 0.5f, 0.9f);
        frequencyThreshold = ResourceUtils.scaleValue(refreshPeriod, 50.f, 800.f, 10.f, 120.f);
    }

    private void loadReferenceFrequency() {
        referenceFrequency = SettingsStoreImpl.getInstance().getStandHz();
    }

    private void startRefresh() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }
        // A new task is created on each call. The timer thread only posts to the UI thread, where
        // the buffer is averaged (440 and 442 give 441) and then cleared.
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        float c = 0;
                        for (Float f : sampleBuffer) {
                            c += f;
                        }
                        if (sampleBuffer.size() > 0) {
                            c /= sampleBuffer.size();
                        }
                        sampleBuffer.clear();
                        updateDisplay(c);
                        // Audio state is checked only while neither tip view is visible.
                        if (frozenListener != null && !isTipShowing()) {
                            frozenListener.checkAudioState();
                        }
                    }
                });
            }
        };
        // purge drops cancelled tasks from the queue. Calling this again without cancelling would
        // add a second task on the same timer, and restartTimers cancels before calling it.
        refreshTimer.purge();
        // No initial delay, then one pass every refreshPeriod ms at a fixed rate.
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, refreshPeriod);
    }

    private void bindViews(View v) {
        // Looked up on this view rather than v; init passes this, so both lookups find the same
        // child.
        guideTipsText = findViewById(R.id.guide_tips);
        frequencyText = v.findViewById(R.id.frequency);
        keyText = v.findViewById(R.id.key);
        degreeIndicator = v.findViewById(R.id.turner_degree);
        rotateNeedle(-5, 0);
        payTipsView = v.findViewById(R.id.pay_tips);
        payTipsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frozenListener != null) {
                    frozenListener.isShowing();
                }
            }
        });
        permissionTipsView = v.findViewById(R.id.permission_tips);
        permissionTipsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frozenListener != null) {
                    frozenListener.dismiss();
                }
            }
        });
        bottomPanel = v.findViewById(R.id.tuner_bottom_panel);
        firstStringButton = v.findViewById(R.id.yinfu1);
        secondStringButton = v.findViewById(R.id.yinfu2);
        thirdStringButton = v.findViewById(R.id.yinfu3);
        fourthStringButton = v.findViewById(R.id.yinfu4);

        firstStringButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Taps are ignored while the frozen listener reports that it is showing.
                if (frozenListener != null) {
                    if (frozenListener.isShowing()) {
                        return;
                    }
                }

                // The tag holds the preset pitch name set by updateStringButtons; flats resolve to
                // the sharp spelling before the frequency lookup.
                String note = NoteScale.getInstance().resolveFlat(firstStringButton.getTag().toString());

                // The tone played is the scale frequency of the tag note.
                float pitch = NoteScale.getInstance().frequencyOfNote(
                        note,
                        referenceFrequency);

                String label = firstStringButton.getText().toString();

                // Only this button adjusts by label: after the scale frequency is computed, it
                // subtracts 0.1 Hz for E and 1.5756 Hz for B.
                if (TextUtils.equals("E", label)) {
                    pitch -= 0.1f;
                } else if (TextUtils.equals("B", label)) {
                    pitch -= 1.5756f;
                }

                if (playListener != null) playListener.onFrequencySelected(pitch);
            }
        });

        secondStringButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (frozenListener != null) {
                    if (frozenListener.isShowing()) {
                        return;
                    }
                }

                String note = NoteScale.getInstance().resolveFlat(secondStringButton.getTag().toString());

                float pitch = NoteScale.getInstance().frequencyOfNote(note,
                        referenceFrequency);
                if (playListener != null) playListener.onFrequencySelected(pitch);
            }
        });

        thirdStringButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (frozenListener != null) {
                    if (frozenListener.isShowing()) {
                        return;
                    }
                }
                String note = NoteScale.getInstance().resolveFlat(thirdStringButton.getTag().toString());

                float pitch = NoteScale.getInstance().frequencyOfNote(note,
                        referenceFrequency);
                if (playListener != null) playListener.onFrequencySelected(pitch);
            }
        });

        fourthStringButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (frozenListener != null) {
                    if (frozenListener.isShowing()) {
                        return;
                    }
                }
                String note = NoteScale.getInstance().resolveFlat(fourthStringButton.getTag().toString());

                float pitch = NoteScale.getInstance().frequencyOfNote(note,
                        referenceFrequency);
                if (playListener != null) playListener.onFrequencySelected(pitch);
            }
        });

        // -25 is the angle for deflection 0, so the needle starts at the centre of the in-tune
        // band, and lastAngle records it as the start of the next rotation.
        rotateNeedle(-25, 1);
        lastAngle = -25;
    }

    private void loadColors() {
        rightColor = getActivity().getResources().getColor(R.color.tuner_right);
        wrongColor = getActivity().getResources().getColor(R.color.tuner_wrong);
        unknownColor = ResourceUtils.getColor(R.color.tuner_unknown);
    }

    /**
     * Nulling both lets startRefresh build a new Timer, because a cancelled Timer rejects new
     * tasks.
     */
    public void stopTimers() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void restartTimers() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Settings are reloaded first so that the new schedule and thresholds use the current
        // sample duration.
        loadSettings();
        startRefresh();
    }

    public void reloadReference() {
        // Used by button tones, and by nearestNote from the next changed reading onward.
        referenceFrequency = SettingsStoreImpl.getInstance().getStandHz();
    }

    public void reloadAll() {
        loadTuningIndex();
        updateStringButtons();
        // The gallery takes the new entry's strings and shows "自动", as updateStringButtons chose.
        setupGallery(this);
    }

    /**
     * x is compared with frequencyThreshold and buffered as a frequency; y is compared with
     * amplitudeThreshold. The filters run on the caller's thread, and only the add is posted,
     * which keeps sampleBuffer on the UI thread.
     */
    public void collectSample(final float x, final float y) {

        if (y < amplitudeThreshold) {
            return;
        }
        if (x < frequencyThreshold) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (x > 0) {
                    sampleBuffer.add(x);
                }
            }
        });
    }

    public void setPayTipsVisible(boolean visible) {
        if (payTipsView != null) {
            payTipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the permission tip and the bottom panel to opposite visibilities.
     */
    public void setPermissionTipsVisible(boolean visible) {
        if (permissionTipsView != null) {
            permissionTipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (bottomPanel != null) {
            bottomPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public int getTuningIndex() {
        return tuningIndex;
    }

    public int getSelectedString() {
        return selectedString;
    }

    /**
     * 特殊弦按键
     */
    public void updateStringButtons() {
        // The buttons are found in bindViews and are null before it runs.
        if (firstStringButton == null) {
            return;
        }
        if (thirdStringButton == null) {
            return;
        }

        final TunerPreset preset = SettingsStoreImpl.getInstance().getUkuleleTemperament();
        List<Pair<String, String>> pitches = preset.pitches.get(tuningIndex).second;
        final String[] labels = new String[pitches.size() + 1];
        labels[0] = "自动";
        for (int i = 0; i < pitches.size(); i++) {
            labels[i + 1] = pitches.get(i).first;
        }

        // Resets to automatic mode, matching the gallery that setupGallery rebuilds.
        selectedString = 0;

        // The entry's first value names the tuning. The text before any ( is split on -, and the
        // parts go to the buttons in reverse: g3-d1-a1-e2(x) puts g on the fourth button and e2 on
        // the first. Tags follow pitch order, with pitch 0 on the first button.
        String ks = preset.pitches.get(tuningIndex).first;
        if (ks.contains("(")) {
            ks = ks.substring(0, ks.indexOf("("));
        }
        String[] arr = ks.split("-");
        // Fewer than four parts or pitches throws inside this block. Buttons set before the
        // failure keep their new text or tag, and the rest keep their old values.
        try {
            fourthStringButton.setText(stripOctave(arr[0]));
            thirdStringButton.setText(stripOctave(arr[1]));
            secondStringButton.setText(stripOctave(arr[2]));
            firstStringButton.setText(stripOctave(arr[3]));

            firstStringButton.setTag(preset.pitches.get(tuningIndex).second.get(0).second);
            secondStringButton.setTag(preset.pitches.get(tuningIndex).second.get(1).second);
            thirdStringButton.setTag(preset.pitches.get(tuningIndex).second.get(2).second);
            fourthStringButton.setTag(preset.pitches.get(tuningIndex).second.get(3).second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFrozenListener(StartupCallback listener) {
        frozenListener = listener;
    }

    public void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    /**
     * True when either tip view is visible; in that case the refresh pass skips the audio-state
     * check.
     */
    public boolean isTipShowing() {
        if (payTipsView != null && payTipsView.getVisibility() == VISIBLE) {
            return true;
        }
        if (permissionTipsView != null && permissionTipsView.getVisibility() == VISIBLE) {
            return true;
        }
        return false;
    }


    // maps a deflection of -90..90 onto a needle angle of -150..100
    private float deflectionToAngle(float deflection) {
        return (deflection + 90.f) * 250.f / 180.f + -150.f;
    }


    /**
     * Receives the tone frequency in hertz for a tapped string button.
     */
    public interface PlayListener {
        void onFrequencySelected(float pitch);
    }


    public void init(LayoutInflater inflater) {
        // Inflation comes first so that bindViews can find the layout's children.
        inflater.inflate(R.layout.frament_auto_mode_layout, this, true);
        // The order matters. tuningIndex and the views must exist before updateStringButtons, and
        // loadSettings must set refreshPeriod before startRefresh schedules with it.
        loadTuningIndex();
        loadColors();
        bindViews(this);
        loadReferenceFrequency();
        updateStringButtons();
        setupGallery(this);
        loadSettings();
        startRefresh();
    }
}
