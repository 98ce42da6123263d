package psi.bioreactor.core.module;

/**
 * Component with a lifecycle that can be started up and shut down.
 * Each module is identified by a unique key.
 */
public interface Module {
    
    /**
     * Start up the module.
     * @throws ModuleException if cannot be performed.
     */
    public void startup() throws ModuleException;
    
    /**
     * Shutdown module.
     * @throws ModuleException if cannot be performed.
     */
    public void shutdown() throws ModuleException;
    
    /**
     * Get unique module key within an instance.
     * @return Unique module key
     */
    public String getKey();
    
    /**
     * Current module state.
     * @see ModuleState
     * @return current module state
     */
    public ModuleState state();

}
