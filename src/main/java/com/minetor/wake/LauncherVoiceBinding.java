/*
 * Connects to the vehicle-control and climate-reading services of one of two launcher packages,
 * trying V2 before V1. Before binding, trusted requires the package to be enabled, to have exactly
 * one signing certificate whose SHA-256 hex digest equals SIGNER, and, for V2 when a feature is
 * given, to hold that permission and the power-state permission. connect keeps at most one
 * Candidate in active under the object lock. acquire polls that Candidate's links until their
 * binders are alive and returns a Session snapshot. After close sets closed, bind and connect do
 * nothing and acquire returns null.
 */
package com.minetor.wake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Binds to the launcher's signature-checked vehicle-control services. The caller owns the connections. */
final class LauncherVoiceBinding {
    static final String BODY_PERMISSION = "yftech.permission.USE_CARCONTROL";
    static final String HVAC_PERMISSION = "yftech.permission.USE_AIRCONDITION";
    private static final String POWER_STATE_PERMISSION = "yftech.permission.USE_CARINFO";
    private static final String V2 = "com.minetor.launcher.v2";
    private static final String V1 = "com.minetor.launcher";
    private static final String CONTROL = "com.minetor.launcher.vehicle.VoiceVehicleControlService";
    private static final String CLIMATE = "com.minetor.launcher.vehicle.VoiceClimateReadService";
    private static final String SIGNER =
            "8a6cc927dd14318d38dcd5ac0fdda6d44d486d5d132844969731c3c8b6532f52";
    private static final String[] PROVIDERS = {V2, V1};

    /**
     * Lets acquire reject a ready Session; a rejected session releases the active links, and
     * acquire then moves on to the next provider.
     */
    interface SessionFilter { boolean accepts(Session session); }

    /** One coherent connection generation. The control binder may be null for a V1 climate-only session. */
    static final class Session {
        final IBinder climate;
        final IBinder control;
        final boolean legacyProvider;
        Session(String pkg, IBinder climate, IBinder control) {
            this.climate = climate;
            this.control = control;
            legacyProvider = V1.equals(pkg);
        }
    }

    private final class Link implements ServiceConnection {
        final ComponentName name;
        /**
         * Set by the binder callbacks and read by polling threads, hence volatile; cleared on
         * disconnect and on release.
         */
        volatile IBinder binder;
        boolean bound;
        Link(String pkg, String cls) { name = new ComponentName(pkg, cls); }
        /**
         * bound records bindService's result so release only unbinds a requested connection; a
         * refused bind is unbound at once, as the system keeps its connection registered. An
         * exception is logged and leaves a fresh Link unbound.
         */
        boolean bind() {
            try {
                bound = context.bindService(new Intent().setComponent(name), this, Context.BIND_AUTO_CREATE);
                if (!bound) context.unbindService(this);
            } catch (RuntimeException exception) {
                Log.w("WeltCommand", "Cannot bind " + name, exception);
            }
            return bound;
        }
        /**
         * A binder whose process has died counts as missing even before onServiceDisconnected
         * clears it.
         */
        IBinder live() {
            IBinder current = binder;
            return current != null && current.isBinderAlive() ? current : null;
        }
        @Override public void onServiceConnected(ComponentName component, IBinder service) { binder = service; }
        @Override public void onServiceDisconnected(ComponentName component) { binder = null; }
        void release() {
            if (bound) {
                // Unbinding a connection the system no longer knows throws
                // IllegalArgumentException; ignoring it lets release still clear the binder.
                try { context.unbindService(this); } catch (IllegalArgumentException ignored) {}
            }
            binder = null;
        }
    }

    private final class Candidate {
        final String pkg;
        final Link climate;
        final Link control;
        Candidate(String pkg) {
            this.pkg = pkg;
            climate = needsClimate ? new Link(pkg, CLIMATE) : null;
            control = new Link(pkg, CONTROL);
        }
        boolean bind() {
            // A useful V1 path must keep the climate reader connected; control may fail to bind there.
            if (climate != null && !climate.bind()) return false;
            // With needsClimate true, a failed control bind still succeeds for V1; for V2 it
            // returns false, and connect then releases both links.
            return control.bind() || needsClimate && V1.equals(pkg);
        }
        Session readySession() {
            IBinder climateBinder = climate == null ? null : climate.live();
            IBinder controlBinder = control.live();
            // Ready only when every existing link that must connect is live: the climate link if
            // present, and the control link if it was bound. An unbound V1 control link yields a
            // Session with a null control.
            if (climate != null && climateBinder == null || control.bound && controlBinder == null) return null;
            return new Session(pkg, climateBinder, controlBinder);
        }
    }

