package com.zenvaza.economy.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Replaces a file in one step: the content goes to a temporary file beside the target, which is
 * then moved over it, so a crash never leaves a half-written file.
 */
public final class AtomicFileWriter {
    private AtomicFileWriter() {
    }

    public static void writeString(Path target, String content, Charset charset) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // The temporary file sits in the same folder, so the move stays on one file system.
        Path temp = Files.createTempFile(parent, target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, content, charset);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * Copies a file that could not be loaded to NAME.unreadable beside it, so the next save, which
     * writes only what was loaded, does not erase what the file held.
     */
    public static void keepUnreadable(Path file) {
        try {
            Files.copy(file, file.resolveSibling(file.getFileName() + ".unreadable"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // A missing file has nothing to keep; the load failure itself is already logged.
        }
    }
}
