/*
 * Reports an accessory as failed while it flags its value as out of range. The failure message
 * shows that value, formatted with the accessory's own format string and unit.
 */
package psi.bioreactor.server.accessories;

import psi.bioreactor.core.formatting.MyDecimalFormatter;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class ValueExceededChecker extends AbstractAccessoryChecker {
        
    @Override
    public boolean isAccessoryOk(IServerAccessory acc) {
        return !acc.isValueExceeded();
    }
    
    @Override
    protected String createMessage(IServerAccessory acc, boolean isOk) {        
        if (!isOk) {
            MyDecimalFormatter fmt = new MyDecimalFormatter(acc.getFmtString());
            return "The accessory ["+acc.getKey()+"] value has exceeded allowed range: "+fmt.format(acc.getValue())+acc.getUserUnit();
        }
        return null;
    }
}
