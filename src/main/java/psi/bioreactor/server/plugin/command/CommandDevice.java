/*
 * Server side of a command protocol device, built on its CommandDeviceStub. At init it asks the
 * device for its name and id, and then each subsystem sends its own init commands. Each answer
 * from the hardware goes to every subsystem that has a handler for the command id. If no subsystem
 * has one, handleHwAnswer updates the name or id. An answer to a client's command is then sent
 * back to that client.
 */
package psi.bioreactor.server.plugin.command;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceListSubSystem;
import psi.bioreactor.server.live.DeviceSubSystem;

/**
 * A command protocol device: it reads the device's name and id at init, renames it and changes its
 * id on the device, hands each answer to the subsystem that handles its command and relays the
 * answers to client commands back to the client that sent them.
 */
public class CommandDevice extends Device<Command, Command> {

    static final short GET_DEVICE_ID = 8;
    static final short SET_DEVICE_ID = 9;
    static final short GET_DEVICE_NAME = 11;
    static final short SET_DEVICE_NAME = 12;

    private final CommandDeviceStub stub;

    public CommandDevice(CommandDeviceStub stub, DeviceListSubSystem devSys) throws MessageException {
        super(stub.getInfo(), devSys);
        this.stub = stub;
    }

    @Override
    protected MessageListener<Command> createHwMessageListener() {
        return new MessageListener<Command>() {

            @Override
            public boolean interested(Command answer) {
                // Only answers paired with the command they reply to are taken, since handling
                // needs that command.
                return answer.getPeer() != null;
            }

            @Override
            public void receivedMessage(Command answer) {
                handleAnswer(answer.getPeer(), answer);
            }
        };
    }

    private void handleAnswer(Command cmd, Command answer) {
        // the answer carries what the command was sent for, as a lost response does
        answer.setSaveResult(cmd.isSaveResult());
        answer.setClientConnId(cmd.getClientConnId());
        Short id = cmd.getId();
        boolean handled = false;
        // Every subsystem with a handler for the id gets the answer, not just the first.
        for (DeviceSubSystem sys : subSystems) {
            if (sys.containsHandler(id)) {
                sys.handleAnswer(id, cmd, answer);
                handled = true;
            }
        }
        // The device's own handling and the init step run only for answers that no subsystem
        // claimed.
        if (!handled) {
            handleHwAnswer(getConnId(), cmd, answer);
            handleInitialization(cmd);
        }
        Object cliConnId = cmd.getClientConnId();
        if (cliConnId != null) {
            // An answer without parameters is sent on with null rather than an empty list.
            Object params = answer.paramCount() == 0 ? null : answer.params();
            // An error answer goes out as "#command" instead of "command", with both the sent and
            // the answered id.
            sendPacket(cliConnId, answer.isError() ? "#command" : "command", id, answer.getId(), params);
        }
    }

    @Override
    protected boolean handleHwAnswer(Object connId, Command cmd, Command answer) {
        if (answer.isError()) {
            return false;
        }
        switch (cmd.getId()) {
            case GET_DEVICE_NAME:
                getInfo().name = answer.getStringParam(0);
                return true;
            case GET_DEVICE_ID:
                getInfo().setId(answer.getIntParam(0));
                return true;
            case SET_DEVICE_NAME:
                // For the set commands the new value is read from the command that was sent, and
                // then every client is told.
                getInfo().name = cmd.getStringParam(0);
                sendPacketToAll("name", getName());
                return true;
            case SET_DEVICE_ID:
                getInfo().setId(cmd.getIntParam(0));
                sendPacketToAll("id", getId());
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void handleClientPacket(Object connId, String operation, ParBase o, boolean isError) {
        if ("get-command-definitions".equals(operation)) {
            sendPacket(connId, "command-definitions", stub.getSupportedCommands().allDefinitions(true));
        }
    }

    @Override
    protected void initSubSystems() {
        // The core subsystem comes from a plugin and may be absent, in which case it is not added.
        DeviceSubSystem core = createSubSystemFromPlugin(CoreSubSystem.KEY);
        if (core != null) {
            addSubSystem(core);
        }
    }

    @Override
    protected Command createCommand(Object id, Object... args) throws Exception {
        return stub.build(id, args);
    }

    @Override
    protected void sendInitCommands() throws ModuleException {
        // Name and id are asked for before the subsystems' init commands.
        sendInitCommand(GET_DEVICE_NAME);
        sendInitCommand(GET_DEVICE_ID);
        // Each subsystem is treated as a CoreSubSystem, the only kind that initSubSystems adds.
        for (DeviceSubSystem sys : subSystems) {
            ((CoreSubSystem) sys).sendInitCommands();
        }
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
        // Only sends the command; the stored name and id change when the answer reaches
        // handleHwAnswer.
        sendCommand(SET_DEVICE_NAME, name);
    }

    @Override
    protected void sendSetId(int id) {
        sendCommand(SET_DEVICE_ID, id);
    }
}
