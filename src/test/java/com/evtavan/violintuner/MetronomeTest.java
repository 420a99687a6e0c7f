/*
 * Robolectric tests of the metronome tab in the main screen: playing and its timer, tempo and beat
 * bounds, the settings-sheet pickers, the pay row, pausing on a tab switch, refusal after the
 * trial, and wake locks across pause and resume. Each test first calls Screens.configFetchedNow.
 * metronome() opens the screen and keeps its controller, which tests use to pause, stop and
 * destroy it. Helpers read private state by reflection (SoundPlayer's soundPool, the fragment's
 * wakeLock), and read the play icon's drawable resource and each beat view's fill colour.
 */
package com.evtavan.violintuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.media.SoundPool;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.SettingsStoreImpl;
import app.util.SoundPlayer;

import com.evtavan.violintuner.metro.FragmentMetrosnome;
import com.evtavan.violintuner.startup.LingXinMainActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    @Rule
    public final Screens.Process process = new Screens.Process();
    /**
     * ACCENT marks the first beat of a bar while it sounds, and HIGHLIGHT marks a later beat while
     * it sounds. The first play test waits for exactly these two states.
     */
    private static final int HIGHLIGHT = 0xFF4CAF50;
    private static final int ACCENT = 0xFFFF7043;
    /**
     * Set by metronome(), so a test can drive the lifecycle of the screen it opened last.
     */
    private ActivityController<LingXinMainActivity> controller;

    @Before
    public void setUp() {
        Screens.configFetchedNow();
    }

    private LingXinMainActivity metronome() {
        controller = Screens.mainScreen();
        Screens.tap(R.id.mode_metro);
        return controller.get();
    }

    private static ShadowSoundPool sounds() throws Exception {
        // soundPool is private, so reflection reaches the pool that SoundPlayer's singleton plays
        // through. Its shadow records each playback by file path.
        java.lang.reflect.Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundPlayer.getInstance()));
    }

    private static String text(LingXinMainActivity activity, int id) {
        // The search starts at jiepai_content, so only the metronome's own view with that id is
        // found.
        return ((TextView) activity.findViewById(R.id.jiepai_content).findViewById(id)).getText().toString();
    }

    private static int playIcon(LingXinMainActivity activity) {
        // The resource id the drawable was created from, which tells play_bg apart from pause_bg.
        return shadowOf(((ImageView) activity.findViewById(R.id.jiepaiqi_iv_start)).getDrawable()).getCreatedFromResId();
    }

    private static int beatColor(LingXinMainActivity activity, int beat) {
        View view = ((LinearLayout) activity.findViewById(R.id.paizi_list)).getChildAt(beat);
        // Beat views are backed by a GradientDrawable, and the default colour of its colour state
        // list is the fill being compared.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void playsTheStrongSoundOnTheFirstBeatAndCountsTime() throws Exception {
        // At 360 beats a minute, six beats sound each second. With 3 beats a bar, each bar sounds
        // one strong beat and two weak ones.
        SettingsStoreImpl.getInstance().setSpeed(360);
        SettingsStoreImpl.getInstance().setPaizi(3);
        LingXinMainActivity activity = metronome();
        // The strong and weak sounds are written to file0 and file1 in the files directory. The
        // test waits for file1 to have content, and clearPlayed then drops any playback from
        // setup, so counting starts clean.
        String strong = activity.getFilesDir().getPath() + "/file0";
        String weak = activity.getFilesDir().getPath() + "/file1";
        ShadowSoundPool sounds = sounds();
        Screens.waitFor(() -> new File(weak).length() > 0);
        sounds.clearPlayed();

        Screens.tap(R.id.jiepaiqi_btn_start);
        assertEquals(R.drawable.pause_bg, playIcon(activity));
        Screens.waitFor(() -> beatColor(activity, 0) == ACCENT);
        Screens.waitFor(() -> beatColor(activity, 1) == HIGHLIGHT && beatColor(activity, 0) != ACCENT);
        // Three strong sounds means playback has gone into at least a third bar, about one second
        // at this tempo.
        Screens.waitFor(() -> sounds.getPathPlaybacks(strong).size() >= 3);
        // Real time has to pass for the timer's seconds, and the main looper is then advanced so
        // the timer's update runs; the text reads from 00:01 to 00:09.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(text(activity, R.id.timer_value).matches("00:0[1-9]"));

        Screens.tap(R.id.jiepaiqi_btn_start);
        assertEquals(R.drawable.play_bg, playIcon(activity));
        assertEquals("00:00", text(activity, R.id.timer_value));
        int strongBeats = sounds.getPathPlaybacks(strong).size();
        int weakBeats = sounds.getPathPlaybacks(weak).size();
        // Each bar sounds S W W, so the weak count lies between 2×(strong−1) and 2×strong. For
        // example, with 4 strong sounds, stopping right after the fourth S gives 6 weak sounds and
        // stopping after its two weak beats gives 8.
        assertTrue(strongBeats + " strong, " + weakBeats + " weak",
                weakBeats >= 2 * (strongBeats - 1) && weakBeats <= 2 * strongBeats);
    }

    @Test
    public void tempoAndBeatsStayInTheirBoundsStopPlayingAndAreKept() {
        // From 359, the first plus tap stops playback, and after two plus taps the tempo reads
        // 360, the cap.
        SettingsStoreImpl.getInstance().setSpeed(359);
        SettingsStoreImpl.getInstance().setPaizi(7);
        LingXinMainActivity activity = metronome();
        Screens.tap(R.id.jiepaiqi_btn_start);
        Screens.tap(R.id.ic_jia_frequency);
        assertEquals(R.drawable.play_bg, playIcon(activity));
        Screens.tap(R.id.ic_jia_frequency);
        assertEquals("360", text(activity, R.id.frequency));
        // Two plus taps from 7 beats leave 8, the upper bound.
        Screens.tap(R.id.jia_paizi);
        Screens.tap(R.id.jia_paizi);
        assertEquals(8, ((LinearLayout) activity.findViewById(R.id.paizi_list)).getChildCount());
        controller.pause().stop().destroy();

        // From 11 and 2, two minus taps on each give 10 and 1, the lower bounds. Destroying and
        // reopening the screen then shows that both values were stored.
        SettingsStoreImpl.getInstance().setSpeed(11);
        SettingsStoreImpl.getInstance().setPaizi(2);
        activity = metronome();
        Screens.tap(R.id.ic_jian_frequency);
        Screens.tap(R.id.ic_jian_frequency);
        Screens.tap(R.id.jian_paizi);
        Screens.tap(R.id.jian_paizi);
        controller.pause().stop().destroy();

        activity = metronome();
        assertEquals("10", text(activity, R.id.frequency));
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.paizi_list)).getChildCount());
    }

    /**
     * Opens the settings sheet and taps the row to open its picker list. setSelection and the
     * looper idle let the target row be laid out, because performItemClick needs that child view,
     * found relative to the first visible position.
     */
    private static void pick(int row, int position) {
        Screens.tap(R.id.tiaoyinqi_btn_more);
        Screens.tap(row);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = Screens.find(R.id.picker_list);
        list.setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void settingsSheetSetsToneBeatsAndTempo() throws Exception {
        LingXinMainActivity activity = metronome();
        // Position 4 is the fifth tone, stored as Tone5. Its strong sound is copied from the
        // Tone5_1.wav asset into file0, and the wait compares the two byte for byte.
        pick(R.id.setting_jiepaiqi, 4);
        assertEquals("Tone5", SettingsStoreImpl.getInstance().getTone());
        byte[] expected;
        try (InputStream in = activity.getAssets().open("Tone5_1.wav")) {
            expected = in.readAllBytes();
        }
        File strong = new File(activity.getFilesDir(), "file0");
        Screens.waitFor(() -> {
            try {
                return java.util.Arrays.equals(expected, Files.readAllBytes(strong.toPath()));
            } catch (java.io.IOException e) {
                return false;
            }
        });

        // Position 3 of the beats picker gives 4 beats, and position 5 of the tempo picker gives
        // 88.
        pick(R.id.setting_jiepaiqi_paizi, 3);
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.paizi_list)).getChildCount());
        pick(R.id.setting_jiepaiqi_speed, 5);
        assertEquals("88", text(activity, R.id.frequency));
    }

    @Test
    public void payRowFollowsTheActivationState() {
        metronome();
        Screens.tap(R.id.tiaoyinqi_btn_more);
        // Until the first pay popup is marked as shown, the sheet has no pay row.
        assertEquals(null, Screens.find(R.id.setting_pay));

        SettingsStoreImpl.getInstance().markFirstPopPayShown();
        Screens.tap(R.id.tiaoyinqi_btn_more);
        // Once marked, the row shows the not-activated status and tapping it opens the activation
        // prompt. After enablePayment, it shows the activated status.
        assertEquals("未激活", Screens.text(R.id.setting_pay_status));
        Screens.tap(R.id.setting_pay);
        assertTrue(Screens.text(R.id.message_title).startsWith("支付激活"));

        SettingsStoreImpl.getInstance().enablePayment();
        Screens.tap(R.id.tiaoyinqi_btn_more);
        assertEquals("已激活", Screens.text(R.id.setting_pay_status));
    }

    @Test
    public void tunerTabPausesAndAnEndedTrialRefusesPlay() {
        LingXinMainActivity activity = metronome();
        Screens.tap(R.id.jiepaiqi_btn_start);
        // Switching to the tuner tab stops the metronome.
        Screens.tap(R.id.mode_tuner);
        assertEquals(R.drawable.play_bg, playIcon(activity));

        // The pay function is on and the first start was 25 hours ago, past the 24-hour trial that
        // PaymentTest shows ending. So play is refused and the activation prompt opens instead.
        SettingsStoreImpl.getInstance().setPayFuncEnabled(true);
        app.settings.PrefSettings.getInstance().setFirstTime(System.currentTimeMillis() - 25 * 3600_000L);
        controller.pause().stop().destroy();
        activity = metronome();
        Screens.tap(R.id.jiepaiqi_btn_start);
        assertEquals(R.drawable.play_bg, playIcon(activity));
        assertTrue(Screens.text(R.id.message_title).startsWith("支付激活"));
    }

    @Test
    public void wakeLocksAreLetGoWhileTheAppIsAwayAndTakenOnReturn() throws Exception {
        LingXinMainActivity activity = metronome();
        java.lang.reflect.Field field = FragmentMetrosnome.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        // findViewById returns the FragmentMetrosnome instance itself, which is why its private
        // wakeLock field can be read from that view.
        PowerManager.WakeLock metronomeLock = (PowerManager.WakeLock) field.get(activity.findViewById(R.id.jiepai_content));
        // Taken as the screen's lock: the most recently created wake lock once the screen is open.
        PowerManager.WakeLock screenLock = ShadowPowerManager.getLatestWakeLock();
        // After two pause-and-resume rounds, both locks are held again. A single pause then
        // releases both, so the repeated rounds have not left either lock held past one release.
        controller.pause().resume().pause().resume();
        assertTrue(screenLock.isHeld());
        assertTrue(metronomeLock.isHeld());
        controller.pause();
        assertFalse(screenLock.isHeld());
        assertFalse(metronomeLock.isHeld());
    }
}
