/*
 * Runs one server against a registration service and a backup folder, and follows registration,
 * backup, cleanup, the licensed mail setting and unregistration in a single test. A
 * RegistrationStandIn program, run from source, listens on a free port. It uses its own H2
 * register database, created by H2RegisterSchema. registered() reads that database directly
 * through H2's AUTO_SERVER mode while the program holds it open. The mac_addr system property
 * fixes the server's MAC so that its row can be found.
 */
package psi.bioreactor.server.watchdog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.config.MailConfig;
import psi.bioreactor.test.PacketClient;
import psi.bioreactor.test.TestServer;

/** Registration with the registration stand-in, database backup and cleanup, mail behind its licence. */
class WatchdogIT {

    private static final String MAC = "02:00:00:00:00:42";

    /** The registration of the MAC, as the stand-in keeps it: "registered" or null. */
    private static Boolean registered(Path regDir) throws Exception {
        // sql joins the first column of all rows with spaces, so one row gives "TRUE" or "FALSE"
        // and no row gives an empty string.
        String registered = TestServer.sql("jdbc:h2:" + regDir.resolve("h2db/register") + ";AUTO_SERVER=TRUE",
                "SELECT registered FROM register WHERE mac = '" + MAC + "'");
        // Boolean.valueOf reads any text other than "true", in any letter case, as false.
        return registered.isEmpty() ? null : Boolean.valueOf(registered);
    }

    @Test
    void serverRegistersBacksUpAndUnregisters() throws Exception {
        Path regDir = TestServer.PROJECT.resolve("target/it/registration");
        // A register left from an earlier run could already hold the MAC, so the directory is
        // rebuilt.
        TestServer.deleteTree(regDir);
        Files.createDirectories(regDir);
        TestServer.run(new ProcessBuilder(TestServer.java(), "-cp", TestServer.TOOLS_CP, "psi.bioreactor.db.H2RegisterSchema")
                .directory(regDir.toFile()), 60);
        int regPort = TestServer.freePort();
        Process registration = new ProcessBuilder(TestServer.java(), "-cp", TestServer.TOOLS_CP,
                TestServer.PROJECT.resolve("stubs/registration/RegistrationStandIn.java").toString(), Integer.toString(regPort))
                .directory(regDir.toFile()).redirectErrorStream(true).redirectOutput(regDir.resolve("out.txt").toFile()).start();
        try (TestServer server = new TestServer("watchdog", "server.registration.host=localhost:" + regPort,
                "db.backupFolder=backups", "db.backupCleanup=false")) {
            // The rows go straight into the copied database file before start() launches the H2
            // server, so no TCP URL is needed yet.
            Files.createDirectories(server.dir.resolve("backups"));
            // two ended [Idle] experiments: one ended 200 days ago, one today
            TestServer.sql("jdbc:h2:" + server.dir.resolve("h2db/brdb"),
                    "INSERT INTO exp_table (name, group_name, start, duration, termination) VALUES "
                    + "('[Idle]', 'old', DATEADD('DAY', -200, CURRENT_TIMESTAMP()), 60, 'stopped'), "
                    + "('[Idle]', 'recent', CURRENT_TIMESTAMP(), 60, 'stopped')");
            server.jvmOption("-Dmac_addr=" + MAC).start();
            // the server registers 10 s after its start
            for (int i = 0; i < 60 && !Boolean.TRUE.equals(registered(regDir)); i++) {
                Thread.sleep(500);
            }
            assertEquals(Boolean.TRUE, registered(regDir));

            try (PacketClient admin = server.admin()) {
                assertEquals("db-backup", admin.request("server", "db-backup", "db-backup").getOperation());
                try (Stream<Path> files = Files.list(server.dir.resolve("backups"))) {
                    assertTrue(files.anyMatch(f -> f.toString().endsWith(".zip")));
                }

                // db-cleanup deletes the [Idle] experiments that ended more than six months ago
                admin.send("server", "db-cleanup", 0);
                // Cleanup is allowed 60 seconds instead of the default 20, and its error form also
                // ends the wait.
                admin.await(60000, "db-cleanup", "#db-cleanup");
                // The database is now read over TCP through the H2 server on port 9092. Only the
                // row that ended today should remain.
                assertEquals("recent", TestServer.sql("jdbc:h2:tcp://localhost:9092/brdb",
                        "SELECT group_name FROM exp_table WHERE group_name IN ('old', 'recent')"));

                // The working directory holds no licence file, so the expected answer is the
                // reason "license" even for a default MailConfig.
                MailConfig mail = new MailConfig();
                assertEquals("license", admin.request("server", "set-email-config", "email-config", mail.serialize())
                        .getParams().getString());

                admin.send("server", "shutdown");
                assertTrue(server.serverProcess().waitFor(30, TimeUnit.SECONDS));
            }
            // This is checked after the process has exited, so the unregistration must happen
            // during shutdown.
            assertEquals(Boolean.FALSE, registered(regDir));
        } finally {
            registration.destroy();
        }
    }
}
