/*
 * Starts one server process for the whole class and drives it through PacketClient connections on
 * its client port. The tests run in the order given because they share that process and its state.
 * Logins and rights come first, then information, administration and user changes that must
 * survive a restart, then shutdown by command and by console, and last a start that fails on a bad
 * license file. The two tests of order 2 may run in either sequence, and neither reads what the
 * other sets.
 */
package psi.bioreactor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.test.PacketClient;
import psi.bioreactor.test.TestServer;

/** The server started as the README starts it, used through its client port. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerIT {

    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // start() returns the server, and this single instance is used by every test and closed
        // after all of them.
        server = new TestServer("server").start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    @Order(1)
    void loginWithRightAndWrongPasswordAndUnauthenticatedRequests() throws Exception {
        try (PacketClient client = new PacketClient(server.port)) {
            // Before a login, a request is answered with the text Unauthenticated instead of its
            // data.
            assertEquals("Unauthenticated", client.request("server", "get-uptime", "uptime").getParams().getString());
            Packet refused = client.request("authentication", "login", "login", "admin", "wrong");
            assertFalse(refused.getParams().getItem(0).getBool());
            // a refused login does not send the user's record
            assertTrue(refused.getParams().getItem(1).isNull(), refused.toString());
            // After a failed login the request is still refused: the reply operation comes back
            // with a leading #.
            assertEquals("#uptime", client.request("server", "get-uptime", "uptime").getOperation());
            Packet login = client.request("authentication", "login", "login", "admin", "admin");
            assertTrue(login.getParams().getItem(0).getBool());
            // Item 4 of the user's record holds the role name.
            assertEquals("ADMIN", login.getParams().getItem(1).getItem(4).getString());
            assertEquals("uptime", client.request("server", "get-uptime", "uptime").getOperation());
        }
    }

    @Test
    @Order(2)
    void informationAndTwoClientsOneLeaving() throws Exception {
        try (PacketClient first = server.admin()) {
            try (PacketClient second = server.client("guest", "guest")) {
                assertTrue(second.request("server", "get-pid", "pid").getParams().getLong() > 0);
                assertTrue(second.request("server", "get-uptime", "uptime").getParams().getInt() >= 0);
                first.send("server", "set-info", "lab 3");
                // A set-info from one client is pushed to the other client, which only waits for
                // the info packet.
                assertEquals("lab 3", second.await("info").getParams().getString());
                // a reader may not change anything
                assertEquals("Unauthorized", second.request("server", "set-info", "info", "x").getParams().getString());
                assertEquals("NONE", second.request("server", "get-license", "license").getParams().get("type").getString());
            }
            // the first client is still answered after the second has left
            Thread.sleep(500);
            assertEquals("lab 3", first.request("server", "get-info", "info").getParams().getString());
        }
    }

    @Test
    @Order(2)
    void administrationOperations() throws Exception {
        try (PacketClient admin = server.admin()) {
            // The client's time is sent 5000 ms in the past, so the reported difference must be
            // about -5000, allowing 1000 ms for delays and clock drift.
            assertEquals(-5000, admin.request("server", "get-time-diff", "time-diff", System.currentTimeMillis() - 5000).getParams().getLong(), 1000);
            assertEquals(4, admin.request("server", "get-service-info", "service-info", false).getParams().getArray().length);
            assertEquals("logger", admin.request("server", "set-logger", "logger", "psi.bioreactor", "FINE").getOperation());
            // An unknown level name is answered with the text Illegal level.
            assertEquals("Illegal level", admin.request("server", "set-logger", "logger", "psi.bioreactor", "LOUD").getParams().getString());
            assertTrue(admin.request("server", "get-plugins", "plugins").getParams().getKeys().contains("command"));
            assertTrue(admin.request("server", "set-raw-recording", "raw-recording", true).getParams().getBool());
            assertTrue(admin.request("server", "get-raw-recording", "raw-recording").getParams().getBool());
            // the tunnel is a service of the installation (invoke-rc.d): an answer either way
            admin.request("server", "set-service-tunnel", "service-tunnel", false);
            assertEquals("add-log", admin.request("server", "get-logs", "add-log").getOperation());
        }
    }

    @Test
    @Order(3)
    void usersAndPasswordsAreKeptInTheDatabase() throws Exception {
        try (PacketClient admin = server.admin()) {
            PersonImpl person = new PersonImpl(-1, "eva", "Eva", "first", Role.WRITER, "eva@lab.example", WatchDogEventType.NONE);
            // The first add-user succeeds and is announced as add-user-notify; sending the same
            // user again is refused with #add-user.
            assertEquals("add-user-notify", admin.request("server", "add-user", "add-user-notify", person.serialize()).getOperation());
            admin.send("server", "add-user", person.serialize());
            assertEquals("#add-user", admin.await("add-user-notify", "#add-user").getOperation());
            // reset-password sets the guest's password to a new one, which is checked again after
            // the restart.
            assertEquals("reset-password", admin.request("server", "reset-password", "reset-password", "guest", "newguest").getOperation());
            assertTrue(admin.request("server", "get-users", "users").getParams().toString().contains("eva"));
        }
        try (PacketClient eva = server.client("eva", "first")) {
            // A logged-in user may change their own password.
            assertEquals("password", eva.request("server", "set-password", "password", "second").getOperation());
        }
        // The restart shows that users and passwords come from stored data: the first password no
        // longer works, and the changed one does.
        server.stopServer();
        server.start();
        try (PacketClient client = new PacketClient(server.port)) {
            assertFalse(client.login("eva", "first"));
            assertTrue(client.login("eva", "second"));
        }
        // The guest's reset password also still works after the restart.
        server.client("guest", "newguest").close();
    }

    @Test
    @Order(4)
    void shutdownCommandAndConsoleStopTheRunningServer() throws Exception {
        // The -shutdown run is a second java process started in the server's directory; it asks
        // the running server to stop, and its output is returned for the checks below.
        String out = TestServer.run(new ProcessBuilder(TestServer.java(), "-jar", TestServer.JAR.toString(), "-shutdown")
                .directory(server.dir.toFile()), 60);
        // waitFor returns false if the server process is still alive after 30 seconds.
        assertTrue(server.serverProcess().waitFor(30, TimeUnit.SECONDS), out);
        assertTrue(out.contains("Confirmed shutdown request"), out);
        assertTrue(server.log().contains("Bioreactor Server shutdown finished"));

        // with -console, 'q' and Enter on the console stop it
        server.start("-console");
        server.serverProcess().getOutputStream().write("q\n".getBytes());
        server.serverProcess().getOutputStream().flush();
        assertTrue(server.serverProcess().waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void licenseFileThatCannotBeVerifiedStopsTheServer() throws Exception {
        // The file has a license header and a feature line but nothing the server can verify, so
        // the start must fail, which server.start() reports as an AssertionError.
        Files.writeString(server.dir.resolve("bioreactor-server.license"), "-----BEGIN LICENSE -----\nfeature.set=ADVANCED\n");
        assertThrows(AssertionError.class, () -> server.start());
        assertTrue(server.log().contains("Error loading license"));
        // The file is removed so the working directory is left without a license.
        Files.delete(server.dir.resolve("bioreactor-server.license"));
    }
}
