/*
 * Lets an object answer whether a given Role may access it.
 */
package psi.bioreactor.core.scripting;

import psi.bioreactor.core.authentication.Role;

public interface IAccessible {

	public boolean hasAccess(Role role);
}
