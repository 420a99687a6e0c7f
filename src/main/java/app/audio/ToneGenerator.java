/*
 * Plays a continuous sine tone at a requested frequency through a static, endlessly looping
 * AudioTrack. play submits the work to the TaskService from the ServiceLocator. playTone then
 * builds roughly one period of samples and packs them as 16-bit PCM. Under the lock, it replaces
 * any current track with a new one that loops that buffer. stop tears the current track down under
 * the same lock, so a replacement and a stop cannot interleave.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.base.lib.util.task.TaskService;
import framework.base.common.di.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class ToneGenerator {

    private volatile AudioTrack audioTrack;
    private final Object lock = new Object();
    /**
     * The highest sample rate that AudioRecord accepts, used as the playback rate.
     */
    private final int sampleRate = SampleRateHelper.getSampleRate();
    /**
     * Written by playTone before generateSineWave reads it, so the sine length depends on that
     * order of calls.
     */
    private volatile int sampleCount;

    private List<Double> generateSineWave(double freq, double sampleRate) {
        List<Double> buffer = new ArrayList<>();
        // Samples per cycle; at 48000 Hz and 440 Hz this is about 109.09.
        double wavelengthInSamples = sampleRate / freq;
        for (int i = 0; i < sampleCount; ++i) {
            buffer.add(Math.sin(2 * Math.PI * i / wavelengthInSamples));
        }
        return buffer;
    }

    private void playTone(double freq) {
        // Algebraically this reduces to round(sampleRate / freq): 48000/440 = 109.09 rounds to
        // 109, times 440/48000 gives 0.99917, times 109.09 gives 109.0, so the loop spans a whole
        // number of samples near one period.
        double periodLength = ((((int) Math.round(sampleRate / freq)) * freq) / sampleRate) * (sampleRate / freq);
        sampleCount = (int) periodLength;

        List<Double> tone = generateSineWave(freq, sampleRate);
        byte[] buf = new byte[2 * tone.size()];
        int read = 0;
        for (double sampleVal : tone) {
            // Scales the range -1..1 to signed 16-bit, so 1.0 becomes 32767.
            short val = (short) (sampleVal * 32767);
            // Each sample is stored low byte first, then high byte, two bytes per mono frame.
            buf[read++] = (byte) (val & 0x00ff);
            buf[read++] = (byte) ((val & 0xff00) >>> 8);
        }

        synchronized (lock) {
            // A track still playing from an earlier call is released before it is replaced.
            stop();
            // The static buffer size equals buf.length, so the single write below holds the entire
            // tone.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * tone.size(),
                    AudioTrack.MODE_STATIC);
            audioTrack.write(buf, 0, buf.length);
            audioTrack.reloadStaticData();
            // Loop points are in frames, and mono 16-bit gives one frame per sample, so
            // 0..sampleCount covers every sample written; a count of -1 loops indefinitely.
            audioTrack.setLoopPoints(0, sampleCount, -1);
            audioTrack.play();
        }
    }

    public void play(final double freq) {
        // Any exception from building or starting the track is printed and goes no further, so
        // callers never see a failure.
        ServiceLocator.getInstance().getService(TaskService.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    playTone(freq);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With no current track this does nothing, so repeated calls are harmless.
     */
    public void stop() {
        try {
            // Java monitors are reentrant, so playTone can call this while it already holds lock.
            synchronized (lock) {
                if (audioTrack != null) {
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    // Clearing the field makes later stop calls skip the teardown and marks that
                    // no track exists.
                    audioTrack = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
