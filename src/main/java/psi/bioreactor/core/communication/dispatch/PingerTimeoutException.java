package psi.bioreactor.core.communication.dispatch;

import java.io.IOException;

/**
 * Ping response timed out.
 */
public class PingerTimeoutException extends IOException {
}
