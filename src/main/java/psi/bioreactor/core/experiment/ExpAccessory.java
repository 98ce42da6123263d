/*
 * Describes one accessory as recorded in an experiment: display name, unit, format, range, graph
 * colour, line style, sort order and type. It can be copied from or refreshed from a live
 * IAccessory. It round-trips through the packet map format, JAXB XML and a SAX-style import. JAXB
 * creates its instances through ExpAccessoryFactory, so that factory's instance must be set before
 * unmarshalling.
 */
package psi.bioreactor.core.experiment;

import java.awt.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.xml.sax.Attributes;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.utils.JAXBColorAdapter;
import psi.bioreactor.core.utils.Utilities;

@XmlType(factoryClass = ExpAccessoryFactory.class, factoryMethod = "createJaxbAccessory")
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="expAccessory")
public class ExpAccessory extends AccessoryBase implements PacketSerializable, XmlImportable
{
    /**
     * Written to XML as an integer by JAXBColorAdapter. It may be null, in which case packet
     * output leaves the color key out.
     */
    @XmlElement(name = "color", type = Integer.class)
    @XmlJavaTypeAdapter(JAXBColorAdapter.class)
    protected java.awt.Color color;
    @XmlElement(name = "line")
    protected int graphStyle;
    /**
     * Not bound directly; the XML type element reaches it through setTypeShort.
     */
    protected EAccessoryType accType;

    public ExpAccessory()
    {
        this(null, null);
    }

    /**
     * Leaves name, unit, format and color null, min and max NaN, the line style 0 and the type
     * OTHER.
     */
    public ExpAccessory(String accKey, String sysKey)
    {
        super(accKey, sysKey, null, null, null, Double.NaN, Double.NaN);
        graphStyle = 0;
        accType = EAccessoryType.OTHER;
    }

    /**
     * No system key is set here, unlike the two-key constructor.
     */
    public ExpAccessory(String accKey, String name, String unit, String fmtString, Color color, int graphStyle, int sortOrder, EAccessoryType accType)
    {
        super(accKey, null, name, unit, fmtString, Double.NaN, Double.NaN);
        this.color = color;
        this.graphStyle = graphStyle;
        this.sortOrder = sortOrder;
        this.accType = accType;
    }

    /**
     * Copies display properties from a live accessory; min, max and unit are set again after the
     * super call.
     */
    public ExpAccessory(IAccessory acc)
    {
        super(acc);
        color = acc.getGraphColor();
        graphStyle = acc.getGraphStyle();
        accType = acc.getType();
        setMin(acc.getMin());
        setMax(acc.getMax());
        setUnit(acc.getUnit());
    }

    /**
     * Refreshes everything shown in a graph, including the current value, from a live accessory;
     * the key and sort order stay unchanged.
     */
    public void update(IAccessory acc)
    {
        setName(acc.getName());
        setFmtString(acc.getFmtString());
        setUnit(acc.getUnit());
        setValue(acc.getValue());
        setMin(acc.getMin());
        setMax(acc.getMax());
        color = acc.getGraphColor();
        graphStyle = acc.getGraphStyle();
        accType = acc.getType();
    }
    
    @Override
    public ParBase serialize()
    {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }
    
    /**
     * Writes into a builder supplied by the caller. The type goes out as its short code, and min
     * and max may be NaN.
     */
    public void serializeInt(ParMap.Builder bld)
    {
        bld.put("key", getKey());
        bld.put("name", getName());
        bld.put("type", getType().shortType());
        if(color != null)
        {
            bld.put("color", color.getRGB());
        }
        bld.put("unit", getUnit());
        bld.put("line-style", graphStyle);
        bld.put("fmt", getFmtString());
        bld.put("sort", getSortOrder());
        bld.put("min", getMin());
        bld.put("max", getMax());
    }
    
