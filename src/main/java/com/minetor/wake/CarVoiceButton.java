/*
 * Registers a Binder listener with a system input service, obtained from ServiceManager through
 * reflection, so that releases of key 409 run onPress on the main thread. refresh must be called
 * repeatedly: at most once every 3 seconds it checks the registration and, if it has been lost,
 * reconnects and subscribes again. The listener validates each incoming transaction, debounces
 * presses and posts the callback tagged with the current generation. Each disconnect or reconnect
 * changes the generation, so stale posts are dropped. All shared fields are guarded by lock, and
 * close unsubscribes and cancels pending posts.
 */
package com.minetor.wake;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/** Listens for the car's YFTech hardware voice button (key 409) through the stock input service. */
final class CarVoiceButton {
    private static final String SERVICE = "Service.Input";
    private static final String MANAGER = "com.yftech.inputmanager.IInputManager";
    private static final String LISTENER = "com.yftech.inputmanager.IInputListener";
    private static final String INPUT_PACKAGE = "com.yftech.inputservice";
    private static final int SYSTEM_UID = 1000;
    private static final int KEY = 409;
    private static final long REFRESH_MS = 3_000L;
    private static final long DEBOUNCE_MS = 500L;
    /** The leading 1 and a key event as this platform parcels it: 56 bytes on the car's Android 9. */
    private static final int PAYLOAD_BYTES = payloadBytes();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final Runnable onPress;
    private Method checkService;
    private IBinder input;
    private boolean registered;
    private boolean closed;
    private int generation;
    private long nextRefresh;
    /**
     * Starts at minus the debounce so the first press is accepted even when elapsedRealtime is
     * still small: now 100 minus -500 gives 600, which is not below 500.
     */
    private long lastPress = -DEBOUNCE_MS;

    private final IBinder.DeathRecipient death = new IBinder.DeathRecipient() {
        // Disconnects only if the current binder is really dead, so a late notice from an earlier
        // binder does not drop a newer live connection.
        public void binderDied() {
            synchronized (lock) {
                if (input != null && !input.isBinderAlive()) disconnectLocked();
            }
        }
    };

