/*
 * Builds keep-alive messages for one connection, choosing between a plain ping from the core set
 * and a periodic master ping from the userland set. Period and timeout come from configuration,
 * overriding the inherited defaults, and the master period is eight ping periods.
 */
package psi.bioreactor.message.command;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.PingerImpl;
import psi.bioreactor.core.config.ConfigSession;

public class CommandPinger extends PingerImpl<Command> {

    private static final Logger logger = Logger.getLogger(CommandPinger.class.getName());
    private boolean useMaster;
    private long lastSentMasterTime;
    private int masterPingPeriod;

    public CommandPinger(Object connId) {
        this(connId, true);
    }

    public CommandPinger(Object connId, boolean useMasterPing) {
        super(connId);
        useMaster = useMasterPing;
        ConfigSession cfg = ConfigSession.getInstance();
        pingPeriodMs = cfg.getIntProperty("protocol.command.pinger.period", pingPeriodMs);
        timeoutPeriodMs = cfg.getIntProperty("protocol.command.pinger.timeout", timeoutPeriodMs);
        // e.g. pingPeriodMs 1000 gives 8000 ms; this value is also the parameter of the master
        // ping.
        masterPingPeriod = pingPeriodMs * 8;
    }

    @Override
    public Command createPingMessage(boolean detecting, boolean perform) {
        Command pingCmd = null;
        long t = System.currentTimeMillis();
        // Due once more than six ping periods have passed since the last one, two periods before
        // the master period ends, e.g. over 6000 ms with a 1000 ms period.
        boolean sendMaster = useMaster
                && t - lastSentMasterTime > masterPingPeriod - 2 * pingPeriodMs;
        // Returns null when no ping was requested and no master ping is due.
        if (perform || sendMaster) {
            try {
                // While detecting, a plain ping goes out and lastSentMasterTime is unchanged, so
                // the master ping stays due.
                if (!detecting && sendMaster) {
                    // master ping
                    pingCmd = CommandBuilder.buildCommand(CommandDefs.userlandSet(),
                            (short) 19, masterPingPeriod);
                    lastSentMasterTime = t;
                } else {
                    // plain ping
                    pingCmd = CommandBuilder.buildCommand(CommandDefs.coreSet(), (short) 1);
                }
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Core commands set not parsed", e);
                return null;
            } catch (CommandException e) {
                logger.log(Level.SEVERE, "Create ping", e);
                return null;
            }
        }
        return pingCmd;
    }

    @Override
    public void reset() {
        super.reset();
        // Zero makes the next call treat a master ping as due.
        lastSentMasterTime = 0;
    }

}
