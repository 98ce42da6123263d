/*
 * Stands in as a device that does nothing. Every hook that would build firmware info, subsystems,
 * init commands, or name and id updates is empty. Its command factory and hardware listener return
 * null. It never claims a hardware answer. It reports itself as running userland rather than a
 * bootloader.
 */
package psi.bioreactor.server.live;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.module.ModuleException;

public class DeviceEmpty extends Device<DeviceIncomingMessage, DeviceOutgoingMessage> {
    private static final Logger logger = Logger.getLogger(DeviceEmpty.class.getName());

    public DeviceEmpty(final DeviceInfo info, DeviceListSubSystem provider) throws MessageException {
        super(info, provider);
    }

    @Override
    protected void createFwInfos() {
    }

    @Override
    protected void initSubSystems() {
    }

    @Override
    protected MessageListener<DeviceIncomingMessage> createHwMessageListener() throws MessageException {
        // No listener is created, so the base class receives null here and this device gets no
        // hardware messages.
        return null;
    }

    @Override
    protected DeviceOutgoingMessage createCommand(Object oId, Object... args) throws Exception {
        // Every command id and argument list yields null, so no outgoing message is ever built.
        return null;
    }

    @Override

    protected void sendInitCommands() throws ModuleException {
    }

    @Override
    public boolean isBootloader() {
        return false;
    }

    @Override
    public boolean isUserland() {
        return true;
    }

    @Override
    protected void sendSetName(String name) {
    }

    @Override
    protected void sendSetId(int id) {
    }

    @Override
    protected boolean handleHwAnswer(Object id, DeviceOutgoingMessage cmd, DeviceIncomingMessage answer) {
        // Returning false means no answer is treated as handled by this device.
        return false;
    }
}
