/*
 * Defines the one accepted wake phrase, a grammar string for a recognizer, and a gate that accepts
 * a recognition only when its text and per-word metadata both match. candidate checks the
 * transcript and word count, then pair checks each word's text, confidence range and timing.
 */
package com.minetor.wake;

/** Wake phrase, its recognizer grammar and the check for a confident two-word match. */
public final class WakePhrase {
    public static final String TEXT = "эй вельт";
    /**
     * Minimum per-word confidence. Values above 1.0 are rejected too, so accepted confidences lie
     * in [0.80, 1.0].
     */
    public static final double CANDIDATE_CONFIDENCE = 0.80;
    // The vocabulary also lists near-miss phrases, but only "эй вельт" can
    // become a candidate.
    public static final String GRAMMAR = "["
            + "\"эй вельт\",\"эй витя\",\"эй вольт\",\"эй свет\","
            + "\"эй привет\",\"привет\",\"сделай громче\",\"эй верь\","
            + "\"эй верт\",\"эй дверь\",\"[unk]\"]";

    /**
     * Per-word recognizer output. start and end must share the time unit that the gap and duration
     * limits in pair assume.
     */
    public static final class Word {
        public final String text;
        public final double confidence;
        public final double start;
        public final double end;

        public Word(String text, double confidence, double start, double end) {
            this.text = text;
            this.confidence = confidence;
            this.start = start;
            this.end = end;
        }
    }

    private WakePhrase() {}

    /** True only for exactly the two wake words, each with high confidence. */
    public static boolean candidate(String text, Word[] words) {
        // Null text is treated as empty and fails. Outer whitespace is trimmed but inner spacing
        // must match exactly, so a double space between the words fails.
        return TEXT.equals(text == null ? "" : text.trim())
                && words != null && words.length == 2
                && pair(words[0], words[1], CANDIDATE_CONFIDENCE);
    }

    /** Checks the word metadata for the required words, confidence, order and pauses. */
    private static boolean pair(Word hey, Word wake, double minimumConfidence) {
        // Finiteness is tested before the ranges because NaN makes every comparison false and
        // would otherwise slip past both bounds.
        if (hey == null || wake == null
                || !"эй".equals(hey.text)
                || !"вельт".equals(wake.text)
                || !finite(hey.confidence) || !finite(wake.confidence)
                || hey.confidence < minimumConfidence || hey.confidence > 1.0
                || wake.confidence < minimumConfidence || wake.confidence > 1.0
                || !finite(hey.start) || !finite(hey.end)
                || !finite(wake.start) || !finite(wake.end)) {
            return false;
        }
        // Example: эй at 0.10 to 0.40 and вельт at 0.50 to 0.95 give gap 0.10 and duration 0.85,
        // which is accepted. Moving вельт to 1.20 to 1.60 gives gap 0.80, which is rejected.
        double duration = wake.end - hey.start;
        double gap = wake.start - hey.end;
        // A gap down to -0.08 tolerates slightly overlapping word boundaries. duration runs from
        // the start of the first word to the end of the second.
        return hey.start >= 0.0 && hey.end > hey.start
                && wake.end > wake.start
                && gap >= -0.08 && gap <= 0.70
                && duration >= 0.25 && duration <= 2.20;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
