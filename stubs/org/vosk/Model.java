/*
 * Stand-in for the Vosk speech engine's Model (stubs/, not the real engine): no Russian model and
 * no native library can be had here. It only checks that the folder holds a model the way the real
 * one fails on a folder without one; the Recognizer stand-in does the decoding.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    public Model(String path) throws IOException {
        if (!new File(path, "am/final.mdl").isFile()) {
            throw new IOException("Failed to create a model");
        }
    }

    @Override
    public void close() {
    }
}
