/*
 * A Module that also exposes a component string through getComponent.
 */
package psi.bioreactor.core.module;

public interface ComponentModule extends Module{
    public String getComponent();
}
