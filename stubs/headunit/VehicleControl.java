/*
 * Stand-in for the launcher's VehicleControl binder (its VoiceVehicleControlService; stubs/, not
 * the launcher). Each transaction carries the interface token and ints and is answered with one
 * JSON string from the Car: 1 body state, 2 body command (kind 4 roof or 20 shade, operation 1
 * open or 2 close), 3 temperature (half-degrees, zone), 4 capabilities, 5 fan, 6 rear-window and
 * mirror heating, 7 air intake, 8 climate and seat snapshot, 9 climate power, 10 door handles,
 * 13 screensaver, 14 seat heating (seat 0, 1 or 4; 1 on, 0 off). A change is answered "sent" and
 * shows in later reads once the car has carried it out.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;

import org.json.JSONObject;

public class VehicleControl extends Binder {
    private static final String TOKEN = "com.minetor.launcher.voice.VehicleControl";
    private final Car car;
    /** What transaction 4 reports; an older launcher lacks some of these. */
    public final JSONObject capabilities = Car.reply("status", "success", "protocolVersion", 4,
            "temperatureMode", "verified_step", "fanVersion", 1, "fanMode", "ui_set",
            "hvacSnapshotVersion", 1, "rearDefogVersion", 1, "rearDefogMode", "stock_set",
            "intakeVersion", 1, "intakeMode", "ui_set", "climatePowerVersion", 1,
            "seatHeatVersion", 1, "sunshadeVersion", 1, "handlesVersion", 1, "screensaverVersion", 1);

    public VehicleControl(Car car) {
        this.car = car;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code < 1 || code > 14 || code == 11 || code == 12) return false;
        data.enforceInterface(TOKEN);
        JSONObject answer;
        switch (code) {
            case 1 -> answer = car.state("roofRaw", "shadeRaw");
            case 2 -> {
                int kind = data.readInt();
                int operation = data.readInt();
                answer = (kind == 4 || kind == 20) && (operation == 1 || operation == 2)
                        ? car.request(kind == 4 ? "roofRaw" : "shadeRaw", operation == 1 ? 6 : 3)
                        : Car.reply("status", "blocked", "message", "Неизвестная команда кузова");
            }
            case 3 -> answer = car.temperature(data.readInt(), data.readInt());
            case 4 -> answer = capabilities;
            case 5 -> answer = car.request("fanRaw", data.readInt());
            case 6 -> answer = car.request("rearDefogEnabled", data.readInt());
            case 7 -> answer = car.request("cycleMode", data.readInt());
            case 8 -> {
                answer = car.state("power", "acEnabled", "fanRaw", "cycleMode", "autoEnabled",
                        "rearDefogEquipped", "rearDefogEnabled", "mirrorHeaterEquipped",
                        "driverSeatHeatRaw", "passengerSeatHeatRaw");
                Car.put(answer, "seatHeatEquipped", car.get("seatHeatEquipped") == 1);
            }
            case 9 -> answer = car.request("acEnabled", data.readInt());
            case 10 -> answer = car.request("handles", 1);
            case 13 -> answer = car.request("screensaver", 1);
            default -> {
                int seat = data.readInt();
                int level = data.readInt() == 1 ? 3 : 0;
                answer = seat == 1 ? null : car.request("driverSeatHeatRaw", level);
                if (seat != 0) answer = car.request("passengerSeatHeatRaw", level);
            }
        }
        reply.writeNoException();
        reply.writeString(answer.toString());
        return true;
    }
}
