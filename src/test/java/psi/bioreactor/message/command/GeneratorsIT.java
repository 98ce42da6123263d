/*
 * Runs the two command code generators as separate tools in a prepared working directory and
 * checks the files they write. A Reactor manifest that includes common/core is written under
 * commands/ first, so the output must cover both its own command and answer and the ping command
 * it takes from the include. The Java generator runs before the JavaScript one, and each result is
 * read back from a fixed path below the same directory.
 */
package psi.bioreactor.message.command;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import psi.bioreactor.test.TestServer;

/** T5: the code generators, run in a working directory with the shipped manifests and one more. */
class GeneratorsIT {

    @Test
    void generatorsWriteConstantsAndFunctions() throws Exception {
        TestServer dir = new TestServer("generators");
        Files.writeString(dir.dir.resolve("commands/Reactor.xml"), "<set name=\"Reactor\">\n"
                + "  <include>common/core</include>\n"
                + "  <command id=\"70\" name=\"set-pump-speed\"><param type=\"FLOAT\" name=\"pump speed\"/></command>\n"
                + "  <answer id=\"170\" name=\"pump-state\"><param type=\"UINT8\" name=\"state\"/></answer>\n"
                + "</set>\n");
        // The package directory for the generated Java classes is created before the generator
        // runs, and its files are read from here afterwards.
        Path gen = dir.dir.resolve("src/main/java/psi/bioreactor/message/command/gen");
        Files.createDirectories(gen);

        TestServer.run(dir.tool("psi.bioreactor.message.command.CommandDefClassGenerator"), 60);
        String commands = Files.readString(gen.resolve("ReactorCommands.java"));
        // Command names become upper-case constants with their ids: set-pump-speed gives
        // SET_PUMP_SPEED = 70, and PING = 1 comes from the included core manifest.
        assertTrue(commands.contains("public static final short SET_PUMP_SPEED = 70;"), commands);
        assertTrue(commands.contains("public static final short PING = 1;"), commands);
        String answers = Files.readString(gen.resolve("ReactorAnswers.java"));
        assertTrue(answers.contains("public static final short PUMP_STATE = 170;"), answers);

        TestServer.run(dir.tool("psi.bioreactor.message.command.CommandDefJsGenerator"), 60);
        String js = Files.readString(dir.dir.resolve("automated-tests/src/devices/Reactor.js"));
        // In JavaScript the command name becomes camel case (setPumpSpeed), the parameter name
        // 'pump speed' becomes pumpSpeed, and the body passes the original command name to cmd.
        assertTrue(js.contains("function setPumpSpeed(pumpSpeed) {\n    return cmd(\"set-pump-speed\", pumpSpeed);\n}"), js);
        assertTrue(js.contains("function ping() {"), js);
    }
}
