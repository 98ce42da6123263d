package psi.bioreactor.core.command;

import java.util.Collection;

import psi.bioreactor.core.scripting.IIdentificable;

/**
 * provider of command definitions that are used for send/receive bioreactor commands
 */
public interface ICommandSender extends ICommandProvider, IIdentificable {

    /**
     * requests command definitions, which will be provided asynchronously and are then notified 
     * by calling the provided Runnable
     */
    public void requestCommandDefinitions(Runnable whenReceived);
       
    /**
     * sortByName orders the returned definitions by name.
     */
    public Collection<CommandDef> commandDefinitions(boolean sortByName);
    
    public void sendCommand(Object command, Object... args);
    
    /**
     * The callback takes no arguments, so listeners must query the sender for the new state.
     */
    public void addWhoChangedListener(Runnable l);    
}
