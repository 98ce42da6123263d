/*
 * Holds a customer's company, email and contact as strings and sends them as a positional
 * three-item sequence.
 */
package psi.bioreactor.core.common;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

public class CustomerInfo implements PacketSerializable {
    private static final Logger logger = Logger.getLogger(CustomerInfo.class.getName());
    
    public static final String PROP_COMPANY = "customer.company";
    public static final String PROP_CONTACT = "customer.contact";
    public static final String PROP_EMAIL = "customer.email";
    
    /**
     * The fields start empty rather than null, so toString prints blanks for unset values.
     */
    public String company = "";    
    public String email = "";
    public String contact = "";
    
    @Override
    public ParBase serialize() {
        // The order company, email, contact must match the item indexes that deserialize reads.
        return ParSequence.newVA(company, email, contact);
    }

    @Override
    public void deserialize(ParBase data) {
        company = data.getItem(0).getString();
        email = data.getItem(1).getString();
        contact = data.getItem(2).getString();
    }
    
    @Override
    public String toString() {
        return "Company: " + company + "\nEmail: " + email + "\nContact: " + contact + "\n";        
    }    
    
    
    
}
