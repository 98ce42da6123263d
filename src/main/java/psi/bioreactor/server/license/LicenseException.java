package psi.bioreactor.server.license;

/**
 * A licence that cannot be read, verified or written.
 */
@SuppressWarnings("serial")
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
