/*
 * Allows only fixed comfort presets: 50 or 36 half-degrees, fan speed 4 and zone 0. It wraps a
 * ClimateTarget and adds the fan and power checks needed before and after applying a preset.
 */
package com.minetor.wake;

final class ComfortTarget {
    final ClimateTarget temperature;
    final int fanSpeed;

    ComfortTarget(int halfDegrees, int fanSpeed, int zone) {
        if ((halfDegrees != 50 && halfDegrees != 36) || fanSpeed != 4 || zone != 0)
            throw new IllegalArgumentException("Неизвестный режим комфорта");
        this.temperature = new ClimateTarget(halfDegrees, zone);
        this.fanSpeed = fanSpeed;
    }

    /**
     * Power 0 asks the user to switch climate on. Any other power value besides 1, or a fan
     * outside 1..8, counts as unconfirmed data. Null means the preset may be applied.
     */
    String precondition(int fan, int power) {
        if (power == 0) return "Сначала включите климатическую систему";
        if (power != 1 || fan < VoiceCommand.MIN_FAN_SPEED || fan > VoiceCommand.MAX_FAN_SPEED)
            return "Нет подтверждённых данных вентилятора и климатической системы";
        return null;
    }

    boolean reached(int first, int second, int rawZone, int fan, int power) {
        // Power must be 1 and the fan must exactly match the preset, in addition to the
        // temperature check.
        return power == 1 && fan == fanSpeed && temperature.reached(first, second, rawZone);
    }

    String success() {
        return "Установлено " + temperature.degrees() + " °C, вентилятор " + fanSpeed;
    }
}
