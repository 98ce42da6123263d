/*
 * Carries the user-editable description of an experiment, meaning several text fields plus a
 * planned duration in seconds. It converts this data both to JAXB XML and to the packet map
 * format, and makeIdle resets everything to a placeholder state.
 */
package psi.bioreactor.core.experiment;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.utils.Utilities;

/**
 * With access type NONE, only members annotated with XmlElement are written or read.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "editable")
public class EditableExperimentInfo implements PacketSerializable
{
    public static final String JAXB_NAME = "editable";
    public static final String NAME = "name";
    public static final String ORGANISM = "organism";
    public static final String MEDIUM = "medium";
    public static final String INOCULUM = "inoculum";
    public static final String GASSING = "gassing";
    public static final String NOTES = "notes";
    public static final String PLANNED_DURATION = "plannedDurationSec";

    @XmlElement
    public String name = "";
    @XmlElement
    public String organism = "";
    @XmlElement
    public String medium = "";
    @XmlElement
    public String inoculum = "";
    @XmlElement
    public String gassing = "";
    @XmlElement
    public String notes = "";

    /**
     * Seconds. makeIdle sets -1, and a packet lacking the duration key leaves the current value in
     * place.
     */
    @XmlElement
    volatile int plannedDurationSec;

    /**
     * The six text entries are read without a presence check, so the map must contain them; only
     * the duration is optional.
     */
    @Override
    public void deserialize(ParBase map)
    {
        name = map.get(NAME).getString();
        organism = map.get(ORGANISM).getString();
        medium = map.get(MEDIUM).getString();
        inoculum = map.get(INOCULUM).getString();
        gassing = map.get(GASSING).getString();
        notes = map.get(NOTES).getString();
        ParBase durObj = map.get(PLANNED_DURATION);
        if(durObj != null)
        {
            plannedDurationSec = durObj.getInt();
        }
    }

    @Override
    public ParBase serialize()
    {
        ParMap.Builder expInfo = new ParMap.Builder();
        expInfo.put(NAME, name);
        expInfo.put(ORGANISM, organism);
        expInfo.put(MEDIUM, medium);
        expInfo.put(INOCULUM, inoculum);
        expInfo.put(GASSING, gassing);
        expInfo.put(NOTES, notes);
        expInfo.put(PLANNED_DURATION, plannedDurationSec);
        return expInfo.getMap();
    }
    
    /**
     * The name becomes '[Idle]', the other texts become empty and the duration becomes -1, the
     * same value a caller of getPlannedDurationSec then sees.
     */
    public void makeIdle()
    {
        name = "[Idle]";
        organism = "";
        medium = "";
        inoculum = "";
        gassing = "";
        notes = "";
        plannedDurationSec = -1;
    }

    public int getPlannedDurationSec()
    {
        return plannedDurationSec;
    }

    public void setPlannedDurationSec(int plannedDurationSecP)
    {
        plannedDurationSec = plannedDurationSecP;
    }

    /**
     * Gives the duration as text formatted by Utilities.formatDurationSec.
     */
    private String getPlannedDuration()
    {
        return Utilities.formatDurationSec(plannedDurationSec);
    }

    @SuppressWarnings("unused")
    @XmlElement
    private void setPlannedDuration(String val)
    {
    }
}
