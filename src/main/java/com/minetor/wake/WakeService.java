/*
 * Runs a foreground Android service that keeps the microphone open at 16 kHz and feeds it to Vosk
 * recognizers, first to spot a wake phrase and then, in live commands mode, to parse Russian voice
 * commands that are dispatched to the climate, vehicle, media and system bridges. onStartCommand
 * turns intents into volatile request flags and bumps requestVersion. One worker thread in
 * runWorker polls those flags on every loop pass, opens and closes AudioRecord, switches between
 * the wake and command recognizers, and suppresses or restores the stock wake setting through
 * StockWakeBridge. Overlay callbacks, the VR_STATE receiver and main-thread posts reach the worker
 * only through volatile flags, the overlayTransitions monitor and interruptAudio. Status reaches
 * the UI as an immutable Snapshot in a static volatile field plus a STATUS broadcast limited to
 * this package.
 */
package com.minetor.wake;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * START_IF_IDLE and RESTORE_IF_IDLE are package-private forms of START and RESTORE that do nothing
 * when the service is already enabled or already has a manual or restore request pending.
 */
public final class WakeService extends Service {
    public static final String START = "com.minetor.wake.START";
    static final String START_IF_IDLE = "com.minetor.wake.START_IF_IDLE";
    public static final String STOP = "com.minetor.wake.STOP";
    public static final String MANUAL = "com.minetor.wake.MANUAL";
    public static final String RESTORE = "com.minetor.wake.RESTORE";
    static final String RESTORE_IF_IDLE = "com.minetor.wake.RESTORE_IF_IDLE";
    public static final String STATUS = "com.minetor.wake.STATUS";
    /**
     * Notification id passed to startForeground on every accepted request, so later calls replace
     * the same ongoing notification.
     */
    private static final int NOTIFICATION = 41;
    /**
     * Sample rate used for AudioRecord and every Recognizer; sample counts are turned into
     * milliseconds with it, e.g. 800 samples * 1000 / 16000 = 50 ms.
     */
    private static final int RATE = 16_000;

    /**
     * Replaced as a whole and never mutated, so readers on other threads always see one consistent
     * status; the initial value is the stopped state in test mode.
     */
    public static volatile Snapshot snapshot = new Snapshot(
            "Остановлено", "", "", true, false, "", 0, 0);

    /**
     * Main-looper handler used for the worker's exit decision and for delayed overlay dismissal,
     * so both run on the same thread as onStartCommand.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MicrophoneSignal microphone = new MicrophoneSignal();
    private SharedPreferences prefs;

    /**
     * Request flags that the main thread writes and the worker reads on its next loop pass;
     * volatile keeps them visible across the two threads.
     */
    private volatile boolean enabled;
    private volatile boolean testOnly = true;
    private volatile boolean commandsMode;
    private volatile boolean manualRequested;
    private volatile boolean restoreRequested;
    /**
     * Written only by the worker, which copies requestVersion into it at the start of every pass;
     * comparing the two later shows whether a new request arrived while that pass was running.
     */
    private int handledVersion;
    /**
     * Incremented only in onStartCommand on the main thread, once for every action that gets past
     * the idle checks.
     */
    private volatile int requestVersion;
    private volatile boolean destroyed;
    /**
     * Non-null while a worker owns the loop; cleared only in the main-thread post at worker exit,
     * so onStartCommand starts at most one worker at a time.
     */
    private Thread worker;
    private Model model;
    /**
     * The recognizer that currently receives audio, either wakeDecoder or commandDecoder; it is
     * null while capture is closed.
     */
    private Recognizer recognizer;
    private Recognizer wakeDecoder;
    private Recognizer commandDecoder;
    /**
     * Volatile because interruptAudio reads it from the main thread and from overlay callbacks
     * while the worker may be blocked in read.
     */
    private volatile AudioRecord audio;
    /**
     * Channel count of the capture that actually opened, 2 or 1; it is used to size read buffers
     * and to downmix.
     */
    private int channels;
    private StockWakeBridge bridge;
    private ClimateCommandBridge climateBridge;
    private VehicleCommandBridge vehicleBridge;
    private MediaCommandBridge mediaBridge;
    private SystemCommandBridge systemBridge;
    private CuePlayer cues;
    private CuePlayer.Playback listeningCue;
    private AssistantOverlay overlay;
    private VendorState vendor;
    /**
     * Worker-only flag, set after bridge.suppress succeeds and cleared after a restore or a
     * restart; while it is false a live session suppresses the stock wake again before decoding.
     */
    private boolean stockSuppressed;
    private volatile boolean russianInputsReady;
    /**
     * Timing fields below are SystemClock.elapsedRealtime milliseconds; a zero means unset, and
     * for clearSince it means the clear period has not started.
     */
    private long cooldownUntil;
    private long clearSince;
    private long lastDetection;
    private long commandStartedAt;
    private long commandDeadline;
    private long commandPromptGraceUntil;
    private long nextStateRead;
    private long nextMicReport;
    /**
     * True while recognized finals are read as commands instead of wake phrases; it is cleared by
     * every cancel, timeout, finish, help, manual and restore path.
     */
    private volatile boolean commandWindow;
    private volatile boolean cancelCommandRequested;
    private volatile boolean helpRequested;
    private volatile boolean vrBroadcastActive;
    private volatile boolean vrProviderBusySeen;
    /**
     * Zero means no pending hardware button request; otherwise it holds the press time set by
     * requestCarVoiceCommand, which the worker consumes once.
     */
    private volatile long carVoiceRequestedAt;
    /**
     * Set by interruptAudio so that the negative read it causes is treated as a reopen, not as a
     * microphone failure.
     */
    private volatile boolean captureInterrupted;

