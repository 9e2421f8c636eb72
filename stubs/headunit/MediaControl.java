/*
 * Stand-in for the music player's MediaControl binder (com.minetor.music's
 * VoiceMediaControlService; stubs/, not the player). It keeps the player's state: source (0 radio,
 * 1 Bluetooth, 2 USB), Bluetooth power, a USB medium and whether it plays. Operations, each with
 * the descriptor and answered in JSON: 1 capabilities; 2 select source, 4 Bluetooth power (1 on,
 * 0 off), 6 pause (1 radio, 0 whatever plays), each with an int target, accepted with a request id
 * or refused; 3 status of a request by its id, "pending" for pendingMillis after it was accepted
 * and then carried out and confirmed from the state; 5 cancel a request by its id.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaControl extends Binder {
    private static final String DESCRIPTOR = "com.minetor.music.voice.MediaControl";
    /** What operation 1 reports; an older player lacks some of these. */
    public final JSONObject capabilities = Car.reply("status", "success", "protocolVersion", 1,
            "sourceSelection", true, "bluetoothPower", true, "pause", true);
    /** How long a request stays pending; tests may make it never complete. */
    public long pendingMillis = 500;
    public int source;
    public boolean bluetooth, usb, playing = true;
    /** Accepted requests by id: operation, target, and when they are carried out. */
    private final Map<Long, long[]> requests = new HashMap<>();
    private long nextId = 1;

    public MediaControl() {
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 6) return false;
        data.enforceInterface(DESCRIPTOR);
        JSONObject answer;
        if (code == 1) {
            answer = capabilities;
        } else if (code == 3 || code == 5) {
            long id = data.readLong();
            long[] request = code == 5 ? requests.remove(id) : requests.get(id);
            answer = request == null ? Car.reply("status", "unknown", "message", "Запрос не найден")
                    : code == 5 ? Car.reply("status", "cancelled", "requestId", id) : status(id, request);
        } else {
            int target = data.readInt();
            String refusal = code == 2 && target == 1 && !bluetooth ? "Bluetooth выключен"
                    : code == 2 && target == 2 && !usb ? "USB-носитель не подключён"
                    : code == 2 && (target < 0 || target > 2) ? "Нет такого источника" : null;
            if (refusal != null) {
                answer = Car.reply("status", "refused", "message", refusal);
            } else {
                long id = nextId++;
                requests.put(id, new long[] {code, target, SystemClock.elapsedRealtime() + pendingMillis});
                answer = Car.reply("status", "accepted", "requestId", id);
            }
        }
        reply.writeNoException();
        reply.writeString(answer.toString());
        return true;
    }

    /** Carries the request out once it is due, then confirms it from the player's state. */
    private JSONObject status(long id, long[] request) {
        int operation = (int) request[0];
        int target = (int) request[1];
        if (request[2] >= 0 && SystemClock.elapsedRealtime() >= request[2]) {
            request[2] = -1;
            if (operation == 2) {
                source = target;
                playing = true;
            } else if (operation == 4) {
                bluetooth = target == 1;
            } else if (target == 0 || source == 0) {
                playing = false;
            }
        }
        boolean done = request[2] < 0;
        boolean confirmed = done && (operation == 2 ? source == target && playing
                : operation == 4 ? bluetooth == (target == 1)
                : target == 1 ? source != 0 || !playing : !playing);
        JSONObject answer = Car.reply("requestId", id, "operation", operation, "target", target,
                "elapsedRealtime", SystemClock.elapsedRealtime(), "confirmed", confirmed,
                "status", confirmed ? "confirmed" : done ? "failed" : "pending");
        if (done && !confirmed) Car.put(answer, "message", "Состояние плеера изменилось");
        return answer;
    }
}
