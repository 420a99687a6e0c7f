// Stand-in for TarsosDSP (be.tarsos.dsp), the audio library the app was built with, which no
// registry serves: a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package be.tarsos.dsp;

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
