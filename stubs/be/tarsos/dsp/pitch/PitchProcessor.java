// Stand-in for TarsosDSP (be.tarsos.dsp), the audio library the app was built with, which no
// registry serves: a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package be.tarsos.dsp.pitch;

import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.AudioProcessor;

/**
 * YIN (de Cheveigne and Kawahara, 2002) on each buffer: the cumulative mean normalised difference
 * of the buffer's first half against lags of it, the first dip under the threshold refined by a
 * parabola. A buffer without such a dip (silence, noise) has no pitch.
 */
public class PitchProcessor implements AudioProcessor {
    private static final float THRESHOLD = 0.20f;
    private final float sampleRate;
    private final float[] yin;
    private final PitchDetectionHandler handler;

    public enum PitchEstimationAlgorithm {
        FFT_YIN
    }

    public PitchProcessor(PitchEstimationAlgorithm algorithm, float sampleRate, int bufferSize,
                          PitchDetectionHandler handler) {
        this.sampleRate = sampleRate;
        this.yin = new float[bufferSize / 2];
        this.handler = handler;
    }

    @Override
    public void process(AudioEvent event) {
        handler.handlePitch(estimate(event.getFloatBuffer()), event);
    }

    PitchDetectionResult estimate(float[] buffer) {
        yin[0] = 1;
        float runningSum = 0;
        for (int tau = 1; tau < yin.length; tau++) {
            float d = 0;
            for (int j = 0; j < yin.length; j++) {
                float delta = buffer[j] - buffer[j + tau];
                d += delta * delta;
            }
            runningSum += d;
            yin[tau] = runningSum == 0 ? 1 : d * tau / runningSum;
        }
        for (int tau = 2; tau < yin.length; tau++) {
            if (yin[tau] < THRESHOLD) {
                while (tau + 1 < yin.length && yin[tau + 1] < yin[tau]) {
                    tau++;
                }
                return new PitchDetectionResult(sampleRate / refine(tau), 1 - yin[tau]);
            }
        }
        return new PitchDetectionResult(-1, 0);
    }

    private float refine(int tau) {
        if (tau + 1 >= yin.length) {
            return tau;
        }
        float s0 = yin[tau - 1], s1 = yin[tau], s2 = yin[tau + 1];
        float denominator = 2 * (2 * s1 - s2 - s0);
        return denominator == 0 ? tau : tau + (s2 - s0) / denominator;
    }
}
