/*
 * Stand-in for the car's climate and body (stubs/, not the car), as the launcher's voice services
 * and the stock platform service reach them. It keeps each value by name and answers from it. A
 * requested change takes effect delay ms later by SystemClock; a zone temperature then walks to its
 * target half a degree every STEP ms, and with SYNC on the driver's zone carries the passenger's.
 * While climate is off (acEnabled 0) temperature, fan and air intake requests are refused.
 */
package headunit;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Car {
    static final long STEP = 100;
    /** How long the car takes to start carrying out a request; tests may make it never do so. */
    public long delay = 300;
    private final Map<String, Integer> values = new HashMap<>();
    private final Map<String, Integer> targets = new HashMap<>();
    private final Map<String, Long> due = new HashMap<>();

    public Car() {
        // 22 °C in both zones, kept in half-degrees; on, idle, roof and shade closed.
        for (Object[] pair : new Object[][] {{"driver", 44}, {"passenger", 44}, {"sync", 0},
                {"fanRaw", 3}, {"acEnabled", 1}, {"autoEnabled", 0}, {"cycleMode", 0},
                {"rearDefogEnabled", 0}, {"driverSeatHeatRaw", 0}, {"passengerSeatHeatRaw", 0},
                {"roofRaw", 3}, {"shadeRaw", 3}, {"handles", 0}, {"screensaver", 0}, {"power", 2},
                {"rearDefogEquipped", 1}, {"mirrorHeaterEquipped", 1}, {"seatHeatEquipped", 1}}) {
            values.put((String) pair[0], (Integer) pair[1]);
        }
    }

    /** Sets a value at once, as the driver's own hand on a control would. */
    public synchronized void put(String name, int value) {
        values.put(name, value);
        targets.remove(name);
    }

    public synchronized int get(String name) {
        Integer target = targets.get(name);
        if (target != null) {
            long now = SystemClock.elapsedRealtime();
            int value = values.get(name);
            boolean zone = name.equals("driver") || name.equals("passenger");
            while (value != target && now >= due.get(name)) {
                value = zone ? value + Integer.signum(target - value) : target;
                due.put(name, due.get(name) + STEP);
            }
            values.put(name, value);
            if (value == target) targets.remove(name);
        }
        return values.get(name);
    }

    /** Starts a change and answers as the launcher does: sent, or blocked with the reason. */
    synchronized JSONObject request(String name, int value) {
        if (get("acEnabled") == 0 && (name.equals("driver") || name.equals("passenger")
                || name.equals("fanRaw") || name.equals("cycleMode"))) {
            return reply("status", "blocked", "message", "Климатическая система выключена");
        }
        targets.put(name, value);
        due.put(name, SystemClock.elapsedRealtime() + delay);
        return reply("status", "sent");
    }

    /** Zone 0 is the driver's, and with SYNC on it sets both; zone 1 is the passenger's. */
    synchronized JSONObject temperature(int halfDegrees, int zone) {
        if (halfDegrees < 32 || halfDegrees > 64 || zone < 0 || zone > 1) {
            return reply("status", "blocked", "message", "Нет такой температуры");
        }
        if (zone == 0 && get("sync") == 1) request("passenger", halfDegrees);
        return request(zone == 0 ? "driver" : "passenger", halfDegrees);
    }

    /** A zone's temperature as the car's raw code: 16 °C is 31, 32 °C is 32, 16.5..31.5 °C 0..30. */
    int raw(String zone) {
        int half = get(zone);
        return half == 32 ? 31 : half == 64 ? 32 : half - 33;
    }

    /** A success reply stamped with SystemClock's elapsedRealtime, carrying the named values. */
    synchronized JSONObject state(String... names) {
        JSONObject state = reply("status", "success", "elapsedRealtime", SystemClock.elapsedRealtime());
        for (String name : names) put(state, name, get(name));
        return state;
    }

    static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static JSONObject reply(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) put(json, (String) pairs[i], pairs[i + 1]);
        return json;
    }
}
