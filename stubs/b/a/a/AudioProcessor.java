// Stand-in for the audio library the app was built with (shipped under the shortened package b.a.a,
// which no registry serves): a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package b.a.a;

public interface AudioProcessor {
    void process(AudioEvent event);
}
