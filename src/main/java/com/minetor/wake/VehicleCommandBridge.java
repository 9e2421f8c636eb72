/*
 * Runs vehicle voice commands through binder sessions taken from one shared LauncherVoiceBinding,
 * and turns each outcome into a Result with a confirmed flag, a spoken message and a cue. Each
 * entry point first checks the command fields, then acquires a session. The session may be
 * filtered by a capability check on transaction code 4. The method sends one transaction and, in
 * most paths, polls fresh state reads until the requested value appears three times in a row or a
 * deadline passes. gate runs before each blocking step; its IllegalStateException is caught by the
 * method's outer handler and becomes a failed or unconfirmed result.
 */
package com.minetor.wake;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/** Sends vehicle commands through the launcher's voice control binder and confirms them against reported state. */
final class VehicleCommandBridge {
    /**
     * Application context, read again by gate on every check through VendorState.
     */
    private final Context context;
    /**
     * Shared by every command method; once it reports closed, gate throws on all later steps.
     */
    private final LauncherVoiceBinding launcher;

    VehicleCommandBridge(Context context) {
        this.context = context.getApplicationContext();
        this.launcher = new LauncherVoiceBinding(this.context, false);
    }

    void bind() { launcher.bind(); }

    /**
     * Accepts only target ALL with operation ON and kind SCREENSAVER or HANDLES. SCREENSAVER sends
     * code 13 with no permission name, and HANDLES sends code 10 and asks for the car-control
     * permission. Every
     * Result here has confirmed false, because a "sent" status is never followed by a state read.
     */
    Result executeLauncherAction(VoiceCommand.Command command,
                                 ClimateCommandBridge.Cancelled cancelled) {
        boolean screensaver = command.kind == VoiceCommand.SCREENSAVER;
        if (command.target != VoiceCommand.ALL
                || command.operation != VoiceCommand.ON
                || (!screensaver && command.kind != VoiceCommand.HANDLES)) {
            return new Result(false, "Эта команда недоступна", "unsupported");
        }
        String capability = screensaver ? "screensaverVersion" : "handlesVersion";
        try {
            gate(cancelled);
            LauncherVoiceBinding.Session session = launcher.acquire(
                    cancelled, screensaver ? null : "yftech.permission.USE_CARCONTROL",
                    requiring(capability));
            // A null session is reported as needing a launcher update, with cue "unsupported".
            if (session == null) {
                return new Result(false,
                        "Для этой команды обновите WELT Launcher",
                        "unsupported");
            }
            gate(cancelled);
            JSONObject reply = transact(session.control, screensaver ? 13 : 10);
            String status = reply.optString("status");
            if ("sent".equals(status)) {
                return screensaver
                        ? new Result(false, "Включаю заставку", "screensaver_opening")
                        : new Result(false, "Команда на выдвижение ручек отправлена",
                        "handles_sent");
            }
            // Only a literal "blocked" status keeps that cue; any other status that is not "sent"
            // becomes "failed", using the reply's message when it has one.
            return new Result(false, reply.optString("message", "Команда не подтверждена"),
                    "blocked".equals(status) ? "blocked" : "failed");
        } catch (Exception unavailable) {
            Log.w("WeltCommand", "Launcher action unavailable", unavailable);
            return new Result(false, "Команда не подтверждена", "failed");
        }
    }

