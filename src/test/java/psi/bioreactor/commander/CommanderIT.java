/*
 * Integration tests of the Commander against a device process that is started once for the class,
 * on a free port, with the name Epsilon and the id 21. startDevice prepares target/it/commander
 * with a copy of the Commander config that adds a commands directory and the virtual keyboard. The
 * command-line, GUI and login tests run the Commander as child JVMs through commander() and read
 * their standard output. The connector and panel tests use the Commander classes in this JVM. The
 * static port, device and dir fields are shared by every test. The login test appends to the
 * shared config file, so tests that run after it see the added line.
 */
package psi.bioreactor.commander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.message.InvokeMode;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.scripting.device.IServerBase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.DispatcherPacketListener;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketClientDispatcher;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.message.packet.RootPacketListener;
import psi.bioreactor.test.PacketClient;
import psi.bioreactor.test.TestServer;
import psi.bioreactor.transport.tcp.TcpClient;
import psi.bioreactor.transport.tcp.TcpSelector;

/** The Commander against the device stand-in, as the README starts it, and the device panel over the server. */
class CommanderIT {

    /**
     * The classpath holds test classes, main classes and every jar in target/lib. The trailing "*"
     * is the java launcher's classpath wildcard for jar files.
     */
    private static final String CP = TestServer.PROJECT.resolve("target/test-classes") + File.pathSeparator
            + TestServer.PROJECT.resolve("target/classes") + File.pathSeparator
            + TestServer.PROJECT.resolve("target/lib") + File.separator + "*";
    private static int port;
    private static Process device;
    private static Path dir;

    @BeforeAll
    static void startDevice() throws Exception {
        port = TestServer.freePort();
        // "Epsilon" and 21 are the values the tests later expect from get-device-name and
        // get-device-id.
        device = TestServer.standIn(port, "Epsilon", 21);
        dir = TestServer.PROJECT.resolve("target/it/commander");
        // Deleting and recreating the directory means each run starts without files from an
        // earlier one.
        TestServer.deleteTree(dir);
        Files.createDirectories(dir);
        List<String> config = Files.readAllLines(TestServer.PROJECT.resolve("bioreactor-commander.config"));
        config.add("commands.dir=" + TestServer.PROJECT.resolve("commands"));
        config.add("gui.virtualKeyboard=true");
        Files.write(dir.resolve("bioreactor-commander.config"), config);
    }

    @AfterAll
    static void stopDevice() {
        device.destroy();
    }

