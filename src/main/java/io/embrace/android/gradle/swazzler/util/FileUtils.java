/*
 * Loads a class path resource as UTF-8 text, and fails with FileNotFoundException when no resource
 * exists at the given path.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads a class path resource, e.g. "/config/default.yaml", as UTF-8 text.
     */
    public static String readFileFromResources(String path) throws IOException {
        // A path starting with "/" resolves from the class path root, and any other path resolves
        // against this class's package; try-with-resources closes the stream.
        try (InputStream stream = FileUtils.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new FileNotFoundException("Resource not found: " + path);
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