    /**
     * CLIMATE_POWER filters sessions during acquire by whether the code 4 reply supports the
     * setting. Other kinds take any permitted session and check support afterwards, which lets them
     * return a more specific message. After that the method reads code 8 and stops on an unavailable
     * message. A query is answered straight from that read. Otherwise it writes only when needed
     * and then confirms by polling.
     */
    Result climateSetting(VoiceCommand.Command command,
                          ClimateCommandBridge.Cancelled cancelled) {
        try {
            ClimateSetting setting = ClimateSetting.forCommand(command);
            boolean toggle = command.kind == VoiceCommand.CLIMATE_POWER;
            LauncherVoiceBinding.SessionFilter filter = toggle
                    ? new LauncherVoiceBinding.SessionFilter() {
                @Override public boolean accepts(LauncherVoiceBinding.Session session) {
                    try {
                        return setting.supportedBy(transact(session.control, 4));
                    } catch (Exception unsupported) {
                        return false;
                    }
                }
            } : null;
            LauncherVoiceBinding.Session session = launcher.acquire(
                    cancelled, "yftech.permission.USE_AIRCONDITION", filter);
            if (session == null) {
                return new Result(false, toggle
                        ? "Обновите WELT Launcher для включения и выключения климата"
                        : "Модуль климата недоступен", "blocked");
            }
            gate(cancelled);
            if (!toggle && !setting.supportedBy(transact(session.control, 4))) {
                return new Result(false,
                        "Для этой команды нужна версия WELT Launcher с поддержкой управления климатом",
                        "blocked");
            }
            JSONObject observed = readSettings(session.control);
            String unavailable = setting.unavailable(observed);
            if (unavailable != null) return new Result(false, unavailable, "blocked");
            int current = setting.read(observed);
            if (setting.query) return setting.report(current, observed);
            // When the value already matches, nothing is sent, but the loop below still runs, so
            // even this case is confirmed by three fresh reads.
            boolean alreadyCorrect = current == setting.requested;
            if (!alreadyCorrect) {
                gate(cancelled);
                try {
                    JSONObject reply = transact(session.control, setting.transaction, setting.requested);
                    if ("blocked".equals(reply.optString("status"))) {
                        return new Result(false,
                                reply.optString("message", "Команда недоступна"), "blocked");
                    }
                } catch (Exception uncertain) {
                    Log.w("WeltCommand", "Checking HVAC state after uncertain reply", uncertain);
                }
            }
            // Confirm only after three consecutive fresh reads show the requested value.
            long deadline = SystemClock.elapsedRealtime() + 5_500L;
            int consecutive = 0;
            while (SystemClock.elapsedRealtime() < deadline) {
                gate(cancelled);
                observed = readSettings(session.control);
                unavailable = setting.unavailable(observed);
                if (unavailable != null) return new Result(false, unavailable, "blocked");
                consecutive = setting.read(observed) == setting.requested ? consecutive + 1 : 0;
                if (consecutive >= 3) return setting.report(setting.requested, observed);
                SystemClock.sleep(220L);
            }
        } catch (Exception unavailable) {
            Log.w("WeltCommand", "HVAC setting unavailable", unavailable);
        }
        return new Result(false,
                "Автомобиль не подтвердил состояние климата", "failed");
    }

    /**
     * Uses code 8, unlike read, which uses code 1. Both require a success status and a timestamp
     * at most 1.5 s old.
     */
    private JSONObject readSettings(IBinder control) throws Exception {
        JSONObject observed = transact(control, 8);
        requireFresh(observed);
        return observed;
    }

