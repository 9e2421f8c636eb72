/*
 * Sends a voice media command (source selection, FM pause or Bluetooth power) to another app's
 * bound service over a raw Binder protocol, and reports success only after that app confirms the
 * effect. execute checks the command shape and binds only if the package's signing certificate
 * hash matches. It then waits up to 3 s for the binder, checks the interface descriptor and
 * capability JSON, submits the operation, and polls its status every 180 ms for up to 11 s. Before
 * each step, gate aborts by exception on cancellation or when VendorState forbids the action. The
 * finally block cancels any accepted request and unbinds; if the service or capability is missing,
 * unavailable builds the fallback result.
 */
package com.minetor.wake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;

import java.security.MessageDigest;

import org.json.JSONObject;

final class MediaCommandBridge {
    private static final String MUSIC_PACKAGE = "com.minetor.music";
    private static final String MUSIC_CERTIFICATE = "cc3dc1e450abf7ea5f8e15cb07854b2b53462a425bb136728a41dbeed2895950";
    private static final ComponentName COMPONENT = new ComponentName(MUSIC_PACKAGE, MUSIC_PACKAGE + ".VoiceMediaControlService");
    private static final String DESCRIPTOR = "com.minetor.music.voice.MediaControl";

    private final Context context;

    MediaCommandBridge(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Only four command shapes pass: MEDIA_SOURCE with target RADIO and operation OFF; PAUSE_MEDIA
     * with target ALL and operation OFF; MEDIA_SOURCE with operation ON and target RADIO, BT_AUDIO
     * or USB_AUDIO; BLUETOOTH with target ALL and operation ON or OFF. Everything else returns
     * "unsupported" before any binding.
     */
    VehicleCommandBridge.Result execute(VoiceCommand.Command command, ClimateCommandBridge.Cancelled cancelled) {
        if (command == null || cancelled == null) {
            return failed("Медиакоманда недоступна", "unsupported");
        }
        boolean bluetoothPower = command.kind == VoiceCommand.BLUETOOTH;
        boolean confirmedFmPause = command.kind == VoiceCommand.MEDIA_SOURCE
                && command.target == VoiceCommand.RADIO
                && command.operation == VoiceCommand.OFF;
        boolean legacyFmPause = command.kind == VoiceCommand.PAUSE_MEDIA
                && command.target == VoiceCommand.ALL
                && command.operation == VoiceCommand.OFF;
        boolean legacySourceSelection = command.kind == VoiceCommand.MEDIA_SOURCE
                && command.operation == VoiceCommand.ON
                && command.target >= VoiceCommand.RADIO
                && command.target <= VoiceCommand.USB_AUDIO;
        if (!confirmedFmPause && !legacyFmPause && !legacySourceSelection
                && !(bluetoothPower && command.target == VoiceCommand.ALL
                && (command.operation == VoiceCommand.ON || command.operation == VoiceCommand.OFF))) {
            return failed("Эта медиакоманда не поддерживается", "unsupported");
        }
        // The method blocks in sleep loops, and ServiceConnection callbacks are delivered on the
        // main thread by default, so waiting on it would never see the binder arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return failed("Медиакоманда требует рабочего потока", "failed");
        }
        Connection connection = new Connection();
        // Pause commands map to protocol operation 6, Bluetooth power to 4, and source selection
        // to 2. For example, MEDIA_SOURCE, operation ON, target USB_AUDIO sends operation 2 with
        // target 2 and ends with the USB message.
        int protocolOperation = confirmedFmPause || legacyFmPause ? 6 : bluetoothPower ? 4 : 2;
        // Protocol target: 1 for radio off / Bluetooth on, 0 for media pause / Bluetooth off
        int target = legacyFmPause || confirmedFmPause ? (confirmedFmPause ? 1 : 0) : bluetoothPower
                ? (command.operation == VoiceCommand.ON ? 1 : 0)
                : command.target;
        boolean serviceBound = false;
        long requestId = -1L;
        boolean requestAccepted = false;
        try {
            gate(cancelled);
            // trustedMusic runs first, so bindService is never attempted for an unmatched package.
            // finally unbinds even when serviceBound is false, as a refused bind stays registered.
            serviceBound = trustedMusic() && context.bindService(
                    new Intent().setComponent(COMPONENT), connection, Context.BIND_AUTO_CREATE);
            if (!serviceBound) {
                return unavailable(bluetoothPower, confirmedFmPause || legacyFmPause, target, cancelled);
            }
            // The binder is checked every 40 ms, with gate run each round, so cancellation stops
            // the wait early.
            long deadline = SystemClock.elapsedRealtime() + 3_000;
            while (connection.service == null && SystemClock.elapsedRealtime() < deadline) {
                gate(cancelled);
                SystemClock.sleep(40);
            }
            IBinder service = connection.service;
            if (service == null) return unavailable(bluetoothPower, confirmedFmPause || legacyFmPause, target, cancelled);
            if (!DESCRIPTOR.equals(service.getInterfaceDescriptor())) {
                return failed("Несовместимый медиамодуль", "failed");
            }
            // Operation 1 carries no payload and returns capabilities; the flag that must be true
            // depends on the command: "pause", "bluetoothPower" or "sourceSelection".
            JSONObject capabilities = call(service, 1, 0, 0L);
            if (!"success".equals(capabilities.optString("status"))
                    || capabilities.optInt("protocolVersion") != 1
                    || !capabilities.optBoolean(confirmedFmPause || legacyFmPause
                    ? "pause" : bluetoothPower ? "bluetoothPower" : "sourceSelection")) {
                return unavailable(bluetoothPower, confirmedFmPause || legacyFmPause, target, cancelled);
            }
            gate(cancelled);
            JSONObject accepted = call(service, protocolOperation, target, 0L);
            if (!"accepted".equals(accepted.optString("status"))) {
                return failed(accepted.optString("message", "Плеер не принял запрос"), "failed");
            }
            // getLong throws when requestId is missing, which lands in the catch. requestAccepted
            // becomes true only after a valid id is read, so finally never sends a cancel for -1.
            requestId = accepted.getLong("requestId");
            requestAccepted = true;
            deadline = SystemClock.elapsedRealtime() + 11_000;
            while (SystemClock.elapsedRealtime() < deadline) {
                gate(cancelled);
                // Operation 3 polls by requestId; the reply must echo the same requestId,
                // operation and target, or the exchange is treated as incompatible.
                JSONObject status = call(service, 3, 0, requestId);
                if (status.optLong("requestId", -1L) != requestId
                        || status.optInt("operation", -1) != protocolOperation
                        || status.optInt("target", -1) != target) {
                    return failed("Несовместимый ответ плеера", "failed");
                }
                // The service stamps its status with the device's elapsedRealtime clock, and the
                // stamp must be 0..2000 ms old. A stamp of 5000 read at 7500 gives age 2500 and
                // fails; a stamp ahead of now gives a negative age and also fails.
                long age = SystemClock.elapsedRealtime() - status.getLong("elapsedRealtime");
                if (age < 0 || age > 2_000) return failed("Нет свежего подтверждения плеера", "failed");
                String state = status.optString("status");
                // Success needs both status "confirmed" and a boolean true in "confirmed";
                // Boolean.TRUE.equals rejects a missing field or the string "true".
                if ("confirmed".equals(state) && Boolean.TRUE.equals(status.opt("confirmed"))) {
                    gate(cancelled);
                    if (confirmedFmPause) {
                        return new VehicleCommandBridge.Result(true, status.optString("message", "Радио выключено"), "radio_off");
                    }
                    if (legacyFmPause) {
                        return new VehicleCommandBridge.Result(true, status.optString("message", "Воспроизведение приостановлено"), "media_paused");
                    }
                    if (bluetoothPower) {
                        String message = target == 1
                                ? "Bluetooth включён" : "Bluetooth выключен";
                        return new VehicleCommandBridge.Result(true, message, "done");
                    }
                    String message = target == 0 ? "Радио включено"
                            : target == 1 ? "Музыка Bluetooth включена"
                            : "Музыка с USB включена";
                    return new VehicleCommandBridge.Result(true, message, "done");
                }
                // Any state other than "pending" ends the wait with the player's message;
                // "pending" waits 180 ms before the next poll.
                if (!"pending".equals(state)) {
                    return failed(status.optString("message", "Выполнение медиакоманды не подтверждено"), "failed");
                }
                SystemClock.sleep(180);
            }
            return failed("Выполнение медиакоманды не подтверждено", "failed");
        } catch (Exception error) {
            return failed(cancelled.get()
                    ? "Отменено"
                    : "Не удалось подтвердить выполнение медиакоманды", cancelled.get() ? "cancelled" : "failed");
        } finally {
            // Operation 5 cancels the accepted request as best effort; it is skipped if the
            // service has disconnected, and its errors are ignored.
            if (requestAccepted && connection.service != null) {
                try { call(connection.service, 5, 0, requestId); } catch (Exception ignored) {}
            }
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, which is ignored here.
            try { context.unbindService(connection); } catch (IllegalArgumentException ignored) {}
        }
    }

