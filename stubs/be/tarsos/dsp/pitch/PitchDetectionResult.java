// Stand-in for TarsosDSP (be.tarsos.dsp), the audio library the app was built with, which no
// registry serves: a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package be.tarsos.dsp.pitch;

/**
 * getPitch() is the pitch in Hz, -1 when the buffer has none; getProbability() how sure the
 * estimate is, 0..1.
 */
public class PitchDetectionResult {
    private final float pitch;
    private final float probability;

    PitchDetectionResult(float pitch, float probability) {
        this.pitch = pitch;
        this.probability = probability;
    }

    public float getPitch() {
        return pitch;
    }

    public float getProbability() {
        return probability;
    }
}
