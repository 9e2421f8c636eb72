/*
 * These tests drive WakeService under Robolectric against a simulated head unit and check the
 * car-side jobs around speech. Each test builds a Harness with the car's parts installed, starts
 * the service, and feeds it audio, key presses, broadcasts or intents. It then waits on the static
 * WakeService.snapshot, on flags in the service dump, or on intents for started services. The
 * cases cover the manual stock-assistant request, the car's voice key, pausing while the head
 * unit's voice state is busy, the notification's stop action, and BootReceiver choosing between
 * start and restore.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IInterface;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    private Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        // car() installs the state provider, the stock voice package with its settings service and
        // the DVR app, and allows the overlay. The service needs all of these before create.
        harness.car();
    }

    @After
    public void tearDown() throws Exception {
        // close stops the service and waits for the audio worker to leave. Without it, a worker
        // could keep reading and updating the static snapshot during the next test.
        harness.close();
    }

    /**
     * The dump is written as KEY=value lines, which the tests match with contains.
     */
    private String dump(WakeService service) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        service.dump(new FileDescriptor(), writer, new String[0]);
        writer.flush();
        return text.toString();
    }

    @Test
    public void manualStartsStockAssistant() throws Exception {
        harness.create();
        // START with testOnly true also sends commands false, because Harness.send derives one
        // from the other.
        harness.send(WakeService.START, true);
        // The speech client service is installed only after START, and the manual request still
        // has to find it.
        harness.speechClient();
        harness.send(WakeService.MANUAL, false);
        // Queued silence keeps the worker reading and the clock moving, so the manual request gets
        // processed.
        harness.silence(500);
        assertEquals("com.yftech.voiceservice", harness.awaitSpeechClient().getStringExtra("fromservice"));
    }

    @Test
    public void carVoiceButtonOpensCommandWindow() throws Exception {
        PackageInfo inputs = Harness.packageInfo("com.yftech.inputservice");
        // The input package gets uid 1000 here, and the same uid is set as the caller before the
        // press below.
        inputs.applicationInfo.uid = 1000;
        shadowOf(harness.app.getPackageManager()).installPackage(inputs);
        headunit.InputService input = new headunit.InputService();
        // Robolectric wraps a registered service in a Binder of its own; the car's ServiceManager
        // hands out the input service's own binder, so the wrapper is swapped for it.
        ShadowServiceManager.addBinderService("Service.Input", IInterface.class, () -> input);
        Object entry = ReflectionHelpers.<java.util.Map<String, Object>>getStaticField(
                ShadowServiceManager.class, "binderServices").get("Service.Input");
        ReflectionHelpers.setField(entry, "cachedBinder", input);

        // The service is created only after the input binder is in place, so it can find it
        // through the service manager.
        WakeService service = harness.create();
        harness.send(WakeService.START, false);
        harness.silence(500);
        // Listener registration is awaited through the dump flag, because it is not finished when
        // START returns.
        harness.await("inputs ready", () -> dump(service).contains("WELT_WAKE_INPUTS_READY=true"));
        // Exactly one listener must be registered for this key code. A second one would deliver
        // the same press twice.
        assertEquals(1, input.listeners(409));
        // The press must appear to come from the input package's uid.
        ShadowBinder.setCallingUid(1000);
        input.press(409);
        // The press reaches the service on the main thread; audio queued before that could all be
        // read first, leaving the worker blocked with the press unseen.
        harness.idle();
        harness.silence(500);
        harness.await("command window", () -> WakeService.snapshot.message.equals("Слушаю команду"));
    }

    @Test
    public void vrStateBusyPausesListeningAndFreeResumes() throws Exception {
        harness.create();
        harness.send(WakeService.START, false);
        // The 4 s of silence comes first because wake phrases count only when 4 s apart.
        harness.silence(4_000);
        harness.say("эй вельт");
        harness.await("command window", () -> WakeService.snapshot.message.equals("Слушаю команду"));
        // The busy state is written to the provider's system table and then announced by
        // broadcast. The service must cancel the open command window and show the busy reason.
        harness.state("table_system", "vr_state", 1);
        harness.app.sendBroadcast(new Intent("com.yftech.action.VR_STATE").putExtra("state", 0));
        harness.awaitMessage("Команда отменена: ГУ занято");
        harness.state("table_system", "vr_state", 0);
        // Clearing the table value and broadcasting again frees the service, and a second wake
        // phrase must reopen the window.
        harness.app.sendBroadcast(new Intent("com.yftech.action.VR_STATE").putExtra("state", 1));
        // Another 4 s gap is needed so the second wake phrase counts.
        harness.silence(4_000);
        harness.say("эй вельт");
        harness.await("listening again", () -> WakeService.snapshot.message.equals("Слушаю команду"));
    }

    @Test
    public void notificationStopActionStopsServiceAndDumpReportsMode() throws Exception {
        WakeService service = harness.create();
        harness.send(WakeService.START, false);
        // START with testOnly false also sends commands true, which the dump reports as Russian
        // mode.
        assertTrue(dump(service).contains("WELT_WAKE_RUSSIAN_MODE=true"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first notification action's PendingIntent holds the STOP intent. Replaying it
        // through the controller is the same path as tapping it.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(WakeService.STOP, stop.getAction());
        harness.controller.withIntent(stop).startCommand(0, 0);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootReceiverStartsServiceAndRestoresForStockPackage() {
        Context app = harness.app;
        BootReceiver receiver = new BootReceiver();
        // autostart is false and a stock restore is pending, so boot must only ask for a restore.
        app.getSharedPreferences("wake", Context.MODE_PRIVATE).edit()
                .putBoolean("testOnly", false).putBoolean("commands", true)
                .putBoolean("autostart", false).putBoolean("stock_restore_pending", true).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.minetor.wake.RESTORE_IF_IDLE",
                shadowOf(harness.app).getNextStartedService().getAction());
        // A package replacement starts the service even though autostart is false. It reuses the
        // stored testOnly false, and the fallback of true shows the extra is present.
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent start = shadowOf(harness.app).getNextStartedService();
        assertEquals("com.minetor.wake.START_IF_IDLE", start.getAction());
        assertFalse(start.getBooleanExtra("testOnly", true));
        // A change to any package other than the stock voice one starts nothing.
        receiver.onReceive(app, new Intent("android.intent.action.PACKAGE_CHANGED",
                Uri.parse("package:other.app")));
        assertNull(shadowOf(harness.app).getNextStartedService());
        receiver.onReceive(app, new Intent("android.intent.action.PACKAGE_CHANGED",
                Uri.parse("package:" + StockWakeBridge.STOCK_PACKAGE)));
        assertEquals("com.minetor.wake.RESTORE_IF_IDLE",
                shadowOf(harness.app).getNextStartedService().getAction());
        // Once autostart is on, boot starts the service instead of restoring.
        app.getSharedPreferences("wake", Context.MODE_PRIVATE).edit()
                .putBoolean("autostart", true).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.minetor.wake.START_IF_IDLE",
                shadowOf(harness.app).getNextStartedService().getAction());
    }
}