    private VehicleCommandBridge.Result unavailable(boolean bluetoothPower, boolean pause, int target,
                               ClimateCommandBridge.Cancelled cancelled) {
        // Only Bluetooth-on has a fallback, which opens the system Bluetooth settings screen. The
        // result still has success false with status "media_opening", because enabling was not
        // confirmed.
        if (bluetoothPower && target == 1) {
            try {
                gate(cancelled);
                Intent settings = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                        .setPackage("com.android.settings")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (context.getPackageManager().resolveActivity(settings,
                        PackageManager.MATCH_DEFAULT_ONLY) == null) {
                    return failed("Штатный экран Bluetooth недоступен", "failed");
                }
                gate(cancelled);
                context.startActivity(settings);
                return failed(
                        "Открыты настройки Bluetooth. Включение не подтверждено",
                        "media_opening");
            } catch (Exception error) {
                return failed(cancelled.get() ? "Отменено"
                                : "Не удалось открыть настройки Bluetooth",
                        cancelled.get() ? "cancelled" : "failed");
            }
        }
        // Pause, Bluetooth-off and source commands each get their own update message, all with
        // status "unsupported".
        return failed(pause ? "Для паузы обновите Weltmeister Audio до версии 0.2.15 или новее"
                : bluetoothPower
                ? "Подтверждённое отключение Bluetooth недоступно: обновите Weltmeister Audio"
                : "Для этой команды обновите Weltmeister Audio до версии 0.2.9 или новее",
                "unsupported");
    }

