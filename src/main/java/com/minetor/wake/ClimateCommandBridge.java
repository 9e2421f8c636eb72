/*
 * Sends climate commands to the car and reports success only after a climate readback shows the
 * target values holding steady. The commands are a single-zone temperature, a both-zone
 * temperature, and a combined temperature-and-fan comfort command. The public setComfort and
 * setTemperature methods take a session from LauncherVoiceBinding. The private setTemperature then
 * uses the direct stepper transaction when the session's capabilities report it; otherwise it
 * binds the platform service through prepareLegacyExecutor and sends it a JSON command. Every step
 * first calls checkGate, whose IllegalStateException on cancellation, a closed launcher or a
 * vendor refusal becomes a failed Result. The fields platform and platformBound are shared between
 * callers and the ServiceConnection callbacks under the object lock, and close releases both
 * bindings.
 */
package com.minetor.wake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

final class ClimateCommandBridge {
    private final Context context;
    /**
     * Supplies sessions that carry the control and climate binders and the legacyProvider flag
     * used to choose the temperature path.
     */
    private final LauncherVoiceBinding launcher;
    private final ServiceConnection platformConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (ClimateCommandBridge.this) {
                // A connection that arrives after releaseLegacyExecutor has cleared platformBound
                // is ignored, so platform stays null for a binding nobody wants.
                if (platformBound) {
                    platform = service;
                    Log.i("WeltCommand", "Legacy stock executor connected");
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            synchronized (ClimateCommandBridge.this) { platform = null; }
            Log.w("WeltCommand", "Legacy stock executor disconnected");
        }
    };
    /**
     * True from a successful bindService until releaseLegacyExecutor; read and written only under
     * the object lock.
     */
    private boolean platformBound;
    /**
     * Volatile because prepareLegacyExecutor and execute read it without the lock while the
     * connection callback sets it.
     */
    private volatile IBinder platform;

    ClimateCommandBridge(Context context) {
        this.context = context.getApplicationContext();
        launcher = new LauncherVoiceBinding(this.context, true);
    }

    /**
     * Only the launcher binding starts here; the platform service is bound for each temperature
     * command that needs it.
     */
    void bind() { launcher.bind(); }

    /**
     * A binding counts as stale when its binder is null or dead, which also covers a bind that has
     * not connected yet; it is released and bound again, while a live binding is kept unchanged.
     */
    private synchronized void bindLegacyExecutor() {
        IBinder existing = platform;
        if (platformBound && (existing == null || !existing.isBinderAlive())) releaseLegacyExecutor();
        if (platformBound) return;
        try {
            // If bindService returns false or throws, platformBound stays false, so the next call
            // tries again; a refused bind is unbound at once, as the system keeps it registered.
            platformBound = context.bindService(
                    new Intent().setComponent(new ComponentName(
                            "com.yftech.voiceservice", "com.iflytek.platformservice.PlatformService")),
                    platformConnection, Context.BIND_AUTO_CREATE);
            if (!platformBound) context.unbindService(platformConnection);
        } catch (RuntimeException error) {
            Log.w("WeltCommand", "Legacy stock bind failed", error);
        }
    }

