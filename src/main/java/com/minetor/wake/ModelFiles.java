/*
 * Extracts a zipped speech model into app storage once and returns its directory. A marker file
 * written last records a finished extraction. Later calls that find the marker and two key model
 * files skip the work. Otherwise the archive is streamed through a SHA-256 digest while entries
 * are written. The digest check, key-file check and marker write all happen only after every entry
 * is on disk.
 */
package com.minetor.wake;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Unpacks the bundled model archive into a private directory and verifies its checksum. */
final class ModelFiles {
    private static final String MODEL = "vosk-model-small-ru-0.22";
    private static final String MODEL_SHA256 =
            "961d5ff98a17f4aa6de69864d0aa71fa5bac682301d2b5d17a3f24c5c99a46d4";
    /**
     * 256 << 20 is 268,435,456 bytes, and the cap applies to the decompressed total of all
     * entries.
     */
    private static final int MAX_BYTES = 256 << 20;

    private ModelFiles() {}

    static File prepare(Context context) throws IOException {
        File root = new File(context.getFilesDir(), MODEL);
        File ready = new File(root, ".ready-v1");
        // An interrupted or rejected extraction leaves no marker. The next call therefore unpacks
        // everything again, overwriting files already present.
        if (ready.isFile() && (new File(root, "am/final.mdl")).isFile()
                && (new File(root, "graph/Gr.fst")).isFile()) return root;
        // The trailing separator makes the prefix test reject sibling directories whose names
        // merely begin with the same characters.
        String base = context.getFilesDir().getCanonicalPath() + File.separator;
        long total = 0;
        byte[] buffer = new byte[1 << 16];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception failure) {
            throw new IOException("SHA-256 недоступен", failure);
        }
        // The digest wraps the raw archive bytes beneath the zip reader, so the hash covers the
        // compressed file rather than the extracted contents.
        try (InputStream source = openModel(context);
                DigestInputStream checked = new DigestInputStream(source, digest);
                ZipInputStream archive = new ZipInputStream(checked)) {
            for (ZipEntry entry; (entry = archive.getNextEntry()) != null;) {
                String name = entry.getName();
                // Every entry must sit under the model directory. The canonical-path test below
                // also stops ".." segments from escaping the files directory.
                if (!name.startsWith(MODEL + "/") || name.contains("\\"))
                    throw new IOException("Неверный путь в модели");
                File output = new File(context.getFilesDir(), name);
                if (!output.getCanonicalPath().startsWith(base))
                    throw new IOException("Неверный путь модели");
                if (entry.isDirectory()) {
                    mkdir(output);
                    continue;
                }
                mkdir(output.getParentFile());
                try (FileOutputStream target = new FileOutputStream(output)) {
                    for (int count; (count = archive.read(buffer)) != -1;) {
                        total += count;
                        // The running total is checked before each write, so extraction stops
                        // before a chunk that would pass the cap is written.
                        if (total > MAX_BYTES) throw new IOException("Модель слишком большая");
                        target.write(buffer, 0, count);
                    }
                    target.getFD().sync();
                }
            }
            // The zip reader stops after the last entry, which leaves trailing archive data
            // unread. Draining the stream lets the digest cover the whole file before it is
            // compared.
            while (checked.read(buffer) != -1) {}
            StringBuilder actual = new StringBuilder();
            for (byte item : digest.digest())
                actual.append(String.format(Locale.US, "%02x", item & 255));
            if (!MODEL_SHA256.equals(actual.toString()))
                throw new IOException("SHA-256 модели не совпадает");
        }
        if (!(new File(root, "am/final.mdl")).isFile()
                || !(new File(root, "graph/Gr.fst")).isFile())
            throw new IOException("Модель распакована не полностью");
        // The marker is synced only after the checksum and key files pass, so its presence implies
        // a complete, verified extraction.
        try (FileOutputStream fresh = new FileOutputStream(ready)) {
            fresh.write(1);
            fresh.getFD().sync();
        }
        return root;
    }

    private static InputStream openModel(Context context) throws IOException {
        try {
            return context.getAssets().open("model.zip");
        } catch (IOException assetFault) {
            // When the asset cannot be opened, the archive is read as an entry inside an APK at a
            // fixed path.
            final ZipFile base = new ZipFile("/data/local/tmp/welt-wake-original.apk");
            ZipEntry entry = base.getEntry("assets/model.zip");
            if (entry == null) {
                base.close();
                throw new IOException("Установите полную сборку с моделью", assetFault);
            }
            // The wrapper closes the ZipFile together with the entry stream, so the caller's
            // try-with-resources releases both.
            return new FilterInputStream(base.getInputStream(entry)) {
                @Override public void close() throws IOException {
                    try { super.close(); } finally { base.close(); }
                }
            };
        }
    }

    private static void mkdir(File folder) throws IOException {
        // An existing directory is accepted as is. A failed mkdirs becomes an IOException that
        // aborts the extraction.
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Не удалось создать каталог модели");
    }
}
