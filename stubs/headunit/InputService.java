/*
 * Stand-in for the head unit's "Service.Input" system service (the input manager of the car's
 * input package). Transaction FIRST_CALL subscribes a listener binder to a key code and the next
 * one unsubscribes it; each replies one int, 1. press sends a release of a key to its listeners
 * as a one-way call: the listener token, an int 1 and the KeyEvent.
 */
package headunit;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class InputService extends Binder {
    private static final String MANAGER = "com.yftech.inputmanager.IInputManager";
    private static final String LISTENER = "com.yftech.inputmanager.IInputListener";
    private final List<IBinder> listeners = new ArrayList<>();
    private final List<Integer> keys = new ArrayList<>();

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != FIRST_CALL_TRANSACTION && code != FIRST_CALL_TRANSACTION + 1) return false;
        data.enforceInterface(MANAGER);
        IBinder listener = data.readStrongBinder();
        int key = data.readInt();
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && keys.get(i) == key) {
                listeners.remove(i);
                keys.remove(i);
            }
        }
        if (code == FIRST_CALL_TRANSACTION) {
            listeners.add(listener);
            keys.add(key);
        }
        reply.writeNoException();
        reply.writeInt(1);
        return true;
    }

    public synchronized int listeners(int key) {
        int count = 0;
        for (int item : keys) if (item == key) count++;
        return count;
    }

    public void press(int key) throws RemoteException {
        List<IBinder> targets = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) if (keys.get(i) == key) targets.add(listeners.get(i));
        }
        for (IBinder target : targets) {
            Parcel data = Parcel.obtain();
            try {
                data.writeInterfaceToken(LISTENER);
                data.writeInt(1);
                new KeyEvent(KeyEvent.ACTION_UP, key).writeToParcel(data, 0);
                target.transact(FIRST_CALL_TRANSACTION, data, null, FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        }
    }
}
