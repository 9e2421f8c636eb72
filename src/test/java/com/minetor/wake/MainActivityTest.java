/*
 * Checks the main screen's wiring. Its buttons must send the expected service actions and extras,
 * a STATUS broadcast must refresh the status text from WakeService's static snapshot, and its
 * switches must write the "wake" preferences. When microphone or overlay permission is missing,
 * the screen must request it instead of starting the service. Views are found by walking the decor
 * view for TextViews whose text starts with a given label. One test feeds the service intent the
 * activity started into a Harness service, to follow the wake-mode button through to the stock
 * assistant.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Depth-first walk that adds every TextView in child order, including subclasses such as
     * Switch; the same list is filled and returned.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static TextView find(MainActivity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // This is a prefix match, so labels followed by extra text still match. The first hit
            // in walk order wins, and no match throws.
            if (view.getText().toString().startsWith(text)) return view;
        }
        throw new AssertionError("no view " + text);
    }

    private static MainActivity open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test looks for them.
        return controller.setup().get();
    }

    @Test
    public void buttonsSendServiceRequestsAndStatusRefreshes() {
        // Microphone and overlay permission are both granted first; without either one, the
        // buttons request it instead of starting the service.
        shadowOf(RuntimeEnvironment()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        find(activity, "Русские команды").performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(WakeService.START, start.getAction());
        // The defaults are the opposite of the expected values, so a missing extra also fails the
        // assertion.
        assertFalse(start.getBooleanExtra("testOnly", true));
        assertTrue(start.getBooleanExtra("commands", false));
        find(activity, "Проверить фразу").performClick();
        assertTrue(shadowOf(activity).getNextStartedService().getBooleanExtra("testOnly", false));
        find(activity, "Вернуть штатное пробуждение").performClick();
        assertEquals(WakeService.RESTORE, shadowOf(activity).getNextStartedService().getAction());
        find(activity, "Штатный помощник").performClick();
        assertEquals(WakeService.MANUAL, shadowOf(activity).getNextStartedService().getAction());
        find(activity, "Остановить").performClick();
        assertEquals(WakeService.STOP, shadowOf(activity).getNextStartedService().getAction());

        // The snapshot is static, so it is set directly. The broadcast addressed to this package
        // makes the activity read it again, and idling the main looper delivers that broadcast
        // before the text is read.
        WakeService.snapshot = new WakeService.Snapshot("Слушаю команду", "открой", "",
                false, true, "", 5, 2);
        activity.sendBroadcast(new Intent(WakeService.STATUS).setPackage(activity.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String shown = find(activity, "Режим").getText().toString();
        assertTrue(shown, shown.contains("Режим: русские команды\nСлушаю команду"));
        assertTrue(shown, shown.contains("Срабатываний: 2"));
        // The help view must show the whole help text, not just the title it starts with.
        assertTrue(find(activity, CommandHelp.TITLE).getText().toString()
                .equals(CommandHelp.text()));
    }

    @Test
    public void wakeModeButtonMakesWakePhraseCallStockAssistant() throws Exception {
        Harness harness = new Harness();
        harness.car();
        harness.speechClient();
        MainActivity activity = open();
        find(activity, "Пробуждение штатного помощника").performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        harness.create();
        // Under Robolectric the activity's service start is only recorded, so that intent is
        // replayed into the Harness's own service controller.
        harness.controller.withIntent(start).startCommand(0, 0);
        try {
            harness.silence(4_000);
            harness.say("эй вельт");
            // The wake phrase must reach the stock assistant's client with this fromservice extra,
            // while the stock wake setting stays "0".
            assertEquals("com.yftech.voiceservice",
                    harness.awaitSpeechClient().getStringExtra("fromservice"));
            assertEquals("0", harness.stock.isOff());
        } finally {
            // This class has no @After, so the harness is closed here even when an assertion
            // fails.
            harness.close();
        }
    }

    @Test
    public void switchesWritePreferences() {
        MainActivity activity = open();
        ((Switch) find(activity, "Запускать после включения")).setChecked(false);
        ((Switch) find(activity, "Усиление микрофона")).setChecked(true);
        android.content.SharedPreferences prefs =
                activity.getSharedPreferences("wake", Context.MODE_PRIVATE);
        // Both defaults are opposite to the switched values, so a key that was never written also
        // fails.
        assertFalse(prefs.getBoolean("autostart", true));
        assertTrue(prefs.getBoolean("mic_boost", false));
    }

    @Test
    public void missingPermissionsAreRequestedInsteadOfStarting() {
        // No permission is granted in this test, so the click records a request for the microphone
        // and starts no service.
        MainActivity activity = open();
        find(activity, "Проверить фразу").performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone granted but overlay permission denied, the click opens the overlay
        // settings screen instead.
        ShadowSettings.setCanDrawOverlays(false);
        find(activity, "Русские команды").performClick();
        assertNull(shadowOf(activity).getNextStartedService());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * This helper has the same name as Robolectric's RuntimeEnvironment class, so inside it that
     * class has to be written with its full package name.
     */
    private static android.app.Application RuntimeEnvironment() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
