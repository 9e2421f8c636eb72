/*
 * These tests check that spoken climate and vehicle commands reach a launcher's binder services,
 * and that the car state and the result text both come out as expected. Each test installs a
 * launcher package with its control and climate-read services over one shared Car, then starts
 * live commands. For each phrase it opens a fresh command window, speaks, and waits for the result
 * prefix in the message or the command result. A shadow replaces the launcher trust check, and the
 * worker sleep shadow lets binder connections arrive while the audio thread waits. Removed
 * capabilities, an older launcher with the platform service, car delays and a reverse-gear change
 * push the service onto its fallback and failure answers.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.os.Parcel;

import headunit.Car;
import headunit.ClimateRead;
import headunit.PlatformService;
import headunit.VehicleControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** Climate and vehicle commands spoken in the command window, carried out by the launcher's services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LauncherCommandsTest.MakerSignedLauncher.class, Harness.WorkerSleep.class},
        instrumentedPackages = "com.minetor.wake.LauncherVoiceBinding")
public class LauncherCommandsTest {
    // V2 is the only package whose permissions the trust shadow checks. Any other installed and
    // enabled package passes.
    private static final String V2 = "com.minetor.launcher.v2";
    // This prefix is joined with the service class names that the launcher's voice services are
    // bound under.
    private static final String VEHICLE = "com.minetor.launcher.vehicle.";

    /**
     * Answers LauncherVoiceBinding's check as it does for a launcher that its maker signed: the
     * package must be installed and enabled, and V2, asked for a feature, must hold that permission
     * and the power-state one.
     */
    @Implements(className = "com.minetor.wake.LauncherVoiceBinding", isInAndroidSdk = false)
    public static class MakerSignedLauncher {
        @Implementation
        protected boolean trusted(String pkg, String chargePermission) {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            try {
                if (!pm.getApplicationInfo(pkg, 0).enabled) return false;
            } catch (PackageManager.NameNotFoundException missing) {
                return false;
            }
            // Because && binds tighter than ||, the test is: not V2, or no permission asked, or
            // both permissions granted. For example, V2 with the heating permission but without
            // the car-info one is refused.
            return !V2.equals(pkg) || chargePermission == null
                    || pm.checkPermission(chargePermission, pkg) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission("yftech.permission.USE_CARINFO", pkg)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    private Harness harness;
    // A single Car backs both the control and the climate-read binders, so reads see what commands
    // wrote.
    private final Car car = new Car();

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        harness.car();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    /** Installs a launcher with its two voice services and starts live commands. */
    private void start(String pkg, VehicleControl control) {
        // Granting the body, climate and car-info permissions lets V2 pass the trust shadow for
        // every feature.
        harness.install(pkg, LauncherVoiceBinding.BODY_PERMISSION,
                LauncherVoiceBinding.HVAC_PERMISSION, "yftech.permission.USE_CARINFO");
        harness.service(pkg, VEHICLE + "VoiceVehicleControlService", control);
        harness.service(pkg, VEHICLE + "VoiceClimateReadService", new ClimateRead(car));
        harness.create();
        // START with testOnly false turns commands on.
        harness.send(WakeService.START, false);
    }

    @Test
    public void climateCommandsChangeTheCar() throws Exception {
        start(V2, new VehicleControl(car));
        harness.command("поставь двадцать два с половиной градуса", "Установлено 22,5 °C");
        // The car stores temperatures in half degrees. 22.5 °C is 45, 24 °C is 48, 25 °C is 50 and
        // 23 °C is 46.
        assertEquals(45, car.get("driver"));
        harness.command("установи двадцать четыре градуса везде", "В обеих зонах установлено 24 °C");
        assertEquals(48, car.get("passenger"));
        harness.command("мне холодно", "Установлено 25 °C, вентилятор 4");
        assertEquals(50, car.get("driver"));
        harness.command("установи скорость вентилятора на семь", "Скорость вентилятора 7");
        harness.command("какая скорость вентилятора", "Скорость вентилятора 7");
        harness.command("включи подогрев зеркал", "Обогрев заднего стекла и зеркал включён");
        assertEquals(1, car.get("rearDefogEnabled"));
        harness.command("включи режим рециркуляции", "Включена рециркуляция");
        assertEquals(1, car.get("cycleMode"));
        harness.command("выключи климат", "Климат выключен");
        assertEquals(0, car.get("acEnabled"));
    }

    @Test
    public void olderLauncherSetsTemperatureThroughPlatformService() throws Exception {
        VehicleControl control = new VehicleControl(car);
        // Without the temperatureMode capability, whole-degree temperatures go through the
        // platform service in the stock voice package.
        control.capabilities.remove("temperatureMode");
        harness.install("com.yftech.voiceservice");
        harness.service("com.yftech.voiceservice", "com.iflytek.platformservice.PlatformService",
                new PlatformService(car));
        start("com.minetor.launcher", control);
        harness.command("сделай двадцать три градуса пассажиру", "Установлено 23 °C");
        assertEquals(46, car.get("passenger"));
        // Half-degree steps have no path on that route, so the service asks for a newer launcher
        // module instead.
        harness.command("поставь двадцать два с половиной градуса",
                "Для шага 0,5 °C нужен новый модуль лаунчера");
    }

    @Test
    public void vehicleCommandsMoveTheCar() throws Exception {
        start(V2, new VehicleControl(car));
        harness.command("открой люк", "Люк открыт");
        assertEquals(6, car.get("roofRaw"));
        harness.command("открой шторку", "Шторка открыта");
        assertEquals(6, car.get("shadeRaw"));
        harness.command("включи подогрев сидений", "Подогрев обоих сидений включён");
        harness.command("выключи подогрев сиденья", "Подогрев водительского сиденья выключен");
        // Switching off only the driver's seat heat leaves the passenger's at a non-zero level.
        // The next command then brings it to 0.
        assertEquals(3, car.get("passengerSeatHeatRaw"));
        harness.command("выключи подогрев сиденья пассажира", "Подогрев пассажирского сиденья выключен");
        assertEquals(0, car.get("passengerSeatHeatRaw"));
        harness.command("открой ручки", "Команда на выдвижение ручек отправлена");
        harness.command("погаси экран", "Включаю заставку");
        // The handles and screensaver changes are awaited separately, with silence to keep the
        // worker running, because the result text is reported before the car reflects them.
        harness.silence(500);
        harness.await("car carried out", () -> car.get("handles") == 1 && car.get("screensaver") == 1);
        harness.command("открой окно водителя", "Управление стёклами недоступно в этой прошивке");
        harness.command("заблокируй детский замок", "Поддержка детского замка на этом ГУ не подтверждена");
        // The delay keeps the car from ever answering in time, so completion cannot be confirmed.
        car.delay = 1_000_000_000L;
        harness.command("закрой шторку", "Команда отправлена; завершение не подтверждено");
        // Even when unconfirmed, the sent command must be logged under the WeltWake tag.
        harness.await("shade cue", () -> ShadowLog.getLogsForTag("WeltWake").stream()
                .anyMatch(log -> log.msg.endsWith(": shade_close_sent")));
    }

    @Test
    public void launcherWithoutFeatureAsksForUpdate() throws Exception {
        VehicleControl control = new VehicleControl(car);
        control.capabilities.remove("temperatureMode");
        control.capabilities.remove("sunshadeVersion");
        control.capabilities.remove("climatePowerVersion");
        start(V2, control);
        harness.command("поставь двадцать три градуса", "Модуль регулировки температуры V2 недоступен");
        harness.command("открой шторку", "Для управления шторкой обновите WELT Launcher");
        harness.command("выключи климат", "Обновите WELT Launcher для включения и выключения климата");
        // Turning the climate off was refused for lack of the capability, so the car keeps its air
        // conditioning on.
        assertEquals(1, car.get("acEnabled"));
    }

    @Test
    public void refusedStuckAndInterruptedCommandsFail() throws Exception {
        start(V2, new VehicleControl(car) {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                boolean handled = super.onTransact(code, data, reply, flags);
                // The driver shifts into reverse while the roof is moving.
                if (code == 2) harness.state("table_car_status", "car_reverse", 1);
                return handled;
            }
        });
        // With the air conditioning off, recirculation and temperature are refused before anything
        // is sent.
        car.put("acEnabled", 0);
        harness.command("включи режим рециркуляции", "Климатическая система выключена");
        harness.command("поставь двадцать три градуса", "Климатическая система выключена");
        car.put("acEnabled", 1);
        // A delay this long makes fan and temperature changes go unconfirmed.
        car.delay = 1_000_000_000L;
        harness.command("установи скорость вентилятора на семь", "Автомобиль не подтвердил состояние климата");
        harness.command("поставь двадцать три градуса", "Температура 23 °C не подтверждена");
        // A short delay lets the car answer. The reverse shift from the override then leaves the
        // roof command unconfirmed.
        car.delay = 300;
        harness.command("открой люк", "Команда отправлена; завершение не подтверждено");
    }
}
