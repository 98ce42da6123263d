/*
 * Builds a CommonFilter on the "name" field with an optional full-text string, which is null when
 * none is given.
 */
package psi.bioreactor.core.protocol;

import psi.bioreactor.core.common.CommonFilter;

public class ProtocolFilter extends CommonFilter
{ 
    public ProtocolFilter()
    {
        this(null);
    }
    
    public ProtocolFilter(String fullTextFilter)
    {
        super("name", fullTextFilter);
    }
}
