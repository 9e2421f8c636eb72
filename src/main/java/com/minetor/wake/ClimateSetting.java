/*
 * Turns one voice command into a single climate setting, either a change with a requested value or
 * a read-back query, each keyed by a transaction code. The setting then checks a JSON vehicle
 * snapshot: supportedBy tests protocol and feature versions, and unavailable gives the first
 * reason the request cannot go ahead, using read for the current value. After the change is
 * accepted, report builds the spoken text and event name from the accepted value. Instances are
 * immutable and hold no shared state.
 */
package com.minetor.wake;

import org.json.JSONObject;

final class ClimateSetting {
    private static final int FAN = 5;
    private static final int REAR_HEAT = 6;
    private static final int INTAKE = 7;
    private static final int POWER = 9;
    final boolean query;
    final int transaction, requested;
    private final boolean mirrorsRequested;

    private ClimateSetting(int transaction, int requested, boolean query,
                           boolean mirrorsRequested) {
        this.transaction = transaction;
        this.requested = requested;
        this.query = query;
        this.mirrorsRequested = mirrorsRequested;
    }

    /**
     * FAN, HEATING, AIR_SOURCE and CLIMATE_POWER become change requests; operation ON (or
     * RECIRCULATE) maps to 1 and any other operation to 0. HEATING also sets mirrorsRequested when
     * target is MIRRORS or ALL. CLIMATE_STATUS is a query with requested -1. A CLIMATE_STATUS
     * target other than FAN_STATUS, AIR_STATUS or REAR_HEAT_STATUS breaks out of the switch and
     * throws, as any unknown kind does.
     */
    static ClimateSetting forCommand(VoiceCommand.Command command) {
        switch (command.kind) {
            case VoiceCommand.FAN:
                return new ClimateSetting(FAN, command.fanSpeed, false, false);
            case VoiceCommand.HEATING:
                return new ClimateSetting(REAR_HEAT, command.operation == VoiceCommand.ON ? 1 : 0, false,
                        command.target == VoiceCommand.MIRRORS || command.target == VoiceCommand.ALL);
            case VoiceCommand.AIR_SOURCE:
                return new ClimateSetting(INTAKE, command.operation == VoiceCommand.RECIRCULATE ? 1 : 0,
                        false, false);
            case VoiceCommand.CLIMATE_STATUS:
                // Status queries: target selects which setting to read back
                if (command.target == VoiceCommand.FAN_STATUS)
                    return new ClimateSetting(FAN, -1, true, false);
                if (command.target == VoiceCommand.AIR_STATUS)
                    return new ClimateSetting(INTAKE, -1, true, false);
                if (command.target == VoiceCommand.REAR_HEAT_STATUS)
                    return new ClimateSetting(REAR_HEAT, -1, true, false);
                break;
            case VoiceCommand.CLIMATE_POWER:
                return new ClimateSetting(POWER, command.operation == VoiceCommand.ON ? 1 : 0,
                        false, false);
        }
        throw new IllegalArgumentException("Неизвестная настройка климата");
    }

    /**
     * Every setting needs status "success", protocolVersion at least 4 and hvacSnapshotVersion at
     * least 1; a missing key reads as 0 and fails. Queries need nothing more. Changes also need
     * their own feature version and mode, and INTAKE is the fall-through case.
     */
    boolean supportedBy(JSONObject snapshot) {
        if (!"success".equals(snapshot.optString("status"))
                || snapshot.optInt("protocolVersion") < 4
                || snapshot.optInt("hvacSnapshotVersion") < 1) return false;
        if (query) return true;
        if (transaction == FAN)
            return snapshot.optInt("fanVersion") >= 1
                    && "ui_set".equals(snapshot.optString("fanMode"));
        if (transaction == REAR_HEAT)
            return snapshot.optInt("rearDefogVersion") >= 1
                    && "stock_set".equals(snapshot.optString("rearDefogMode"));
        if (transaction == POWER) return snapshot.optInt("climatePowerVersion") >= 1;
        return snapshot.optInt("intakeVersion") >= 1
                && "ui_set".equals(snapshot.optString("intakeMode"));
    }