    /**
     * Status fields owned by the worker and copied into every Snapshot by publish.
     */
    private String heard = "";
    private String message = "Подготовка";
    private String gate = "";
    private String commandResult = "";
    private int level;
    private int detections;

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved flags enabled, testOnly, commands and mic_boost live in this private preference
        // file.
        prefs = getSharedPreferences("wake", MODE_PRIVATE);
        // The stock wake bridge is bound at creation so it can be connected by the time the first
        // suppress or restore needs it.
        bridge = new StockWakeBridge(this);
        bridge.bind();
        climateBridge = new ClimateCommandBridge(this);
        vehicleBridge = new VehicleCommandBridge(this);
        mediaBridge = new MediaCommandBridge(this);
        systemBridge = new SystemCommandBridge(this);
        cues = new CuePlayer(this);
        // The first callback cancels and the second asks for help; each sets its flag under the
        // overlay monitor and then calls interruptAudio outside the lock, so a read that is
        // blocked returns and the worker sees the flag quickly.
        overlay = new AssistantOverlay(this, () -> {
            synchronized (overlayTransitions) {
                cancelCommandRequested = true;
                hideOverlay();
            }
            interruptAudio();
        }, () -> {
            synchronized (overlayTransitions) {
                helpRequested = true;
                overlayEpoch.incrementAndGet();
            }
            interruptAudio();
        });
        // State 0 or 1 broadcasts on this action mark the stock assistant busy or free; the
        // receiver is unregistered in onDestroy.
        registerReceiver(stockReceiver, new IntentFilter("com.yftech.action.VR_STATE"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as STOP, so a restart without an intent ends the service.
        String action = intent == null ? STOP : intent.getAction();
        if (START_IF_IDLE.equals(action)) {
            // A conditional start is dropped when the service is already active, has a request
            // pending, or the saved enabled flag is false; a missing flag counts as true.
            if (enabled || manualRequested || restoreRequested
                    || !prefs.getBoolean("enabled", true)) return START_NOT_STICKY;
            action = START;
        }
        if (RESTORE_IF_IDLE.equals(action)) {
            if (enabled || manualRequested || restoreRequested) return START_NOT_STICKY;
            action = RESTORE;
        } else if (RESTORE.equals(action)) {
            // An explicit restore clears the saved enabled flag before the
            // request version is bumped.
            prefs.edit().putBoolean("enabled", false).apply();
        }
        // The bump lets a worker that is stopping notice, in its main-thread post, that a newer
        // request arrived and that it should restart instead of stopping.
        requestVersion++;
        if (STOP.equals(action)) {
            prefs.edit().putBoolean("enabled", false).apply();
            // stopSelf leads to onDestroy, which sets destroyed and interrupts capture so the
            // worker leaves its loop.
            stopSelf();
            return START_NOT_STICKY;
        } else if (RESTORE.equals(action)) {
            // Clearing enabled makes the worker break after it handles the restore.
            enabled = false;
            restoreRequested = true;
            hideOverlay();
        } else if (MANUAL.equals(action)) {
            manualRequested = true;
            hideOverlay();
        } else if (START.equals(action)) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without microphone permission the start is ignored; the service stops only if it
                // was not already running enabled.
                if (!enabled) stopSelf();
                return START_NOT_STICKY;
            }
            enabled = true;
            restoreRequested = false;
            // testOnly defaults to true when the extra is missing, and commands mode falls back to
            // the saved value.
            testOnly = intent.getBooleanExtra("testOnly", true);
            commandsMode = intent.getBooleanExtra("commands",
                    prefs.getBoolean("commands", false));
            // Inputs are reported ready again only after the worker has suppressed the stock wake
            // and has a command decoder for the new mode.
            russianInputsReady = false;
            if (testOnly || !commandsMode) hideOverlay();
            prefs.edit().putBoolean("enabled", true)
                    .putBoolean("testOnly", testOnly)
                    .putBoolean("commands", commandsMode).apply();
            // The climate and vehicle bridges are bound only for live command mode; the finally
            // block of runWorker closes them.
            if (commandsMode && !testOnly) {
                climateBridge.bind();
                vehicleBridge.bind();
            }
        } else {
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION, notification("Подготовка пробуждения"));
        // A worker that is already running picks up the changed flags on its next pass, so a
        // second one is not started.
        if (worker == null) startWorker();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        // Both values printed by dumpsys are false unless the service is enabled, in live command
        // mode and not destroyed.
        boolean russianMode = enabled && commandsMode && !testOnly && !destroyed;
        writer.println("WELT_WAKE_RUSSIAN_MODE=" + russianMode);
        writer.println("WELT_WAKE_INPUTS_READY="
                + (russianMode && russianInputsReady));
    }

    private void startWorker() {
        worker = new Thread(() -> {
            // WORKER_LOCK is static, so a worker started by a later service instance waits until
            // any earlier runWorker has returned, and two loops never drive the microphone and
            // recognizers at once.
            synchronized (WORKER_LOCK) {
                runWorker();
            }
        }, "welt-wake-audio");
        worker.start();
    }

    /**
     * Each pass consumes overlay requests, handles restore and manual requests, checks permission
     * and vendor state, and then either listens (every path in that branch ends in continue or
     * break) or falls through to the paused tail. Any throwable ends the loop in the catch, and
     * finally releases audio, recognizers and model and decides on the main thread whether to stop
     * or restart.
     */
    private void runWorker() {
        CarVoiceButton carButton = new CarVoiceButton(this, this::requestCarVoiceCommand);
        try {
            while (!destroyed) {
                // Recorded before the flags are read, so any request that arrives later in this
                // pass makes requestVersion differ from it.
                handledVersion = requestVersion;
                // Take and clear the overlay requests atomically.
                boolean localCancel;
                boolean localHelp;
                synchronized (overlayTransitions) {
                    localCancel = cancelCommandRequested;
                    localHelp = helpRequested;
                    cancelCommandRequested = false;
                    helpRequested = false;
                }
                if (localCancel) {
                    commandWindow = false;
                    closeCapture();
                    hideOverlay();
                    commandResult = "Отменено";
                    publish(commandResult, true);
                    // The 400 ms cooldown together with the cleared clearSince means capture
                    // reopens only after the full 1500 ms clear period.
                    cooldownUntil = SystemClock.elapsedRealtime() + 400;
                    clearSince = 0;
                }
                // A cancel in the same pass wins over help.
                if (localHelp && !localCancel) {
                    if (enabled && commandsMode && !testOnly) showCommandHelp();
                    else hideOverlay();
                }
                if (restoreRequested) {
                    restoreRequested = false;
                    commandWindow = false;
                    closeCapture();
                    // Success when no restore is needed, or when the bridge connects within
                    // awaitBridge and restore succeeds; the loop always breaks afterwards so
                    // finally decides what happens next.
                    boolean ok = !bridge.needsRestore()
                            || awaitBridge() && bridge.restore();
                    publish(ok ? "Исходное пробуждение восстановлено"
                            : bridge.restoreDeferred()
                            ? "Восстановление отложено до включения штатного голосового пакета"
                            : "Не удалось восстановить настройку", true);
                    break;
                }
                if (manualRequested) {
                    manualRequested = false;
                    commandWindow = false;
                    closeCapture();
                    // A manual request launches the stock assistant once; the loop keeps listening
                    // only if the service is still enabled.
                    launchStock();
                    if (!enabled) break;
                }
                if (!enabled) break;
                // A newer START may have switched to test mode or turned commands off while a
                // window was open.
                if (commandWindow && (!commandsMode || testOnly)) {
                    commandWindow = false;
                    closeCapture();
                    hideOverlay();
                }

                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Thrown when permission is revoked at run time; the catch publishes it and
                    // disables the service.
                    throw new IllegalStateException("Нет доступа к микрофону");
                }
                refreshVendor();
                if (!testOnly && commandsMode) carButton.refresh();
                // Test mode needs the stock wake restored first unless the bridge has deferred the
                // restore; if restoring fails the worker stops with an error.
                if (testOnly && bridge.needsRestore() && !bridge.restoreDeferred()) {
                    closeCapture();
                    if (!awaitBridge() || !bridge.restore()) {
                        throw new IllegalStateException("Не восстановлено штатное пробуждение");
                    }
                    stockSuppressed = false;
                }
                long now = SystemClock.elapsedRealtime();
                // The 12 s deadline is set by beginCommandWindow and restarted when the listening
                // cue starts and again when it ends.
                if (commandWindow && now >= commandDeadline) {
                    finishCommand(unrecognizedCommand(), "timeout");
                    continue;
                }

                boolean stateBlocked = vendor != null && !vendor.permitted;
                // The vendor state is treated as unconfirmed when it is missing or its reason
                // starts with that prefix; test mode listens anyway in that case.
                boolean providerCheckOnly = vendor == null
                        || vendor.reason.startsWith("Нет подтверждённых");
                // The busy flag from the broadcast is cleared only after the vendor state has
                // shown the voice provider busy and then permitted again, e.g. broadcast 0, then
                // voiceActive, then permitted.
                if (vrBroadcastActive && vendor != null && vendor.voiceActive) {
                    vrProviderBusySeen = true;
                }
                if (vrBroadcastActive && vrProviderBusySeen
                        && vendor != null && vendor.permitted) {
                    vrBroadcastActive = false;
                }
                // The command window keeps capturing through a vendor state that reports only TTS,
                // as long as it lasts while the listening cue plays or during the 1200 ms grace
                // after the cue.
                boolean offlinePrompt = commandWindow && vendor != null
                        && vendor.ttsOnly
                        && (listeningCue != null
                        || now < commandPromptGraceUntil);
                if (!vrBroadcastActive
                        && (!stateBlocked || testOnly && providerCheckOnly || offlinePrompt)) {
                    long requestedAt = carVoiceRequestedAt;
                    // A button press is honoured within 1800 ms, e.g. pressed at 10000 and seen at
                    // 11000 opens a window, while a press seen at 12000 is only cleared.
                    if (requestedAt != 0) {
                        carVoiceRequestedAt = 0;
                        if (commandsMode && !testOnly && !commandWindow
                                && now - requestedAt < 1800) {
                            lastDetection = now;
                            beginCommandWindow();
                            continue;
                        }
                    }
                    if (clearSince == 0) clearSince = now;
                    // Capture stays closed until the cooldown has passed and 1500 ms have gone by
                    // since clearSince, e.g. cleared at 5000 with a cooldown until 5400 reopens at
                    // 6500.
                    if (now < cooldownUntil || now - clearSince < 1500) {
                        closeCapture();
                        // The last command result is shown while the cooldown is still running;
                        // otherwise test mode shows the confirmation for 3 s after a detection and
                        // then the pause text.
                        publish(commandResult.isEmpty() || now >= cooldownUntil
                                        ? testOnly && now - lastDetection < 3000
                                        ? "Фраза «Эй Вельт» подтверждена" : "Пауза перед следующей командой"
                                        : commandResult,
                                false);
                        sleep(100);
                        continue;
                    }
                    if (model == null) {
                        publish("Подготовка русской модели…", true);
                        // The native library directory is set as the JNA boot path before the Vosk
                        // Model is built.
                        System.setProperty("jna.boot.library.path",
                                getApplicationInfo().nativeLibraryDir);
                        File modelDirectory = ModelFiles.prepare(this);
                        // Preparing the model can take a long time, so the worker rechecks
                        // destroyed, and the continue runs every flag check again before capture
                        // opens.
                        if (destroyed) break;
                        model = new Model(modelDirectory.getAbsolutePath());
                        nextStateRead = 0;
                        clearSince = 0;
                        continue;
                    }
                    // Built once per worker from the command grammar and closed in finally;
                    // beginCommandWindow does nothing until it exists.
                    if (commandsMode && !testOnly && commandDecoder == null) {
                        long started = SystemClock.elapsedRealtime();
                        commandDecoder = new Recognizer(model, RATE, VoiceCommand.GRAMMAR);
                        commandDecoder.setWords(true);
                        Log.i("WeltReady", "Command recognizer prepared in "
                                + (SystemClock.elapsedRealtime() - started) + " ms");
                    }
                    if (audio == null) {
                        // A fresh state read just before opening decides whether capture may
                        // start; while blocked the loop retries on the next pass.
                        vendor = VendorState.read(this);
                        nextStateRead = SystemClock.elapsedRealtime() + 300;
                        boolean checkOnly = vendor.reason.startsWith("Нет подтверждённых");
                        if (vrBroadcastActive
                                || !vendor.permitted && !(testOnly && checkOnly)) {
                            continue;
                        }
                        openCapture();
                    }

                    AudioRecord source = audio;
                    // Shorter reads in the command window, 800 frames = 50 ms instead of 1600
                    // frames = 100 ms, make partials and timeouts react faster; the buffer holds
                    // interleaved samples for every channel.
                    int frames = commandWindow ? 800 : 1_600;
                    short[] stereo = new short[frames * channels];
                    // The read blocks until data arrives; interruptAudio stops the source so that
                    // it returns early.
                    int read = source.read(stereo, 0, stereo.length);
                    if (destroyed) break;
                    // A pending button press drops this buffer; the next pass opens the command
                    // window.
                    if (carVoiceRequestedAt != 0) continue;
                    // Overlay controls may have stopped the source while it was
                    // blocked; discard the stopped buffer instead of decoding it.
                    if (cancelCommandRequested || helpRequested) {
                        closeCapture();
                        continue;
                    }
                    if (read < 0) {
                        // A negative read is expected after interruptAudio or while the stock
                        // assistant is busy, so capture is reopened after 100 ms instead of
                        // failing.
                        if (captureInterrupted || vrBroadcastActive) {
                            captureInterrupted = false;
                            closeCapture();
                            sleep(100);
                            continue;
                        }
                        throw new IllegalStateException("Ошибка микрофона: " + read);
                    }
                    if (read == 0) {
                        sleep(20);
                        continue;
                    }

                    // Downmix target sized from the samples actually read, e.g. 3200 stereo
                    // samples give 1600 mono; the process result becomes the published level.
                    short[] mono = new short[read / channels];
                    level = microphone.process(stereo, channels, mono,
                            prefs.getBoolean("mic_boost", false));
                    now = SystemClock.elapsedRealtime();
                    // In test mode the per-channel microphone statistics are logged at most once
                    // per second.
                    if (testOnly && now >= nextMicReport) {
                        nextMicReport = now + 1_000;
                        Log.i("WeltMic", "channels=" + channels
                                + " leftRms=" + microphone.leftRms
                                + " rightRms=" + microphone.rightRms
                                + " monoRms=" + microphone.monoRms
                                + " peak=" + microphone.inputPeak
                                + " gain=" + microphone.appliedGain);
                    }

                    // In live mode the stock wake is suppressed before any decoding, and again
                    // whenever the bridge reports a package policy change.
                    if (!testOnly && (!stockSuppressed
                            || bridge.packagePolicyChanged())) {
                        // True when the stock wake had been suppressed and settings are required,
                        // which means the policy changed during the session, so any command in
                        // progress is abandoned.
                        boolean policyChanged = stockSuppressed && !bridge.settingsOptional();
                        if (policyChanged) {
                            commandWindow = false;
                            closeCapture();
                            hideOverlay();
                            commandResult = "Команда отменена: изменилось состояние штатного голосового пакета";
                            publish(commandResult, true);
                        }
                        if (!awaitBridge()) {
                            throw new IllegalStateException(bridge.unavailableReason());
                        }
                        if (!bridge.suppress()) {
                            throw new IllegalStateException("Китайское пробуждение не отключено");
                        }
                        stockSuppressed = true;
                        // After a policy change, start over with a fresh loop iteration.
                        if (policyChanged) continue;
                    }
                    // Inputs are ready only once the stock wake is suppressed, the
                    // command recognizer exists and the button is registered.
                    russianInputsReady = !testOnly && commandsMode
                            && stockSuppressed && commandDecoder != null
                            && carButton.isRegistered();

                    // The first buffer after a window opens rechecks the vendor state and then
                    // starts the prompt; that buffer is dropped if a cue is now playing.
                    if (commandWindow && waitingForCommandAudio) {
                        vendor = VendorState.read(this);
                        if (!vendor.permitted || commandCancelled()) {
                            nextStateRead = 0;
                            continue;
                        }
                        startReadyPrompt();
                        if (listeningCue != null) continue;
                    }
                    // While the cue plays, audio is collected in promptTail instead of being
                    // decoded; when it ends, the result of takeWith replaces mono and goes to the
                    // recognizer, and both deadlines restart from the end of the cue.
                    if (listeningCue != null) {
                        if (listeningCue.playing()) {
                            samplesDuringCue += mono.length;
                            promptTail.append(mono, mono.length);
                            continue;
                        }
                        mono = promptTail.takeWith(mono);
                        now = SystemClock.elapsedRealtime();
                        Log.i("WeltReady", "Prompt ended, passing "
                                + (mono.length * 1_000 / RATE)
                                + " ms of continuous microphone audio, captured during cue "
                                + (samplesDuringCue * 1_000 / RATE)
                                + " ms, cue elapsed " + (now - cueStartedAt) + " ms");
                        listeningCue.close();
                        listeningCue = null;
                        commandPromptGraceUntil = now + 1_200;
                        commandDeadline = now + 12_000;
                    }
                    // acceptWaveForm returns true once an utterance is final; otherwise the
                    // partial JSON supplies the live text under the key partial.
                    if (recognizer.acceptWaveForm(mono, mono.length)) {
                        processFinal(recognizer.getResult());
                    } else {
                        heard = new JSONObject(recognizer.getPartialResult()).optString("partial", "");
                    }
                    // The overlay is redrawn only when the partial text changes, and not before
                    // the prompt has started.
                    if (commandWindow && !waitingForCommandAudio && !overlayHeard.equals(heard)) {
                        overlayHeard = heard;
                        showOverlayListening(heard, false);
                    }
                    gate = vendor == null ? "Состояние ГУ не прочитано" : vendor.reason;
                    // Not forced, so publish throttles these repeated listening messages to one
                    // every 350 ms.
                    if (audio != null && !waitingForCommandAudio) {
                        publish(commandWindow ? "Слушаю команду"
                                        : testOnly ? "Слушаю «Эй Вельт» · проверка"
                                        : "Слушаю «Эй Вельт»",
                                false);
                    }
                    continue;
                }
                // The paused tail runs when the head unit is blocked or the stock assistant is
                // busy: it aborts any command, drops a pending button press and resets clearSince
                // so that unblocking waits a fresh 1500 ms.
                if (commandWindow) {
                    commandWindow = false;
                    commandResult = "Команда отменена: ГУ занято";
                }
                carVoiceRequestedAt = 0;
                hideOverlay();
                clearSince = 0;
                closeCapture();
                gate = vendor == null ? "Нет состояния ГУ" : vendor.reason;
                if (vrBroadcastActive) gate = "Штатный помощник занят";
                publish("Пауза: " + gate, false);
                sleep(150);
            }
        } catch (Throwable error) {
            Log.e("WeltWake", "Wake initialization/recording failed", error);
            Throwable cause = error;
            // Follows at most five causes so the published text names the root error.
            for (int i = 0; i < 5 && cause.getCause() != null; i++) {
                cause = cause.getCause();
            }
            publish("Не запущено: " + cause.getClass().getSimpleName() + ": "
                    + cause.getMessage(), true);
            // The service is disabled only when no request arrived during the failed pass, so a
            // START sent meanwhile still restarts the worker.
            if (!destroyed && handledVersion == requestVersion) enabled = false;
        } finally {
            // Resources are released in dependency order; the recognizers are closed before the
            // Model they were built from.
            carButton.close();
            hideOverlay();
            try {
                closeCapture();
            } catch (Throwable ignored) {
            }
            try {
                if (commandDecoder != null) commandDecoder.close();
            } catch (Throwable ignored) {
            }
            try {
                if (wakeDecoder != null) wakeDecoder.close();
            } catch (Throwable ignored) {
            }
            commandDecoder = null;
            wakeDecoder = null;
            try {
                if (model != null) model.close();
            } catch (Throwable ignored) {
            }
            model = null;
            try {
                climateBridge.close();
            } catch (RuntimeException ignored) {
            }
            try {
                vehicleBridge.close();
            } catch (RuntimeException ignored) {
            }
            // The worker tries a restore on every exit; if it cannot, a message tells the user to
            // restore by hand.
            try {
                if (bridge.restoreDeferred()) {
                    publish("Восстановление отложено до включения штатного голосового пакета", true);
                } else if (bridge.needsRestore()
                        && (!awaitBridge() || !bridge.restore())) {
                    publish("Остановлено. Нажмите «Восстановить штатное пробуждение»", true);
                }
            } catch (Exception ignored) {
                publish("Нужно восстановить штатное пробуждение", true);
            }
            // The try/finally makes the main-thread exit decision run even when bridge.close
            // throws.
            try {
                bridge.close();
            } finally {
                int version = handledVersion;
                main.post(() -> {
                    worker = null;
                    // The service stops when it is destroyed, when no request came after the last
                    // pass, or when nothing is pending. E.g. a RESTORE handled at version 5
                    // followed by a START at version 6 restarts the worker.
                    if (destroyed || requestVersion == version
                            || !(enabled || manualRequested || restoreRequested)) {
                        if (!keepStoppedMessage()) {
                            snapshot = new Snapshot("Остановлено", heard, "",
                                    testOnly, commandsMode, commandResult, 0, detections);
                            sendBroadcast(new Intent(STATUS).setPackage(getPackageName()));
                        }
                        stopForeground(true);
                        stopSelf();
                    } else {
                        // A newer MANUAL, RESTORE or START request arrived while
                        // this worker was stopping; restart with fresh bridges.
                        stockSuppressed = false;
                        clearSince = 0;
                        nextStateRead = 0;
                        // The old bridges were closed in finally, so a restart builds and binds
                        // new ones.
                        bridge = new StockWakeBridge(this);
                        bridge.bind();
                        climateBridge = new ClimateCommandBridge(this);
                        vehicleBridge = new VehicleCommandBridge(this);
                        if (commandsMode && !testOnly) {
                            climateBridge.bind();
                            vehicleBridge.bind();
                        }
                        startWorker();
                    }
                });
            }
        }
    }

    private void requestCarVoiceCommand() {
        // Only a live command session that is idle, with no window open and no pending request,
        // accepts a button press.
        if (destroyed || !enabled || testOnly || !commandsMode || commandWindow
                || vrBroadcastActive || manualRequested || restoreRequested) return;
        // The worker picks up this timestamp and opens the command window.
        if (!russianButtonRoute(this)) return;
        // Capture must already be open, because the worker reads the timestamp only inside its
        // read path.
        if (audio == null) return;
        carVoiceRequestedAt = SystemClock.elapsedRealtime();
    }

    // Button commands take the Russian route only when the stock speech client
    // service is not installed.
    static boolean russianButtonRoute(Context context) {
        try {
            return context.getPackageManager()
                    .resolveService(new Intent().setComponent(STOCK_SPEECH_CLIENT), 0) == null;
        } catch (RuntimeException ignored) {
            // A lookup failure counts as the stock route, so the button is not taken over.
            return false;
        }
    }

    /**
     * Needs the model to be loaded. It tries stereo first and then mono, and fills channels,
     * recognizer and audio only after recording has really started. Runtime failures skip to the
     * next layout, other throwables release the candidate and propagate, and an
     * IllegalStateException is thrown when neither layout works.
     */
    private void openCapture() throws Exception {
        for (int candidateChannels : new int[] {2, 1}) {
            int config = candidateChannels == 2
                    ? AudioFormat.CHANNEL_IN_STEREO
                    : AudioFormat.CHANNEL_IN_MONO;
            int minimum = AudioRecord.getMinBufferSize(RATE, config,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) continue;
            AudioRecord candidate = null;
            try {
                candidate = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        RATE, config, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum * 2, candidateChannels * RATE * 2));
                if (candidate.getState() != AudioRecord.STATE_INITIALIZED) {
                    try {
                        candidate.release();
                    } catch (RuntimeException ignored) {
                    }
                    continue;
                }
                if (wakeDecoder == null) {
                    // The grammar also holds similar-sounding and unrelated phrases plus [unk], so
                    // a final text may differ from the wake phrase; WakePhrase.candidate makes the
                    // final decision.
                    wakeDecoder = new Recognizer(model, RATE, WakePhrase.GRAMMAR);
                    wakeDecoder.setWords(true);
                }
                Recognizer selected = commandWindow ? commandDecoder : wakeDecoder;
                // The recognizer is reset before recording starts, so no partial state from an
                // earlier capture is carried over.
                selected.reset();
                candidate.startRecording();
                if (candidate.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    try {
                        candidate.release();
                    } catch (RuntimeException ignored) {
                    }
                    continue;
                }
                channels = candidateChannels;
                recognizer = selected;
                audio = candidate;
                captureInterrupted = false;
                return;
            } catch (RuntimeException error) {
                if (candidate != null) {
                    try {
                        candidate.release();
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (Throwable error) {
                if (candidate != null) {
                    try {
                        candidate.release();
                    } catch (RuntimeException ignored) {
                    }
                }
                throw error;
            }
        }
        // Reached only when neither stereo nor mono could be created and started.
        throw new IllegalStateException("Микрофон 16 кГц недоступен; "
                + "проверьте совместный доступ со штатной службой");
    }

    private void closeCapture() {
        // Runs on the worker only. audio is cleared before stop so that interruptAudio on another
        // thread no longer reaches this source, and the cue and prompt state are reset so a
        // reopened capture starts clean.
        russianInputsReady = false;
        AudioRecord source = audio;
        audio = null;
        if (listeningCue != null) {
            listeningCue.close();
            listeningCue = null;
        }
        commandPromptGraceUntil = 0;
        waitingForCommandAudio = false;
        promptTail.clear();
        if (source != null) {
            try {
                source.stop();
            } catch (RuntimeException ignored) {
            }
            source.release();
        }
        recognizer = null;
        level = 0;
    }

    // Stops the current recording so a blocked read returns; only the worker
    // releases or reopens AudioRecord.
    private void interruptAudio() {
        russianInputsReady = false;
        // Tells the worker that the negative read this stop causes was requested.
        captureInterrupted = true;
        AudioRecord source = audio;
        if (source != null) {
            try {
                source.stop();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void processFinal(String finalResult) throws Exception {
        // A Vosk final result carries text and an optional result array of words with conf, start
        // and end; missing numbers become NaN.
        JSONObject json = new JSONObject(finalResult);
        heard = json.optString("text", "");
        JSONArray array = json.optJSONArray("result");
        if (commandWindow) {
            // A cancel or help that arrived during decoding takes priority; the worker handles it
            // on its next pass.
            if (cancelCommandRequested || helpRequested) return;
            if (SystemClock.elapsedRealtime() > commandDeadline) {
                finishCommand(unrecognizedCommand(), "timeout");
                return;
            }
            lastCommandHeard = heard;
            Log.i("WeltCommand", "Command final: " + finalResult);
            VoiceCommand.Word[] words = new VoiceCommand.Word[array == null ? 0 : array.length()];
            for (int i = 0; i < words.length; i++) {
                JSONObject item = array.getJSONObject(i);
                words[i] = new VoiceCommand.Word(item.optString("word"),
                        item.optDouble("conf", Double.NaN),
                        item.optDouble("start", Double.NaN),
                        item.optDouble("end", Double.NaN));
            }
            VoiceCommand.Command parsed = VoiceCommand.parse(heard, words);
            // CANCEL ends the window as cancelled, HELP shows help, and NONE leaves the window
            // open so that listening goes on until the deadline.
            if (parsed.kind == VoiceCommand.CANCEL) {
                finishCommand("Отменено", "cancelled");
                return;
            }
            if (parsed.kind == VoiceCommand.HELP) {
                showCommandHelp();
                return;
            }
            if (parsed.kind == VoiceCommand.NONE) return;

            // Capture closes before the car action runs, so the blocking bridge call does not hold
            // the microphone.
            commandWindow = false;
            closeCapture();
            // The condition is true once anything happens that should abort the command, and it is
            // passed to every bridge call.
            ClimateCommandBridge.Cancelled carCancelled = () -> destroyed
                    || !enabled || testOnly || !commandsMode
                    || vrBroadcastActive || manualRequested || restoreRequested
                    || cancelCommandRequested || helpRequested;
            if (parsed.kind == VoiceCommand.COMFORT) {
                // Integer halving of the half-degree value, e.g. 50 is shown as 25 °C; a result of
                // exactly 50 plays comfort_warm, any other success plays comfort_cool.
                String pendingMessage = "Устанавливаю "
                        + parsed.temperatureHalfDegrees / 2
                        + " °C и вентилятор " + parsed.fanSpeed + "…";
                publish(pendingMessage, true);
                showOverlayStatus(pendingMessage);
                ClimateCommandBridge.Result result = climateBridge.setComfort(
                        parsed.temperatureHalfDegrees, parsed.fanSpeed, parsed.target,
                        carCancelled);
                // If a cancel or help arrived during the call, the worker's handling owns the
                // status and overlay, so nothing is finished here.
                if (destroyed || cancelCommandRequested || helpRequested) return;
                finishCommand(result.message, result.success
                        ? parsed.temperatureHalfDegrees == 50
                        ? "comfort_warm" : "comfort_cool" : "failed");
            } else if (parsed.kind == VoiceCommand.TEMPERATURE) {
                // The half-degree value is shown with a ,5 suffix when odd, e.g. 45 becomes 22,5
                // °C with cue temperature_45.
                String pendingMessage = "Устанавливаю "
                        + (parsed.temperatureHalfDegrees / 2)
                        + ((parsed.temperatureHalfDegrees & 1) != 0 ? ",5" : "")
                        + " °C…";
                publish(pendingMessage, true);
                showOverlayStatus(pendingMessage);
                ClimateCommandBridge.Result result = climateBridge.setTemperature(
                        parsed.temperatureHalfDegrees, parsed.target, carCancelled);
                if (destroyed || cancelCommandRequested || helpRequested) return;
                finishCommand(result.message, result.success
                        ? "temperature_" + parsed.temperatureHalfDegrees : "failed");
            } else {
                String pendingMessage = parsed.kind == VoiceCommand.CLIMATE_STATUS
                        ? "Проверяю состояние…" : "Выполняю команду…";
                publish(pendingMessage, true);
                showOverlayStatus(pendingMessage);
                VehicleCommandBridge.Result result;
                switch (parsed.kind) {
                    case VoiceCommand.FAN, VoiceCommand.HEATING, VoiceCommand.AIR_SOURCE,
                            VoiceCommand.CLIMATE_STATUS, VoiceCommand.CLIMATE_POWER -> result =
                            vehicleBridge.climateSetting(parsed, carCancelled);
                    case VoiceCommand.MEDIA_SOURCE, VoiceCommand.BLUETOOTH,
                            VoiceCommand.PAUSE_MEDIA -> result =
                            mediaBridge.execute(parsed, carCancelled);
                    case VoiceCommand.DVR -> result = systemBridge.execute(parsed, carCancelled);
                    // The overlay is hidden before this launcher action, but not before HANDLES.
                    case VoiceCommand.SCREENSAVER -> {
                        hideOverlay();
                        result = vehicleBridge.executeLauncherAction(parsed, carCancelled);
                    }
                    case VoiceCommand.HANDLES ->
                            result = vehicleBridge.executeLauncherAction(parsed, carCancelled);
                    case VoiceCommand.CHILD_LOCK -> result = new VehicleCommandBridge.Result(false,
                            "Поддержка детского замка на этом ГУ не подтверждена", "unsupported");
                    case VoiceCommand.SEAT_HEAT ->
                            result = vehicleBridge.seatHeating(parsed, carCancelled);
                    default -> result = vehicleBridge.execute(parsed, carCancelled);
                }
                if (destroyed || cancelCommandRequested || helpRequested) return;
                // A cue of screensaver_opening leaves the overlay as it is instead of showing the
                // result.
                finishCommand(result.message, result.cue,
                        !"screensaver_opening".equals(result.cue));
            }
            return;
        }
        WakePhrase.Word[] words = new WakePhrase.Word[array == null ? 0 : array.length()];
        for (int i = 0; i < words.length; i++) {
            JSONObject item = array.getJSONObject(i);
            words[i] = new WakePhrase.Word(item.optString("word"),
                    item.optDouble("conf", Double.NaN),
                    item.optDouble("start", Double.NaN),
                    item.optDouble("end", Double.NaN));
        }
        long now = SystemClock.elapsedRealtime();
        // Detections less than 4 s apart are ignored, so one utterance that yields several finals
        // counts only once.
        if (WakePhrase.candidate(heard, words) && now - lastDetection >= 4_000) {
            lastDetection = now;
            detections++;
            if (!testOnly && commandsMode) {
                // In live command mode the open capture is kept and only the recognizer is
                // switched, so there is no reopen delay before the command.
                beginCommandWindow();
                return;
            }
            closeCapture();
            // Other modes close capture and wait 3 s in test mode or 5 s otherwise before
            // listening again.
            cooldownUntil = now + (testOnly ? 3_000 : 5_000);
            clearSince = 0;
            if (testOnly) publish("Фраза «Эй Вельт» подтверждена", true);
            else launchStock();
        }
    }

    /**
     * Opens the window only when the vendor permits and the stock assistant is free, and does
     * nothing silently while the command decoder is missing.
     */
    private void beginCommandWindow() {
        vendor = VendorState.read(this);
        if (!vendor.permitted || vrBroadcastActive) {
            publish("Команда недоступна: " + vendor.reason, true);
            return;
        }
        if (commandDecoder == null) return;
        commandResult = "";
        lastCommandHeard = "";
        heard = "";
        overlayHeard = "";
        commandDecoder.reset();
        recognizer = commandDecoder;
        commandWindow = true;
        waitingForCommandAudio = true;
        commandStartedAt = SystemClock.elapsedRealtime();
        commandDeadline = commandStartedAt + 12_000;
        commandPromptGraceUntil = 0;
        cooldownUntil = 0;
        // Backdating by 1500 ms makes the clear-period check pass at once, e.g. start 20000 gives
        // clearSince 18500 and a deadline of 32000.
        clearSince = commandStartedAt - 1_500;
        nextStateRead = 0;
    }

    /**
     * Used as the stop condition of the listening cue and before the prompt starts.
     */
    private boolean commandCancelled() {
        return destroyed || !enabled || testOnly || !commandsMode
                || manualRequested || restoreRequested || cancelCommandRequested
                || helpRequested || vrBroadcastActive;
    }

    private void startReadyPrompt() {
        // Called on the first buffer that arrives after the window opens; if the cue does not
        // start, listeningCue stays null and audio goes straight to the recognizer.
        waitingForCommandAudio = false;
        long microphoneReady = SystemClock.elapsedRealtime();
        Log.i("WeltReady", "Command microphone delivered PCM after "
                + (microphoneReady - commandStartedAt) + " ms");
        publish("Слушаю команду", true);
        showOverlayListening("", true);
        listeningCue = cues.start("listening", this::commandCancelled);
        cueStartedAt = SystemClock.elapsedRealtime();
        samplesDuringCue = 0;
        commandDeadline = cueStartedAt + 12_000;
        Log.i("WeltReady", "Listening cue " + (listeningCue == null
                ? "unavailable" : "started")
                + " after microphone ready, preparation "
                + (cueStartedAt - microphoneReady) + " ms");
    }

    private void finishCommand(String message, String cue) {
        finishCommand(message, cue, true);
    }

    private void finishCommand(String message, String cue, boolean dismissOverlay) {
        // Ends any window: it closes capture, publishes the result, plays the cue only if the
        // vendor permits it, and arms a 3 s overlay dismissal that a newer overlay state cancels.
        commandWindow = false;
        closeCapture();
        commandResult = message;
        publish(message, true);
        if (dismissOverlay) showOverlayStatus(message);
        VendorState stateForCue = VendorState.read(this);
        if (!destroyed && stateForCue.permitted && !vrBroadcastActive) {
            cues.play(cue, () -> destroyed || !enabled || cancelCommandRequested
                    || helpRequested || vrBroadcastActive);
        }
        long now = SystemClock.elapsedRealtime();
        vendor = VendorState.read(this);
        nextStateRead = 0;
        cooldownUntil = now + 600;
        // With a 600 ms cooldown and clearSince backdated, listening resumes after 600 ms; when
        // blocked, clearSince is zero and the full 1500 ms wait applies.
        clearSince = vendor.permitted && !vrBroadcastActive ? now - 1_500 : 0;
        dismissOverlayLater(3_000);
    }

    private void showCommandHelp() {
        commandWindow = false;
        closeCapture();
        commandResult = "Справка: доступные русские команды";
        publish(commandResult, true);
        // The epoch bump cancels any pending dismissal, so help stays visible; a cancel that is
        // pending wins and help is not shown.
        synchronized (overlayTransitions) {
            overlayEpoch.incrementAndGet();
            if (!destroyed && !cancelCommandRequested) overlay.showHelp();
        }
        cooldownUntil = SystemClock.elapsedRealtime() + 400;
        nextStateRead = 0;
        clearSince = 0;
    }

    private void showOverlayStatus(String status) {
        // Suppressed while a cancel or help is pending; the epoch bump stops older delayed
        // dismissals from hiding this status.
        synchronized (overlayTransitions) {
            if (destroyed || cancelCommandRequested || helpRequested) return;
            overlayEpoch.incrementAndGet();
            if (overlay != null) overlay.showStatus(status);
        }
    }

    private void showOverlayListening(String text, boolean clear) {
        synchronized (overlayTransitions) {
            if (destroyed || cancelCommandRequested || helpRequested) return;
            // Only a cleared listening view bumps the epoch, so partial-text updates keep any
            // pending dismissal valid.
            if (clear) overlayEpoch.incrementAndGet();
            if (overlay != null) overlay.showListening(text);
        }
    }

    private void hideOverlay() {
        // Bumping the epoch invalidates any scheduled dismissal.
        synchronized (overlayTransitions) {
            overlayEpoch.incrementAndGet();
            if (overlay != null) overlay.hide();
        }
    }

    // Overlay changes are serialized on this monitor; the epoch lets delayed
    // dismissals detect that a newer overlay state has been shown.
    private final AtomicInteger overlayEpoch = new AtomicInteger();
    private final Object overlayTransitions = new Object();
    private String overlayHeard = "";

    /**
     * Captures the epoch now and hides after the delay only if it has not changed, e.g. epoch 7 is
     * captured, and a status shown meanwhile moves it to 8, so the hide is skipped.
     */
    private void dismissOverlayLater(long milliseconds) {
        final int version;
        synchronized (overlayTransitions) {
            if (destroyed || helpRequested || cancelCommandRequested) return;
            version = overlayEpoch.get();
        }
        main.postDelayed(() -> {
            synchronized (overlayTransitions) {
                if (!destroyed && version == overlayEpoch.get()) hideOverlay();
            }
        }, milliseconds);
    }

    private String unrecognizedCommand() {
        // The last final heard in the window is included, so the user sees what was misunderstood.
        return lastCommandHeard.isEmpty()
                ? "Команда не распознана"
                : "Команда не принята. Услышано: «" + lastCommandHeard + "»";
    }

    private String lastCommandHeard = "";

    /**
     * Closes capture before starting the stock speech client; if the head unit is blocked or the
     * assistant is busy the call is deferred with a message.
     */
    private void launchStock() {
        hideOverlay();
        closeCapture();
        vendor = VendorState.read(this);
        gate = vendor.reason;
        if (!vendor.permitted || vrBroadcastActive) {
            publish("Вызов отложен: " + gate, true);
            return;
        }
        try {
            ComponentName started = startService(new Intent()
                    .setComponent(STOCK_SPEECH_CLIENT)
                    .putExtra("fromservice", "com.yftech.voiceservice"));
            // startService returns null when the component cannot be found; the catch below turns
            // that into a status message.
            if (started == null) throw new IllegalStateException("Штатный помощник не найден");
            cooldownUntil = SystemClock.elapsedRealtime() + 5_000;
            clearSince = 0;
            publish("Отправлен вызов штатному помощнику", true);
        } catch (RuntimeException error) {
            publish("Помощник не запущен: " + error.getClass().getSimpleName(), true);
        }
    }

    private void refreshVendor() {
        long now = SystemClock.elapsedRealtime();
        // Vendor state is read at most once every 300 ms; setting nextStateRead to 0 forces the
        // next read.
        if (now < nextStateRead) return;
        vendor = VendorState.read(this);
        nextStateRead = now + 300;
    }

    /**
     * Blocks the calling thread, polling every 50 ms for up to 3 s; it returns true at once when
     * the bridge reports its settings optional.
     */
    private boolean awaitBridge() {
        if (bridge.settingsOptional()) return true;
        bridge.bind();
        long deadline = SystemClock.elapsedRealtime() + 3_000;
        while (!bridge.connected() && !bridge.settingsOptional()
                && SystemClock.elapsedRealtime() < deadline) {
            sleep(50);
        }
        return bridge.settingsOptional() || bridge.connected();
    }

    private void publish(String text, boolean force) {
        message = text;
        long now = SystemClock.elapsedRealtime();
        // Non-forced updates still record the text but broadcast at most once every 350 ms, e.g.
        // calls at 1000 and 1200 produce one broadcast, while a call at 1400 broadcasts again.
        if (!force && now - lastPublish < 350) return;
        lastPublish = now;
        snapshot = new Snapshot(message, heard, gate, testOnly, commandsMode,
                commandResult, level, detections);
        sendBroadcast(new Intent(STATUS).setPackage(getPackageName()));
    }

    private long lastPublish;

    private Notification notification(String text) {
        // Distinct request codes 0 and 1 keep the open and stop PendingIntents apart; the stop
        // action sends STOP back to this service.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, WakeService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_wake)
                .setContentTitle("Эй Вельт")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(0, "Остановить", stop)
                .build();
    }

    /**
     * Used both to start the stock assistant and to check whether it is installed.
     */
    private static final ComponentName STOCK_SPEECH_CLIENT = new ComponentName(
            StockWakeBridge.STOCK_PACKAGE, "com.iflytek.autofly.SpeechClientService");
    private static final Object WORKER_LOCK = new Object();

    private final BroadcastReceiver stockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"com.yftech.action.VR_STATE".equals(intent.getAction())) return;
            // State 0 marks the stock assistant busy and 1 marks it free; any other value is
            // ignored.
            int state = intent.getIntExtra("state", -1);
            if (state == 0 || state == 1) {
                vrBroadcastActive = state == 0;
                // The worker clears the active flag once the vendor state has shown
                // the voice provider busy and then permitted again.
                vrProviderBusySeen = false;
                if (state == 0) {
                    // Capture is interrupted so the worker stops reading while the stock assistant
                    // holds the microphone.
                    interruptAudio();
                    hideOverlay();
                }
            }
        }
    };

    private static void sleep(long milliseconds) {
        // SystemClock.sleep does not throw InterruptedException, so callers need no handling.
        SystemClock.sleep(milliseconds);
    }

    private static boolean keepStoppedMessage() {
        String current = snapshot.message;
        // Matches the failure and restore messages that should outlive the stop instead of being
        // replaced by the stopped text.
        return current.startsWith("Не запущено")
                || current.startsWith("Восстановление")
                || current.contains("восстанов");
    }

    @Override
    public void onDestroy() {
        // The flags are set before the interrupt, so the worker leaves its loop once its blocked
        // read returns; the worker's finally still runs later on its own thread.
        destroyed = true;
        enabled = false;
        interruptAudio();
        unregisterReceiver(stockReceiver);
        // A worker closes the stock bridge as it leaves; without one, nothing else would.
        if (worker == null) bridge.close();
        synchronized (overlayTransitions) {
            overlayEpoch.incrementAndGet();
            if (overlay != null) overlay.close();
        }
        // Keep failure and restore messages instead of overwriting them.
        if (!keepStoppedMessage()) {
            snapshot = new Snapshot("Остановлено", heard, "",
                    testOnly, commandsMode, commandResult, 0, detections);
        }
        super.onDestroy();
    }

    /**
     * Immutable status record read by the UI; every field is final and set once in the
     * constructor.
     */
    public static final class Snapshot {
        public final String message;
        public final String heard;
        public final String gate;
        public final boolean testOnly;
        public final boolean commandsMode;
        public final String commandResult;
        public final int level;
        public final int detections;
        Snapshot(String message, String heard, String gate, boolean testOnly,
                boolean commandsMode, String commandResult,
                int level, int detections) {
            this.message = message;
            this.heard = heard;
            this.gate = gate;
            this.testOnly = testOnly;
            this.commandsMode = commandsMode;
            this.commandResult = commandResult;
            this.level = level;
            this.detections = detections;
        }
    }

    /**
     * Capacity 2560 samples is 160 ms at 16 kHz; the worker fills it while the cue plays.
     */
    private final PromptTail promptTail = new PromptTail(2_560);
    /**
     * Worker-only: true from beginCommandWindow until startReadyPrompt runs on the first buffer.
     */
    private boolean waitingForCommandAudio;
    private long cueStartedAt;
    /**
     * Counts mono samples captured during the cue, used only for the timing log.
     */
    private int samplesDuringCue;
}
