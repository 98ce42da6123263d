/*
 * Scripting view of a server: adds to IServerBase its device groups, devices, recorded experiment
 * store, and sending mail about a watchdog event type to a recipient.
 */
package psi.bioreactor.server.scripting;

import java.util.Collection;

import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.scripting.device.IServerBase;
import psi.bioreactor.core.watchdog.WatchDogEventType;

public interface IServer extends IServerBase {

    Collection<? extends IGroup> groups();

    Collection<? extends IDevice> devices();

    IRecordedExperiments recordedExperiments();

    void sendMail(String to, WatchDogEventType eventType, String message);
}
