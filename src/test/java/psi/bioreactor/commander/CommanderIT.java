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
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import psi.bioreactor.message.command.Command;
import psi.bioreactor.test.TestServer;

/** C1-C6: the Commander against the device stand-in, as the README starts it. */
class CommanderIT {

    private static final String CP = TestServer.PROJECT.resolve("target/test-classes") + File.pathSeparator
            + TestServer.PROJECT.resolve("target/classes") + File.pathSeparator
            + TestServer.PROJECT.resolve("target/lib") + File.separator + "*";
    private static int port;
    private static Process device;
    private static Path dir;

    @BeforeAll
    static void startDevice() throws Exception {
        port = TestServer.freePort();
        device = TestServer.standIn(port, "Epsilon", 21);
        dir = TestServer.PROJECT.resolve("target/it/commander");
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

    private static ProcessBuilder commander(String mainClass, String... args) {
        List<String> cmd = new java.util.ArrayList<>(List.of(TestServer.java(), "-cp", CP, mainClass));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(dir.resolve(mainClass + ".err").toFile());
    }

    /** Reads the program's output until a line starts with the prefix; the program is then stopped. */
    private static String outputLine(Process p, String prefix) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            return null;
        } finally {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void commandLineRunsAScriptOnTheDevice() throws Exception {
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
            connector.disconnect();
        }
    }

    @Test
    void windowSendsCommandsTypesWithTheKeyboardAndRunsScripts() throws Exception {
        Assumptions.assumeTrue(new File("/usr/bin/Xvfb").exists(), "needs Xvfb");
        int display = 90 + port % 100;
        Process xvfb = new ProcessBuilder("Xvfb", ":" + display, "-screen", "0", "1280x1024x24").start();
        try {
            Thread.sleep(2000);
            ProcessBuilder gui = commander("psi.bioreactor.commander.CommanderGuiDriver", "localhost:" + port);
            gui.environment().put("DISPLAY", ":" + display);
            Process p = gui.start();
            String out = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertTrue(out.contains("LOG: get-device-name() >string   value=Epsilon"), out);
            assertTrue(out.contains("KEYBOARD: q"), out);
            assertTrue(out.contains("CONSOLE: script: Epsilon"), out);
        } finally {
            xvfb.destroy();
        }
    }

    @Test
    void logsInToAServer() throws Exception {
        try (TestServer server = new TestServer("commander-server").start()) {
            List<String> config = Files.readAllLines(dir.resolve("bioreactor-commander.config"));
            config.add("clients.tcp.port=" + server.port);
            Files.write(dir.resolve("bioreactor-commander.config"), config);
            Process p = commander("psi.bioreactor.commander.CommanderApp", "-server", "localhost", "-user", "admin", "-pwd", "admin").start();
            try {
                for (int i = 0; i < 100 && !server.log().contains("login: admin"); i++) {
                    Thread.sleep(200);
                }
                Thread.sleep(500);
                assertTrue(server.log().contains("authenticated: true"), server.log());
            } finally {
                p.destroyForcibly();
            }
        }
    }
}
