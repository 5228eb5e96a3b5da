/*
 * Decides whether a file on disk is exactly an expected download by checking its length and then a
 * streamed SHA-256 against a lowercase hex string. Cheap checks on the size bound, the hash format
 * and the file length reject early, so the file is read only when all of them pass.
 */
package net.torvodex.updates;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

public final class ApkFileIntegrity {
    private ApkFileIntegrity() {
    }

    public static boolean matches(File file, long expectedSize, String expectedSha256) throws Exception {
        if (expectedSize <= 0 || expectedSize > 300_000_000L || expectedSha256 == null
                || !expectedSha256.matches("[a-f0-9]{64}") || !file.isFile()
                || file.length() != expectedSize) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checking for interruption after each 64 KiB chunk lets shutdownNow on the
                // calling executor stop hashing a large file.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Download cancelled");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return expectedSha256.equals(result.toString());
    }
}