    /**
     * Requires kind SEAT_HEAT, seat target DRIVER, PASSENGER or ALL, and operation ON or OFF. It
     * sends code 14 with the seat and a 1/0 flag, then polls code 8 reads until the targeted seats
     * show the expected level.
     */
    Result seatHeating(VoiceCommand.Command command,
                       ClimateCommandBridge.Cancelled cancelled) {
        int seat = command.target;
        boolean enable = command.operation == VoiceCommand.ON;
        if (command.kind != VoiceCommand.SEAT_HEAT
                || (seat != VoiceCommand.DRIVER
                && seat != VoiceCommand.PASSENGER
                && seat != VoiceCommand.ALL)
                || (!enable && command.operation != VoiceCommand.OFF)) {
            return new Result(false, "Эта команда недоступна", "unsupported");
        }
        try {
            gate(cancelled);
            LauncherVoiceBinding.Session session = launcher.acquire(
                    cancelled, "yftech.permission.USE_AIRCONDITION",
                    requiring("seatHeatVersion"));
            if (session == null) {
                return new Result(false,
                        "Для управления подогревом сидений обновите WELT Launcher",
                        "unsupported");
            }
            gate(cancelled);
            try {
                JSONObject reply = transact(session.control, 14, seat, enable ? 1 : 0);
                String status = reply.optString("status");
                if ("blocked".equals(status)) return seatHeatingBlocked(reply);
                // A well-formed reply that is neither "blocked" nor "sent" fails at once. By
                // contrast, an exception while sending falls through to polling.
                if (!"sent".equals(status)) {
                    return new Result(false,
                            reply.optString("message",
                            "Автомобиль не подтвердил подогрев сидений"), "failed");
                }
            } catch (Exception uncertain) {
                Log.w("WeltCommand", "Checking seat heating after uncertain reply", uncertain);
            }
            // The expected raw level is 3 when enabling and 0 when disabling.
            int expected = enable ? 3 : 0;
            long deadline = SystemClock.elapsedRealtime() + 5_500L;
            int consecutive = 0;
            while (SystemClock.elapsedRealtime() < deadline) {
                gate(cancelled);
                JSONObject observed = readSettings(session.control);
                // Checked on every read: a power value other than 2, or a missing one read as -1,
                // ends with "blocked".
                if (observed.optInt("power", -1) != 2) {
                    return new Result(false, "Автомобиль не готов", "blocked");
                }
                // Only an explicit false means the seats are absent. A missing field is null,
                // which does not end the loop, but the Boolean.TRUE check below keeps the count at
                // 0.
                Object equipped = observed.opt("seatHeatEquipped");
                if (Boolean.FALSE.equals(equipped)) return seatHeatingUnavailable();
                // A seat that was not targeted counts as ready.
                boolean driverReady = seat == VoiceCommand.PASSENGER
                        || observed.optInt("driverSeatHeatRaw", -2) == expected;
                boolean passengerReady = seat == VoiceCommand.DRIVER
                        || observed.optInt("passengerSeatHeatRaw", -2) == expected;
                // Example: seat ALL with enable needs seatHeatEquipped true and both raw fields at 3
                // on three consecutive reads.
                consecutive = Boolean.TRUE.equals(equipped) && driverReady && passengerReady
                        ? consecutive + 1 : 0;
                if (consecutive >= 3) return seatHeatingConfirmed(seat, enable);
                SystemClock.sleep(220L);
            }
        } catch (Exception unavailable) {
            Log.w("WeltCommand", "Seat heating unavailable", unavailable);
        }
        return new Result(false,
                "Автомобиль не подтвердил подогрев выбранных сидений", "failed");
    }

    /**
     * An explicit "seat_heat_unsupported" code gives the same result as seatHeatEquipped false.
     */
    private static Result seatHeatingBlocked(JSONObject reply) {
        if ("seat_heat_unsupported".equals(reply.optString("code"))) {
            return seatHeatingUnavailable();
        }
        return new Result(false,
                reply.optString("message", "Управление подогревом сидений сейчас недоступно"),
                "blocked");
    }

    private static Result seatHeatingUnavailable() {
        return new Result(false,
                "В этой комплектации подогрев сидений недоступен",
                "seat_heat_absent");
    }

    /**
     * DRIVER and PASSENGER map to their seats; any other value, which can only be ALL after
     * validation, maps to both. This is the only confirmed path for seat heating.
     */
    private static Result seatHeatingConfirmed(int seat, boolean enable) {
        String target = seat == VoiceCommand.DRIVER ? "водительского сиденья"
                : seat == VoiceCommand.PASSENGER ? "пассажирского сиденья"
                : "обоих сидений";
        String suffix = seat == VoiceCommand.DRIVER ? "driver"
                : seat == VoiceCommand.PASSENGER ? "passenger" : "both";
        return new Result(true, "Подогрев " + target + (enable ? " включён" : " выключен"),
                "seat_heat_" + suffix + (enable ? "_on" : "_off"));
    }

