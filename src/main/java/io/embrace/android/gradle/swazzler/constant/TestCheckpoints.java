package io.embrace.android.gradle.swazzler.constant;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Records how far the plugin got, one line a checkpoint, in build/embrace-test-checkpoints.txt
 * under the root project, so builds under test can check it. Does nothing unless enabled.
 */
public final class TestCheckpoints {

    private static File file;

    private TestCheckpoints() {
    }

    public static void init(boolean enabled, File rootDir) {
        file = enabled ? new File(rootDir, "build/embrace-test-checkpoints.txt") : null;
    }

    public static void started() {
        write("started");
    }

    public static void finished() {
        write("finished");
    }

    public static void exception(Exception e) {
        write("exception: " + e);
    }

    private static void write(String line) {
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write test checkpoint to " + file, e);
        }
    }
}
