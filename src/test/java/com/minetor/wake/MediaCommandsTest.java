/*
 * Runs spoken media commands through the wake service against a MediaControl binder that is
 * registered as the music player's service. After each command it checks either the player's
 * fields or the refusal message. The MakerSignedPlayer shadow passes the trust check whenever the
 * player package is installed, so commands reach the binder. The second test makes the player
 * refuse a command, stay pending, lack a capability, or report another interface.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;

import headunit.MediaControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Media commands spoken in the command window, carried out by the music player's service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaCommandsTest.MakerSignedPlayer.class, Harness.WorkerSleep.class},
        instrumentedPackages = "com.minetor.wake.MediaCommandBridge")
public class MediaCommandsTest {
    /** Answers MediaCommandBridge's check as it does for the player that its maker signed. */
    @Implements(className = "com.minetor.wake.MediaCommandBridge", isInAndroidSdk = false)
    public static class MakerSignedPlayer {
        @Implementation
        protected boolean trustedMusic() {
            try {
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.minetor.music", 0);
                return true;
            } catch (PackageManager.NameNotFoundException missing) {
                return false;
            }
        }
    }

    private Harness harness;
    // The player is handed to the harness as the service binder, and the tests read and change its
    // public fields between commands.
    private final MediaControl player = new MediaControl();

    @Before
    public void setUp() throws Exception {
        harness = new Harness();
        harness.car();
        harness.install("com.minetor.music");
        harness.service("com.minetor.music", "com.minetor.music.VoiceMediaControlService", player);
        harness.create();
        harness.send(WakeService.START, false);
    }

    @After
    public void tearDown() throws Exception {
        harness.close();
    }

    @Test
    public void mediaCommandsChangeThePlayer() throws Exception {
        // The player starts on source 0 and playing, so stopping the radio leaves playing false.
        harness.command("выключи радио", "Радио выключено");
        assertFalse(player.playing);
        harness.command("включи блютуз", "Bluetooth включён");
        assertTrue(player.bluetooth);
        harness.command("включи музыку по блютуз", "Музыка Bluetooth включена");
        assertEquals(1, player.source);
        harness.command("выключи", "Воспроизведение приостановлено");
        assertFalse(player.playing);
        harness.command("включи радио", "Радио включено");
        assertEquals(0, player.source);
        harness.command("выключи блютуз", "Bluetooth выключен");
        assertFalse(player.bluetooth);
        // Selecting source 2 is refused while no USB medium is present.
        player.usb = true;
        harness.command("играй с флешки", "Музыка с USB включена");
        assertEquals(2, player.source);
    }

    @Test
    public void playerRefusalsAndFaultsFail() throws Exception {
        // Bluetooth starts off, so selecting source 1 is refused, and the player's own refusal
        // message is what gets reported.
        harness.command("включи музыку по блютуз", "Bluetooth выключен");
        // Requests then stay pending on every status poll, so the command ends unconfirmed.
        player.pendingMillis = 1_000_000_000L;
        harness.command("включи радио", "Выполнение медиакоманды не подтверждено");
        player.capabilities.remove("pause");
        harness.command("выключи", "Для паузы обновите Weltmeister Audio до версии 0.2.15 или новее");
        // The binder now reports another interface descriptor, and the command is refused as
        // incompatible.
        player.attachInterface(null, "com.minetor.music.voice.Other");
        harness.command("выключи блютуз", "Несовместимый медиамодуль");
    }
}
