/*
 * Checks the server's licence manager against the licence file in the build directory. With no
 * file it starts, registers itself as the shared instance, and grants no licence type and no
 * feature. With a file that cannot be verified, startup throws a ModuleException. Both tests use
 * the same file path, so each sets or removes the file first.
 */
package psi.bioreactor.server.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.license.LicenseType;
import psi.bioreactor.core.module.ModuleException;

/** Runs in the build directory, the tests' working directory. */
class LicenseManagerTest {

    private static final Path LICENSE = Paths.get(LicenseManager.LICENSE_FILE);

    @Test
    void withoutLicenseFileRunsAsNoneWithNoFeature() throws Exception {
        // A file left by an earlier run would change the outcome, so it is removed before the
        // manager is built.
        Files.deleteIfExists(LICENSE);
        LicenseManager mgr = new LicenseManager("00:11:22:33:44:55");
        mgr.startup();
        assertSame(mgr, LicenseManagerBase.getInstance());
        assertEquals(LicenseType.NONE, mgr.getLicenseType());
        for (Feature f : Feature.values()) {
            assertFalse(mgr.hasFeature(f), f.name());
        }
    }

    @Test
    void licenseFileThatCannotBeVerifiedStopsStartup() throws Exception {
        // The expected cause below is the missing public key, not the content of the signature
        // block.
        Files.writeString(LICENSE, "-----BEGIN LICENSE -----\nfeature.set=ADVANCED\nmac=00:11:22:33:44:55\n"
                + "-----END LICENSE-----\n-----BEGIN SIGNATURE-----\nAAAA\n-----END SIGNATURE-----\n");
        try {
            LicenseManager mgr = new LicenseManager("00:11:22:33:44:55");
            ModuleException e = assertThrows(ModuleException.class, mgr::startup);
            assertEquals("Public key not found", e.getCause().getMessage());
            // A failed startup leaves the licence type at NONE.
            assertEquals(LicenseType.NONE, mgr.getLicenseType());
        } finally {
            // Deleted in finally so that a failed assertion does not leave the file behind for the
            // other test.
            Files.delete(LICENSE);
        }
    }
}
