/*
 * Declares the full contract of a dispatcher. It sends outgoing messages and receives incoming
 * ones, keeps message and status listeners, runs as a module, and opens or closes the transport
 * connection beneath it.
 */
package psi.bioreactor.core.communication.dispatch;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageListenerRegistry;
import psi.bioreactor.core.communication.message.OutgoingMessage;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;

public interface Dispatcher<I extends IncomingMessage, O extends OutgoingMessage> extends
        MessageListenerRegistry<I>, ListenerRegistry<StatusListener>,
        Sender<O>, Receiver<I>, psi.bioreactor.core.module.Module {

    Transport getTransport();

    void connect() throws ModuleException;

    void disconnect() throws ModuleException;

    void notifyChanged(StatusEvent evt);

    boolean isConnected();

    Object getConnId();

    String getProtocol();
}
