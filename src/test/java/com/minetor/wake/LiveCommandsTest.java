package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        harness.send(WakeService.START, false);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    private void wake() throws Exception {
        // Wake phrases count only 4 s apart.
        harness.silence(4_000);
        harness.say("эй вельт");
        harness.await("command window", () -> harness.heardAll()
                && WakeService.snapshot.message.equals("Слушаю команду"));
    }

    @Test
    public void wakePhraseSuppressesStockWakeAndCommandsRun() throws Exception {
        wake();
        assertEquals("0", harness.stock.isOff());
        harness.say("справка");
        harness.awaitMessage("Справка: доступные русские команды");
        wake();
        harness.say("открой видеорегистратор");
        harness.awaitMessage("Открываю видеорегистратор");
        Intent started = shadowOf(harness.app).getNextStartedActivity();
        assertEquals("com.yftech.dvr.main.MainActivity", started.getComponent().getClassName());

        harness.send(WakeService.RESTORE, false);
        harness.silence(500);
        harness.awaitMessage("Исходное пробуждение восстановлено");
        assertEquals("1", harness.stock.isOff());
    }

    @Test
    public void unknownPhraseAndSilenceEndWithoutCommand() throws Exception {
        wake();
        harness.say("привет");
        harness.silence(13_000);
        harness.awaitMessage("Команда не принята. Услышано: «привет»");
    }

    @Test
    public void overlayCancelEndsWindow() throws Exception {
        wake();
        harness.tap("Отмена");
        harness.awaitMessage("Отменено");
    }

    @Test
    public void blockedHeadUnitRefusesCommand() throws Exception {
        wake();
        harness.state("table_car_status", "car_reverse", 1);
        harness.say("открой видеорегистратор");
        harness.awaitMessage("Команда отменена: ГУ занято");
    }
}
