/*
 * Checked exception thrown by Module startup and shutdown when the step cannot be performed; each
 * constructor passes its arguments to Exception.
 */
package psi.bioreactor.core.module;

public class ModuleException extends Exception {

    public ModuleException() {
    }

    public ModuleException(final String msg) {
        super(msg);
    }

    public ModuleException(final String msg, final Throwable cause) {
        super(msg, cause);
    }

    public ModuleException(final Throwable cause) {
        super(cause);
    }
}
