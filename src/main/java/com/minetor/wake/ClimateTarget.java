/*
 * Holds a target temperature in half-degree units with a zone index. It converts to and from the
 * raw codes 0..32 found in readings. Callers use it to test whether two zone readings reached,
 * passed or are near the target.
 */
package com.minetor.wake;

final class ClimateTarget {
    final int halfDegrees, zone;

    ClimateTarget(int halfDegrees, int zone) {
        // 32..64 half-degrees is 16..32 °C; zone must be 0 or 1.
        if (halfDegrees < 32 || halfDegrees > 64 || zone < 0 || zone > 1)
            throw new IllegalArgumentException(
                    "Нужна температура от 16 до 32 °C с шагом 0,5");
        this.halfDegrees = halfDegrees;
        this.zone = zone;
    }

    // Raw codes map to half-degrees: 0..30 -> 33..63, 31 -> 32, 32 -> 64
    static int decode(int value) {
        if (value < 0 || value > 32)
            throw new IllegalArgumentException("Температура неизвестна");
        return value == 31 ? 32 : value == 32 ? 64 : value + 33;
    }

    int raw() {
        // Inverse of decode, so 45 half-degrees (22.5 °C) gives code 12, and decode(12) gives 45.
        return halfDegrees == 32 ? 31 : halfDegrees == 64 ? 32 : halfDegrees - 33;
    }

    int selected(int temperatureA, int temperatureB) {
        return zone == 0 ? temperatureA : temperatureB;
    }

    boolean reached(int temperatureA, int temperatureB, int rawZone) {
        if (temperatureA < 0 || temperatureA > 32 || temperatureB < 0 || temperatureB > 32
                || (rawZone != 0 && rawZone != 1)) return false;
        int target = selected(temperatureA, temperatureB);
        // A raw zone flag of 1 also needs both readings equal; 0 checks only the selected one.
        return target == raw() && (rawZone == 0 || temperatureA == temperatureB);
    }

    int distance(int temperatureA, int temperatureB) {
        // Result is in half-degrees; decode throws for codes outside 0..32.
        return Math.abs(decode(selected(temperatureA, temperatureB)) - halfDegrees);
    }

    boolean crossed(int beforeA, int beforeB, int afterA, int afterB) {
        int before = decode(selected(beforeA, beforeB));
        int after = decode(selected(afterA, afterB));
        // The comparisons are strict, so a reading that lands exactly on the target does not count
        // as crossing it.
        return before < halfDegrees && after > halfDegrees
                || before > halfDegrees && after < halfDegrees;
    }

    String degrees() {
        // 45 gives "22,5" and 44 gives "22".
        return Integer.toString(halfDegrees / 2) + ((halfDegrees & 1) == 0 ? "" : ",5");
    }
}
