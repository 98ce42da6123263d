package psi.bioreactor.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import psi.bioreactor.test.TestServer;

/** T1, T2: H2Schema and H2RegisterSchema run as the README runs them. */
class DatabaseToolsIT {

    private static String query(Path dbFile, String sql) throws Exception {
        return TestServer.sql("jdbc:h2:" + dbFile, sql);
    }

    @Test
    void createdSchemaIsVersion24AndMigratesAndServesUntilShutdown() throws Exception {
        // the test server's database is made by "H2Schema create"
        TestServer server = new TestServer("db-tools");
        String out = TestServer.run(server.tool("psi.bioreactor.db.H2Schema", "migrate"), 120);
        assertTrue(out.contains("DB schema migration: finished"), out);
        Path db = server.dir.resolve("h2db/brdb");
        assertEquals("24", query(db, "SELECT \"version\" FROM SCHEMA_TABLE"));
        assertTrue(query(db, "SELECT login FROM user_table ORDER BY login").contains("admin"));

        int port = TestServer.freePort();
        Process h2 = server.tool("psi.bioreactor.db.H2Schema", "start", Integer.toString(port)).start();
        try {
            for (int i = 0; i < 100 && !TestServer.isListening(port); i++) {
                Thread.sleep(100);
            }
            assertTrue(TestServer.isListening(port));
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
}
