/*
 * Stand-in for the stock voice package's settings service (its SettingService binder), which holds
 * the stock wake setting. It answers transaction 2 (interface token, request id, int, JSON): a
 * category "9" request reads the settings, a category "0" request with result.isOff writes the
 * wake setting. Replies are JSON with status "success", or "fail" for anything else.
 */
package headunit;

import android.os.Binder;
import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockWakeSettings extends Binder {
    private static final String TOKEN = "com.iflytek.bridge.aidl.BridegeService";
    private String isOff;

    public StockWakeSettings(String isOff) {
        this.isOff = isOff;
    }

    public synchronized String isOff() {
        return isOff;
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 2) return false;
        data.enforceInterface(TOKEN);
        data.readString();
        data.readInt();
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(data.readString());
            String category = request.optString("category");
            if ("9".equals(category)) {
                answer.put("status", "success").put("data", new JSONArray()
                        .put(new JSONObject().put("category", "0").put("isOff", isOff)));
            } else if ("0".equals(category) && request.getJSONObject("result").has("isOff")) {
                isOff = request.getJSONObject("result").getString("isOff");
                answer.put("status", "success");
            } else {
                answer.put("status", "fail");
            }
        } catch (Exception bad) {
            try {
                answer.put("status", "fail");
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        reply.writeNoException();
        reply.writeString(answer.toString());
        return true;
    }
}
