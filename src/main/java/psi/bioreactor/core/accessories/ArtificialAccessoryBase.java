/*
 * Accessory whose type, graph color and name are set directly instead of coming from a device: it
 * offers no phase types, so it gets no default protocol, and it serializes only its name and color
 * as a two-item sequence.
 */
package psi.bioreactor.core.accessories;

import java.awt.Color;
import java.io.IOException;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;

public class ArtificialAccessoryBase extends AccessoryBase implements PacketSerializable {

    private Color color;
    private final EAccessoryType type;

    public ArtificialAccessoryBase(String key, String sysKey, String name, Color color, String unit,
            String fmtString,
            double min, double max, EAccessoryType type) {
        super(key, sysKey, name, unit, fmtString, min, max);
        this.color = color;
        this.type = type;
    }

    /**
     * Without an explicit type this constructor uses ARTIFICIAL.
     */
    public ArtificialAccessoryBase(String wholeKey, String name, Color color, String unit,
            String fmtString,
            double min, double max) {
        super(wholeKey, name, unit, fmtString, min, max);
        this.color = color;
        this.type = EAccessoryType.ARTIFICIAL;
    }

    @Override
    public EAccessoryType getType() {
        return type;
    }

    @Override
    public Color getGraphColor() {
        return color;
    }

    /**
     * Returning null makes AccessoryBase.defaultStages return null for this accessory.
     */
    @Override
    public AbstractPhase<?>[] supportedPhaseTypes() {
        return null; // do not allow modifying phase
    }

    /**
     * Order matters: name first, then the RGB int, matching the positions read in deserialize.
     */
    @Override
    public ParBase serialize() {
        return ParSequence.newVA(getName(), getGraphColor().getRGB());
    }

    @Override
    public void deserialize(ParBase o) throws IOException {
        setName(o.getItem(0).getString());
        // new Color(int) ignores the alpha bits that getRGB included, so the restored color is
        // opaque.
        color = new Color(o.getItem(1).getInt());
    }

}
