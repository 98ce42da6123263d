package psi.bioreactor.core.command;

/**
 * provider of command definitions for bioreactor commands
 */
public interface ICommandProvider {
    /**
     * @return null if not found 
     * @throws Exception if throwOnMissing and not defined
     */
    public CommandDef getDefinition(short commandId, boolean throwOnMissing) throws Exception;
    /**
     * Declares no checked exception. toHtml passes createDummy false and treats null as an unknown
     * id.
     */
    public CommandDef getDefinitionNoThrow(short commandId, boolean createDummy);
}
