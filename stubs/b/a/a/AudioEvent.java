// Stand-in for the audio library the app was built with (shipped under the shortened package b.a.a,
// which no registry serves): a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package b.a.a;

/**
 * One buffer of samples in -1..1.
 */
public class AudioEvent {
    private final float[] buffer;
    private final float sampleRate;

    public AudioEvent(float[] buffer, float sampleRate) {
        this.buffer = buffer;
        this.sampleRate = sampleRate;
    }

    public float[] getFloatBuffer() {
        return buffer;
    }

    public float getSampleRate() {
        return sampleRate;
    }
}
