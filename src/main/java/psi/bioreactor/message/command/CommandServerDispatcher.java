/*
 * Server side of the command protocol. It builds a sender and a receiver on one transport. Every
 * outgoing command is stamped with the last sequence recorded through setReceivedSequence instead
 * of a newly drawn one. Each new connection processor gets the current set of supported commands.
 * It runs no pinger and reports no client connection id.
 */
package psi.bioreactor.message.command;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.ClientMessageSender;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.dispatch.MessageReceiver;
import psi.bioreactor.core.communication.dispatch.MessageSender;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.watchdog.IWatchDog;

public class CommandServerDispatcher extends DispatcherBase<Command, Command> {

    private static final Logger logger = Logger.getLogger(CommandServerDispatcher.class.getName());

    /** Last sequence received */
    private volatile short receivedSeq;
    /**
     * Set handed to processors created afterwards; setSupportedCommands replaces it.
     */
    private CommandDefSet supported;


    public CommandServerDispatcher(Transport transport, CommandDefSet supported, IWatchDog watchDog) {
        MessageSender<Command> sender = new ClientMessageSender<Command>(transport, null, null, false, watchDog);
        MessageReceiver<Command> receiver = new MessageReceiver<Command>(transport.getKey(), watchDog);
        initialize(transport, sender, receiver);
        this.supported = supported;
    }


    /**
     * Updates the stored set and, if the connection already has a processor, that processor too;
     * the cast relies on createProcessor having made it.
     */
    public void setSupportedCommands(final Object connId, CommandDefSet supportedP) {
        this.supported = supportedP;
        DataProcessor processor = getTransport().getProcessor(connId);
        if (processor != null) {
            ((CommandDataProcessor) processor).setSet(supportedP);
        }
    }


    /**
     * The cast keeps the low 16 bits, so 40000 is stored as -25536.
     */
    public void setReceivedSequence(int seq) {
        this.receivedSeq = (short) seq;
    }


    @Override
    protected CommandPinger getPinger() {
        // none
        return null;
    }


    @Override
    public void sendMessage(final Object connId, Command message) {
        // Overwrites whatever sequence the message had; the volatile field makes a value set from
        // any thread visible here.
        message.setSequence(receivedSeq);
        super.sendMessage(connId, message);
    }


    @Override
    public Command sendMessageSync(final Object connId, Command message) {
        message.setSequence(receivedSeq);
        return super.sendMessageSync(connId, message);
    }


    @Override
    public DataProcessor createProcessor() {
        return new CommandDataProcessor(this, supported);
    }


    @Override
    public String getKey() {
        return "command-server-dispatcher";
    }


    @Override
    public Object getConnId() {
        // no client
        return null;
    }


    @Override
    public String getProtocol() {
        return "command";
    }
}
