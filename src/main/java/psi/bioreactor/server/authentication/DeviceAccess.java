package psi.bioreactor.server.authentication;

/**
 * Plain holder of a device id with visible and rdOnly flags.
 */
public class DeviceAccess {
    int id;
    boolean visible;
    boolean rdOnly;
}
