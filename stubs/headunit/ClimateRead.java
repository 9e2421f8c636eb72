/*
 * Stand-in for the launcher's ClimateRead binder (its VoiceClimateReadService; stubs/, not the
 * launcher). Transaction 1, with the interface token, answers the Car's climate as JSON: both
 * zones' raw temperature codes, SYNC, fan, climate power and auto, stamped with elapsedRealtime.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;

import org.json.JSONObject;

public class ClimateRead extends Binder {
    private final Car car;

    public ClimateRead(Car car) {
        this.car = car;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1) return false;
        data.enforceInterface("com.minetor.launcher.voice.ClimateRead");
        JSONObject answer = car.state("sync", "fanRaw", "acEnabled", "autoEnabled");
        Car.put(answer, "driverRaw", car.raw("driver"));
        Car.put(answer, "passengerRaw", car.raw("passenger"));
        reply.writeNoException();
        reply.writeString(answer.toString());
        return true;
    }
}