    /**
     * WINDOW is always rejected with a fixed message. SUNSHADE drives the shade and SUNROOF drives
     * the roof, both with operation OPEN or CLOSE and target ALL. The expected raw state is 6 for
     * open and 3 for close.
     */
    Result execute(VoiceCommand.Command command,
                   ClimateCommandBridge.Cancelled cancelled) {
        if (command.kind == VoiceCommand.WINDOW) {
            return new Result(false,
                    "Управление стёклами недоступно в этой прошивке",
                    "windows_unavailable");
        }
        boolean shade = command.kind == VoiceCommand.SUNSHADE;
        boolean body = shade || command.kind == VoiceCommand.SUNROOF;
        if (!body || (command.operation != VoiceCommand.OPEN
                && command.operation != VoiceCommand.CLOSE)
                || command.target != VoiceCommand.ALL) {
            return new Result(false, "Эта команда пока не поддерживается", "unsupported");
        }
        boolean open = command.operation == VoiceCommand.OPEN;
        String rawKey = shade ? "shadeRaw" : "roofRaw";
        int targetRaw = open ? 6 : 3;
        String done = shade
                ? (open ? "Шторка открыта" : "Шторка закрыта")
                : (open ? "Люк открыт" : "Люк закрыт");
        String action = open ? "open" : "close";
        String confirmed = (shade ? "shade_" : "roof_") + action;
        String sent = (shade ? "shade_" : "roof_") + action + "_sent";
        // These two flags choose the message when an exception escapes. Before dispatch the text
        // is a plain failure; after dispatch it is unconfirmed completion; after a "sent" reply it
        // also carries the sent cue.
        boolean dispatchMayHaveHappened = false;
        boolean acknowledged = false;
        try {
            LauncherVoiceBinding.SessionFilter filter = shade
                    ? requiring("sunshadeVersion") : null;
            LauncherVoiceBinding.Session session = launcher.acquire(
                    cancelled, "yftech.permission.USE_CARCONTROL", filter);
            if (session == null) {
                return shade
                        ? new Result(false,
                        "Для управления шторкой обновите WELT Launcher",
                        "unsupported")
                        : new Result(false,
                        "Модуль управления люком недоступен",
                        "failed");
            }
            gate(cancelled);
            // Roof already in the requested position for three reads: nothing to send.
            if (!shade && read(session.control).optInt(rawKey, -1) == targetRaw) {
                SystemClock.sleep(250L);
                gate(cancelled);
                if (read(session.control).optInt(rawKey, -1) == targetRaw) {
                    SystemClock.sleep(250L);
                    gate(cancelled);
                    if (read(session.control).optInt(rawKey, -1) == targetRaw) {
                        return new Result(true, done, confirmed);
                    }
                }
            }
            gate(cancelled);
            // Set before transact, so that a throw from the send or the loop is reported as
            // unconfirmed rather than as never attempted.
            dispatchMayHaveHappened = true;
            String status;
            try {
                JSONObject reply = transact(session.control, 2,
                        command.kind, command.operation, command.target);
                status = reply.optString("status");
                if ("blocked".equals(status)) {
                    return new Result(false,
                            reply.optString("message", "Команда недоступна"), "blocked");
                }
            } catch (Exception uncertain) {
                status = "unknown";
                Log.w("WeltCommand",
                        "Uncertain body reply; verifying actual state", uncertain);
            }
            acknowledged = "sent".equals(status);
            // 12 s window with 250 ms sleeps, so three stable reads take at least about 500 ms of
            // sleep.
            long deadline = SystemClock.elapsedRealtime() + 12_000L;
            int stable = 0;
            while (SystemClock.elapsedRealtime() < deadline) {
                gate(cancelled);
                // Shade reads check only the timestamp, not the status field; roof reads check
                // both.
                JSONObject state = shade ? readShade(session.control)
                        : read(session.control);
                // A roofRaw of 2 or 4 on any read ends the wait at once with "blocked".
                if (!shade && (state.optInt("roofRaw", -1) == 2
                        || state.optInt("roofRaw", -1) == 4)) {
                    return new Result(false, "Сработала защита люка от защемления", "blocked");
                }
                stable = state.optInt(rawKey, -1) == targetRaw ? stable + 1 : 0;
                if (stable >= 3) return new Result(true, done, confirmed);
                SystemClock.sleep(250L);
            }
            // After the deadline, the cue shows whether the car at least acknowledged the send.
            return new Result(false, acknowledged
                    ? "Команда отправлена; завершение не подтверждено"
                    : "Завершение команды не подтверждено",
                    acknowledged ? sent : "failed");
        } catch (Exception unavailable) {
            Log.w("WeltCommand", "Body command unconfirmed", unavailable);
            return new Result(false,
                    acknowledged
                            ? "Команда отправлена; завершение не подтверждено"
                            : dispatchMayHaveHappened
                            ? "Завершение команды не подтверждено"
                            : "Не удалось выполнить команду",
                    acknowledged ? sent : "failed");
        }
    }

