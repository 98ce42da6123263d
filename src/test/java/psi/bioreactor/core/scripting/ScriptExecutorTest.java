/*
 * Runs small scripts through ScriptExecutor.executeScriptSync with a 5000 limit. A script's result
 * variable comes back as Java values, and a script array comes back as Object[]. A syntax error
 * throws ScriptException with the script's line number. A run-time error arrives wrapped in
 * ExecutionException, and getScriptError's text names the script line.
 */
package psi.bioreactor.core.scripting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutionException;

import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

class ScriptExecutorTest {

    @Test
    void scriptResultsComeBackAsJavaValuesAndArrays() throws Exception {
        ScriptExecutor executor = new ScriptExecutor("test", "result = [1, 'two', 3.5];", null);
        assertArrayEquals(new Object[] {1, "two", 3.5}, (Object[]) executor.executeScriptSync(5000));

        executor = new ScriptExecutor("test", "result = 2 * 21;", null);
        // The number's Java type is not fixed, so only its int value is compared.
        assertEquals(42, ((Number) executor.executeScriptSync(5000)).intValue());
    }

    @Test
    void syntaxAndRunErrorsAreTheScriptsAtTheirLines() {
        ScriptException syntax = assertThrows(ScriptException.class,
                () -> new ScriptExecutor("test", "x = 1;\nx = ;\n", null).executeScriptSync(5000));
        assertEquals(2, syntax.getLineNumber());

        ExecutionException run = assertThrows(ExecutionException.class,
                () -> new ScriptExecutor("test", "x = null;\nx.y = 1;\n", null).executeScriptSync(5000));
        String error = ScriptExecutor.getScriptError(run);
        assertTrue(error.contains("at line number 2"), error);
    }
}
