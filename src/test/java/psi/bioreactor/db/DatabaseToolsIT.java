/*
 * Runs the schema tools as separate processes through TestServer.tool and checks their work with
 * SQL. The H2 test migrates the server's database, checks schema version "24" and the admin login,
 * and then starts and stops an H2 server on a free port. The register test checks the REGISTER
 * table's columns. The PostgreSQL test builds a temporary cluster and creates a database, then
 * runs PostgresSchema create. It compares table names and logins with the H2 database as sets. It
 * is skipped when /usr/lib/postgresql has no entries.
 */
package psi.bioreactor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import psi.bioreactor.test.TestServer;

/** T1-T3: H2Schema, H2RegisterSchema and PostgresSchema run as the README runs them. */
class DatabaseToolsIT {

    /**
     * dbFile is the database path without its file extension, as the H2 URL expects.
     */
    private static String query(Path dbFile, String sql) throws Exception {
        return TestServer.sql("jdbc:h2:" + dbFile, sql);
    }

    @Test
    void createdSchemaIsVersion24AndMigratesAndServesUntilShutdown() throws Exception {
        // the test server's database is made by "H2Schema create"
        TestServer server = new TestServer("db-tools");
        // The server's H2 database already exists at this point, made by "H2Schema create". The
        // migrate output must report that migration finished.
        String out = TestServer.run(server.tool("psi.bioreactor.db.H2Schema", "migrate"), 120);
        assertTrue(out.contains("DB schema migration: finished"), out);
        Path db = server.dir.resolve("h2db/brdb");
        assertEquals("24", query(db, "SELECT \"version\" FROM SCHEMA_TABLE"));
        assertTrue(query(db, "SELECT login FROM user_table ORDER BY login").contains("admin"));

        int port = TestServer.freePort();
        Process h2 = server.tool("psi.bioreactor.db.H2Schema", "start", Integer.toString(port)).start();
        try {
            // Polls the port up to 100 times, 100 ms apart, for about 10 seconds in all.
            for (int i = 0; i < 100 && !TestServer.isListening(port); i++) {
                Thread.sleep(100);
            }
            assertTrue(TestServer.isListening(port));
            // The shutdown tool is given "0" and the port. The H2 process must then exit within 30
            // seconds and the port must close. destroyForcibly in finally covers a failed
            // shutdown.
            TestServer.run(server.tool("psi.bioreactor.db.H2Schema", "shutdown", "0", Integer.toString(port)), 200);
            assertTrue(h2.waitFor(30, TimeUnit.SECONDS));
            assertFalse(TestServer.isListening(port));
        } finally {
            h2.destroyForcibly();
        }
    }

    @Test
    void registerSchemaCreatesTheRegistrationTable() throws Exception {
        TestServer server = new TestServer("register-db");
        TestServer.run(server.tool("psi.bioreactor.db.H2RegisterSchema"), 120);
        String cols = query(server.dir.resolve("h2db/register"),
                "SELECT column_name FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = 'REGISTER'");
        assertTrue(cols.contains("MAC") && cols.contains("LICENSE"), cols);
    }

    @Test
    void postgresSchemaCreatesTheSameSchemaInPostgreSQL() throws Exception {
        File[] installed = new File("/usr/lib/postgresql").listFiles();
        // The message is printed so a skipped run shows in the output. The assumption then ends
        // the test before installed[0] is read.
        if (installed == null || installed.length == 0) {
            System.out.println("PostgreSQL is not installed: PostgresSchema create is not tested");
        }
        Assumptions.assumeTrue(installed != null && installed.length > 0, "PostgreSQL is not installed");
        // Uses the bin directory of the first entry that listFiles returns.
        String bin = installed[0] + "/bin/";
        String port = Integer.toString(TestServer.freePort());
        // a cluster of the test's own, in /tmp where the user "postgres" may write
        Path data = Paths.get("/tmp/brdb-pg-" + port);
        TestServer.deleteTree(data);
        // Trust authentication with superuser postgres lets the later commands connect without a
        // password. pg_ctl -w waits until the server has started; it listens on the given port on
        // localhost, with its socket in /tmp.
        postgres(bin + "initdb", "-D", data.toString(), "-A", "trust", "-U", "postgres");
        postgres(bin + "pg_ctl", "-D", data.toString(), "-l", data + "/log", "-w",
                "-o", "-p " + port + " -k /tmp -c listen_addresses=localhost", "start");
        try {
            postgres(bin + "createdb", "-h", "localhost", "-p", port, "-U", "postgres", "brdb");
            TestServer server = new TestServer("postgres", "db.host=localhost:" + port, "db.user=postgres");
            TestServer.run(server.tool("psi.bioreactor.db.PostgresSchema", "create"), 120);

            // the tables, views and users that H2Schema create makes, and the baseline
            Path h2 = server.dir.resolve("h2db/brdb");
            String pg = "jdbc:postgresql://localhost:" + port + "/brdb?user=postgres";
            String tables = "SELECT LOWER(table_name) FROM information_schema.tables WHERE LOWER(table_schema) = 'public'";
            // Set comparison ignores order and duplicates; words splits the query text on single
            // spaces.
            assertEquals(words(query(h2, tables)), words(TestServer.sql(pg, tables)));
            String users = "SELECT login FROM user_table";
            assertEquals(words(query(h2, users)), words(TestServer.sql(pg, users)));
            // The name is quoted because PostgreSQL folds unquoted names to lower case, and the
            // table is queried as upper-case SCHEMA_TABLE.
            assertEquals("24", TestServer.sql(pg, "SELECT \"version\" FROM \"SCHEMA_TABLE\""));
        } finally {
            // A fast stop followed by deleting the cluster runs even when an assertion above
            // fails.
            postgres(bin + "pg_ctl", "-D", data.toString(), "-m", "fast", "stop");
            TestServer.deleteTree(data);
        }
    }

    private static Set<String> words(String text) {
        return new TreeSet<>(Arrays.asList(text.split(" ")));
    }

    /** Runs a PostgreSQL program, as the user "postgres" when the test runs as root: PostgreSQL refuses root. */
    private static void postgres(String... command) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The runuser prefix is added only when the JVM's user.name is root.
        if ("root".equals(System.getProperty("user.name"))) {
            cmd.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        cmd.addAll(Arrays.asList(command));
        // Combined output goes to a temporary file and becomes the failure message. The file is
        // deleted only when the command succeeded, because the assertion throws first otherwise.
        Path out = Files.createTempFile("postgres", ".out");
        Process p = new ProcessBuilder(cmd).directory(new File("/tmp")).redirectErrorStream(true)
                .redirectOutput(out.toFile()).start();
        // A timeout and a non-zero exit both fail. The && means exitValue is read only after the
        // process has ended.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0, cmd + ": " + Files.readString(out));
        Files.delete(out);
    }
}
