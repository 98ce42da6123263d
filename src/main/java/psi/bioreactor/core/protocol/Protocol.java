/*
 * Holds a named protocol: a map of ProtocolCycle objects keyed by accessory key, plus id, owner
 * and creation metadata. It moves between the packet format through serialize and deserialize, and
 * between XML files through JAXB export and importXml. For XML, jaxbClasses supplies a lazily
 * built, cached class list that includes plugin classes. Access to the cycle map is synchronized
 * on the instance, and a protocol read without a "cycles" entry stays marked partial. copyFrom
 * updates only the cycles this protocol already has, and compareTo puts bracketed experiment names
 * after plain ones.
 */
package psi.bioreactor.core.protocol;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.stream.XMLStreamException;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.common.ITimeConverter;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.license.LicenseManagerBase;
import psi.bioreactor.core.plugin.Plugin;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.scripting.protocol.IProtocol;
import psi.bioreactor.core.utils.JAXBColorAdapter;
import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.core.utils.Utilities;

/**
 * Represents a protocol
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = Protocol.JAXB_NAME)
public class Protocol implements IProtocol, PacketSerializable, Comparable<Protocol>
{
    private final static Logger logger = Logger.getLogger(Protocol.class.getName());
    
    public static final String JAXB_NAME="protocol";
    /**
     * Built by jaxbClasses on its first call and never rebuilt, so plugin classes added afterwards
     * are not picked up.
     */
    private static Class<?>[] jaxbClasses=null;

    /**
     * Is -1 for a new protocol; deserialize sets -2 when the packet has no id.
     */
    @XmlAttribute
    private int id;
    @XmlElement
    public String name;
    @XmlElement
    public int userId=-1;
    @XmlElement
    public int expId=-1;
    @XmlElement
    public String userName;

    @XmlElement
    public long createdTimeMs;

    /**
     * Keyed by each cycle's accessory key, so there is at most one cycle per accessory; JAXB fills
     * it only through setCycles.
     */
    @XmlTransient
    private final Map<String,ProtocolCycle> cycles;
    /**
     * Taken from the singleton at construction; serialize checks it to decide whether
     * simple-sensor cycles are sent.
     */
    private final LicenseManagerBase licenseMgr;
    /**
     * Stays true until a deserialized packet carries a "cycles" entry, even an empty one;
     * isPartialLoad reports it.
     */
    private boolean isPartial;
    
    public Protocol()
    {
        this.id=-1;
        this.name="[unknown]";
        this.cycles=new HashMap<String, ProtocolCycle>();
        licenseMgr=LicenseManagerBase.getInstance();
        this.isPartial=true;
    }
    
    public void init(String name, long created)
    {
        this.name=name;
        this.createdTimeMs=created;
    }

    /**
     * Bracketing the name makes compareTo sort this protocol after all unbracketed ones, e.g.
     * "Run" becomes "[Run]".
     */
    public void initExp(String name, long created)
    {
        this.name="["+name+"]";
        this.createdTimeMs=created;
    }

    @Override
    public int getId() 
    {
        return id;
    }
    public void setId(int id)
    {
        this.id=id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public long getCreatedMs() {
        return createdTimeMs;
    }

    private String getCreatedStr() {
        return Utilities.formatDateTime(createdTimeMs);
    }

    @XmlElement(name="createdTime")
    private void setCreatedStr(String s) {
    }

    @Override
    public synchronized void deserialize(ParBase pac)
    {
        RuntimeException exToThrow=null;
        clear();
        
        isPartial=true;
        
        ParBase pb;

        // id
        pb=pac.get("id");
        if(pb!=null && !pb.isNull())
            id=pb.getInt();
        else
            id=-2;

        // name
        name=pac.get("name").getString();
        
        // created
        pb=pac.get("created");
        if(pb!=null && !pb.isNull())
            createdTimeMs=pb.getLong();
        else
            createdTimeMs=0;

        // userId
        pb=pac.get("userId");
        if(pb!=null && !pb.isNull())
            userId=pb.getInt();

        // userName
        pb=pac.get("userName");
        if(pb!=null && !pb.isNull())
            userName=pb.getString();

        // expId
        pb=pac.get("expId");
        if(pb!=null && !pb.isNull())
            expId=pb.getInt();
        else
            expId=-1;

        // cycles
        pb=pac.get("cycles");
        if(pb!=null && !pb.isNull())
        {
            // The presence of the key alone marks a full load, even if no cycle inside it
            // deserializes.
            isPartial=false;
            for(String key : pb.getKeys())
            {
                try
                {
                    ParBase cycleVal=pb.get(key);
                    ProtocolCycle cycle=new ProtocolCycle(key);
                    // Null cycle entries are skipped rather than stored as empty cycles.
                    if(cycleVal!=null && !cycleVal.isNull())
                    {                        
                        cycle.deserialize(cycleVal);
                        cycles.put(key, cycle);
                    }
                }
                catch(RuntimeException e)
                {
                    String message="Error deserializing protocol at "+key+": "+e;
                    logger.severe(message);
                    if(exToThrow==null)
                        exToThrow=e; // will only throw the first exception but try to deserialize as much as possible
                }
            }
        }

        if(exToThrow!=null)
            throw exToThrow;

    }

    /**
     * Header fields shared by the full and the short packet forms.
     */
    private void serializeShortInt(ParMap.Builder b)
    {
        b.put("id", id);
        b.put("name", name);
        b.put("created", createdTimeMs);
        b.put("userId", userId);
        b.put("userName", userName);
        b.put("expId", expId);
    }

    @Override
    public synchronized ParBase serialize()
    {
        ParMap.Builder b=new ParMap.Builder();
        serializeShortInt(b);

        ParMap.Builder cb=new ParMap.Builder();
        for(ProtocolCycle cycle : cycles.values())
        {
            boolean excl=false;
            if(cycle.getAccessory().isSimpleSensor())
            {
                excl=!licenseMgr.hasFeature(Feature.PROTO_ACTION_PERIODS);
            }
            if(!excl)
                cb.put(cycle.getKey(), cycle.serialize());
        }
        b.put("cycles", cb.getMap());
        return b.getMap();
    }

    /**
     * Header only, with no "cycles" key, so a receiver deserializing it sees a partial load.
     */
    public ParBase serializeShort()
    {
        ParMap.Builder b=new ParMap.Builder();
        serializeShortInt(b);
        return b.getMap();
    }

    /**
     * Only the creation time is converted; a null converter leaves it unchanged.
     */
    public void convertTimes(Object connId, ITimeConverter converter)
    {
        if(converter!=null)
        {
            this.createdTimeMs=converter.convertTime(connId, createdTimeMs);
        }
    }
    
    @Override
    public synchronized ProtocolCycle getCycle(String key)
    {
        return cycles.get(key);
    }
    
    /**
     * Replaces any cycle with the same key and returns true only when the key was new.
     */
    public synchronized boolean putCycle(ProtocolCycle cyc)
    {
        return cycles.put(cyc.getKey(), cyc)==null;
    }
    
    public synchronized boolean removeCycle(String key)
    {
        return cycles.remove(key)!=null;
    }
    
    @Override
    public Collection<ProtocolCycle> cycles()
    {
        return cycles.values();
    }
    
    
    /**
     * Array snapshot whose order follows HashMap iteration, not insertion.
     */
    private ProtocolCycle[] getCycles()
    {
        Collection<ProtocolCycle> acc=cycles.values();
        return acc.toArray(new ProtocolCycle[0]);
    }

    /**
     * JAXB calls this with the accessory elements found inside accessories. It replaces all cycles
     * and skips null entries, and a later duplicate key overwrites an earlier one.
     */
    @XmlElementWrapper(name="accessories")
    @XmlElement(name="accessory")
    private void setCycles(ProtocolCycle[] acc)
    {
        cycles.clear();
        if(acc!=null)
        {
            for(ProtocolCycle e : acc)
            {
                if(e!=null)
                {
                    String key=e.getKey();
                    cycles.put(key, e);
                }
            }
        }
    }
    
    public synchronized void clear()
    {
        cycles.clear();
    }

    /**
     * Zeroes every cycle's shift, so each cycle's timing then runs from experiment time zero.
     */
    public synchronized void resetUpdateTimes()
    {
        for( ProtocolCycle cycle : cycles.values())
        {
            cycle.setUpdateTimeSec(0);
        }
    }
    
    @Override
    public synchronized boolean isPartialLoad()
    {
        return isPartial;
    }
    
    public synchronized void setPartialLoad(boolean b)
    {
        isPartial=b;
    }
    
    /**
     * Names starting with "[" go after all others, and within each group the order is
     * case-insensitive, e.g. "beta" < "Gamma" < "[alpha]".
     */
    @Override
    public int compareTo(Protocol o) 
    {
        boolean f1=name.startsWith("[");
        boolean f2=o.name.startsWith("[");

        if(f1!=f2)
        {
            return f1?1:-1;
        }

        return name.compareToIgnoreCase(o.name);
    }

    @Override
    public String toString()
    {
        return "#"+id+": "+name;
    }
    
    /**
     * Updates only cycles present in both protocols, matched by key. Source cycles missing here
     * are ignored, and local cycles missing in p keep their stages. Every match is attempted, and
     * the first InvalidProtocolException or EmptyProtocolException is rethrown afterwards.
     */
    public synchronized void copyFrom(Protocol p) throws Exception
    {
        Exception e=null;
        
        for(ProtocolCycle k : cycles.values())
        {
            ProtocolCycle rc=p.getCycle(k.getKey());
            if(rc!=null)
            {
                try {
                    k.copyFrom(rc);
                }
                catch(InvalidProtocolException|EmptyProtocolException ex)
                {
                    if(e==null)
                        e=ex;
                }
            }
        }
        if(e!=null) 
            throw e;
    }

    /**
     * Synchronized so the set is built once. It holds the two common classes, the classes listed
     * in the jaxb index next to Protocol, and each plugin's jaxbClasses, and the set drops
     * duplicates.
     */
    public synchronized static Class<?>[] jaxbClasses()
    {
        if(jaxbClasses==null)
        {
            Set<Class<?>> jaxbCls=new HashSet<>();

            // add common classes
            jaxbCls.add(JAXBColorAdapter.class);
            jaxbCls.add(Value.class);

            // add classes from the jaxb index and plugins
            JAXBMarshaller.loadFromJaxbIndex(Protocol.class, jaxbCls);
            PluginManager<?> manager=PluginManager.getInstance();
            if(manager!=null)
            {
                for(Plugin plugin : manager.plugins())
                {
                    Class<?>[] clz=plugin.jaxbClasses();
                    if(clz!=null)
                        jaxbCls.addAll(Arrays.asList(clz));
                }
            }
            jaxbClasses=jaxbCls.toArray(new Class<?>[0]);
        }
        return jaxbClasses;
    }


    public void export(File f) throws JAXBException, IOException
    {
        // FileWriter uses the platform default charset; try-with-resources closes the writer even
        // if marshalling fails.
        try (Writer w=new BufferedWriter(new FileWriter(f)))
        {
            JAXBMarshaller.marshall(this, w, false, jaxbClasses());
        }
    }

    public static Protocol importXml(File f) throws JAXBException, XMLStreamException, IOException
    {
        // The result is cast to Protocol, so a file whose root maps to another type makes this
        // throw ClassCastException.
        try (Reader r=new BufferedReader(new FileReader(f)))
        {
            return (Protocol) JAXBMarshaller.unmarshall(r, Protocol.jaxbClasses());
        }
    }



}
