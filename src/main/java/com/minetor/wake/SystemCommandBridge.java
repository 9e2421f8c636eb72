/*
 * Launches the stock DVR activity for one specific voice command, but only while the head-unit
 * state from VendorState allows it and the caller has not cancelled. execute checks the command
 * fields and insists on a worker thread. It then checks state, verifies the resolved activity,
 * checks state again and starts the activity. Each outcome is a Result whose detail string
 * (unsupported, failed, blocked, cancelled, dvr_opening) names the case.
 */
package com.minetor.wake;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.Log;

final class SystemCommandBridge {
    /**
     * Explicit component that builds the launch intent and confirms that resolution picked exactly
     * this package and class.
     */
    private static final ComponentName DVR_ACTIVITY =
            new ComponentName("com.yftech.dvr", "com.yftech.dvr.main.MainActivity");

    private final Context context;

    SystemCommandBridge(Context context) {
        // Keeps only the application context. Because startActivity is called from a non-activity
        // context, the intent must carry FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    VehicleCommandBridge.Result execute(
            VoiceCommand.Command command, ClimateCommandBridge.Cancelled cancelled) {
        // Only the "open DVR" system command is handled here.
        if (command == null || cancelled == null
                || command.kind != VoiceCommand.DVR
                || command.operation != VoiceCommand.ON
                || command.target != VoiceCommand.ALL) {
            // A null command or null cancellation flag gets the same unsupported result as any
            // other kind, operation and target combination.
            return result("Эта системная команда не поддерживается", "unsupported");
        }
        // VendorState.read runs blocking content-provider queries, so a call on the main looper is
        // refused instead of running there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return result("Системная команда требует рабочего потока", "failed");
        }
        try {
            // First gate: cancellation and head-unit state are checked before any package lookup.
            VehicleCommandBridge.Result blocked = blocked(cancelled);
            if (blocked != null) return blocked;
            Intent dvr = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(DVR_ACTIVITY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // resolveActivity with flags 0 yields null when nothing matches. The checks below also
            // reject a disabled or unexported activity, a disabled application, or a match in
            // another package or class.
            ResolveInfo resolved = context.getPackageManager().resolveActivity(dvr, 0);
            ActivityInfo activity = resolved == null ? null : resolved.activityInfo;
            if (activity == null
                    || !activity.enabled
                    || !activity.exported
                    || activity.applicationInfo == null
                    || !activity.applicationInfo.enabled
                    || !DVR_ACTIVITY.getPackageName().equals(activity.packageName)
                    || !DVR_ACTIVITY.getClassName().equals(activity.name)) {
                return result("Штатный видеорегистратор недоступен", "blocked");
            }
            // State is read again right before launch, since the head unit or the cancel flag may
            // have changed during resolution.
            blocked = blocked(cancelled);
            if (blocked != null) return blocked;
            context.startActivity(dvr);
            Log.i("WeltCommand", "Stock DVR activity launch accepted");
            return result("Открываю видеорегистратор", "dvr_opening");
        } catch (Exception e) {
            Log.w("WeltCommand", "Stock DVR activity unavailable", e);
            return result(cancelled.get()
                            ? "Отменено"
                            : "Не удалось открыть видеорегистратор",
                    cancelled.get() ? "cancelled" : "failed");
        }
    }

    /**
     * Returns null when the command may proceed, otherwise the Result to return. Cancellation is
     * checked on both sides of the state read, so a cancel raised during the query wins over its
     * outcome. A refused state passes VendorState's reason through as the message.
     */
    private VehicleCommandBridge.Result blocked(ClimateCommandBridge.Cancelled cancelled) {
        if (cancelled.get()) return result("Отменено", "cancelled");
        VendorState state = VendorState.read(context);
        if (cancelled.get()) return result("Отменено", "cancelled");
        return state.permitted ? null : result(state.reason, "blocked");
    }

    /**
     * Every Result built here passes false as its first argument, including the dvr_opening path,
     * so outcomes are told apart by the detail string.
     */
    private static VehicleCommandBridge.Result result(String message, String detail) {
        return new VehicleCommandBridge.Result(false, message, detail);
    }
}
