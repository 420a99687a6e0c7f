/*
 * A custom metronome view that inflates its own layout and plays an accented sound on the first
 * beat of each bar and a plain sound on the rest. A java.util.Timer task plays the sounds and
 * advances currentBeat off the UI thread, then posts highlight updates back to the views. A
 * 1-second runnable on the UI thread shows elapsed time. Tempo (10–360 bpm) comes from plus/minus
 * buttons, a drag slider or setSpeed. Beats per bar (1–8) come from two buttons or setPaizi. Any
 * tempo or bar change stops playback, and every change is saved to the settings store. init must
 * bind the views before the beats and tempo are set up.
 */
package com.evtavan.violintuner.metro;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import framework.base.common.di.ServiceLocator;
import app.settings.SettingsStore;
import app.settings.SettingsStoreImpl;
import app.util.FileUtils;
import app.util.ResourceUtils;
import app.util.SoundPlayer;

import com.evtavan.violintuner.R;
import com.evtavan.violintuner.startup.StartupCallback;
import com.evtavan.violintuner.widget.BeatView;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentMetrosnome extends FrameLayout {
    private View startButton;
    private TextView timerText;
    private ImageView startIcon;
    private LinearLayout paiziList;
    /**
     * Milliseconds between beats, computed from frequency each time playback starts.
     */
    private int beatIntervalMs;
    private int paiziCount;  // 1 ~ 8 拍子或者说每个小节的节拍数
    private int frequency; // bpm 10 ~ 360
    private TextView frequencyText;
    private boolean playing;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Index of the next beat to sound, from 0 to paiziCount - 1. It is written by the timer thread
     * while playing.
     */
    private int currentBeat;
    /**
     * Sound ids for the accented and plain beats. A background loader thread writes them and the
     * timer thread reads them, so they keep their old values until a load succeeds.
     */
    private int tickSoundId;
    private int tockSoundId;
    private PowerManager.WakeLock wakeLock;
    private RelativeLayout volumeLayer;
    private View volumeLayerValue;
    private View volumeLayerBtn;
    private StartupCallback frozenListener;
    /**
     * Wall-clock time when playback last started, used by tickRunnable for the elapsed display.
     */
    private long startTime;
    /**
     * Zero until getVolumeLayerTotalWidth first computes a positive width, then reused.
     */
    private int cachedVolumeLayerWidth;
    /**
     * Shows elapsed play time as mm:ss and re-posts itself every second while playing. For
     * example, diff = 125000 ms gives min 2 and sec 5, shown as "02:05". Minutes are not capped,
     * so they grow past two digits after 99.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            long diff = System.currentTimeMillis() - startTime;
            int min = (int) ((diff / 1000L) / 60L);
            int sec = (int) ((diff / 1000L) % 60L);
            timerText.setText(String.format("%02d:%02d", min, sec));
            if (playing)
                startButton.postDelayed(tickRunnable, 1000L);
        }
    };

    //在xml中加载这个自定义控件，是会调用2个参数的构造函数
    public FragmentMetrosnome(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default tempo. loadSettings replaces it with the stored speed during init.
        this.frequency = 60;
        this.playing = false;
        final LayoutInflater factory = LayoutInflater.from(context);
        init(factory);
    }

    /**
     * 重建拍子View，需在UI线程调用
     */
    private void rebuildPaiziViews() {
        // Returns quietly when called before bindViews has found the views.
        if (timerText == null || paiziList == null)
            return;

        // Also resets the elapsed-time display, so stopping playback shows "00:00" again.
        timerText.setText("00:00");
        paiziList.removeAllViews();

        for (int i = 0; i < paiziCount; i++) {
            BeatView item = new BeatView(getActivity());
            item.setSize(this.getPaiziRectSize());

            // A rebuilt row starts with the first beat lit and the rest normal. Beat 0 gets the
            // plain highlight here, not the accent style that highlightBeat uses.
            if (i == 0) {
                item.setHighlighted();
            } else {
                item.setNormal();
            }
            paiziList.addView(item);
        }
    }

    private void resetBeats() {
        this.currentBeat = 0;
        // The stored bar length replaces the current count before the beat views are rebuilt.
        this.paiziCount = SettingsStoreImpl.getInstance().getPaizi();
        rebuildPaiziViews();
    }

    private void createWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // A full wake lock keeps the screen on while it is held. If creation fails, wakeLock
            // stays null, and pause, acquireWakeLock and releaseResources each cope with that
            // through a null check or a catch.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "com.example.violintuner:MyLock");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void prepareSounds() {
        // The tone setting picks the asset pair. "<tone>_1.wav" becomes the accented sound and
        // "<tone>.wav" the plain one.
        String type = ServiceLocator.getInstance().getService(SettingsStore.class).getTone();
        generateSoundFiles(type + "_1.wav", type + ".wav");
    }

    private void bindViews(View view) {
        startButton = view.findViewById(R.id.jiepaiqi_btn_start);
        startButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the frozen listener reports it is showing.
                if (frozenListener != null && frozenListener.isShowing())
                    return; // 如果被冻结了，是不允许操作播放

                togglePlay();
            }
        });

        startIcon = view.findViewById(R.id.jiepaiqi_iv_start);

        ImageView addFrequency = view.findViewById(R.id.ic_jia_frequency);
        ImageView minusFrequency = view.findViewById(R.id.ic_jian_frequency);

        addFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves the tempo by one bpm, clamped to 10–360. setFrequency then moves
                // the slider, updates the label, stops playback and saves the value.
                int newValue = Math.min(frequency + 1, 360);
                setFrequency(newValue);
            }
        });

        minusFrequency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int newValue = Math.max(frequency - 1, 10);
                setFrequency(newValue);
            }
        });

        view.findViewById(R.id.jia_paizi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is clamped to 1–8. Playback is stopped before the row of beat views is
                // rebuilt, so the timer task never runs against a row of a different length.
                paiziCount = Math.min(8, paiziCount + 1);
                if (playing) {
                    togglePlay();
                }
                rebuildPaiziViews();
                SettingsStoreImpl.getInstance().setPaizi(paiziCount);
            }
        });
        view.findViewById(R.id.jian_paizi).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                paiziCount = Math.max(1, paiziCount-1);
                if (playing) {
                    togglePlay();
                }
                rebuildPaiziViews();
                SettingsStoreImpl.getInstance().setPaizi(paiziCount);
            }
        });

        this.paiziList = view.findViewById(R.id.paizi_list);
        this.frequencyText = view.findViewById(R.id.frequency);

        this.volumeLayer = view.findViewById(R.id.media_more_volume_layer);
        this.volumeLayerValue = view.findViewById(R.id.media_more_volume_layer_value);
        this.volumeLayerBtn = view.findViewById(R.id.media_more_volume_layer_btn);

        this.timerText = view.findViewById(R.id.timer_value);

        this.volumeLayerBtn.setOnTouchListener(new View.OnTouchListener() {
            // Horizontal offset between the finger and the button's left margin at touch-down,
            // kept so a drag does not make the button jump to the finger.
            private int downX;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int rawX = (int) event.getRawX();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: // 记录坐标信息
                        // For example, a finger at rawX 500 on a button whose margin is 200 stores
                        // 300, and a later move to 550 gives a width of 250.
                        downX = rawX - ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The travel is the layer's measured width minus 18 dp, and the drag
                        // position is clamped into 0..maxWidth.
                        int maxWidth = volumeLayer.getMeasuredWidth() - ResourceUtils.dpToPx(18.0F);
                        int newWidth = Math.min(maxWidth, Math.max(0, rawX - downX));
                        // 更新滚动条
                        volumeLayerValue.getLayoutParams().width = newWidth;
                        // 更新按钮
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                                .getLayoutParams();
                        layoutParams.leftMargin = newWidth;
                        view.setLayoutParams(layoutParams);

                        // 更新数字
                        int currentSpeed = mapToRange(0, maxWidth, newWidth, 10, 360);
                        // setCurrentSpeed is used rather than setFrequency because the slider has
                        // already been positioned here. It updates the label, stops playback and
                        // saves the speed.
                        setCurrentSpeed(currentSpeed);

                        break;
                }
                volumeLayer.invalidate();
                // Returning true consumes the whole gesture, so this listener keeps receiving the
                // move events after the down event.
                return true;
            }
        });
    }

    private void generateSoundFiles(final String fileNameTick, final String fileNameTock) {
        // Copying the assets and loading the sounds happen off the UI thread. If either step
        // throws, soundIds stays null and the previously loaded ids remain in use.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, Integer> soundIds = null;
                try {
                    // The accented sound always goes to "file0" and the plain one to "file1", so a
                    // reload overwrites the same two files.
                    String tickFilePath = getSoundFilePath(true);
                    String tockFilePath = getSoundFilePath(false);

                    FileUtils.getInstance().copyAsset(fileNameTick, tickFilePath);
                    FileUtils.getInstance().copyAsset(fileNameTock, tockFilePath);

                    soundIds = new Pair<Integer, Integer>(
                            SoundPlayer.getInstance().loadSound(tickFilePath),
                            SoundPlayer.getInstance().loadSound(tockFilePath));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (soundIds == null)
                    return;

                tickSoundId = soundIds.first;
                tockSoundId = soundIds.second;
            }
        }).start();
    }

    private void togglePlay() {
        // When stopping, the beat views are rebuilt to clear any highlight left by the last beat.
        if (playing) { // 当前在播放，切换到暂停
            playing = false;
            startIcon.setImageResource(R.drawable.play_bg);
            stopMetronome();
            rebuildPaiziViews();
        } else {
            // Integer division: 60 bpm gives 1000 ms, and 360 bpm gives 166 ms rather than 166.67.
            // frequency must be non-zero here. The in-class controls keep it within 10–360, but
            // setSpeed passes its argument through unchecked.
            beatIntervalMs = 60000 / frequency;
            startIcon.setImageResource(R.drawable.pause_bg);
            playing = true;
            startMetronome();
        }
    }

    private void startMetronome() {
        // One Timer, and so one background thread, is kept and reused across starts. Only the task
        // is replaced on each start.
        if (timer == null) {
            timer = new Timer();
        }

        timerTask = new java.util.TimerTask() {
            // Each new task restarts the bar at the accented beat, whatever currentBeat was left
            // at by the previous run.
            boolean firstTick = true;

            @Override
            public void run() {
                if (firstTick) {
                    currentBeat = 0;
                    firstTick = false;
                }

                // 每个小节的第一拍是强拍声音
                if (currentBeat == 0) {
                    SoundPlayer.getInstance().playSound(tickSoundId,false);
                } else {
                    // 其他拍子弱拍声音
                    SoundPlayer.getInstance().playSound(tockSoundId,false);
                }

                // The beat is copied because currentBeat advances below before the posted
                // highlight runs on the UI thread.
                final int beat = currentBeat;
                startButton.post(new Runnable() {
                    @Override
                    public void run() {
                        highlightBeat(beat);
                    }
                });
                // Wraps within the bar. With 4 beats the sequence is 0, 1, 2, 3, 0, so only every
                // fourth tick is accented.
                currentBeat = (currentBeat + 1) % paiziCount;
            }
        };

        try {
            // purge drops cancelled tasks from the timer's queue. A delay of 0 sounds the first
            // beat at once, and fixed-rate scheduling keeps later beats on the original grid even
            // if one run is late. A scheduling failure is only printed, and the elapsed clock
            // below still starts.
            timer.purge();
            timer.scheduleAtFixedRate(timerTask, 0, beatIntervalMs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // 开启计时
        startTime = System.currentTimeMillis();
        startButton.postDelayed(tickRunnable, 1000L);
    }

    private void stopMetronome() {
        if (timerTask != null) {
            // Cancelling only the task leaves the Timer alive for the next start. Removing
            // tickRunnable stops the elapsed display from updating.
            timerTask.cancel();
            timerTask = null;
        }
        startButton.removeCallbacks(tickRunnable);
    }

    /**
     * 高亮特定拍子
     *
     * @param beat 从0开始，当前要高亮的拍子id
     */
    private void highlightBeat(int beat) {
        for (int i = 0; i < paiziList.getChildCount(); i++) {
            BeatView bv = (BeatView) paiziList.getChildAt(i);
            // The first beat of the bar gets the accent style, the current beat gets the plain
            // highlight, and every other beat view is reset to normal.
            if (i == 0 && beat == 0) {
                bv.setAccentHighlighted();
            } else if (i == beat) {
                bv.setHighlighted();
            } else {
                bv.setNormal();
            }
        }
    }

    private Context getActivity() {
        return this.getContext();
    }

    private int getPaiziRectSize() {
        // Screen width minus 2 × 32 dp of margin and 8 × 8 dp of gaps, divided by ten. If
        // dpToPx(32) is 96 and dpToPx(8) is 24 on a 1080 px screen, this gives (1080 − 192 − 192)
        // / 10 = 69 px per beat square.
        int padding = ResourceUtils.getScreenWidth(getActivity()) -
                ResourceUtils.dpToPx(32) * 2 - ResourceUtils.dpToPx(8) * 8;
        return padding / 10;
    }

    // 可以移动的整个部分间隔 = 总的间隔  -  滑块按钮的宽度
    private int getVolumeLayerTotalWidth() {
        // Computed from screen width rather than the layer's measured width, so it is available
        // before layout. With 1080 px, dpToPx(64) = 192 and dpToPx(18) = 54, it caches 834.
        if (cachedVolumeLayerWidth <= 0)
            cachedVolumeLayerWidth = ResourceUtils.getScreenWidth(getActivity()) -
                    ResourceUtils.dpToPx(32 + 16 * 2) - ResourceUtils.dpToPx(2 * 9);
        return cachedVolumeLayerWidth;
    }

    private void setCurrentSpeed(int speed) {
        // This does not move the slider. It only sets the label, stores the tempo, stops playback
        // and saves the speed.
        if (frequencyText != null)
            frequencyText.setText(speed + "");

        this.frequency = speed;
        if (playing) { // 正在播放时停止
            togglePlay();
        }

        // 更新配置
        SettingsStoreImpl.getInstance().setSpeed(speed);
    }

    private void setFrequency(int frequency) {
        // Before the views are bound it returns without storing the tempo.
        if (volumeLayerValue == null)
            return;

        // Maps tempo onto slider travel. With a travel of 834, a tempo of 185 gives (185 − 10) /
        // 350 × 834 = 417 px.
        int newWidth = mapToRange(10, 360, frequency, 0, getVolumeLayerTotalWidth());
        // 更新滚动条
        volumeLayerValue.getLayoutParams().width = newWidth;
        // 更新按钮
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                volumeLayerBtn.getLayoutParams();
        layoutParams.leftMargin = newWidth;
        volumeLayerBtn.setLayoutParams(layoutParams);
        volumeLayer.invalidate();

        frequencyText.setText(frequency + "");

        this.frequency = frequency;
        if (playing) { // 正在播放时停止
            togglePlay();
        }

        // 更新配置
        SettingsStoreImpl.getInstance().setSpeed(frequency);
    }

    private int mapToRange(float minIn, float maxIn, float in, float minOut, float maxOut) {
        // Linear interpolation truncated toward zero by the int cast. Inputs outside the input
        // range extrapolate past the output range rather than clamping.
        return (int) ((in - minIn) / (maxIn - minIn) * (maxOut - minOut) + minOut);
    }

    private String getSoundFilePath(boolean stronger) {
        // Falls back from the files dir to the cache dir, then to the external cache dir, only
        // when the previous path string is empty.
        String dirPath = getActivity().getFilesDir().getPath();
        if (TextUtils.isEmpty(dirPath)) { // 防止路径字符串是空串
            dirPath = getActivity().getCacheDir().getPath();
        }

        if (TextUtils.isEmpty(dirPath)) { // 防止路径字符串是空串
            dirPath = getActivity().getExternalCacheDir().getPath();
        }

        return dirPath + "/file" + (stronger ? "0" : "1");
    }

    /**
     * 加载配置中的参数
     */
    private void loadSettings() {
        frequency = SettingsStoreImpl.getInstance().getSpeed(); // 频率

        // Both setters run. setCurrentSpeed sets the label and tempo, and setFrequency positions
        // the slider, so each stored value is written back to settings twice.
        setCurrentSpeed(frequency);
        setFrequency(frequency);
    }

    ////////////////////// 公开的接口

    /**
     * 暂停播放节拍器，如果之前正在播放
     */
    public void pause() {
        if (playing) {
            togglePlay();
        }
        // Taken again by acquireWakeLock when the screen resumes.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // 获取电源锁，最长一小时
    public void acquireWakeLock() {
        try {
            // If wakeLock was never created, the resulting exception is caught and printed.
            wakeLock.acquire(3600000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void init(LayoutInflater factory) {
        // The layout is inflated into this view. bindViews must run first because resetBeats and
        // loadSettings return early or touch null views until it has, and loadSettings comes last
        // so its tempo is the one shown.
        View view = factory.inflate(R.layout.activity_jiepaiqi, this, true);

        // View 的操作
        bindViews(view);

        // 音频准备
        prepareSounds();

        // 拍子初始化
        resetBeats();

        // 初始化电源锁
        createWakeLock();

        // 加载配置
        loadSettings();
    }

    public void releaseResources() {
        try {
            // Cancelling the Timer ends its thread. A wake lock that is null or not currently held
            // makes release throw, and the catch absorbs that.
            if (this.timer != null) this.timer.cancel();
            if (this.timerTask != null) this.timerTask.cancel();

            this.wakeLock.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void reloadSounds() {
        // Reloads the tone chosen in settings. The new ids take effect only once the background
        // load finishes.
        prepareSounds();
    }

    // 拍子分别为 一拍、两拍、三拍、四拍等等

    /**
     * 获取拍子
     */
    public String getPaizi() {
        // Any count outside 1–7, including 8, falls to the default label.
        switch (paiziCount) {
            case 1:
                return "一拍";
            case 2:
                return "二拍";
            case 3:
                return "三拍";
            case 4:
                return "四拍";
            case 5:
                return "五拍";
            case 6:
                return "六拍";
            case 7:
                return "七拍";
            default:
                return "八拍";
        }
    }

    /**
     * 获取速度
     */
    public String getPaiziSpeed() {
        // Only these exact tempos get a named label, and any other value is returned as a plain
        // number.
        switch (frequency) {
            case 46:
                return "46 -- 广板 -- largo";
            case 52:
                return "52 -- 慢板 -- lento";
            case 56:
                return "56 -- 柔板 -- adagio";
            case 66:
                return "66 -- 行板 -- andante";
            case 69:
                return "69 -- 小行板 -- andantino";
            case 88:
                return "88 -- 中板 -- moderato";
            case 108:
                return "108 -- 小快板 -- allegretto";
            case 132:
                return "132 -- 快板 -- allegro";
            case 184:
                return "184 -- 急板 -- presto";
            default:
                return frequency + "";
        }
    }

    public void setFrozenListener(StartupCallback frozenListener) {
        this.frozenListener = frozenListener;
    }

    public void setPaizi(int paizi) {
        // Clamped to 1–8. For example, 12 becomes 8 and 0 becomes 1.
        this.paiziCount = Math.max(Math.min(paizi, 8), 1);
        if (playing) {
            togglePlay();
        }
        rebuildPaiziViews();
        // 更新配置
        SettingsStoreImpl.getInstance().setPaizi(paiziCount);
    }

    public void setSpeed(int speed) {
        // No range check is done here. Callers must pass a positive tempo, and 10–360 matches what
        // the slider maps.
        setFrequency(speed);
        setCurrentSpeed(speed);
    }
}
