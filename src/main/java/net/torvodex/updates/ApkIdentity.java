/*
 * Pure predicate for whether an archive may replace the installed app: same package, exactly the
 * expected version, newer than installed, and identical signer sets.
 */
package net.torvodex.updates;

import java.util.Set;

public final class ApkIdentity {
    private ApkIdentity() {
    }

    public static boolean matches(String installedPackage, String archivePackage,
                                  long installedVersion, long archiveVersion, long expectedVersion,
                                  Set<String> installedSigners, Set<String> archiveSigners) {
        // Requiring a non-empty installed set stops two empty sets from counting as equal.
        return installedPackage.equals(archivePackage)
                && archiveVersion == expectedVersion
                && expectedVersion > installedVersion
                && !installedSigners.isEmpty()
                && installedSigners.equals(archiveSigners);
    }
}
