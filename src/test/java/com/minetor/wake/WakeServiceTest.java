/*
 * Starts the service in phrase-check mode and checks that a near-miss phrase is not counted, while
 * the exact wake phrase is confirmed and raises the detection count to one.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeServiceTest {
    private Harness harness;

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    @Test
    public void testModeConfirmsWakePhraseAndIgnoresNearMiss() throws Exception {
        harness.create();
        harness.send(WakeService.START, true);
        harness.say("эй витя");
        // Waiting for heardAll keeps the count check from running before the near miss has been
        // handled.
        harness.await("near miss heard", harness::heardAll);
        assertEquals(0, WakeService.snapshot.detections);
        harness.say("эй вельт");
        harness.awaitMessage("Фраза «Эй Вельт» подтверждена");
        assertEquals(1, WakeService.snapshot.detections);
    }
}