    private final IBinder listener = new Binder() {
        {
            attachInterface(null, LISTENER);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Transactions from any caller other than the system uid are refused.
            if (Binder.getCallingUid() != SYSTEM_UID) return false;
            if (code == INTERFACE_TRANSACTION) {
                if (reply == null) return false;
                reply.writeString(LISTENER);
                return true;
            }
            // Only the first call code, sent one-way, is treated as a key event.
            if (code != FIRST_CALL_TRANSACTION || (flags & FLAG_ONEWAY) == 0) return false;
            try {
                data.enforceInterface(LISTENER);
                // The payload must have exactly PAYLOAD_BYTES and a leading value of 1. The
                // next int is checked and the position is then rewound so KeyEvent is read from
                // its start.
                if (data.dataAvail() != PAYLOAD_BYTES || data.readInt() != 1) return false;
                int eventStart = data.dataPosition();
                if (data.readInt() != 2) return false;
                data.setDataPosition(eventStart);
                KeyEvent event = KeyEvent.CREATOR.createFromParcel(data);
                // Accepts only a single, uncancelled, non-repeated release of the watched key,
                // with nothing left unread in the parcel.
                if (data.dataAvail() != 0 || event == null || event.getKeyCode() != KEY
                        || event.getAction() != KeyEvent.ACTION_UP || event.isCanceled()
                        || event.getRepeatCount() != 0) return false;

                final int acceptedGeneration;
                synchronized (lock) {
                    if (closed || !registered || input == null || !input.isBinderAlive())
                        return false;
                    long now = SystemClock.elapsedRealtime();
                    // A press within 500 ms of the last accepted one is consumed without a
                    // callback; for example, lastPress 1000 and now 1300 is dropped.
                    if (now - lastPress < DEBOUNCE_MS) return true;
                    lastPress = now;
                    acceptedGeneration = generation;
                }
                Log.i("WeltVoiceKey", "Stock key 409 UP received from InputService");
                // Posted with this object as the token so close can remove it; the captured
                // generation stops the callback if the connection changed before it runs.
                main.postAtTime(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            if (!closed && registered && generation == acceptedGeneration)
                                onPress.run();
                        }
                    }
                }, CarVoiceButton.this, SystemClock.uptimeMillis());
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    };

    CarVoiceButton(Context context, Runnable onPress) {
        if (context == null || onPress == null) {
            throw new IllegalArgumentException("Button callback is required");
        }
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        this.onPress = onPress;
    }

    void refresh() {
        synchronized (lock) {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            // Rate limit: checks run at most once every REFRESH_MS, including the failed attempts.
            if (now < nextRefresh) return;
            nextRefresh = now + REFRESH_MS;
            if (registered && input != null && input.isBinderAlive()) return;
            disconnectLocked();

            IBinder candidate = null;
            boolean registration = false;
            try {
                ApplicationInfo app = context.getPackageManager()
                        .getApplicationInfo(INPUT_PACKAGE, 0);
                // Continues only when the input package runs as the system uid; a missing package
                // throws and is caught below.
                if (app.uid != SYSTEM_UID) return;
                if (checkService == null) {
                    checkService = Class.forName("android.os.ServiceManager")
                            .getMethod("checkService", String.class);
                }
                candidate = (IBinder) checkService.invoke(null, SERVICE);
                if (candidate == null || !candidate.isBinderAlive()) return;
                // The service is linked for death notices before subscribing, and registration is
                // set afterwards so the failure path knows that an unsubscribe is needed.
                candidate.linkToDeath(death, 0);
                registration = true;
                if (!subscription(candidate, IBinder.FIRST_CALL_TRANSACTION)) {
                    throw new RemoteException("Input subscription rejected");
                }
                if (!candidate.isBinderAlive()) throw new RemoteException("Input service died");
                input = candidate;
                registered = true;
                generation++;
                Log.i("WeltWake", "Registered stock voice button 409 listener");
            } catch (Exception ignored) {
                if (candidate != null) {
                    if (registration) subscription(candidate, IBinder.FIRST_CALL_TRANSACTION + 1);
                    try {
                        candidate.unlinkToDeath(death, 0);
                    } catch (RuntimeException notLinked) {
                    }
                }
            }
        }
    }

    /**
     * The unsubscribe call is made after leaving the lock, so the lock is not held across a remote
     * call; later refresh and press handling stop because closed is set.
     */
    void close() {
        IBinder candidate;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            candidate = input;
            disconnectLocked();
            main.removeCallbacksAndMessages(this);
        }
        if (candidate != null) subscription(candidate, IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    private static int payloadBytes() {
        Parcel sample = Parcel.obtain();
        try {
            new KeyEvent(KeyEvent.ACTION_UP, KEY).writeToParcel(sample, 0);
            return 4 + sample.dataSize();
        } finally {
            sample.recycle();
        }
    }

    boolean isRegistered() {
        synchronized (lock) {
            return registered && input != null && input.isBinderAlive();
        }
    }

    /**
     * Caller must hold lock. Bumping generation makes callbacks already posted for the old
     * connection do nothing.
     */
    private void disconnectLocked() {
        IBinder old = input;
        input = null;
        registered = false;
        generation++;
        if (old != null) {
            try {
                old.unlinkToDeath(death, 0);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Sends the manager token, the listener binder and the key code with the given transaction;
     * subscribe uses the first call code and unsubscribe the next one. Success requires a reply of
     * exactly one int equal to 1. Every exception gives false, and both parcels are always
     * recycled.
     */
    private boolean subscription(IBinder target, int transaction) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(MANAGER);
            data.writeStrongBinder(listener);
            data.writeInt(KEY);
            if (!target.transact(transaction, data, reply, 0)) return false;
            reply.readException();
            return reply.dataAvail() == 4 && reply.readInt() == 1 && reply.dataAvail() == 0;
        } catch (RemoteException failure) {
            return false;
        } catch (RuntimeException failure) {
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
