// Stand-in for the audio library the app was built with (shipped under the shortened package b.a.a,
// which no registry serves): a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package b.a.a.e;

/**
 * b() is the pitch in Hz, -1 when the buffer has none; c() how sure the estimate is, 0..1.
 */
public class PitchDetectionResult {
    private final float pitch;
    private final float probability;

    PitchDetectionResult(float pitch, float probability) {
        this.pitch = pitch;
        this.probability = probability;
    }

    public float b() {
        return pitch;
    }

    public float c() {
        return probability;
    }
}
