/*
 * Declares a transport module with methods to send ByteBuffers to one connection, to all of them,
 * or to all but one, and to register StatusListeners through ListenerRegistry. Connections are
 * named by opaque Object ids: getConnId and connIds supply them, and the per-connection send,
 * property and processor methods take them back. connect, disconnect and reconnect drive its
 * lifecycle.
 */
package psi.bioreactor.core.communication.transport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

import psi.bioreactor.core.communication.dispatch.ListenerRegistry;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.module.ModuleException;

public interface Transport extends psi.bioreactor.core.module.Module, ListenerRegistry<StatusListener> {

    /**
     * Each send method declares both IOException and InterruptedException, so callers must handle
     * interruption as well as I/O failure.
     */
    void sendData(Object connId, ByteBuffer data) throws IOException, InterruptedException;

    void sendDataToAll(ByteBuffer data) throws IOException, InterruptedException;

    void sendDataToAllBut(Object connId, ByteBuffer data) throws IOException, InterruptedException;

    void setMessageProcessorFactory(MessageProcessorFactory factory);

    /**
     * Set a transport specific property value
     * @param connId connection the property belongs to
     * @param name  name of property
     * @param value property value
     * @throws ModuleException
     */
    void setProperty(Object connId, String name, Object value) throws ModuleException;

    Object getProperty(Object connId, String name);

    DataProcessor getProcessor(Object connId);

    void connect() throws ModuleException;

    void disconnect() throws ModuleException;

    void reconnect() throws ModuleException;

    void notifyChanged(StatusEvent event);

    Object getConnId();

    Collection<Object> connIds();

    String getName();

    boolean tryNextSpeed();
}
