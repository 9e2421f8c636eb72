/*
 * Plays short bundled audio cues. start copies the asset into the cache, prepares a MediaPlayer,
 * takes transient ducking audio focus and returns a Playback handle. play blocks until the cue
 * ends, is cancelled, loses focus or passes its deadline. Cancellation is checked before and
 * between these steps, and a Playback returned by start must be closed by its caller.
 */
package com.minetor.wake;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

final class CuePlayer {
    interface Cancelled { boolean get(); }

    private static final int PROMPT_STREAM = 9;

    private final Context context;
    private final AudioManager manager;

    CuePlayer(Context context) {
        this.context = context.getApplicationContext();
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Blocks the calling thread and polls every 30 ms. The finally block releases the player and
     * focus even when the cancel check throws.
     */
    void play(String code, Cancelled cancelled) {
        Playback playback = start(code, cancelled);
        if (playback == null) return;
        try {
            while (!cancelled.get() && playback.playing()) {
                SystemClock.sleep(30);
            }
        } finally {
            playback.close();
        }
    }

    Playback start(String code, Cancelled cancelled) {
        // Restricting codes to lowercase letters, digits and underscores keeps them from adding
        // path separators to the asset or cache file names.
        if (!code.matches("[a-z_0-9]+") || cancelled.get()) return null;
        Playback playback = new Playback();
        try {
            // Copy the bundled asset to the cache so MediaPlayer can open it by path
            File file = new File(context.getCacheDir(), "cue-" + code + ".m4a");
            try (InputStream in = context.getAssets().open("cues/" + code + ".m4a");
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
            }
            playback.player.setAudioStreamType(PROMPT_STREAM);
            playback.player.setDataSource(file.getAbsolutePath());
            playback.player.prepare();
            if (cancelled.get()) {
                playback.close();
                return null;
            }
            // The grant result is stored so close abandons focus only when it was actually
            // granted.
            playback.focused = manager.requestAudioFocus(playback, PROMPT_STREAM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            if (!playback.focused || cancelled.get()) {
                playback.close();
                return null;
            }
            playback.player.start();
            // Upper bound on how long a cue may keep playing
            playback.deadline = SystemClock.elapsedRealtime() + 8000;
            return playback;
        } catch (Exception e) {
            Log.w("WeltWake", "Russian prompt unavailable: " + code, e);
            playback.close();
            return null;
        } catch (Throwable t) {
            playback.close();
            throw t;
        }
    }

    final class Playback implements AudioManager.OnAudioFocusChangeListener {
        private final MediaPlayer player = new MediaPlayer();
        private boolean focused, closed;
        /**
         * Set from the focus callback and read by the polling loop, hence volatile.
         */
        private volatile boolean focusLost;
        private long deadline;

        @Override public void onAudioFocusChange(int change) {
            // Focus-loss codes are negative, so a transient or ducking loss also ends playback.
            if (change < 0) focusLost = true;
        }

        boolean playing() {
            // The deadline stays 0 until start succeeds, so playing is false before that.
            return !closed && !focusLost
                    && SystemClock.elapsedRealtime() < deadline && player.isPlaying();
        }

        void close() {
            // Safe to call more than once. Release runs in try so focus is still abandoned if
            // release throws.
            if (closed) return;
            closed = true;
            try {
                player.release();
            } finally {
                if (focused) manager.abandonAudioFocus(this);
            }
        }
    }
}