    private final Context context;
    private final boolean needsClimate;
    private Candidate active;
    private volatile boolean closed;

    LauncherVoiceBinding(Context context, boolean needsClimate) {
        this.context = context.getApplicationContext();
        this.needsClimate = needsClimate;
    }

    /**
     * Binds ahead of use without a feature permission check, stopping at the first package connect
     * accepts; skipped when closed or when a Candidate is already held.
     */
    synchronized void bind() {
        if (closed || active != null) return;
        for (String provider : PROVIDERS) if (connect(provider, null) != null) return;
    }

    Session acquire(ClimateCommandBridge.Cancelled cancelled, String feature) {
        return acquire(cancelled, feature, null);
    }

    /**
     * For each provider, connect reuses or creates the active Candidate, and readiness is polled
     * every 40 ms for up to 3000 ms. Returns null when closed, when cancelled, or when no provider
     * yields an accepted session.
     */
    Session acquire(ClimateCommandBridge.Cancelled cancelled, String feature, SessionFilter filter) {
        for (String provider : PROVIDERS) {
            if (closed || cancelled.get()) return null;
            // The feature is passed as the permission that trusted checks, and only for V2.
            Candidate candidate = connect(provider, feature);
            if (candidate == null) continue;
            long deadline = SystemClock.elapsedRealtime() + 3000L;
            while (!closed && !cancelled.get()) {
                Session session = candidate.readySession();
                if (session != null) {
                    // A rejected session skips the sleep and goes straight to the release path
                    // below.
                    if (filter == null || filter.accepts(session)) return session;
                } else {
                    SystemClock.sleep(40L);
                    // On timeout, control falls through to give up on this provider.
                    if (SystemClock.elapsedRealtime() < deadline) continue;
                }
                synchronized (LauncherVoiceBinding.this) {
                    if (closed || cancelled.get()) return null;
                    // Another thread may have replaced or released active meanwhile, so only the
                    // Candidate this call obtained is released.
                    if (active == candidate) {
                        // V1 with a live climate binder is usable without control; keep its climate link open.
                        if (filter == null && needsClimate && V1.equals(provider)) {
                            IBinder climateBinder = candidate.climate.live();
                            if (climateBinder != null) {
                                return new Session(provider, climateBinder,
                                        candidate.control.live());
                            }
                        }
                        releaseActive();
                    }
                    break;
                }
            }
        }
        return null;
    }

    boolean isClosed() { return closed; }

    synchronized void close() {
        // Set before releasing, so a concurrent acquire loop sees it on its next check and returns
        // null.
        closed = true;
        releaseActive();
    }

    private synchronized Candidate connect(String pkg, String chargePermission) {
        if (closed) return null;
        if (!trusted(pkg, chargePermission)) {
            // A package that now fails the check, for example by lacking the requested permission,
            // also loses its existing links instead of being reused.
            if (active != null && pkg.equals(active.pkg)) releaseActive();
            return null;
        }
        if (active != null && pkg.equals(active.pkg)) return active;
        // Only one provider's links are held at a time; switching packages unbinds the previous
        // Candidate first.
        releaseActive();
        active = new Candidate(pkg);
        if (active.bind()) return active;
        releaseActive();
        return null;
    }

    private void releaseActive() {
        if (active == null) return;
        active.control.release();
        if (active.climate != null) active.climate.release();
        active = null;
    }

    private boolean trusted(String pkg, String chargePermission) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (info.applicationInfo == null || !info.applicationInfo.enabled
                    || info.signatures == null || info.signatures.length != 1 || info.signatures[0] == null) {
                return false;
            }
            // V1, and calls from bind that pass no feature, skip the permission check.
            if (V2.equals(pkg) && chargePermission != null
                    && (pm.checkPermission(chargePermission, pkg) != PackageManager.PERMISSION_GRANTED
                    || pm.checkPermission(POWER_STATE_PERMISSION, pkg) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xff
                // stops sign extension, so byte -1 gives "ff".
                hex.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return SIGNER.contentEquals(hex);
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException
                | RuntimeException ignored) {
            // Any lookup or hashing failure counts as a failed check.
            return false;
        }
    }
}
