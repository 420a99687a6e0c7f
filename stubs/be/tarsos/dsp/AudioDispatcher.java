// Stand-in for TarsosDSP (be.tarsos.dsp), the audio library the app was built with, which no
// registry serves: a dispatcher reads the microphone in buffers and hands each to its
// processors; the pitch processor runs a real YIN estimate on it.
package be.tarsos.dsp;

import android.media.AudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * run() records until stop() is called or the recorder fails, each step keeping the last
 * overlap samples and reading the rest of the buffer anew. stop() also stops and releases the
 * recorder.
 */
public class AudioDispatcher implements Runnable {
    private final AudioRecord record;
    private final int bufferSize;
    private final int overlap;
    private final List<AudioProcessor> processors = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    public AudioDispatcher(AudioRecord record, int bufferSize, int overlap) {
        this.record = record;
        this.bufferSize = bufferSize;
        this.overlap = overlap;
    }

    public void addAudioProcessor(AudioProcessor processor) {
        processors.add(processor);
    }

    @Override
    public void run() {
        float[] buffer = new float[bufferSize];
        short[] samples = new short[bufferSize - overlap];
        record.startRecording();
        while (!stopped) {
            int read = 0;
            while (read < samples.length && !stopped) {
                int n = record.read(samples, read, samples.length - read);
                if (n <= 0) {
                    stop();
                    return;
                }
                read += n;
            }
            if (stopped) {
                break;
            }
            System.arraycopy(buffer, bufferSize - overlap, buffer, 0, overlap);
            for (int i = 0; i < samples.length; i++) {
                buffer[overlap + i] = samples[i] / 32768f;
            }
            AudioEvent event = new AudioEvent(buffer.clone(), record.getSampleRate());
            for (AudioProcessor processor : processors) {
                processor.process(event);
            }
        }
    }

    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            record.stop();
        } catch (IllegalStateException ignored) {
            // never started
        }
        record.release();
    }
}
