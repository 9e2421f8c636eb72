/*
 * Drives the wake service end to end through the Harness, which starts it in command mode before
 * each test. Each test says a phrase, taps the overlay or stays silent, then waits for the message
 * the service posts. The tests check that the wake phrase switches the stock wake setting from "1"
 * to "0", and that restore puts it back unless the stock package is disabled. They also check that
 * commands are refused when the head unit is busy or when the launcher or player packages carry
 * another signing certificate.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveCommandsTest {
    private Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        harness.car();
        harness.create();
        // The false flag gives the full command window; WakeServiceTest passes true and gets only
        // the phrase check.
        harness.send(WakeService.START, false);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    @Test
    public void wakePhraseSuppressesStockWakeAndCommandsRun() throws Exception {
        harness.wake();
        // While the service holds the wake phrase the stock setting reads "0". Restore at the end
        // of this test must bring it back to "1".
        assertEquals("0", harness.stock.isOff());
        harness.say("справка");
        harness.awaitMessage("Справка: доступные русские команды");
        harness.command("открой видеорегистратор", "Открываю видеорегистратор");
        Intent started = shadowOf(harness.app).getNextStartedActivity();
        // The recorder command is carried out as a start of exactly this activity class.
        assertEquals("com.yftech.dvr.main.MainActivity", started.getComponent().getClassName());

        harness.send(WakeService.RESTORE, false);
        harness.silence(500);
        harness.awaitMessage("Исходное пробуждение восстановлено");
        assertEquals("1", harness.stock.isOff());
    }

    @Test
    public void restoreWaitsWhileStockPackageIsDisabled() throws Exception {
        harness.wake();
        // With the stock package disabled, restore is postponed and must leave the setting
        // untouched, so it still reads "0".
        harness.app.getPackageManager().setApplicationEnabledSetting(StockWakeBridge.STOCK_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        harness.send(WakeService.RESTORE, false);
        harness.silence(500);
        harness.awaitMessage("Восстановление отложено до включения штатного голосового пакета");
        assertEquals("0", harness.stock.isOff());
        // The stopped service is gone by the time the stock package comes back.
        harness.await("stopped", () -> shadowOf(harness.controller.get()).isStoppedBySelf());
        // A new service instance gets RESTORE_IF_IDLE after the package is enabled again. The
        // setting is awaited rather than asserted at once.
        harness.controller.destroy();
        harness.create();
        harness.app.getPackageManager().setApplicationEnabledSetting(StockWakeBridge.STOCK_PACKAGE,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        harness.send(WakeService.RESTORE_IF_IDLE, false);
        harness.silence(500);
        harness.await("stock wake back", () -> "1".equals(harness.stock.isOff()));
    }

    @Test
    public void unknownPhraseAndSilenceEndWithoutCommand() throws Exception {
        harness.wake();
        harness.say("привет");
        // Neither the unknown phrase nor the long silence after it runs a command. The window ends
        // by reporting what was heard.
        harness.silence(13_000);
        harness.awaitMessage("Команда не принята. Услышано: «привет»");
    }

    @Test
    public void overlayCancelEndsWindow() throws Exception {
        harness.wake();
        harness.tap("Отмена");
        harness.awaitMessage("Отменено");
    }

    @Test
    public void blockedHeadUnitRefusesCommand() throws Exception {
        harness.wake();
        // Reverse gear in the car status table marks the head unit busy, so the recorder command
        // is refused.
        harness.state("table_car_status", "car_reverse", 1);
        harness.say("открой видеорегистратор");
        harness.awaitMessage("Команда отменена: ГУ занято");
    }

    /** Installs a package signed with a certificate of its own, not the one the bridges trust. */
    private void installForeign(String name) {
        PackageInfo info = Harness.packageInfo(name);
        info.signatures = new Signature[] {new Signature("30820100")};
        shadowOf(harness.app.getPackageManager()).installPackage(info);
    }

    @Test
    public void climateAndVehicleCommandsRefuseUntrustedLauncher() throws Exception {
        // Both launcher package names are installed but signed differently, so the climate and
        // sunroof commands find no module they accept.
        installForeign("com.minetor.launcher.v2");
        installForeign("com.minetor.launcher");
        harness.command("установи двадцать два градуса", "Проверка температуры недоступна: нужен модуль лаунчера");
        harness.command("открой люк", "Модуль управления люком недоступен");
    }

    @Test
    public void mediaCommandsWithoutTrustedPlayerFallBack() throws Exception {
        installForeign("com.minetor.music");
        ComponentName bluetooth = new ComponentName("com.android.settings", "com.android.settings.BluetoothSettings");
        // The settings activity and its filter let the Bluetooth settings action resolve, which is
        // the fallback when the player is not trusted. The radio command has no such fallback and
        // asks for a player update instead.
        shadowOf(harness.app.getPackageManager()).addActivityIfNotPresent(bluetooth);
        IntentFilter filter = new IntentFilter(Settings.ACTION_BLUETOOTH_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(harness.app.getPackageManager()).addIntentFilterForActivity(bluetooth, filter);
        harness.command("включи блютуз", "Открыты настройки Bluetooth. Включение не подтверждено");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(harness.app).getNextStartedActivity().getAction());
        harness.command("включи радио", "Для этой команды обновите Weltmeister Audio");
    }
}
