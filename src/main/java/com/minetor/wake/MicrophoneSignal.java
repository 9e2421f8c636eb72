/*
 * Mixes an interleaved mono or stereo capture block into the caller's mono array, optionally
 * amplifies it, and returns a 0–100 level. The RMS, peak and gain fields describe only the most
 * recent process call. They must be read after it. The buffer must hold at least mono.length times
 * channels samples.
 */
package com.minetor.wake;

/**
 * Measures and gently amplifies one capture block while mixing it down to mono.
 * Amplification is bounded so quiet speech can be assessed consistently without clipping loud audio.
 */
final class MicrophoneSignal {
    private static final int BOOST_PEAK_LIMIT = 30_000;

    int leftRms;
    int rightRms;
    int monoRms;
    int inputPeak;
    double appliedGain;

    int process(short[] buffer, int channels, short[] mono, boolean boost) {
        long left = 0;
        long right = 0;
        long monoSquares = 0;
        int peak = 0;
        for (int frame = 0; frame < mono.length; frame++) {
            int source = frame * channels;
            int l = buffer[source];
            // With one channel the left sample is reused as the right, so the mixed value equals
            // the input. rightRms is then reported as -1.
            int r = channels == 2 ? buffer[source + 1] : l;
            int value = (l + r) / 2;
            mono[frame] = (short) value;
            left += l * l;
            right += r * r;
            monoSquares += value * value;
            peak = Math.max(peak, Math.abs(value));
        }
        leftRms = rms(left, mono.length);
        rightRms = channels == 2 ? rms(right, mono.length) : -1;
        monoRms = rms(monoSquares, mono.length);
        inputPeak = peak;
        // Gain lifts the peak toward 30000 but stays between 1.0 and 2.0. A peak of 10000 gives
        // 2.0, 20000 gives 1.5, and 30000 or more gives 1.0. Amplified samples therefore never
        // pass 30000.
        appliedGain = boost && peak > 0 ? Math.max(1.0, Math.min(2.0, BOOST_PEAK_LIMIT / (double) peak)) : 1.0;
        if (appliedGain > 1.0) {
            for (int index = 0; index < mono.length; index++) {
                mono[index] = (short) Math.round(mono[index] * appliedGain);
            }
        }
        // The level scales pre-gain mono RMS by the gain, so RMS 1500 with gain 2.0 gives 50.
        return Math.min(100, (int) (monoRms * appliedGain / 60.0));
    }

    private static int rms(long squares, int samples) {
        return samples == 0 ? 0 : (int) Math.sqrt((double) squares / samples);
    }
}
