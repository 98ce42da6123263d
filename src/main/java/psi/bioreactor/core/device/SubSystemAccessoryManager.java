/*
 * Keeps a keyed registry of accessories for one subsystem and lets subclasses react to each
 * addition and removal through afterAdd and afterRemove. Entries live in a lazily created,
 * insertion-ordered map guarded by the manager's own monitor. Lookups, removal and listing lock
 * the whole call, while addAccessory locks only around the map update and calls afterAdd after
 * releasing the lock. Each add, each removal that finds its key, and each clear of an existing map
 * sets a flag that turning suppression on resets.
 */
package psi.bioreactor.core.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import psi.bioreactor.core.scripting.accessories.IAccessory;

public abstract class SubSystemAccessoryManager<T extends IAccessory>
{
    /**
     * Null until the first add or listing. Entries are keyed by getKey, so a second accessory with
     * the same key replaces the first but keeps its original place in iteration order.
     */
    private Map<String, T> accMap;
    private boolean suppresHistory;
    private boolean suppresChanged;

    public SubSystemAccessoryManager()
    {
    }

    public void setSuppresHistory(boolean suppres)
    {
        suppresHistory = suppres;
        if(suppres)
        {
            suppresChanged = false;
        }
        else if(suppresChanged){
        }
    }

    public boolean getSuppresHistory()
    {
        return suppresHistory;
    }

    protected abstract void afterAdd(Object connId, T accessory, boolean isNew);

    protected abstract void afterRemove(Object connId, T accessory);

    protected abstract void registerAccessories();

    /**
     * Returns true only when the key was not present yet. With withError false, an accessory whose
     * hasError is true is dropped and false is returned before the map is touched.
     */
    public boolean addAccessory(Object connId, T accessory, boolean withError)
    {
        if(accessory == null)
        {
            throw new NullPointerException("addAccessory");
        }
        if(!withError && accessory.hasError())
        {
            return false;
        }
        boolean isNew;
        synchronized(this)
        {
            if(accMap == null)
            {
                accMap = new LinkedHashMap<String, T>();
            }

            IAccessory previous = accMap.put(accessory.getKey(), accessory);
            isNew = previous == null;
        }
        // Runs after the lock is released, so other threads can use the map while afterAdd works;
        // isNew false means an existing entry was replaced.
        afterAdd(connId, accessory, isNew);
        suppresChanged = true;
        return isNew;
    }

    public boolean addAccessory(Object connId, T accessory)
    {
        return addAccessory(connId, accessory, true);
    }

    public synchronized boolean hasAccessory(String key)
    {
        if(accMap == null)
        {
            return false;
        }
        return accMap.containsKey(key);
    }

    /**
     * Removes by the given accessory's key, so afterRemove receives the stored instance, which may
     * be a different object than the argument; a null argument or unknown key does nothing.
     */
    public synchronized void removeAccessory(Object connId, T accessory)
    {
        if(accessory == null)
        {
            return;
        }
        if(accMap != null)
        {
            T acc = accMap.remove(accessory.getKey());
            if(acc != null)
            {
                afterRemove(connId, acc);
                suppresChanged = true;
            }
        }
    }

    /**
     * Empties the map without calling afterRemove for the dropped entries.
     */
    public synchronized void removeAllAccessories()
    {
        if(accMap == null)
        {
            return;
        }
        accMap.clear();
        suppresChanged = true;
    }

    public void addAllAccessories(Object connId, Collection<? extends T> accessories)
    {
        if(accessories == null)
        {
            return;
        }
        for(T acc : accessories)
        {
            addAccessory(connId, acc);
        }
    }

    public Collection<T> accessories()
    {
        return accessories(null);
    }

    /**
     * A null pattern returns the map's live values view, not a copy. Otherwise the whole key must
     * match, so 'temp.*' keeps 'temp1' but not 'xtemp1', and the result is a new list.
     */
    public synchronized Collection<T> accessories(Pattern pattern)
    {
        if(accMap == null)
        {
            accMap = new LinkedHashMap<String, T>();
        }
        if(pattern == null)
        {
            return accMap.values();
        }
        else
        {
            List<T> aList = new ArrayList<T>();
            for(T acc : accMap.values())
            {
                if(pattern.matcher(acc.getKey()).matches())
                {
                    aList.add(acc);
                }
            }
            return aList;
        }
    }

    public synchronized T getAccessory(String key)
    {
        if(accMap == null)
        {
            return null;
        }
        return accMap.get(key);
    }
}
