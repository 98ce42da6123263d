package psi.bioreactor.server.plugin;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.plugin.Plugin;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceStub;
import psi.bioreactor.server.live.DeviceSubSystem;

public interface ServerPlugin extends Plugin {

    /**
     * Creates a stub for a device of this specific plugin.
     *
     * @param <I> type of incoming message
     * @param <O> type of outgoing message
     * @param dispatcher device dispatcher
     * @return created device stub
     * @throws Exception if occured error 
     */
    <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> DeviceStub<I, O> createStub(
            Dispatcher<I, O> dispatcher) throws Exception;

    /**
     * Creates a device logic for a device of this specific plugin.
     *
     * @param <I> type of incoming message
     * @param <O> type of outgoing message
     * @param stub device stub
     * @param listSubSystem device list subsystem of this plugin
     * @return created device logic
     * @throws Exception if occured error 
     */
    <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> Device<I, O>
        createDevice(DeviceStub<I, O> stub, DeviceListSubSystem listSubSystem) throws Exception;

    /**
     * Creates a device subsystem for a device of this specific plugin.
     *
     * @param component component name associated with the subsystem
     * @param device device logic
     * @return created device subsystem
     * @throws Exception if occured error 
     */
    DeviceSubSystem createSubSystem(String component, Device<?, ?> device) throws Exception;

    /**
     * Creates a new dispatcher for a device of this specific plugin.
     *
     * @param transport transport to communicate with the device
     * @return created dispatcher
     * @throws Exception if occured error 
     */
    Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> createDispatcher(Transport transport)
            throws Exception;

    /**
     * Creates a new transport for a device.
     *
     * @param param implementation-specific parameters of the transport
     * @return created transport instance
     * @throws Exception if occured error 
     */
    Transport createTransport(Object param) throws Exception;

    /**
     * Returns an array with (fully) configured device instances.
     *
     * @param session configuration session
     * @return array with configured device instances
     * @throws Exception if occured error 
     */
    Object[] configuredDevices(ConfigSession session) throws Exception;

}
