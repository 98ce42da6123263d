/*
 * Holds the accessory descriptions stored with an experiment, keyed by accessory key, and moves
 * them between the packet map format, JAXB XML and a SAX-style import. Each method that touches
 * the map locks on the map itself. Accessories are built through the ExpAccessoryFactory
 * singleton, so that instance must be set before any deserialization or import. Every loading path
 * ends in addAccessory, which replaces an entry that has the same key.
 */
package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "accessoryManager")
public class ExpAccessories implements PacketSerializable, XmlImportable
{
    /**
     * Unordered hash map that also serves as the lock object for the whole class.
     */
    private final Map<String, ExpAccessory> accessories = new HashMap<>();

    /**
     * Set true by each addAccessory and reset by clear.
     */
    private boolean dirty;
    
    public Collection<ExpAccessory> accessories()
    {
        return accessories(true);
    }
    
    /**
     * With sort false, the live values view of the map is returned, so later changes show through.
     * With sort true, a copy sorted by the natural ordering of ExpAccessory is returned.
     */
    public Collection<ExpAccessory> accessories(boolean sort)
    {
        List<ExpAccessory> list;
        synchronized(accessories)
        {
            if(!sort)
            {
                return accessories.values();
            }
            // Copied under the lock, then sorted outside it.
            list = new ArrayList<>(accessories.values());
        }
        Collections.sort(list);
        return list;
    }

    public ExpAccessory getAccessory(String accKey)
    {
        synchronized(accessories)
        {
            return accessories.get(accKey);
        }
    }

    private ExpAccessory[] getAccessories()
    {
        Collection<ExpAccessory> list = accessories(true);
        return list.toArray(new ExpAccessory[0]);
    }

    /**
     * Replaces the whole content with the given array and skips null elements; a null array just
     * empties the set.
     */
    @XmlElement(name = "accessory")
    private void setAccessories(ExpAccessory[] accList)
    {
        clear();
        if(accList != null)
        {
            for(ExpAccessory acc : accList)
            {
                if(acc != null)
                {
                    addAccessory(acc);
                }
            }
        }
    }
    
    @Override
    public ParBase serialize()
    {
        synchronized(accessories)
        {
            return new ParMap(accessories);
        }
    }
    
    /**
     * Unlike deserialize, this adds or replaces one entry and leaves the others in place.
     */
    public void deserializeSingle(String key, ParBase o)
    {
        ParBase accObj = o.get(key);
        ExpAccessory acc = ExpAccessoryFactory.getInstance().createAccessory(key);
        acc.deserialize(accObj);
        addAccessory(acc);
    }

    /**
     * Each key of the map names one accessory; the factory builds it from that key before its own
     * fields are read.
     */
    @Override
    public void deserialize(ParBase o)
    {
        clear();
        
        for(String fullKey: o.getKeys())
        {
            ParBase accObj = o.get(fullKey);
            ExpAccessory acc = createAccessory(fullKey);
            acc.deserialize(accObj);
            addAccessory(acc);
        }
    }

    private ExpAccessory createAccessory(String fullKey)
    {
        return ExpAccessoryFactory.getInstance().createAccessory(fullKey);
    }

    public void clear()
    {
        synchronized(accessories)
        {
            accessories.clear();
            dirty = false;
        }
    }
    
    public void addAccessory(ExpAccessory acc)
    {
        synchronized(accessories)
        {
            accessories.put(acc.getKey(), acc);
            dirty = true;
        }
    }
    
    /**
     * Only refreshes an accessory already held under the same key; unknown keys are ignored rather
     * than added.
     */
    public void updateAccessory(IAccessory acc)
    {
        ExpAccessory expAcc = getAccessory(acc.getKey());
        if(expAcc != null)
        {
            expAcc.update(acc);
        }
    }

    public boolean contains(IAccessory acc)
    {
        synchronized(accessories)
        {
            return acc != null && accessories.containsKey(acc.getKey());
        }
    }
    
    @Override
    public String getElementName()
    {
        return "accessories";
    }
    
    /**
     * An acc element creates an accessory from its key attribute and pushes it as the handler's
     * context so its child elements reach it; endElement then stores that same object.
     */
    @Override
    public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes)
    {
        if("acc".equals(qName))
        {
            String fullKey = attributes.getValue("key");
            ExpAccessory acc = ExpAccessoryFactory.getInstance().createAccessory(fullKey);
            handler.pushContext(acc);
        }
    }
    
    @Override
    public void endElement(XmlImportHandlerBase handler, String qName, XmlImportable child)
    {
        if("acc".equals(qName))
        {
            ExpAccessory acc = (ExpAccessory)child;
            addAccessory(acc);
        }
    }

}
