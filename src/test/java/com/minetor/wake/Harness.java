package com.minetor.wake;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs WakeService the way Android does under Robolectric, with a microphone that plays text
 * written as audio for the speech engine stand-in: each character is its UTF-16 code held for
 * 100 ms at 16 kHz, a space parts words and silence ends an utterance. Reads block until audio is
 * queued and move the fake clock on by the audio's length.
 */
final class Harness {
    static final int UNIT = 1_600;
    final Application app = RuntimeEnvironment.getApplication();
    private final Object lock = new Object();
    private short[] queued = new short[0];
    private int next;
    private volatile boolean closed;
    ServiceController<WakeService> controller;

    Harness() throws IOException {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Android fills in the library folder of an installed app; Robolectric leaves it null.
        app.getApplicationInfo().nativeLibraryDir = app.getDataDir() + "/lib";
        File root = new File(app.getFilesDir(), "vosk-model-small-ru-0.22");
        for (String name : new String[] {".ready-v1", "am/final.mdl", "graph/Gr.fst"}) {
            File file = new File(root, name);
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
        }
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return read(record, data, offset, size);
            }
        });
    }

    /** Queues the phrase framed by silence; an empty phrase queues silence only. */
    void say(String phrase) {
        short[] audio = new short[(phrase.length() + 4) * UNIT];
        for (int i = 0; i < phrase.length(); i++) {
            java.util.Arrays.fill(audio, (i + 2) * UNIT, (i + 3) * UNIT, (short) phrase.charAt(i));
        }
        queue(audio);
    }

    void silence(int milliseconds) {
        queue(new short[milliseconds * 16]);
    }

    private void queue(short[] audio) {
        synchronized (lock) {
            short[] joined = new short[queued.length - next + audio.length];
            System.arraycopy(queued, next, joined, 0, queued.length - next);
            System.arraycopy(audio, 0, joined, queued.length - next, audio.length);
            queued = joined;
            next = 0;
        }
    }

    boolean heardAll() {
        synchronized (lock) {
            return next == queued.length;
        }
    }

    private int read(AudioRecord record, short[] data, int offset, int size) {
        int channels = record.getChannelCount();
        while (true) {
            if (closed || record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
            int frames;
            synchronized (lock) {
                frames = Math.min(size / channels, queued.length - next);
                for (int i = 0; i < frames; i++) {
                    for (int c = 0; c < channels; c++) data[offset + i * channels + c] = queued[next];
                    next++;
                }
            }
            if (frames > 0) {
                SystemClock.sleep(frames * 1_000L / 16_000);
                return frames * channels;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException stop) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        }
    }

    headunit.StockWakeSettings stock;

    /** Installs the head unit's parts the way the car has them: state provider, stock voice
     * package with its settings service, the DVR app; and allows the overlay. */
    void car() {
        Robolectric.setupContentProvider(headunit.ShareDataProvider.class,
                "com.yftech.mainservice.ShareDataProvider");
        android.content.pm.PackageInfo voice = packageInfo(StockWakeBridge.STOCK_PACKAGE);
        shadowOf(app.getPackageManager()).installPackage(voice);
        stock = new headunit.StockWakeSettings("1");
        service(StockWakeBridge.STOCK_PACKAGE, "com.iflytek.autofly.SettingService", stock);
        android.content.pm.PackageInfo dvr = packageInfo("com.yftech.dvr");
        android.content.pm.ActivityInfo main = new android.content.pm.ActivityInfo();
        main.packageName = dvr.packageName;
        main.name = "com.yftech.dvr.main.MainActivity";
        main.exported = true;
        main.applicationInfo = dvr.applicationInfo;
        dvr.activities = new android.content.pm.ActivityInfo[] {main};
        shadowOf(app.getPackageManager()).installPackage(dvr);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    }

    /** Installs the stock voice package's speech client service, which the stock assistant runs in. */
    void speechClient() {
        android.content.pm.PackageInfo voice = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(StockWakeBridge.STOCK_PACKAGE);
        android.content.pm.ServiceInfo client = new android.content.pm.ServiceInfo();
        client.packageName = voice.packageName;
        client.name = "com.iflytek.autofly.SpeechClientService";
        client.applicationInfo = voice.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateService(client);
    }

    /** Waits for the stock speech client to be started and returns the intent that started it. */
    Intent awaitSpeechClient() throws InterruptedException {
        Intent[] started = new Intent[1];
        await("stock assistant started", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
                if (next.getComponent().getClassName().endsWith("SpeechClientService")) started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** A package with its application info, for the caller to fill in and install. */
    static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    void state(String table, String column, int value) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(column, String.valueOf(value));
        app.getContentResolver().update(android.net.Uri.parse(
                "content://com.yftech.mainservice.ShareDataProvider/data/" + table), values, null, null);
    }

    /** Says the wake phrase and waits for the command window. Wake phrases count only 4 s apart. */
    void wake() throws InterruptedException {
        silence(4_000);
        say("эй вельт");
        await("command window", () -> heardAll() && WakeService.snapshot.message.equals("Слушаю команду"));
    }

    /** Speaks a command in a fresh command window and waits for its result. */
    void command(String phrase, String result) throws InterruptedException {
        wake();
        say(phrase);
        awaitMessage(result);
    }

    /** Installs a package whose services the test registers, holding the given permissions. */
    void install(String name, String... permissions) {
        android.content.pm.PackageInfo info = packageInfo(name);
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags,
                android.content.pm.PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Registers a stand-in binder as what bindService hands out for that component. */
    void service(String pkg, String cls, android.os.IBinder binder) {
        android.content.ComponentName name = new android.content.ComponentName(pkg, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(name), name, binder);
    }

    /**
     * Robolectric's SystemClock, except that a sleep off the main thread first lets the main
     * looper run what is due, for up to a second of real time. A worker that waits in short sleeps
     * for a binder connection then sees it arrive, as the car's main thread would deliver it.
     */
    @org.robolectric.annotation.Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class WorkerSleep extends org.robolectric.shadows.ShadowPausedSystemClock {
        @org.robolectric.annotation.Implementation
        protected static void sleep(long millis) {
            Looper main = Looper.getMainLooper();
            long end = System.nanoTime() + 1_000_000_000L;
            while (Looper.myLooper() != main && !shadowOf(main).isIdle() && System.nanoTime() < end) {
                Thread.onSpinWait();
            }
            org.robolectric.shadows.ShadowPausedSystemClock.sleep(millis);
        }
    }

    /** Clicks the overlay button with this text, as a driver's touch would. */
    void tap(String text) {
        android.view.WindowManager windows =
                (android.view.WindowManager) app.getSystemService(android.content.Context.WINDOW_SERVICE);
        for (android.view.View root : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(windows)).getViews()) {
            java.util.ArrayDeque<android.view.View> open = new java.util.ArrayDeque<>();
            open.add(root);
            while (!open.isEmpty()) {
                android.view.View view = open.poll();
                if (view instanceof android.widget.Button
                        && ((android.widget.Button) view).getText().toString().equals(text)) {
                    view.performClick();
                    return;
                }
                if (view instanceof android.view.ViewGroup) {
                    for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                        open.add(((android.view.ViewGroup) view).getChildAt(i));
                    }
                }
            }
        }
        throw new AssertionError("no overlay button " + text);
    }

    WakeService create() {
        // A head unit has been up for a while before anything starts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        controller = Robolectric.buildService(WakeService.class);
        controller.create();
        idle();
        return controller.get();
    }

    void send(String action, boolean testOnly) {
        controller.withIntent(new Intent(app, WakeService.class).setAction(action)
                .putExtra("testOnly", testOnly).putExtra("commands", !testOnly)).startCommand(0, 0);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for up to ten real seconds. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(3);
        }
        assertTrue(what + "; status: " + WakeService.snapshot.message, condition.getAsBoolean());
    }

    void awaitMessage(String prefix) throws InterruptedException {
        await("message " + prefix, () -> WakeService.snapshot.message.startsWith(prefix)
                || WakeService.snapshot.commandResult.startsWith(prefix));
    }

    /** Stops the service and waits for its worker to leave, as every test must before the next. */
    void close() throws InterruptedException {
        if (controller != null) controller.destroy();
        closed = true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("welt-wake-audio")) {
                while (thread.isAlive()) {
                    idle();
                    thread.join(5);
                }
            }
        }
        idle();
        ShadowAudioRecord.clearSource();
    }
}
