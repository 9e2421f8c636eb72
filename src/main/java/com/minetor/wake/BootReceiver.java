/*
 * Handles boot completion, this app's own update and the add, change or replace broadcasts for one
 * specific other package. On boot or update it tries to start WakeService with the options saved
 * in the "wake" preferences. When that start does not happen, or for the package broadcasts, it
 * asks the service to run its idle restore of the stock wake package, provided a restore is
 * flagged as pending.
 */
package com.minetor.wake;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean boot = Intent.ACTION_BOOT_COMPLETED.equals(action);
        boolean update = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
        // A package broadcast counts only when the scheme-specific part of its data URI names the
        // watched package; broadcasts for any other package are ignored.
        boolean stockPackage = (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REPLACED.equals(action))
                && intent.getData() != null
                && StockWakeBridge.STOCK_PACKAGE.equals(intent.getData().getSchemeSpecificPart());
        if (!boot && !update && !stockPackage) return;

        SharedPreferences preferences = context.getSharedPreferences("wake", Context.MODE_PRIVATE);
        // Boot respects the autostart setting and an update ignores it; once the service has been
        // started, the restore check is skipped.
        if ((boot || update) && startConfigured(context, preferences, boot)) {
            return;
        }

        // Restore the stock wake package when a restore is still pending and it is enabled.
        if (preferences.getBoolean("stock_restore_pending", false)
                && StockWakeBridge.stockPackageState(context) == StockWakeBridge.PACKAGE_ENABLED) {
            context.startService(new Intent(context, WakeService.class)
                    .setAction(WakeService.RESTORE_IF_IDLE));
        }
    }

    /**
     * Returns true only when a start was requested. It refuses when the feature is disabled, when
     * autostart is off and honorAutostart is set, or when audio recording permission is missing;
     * enabled and autostart default to true. The testOnly and commands preferences are passed
     * along as extras.
     */
    static boolean startConfigured(Context context, SharedPreferences preferences,
                                           boolean honorAutostart) {
        if (!preferences.getBoolean("enabled", true)
                || (honorAutostart && !preferences.getBoolean("autostart", true))
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        context.startService(new Intent(context, WakeService.class)
                .setAction(WakeService.START_IF_IDLE)
                .putExtra("testOnly", preferences.getBoolean("testOnly", false))
                .putExtra("commands", preferences.getBoolean("commands", true)));
        return true;
    }
}
