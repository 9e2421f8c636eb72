/*
 * Stand-in for the stock voice package's PlatformService binder (stubs/, not the stock service),
 * through which the older launcher's climate commands go. Transaction 4 (token, an int) answers
 * its readiness, 100 once it is up. Transaction 2 (token, a JSON command) carries out an
 * airControl SET of one zone's "temperature" in whole or half degrees ("22" or "22,5"; target
 * "主驾" driver, "副驾" passenger) on the Car, and answers JSON like the launcher does.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;

import org.json.JSONObject;

public class PlatformService extends Binder {
    private static final String TOKEN = "com.iflytek.platform.aidl.PlatformAidlService";
    private final Car car;

    public PlatformService(Car car) {
        this.car = car;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 2 && code != 4) return false;
        data.enforceInterface(TOKEN);
        if (code == 4) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(100);
            return true;
        }
        JSONObject answer;
        try {
            JSONObject command = new JSONObject(data.readString());
            if (!"airControl".equals(command.getString("focus"))
                    || !"SET".equals(command.getString("operation"))) {
                throw new IllegalArgumentException(command.toString());
            }
            String degrees = command.getString("temperature");
            int half = Integer.parseInt(degrees.split(",")[0]) * 2 + (degrees.contains(",") ? 1 : 0);
            answer = car.temperature(half, "副驾".equals(command.getString("target")) ? 1 : 0);
        } catch (Exception unknown) {
            answer = Car.reply("status", "blocked", "message", "Команда не распознана");
        }
        reply.writeNoException();
        reply.writeString(answer.toString());
        return true;
    }
}
