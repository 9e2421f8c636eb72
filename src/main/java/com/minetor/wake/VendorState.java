/*
 * Takes a one-shot snapshot of head-unit status from a shared content provider and decides whether
 * the assistant may act now. read queries up to three tables through row and walks a fixed order
 * of checks. It returns the first refusal with a user-facing reason, or a permitted state, and any
 * query or parse failure also becomes a refusal. voiceActive and ttsOnly mark refusals caused by
 * the stock assistant or its speech.
 */
package com.minetor.wake;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

final class VendorState {
    private static final String BASE =
            "content://com.yftech.mainservice.ShareDataProvider/data/";

    final boolean permitted;
    final String reason;
    /**
     * Monotonic time since boot when this snapshot was built, unaffected by wall-clock changes.
     */
    final long at = SystemClock.elapsedRealtime();
    final boolean voiceActive;
    final boolean ttsOnly;

    /**
     * Short form for refusals unrelated to the stock assistant, with both flags false.
     */
    private VendorState(boolean permitted, String reason) {
        this(permitted, reason, false, false);
    }

    private VendorState(boolean permitted, String reason, boolean voiceActive,
            boolean ttsOnly) {
        this.permitted = permitted;
        this.reason = reason;
        this.voiceActive = voiceActive;
        this.ttsOnly = ttsOnly;
    }

    /**
     * The first failing check decides the single reason. For example, power 2, vr_state 0, idle
     * phones, car_reverse 1 and tts_state 1 yield the gear reason, not the speech one.
     */
    static VendorState read(Context context) {
        try {
            Map<String, Integer> system = row(context, "table_system",
                    "vr_state", "tts_state", "power_state", "tboxphone_state");
            // Unboxing cannot meet a null here, because row either stores every requested column
            // or throws.
            int power = system.get("power_state");
            if (power != 2 && power != 5) {
                return new VendorState(false, "Ожидание включения ГУ");
            }
            if (system.get("vr_state") != 0) {
                return new VendorState(false, "Штатный помощник занят",
                        true, false);
            }
            if (!idlePhone(system.get("tboxphone_state"))) {
                return new VendorState(false, "Телефонный разговор или вызов");
            }
            // The Bluetooth table is queried only after the system row passes, so an earlier
            // refusal skips this query.
            Map<String, Integer> bluetooth = row(
                    context, "table_bt", "phone_state");
            if (!idlePhone(bluetooth.get("phone_state"))
                    || !idlePhone(system.get("tboxphone_state"))) {
                return new VendorState(false,
                        "Телефонный разговор или вызов");
            }
            Map<String, Integer> car = row(context, "table_car_status",
                    "car_reverse", "car_avm360");
            if (car.get("car_reverse") != 2) {
                return new VendorState(false,
                        "Задний ход или неизвестное состояние передачи");
            }
            // car_avm360 must be exactly 2 to pass. A value of 1 gets its own reason, and every
            // other value counts as unknown.
            if (car.get("car_avm360") == 1) {
                return new VendorState(false, "Активна камера кругового обзора");
            }
            if (car.get("car_avm360") != 2) {
                return new VendorState(false, "Неизвестное состояние камеры");
            }
            // Speech output is checked last, so ttsOnly is set only when every other condition has
            // already passed.
            if (system.get("tts_state") != 0) {
                return new VendorState(false,
                        "Штатное озвучивание активно", true, true);
            }
            return new VendorState(true, "ГУ готово к вызову помощника");
        } catch (Exception e) {
            return new VendorState(false,
                    "Нет подтверждённых состояний ГУ: "
                            + e.getClass().getSimpleName());
        }
    }

    /**
     * Only 0 and 4 count as idle. The same rule is used for both the tboxphone and Bluetooth phone
     * states.
     */
    private static boolean idlePhone(int state) {
        return state == 0 || state == 4;
    }

    /**
     * Reads only the first row of BASE plus table with exactly the given projection and maps each
     * column to its integer. Values are fetched as strings and parsed, so text columns holding
     * digits are accepted. The cursor is closed in finally on every path once it is obtained.
     */
    private static Map<String, Integer> row(
            Context context, String table, String... columns) {
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(BASE + table), columns, null, null, null);
        if (cursor == null) throw new IllegalStateException("Нет данных " + table);
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalStateException("Пустые данные " + table);
            }
            Map<String, Integer> values = new HashMap<>();
            for (String column : columns) {
                int index = cursor.getColumnIndexOrThrow(column);
                if (cursor.isNull(index)) {
                    throw new IllegalStateException("Неизвестно " + column);
                }
                values.put(column, Integer.valueOf(cursor.getString(index)));
            }
            return values;
        } finally {
            cursor.close();
        }
    }
}
