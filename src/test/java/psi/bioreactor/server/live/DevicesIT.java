/*
 * Drives a running server against real device processes: DeviceStandIn programs listening on free
 * TCP ports and, in one test, a pty bridged to TCP by socat so that the server finds a serial
 * port. The TCP test follows one device through listing, renaming, grouping, low-level commands by
 * users with different rights, the group limit without a licence, a reset and a shutdown. The
 * second test checks that a device added by a connect-device request is listed again after a
 * restart. The third checks the key of a serial device. Device processes are destroyed in finally
 * because they run outside the server's try block.
 */
package psi.bioreactor.server.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.test.PacketClient;
import psi.bioreactor.test.TestServer;

/** Devices (the stand-in of stubs/device) on TCP and serial, the device list and groups. */
class DevicesIT {

    /**
     * The device's node in a packet path is its key in brackets under dev-list; for example, the
     * key /dev/ttyBR40123 gives {"dev-list", "[/dev/ttyBR40123]"}.
     */
    static String[] devicePath(DeviceInfo info) {
        return new String[] {"dev-list", "[" + info.getKey() + "]"};
    }

    @Test
    void tcpDeviceIsListedRenamedGroupedAndCommanded() throws Exception {
        int port = TestServer.freePort();
        Process device = TestServer.standIn(port, "Alpha", 7);
        // The device address is in the config, so the server connects to the device on its own at
        // startup.
        try (TestServer server = new TestServer("devices-tcp", "devices.tcp.addrs=localhost:" + port).start();
                PacketClient admin = server.admin()) {
            DeviceInfo info = admin.awaitDevice("Alpha");
            assertEquals(7, info.getId());
            assertEquals("stand-in", info.getType());

            admin.send(devicePath(info), "set-name", "Beta");
            // The name packet confirms the rename, and awaitDevice then polls the list until it
            // reports Beta.
            assertEquals("Beta", admin.await("name").getParams().getString());
            admin.awaitDevice("Beta");

            GroupInfo g1 = new GroupInfo("G1", "stand-in");
            admin.send("dev-list", "add-group", g1.serialize());
            admin.await("add-group");
            GroupInfo group = admin.group("G1");
            // Keys are sent as an array; item 1 of the move-device answer carries the target
            // group's key.
            admin.send("dev-list", "move-devices", new Object[] {info.getKey()}, group.key);
            assertEquals(group.key, admin.await("move-device").getParams().getItem(1).getString());
            assertEquals(group.key, admin.awaitDevice("Beta").groupKey);

            // low-level commands: a developer's is answered, a reader's refused
            try (PacketClient dev = server.client("dev", "psidev"); PacketClient guest = server.client("guest", "guest")) {
                dev.send(devicePath(info), "command", 60, null);
                // This waits for the answer or its error form "#command". Item 1 of the answer is
                // the answer id, and 116 is the FLOAT answer the device program builds. Item 2
                // holds the values. The device reports 25 plus a sine of amplitude 3 plus noise
                // under 0.1, so the value stays between 20 and 30.
                Packet answer = dev.await("command", "#command");
                assertEquals("command", answer.getOperation());
                assertEquals(116, answer.getParams().getItem(1).getInt());
                double t = answer.getParams().getItem(2).getItem(0).getDouble();
                assertTrue(t > 20 && t < 30, "temperature " + t);

                // The command can also be given by name. The device answers Beta, so the earlier
                // rename reached the device itself.
                dev.send(devicePath(info), "command", "get-device-name", null);
                assertEquals("Beta", dev.await("command").getParams().getItem(2).getItem(0).getString());

                guest.send(devicePath(info), "command", 60, null);
                // The guest gets the error form, whose item 2 is the reason "license".
                assertEquals("license", guest.await("command", "#command").getParams().getItem(2).getString());
            }

            // without a licence, at most two groups of one's own
            admin.send("dev-list", "add-group", new GroupInfo("G2", "x").serialize());
            admin.await("add-group");
            admin.send("dev-list", "add-group", new GroupInfo("G3", "x").serialize());
            assertEquals("license", admin.await("#add-group").getParams().getString());
            assertNull(admin.group("G3"));

            // a reset device is listed again once its link has handshaked again
            admin.request("dev-list", "reset-device", "reset-device", info.getKey());
            // awaitDevice returns the first listing that names Beta, and that listing must already
            // show status handshaked.
            assertEquals("handshaked", admin.awaitDevice("Beta").status);

            // with a device connected, the shutdown ends the process
            admin.send("server", "shutdown");
            // waitFor returns false when the 30 seconds run out, and the server log then becomes
            // the failure message.
            assertTrue(server.serverProcess().waitFor(30, TimeUnit.SECONDS), server.log());
        } finally {
            device.destroy();
        }
    }

    @Test
    void deviceAddedByAClientIsBackAfterRestart() throws Exception {
        int port = TestServer.freePort();
        Process device = TestServer.standIn(port, "Gamma", 9);
        try (TestServer server = new TestServer("devices-added").start()) {
            try (PacketClient admin = server.admin()) {
                // Here the config holds no device address, so the device is known only from this
                // request; finding it after the restart shows the server kept it.
                assertEquals("connect-device", admin.request("server", "connect-device", "connect-device", "localhost:" + port).getOperation());
                admin.awaitDevice("Gamma");
            }
            // stopServer ends only the server process. The database process and the working
            // directory stay, and start reuses both.
            server.stopServer();
            server.start();
            try (PacketClient admin = server.admin()) {
                assertNotNull(admin.awaitDevice("Gamma"));
            }
        } finally {
            device.destroy();
        }
    }

    @Test
    void serialDeviceOnAPty() throws Exception {
        // The test is skipped, not failed, where /dev is not writable or socat is missing.
        Assumptions.assumeTrue(Files.isWritable(Paths.get("/dev")) && Files.exists(Paths.get("/usr/bin/socat")),
                "needs socat and /dev for the pty link");
        int port = TestServer.freePort();
        // Including the port number makes the link name unique per run; the server's port name
        // pattern is set to exactly this name.
        String portName = "ttyBR" + port;
        Path link = Paths.get("/dev", portName);
        Process device = TestServer.standIn(port, "Delta", 11);
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:localhost:" + port).start();
        try {
            // This waits up to 5 seconds (50 × 100 ms) for socat to create the link. The server is
            // started afterwards even if the link never appears.
            for (int i = 0; i < 50 && !Files.exists(link); i++) {
                Thread.sleep(100);
            }
            try (TestServer server = new TestServer("devices-serial", "devices.serial.portNamePattern=" + portName).start();
                    PacketClient admin = server.admin()) {
                DeviceInfo info = admin.awaitDevice("Delta");
                // A serial device is keyed by its port path, e.g. /dev/ttyBR40123.
                assertEquals(link.toString(), info.getKey());
            }
        } finally {
            // socat gets up to 5 seconds to exit before the device process is destroyed.
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
            device.destroy();
        }
    }
}
