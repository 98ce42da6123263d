/*
 * Scripting device that answers, for a given firmware version string, whether an upgrade is needed
 * or available.
 */
package psi.bioreactor.server.scripting;

import psi.bioreactor.core.scripting.device.IDevice;

public interface IUpdatableDevice extends IDevice {

    boolean needFwUpgrade(String newFwVersion);
    boolean availableFwUpgrade(String newFwVersion);
}
