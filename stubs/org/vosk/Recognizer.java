/*
 * Stand-in for the Vosk speech engine's Recognizer (stubs/, not the real engine). It reads speech
 * written into the audio as text: each character is held as its UTF-16 code for 100 ms of samples,
 * a space separates words and 100 ms of zero samples ends an utterance. It answers in the JSON
 * shapes of the real engine ("partial"; "text" and, with setWords, "result" with word, conf, start
 * and end in seconds) and keeps to its grammar: a word outside it comes back as [unk].
 */
package org.vosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private final float rate;
    private final int unit;
    private final Set<String> vocabulary = new HashSet<>();
    private boolean words;

    private long position;
    private int runValue;
    private long runStart;
    private int runLength;
    private final StringBuilder word = new StringBuilder();
    private long wordStart;
    private long wordEnd;
    private double wordConfidence;
    private final List<JSONObject> utterance = new ArrayList<>();
    private String result = "{\"text\" : \"\"}";

    /**
     * The model argument is ignored in this stub, unlike Vosk, whose recognizer decodes the audio
     * with the acoustic and language data of the given model; here only the sample rate and the
     * grammar shape what comes back.
     */
    public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
        rate = sampleRate;
        unit = Math.round(sampleRate / 10);
        try {
            JSONArray phrases = new JSONArray(grammar);
            for (int i = 0; i < phrases.length(); i++) {
                for (String part : phrases.getString(i).split(" ")) vocabulary.add(part);
            }
        } catch (JSONException bad) {
            throw new IOException("Bad grammar", bad);
        }
    }

    public void setWords(boolean words) {
        this.words = words;
    }

    public boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int i = 0; i < length; i++, position++) {
            if (data[i] != runValue) {
                endRun();
                runValue = data[i];
                runStart = position;
                runLength = 0;
            }
            runLength++;
            if (runValue == 0 && runLength == unit && (word.length() > 0 || !utterance.isEmpty())) {
                endWord();
                result = finish();
                ended = true;
            }
        }
        return ended;
    }

    public String getResult() {
        return result;
    }

    public String getPartialResult() {
        StringBuilder partial = new StringBuilder(text());
        if (word.length() > 0) partial.append(partial.length() > 0 ? " " : "").append(word);
        return new JSONObject(java.util.Map.of("partial", partial.toString())).toString();
    }

    public void reset() {
        position = 0;
        runValue = 0;
        runLength = 0;
        word.setLength(0);
        utterance.clear();
    }

    /**
     * Closing does nothing in this stub, unlike Vosk, where close frees the native recognizer so
     * it must not be used afterwards.
     */
    @Override
    public void close() {
    }

    private void endRun() {
        if (runLength == 0) return;
        if (runValue == 0 || runValue == ' ') {
            endWord();
            return;
        }
        int count = Math.max(1, Math.round(runLength / (float) unit));
        double confidence = 1.0 - Math.min(1.0, Math.abs(runLength - count * unit) / (double) unit);
        if (word.length() == 0) {
            wordStart = runStart;
            wordConfidence = 1.0;
        }
        for (int i = 0; i < count; i++) word.append((char) runValue);
        wordConfidence = Math.min(wordConfidence, confidence);
        wordEnd = runStart + runLength;
    }

    private void endWord() {
        if (word.length() == 0) return;
        String heard = vocabulary.contains(word.toString()) ? word.toString() : "[unk]";
        try {
            utterance.add(new JSONObject().put("conf", wordConfidence)
                    .put("end", wordEnd / (double) rate)
                    .put("start", wordStart / (double) rate)
                    .put("word", heard));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        word.setLength(0);
    }

    private String text() {
        StringBuilder text = new StringBuilder();
        for (JSONObject item : utterance) {
            if (text.length() > 0) text.append(' ');
            text.append(item.optString("word"));
        }
        return text.toString();
    }

    private String finish() {
        JSONObject json = new JSONObject();
        try {
            if (words) json.put("result", new JSONArray(utterance));
            json.put("text", text());
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        utterance.clear();
        return json.toString();
    }
}