    private synchronized void releaseLegacyExecutor() {
        // Platform is cleared before unbinding, so execute sees null and throws instead of calling
        // a binder that is going away; an IllegalArgumentException from unbindService is ignored.
        platform = null;
        if (!platformBound) return;
        platformBound = false;
        try { context.unbindService(platformConnection); } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Binds the platform service and waits up to 3 s, in 40 ms sleeps, for the connection. It then
     * sends a readiness query, and only reply states 100 and 101 let the JSON command path go on.
     */
    private void prepareLegacyExecutor(Cancelled cancelled) throws Exception {
        checkGate(cancelled);
        bindLegacyExecutor();
        long deadline = SystemClock.elapsedRealtime() + 3000L;
        // The wait ends early on cancellation; the checkGate that follows turns that into the
        // cancellation exception.
        while (platform == null && !cancelled.get() && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(40L);
        }
        checkGate(cancelled);
        IBinder binder = platform;
        if (binder == null || !binder.isBinderAlive()) {
            throw new IllegalStateException("Штатный исполнитель недоступен");
        }
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.iflytek.platform.aidl.PlatformAidlService");
            request.writeInt(2);
            if (!binder.transact(4, request, reply, 0)) {
                throw new IllegalStateException("Нет штатного обработчика");
            }
            // Rethrows any exception the remote side wrote before the state int is read.
            reply.readException();
            int state = reply.readInt();
            if (state != 100 && state != 101) {
                throw new IllegalStateException("Штатный обработчик не готов");
            }
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Checks the preconditions, sets the temperature through the verified path, checks again,
     * sends the fan speed, and then requires a joint readback confirmation of temperature, fan and
     * AC.
     */
    Result setComfort(int halfDegrees, int targetFan, int zone, Cancelled cancelled) {
        final ComfortTarget target;
        // ComfortTarget rejects invalid arguments; its message is returned as it is.
        try { target = new ComfortTarget(halfDegrees, targetFan, zone); }
        catch (IllegalArgumentException error) { return new Result(false, error.getMessage()); }
        // Picks the failure message in the catch: once the temperature step has succeeded, a later
        // failure says the temperature changed but the whole command is unconfirmed.
        boolean temperatureChanged = false;
        try {
            LauncherVoiceBinding.Session session = launcher.acquire(
                    cancelled, "yftech.permission.USE_AIRCONDITION");
            // Comfort needs the stricter capability set that verifiedComfort checks, so a launcher
            // module that only has the stepper is refused.
            if (session == null || !verifiedComfort(session.control)) {
                return new Result(false,
                        "Для команды комфорта нужен доступный модуль лаунчера");
            }
            IBinder control = session.control;
            checkGate(cancelled);
            State initial = read(session.climate);
            // The fan and AC precondition is checked before anything changes, so a blocked state
            // never leaves a half-applied command.
            String blocked = target.precondition(initial.fan, initial.acEnabled);
            if (blocked != null) return new Result(false, blocked);
            Result temperature = setTemperature(session, halfDegrees, zone, cancelled);
            if (!temperature.success) return temperature;
            temperatureChanged = true;
            checkGate(cancelled);
            // A fresh read after the temperature step; if the temperature is no longer at target,
            // the fan step is dropped.
            State afterTemperature = read(session.climate);
            if (!target.temperature.reached(afterTemperature.driver, afterTemperature.passenger,
                    afterTemperature.sync)) {
                return new Result(false,
                        "Температура изменилась; настройка вентилятора отменена");
            }
            blocked = target.precondition(afterTemperature.fan, afterTemperature.acEnabled);
            if (blocked != null) {
                return new Result(false, "Температура установлена. " + blocked);
            }
            checkGate(cancelled);
            String fanMessage = null;
            // Fan reply errors are only audited. The readback loop below decides the outcome, so
            // an unparseable reply can still end in success.
            try {
                String raw = executeFan(control, targetFan);
                audit("Requested fan=" + targetFan + "; reply=" + raw);
                JSONObject reply = new JSONObject(raw);
                if (!"sent".equals(reply.optString("status"))) {
                    fanMessage = reply.optString("message", "Скорость вентилятора не подтверждена");
                }
            } catch (Exception error) {
                audit("Uncertain fan reply: " + error.getClass().getSimpleName());
            }
            // Reads every 200 ms for up to 5 s and needs three matching reads in a row; a mismatch
            // resets the count. For example, matches at 0, 200 and 400 ms succeed on the third
            // read, while a mismatch at 400 ms starts the count again.
            long confirmBy = SystemClock.elapsedRealtime() + 5_000L;
            int stable = 0;
            while (SystemClock.elapsedRealtime() < confirmBy) {
                checkGate(cancelled);
                State current = read(session.climate);
                if (target.reached(current.driver, current.passenger, current.sync,
                        current.fan, current.acEnabled)) {
                    if (++stable >= 3) return new Result(true, target.success());
                } else stable = 0;
                SystemClock.sleep(200L);
            }
            return new Result(false,
                    "Не удалось одновременно подтвердить " + target.temperature.degrees()
                            + " °C и вентилятор " + targetFan
                            + (fanMessage == null ? "" : ": " + fanMessage));
        } catch (Exception error) {
            audit("Comfort unconfirmed: " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
            // Cancellation is checked first, so its message wins over either unconfirmed message.
            return new Result(false, cancelled.get() ? "Отменено"
                    : (temperatureChanged
                    ? "Температуру удалось изменить; общий результат команды комфорта не подтверждён"
                    : "Команда комфорта не подтверждена"));
        }
    }

    /**
     * Public entry that takes a session with the air-condition permission and skips the comfort
     * capability check; the private overload does the work.
     */
    Result setTemperature(int halfDegrees, int zone, Cancelled cancelled) {
        LauncherVoiceBinding.Session session = launcher.acquire(
                cancelled, "yftech.permission.USE_AIRCONDITION");
        if (session == null) {
            return new Result(false,
                    "Проверка температуры недоступна: нужен модуль лаунчера");
        }
        return setTemperature(session, halfDegrees, zone, cancelled);
    }

    private Result setTemperature(LauncherVoiceBinding.Session session,
                                  int halfDegrees, int zone, Cancelled cancelled) {
        // Zone ALL: driver first, then passenger if SYNC did not carry the value over.
        if (zone == VoiceCommand.ALL) {
            // The driver path runs first, with its own verification.
            Result driver = setTemperature(session, halfDegrees, VoiceCommand.DRIVER, cancelled);
            if (!driver.success) return driver;
            try {
                // Built with zone 0 only to get the target raw value for comparing both zones.
                ClimateTarget target = new ClimateTarget(halfDegrees, 0);
                checkGate(cancelled);
                State current = read(session.climate);
                if (current.passenger != target.raw()) {
                    // Passenger differs while SYNC is on, which means SYNC did not carry the value
                    // across, so the command fails instead of overriding the zone.
                    if (current.sync != 0) {
                        return new Result(false, "Синхронизация зон не подтверждена");
                    }
                    Result passenger = setTemperature(session, halfDegrees, VoiceCommand.PASSENGER, cancelled);
                    if (!passenger.success) return passenger;
                }
                // Final check: three reads 300 ms apart, about 600 ms in total, must each show
                // both zones at the target raw value; the first mismatch fails.
                for (int index = 0; index < 3; index++) {
                    checkGate(cancelled);
                    current = read(session.climate);
                    if (current.driver != target.raw() || current.passenger != target.raw()) {
                        return new Result(false, "Температура обеих зон не подтверждена");
                    }
                    if (index + 1 < 3) {
                        SystemClock.sleep(300L);
                    }
                }
                return new Result(true, "В обеих зонах установлено " + target.degrees() + " °C");
            } catch (Exception error) {
                return new Result(false, "Температура обеих зон не подтверждена");
            }
        }
        final ClimateTarget target;
        try {
            // ClimateTarget checks halfDegrees and zone; its message is returned as it is.
            target = new ClimateTarget(halfDegrees, zone);
        } catch (IllegalArgumentException error) {
            return new Result(false, error.getMessage());
        }
        String success = "Установлено " + target.degrees() + " °C";
        String unverified = "Температура " + target.degrees() + " °C не подтверждена";
        // Set when this call binds the platform service, so the platform service is bound at most
        // once per call and the finally block releases only a binding this call made.
        boolean legacyRequested = false;
        try {
            IBinder control = session.control;
            // Capabilities are queried on every call; any failure counts as no stepper.
            boolean verifiedStepper = verifiedStepper(control);
            if (!verifiedStepper && !session.legacyProvider) {
                return new Result(false, "Модуль регулировки температуры V2 недоступен");
            }
            // An odd half-degree value is refused unless the verified stepper is present.
            if (!verifiedStepper && (halfDegrees & 1) != 0) {
                return new Result(false, "Для шага 0,5 °C нужен новый модуль лаунчера");
            }
            checkGate(cancelled);
            // Overall budget: 90 s and up to 40 attempts with the stepper, 20 s and 8 attempts
            // without.
            long verifyDeadline = SystemClock.elapsedRealtime()
                    + (verifiedStepper ? 90_000L : 20_000L);
            // The first settle has no baseline and no minimum wait; it waits for three identical
            // reads, so a zone still moving from earlier input is not taken as the starting point.
            State current = settle(session.climate, read(session.climate), verifyDeadline,
                    0L, null, target, cancelled, false);
            int attempts = verifiedStepper ? 40 : 8;
            for (int attempt = 0; attempt < attempts
                    && SystemClock.elapsedRealtime() < verifyDeadline; attempt++) {
                checkGate(cancelled);
                if (target.reached(current.driver, current.passenger, current.sync)) {
                    return new Result(true, success);
                }
                if (zone == VoiceCommand.PASSENGER && current.sync == 1) {
                    return new Result(false,
                            "Для отдельной температуры пассажира сначала выключите SYNC");
                }
                // The selected zone already matches, so only the other zone is off.
                if (target.selected(current.driver, current.passenger) == target.raw()) {
                    return new Result(false, "Синхронизация зон не подтверждена");
                }
                // Stops when too little time is left for another command and settle: 2200 ms with
                // the stepper, 3200 ms without.
                if (verifyDeadline - SystemClock.elapsedRealtime()
                        < (verifiedStepper ? 2200 : 3200)) {
                    return new Result(false, unverified);
                }
                // The JSON command is built on every attempt but sent only on the platform path.
                JSONObject command = new JSONObject()
                        .put("focus", "airControl")
                        .put("device", "空调")
                        .put("operation", "SET")
                        .put("temperature", target.degrees())
                        .put("target", zone == VoiceCommand.DRIVER ? "主驾" : "副驾")
                        .put("rawText", "Установи " + target.degrees() + " градусов");
                if (!verifiedStepper && !legacyRequested) {
                    legacyRequested = true;
                    prepareLegacyExecutor(cancelled);
                }
                checkGate(cancelled);
                boolean answered = false;
                try {
                    String reply = verifiedStepper
                            ? executeDirect(control, halfDegrees, zone)
                            : execute(command.toString());
                    audit("Requested temperature=" + target.degrees() + "; zone="
                            + zone + "; attempt=" + attempt + "; beforeDriver=" + current.driver
                            + "; beforePassenger=" + current.passenger + "; reply=" + reply);
                    JSONObject result = new JSONObject(reply);
                    // True only when the reply parsed and has a status. Without one, a target not
                    // reached after settle ends the command at once instead of sending it again.
                    answered = result.has("status");
                    // A blocked status returns the executor's own message without waiting for
                    // readback.
                    if ("blocked".equals(result.optString("status"))) {
                        return new Result(false, result.optString("message", "Команда недоступна"));
                    }
                } catch (Exception error) {
                    audit("Uncertain executor reply: " + error.getClass().getSimpleName());
                }
                State previous = current;
                // Waits at least 350 ms with the stepper or 2400 ms without; settle throws if the
                // value moves away from the target compared with the state before the command.
                current = settle(session.climate, read(session.climate), verifyDeadline,
                        SystemClock.elapsedRealtime() + (verifiedStepper ? 350L : 2400L),
                        previous, target, cancelled, verifiedStepper);
                if (target.reached(current.driver, current.passenger, current.sync)) {
                    return new Result(true, success);
                }
                if (!answered) {
                    return new Result(false, unverified);
                }
                // Another attempt only while the value keeps moving towards the target.
                if (target.distance(current.driver, current.passenger)
                        >= target.distance(previous.driver, previous.passenger)) {
                    return new Result(false, unverified);
                }
            }
            return new Result(false, unverified);
        } catch (Exception error) {
            Log.w("WeltCommand", "Climate command not confirmed", error);
            String message = error.getMessage();
            audit("Unconfirmed temperature: " + error.getClass().getSimpleName()
                    + ": " + message);
            // Messages from checkGate, settle, prepareLegacyExecutor, State and ClimateTarget are
            // passed on to the user; any other error gets the generic message.
            if (error instanceof IllegalStateException
                    || error instanceof IllegalArgumentException) {
                if (message != null) return new Result(false, message);
            }
            return new Result(false, "Изменение температуры не подтверждено");
        } finally {
            // Runs on every exit path, so the platform binding never outlives the command that
            // made it.
            if (legacyRequested) releaseLegacyExecutor();
        }
    }

    /**
     * Polls readback until three identical states in a row, compared on driver, passenger and
     * sync, have been seen and minimumElapsed has passed. Polls are 150 ms apart with the fast
     * protocol and 300 ms otherwise. It throws if verifyDeadline passes first.
     */
    private State settle(IBinder control, State first, long verifyDeadline, long minimumElapsed,
                         State requestBaseline, ClimateTarget target, Cancelled cancelled,
                         boolean fastVerifiedProtocol) throws Exception {
        State previous = first;
        long sweepDeadline = Math.min(verifyDeadline,
                SystemClock.elapsedRealtime() + 1800L);
        // With a baseline, baselineDistance only goes down. For example, baseline distance 4 and
        // reads of 3, 3, 2 pass, but a later read of 3 throws.
        int baselineDistance = requestBaseline == null
                ? target.distance(first.driver, first.passenger)
                : target.distance(requestBaseline.driver, requestBaseline.passenger);
        // The first state counts as one sample, so two more equal reads are enough: at least 300
        // ms fast, or 600 ms slow.
        int stable = 1;
        while (SystemClock.elapsedRealtime() < verifyDeadline) {
            SystemClock.sleep(fastVerifiedProtocol ? 150L : 300L);
            checkGate(cancelled);
            State current = read(control);
            if (requestBaseline != null) {
                int distance = target.distance(current.driver, current.passenger);
                if (distance > baselineDistance
                        || target.crossed(requestBaseline.driver, requestBaseline.passenger,
                        current.driver, current.passenger)) {
                    throw new IllegalStateException("Температура изменилась в другую сторону");
                }
                baselineDistance = distance;
            }
            stable = current.same(previous) ? stable + 1 : 1;
            long elapsed = SystemClock.elapsedRealtime();
            // Fast protocol: keep waiting while the selected zone has not moved yet or SYNC is mid-update.
            boolean transition = fastVerifiedProtocol && requestBaseline != null
                    && elapsed < sweepDeadline
                    && (target.selected(current.driver, current.passenger)
                    == target.selected(requestBaseline.driver, requestBaseline.passenger)
                    || (current.sync == 1 && current.driver != current.passenger));
            if (stable >= 3
                    && elapsed >= minimumElapsed && !transition) {
                return current;
            }
            previous = current;
        }
        throw new IllegalStateException("Температура ещё меняется");
    }

    /**
     * Called before every binder call and read, so cancellation, a closed launcher or a vendor
     * refusal stops a loop between steps.
     */
    private void checkGate(Cancelled cancelled) {
        if (cancelled.get() || launcher.isClosed()) {
            throw new IllegalStateException("Отменено");
        }
        VendorState state = VendorState.read(context);
        if (!state.permitted) throw new IllegalStateException(state.reason);
    }

    /**
     * Sends the JSON command as a string and returns the reply string. It captures platform once,
     * so a concurrent release cannot null the binder during the call.
     */
    private String execute(String command) throws Exception {
        IBinder binder = platform;
        if (binder == null) throw new IllegalStateException("Штатная служба отключилась");
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.iflytek.platform.aidl.PlatformAidlService");
            request.writeString(command);
            if (!binder.transact(2, request, reply, 0)) {
                throw new IllegalStateException("Команда недоступна");
            }
            reply.readException();
            String json = reply.readString();
            if (json != null) return json;
        } finally {
            reply.recycle();
            request.recycle();
        }
        // Reached only when the reply string is null.
        throw new IllegalStateException("Пустой ответ");
    }

    /**
     * Needs success status, protocolVersion of at least 2 and the verified_step mode; any
     * exception, such as a dead binder, yields false.
     */
    private boolean verifiedStepper(IBinder control) {
        if (control == null) return false;
        try {
            JSONObject capabilities = capabilities(control);
            return "success".equals(capabilities.optString("status"))
                    && capabilities.optInt("protocolVersion") >= 2
                    && "verified_step".equals(capabilities.optString("temperatureMode"));
        } catch (Exception error) { return false; }
    }

    /**
     * Adds protocolVersion of at least 3, fanVersion of at least 1 and the ui_set fan mode to the
     * stepper checks.
     */
    private boolean verifiedComfort(IBinder control) {
        if (control == null) return false;
        try {
            JSONObject capabilities = capabilities(control);
            return "success".equals(capabilities.optString("status"))
                    && capabilities.optInt("protocolVersion") >= 3
                    && "verified_step".equals(capabilities.optString("temperatureMode"))
                    && capabilities.optInt("fanVersion") >= 1
                    && "ui_set".equals(capabilities.optString("fanMode"));
        } catch (Exception error) { return false; }
    }

    private JSONObject capabilities(IBinder control) throws Exception {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.minetor.launcher.voice.VehicleControl");
            if (!control.transact(4,
                    request, reply, 0)) throw new IllegalStateException("Нет сведений о модуле управления");
            reply.readException();
            return new JSONObject(reply.readString());
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Returns the raw reply unparsed; setComfort parses it and audits it.
     */
    private String executeFan(IBinder control, int fan) throws Exception {
        if (control == null) throw new IllegalStateException("Модуль отключился");
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.minetor.launcher.voice.VehicleControl");
            request.writeInt(fan);
            if (!control.transact(5, request, reply, 0)) {
                throw new IllegalStateException("Вентилятор недоступен");
            }
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Sends the target and zone as ints; settle then judges the result from readback.
     */
    private String executeDirect(IBinder control, int halfDegrees, int zone) throws Exception {
        if (control == null) throw new IllegalStateException("Модуль отключился");
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.minetor.launcher.voice.VehicleControl");
            request.writeInt(halfDegrees);
            request.writeInt(zone);
            if (!control.transact(3,
                    request, reply, 0)) throw new IllegalStateException("Установка температуры недоступна");
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * Each readback must carry a success status and an elapsedRealtime stamp between 0 and 2000 ms
     * old. For example, a stamp of 10000 read at 12500 is 2500 ms old and is rejected.
     */
    private State read(IBinder climate) throws Exception {
        if (climate == null) throw new IllegalStateException("Нет проверки температуры");
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.minetor.launcher.voice.ClimateRead");
            if (!climate.transact(1, request, reply, 0)) {
                throw new IllegalStateException("Проверка недоступна");
            }
            reply.readException();
            JSONObject state = new JSONObject(reply.readString());
            if (!"success".equals(state.optString("status"))) {
                throw new IllegalStateException("Нет температуры");
            }
            long sampledAt = state.getLong("elapsedRealtime");
            long age = SystemClock.elapsedRealtime() - sampledAt;
            if (age < 0 || age > 2000L) {
                throw new IllegalStateException("Устаревшая температура");
            }
            // Only driver, passenger and sync are required; a missing or out-of-range fan, AC or
            // auto value becomes -1.
            State result = new State(
                    state.getInt("driverRaw"), state.getInt("passengerRaw"),
                    state.getInt("sync"),
                    optionalInt(state, "fanRaw",
                            VoiceCommand.MIN_FAN_SPEED, VoiceCommand.MAX_FAN_SPEED),
                    optionalInt(state, "acEnabled", 0, 1),
                    optionalInt(state, "autoEnabled", 0, 1));
            audit("Readback driver=" + result.driver + "; passenger=" + result.passenger
                    + "; sync=" + result.sync + "; fan=" + result.fan
                    + "; ac=" + result.acEnabled + "; auto=" + result.autoEnabled);
            return result;
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    /**
     * For example, fanRaw 9 or a missing fanRaw both give -1, which never equals a valid target.
     */
    private static int optionalInt(JSONObject json, String key, int minimum, int maximum) {
        try {
            int value = json.getInt(key);
            return value >= minimum && value <= maximum ? value : -1;
        } catch (Exception ignored) { return -1; }
    }

    /**
     * Appends while the trace is under 65536 bytes; after that, append is false, so the file is
     * truncated and restarts with this line. Errors are ignored, so tracing never fails a command.
     */
    private void audit(String message) {
        Log.i("WeltCommand", message);
        try {
            File file = new File(context.getFilesDir(), "climate-command.trace");
            try (FileOutputStream output = new FileOutputStream(
                    file, file.length() < 65536L)) {
                output.write((SystemClock.elapsedRealtime() + " " + message + "\n")
                        .getBytes("UTF-8"));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so the release cannot interleave with bindLegacyExecutor.
     */
    synchronized void close() {
        launcher.close();
        releaseLegacyExecutor();
    }

    /**
     * Polled between nearly every step and inside every wait loop.
     */
    interface Cancelled { boolean get(); }

    /**
     * Holds one readback; fan, acEnabled and autoEnabled may be -1.
     */
    private static final class State {
        final int driver, passenger, sync, fan, acEnabled, autoEnabled;

        State(int driver, int passenger, int sync, int fan, int acEnabled, int autoEnabled) {
            // An out-of-range value throws IllegalArgumentException, which setTemperature turns
            // into this message.
            if (driver < 0
                    || driver > 32
                    || passenger < 0
                    || passenger > 32
                    || sync < 0 || sync > 1) {
                throw new IllegalArgumentException("Температура неизвестна");
            }
            this.driver = driver;
            this.passenger = passenger;
            this.sync = sync;
            this.fan = fan;
            this.acEnabled = acEnabled;
            this.autoEnabled = autoEnabled;
        }

        /**
         * Ignores fan and AC, so settle's stability check never waits on the fan.
         */
        boolean same(State other) {
            return driver == other.driver && passenger == other.passenger
                    && sync == other.sync;
        }
    }

    /**
     * Outcome handed to the caller; the message is shown to the user on success as well as on
     * failure.
     */
    static final class Result {
        final boolean success;
        final String message;

        Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
