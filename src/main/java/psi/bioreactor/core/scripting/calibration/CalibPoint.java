/*
 * Holds one calibration point that pairs a raw reading x with a standard value y. The pair is
 * bound as XML attributes and converted to and from a two-item packet sequence.
 */
package psi.bioreactor.core.scripting.calibration;

import javax.xml.bind.annotation.XmlAttribute;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;

/**
 * Represents calibration point
 */
public class CalibPoint implements PacketSerializable {

    @XmlAttribute
    public double x;
    @XmlAttribute
    public double y;

    /**
     * JAXB needs a no-argument constructor to create instances when unmarshalling.
     */
    public CalibPoint() {
        
    }
    
    public CalibPoint(double raw, double std) {
        this.x = raw;
        this.y = std;
    }

    @Override
    public ParBase serialize() {
        return ParSequence.newVA(x, y);
    }

    @Override
    public void deserialize(ParBase o) {
        // Reads items 0 and 1 in the order serialize writes them, so the point (2.5, 10)
        // round-trips as the sequence [2.5, 10].
        x = o.getItem(0).getDouble();
        y = o.getItem(1).getDouble();
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
