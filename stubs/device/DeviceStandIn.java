/*
 * STAND-IN for a device (a photobioreactor's controller board), which these machines lack.
 *
 * A small program that answers the commands of the shipped manifests (commands/base: common/core
 * and userland/core) over TCP, with the project's own device-side classes of the command protocol
 * (CommandServerDispatcher on a TcpServer). It keeps its name and id while it runs, counts its
 * uptime, and its chip temperature changes with time. A serial port is had by linking a pty to it:
 *   socat pty,raw,echo=0,link=/dev/ttyBR0 tcp:localhost:<port>
 *
 * Run from the project's root, after the build:
 *   java -cp "target/classes:target/lib/*" stubs/device/DeviceStandIn.java [port [name [id [type]]]]
 */
import psi.bioreactor.core.communication.message.MessageListener;
import psi.bioreactor.message.command.Command;
import psi.bioreactor.message.command.CommandBuilder;
import psi.bioreactor.message.command.CommandDefSet;
import psi.bioreactor.message.command.CommandDefs;
import psi.bioreactor.message.command.CommandException;
import psi.bioreactor.message.command.CommandServerDispatcher;
import psi.bioreactor.transport.tcp.TcpSelector;
import psi.bioreactor.transport.tcp.TcpServer;

public class DeviceStandIn {

    private static final short OK = 100;
    private static final short STRING = 101;
    private static final short UINT32 = 112;
    private static final short FLOAT = 116;
    private static final short NO_SUCH_COMMAND = 200;

    private final long startMs = System.currentTimeMillis();
    private final String type;
    private String name;
    private long id;
    private long resets;
    private CommandDefSet set;
    private CommandServerDispatcher dispatcher;

    DeviceStandIn(String name, long id, String type) {
        this.name = name;
        this.id = id;
        this.type = type;
    }

    void start(int port) throws Exception {
        // the device's side of the protocol: commands are read, answers are written
        CommandDefs.initialize("commands", false);
        set = CommandDefs.baseSet();
        TcpSelector selector = new TcpSelector();
        selector.startup();
        dispatcher = new CommandServerDispatcher(new TcpServer(port, selector), set, null);
        dispatcher.addMessageListener(new MessageListener<Command>() {

            @Override
            public boolean interested(Command cmd) {
                return true;
            }

            @Override
            public void receivedMessage(Command cmd) {
                try {
                    answer(cmd);
                } catch (CommandException e) {
                    System.err.println("Cannot answer " + cmd.getOperation() + ": " + e);
                }
            }
        });
        dispatcher.startup();
        System.out.println("Device stand-in '" + name + "' #" + id + " listening on port " + port);
    }

    private double temperature() {
        double minutes = (System.currentTimeMillis() - startMs) / 60000.0;
        return 25 + 3 * Math.sin(minutes) + Math.random() * 0.1;
    }

    private synchronized void answer(Command cmd) throws CommandException {
        Command answer;
        switch (cmd.getOperation()) {
            case "who":
                answer = build(STRING, type);
                break;
            case "get-device-name":
                answer = build(STRING, name);
                break;
            case "set-device-name":
                name = cmd.getStringParam(0);
                answer = build(OK);
                break;
            case "get-device-id":
                answer = build(UINT32, id);
                break;
            case "set-device-id":
                id = cmd.getLongParam(0);
                answer = build(OK);
                break;
            case "get-uptime":
                answer = build(UINT32, (System.currentTimeMillis() - startMs) / 1000);
                break;
            case "get-reset-cnt":
                answer = build(UINT32, resets);
                break;
            case "get-i2c-reset-cnt":
                answer = build(UINT32, 0);
                break;
            case "get-config-string":
                answer = build(STRING, "type=" + type + ";name=" + name + ";id=" + id);
                break;
            case "get-chip-temperature":
                answer = build(FLOAT, temperature());
                break;
            case "reset-now":
                resets++;
                answer = build(OK);
                break;
            case "ping":
            case "master-ping":
            case "run-bootloader":
            case "save-eedata":
            case "load-default-calibrations":
                answer = build(OK);
                break;
            default:
                // an unknown or malformed command
                answer = build(NO_SUCH_COMMAND);
        }
        dispatcher.setReceivedSequence(cmd.getSequence());
        dispatcher.sendMessage(cmd.getConnId(), answer);
    }

    /** On the device's side, its answers are the set's outgoing "commands". */
    private Command build(short answerId, Object... values) throws CommandException {
        return CommandBuilder.buildCommand(set, answerId, values);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        String name = args.length > 1 ? args[1] : "Reactor";
        long id = args.length > 2 ? Long.parseLong(args[2]) : 1001;
        String type = args.length > 3 ? args[3] : "stand-in";
        new DeviceStandIn(name, id, type).start(port);
    }
}
