/*
 * Holds the criteria of a list filter: a creation-time range in milliseconds, per-column text
 * filters each with a regular-expression flag, per-column integer filters and a full-text flag.
 * Subclasses supply the default column and can extend serializeInt to add their own keys to the
 * same ParMap that serialize builds. deserialize reads these keys back, and convertTimes maps both
 * time bounds through an ITimeConverter.
 */
package psi.bioreactor.core.common;

import java.util.HashMap;
import java.util.Map;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

public abstract class CommonFilter implements PacketSerializable {
    
    private long createdFromMs;
    private long createdToMs;
    /**
     * The three maps are created lazily; null means no filter of that kind has been set.
     */
    private Map<String, String> textFilters;
    private Map<String, Integer> intFilters;
    private Map<String, Boolean> useRegEx;
    private boolean isFullText;
    private final String defaultCol;
    
    public CommonFilter(String defaultCol, String fullTextFilter) {
        this.defaultCol = defaultCol;
        // A non-empty full-text value is stored as a text filter on the default column, with a
        // null regex flag.
        isFullText = fullTextFilter != null && !fullTextFilter.isEmpty();        
        if (isFullText) addTextFilter(defaultCol, fullTextFilter, null);
    }
    
    public String getDefaultColumn() {
        return defaultCol;
    }
        
    public void setCreatedFrom(long fromMs) { createdFromMs = fromMs; }
    public long getCreatedFrom() { return createdFromMs; }
    public void setCreatedTo(long toMs) { createdToMs = toMs; }
    public long getCreatedTo() { return createdToMs; }
    public String getTextFilter(String field) {
        if (textFilters == null) return null;
        return textFilters.get(field);
    }
    /**
     * Final, so the constructor's call cannot run a subclass override before that subclass is
     * initialized. Adding the same field again replaces both its value and its regex flag.
     */
    public final void addTextFilter(String field, String value, Boolean regExp) {
        if (textFilters == null) textFilters = new HashMap<>();
        textFilters.put(field, value);
        if (useRegEx == null) useRegEx = new HashMap<>();
        useRegEx.put(field, regExp);
    }
    
    public Integer getIntFilter(String field) {
        if (intFilters == null) return null;
        return intFilters.get(field);
    }
    public final void addIntFilter(String field, int value) {
        if (intFilters == null) intFilters = new HashMap<>();
        intFilters.put(field, value);
    }       
    
    public Boolean getUseRegEx(String colName) {
        // Returns false when no text filter was ever added, but null for a column missing from the
        // map or added with a null flag.
        if (useRegEx == null) return false;
        return useRegEx.get(colName);
    }
    
    public boolean isFullText() { return isFullText; }
    public void setFullText(boolean b) { 
        // Only the flag changes; the text filter on the default column is neither added nor
        // removed.
        isFullText = b;        
    }
    
    /**
     * Empty hooks for subclasses to override.
     */
    public void loadFromSession() {}
    public void saveToSession() {}    
    
    /**
     * Public, so subclasses can call it and then add their own keys; maps that were never created
     * are left out.
     */
    public void serializeInt(ParMap.Builder bld) {

        bld.put("time-from", createdFromMs);
        bld.put("time-to", createdToMs);
        
        if (intFilters != null) bld.put("int-filters", intFilters);
        if (textFilters != null) bld.put("text-filters", textFilters);
        if (useRegEx != null) bld.put("use-reg-ex", useRegEx);
        bld.put("use-full-text", isFullText);
    }
    
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    @Override
    public void deserialize(ParBase data) {
        // time-from and time-to must be present; the other keys are optional.
        createdFromMs = data.get("time-from").getLong();
        createdToMs = data.get("time-to").getLong();
        
        ParBase intsObj = data.get("int-filters");
        // A map missing from the data keeps its current contents, while a present one replaces
        // them.
        if (intsObj != null) {
            if (intFilters == null) intFilters = new HashMap<>();
            else intFilters.clear();
            
            for(String key : intsObj.getKeys()) {
                intFilters.put(key, intsObj.get(key).getInt());
            } 
        }        
        
        ParBase filtersObj = data.get("text-filters");
        if (filtersObj != null) {
            if (textFilters == null) textFilters = new HashMap<>();
            else textFilters.clear();            
            for(String key : filtersObj.getKeys()) {
                textFilters.put(key, filtersObj.get(key).getString());
            } 
        }    
        
        ParBase regExObj = data.get("use-reg-ex");
        if (regExObj != null) {
            if (useRegEx == null) useRegEx = new HashMap<>();
            else useRegEx.clear();            
            for(String key : regExObj.getKeys()) {
                useRegEx.put(key, regExObj.get(key).getBool());
            } 
        }          
        
        ParBase fullTextObj = data.get("use-full-text");
        if (fullTextObj != null) isFullText = fullTextObj.getBool();
    }
    
    public void convertTimes(Object connId, ITimeConverter converter) {
        // A bound of 0 or less counts as unset and is left unconverted.
        if (createdFromMs > 0) createdFromMs = converter.convertTime(connId, createdFromMs);     
        if (createdToMs > 0) createdToMs = converter.convertTime(connId, createdToMs);            
    }
    
}