    /**
     * Throws instead of returning a flag so that every caller's catch turns cancellation or a
     * vendor refusal into a failed result.
     */
    private void gate(ClimateCommandBridge.Cancelled cancelled) {
        if (cancelled.get()) throw new IllegalStateException("Отменено");
        VendorState vendor = VendorState.read(context);
        if (!vendor.permitted) throw new IllegalStateException(vendor.reason);
    }

    /**
     * Requires exactly one signer and compares the lowercase hex SHA-256 of its certificate with
     * MUSIC_CERTIFICATE. Any exception, including a package that is not installed, yields false.
     */
    private boolean trustedMusic() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    MUSIC_PACKAGE, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length != 1 || signatures[0] == null) return false;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder digest = new StringBuilder();
            for (byte value : hash) {
                // Each byte becomes two hex digits, high nibble first; byte -89 masks to 167,
                // giving nibble 10 ('a') and 7, so "a7".
                digest.append("0123456789abcdef".charAt((value & 0xff) >>> 4))
                        .append("0123456789abcdef".charAt(value & 0x0f));
            }
            return MUSIC_CERTIFICATE.equals(digest.toString());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The Binder transaction code equals the operation. Operations 2, 4 and 6 append an int value,
     * 3 and 5 append the requestId long, and 1 sends only the interface token.
     */
    private static JSONObject call(IBinder service, int operation, int value, long requestId) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (operation == 2 || operation == 4 || operation == 6) data.writeInt(value);
            if (operation == 3 || operation == 5) data.writeLong(requestId);
            // transact returns false when the remote side does not handle the code, which is
            // turned into an exception here.
            if (!service.transact(operation, data, reply, 0)) {
                throw new IllegalStateException("Медиамодуль не поддерживает запрос");
            }
            // readException rethrows an exception written by the remote side before the JSON
            // string is parsed.
            reply.readException();
            return new JSONObject(reply.readString());
        } finally {
            // Both parcels are recycled on every path, including parse failures.
            reply.recycle();
            data.recycle();
        }
    }

    private static VehicleCommandBridge.Result failed(String message, String status) { return new VehicleCommandBridge.Result(false, message, status); }

    /**
     * service is volatile because the main thread writes it in the callbacks while the worker
     * thread in execute polls it.
     */
    private static final class Connection implements ServiceConnection {
        volatile IBinder service;
        @Override public void onServiceConnected(ComponentName name, IBinder binder) { service = binder; }
        @Override public void onServiceDisconnected(ComponentName name) { service = null; }
    }
}