    /**
     * Builds a filter that accepts a session only when the code 4 reply has status "success" and
     * the named key is at least 1. A missing key reads as 0 and is rejected, and any exception
     * also counts as rejection.
     */
    private LauncherVoiceBinding.SessionFilter requiring(String key) {
        return new LauncherVoiceBinding.SessionFilter() {
            @Override public boolean accepts(LauncherVoiceBinding.Session session) {
                try {
                    JSONObject reply = transact(session.control, 4);
                    return "success".equals(reply.optString("status"))
                            && reply.optInt(key) >= 1;
                } catch (Exception unsupported) {
                    return false;
                }
            }
        };
    }

    /**
     * Cancellation and a closed launcher are checked before VendorState. VendorState is read again
     * on every call, so permission can be withdrawn in the middle of a polling loop, and its
     * reason becomes the exception message.
     */
    private void gate(ClimateCommandBridge.Cancelled cancelled) {
        if (cancelled.get() || launcher.isClosed()) throw new IllegalStateException("Отменено");
        VendorState state = VendorState.read(context);
        if (!state.permitted) throw new IllegalStateException(state.reason);
    }

    private JSONObject read(IBinder control) throws Exception {
        JSONObject observed = transact(control, 1);
        requireFresh(observed);
        return observed;
    }

    private JSONObject readShade(IBinder control) throws Exception {
        JSONObject observed = transact(control, 1);
        requireFreshTimestamp(observed);
        return observed;
    }

    /**
     * Rejects any status other than "success" before checking age, so a failed read never counts
     * toward a confirmation streak.
     */
    private static void requireFresh(JSONObject observed) throws Exception {
        if (!"success".equals(observed.optString("status")))
            throw new IllegalStateException("Нет данных автомобиля");
        requireFreshTimestamp(observed);
    }

    /**
     * Age must fall within 0 to 1500 ms. Example: a stamp of 10000 read at 11600 gives an age of
     * 1600 and is rejected. A negative age means the stamp is ahead of this clock. A missing stamp
     * makes getLong throw.
     */
    private static void requireFreshTimestamp(JSONObject observed) throws Exception {
        long age = SystemClock.elapsedRealtime() - observed.getLong("elapsedRealtime");
        if (age < 0 || age > 1_500) {
            throw new IllegalStateException("Устаревшие данные автомобиля");
        }
    }

    /**
     * Writes the interface token and then each int in argument order. A false return from transact
     * is treated as unsupported. readException rethrows any exception written by the remote side
     * before the JSON string is parsed.
     */
    private JSONObject transact(IBinder control, int code, int... values)
            throws Exception {
        if (control == null) throw new IllegalStateException("Модуль отключился");
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("com.minetor.launcher.voice.VehicleControl");
            for (int value : values) request.writeInt(value);
            if (!control.transact(code, request, reply, 0)) {
                throw new IllegalStateException("Команда недоступна");
            }
            reply.readException();
            return new JSONObject(reply.readString());
        } finally {
            reply.recycle();
            request.recycle();
        }
    }

    void close() { launcher.close(); }

    /**
     * confirmed is true only when state reads verified the outcome, or the roof was already in
     * place. cue is a short tag separate from the spoken message.
     */
    static final class Result {
        final boolean confirmed;
        final String message;
        final String cue;

        Result(boolean confirmed, String message, String cue) {
            this.confirmed = confirmed;
            this.message = message;
            this.cue = cue;
        }
    }
}
