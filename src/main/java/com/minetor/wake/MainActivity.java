/*
 * The app's only screen, built in code like the overlay card. It shows WakeService.snapshot and
 * refreshes it on every STATUS broadcast while the screen is in front, sends the service its start,
 * stop, manual and restore requests, edits the autostart and mic_boost preferences and lists the
 * Russian commands. A start (test, live commands or wake mode) first asks for the microphone
 * permission, and a live commands start for the overlay permission, when they are missing.
 */
package com.minetor.wake;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The static WakeService.snapshot is the only place this screen reads service state from, and it
 * does so only in showStatus.
 */
public final class MainActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * showStatus rewrites the whole text of this one view on every refresh; nothing else writes to
     * it.
     */
    private TextView status;

    /**
     * The broadcast's extras are ignored. Any STATUS intent just triggers a fresh read of
     * WakeService.snapshot.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BootReceiver reads the "autostart" key from this same "wake" file, so the switch below
        // decides whether a boot start happens.
        prefs = getSharedPreferences("wake", MODE_PRIVATE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, and the cast truncates. At density 1.5 this gives 24 px, and
        // at 2.0 it gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);

        status = new TextView(this);
        column.addView(status);
        // The two flags passed to start choose the mode. (true, false) is the phrase test, (false,
        // true) is live Russian commands, and (false, false) is the stock assistant's wake mode.
        column.addView(button("Проверить фразу", () -> start(true, false)));
        column.addView(button("Русские команды", () -> start(false, true)));
        column.addView(button("Пробуждение штатного помощника", () -> start(false, false)));
        // These three buttons send a bare action with no extras. They also skip the permission
        // checks that start performs.
        column.addView(button("Остановить", () -> send(WakeService.STOP)));
        column.addView(button("Штатный помощник", () -> send(WakeService.MANUAL)));
        column.addView(button("Вернуть штатное пробуждение", () -> send(WakeService.RESTORE)));
        // A switch shows its fallback until the key is first written, and it writes only when
        // toggled. An untouched install therefore stores nothing, although autostart displays as
        // on.
        column.addView(setting("Запускать после включения", "autostart", true));
        column.addView(setting("Усиление микрофона", "mic_boost", false));

        TextView commands = new TextView(this);
        commands.setText(CommandHelp.text());
        commands.setPadding(0, padding, 0, 0);
        column.addView(commands);

        // The scroll view lets the command help below the controls be reached when the column is
        // taller than the screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is in front. The showStatus call right
        // after it catches any change made while paused.
        registerReceiver(statusReceiver, new IntentFilter(WakeService.STATUS));
        showStatus();
    }

    @Override
    protected void onPause() {
        // This unregister pairs with the registration in onResume, since unregistering a receiver
        // that is not registered throws.
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private Switch setting(String text, String key, boolean fallback) {
        Switch toggle = new Switch(this);
        toggle.setText(text);
        // Each toggle writes through apply, which commits in memory at once and to disk
        // asynchronously.
        toggle.setChecked(prefs.getBoolean(key, fallback));
        toggle.setOnCheckedChangeListener((view, checked) ->
                prefs.edit().putBoolean(key, checked).apply());
        return toggle;
    }

    /**
     * A missing permission is requested instead of starting; the user presses the button again
     * once it is granted.
     */
    private void start(boolean testOnly, boolean commands) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Only the live commands mode needs the overlay. Phrase test and wake mode start without
        // it.
        if (commands && !AssistantOverlay.canShow(this)) {
            // The package: URI opens the overlay permission page for this app rather than the list
            // of all apps.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // The extra names "testOnly" and "commands" are the ones the test harness also sends with
        // START.
        startService(new Intent(this, WakeService.class).setAction(WakeService.START)
                .putExtra("testOnly", testOnly)
                .putExtra("commands", commands));
    }

    private void send(String action) {
        startService(new Intent(this, WakeService.class).setAction(action));
    }

    private void showStatus() {
        // The snapshot is read once into a local, so every line below comes from the same object
        // even if the service swaps in a new one meanwhile.
        WakeService.Snapshot current = WakeService.snapshot;
        // testOnly is checked before commandsMode. A snapshot with both set therefore shows the
        // phrase-check mode.
        status.setText((current.testOnly ? "Режим: проверка фразы"
                : current.commandsMode ? "Режим: русские команды" : "Режим: пробуждение")
                + "\n" + current.message
                + "\nУслышано: " + current.heard
                + "\n" + current.gate
                + "\nКоманда: " + current.commandResult
                + "\nУровень: " + current.level
                + "\nСрабатываний: " + current.detections);
    }
}
