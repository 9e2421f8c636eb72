/*
 * Gives ModelFiles.prepare a hand-built APK whose assets/model.zip holds the given entries, then
 * expects an IOException with an exact message. Entries outside the model folder or written with
 * backslashes fail the path check. An entry that climbs out with ".." fails a separate check and
 * must leave no file behind. A checksum mismatch is reported after extraction, and no ready marker
 * is written.
 */
package com.minetor.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ModelFiles' own rules, each with a small archive made here in place of the bundled model. */
@RunWith(RobolectricTestRunner.class)
public class ModelFilesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final File root = new File(app.getFilesDir(), "vosk-model-small-ru-0.22");

    @Test
    public void rejectsEntriesOutsideTheModelFolder() throws Exception {
        assertRejected("Неверный путь в модели", "other/am/final.mdl");
        assertRejected("Неверный путь в модели", "vosk-model-small-ru-0.22\\am\\final.mdl");
        assertRejected("Неверный путь модели", "vosk-model-small-ru-0.22/../../escape");
        // The entry that climbs out must not have created a file beside the files directory.
        assertFalse(new File(app.getFilesDir().getParentFile(), "escape").exists());
    }

    @Test
    public void rejectsAnArchiveWithAnotherChecksumAndLeavesNoMarker() throws Exception {
        assertRejected("SHA-256 модели не совпадает",
                "vosk-model-small-ru-0.22/am/final.mdl", "vosk-model-small-ru-0.22/graph/Gr.fst");
        // The file was extracted before the checksum failed, yet no ready marker was written.
        assertEquals(true, new File(root, "am/final.mdl").isFile());
        assertFalse(new File(root, ".ready-v1").exists());
    }

    private void assertRejected(String message, String... entries) throws Exception {
        File archive = File.createTempFile("model", ".apk", app.getCacheDir());
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(archive))) {
            apk.putNextEntry(new ZipEntry("assets/model.zip"));
            // The inner zip writes into the outer entry. It is finished rather than closed, so the
            // outer stream stays open for the try block to close.
            ZipOutputStream model = new ZipOutputStream(apk);
            for (String name : entries) {
                model.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as its content, so the checksum cannot match the
                // bundled model's.
                model.write(name.getBytes("UTF-8"));
            }
            model.finish();
        }
        AssetManager assets = new AssetManager();
        // The asset "model.zip" now resolves inside this archive, and the wrapper hands these
        // assets to prepare.
        assets.addAssetPath(archive.getPath());
        try {
            ModelFiles.prepare(new ContextWrapper(app) {
                @Override public AssetManager getAssets() { return assets; }
            });
            // fail throws an AssertionError, which the IOException catch does not swallow.
            fail("accepted " + entries[0]);
        } catch (IOException expected) {
            assertEquals(message, expected.getMessage());
        }
    }
}
