/*
 * Probes a fixed list of sample rates against AudioRecord's minimum-buffer query, using the
 * default input channel and 16-bit PCM, and picks either the first or the last rate the device
 * accepts.
 */
package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class SampleRateHelper {

    public static final int[] SAMPLE_RATES = {
        8000, 11025, 16000, 22050, 32000, 37800, 44056, 44100, 47250, 48000
    };

    public static final int getSampleRate() {
        // The list is in ascending order, so taking the last match gives the highest accepted
        // rate, for example 48000 when every rate passes.
        return findSampleRate(false);
    }

    // Returns the first supported rate if first is set, otherwise the last one; -1 if none.
    public static final int findSampleRate(boolean first) {
        int result = -1;
        for (int rate : SAMPLE_RATES) {
            int bufSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for a configuration it rejects, so
            // only a positive size counts as support.
            if (bufSize > 0) {
                if (first) {
                    return rate;
                }
                result = rate;
            }
        }
        return result;
    }
}