    /**
     * Accepts several input shapes. The name comes from 'name', or else from 'label', and a null
     * value keeps the current name. The type comes from a short code, or else from a 'raw' flag
     * where true means SENSOR and false means ARTIFICIAL; with neither key, the current type is
     * kept. 'unit' and 'line-style' are read without a presence check, so they must exist. Missing
     * or null fmt, sort, min and max become '0', 0, NaN and NaN.
     */
    @Override
    public void deserialize(ParBase o)
    {
        ParBase nameObj = o.get("name");
        if(nameObj == null)
        {
            nameObj = o.get("label");
        }
        if(nameObj != null)
        {
            if(!nameObj.isNull())
            {
                setName(nameObj.getString());
            }
        }
        ParBase typeObj = o.get("type");
        if(typeObj != null)
        {
            accType = EAccessoryType.fromType(typeObj.getShort());
        }
        else
        {
            ParBase rawObj = o.get("raw");
            if(rawObj != null)
            {
                boolean isRaw = rawObj.getBool();
                accType = isRaw ? EAccessoryType.SENSOR : EAccessoryType.ARTIFICIAL;
            }
        }
        ParBase c = o.get("color");
        if(c != null)
        {
            // The int is taken as RGB with the alpha byte ignored, so the colour is opaque.
            color = new Color(c.getInt());
        }
        setUnit(o.get("unit").getString());
        graphStyle = o.get("line-style").getInt();
        ParBase fObj = o.get("fmt");
        fmtString = fObj == null || fObj.isNull() ? "0" : fObj.getString();
        ParBase sObj = o.get("sort");
        sortOrder = sObj == null || sObj.isNull() ? 0 : sObj.getInt();
        ParBase minObj = o.get("min");
        setMin(minObj == null || minObj.isNull() ? Double.NaN : minObj.getDouble());
        ParBase maxObj = o.get("max");
        setMax(maxObj == null || maxObj.isNull() ? Double.NaN : maxObj.getDouble());
    }
    
    @Override
    public Color getGraphColor()
    {
        return color;
    }
    
    @Override
    public int getGraphStyle()
    {
        return graphStyle;
    }

    @Override
    public EAccessoryType getType()
    {
        return accType;
    }

    @SuppressWarnings("unused")
    private short getTypeShort()
    {
        return getType().shortType();
    }

    /**
     * JAXB setter for the type element, which maps the short code through EAccessoryType.fromType.
     */
    @SuppressWarnings("unused")
    @XmlElement(name = "type")
    private void setTypeShort(short type)
    {
        accType = EAccessoryType.fromType(type);
    }

    @Override
    public String getElementName()
    {
        return "acc";
    }
    
    /**
     * Starts text capture for the six simple child elements; any other element name is ignored.
     */
    @Override
    public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes)
    {
        switch(qName)
        {
            case "name":
            case "unit":
            case "color":
            case "line":
            case "fmt":
            case "type":
                handler.startTextContent();
                break;
        }
    }
    
    /**
     * Each element's captured text is applied to the matching field. The color and line texts must
     * be decimal integers, or Integer.parseInt throws NumberFormatException.
     */
    @Override
    public void endElement(XmlImportHandlerBase handler, String qName, XmlImportable child)
    {
        switch(qName)
        {
            case "name":
                setName(handler.endTextContent());
                break;
            case "unit":
                setUnit(handler.endTextContent());
                break;
            case "color":
                String colStr = handler.endTextContent();
                int rgb = Integer.parseInt(colStr);
                color = new Color(rgb);
                break;
            case "line":
                String lineStr = handler.endTextContent();
                graphStyle = Integer.parseInt(lineStr);
                break;
            case "fmt":
                fmtString = handler.endTextContent();
                break;
            case "type":
                // Numeric type code or enum constant name
                String typeStr = handler.endTextContent();
                if(Utilities.isInteger(typeStr))
                {
                    accType = EAccessoryType.fromType(Short.parseShort(typeStr));
                }
                else
                {
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // EAccessoryType constant.
                    accType = EAccessoryType.valueOf(typeStr);
                }
                break;
        }
    }

    /**
     * Returns null for every instance of this class.
     */
    public IDevice getDevice()
    {
        return null;
    }
}
