/*
 * Turns device answers into readable text lines for the commander panel. HwCommandListener builds
 * each line from the answer's peer command, times, operation name and parameters formatted against
 * the answer's definition, then passes it to addResult. When the sender is a ClientDeviceWrapper,
 * initialize also registers a handler for "command" packets. detach unregisters that handler
 * before the base class detaches.
 */
package psi.bioreactor.commander;

import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.ICommandSender;
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.core.gui.commander.CommanderPanelBase;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.packet.PacketOperationHandler;

public class CommanderPanel extends CommanderPanelBase {
 
    /**
     * Set only when initialize sees a ClientDeviceWrapper; detach removes this same instance.
     */
    private PacketOperationHandler handler;  
    private HwCommandListener hwListener;
    
    private class HwCommandListener implements MessageListener<Command> {

        @Override
        public boolean interested(Command cmd) {
            // Every command is accepted here; the skipping of unwanted answers happens in
            // receivedMessage.
            return true;
        }

        @Override
        public void receivedMessage(Command answer) {

            StringBuilder bld = new StringBuilder();

            //  Get peer for this answer - peer is actually the command sent
            Command cmd = answer.getPeer();
            // Answers to commands 1 and 19 are not shown
            if (cmd != null && (cmd.getId().shortValue() == 1 || cmd.getId().shortValue() == 19)) {
                return;
            }
            // cmd is null when the answer has no peer, and is passed on unchanged.
            addCmdTime(bld, cmd);
            
            addAnswerTime(bld, answer);
            addResponseName(bld, answer.getOperation());
            CommandDef answerDef = answer.getDefinition();
            // The pattern allows at most four fraction digits.
            MyDecimalFormatter fmt = new MyDecimalFormatter("0.####");

            // Each value is paired by index with the definition's parameter, so the definition
            // needs at least paramCount entries.
            for (int i = 0; i < answer.paramCount(); ++i) {
                String name = answerDef.getParam(i).getName();
                Object value = answer.getParam(i);
                addResponseParam(bld, name, value, answerDef.getParam(i), fmt);
            }
            addResponseEnd(bld);
            addResult(bld.toString());
        }
    }

    /**
     * Created lazily and reused, so each call returns the same listener object.
     */
    HwCommandListener messageListener() {
        if (hwListener == null) {
            hwListener = new HwCommandListener();
        }
        return hwListener;        
    }
        
    @Override
    public void initialize(ICommandSender sender, Role role) {
        super.initialize(sender, role);

        // When operating in plain mode (i.e. not DeviceApp mode), hook up logic that will take care of parsing
        // incoming answers from the device and writing them to our logs.
        if (this.sender instanceof ClientDeviceWrapper) {
            // First get a ref
            ClientDeviceWrapper wrap = (ClientDeviceWrapper) this.sender;

            addPacketHandler(wrap);
        }
    }

    private void addPacketHandler(ClientDeviceWrapper wrap) {
        // Forwards every "command" packet's parameters and error flag to addResponseResult.
        handler = new PacketOperationHandler("command") {
            @Override
            public void handlePacket(Object connId, String op, ParBase obj, boolean isError) {
                addResponseResult(obj, isError);
            }
        };
        wrap.addOperationHandler(handler);
    }

    @Override
    public void detach() {
        // Uses the same test as initialize, so removal happens only where the handler was added.
        if (this.sender instanceof ClientDeviceWrapper) {
            // Detach hardware message handler
            removePacketHandler((ClientDeviceWrapper)sender);
        }
        super.detach();
    }

    private void removePacketHandler(ClientDeviceWrapper wrap) {
        wrap.removeOperationHandler(handler);
    }

    ICommandScripter getSender() {
        // Throws ClassCastException if the sender does not implement ICommandScripter.
        return (ICommandScripter) sender;    
    }

}
