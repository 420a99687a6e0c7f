/*
 * Exercises the tuner on the main screen with a generated microphone signal. setUp installs an
 * AudioRecord source that produces a sine at heardHz, and hear sets that frequency, then polls
 * with Screens.waitFor until the key and frequency labels show the expected string and verdict.
 * Other tests set RECORD_AUDIO before start, pick values in the tiaoyinqi_btn_more sheet, capture
 * played tones through ShadowAudioTrack and check the settings gate after the trial. The Process
 * rule closes screens and resets the settings proxy after each test, and tearDown removes the
 * audio source.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioTrack;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.audio.ToneGenerator;
import app.settings.SettingsStoreImpl;

import com.evtavan.violintuner.startup.LingXinMainActivity;
import com.evtavan.violintuner.tuner.TunerModeGallery;
import com.evtavan.violintuner.tuner.pitch.NoteScale;
import com.google.android.material.internal.ForegroundLinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
    @Rule
    public final Screens.Process process = new Screens.Process();
    /** What the microphone hears: a sine at this frequency, silence at 0. */
    private static volatile double heardHz;
    /**
     * Kept from start so tests can pause and resume the screen.
     */
    private ActivityController<LingXinMainActivity> controller;

    @Before
    public void setUp() {
        heardHz = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads, so the sine's phase runs on without a jump between
            // buffers.
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    // Amplitude 12000 within the short range at 22050 samples per second; e.g. 440
                    // Hz advances 440/22050, about 0.02 of a cycle per sample, and 0 Hz gives
                    // all-zero silence.
                    data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * heardHz * n / 22050));
                }
                try {
                    // Sleeps as long as the buffer would last in real time, e.g. 2205 samples take
                    // 100 ms, so reads arrive at a real microphone's pace; an interrupt ends the
                    // read with 0 samples.
                    Thread.sleep(size * 1000L / 22050);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    private LingXinMainActivity start(boolean microphoneGranted) {
        if (microphoneGranted) {
            // Set before mainScreen, because the screen checks the permission while it starts.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        controller = Screens.mainScreen();
        return controller.get();
    }

    /**
     * Reads the label from the activity's own view tree, not through Screens.find.
     */
    private static String text(LingXinMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void hear(LingXinMainActivity activity, double hz, String key, String verdict) {
        heardHz = hz;
        // Both labels must match in the same check, so a key that updates before its verdict does
        // not pass early; fails after 10 s.
        Screens.waitFor(() -> text(activity, R.id.key).equals(key) && text(activity, R.id.frequency).equals(verdict));
    }

    @Test
    public void heardStringIsNamedAndJudged() {
        LingXinMainActivity activity = start(true);
        // 452 and 428 Hz are 12 Hz above and below 440, judged high and low with the matching tip.
        hear(activity, 440, "2弦", "正好");
        assertEquals("已调好2弦", text(activity, R.id.guide_tips));
        hear(activity, 452, "2弦", "高了");
        assertEquals("请拧松2弦", text(activity, R.id.guide_tips));
        hear(activity, 428, "2弦", "低了");
        assertEquals("请拧紧2弦", text(activity, R.id.guide_tips));
        // Silence resets both labels.
        hear(activity, 0, "空弦", "——");
    }

    @Test
    public void stringChosenInTheGalleryIsTunedInsteadOfTheHeardOne() {
        LingXinMainActivity activity = start(true);
        TunerModeGallery gallery = activity.findViewById(R.id.gallery);
        // The gallery position chosen here makes the tuner judge 440 Hz against string 1, which
        // reads as low.
        gallery.setSelection(16001);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        hear(activity, 440, "1弦", "低了");
        assertEquals("请拧紧1弦", text(activity, R.id.guide_tips));
    }

    @Test
    public void stringButtonPlaysItsToneForOneAndAHalfSeconds() {
        List<double[]> played = new CopyOnWriteArrayList<>();
        List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
        // If a written buffer holds exactly one period, sample rate over sample count is the
        // tone's frequency, e.g. 100 samples at 44100 Hz gives 441 Hz.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            short lowest = 0;
            for (int i = 0; i + 1 < data.length; i += 2) {
                // Bytes are read as 16-bit little-endian: the low byte is masked to 0..255 and the
                // high byte keeps its sign through the shift; lowest starts at 0 and only falls.
                lowest = (short) Math.min(lowest, (data[i] & 0xff) | (data[i + 1] << 8));
            }
            tracks.add(track);
            played.add(new double[]{format.getSampleRate() / (data.length / 2.0), lowest});
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            LingXinMainActivity activity = start(true);
            activity.findViewById(R.id.yinfu2).performClick();
            Screens.waitFor(() -> played.size() == 1);
            assertEquals(440, played.get(0)[0], 440 * 0.01);
            // Below -32000 means the buffer reaches the trough at close to full scale.
            assertTrue("a whole sine period", played.get(0)[1] < -32000);
            activity.findViewById(R.id.yinfu1).performClick();
            Screens.waitFor(() -> played.size() == 2);
            assertEquals(659.3, played.get(1)[0], 659.3 * 0.01);
            // Starting the second string's tone released the first one's track.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
            // The second track is still initialized at 1400 ms and released by 1600 ms, so the
            // tone stops between those two points in looper time.
            ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
            assertEquals(AudioTrack.STATE_INITIALIZED, tracks.get(1).getState());
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());

            // Two plays with no stop between them write two tracks, and one stop leaves both
            // uninitialized.
            ToneGenerator tone = new ToneGenerator();
            tone.play(440);
            tone.play(659.3);
            Screens.waitFor(() -> played.size() == 4);
            tone.stop();
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(2).getState());
            assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(3).getState());
            // resolveFlat returns the sharp name of the same pitch for a flat name.
            assertEquals("♯a2", NoteScale.getInstance().resolveFlat("♭b2"));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    private static void pick(int row, int position) {
        Screens.tap(R.id.tiaoyinqi_btn_more);
        Screens.tap(row);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = Screens.find(R.id.picker_list);
        // Same visible-row mapping as pickBackground in the settings sheet tests.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void tunerSettingsChangePitchModeAndSampleDuration() {
        LingXinMainActivity activity = start(true);
        pick(R.id.setting_standhz, 15);
        // Position 15 stores 450 Hz, and a 450 Hz sound is then judged exact, so the reference
        // pitch moved with the setting.
        assertEquals(450, SettingsStoreImpl.getInstance().getStandHz());
        hear(activity, 450, "2弦", "正好");

        TunerModeGallery gallery = activity.findViewById(R.id.gallery);
        gallery.setSelection(16001);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        pick(R.id.setting_mode, 1);
        // Mode 1 relabels the string buttons and puts the gallery back on its automatic entry.
        assertEquals("B", text(activity, R.id.yinfu1));
        assertEquals("D", text(activity, R.id.yinfu4));
        assertEquals("自动", gallery.getSelectedItem());

        Screens.tap(R.id.tiaoyinqi_btn_more);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ForegroundLinearLayout row = Screens.find(R.id.setting_help);
        // The row is drawn twice with different foregrounds; the check is that the second
        // foreground's bounds cover the whole row once drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
        row.setForeground(new ColorDrawable(Color.LTGRAY));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        row.draw(canvas);
        ColorDrawable pressed = new ColorDrawable(Color.GRAY);
        row.setForeground(pressed);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        row.draw(canvas);
        assertEquals(new Rect(0, 0, row.getWidth(), row.getHeight()), pressed.getBounds());
        SeekBar duration = Screens.find(R.id.setting_duration);
        duration.setProgress(duration.getMax());
        // Maximum slider progress stores a sample duration of 800.
        assertEquals(800, SettingsStoreImpl.getInstance().getTunerSampleDuration());

        Screens.tap(R.id.setting_help);
        assertEquals("使用说明", Screens.text(R.id.confirm_dilog_title));
    }

    @Test
    public void tunerSettingsAreRefusedWhenTheTrialIsOver() {
        // Payment on, first run set 25 hours ago and the first pay popup marked shown: the
        // settings row then opens the activation message and standHz stays 440.
        SettingsStoreImpl.getInstance().setPayFuncEnabled(true);
        Screens.configFetchedNow();
        app.settings.PrefSettings.getInstance().setFirstTime(System.currentTimeMillis() - 25 * 3600_000L);
        SettingsStoreImpl.getInstance().markFirstPopPayShown();
        start(true);
        Screens.tap(R.id.tiaoyinqi_btn_more);
        Screens.tap(R.id.setting_standhz);
        assertTrue(Screens.text(R.id.message_title).startsWith("支付激活"));
        assertEquals(440, SettingsStoreImpl.getInstance().getStandHz());
    }

    @Test
    public void grantedMicrophoneStartsTheTuner() {
        LingXinMainActivity activity = start(false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_tips).getVisibility());
        heardHz = 440;
        // Without the permission, half a second of a 440 Hz source still leaves the key label
        // unchanged.
        afterHalfASecond();
        assertEquals("空弦", text(activity, R.id.key));

        Screens.tap(R.id.permission_tips);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // pause and resume make the screen check the permission again on resume.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.permission_tips).getVisibility());
        hear(activity, 440, "2弦", "正好");
    }

    @Test
    public void deniedMicrophoneAsksAgainOrOpensTheSystemSettings() {
        LingXinMainActivity activity = start(false);
        afterHalfASecond();
        Screens.tap(R.id.permission_tips);
        afterHalfASecond();
        controller.pause().resume();
        // After one refusal the dialog's cancel button asks again; after the next, it opens the
        // system settings, taken as either an explicit component or the app details action.
        assertEquals("重新授权", Screens.text(R.id.media_more_cancel_tv));
        Screens.tap(R.id.media_more_cancel);

        controller.pause().resume();
        assertEquals("去设置", Screens.text(R.id.media_more_cancel_tv));
        Screens.tap(R.id.media_more_cancel);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertTrue(settings.getComponent() != null || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
    }

    /** The app times taps and the permission answer by the wall clock. */
    private static void afterHalfASecond() {
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }
}
