/*
 * Supplies the server's factories for devices that use the command protocol. It only builds
 * objects for its own types: createStub answers only a CommandClientDispatcher, createDevice only
 * a CommandDeviceStub, and createSubSystem only the "core" component of a CommandDevice. Any other
 * input gets null. Stub, device and subsystem are built in that order, each from the one before.
 * createDispatcher wraps any transport it is given. Phase types, accessory phases, transports and
 * configured devices all come back null, so this plugin adds none of them.
 */
package psi.bioreactor.server.plugin.command;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.plugin.AbstractPlugin;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.message.command.CommandClientDispatcher;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.plugin.ServerPlugin;

/**
 * Plugin of the devices that speak the command protocol (message/command) with the command sets
 * of the manifests: every device has the "base" set. TCP and serial links are the tree's own, so
 * the plugin creates no transport and configures no device.
 */
public class CommandPlugin extends AbstractPlugin implements ServerPlugin {

    public CommandPlugin() {
        super("command", 0);
    }

    @Override
    public AbstractPhase<?> createPhaseType(String typeName) {
        // No phase type is made for any name, including ones that other plugins know.
        return null;
    }

    @Override
    public AbstractPhase<?>[] createAccessoryPhaseTypes(IAccessory accessory) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> DeviceStub<I, O> createStub(
            Dispatcher<I, O> dispatcher) throws Exception {
        if (dispatcher instanceof CommandClientDispatcher) {
            return (DeviceStub<I, O>) new CommandDeviceStub(dispatcher);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> Device<I, O> createDevice(
            DeviceStub<I, O> stub, DeviceListSubSystem listSubSystem) throws Exception {
        if (stub instanceof CommandDeviceStub) {
            // The stub is cast back to CommandDeviceStub so the device gets the command-specific
            // stub. listSubSystem is passed through unchanged.
            return (Device<I, O>) new CommandDevice((CommandDeviceStub) stub, listSubSystem);
        }
        return null;
    }

    @Override
    public DeviceSubSystem createSubSystem(String component, Device<?, ?> device) {
        // Both checks must hold: the "core" key on a device that is not a CommandDevice gets null,
        // and so does any other key on a CommandDevice.
        if (CoreSubSystem.KEY.equals(component) && device instanceof CommandDevice) {
            return new CoreSubSystem(device);
        }
        return null;
    }

    @Override
    public Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> createDispatcher(
            Transport transport) {
        // the Commander has no server and no watchdog
        return new CommandClientDispatcher(transport, Server.getInstance() == null ? null : Server.getWatchDog());
    }

    @Override
    public Transport createTransport(Object param) {
        // Links come from elsewhere, so a null transport is returned for every param.
        return null;
    }

    @Override
    public Object[] configuredDevices(ConfigSession session) {
        return null;
    }
}
