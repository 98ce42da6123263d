/*
 * Connection stub of a command protocol device. At connected startup it gives the transport's
 * CommandDataProcessor the base command set and sends WHO as an init message. A listener takes the
 * answer, stores its first parameter as the device type and counts the one extra init step that
 * makes the stub ready. build and prepareSend turn a command name or number and its arguments into
 * a Command of that set.
 */
package psi.bioreactor.server.plugin.command;

import java.io.IOException;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandBuilder;
import psi.bioreactor.message.command.CommandDataProcessor;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.server.live.DeviceStub;

/**
 * Stub of a command protocol device. At each handshake it asks the device who it is (the answer is
 * its type) and becomes ready, announcing "activated", once the device has answered.
 */
public class CommandDeviceStub extends DeviceStub<Command, Command> {

    static final short WHO = 0;

    private final CommandDefSet set;

    public CommandDeviceStub(Dispatcher<?, ?> dispatcher) throws IOException {
        super(dispatcher);
        // One set, made here, serves the data processor, command building and the definition list.
        set = CommandDefs.baseSet();
        // ready after the handshake and the answer to "who"
        init.reset(1);
        addMessageListener(new MessageListener<Command>() {

            @Override
            public boolean interested(Command answer) {
                Command cmd = answer.getPeer();
                // Only a WHO whose context carries the _init_ flag counts, so other WHO commands
                // change neither the type nor the init count.
                return cmd != null && cmd.getId() == WHO && cmd.hasContext() && cmd.context().getBool("_init_", false);
            }

            @Override
            public void receivedMessage(Command answer) {
                // An error answer still counts toward init but keeps the type as it was.
                if (!answer.isError()) {
                    getInfo().setType(answer.getStringParam(0));
                }
                // An answer that arrives after the stub is ready does not count again.
                if (!init.isReady()) {
                    init.addInit();
                }
            }
        });
    }

    @Override
    protected void connectedStartup() {
        super.connectedStartup();
        DataProcessor processor = ((DispatcherBase<?, ?>) hwDispatcher).getTransport().getProcessor(getConnId());
        if (processor instanceof CommandDataProcessor) {
            ((CommandDataProcessor) processor).setSet(set);
        }
        sendInitMessage(WHO);
    }

    /**
     * Builds a command of the device's set from its id (a number) or its name.
     */
    Command build(Object id, Object... args) throws CommandException {
        // A null argument array becomes the empty Command.NO_VALUES.
        Object[] params = args == null ? Command.NO_VALUES : args;
        if (id instanceof String) {
            return new Command(set.findDefinition((String) id), params);
        }
        // Any other id is cast to Number and narrowed to short, so 65544 would become 8.
        return CommandBuilder.buildCommandA(set, ((Number) id).shortValue(), params);
    }

    @Override
    protected Command prepareSend(Object connId, Object id, Object... args) throws MessageException {
        try {
            Command cmd = build(id, args);
            cmd.setConnId(connId);
            return cmd;
        } catch (CommandException e) {
            // Wrapped so that callers on the send path see only MessageException.
            throw new MessageException(e);
        }
    }

    @Override
    public CommandDefSet getSupportedCommands() {
        return set;
    }
}
