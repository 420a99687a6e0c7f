// Stand-in for TarsosDSP (be.tarsos.dsp), the audio library the app was built with, which no
// registry serves: a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package be.tarsos.dsp;

public interface AudioProcessor {
    void process(AudioEvent event);
}
