/*
 * A java.util.logging FileHandler subclass whose constructors each pass their arguments unchanged
 * to the matching FileHandler constructor, giving the handler its own type.
 */
package psi.bioreactor.core.logging;

import java.io.IOException;
import java.util.logging.FileHandler;

public class ErrorFileHandler extends FileHandler {
    /**
     * The implicit super() call uses FileHandler's no-argument form, which takes pattern, limit,
     * count and append from the LogManager configuration.
     */
    public ErrorFileHandler() throws IOException {
    }
    
    public ErrorFileHandler(String pattern) throws IOException {
        super(pattern);
    }

    public ErrorFileHandler(String pattern, boolean append) throws IOException {
        super(pattern, append);
    }

    public ErrorFileHandler(String pattern, int limit, int count) throws IOException {
        super(pattern, limit, count);
    }

    public ErrorFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        super(pattern, limit, count, append);
    }
}
