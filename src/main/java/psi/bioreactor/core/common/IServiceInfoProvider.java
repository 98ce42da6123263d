/*
 * Declares one method that returns service information as a string.
 */
package psi.bioreactor.core.common;

public interface IServiceInfoProvider {
    public String serviceInfo();
}
