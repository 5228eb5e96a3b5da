/*
 * Tests the two matching rules without an Android runtime. ApkFileIntegrity takes a file, an
 * expected length and an expected SHA-256 as hex, and ApkIdentity takes two package names, three
 * version codes and two signer sets.
 */
package net.torvodex.updates;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkRulesTest {
    // SHA-256 of the three bytes "apk".
    private static final String SHA = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04";
    private static final String PACKAGE = "net.torvodex.riversoft_technician";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileIntegrityNeedsSaneExpectationsThenExactLengthAndHash() throws Exception {
        File apk = folder.newFile();
        Files.write(apk.toPath(), "apk".getBytes());
        assertTrue(ApkFileIntegrity.matches(apk, 3, SHA));
        // Each of these must fail: a zero or very large expected length, an upper-case or
        // 63-character hash, a wrong length, a changed digest, and a missing file.
        assertFalse(ApkFileIntegrity.matches(apk, 0, SHA));
        assertFalse(ApkFileIntegrity.matches(apk, 300_000_001L, SHA));
        assertFalse(ApkFileIntegrity.matches(apk, 3, SHA.toUpperCase()));
        assertFalse(ApkFileIntegrity.matches(apk, 3, SHA.substring(1)));
        assertFalse(ApkFileIntegrity.matches(apk, 4, SHA));
        assertFalse(ApkFileIntegrity.matches(apk, 3, SHA.replace('d', 'e')));
        assertFalse(ApkFileIntegrity.matches(new File(folder.getRoot(), "missing.apk"), 3, SHA));
    }

    @Test
    public void identityNeedsSamePackageExactNewerVersionAndSameSigners() {
        Set<String> key = Set.of("30820122");
        // Equal sets held in separate Set instances pass, so the signers are compared by content.
        assertTrue(ApkIdentity.matches(PACKAGE, PACKAGE, 42, 43, 43, key, Set.of("30820122")));
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE + ".other", 42, 43, 43, key, key));
        // With 42, 44, 43 and with 43, 43, 43 both failing, the middle code must equal the last
        // one and be greater than the first.
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE, 42, 44, 43, key, key));
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE, 43, 43, 43, key, key));
        // Empty sets fail even though they are equal, and a missing or extra signer fails, so the
        // signer sets must be equal and non-empty.
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE, 42, 43, 43, Set.of(), Set.of()));
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE, 42, 43, 43, key, Set.of("3082")));
        assertFalse(ApkIdentity.matches(PACKAGE, PACKAGE, 42, 43, 43, key, Set.of("30820122", "3082")));
    }
}