    /**
     * Returns the first blocking reason message, or null when the setting can proceed. Power must
     * be exactly 2, and a missing key reads as -1, which fails. Fan changes are refused when
     * acEnabled is 0 but allowed when it is missing. A current value that read cannot give also
     * blocks.
     */
    String unavailable(JSONObject snapshot) {
        if (snapshot.optInt("power", -1) != 2) return "Автомобиль не готов";
        if (transaction == REAR_HEAT
                && snapshot.optInt("rearDefogEquipped", -1) != 1)
            return "Обогрев заднего стекла недоступен";
        if (mirrorsRequested && snapshot.optInt("mirrorHeaterEquipped", -1) != 1)
            return "Оборудование для обогрева зеркал не подтверждено";
        if (transaction == FAN && !query && snapshot.optInt("acEnabled", -1) == 0)
            return "Сначала включите климатическую систему";
        return read(snapshot) < 0 ? "Нет текущих данных для этой настройки" : null;
    }

    /**
     * Returns the current value, or -1 when it is missing or out of range. FAN and POWER both
     * start from acEnabled. POWER returns it as it is. FAN returns it unless it is 1, so acEnabled
     * 0 reads as fan 0, and -1 stays -1. With acEnabled 1, FAN reads fanRaw limited to 1..8.
     */
    int read(JSONObject snapshot) {
        if (transaction == REAR_HEAT) return value(snapshot, "rearDefogEnabled", 0, 1);
        if (transaction == INTAKE) return value(snapshot, "cycleMode", 0, 2);
        int ac = value(snapshot, "acEnabled", 0, 1);
        return transaction == POWER || ac != 1 ? ac : value(snapshot, "fanRaw",
                VoiceCommand.MIN_FAN_SPEED, VoiceCommand.MAX_FAN_SPEED);
    }

    /**
     * A missing key defaults to -1, and an out-of-range value also becomes -1, so fanRaw 9 gives
     * -1.
     */
    private static int value(JSONObject snapshot, String name, int min, int max) {
        int value = snapshot.optInt(name, -1);
        return value < min || value > max ? -1 : value;
    }

    /**
     * Always reports success. For fans, 0 gives "fan_off" and 3 gives "fan_3". For intake, any
     * value other than 0 or 1 counts as automatic.
     */
    VehicleCommandBridge.Result report(int accepted, JSONObject snapshot) {
        String speech, event;
        if (transaction == FAN) {
            speech = accepted == 0 ? "Вентилятор выключен" : "Скорость вентилятора " + accepted;
            event = accepted == 0 ? "fan_off" : "fan_" + accepted;
        } else if (transaction == INTAKE) {
            speech = accepted == 0 ? "Забор воздуха с улицы" :
                    accepted == 1 ? "Включена рециркуляция" : "Автоматический забор воздуха";
            event = accepted == 0 ? "air_outside" : accepted == 1 ? "air_inside" : "air_auto";
        } else if (transaction == POWER) {
            speech = accepted == 1 ? "Климат включён" : "Климат выключен";
            event = accepted == 1 ? "climate_on" : "climate_off";
        } else {
            // Mirror wording depends on the snapshot's mirrorHeaterEquipped flag, not on
            // mirrorsRequested.
            boolean mirrors = snapshot.optInt("mirrorHeaterEquipped", -1) == 1;
            speech = "Обогрев заднего стекла" + (mirrors ? " и зеркал" : "")
                    + (accepted == 1 ? " включён" : " выключен");
            event = (mirrors ? "heat_mirrors_" : "heat_") + (accepted == 1 ? "on" : "off");
        }
        return new VehicleCommandBridge.Result(true, speech, event);
    }
}