    /**
     * Each child runs in dir, so relative names such as t.js and the config file resolve there.
     * Its stderr goes to a file named after the main class, such as CommanderApp.err, and stdout
     * stays a pipe for the test to read.
     */
    private static ProcessBuilder commander(String mainClass, String... args) {
        List<String> cmd = new java.util.ArrayList<>(List.of(TestServer.java(), "-cp", CP, mainClass));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve(mainClass + ".err").toFile());
    }

    /** Reads the program's output until a line starts with the prefix; the program is then stopped. */
    private static String outputLine(Process p, String prefix) throws Exception {
        // Blocks on each line with no timeout of its own. It returns the first line that starts
        // with prefix, or null if the output ends first.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            return null;
        } finally {
            // Runs on every exit path, including a match, end of output or an exception. It kills
            // the child and waits up to 10 seconds for it, so no Commander keeps running after the
            // test.
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void commandLineRunsAScriptOnTheDevice() throws Exception {
        // The script also reads the chip temperature, but only the name line is checked.
        Files.writeString(dir.resolve("t.js"), "print('name: ' + theDevice.send('get-device-name').getStringParam(0));\n"
                + "print('temperature: ' + theDevice.send('get-chip-temperature').getDoubleParam(0));\n");
        Process p = commander("psi.bioreactor.commander.CommanderApp", "-device", "localhost:" + port, "-script", "t.js").start();
        assertEquals("name: Epsilon", outputLine(p, "name:"));
    }

    @Test
    void connectorConnectsAndSends() throws Exception {
        CommanderConnector connector = new CommanderConnector(dir.resolve("bioreactor-commander.config").toString(),
                new InetSocketAddress("localhost", port));
        connector.connect(20000);
        try {
            assertEquals("stand-in", connector.getType());
            Command answer = (Command) connector.send("get-device-id");
            assertEquals(21, answer.getIntParam(0));
        } finally {
            // The disconnect happens in finally, so the connection is closed even when an
            // assertion fails.
            connector.disconnect();
        }
    }

    @Test
    void windowSendsCommandsTypesWithTheKeyboardAndRunsScripts() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/Xvfb").exists(), "needs Xvfb");
        // Derives the X display number from the port, giving 90 to 189. For example, port 45123
        // gives display 113, so runs on different ports mostly get different displays.
        int display = 90 + port % 100;
        Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1280x1024x24").start();
        try {
            // A fixed two-second pause gives Xvfb time to start; there is no readiness check.
            Thread.sleep(2000);
            ProcessBuilder gui = commander("psi.bioreactor.commander.CommanderGuiDriver", "localhost:" + port);
            gui.environment().put("DISPLAY", ":" + display);
            Process p = gui.start();
            // readAllBytes returns only when the driver closes its stdout, normally by exiting.
            // waitFor then confirms that it ended within 60 seconds.
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // The expected texts are the driver's LOG:, KEYBOARD: and CONSOLE: lines. The whole
            // output is the failure message.
            assertTrue(out.contains("LOG: get-device-name() >string   value=Epsilon"), out);
            assertTrue(out.contains("KEYBOARD: q"), out);
            assertTrue(out.contains("CONSOLE: script: Epsilon"), out);
        } finally {
            xvfb.destroy();
        }
    }

    @Test
    void logsInToAServerAndShowsWhetherItWasAccepted() throws Exception {
        try (TestServer server = new TestServer("commander-server").start()) {
            List<String> config = Files.readAllLines(dir.resolve("bioreactor-commander.config"));
            // Appends to the shared config file for this server's port. The line stays there for
            // any later test, because the file is written afresh only in startDevice.
            config.add("clients.tcp.port=" + server.port);
            Files.write(dir.resolve("bioreactor-commander.config"), config);
            Process p = commander("psi.bioreactor.commander.CommanderApp", "-server", "localhost", "-user", "admin", "-pwd", "admin").start();
            // The first run must be accepted and logged by the server as authenticated. The second
            // run, with a different password, must be refused.
            assertEquals("Login accepted", outputLine(p, "Login"));
            assertTrue(server.log().contains("authenticated: true"), server.log());
            p = commander("psi.bioreactor.commander.CommanderApp", "-server", "localhost", "-user", "admin", "-pwd", "wrong").start();
            assertEquals("Login refused", outputLine(p, "Login"));
        }
    }

    /** The README's example of the device panel over the server, its panel out of a frame. */
    @Test
    void panelSendsToADeviceOfTheServerAndShowsItsAnswer() throws Exception {
        try (TestServer server = new TestServer("commander-panel", "devices.tcp.addrs=localhost:" + port).start();
                PacketClient admin = server.admin()) {
            admin.awaitDevice("Epsilon");
            // The config session is created in this JVM from the same file before any client
            // object is built.
            ConfigSession.createInstance(dir.resolve("bioreactor-commander.config").toString(), true);
            TcpSelector selector = new TcpSelector();
            selector.startup();
            PacketClientDispatcher client = new PacketClientDispatcher(
                    new TcpClient(new InetSocketAddress("localhost", server.port), selector), null);
            RootPacketListener root = new RootPacketListener(InvokeMode.CURRENT_THREAD, null);
            client.addMessageListener(new DispatcherPacketListener(root));
            // The handler for "dev-list" packets returns no server.
            PacketHandler devList = new PacketHandler("dev-list", root, client) {
                @Override
                public IServerBase getServer() {
                    return null;
                }
            };
            CompletableFuture<CommanderPanel> shown = new CompletableFuture<>();
            devList.setMasterHandler(new MasterPacketOperationHandler() {
                @Override
                public void handlePacket(Object connId, String op, ParBase par, boolean isError) {
                    // Only a "list" reply is handled, and only its first device entry is used. The
                    // server here is configured with this one device address. The panel is built
                    // only after the device's command definitions have arrived, and then it
                    // completes the future.
                    if (op.equals("list")) {
                        DeviceInfo info = new DeviceInfo();
                        info.deserialize(par.get("devices").getItem(0));
                        ClientDeviceWrapper device = new ClientDeviceWrapper(info, devList, client);
                        device.requestCommandDefinitions(() -> {
                            CommanderPanel panel = new CommanderPanel();
                            panel.initialize(device, Role.DEVELOPER);
                            shown.complete(panel);
                        });
                    }
                }
            });
            // Login and the device-list request are sent only on the "connected" event. The list
            // reply then drives the handler above.
            client.addListener(e -> {
                if (e.getName().equals("connected")) {
                    client.sendMessage(null, new Packet("authentication", "login", "dev", "psidev"));
                    client.sendMessage(null, new Packet("dev-list", "list"));
                }
            });
            client.startup();
            try {
                // Waits up to 30 seconds for the panel. The panel is never placed in a frame, so
                // the driver's helpers search its component tree directly.
                CommanderPanel panel = shown.get(30, TimeUnit.SECONDS);
                CommanderGuiDriver.send(panel, "get-device-name");
                JTextArea log = CommanderGuiDriver.find(panel, JTextArea.class).get(0);
                CommanderGuiDriver.await("answer", () -> log.getText().contains("value=Epsilon"));
            } finally {
                // Only the client is shut down here; try-with-resources closes the server and
                // admin.
                client.shutdown();
            }
        }
    }
}
