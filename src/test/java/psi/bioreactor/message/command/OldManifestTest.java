/*
 * Checks that the older line-based manifest format still loads through CommandDefs. A base file
 * includes common/core and a nonexistent common/missing and defines one answer, while common/core
 * defines two commands and an answer. The assertions cover ids, the modifying flag, the manifest
 * each definition came from, parameter types with optional quoted descriptions, and answer lookup
 * through includes. They also check that a missing include leaves no set under its name and does
 * not stop loading.
 */
package psi.bioreactor.message.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParamType;

class OldManifestTest {

    @Test
    void oldTextManifestLoadsWithItsDefinitionsAndIncludes(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("common"));
        Files.writeString(dir.resolve("base"), "# old format\n"
                + "include common/core\n"
                + "include common/missing\n"
                + "answer 200 no-such-command (uint16 id \"the unknown id\")\n");
        Files.writeString(dir.resolve("common/core"), "command 1 ping\n"
                + "command 21 !set-device-name (string name \"new name\", uint8 flags)\n"
                + "answer 5 device-name (string name)\n");

        CommandDefs.initialize(dir.toString(), true);
        CommandDefSet base = CommandDefs.baseSet();

        CommandDef rename = base.findDefinition("set-device-name");
        assertEquals(21, rename.getId());
        assertTrue(rename.isModifying());
        assertEquals("common/core", rename.getManifest());
        assertEquals(2, rename.paramCount());
        assertEquals(CommandParamType.STRING, rename.getParam(0).getType());
        assertEquals("new name", rename.getParam(0).getDescription());
        assertEquals(CommandParamType.UINT8, rename.getParam(1).getType());
        // The uint8 parameter has no quoted description, so its description stays null.
        assertNull(rename.getParam(1).getDescription());

        assertEquals(0, base.findDefinition("ping").paramCount());
        // the client reads answers from the answers of the set and its includes
        assertEquals("device-name", base.getDefinition((short) 5, false).getName());
        assertEquals("no-such-command", base.getDefinition((short) 200, false).getName());
        assertNotNull(CommandDefs.getCommandSet("common/core"));
        // common/missing has no file, so no set is found under that name.
        assertNull(base.getCommandSet("common/missing"));
    }
}
