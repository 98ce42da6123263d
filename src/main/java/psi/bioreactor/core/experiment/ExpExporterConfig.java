/*
 * Holds the settings of an experiment data export and persists them in two ways: as ConfigSession
 * properties through loadFromSession and saveToSession, and as a packet map through serialize and
 * deserialize. The two paths cover different fields. The session keeps the time format and CSV
 * separator but not the time range, while the packet carries the range but not the time format or
 * separator. copyFrom copies exactly the session fields.
 */
package psi.bioreactor.core.experiment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;

public class ExpExporterConfig implements PacketSerializable
{
    public static final char DEFAULT_CSV_SEP = ',';

    public String file;
    public ExportFileFormat exportFormat;
    public ExportTimeFormat timeFormat;
    public boolean includeAbsTime;
    public char csvSep = DEFAULT_CSV_SEP;
    /**
     * Null means no selection is stored; an empty stored string also loads as null.
     */
    public List<String> selectedAccessoryKeys;
    /**
     * fromSec and toSec bound the exported range; a negative toSec selects the full duration, as
     * getTimeRangeLength shows.
     */
    public int fromSec;
    public int toSec;

    /**
     * With false, every field keeps its Java default except csvSep, which is a comma.
     */
    public ExpExporterConfig(boolean initFromSession)
    {
        if(initFromSession)
        {
            loadFromSession();
        }
    }

    /**
     * Unknown enum names stored in the session fall back to CSV_MULTI_COLUMN and HOURS instead of
     * failing; only the first character of the stored separator is used.
     */
    public void loadFromSession()
    {
        ConfigSession cfg = ConfigSession.getInstance();
        file = cfg.getProperty("experiment.export.selectedFile", null);
        String fileStr = cfg.getProperty("experiment.export.fileFormat", ExportFileFormat.CSV_MULTI_COLUMN.name());
        try
        {
            exportFormat = ExportFileFormat.valueOf(fileStr);
        }
        catch(IllegalArgumentException e)
        {
            exportFormat = ExportFileFormat.CSV_MULTI_COLUMN;
        }
        String timeStr = cfg.getProperty("experiment.export.timeFormat", ExportTimeFormat.HOURS.name());
        try
        {
            timeFormat = ExportTimeFormat.valueOf(timeStr);
        }
        catch(IllegalArgumentException e)
        {
            timeFormat = ExportTimeFormat.HOURS;
        }
        includeAbsTime = cfg.getBoolProperty("experiment.export.absoluteTime", false);
        csvSep = cfg.getProperty("experiment.export.csvSeparator", ",").charAt(0);
        
        String selKeysStr = cfg.getProperty("experiment.export.selectedAccessories", null);
        if(selKeysStr == null || selKeysStr.isEmpty())
        {
            selectedAccessoryKeys = null;
        }
        else
        {
            // Whitespace around commas is dropped, so 'a , b,c' gives a, b and c. Arrays.asList
            // returns a fixed-size list, so elements cannot be added to it.
            String[] keys = selKeysStr.split("\\s*,\\s*");
            selectedAccessoryKeys = Arrays.asList(keys);
        }
    }

    public void saveToSession()
    {
        ConfigSession cfg = ConfigSession.getInstance();
        cfg.setProperty("experiment.export.selectedFile", file);
        cfg.setProperty("experiment.export.fileFormat", exportFormat.name());
        cfg.setProperty("experiment.export.timeFormat", timeFormat.name());
        cfg.setProperty("experiment.export.absoluteTime", includeAbsTime);
        cfg.setProperty("experiment.export.csvSeparator", new String(new char[] { csvSep }));
        // Keys are joined with bare commas, the form loadFromSession splits. A null list stores
        // null, and an empty list stores an empty string that loads back as null.
        String selKeysStr = null;
        if(selectedAccessoryKeys != null)
        {
            StringBuilder bld = new StringBuilder();
            boolean first = true;
            for(String accKey : selectedAccessoryKeys)
            {
                if(first)
                {
                    first = false;
                }
                else
                {
                    bld.append(",");
                }
                bld.append(accKey);
            }
            selKeysStr = bld.toString();
        }
        cfg.setProperty("experiment.export.selectedAccessories", selKeysStr);
    }

    public void copyFrom(ExpExporterConfig other)
    {
        file = other.file;
        exportFormat = other.exportFormat;
        timeFormat = other.timeFormat;
        includeAbsTime = other.includeAbsTime;
        csvSep = other.csvSep;
        if(other.selectedAccessoryKeys == null)
        {
            selectedAccessoryKeys = null;
        }
        else
        {
            // The list is copied so later edits to either object stay separate; fromSec and toSec
            // are not copied.
            selectedAccessoryKeys = new ArrayList<>(other.selectedAccessoryKeys);
        }
    }

    @Override
    public ParBase serialize()
    {
        ParMap.Builder bld = new ParMap.Builder();
        bld.put("file", file);
        bld.put("from", fromSec);
        bld.put("to", toSec);
        bld.put("fileFormat", exportFormat.name());
        bld.put("absoluteTime", includeAbsTime);
        bld.put("selected", selectedAccessoryKeys);
        return bld.getMap();
    }

    /**
     * Every key must be present. An unknown fileFormat makes valueOf throw, unlike the fallback in
     * loadFromSession, and timeFormat and csvSep keep their current values.
     */
    @Override
    public void deserialize(ParBase o)
    {
        file = o.get("file").getString();
        fromSec = o.get("from").getInt();
        toSec = o.get("to").getInt();
        String fileStr = o.get("fileFormat").getString();
        exportFormat = ExportFileFormat.valueOf(fileStr);
        includeAbsTime = o.get("absoluteTime").getBool();
        
        ParBase[] a = o.get("selected").getArray();
        if(a == null)
        {
            selectedAccessoryKeys = null;
        }
        else
        {
            selectedAccessoryKeys = new ArrayList<>(a.length);
            for(ParBase it : a)
            {
                selectedAccessoryKeys.add(it.getString());
            }
        }
    }

    /**
     * Falls back to durationSec when toSec is negative or before fromSec. For example, from 60 and
     * to 300 give 240, while to -1, or to 30 with from 60, give durationSec.
     */
    public int getTimeRangeLength(int durationSec)
    {
        if(toSec < 0 || toSec < fromSec)
        {
            return durationSec;
        }
        return toSec - fromSec;
    }
}
