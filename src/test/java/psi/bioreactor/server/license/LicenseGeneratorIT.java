/*
 * Runs the licence generator as a separate JVM in one fresh working directory and checks each
 * refusal by its printed output: usage text, a wrong generator password that writes no public key,
 * and create and verify stopping for want of a key. The properties file written for -create is
 * reused as the signed input for -verify.
 */
package psi.bioreactor.server.license;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import psi.bioreactor.test.TestServer;

/** T4: the licence generator's refusals (no key resource ships, the generator password is not known). */
class LicenseGeneratorIT {

    /**
     * The output holds stdout and stderr together, since tool() merges the error stream; a run
     * lasting over 60 seconds fails the test.
     */
    private static String generator(TestServer dir, String... args) throws Exception {
        return TestServer.run(dir.tool("psi.bioreactor.server.license.generator.LicenseGeneratorApp", args), 60);
    }

    @Test
    void generatorRefusesWithoutPasswordAndKeys() throws Exception {
        TestServer dir = new TestServer("license-generator");
        assertTrue(generator(dir).contains("Usage:"));
        assertTrue(generator(dir, "-help").contains("Usage:"));

        String out = generator(dir, "-generate", "-public", "pub.key", "-private", "priv.key", "-pwd", "guess");
        assertTrue(out.contains("Bad license generator password"), out);
        assertFalse(Files.exists(dir.dir.resolve("pub.key")));

        Files.writeString(dir.dir.resolve("plain.properties"), "customer.company=Lab\n");
        out = generator(dir, "-create", "-plain", "plain.properties");
        assertTrue(out.contains("Private key not found"), out);
        assertFalse(Files.exists(dir.dir.resolve("bioreactor-server.license")));

        out = generator(dir, "-verify", "-signed", "plain.properties");
        assertTrue(out.contains("Public key not found"), out);
    }
}
