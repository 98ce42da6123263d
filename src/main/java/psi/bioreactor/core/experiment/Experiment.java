/*
 * Holds the state of one experiment run and converts it between several forms. That state is its
 * id, start time, duration, termination, who started and stopped it, editable descriptive info,
 * group and device info, accessories, events and an optional property context. It reads and writes
 * a ParMap packet form: serialize gives a summary, and serializeFull adds accessories and context.
 * It loads header and device rows from a JDBC ResultSet and is mapped by JAXB through annotated
 * fields and accessor pairs. It is also rebuilt by an element-by-element import in which
 * startElement pushes child contexts for nested elements and endElement stores collected text for
 * leaf ones. makeIdle and makeRecording reset the run fields when the live experiment changes
 * state.
 */
package psi.bioreactor.core.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

import psi.bioreactor.core.accessories.Value;
import psi.bioreactor.core.common.ITimeConverter;
import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.utils.JAXBColorAdapter;
import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.core.utils.Utilities;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = Experiment.JAXB_NAME)
public class Experiment implements PacketSerializable, XmlImportable, IId {
    public static final String JAXB_NAME = "experiment";

    public static final String IDLE_NAME = "[Idle]";
    /**
     * Ten days in seconds: 60*60*24*10 = 864000.
     */
    public static final int DEFAULT_DURATION = 60*60*24*10;
    public static final String LIVE_NAME = "experiment";
    public static final int MAX_NAME = 256;
    public static final int MAX_NOTES = 4096;
    public static final int MAX_INOCULUM = 256;
    public static final int MAX_ORGANISM = 256;
    public static final int MAX_MEDIUM = 256;
    public static final int MAX_GASSING = 256;
    public static final int MAX_EVENT_MESSAGE = 1024;    
    /**
     * Cache built once by jaxbClasses() and shared by every later call.
     */
    private static Class<?>[] jaxbClasses = null;

    private boolean isRecording;
    /**
     * Raw epoch milliseconds, written under the element name startTicks. The formatted "start"
     * element is only a readable copy, and the import takes the start time from startTicks.
     */
    @XmlElement(name = "startTicks")
    public long startMs;
    @XmlElement
    public int durationSec;
    @XmlElement
    public String termination;
    @XmlAttribute
    private int id;

    @XmlElement(name = "editable")
    public EditableExperimentInfo editableInfo;
    
    @XmlElement(name = "events")
    public final ExperimentEvents eventManager;

    @XmlElement(name = "group")
    public GroupInfo groupInfo;
    /**
     * Keyed by device id. It has no JAXB annotation of its own, so JAXB reaches it through
     * getDevices and setDevices.
     */
    public Map<Integer, DeviceInfo> devicesInfo;
    
    @XmlElement(name = "accessories")
    private final ExpAccessories accManager;    
    
    @XmlElement
    public String startedBy = "";
    @XmlElement
    private Integer startedById = null;
    
    @XmlElement
    public String stoppedBy = "";
    @XmlElement
    private Integer stoppedById = null;      
    
    /**
     * Created lazily by context(). serializeFull writes it only once it exists.
     */
    private PropertyMap context;
    
    public Experiment() {
        // -1 marks an experiment without a stored id; makeIdle and makeRecording reset the id to
        // it as well.
        this(-1);
    }

    public Experiment(int id) {
        this.id = id;
        accManager = new ExpAccessories();
        termination = "";

        editableInfo = new EditableExperimentInfo();
        groupInfo = new GroupInfo();
        // Each new experiment gets a freshly generated group key.
        groupInfo.key = GroupInfo.generateKey();
        devicesInfo = new HashMap<>();
        
        eventManager = new ExperimentEvents();
    }
    
    @Override
    public void deserialize(ParBase map) {
        // The "id", "start" and "recording" entries are read without the null checks used for
        // later keys, so they must be present in the map.
        id = map.get("id").getInt();
        startMs = map.get("start").getLong();
        ParBase durObj = map.get("duration");
        if (durObj != null) {
            durationSec = durObj.getInt();
        } else {
            // A missing duration yields 0, the same value makeIdle sets.
            durationSec = 0;
        }
        
        isRecording = map.get("recording").getBool();
        
        ParBase giObj = map.get("group-info");
        if (giObj != null) {
            groupInfo.deserialize(giObj);
        }        
        
        ParBase devObj = map.get("devices-info");
        // The device map is cleared even when the entry is absent, so incoming data replaces
        // earlier devices. Fields such as termination and startedBy instead keep their previous
        // value when their key is absent.
        devicesInfo.clear();
        if (devObj != null) {
            for(ParBase item : devObj.getArray()) {
                DeviceInfo di = new DeviceInfo();
                di.deserialize(item);
                devicesInfo.put(di.getId(), di);
            }
        }        

        ParBase termObj = map.get("termination");
        if (termObj != null) {
            termination = termObj.getString();
        }

        ParBase startedByObj = map.get("started-by");
        if (startedByObj != null) {
            startedBy = startedByObj.getString();
        }
        
        ParBase startedByIdObj = map.get("started-by-id");
        // An entry that is present but null leaves the previous id untouched rather than clearing
        // it.
        if (startedByIdObj != null && !startedByIdObj.isNull()) {
            startedById = startedByIdObj.getInt();
        }

        ParBase stoppedByObj = map.get("stopped-by");
        if (stoppedByObj != null) {
            stoppedBy = stoppedByObj.getString();
        }
        
        ParBase stoppedByIdObj = map.get("stopped-by-id");
        if (stoppedByIdObj != null && !stoppedByIdObj.isNull()) {
            stoppedById = stoppedByIdObj.getInt();
        }
        
        ParBase editObj = map.get("editable");
        // Read without a null check, so the "editable" entry is expected in every map.
        editableInfo.deserialize(editObj);
        
        ParBase accObj = map.get("accessories");
        if (accObj != null) {
            accManager.deserialize(accObj);
        }        
        
        ParBase contextObj = map.get("context");
        if (contextObj != null) {
            // context() creates the map on first use, so the restored properties land in the
            // shared instance.
            context().deserialize(contextObj);
        }
    }    

    public void serializeInt(ParMap.Builder bld) {
        bld.put("id", id);
        bld.put("group-info", groupInfo.serialize());
        // Omitted when empty. deserialize then clears the device map, so empty round-trips to
        // empty.
        if (!devicesInfo.isEmpty()) {
            bld.put("devices-info", devicesInfo.values());
        }        
        bld.put("start", startMs);
        bld.put("duration", getDurationSec());
        bld.put("recording", isRecording);
        bld.put("termination", termination);
        bld.put("started-by", startedBy);
        bld.put("started-by-id", startedById);
        bld.put("stopped-by", stoppedBy);
        bld.put("stopped-by-id", stoppedById);
        // Accessories and context are left out here. Only serializeFull adds them, so a map built
        // by serialize leaves accManager unchanged when deserialized.
        bld.put("editable", editableInfo.serialize());
    }
    
    @Override
    public ParBase serialize() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        return bld.getMap();
    }

    public ParBase serializeFull() {
        ParMap.Builder bld = new ParMap.Builder();
        serializeInt(bld);
        bld.put("accessories", accManager.serialize());
        if (context != null) {
            bld.put("context", context.serialize());
        }
        return bld.getMap();
    }    

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return editableInfo.name;
    }

    public void setName(String name) {
        editableInfo.name = name;
    }

    public String getGroupName() {
        return groupInfo.name;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    public long getPlannedEndMs() {
        // For example, start 1000000 ms with a planned 3600 s gives 1000000 + 3600000 = 4600000.
        // The 1000L keeps the multiplication in long so large durations cannot overflow int. Zero
        // or negative planned seconds return 0, meaning no planned end.
        int plannedSec = getPlannedDurationSec();
        if (plannedSec > 0) {
            return startMs + plannedSec * 1000L;
        }
        return 0;
    }

    public int getPlannedDurationSec() {
        return editableInfo.getPlannedDurationSec();
    }

    public void setPlannedDurationSec(int plannedDurationSec) {
        editableInfo.setPlannedDurationSec(plannedDurationSec);
    }

    public int getDurationSec() {
        return durationSec;
    }

    /**
     * Marshalled as the formatted "duration" element. The setter is empty, so reading XML ignores
     * it; durationSec carries the number.
     */
    @XmlElement
    private String getDuration() {
        return Utilities.formatDurationSec(getDurationSec());
    }

    private void setDuration(String duration) {
        // Ignore
    }

    public long getStartMs() {
        return startMs;
    }

    public String getStart() {
        return Utilities.formatDateTime(startMs);
    }

    /**
     * Pairs with getStart as the JAXB property "start". The formatted date is written on marshal
     * and ignored on unmarshal, since startTicks is the source.
     */
    @XmlElement(name = "start")
    private void setStart(String start) {
        // Ignore
    }

    public long getEndMs() {
        // Same derivation as getPlannedEndMs but uses the recorded duration; 0 means the duration
        // is not set.
        if (durationSec > 0) {
            return startMs + durationSec * 1000L;
        }
        return 0;
    }

    public Integer getStartedById() {
        return startedById;
    }
    
    public void setStartedById(int userId){
        startedById = userId;
    }

    public Integer getStoppedById() {
        return stoppedById;
    }    
    
    public void setStoppedById(int userId){
        stoppedById = userId;
    }
    
    public ExpAccessory getAccessory(String accKey) {
        return accManager.getAccessory(accKey);
    }
    
    public void clearAccessories() {
        accManager.clear();
    }
    
    public void addAccessory(ExpAccessory acc) {
        accManager.addAccessory(acc);
    }
    
    public void updateAccessory(IAccessory acc) {
        accManager.updateAccessory(acc);
    }
    
    public boolean containsAccessory(IAccessory acc) {
        return accManager.contains(acc);
    }
    
    public Collection<ExpAccessory> accessories() {
        return accManager.accessories();
    }
    
    public Collection<ExpAccessory> accessories(boolean sorted) {
        return accManager.accessories(sorted);
    }    
    
    /**
     * Resets every run field and takes the current time as start. Unlike makeRecording, it also
     * clears startedBy, its id and the editable info.
     */
    public synchronized void makeIdle() {
        id = -1;
        setRecording(false);
        startMs = System.currentTimeMillis();
        termination = "";
        startedBy = "";
        startedById = null;
        stoppedBy = "";
        stoppedById = null;
        durationSec = 0;
        editableInfo.makeIdle();
        eventManager.clear();
    }

    /**
     * Keeps startedBy, startedById and the editable info, so the recording run inherits who
     * started it and its descriptive fields.
     */
    public synchronized void makeRecording(long start) {
        id = -1;
        setRecording(true);
        startMs = start;
        termination = "";
        stoppedBy = "";
        stoppedById = null;
        durationSec = 0;
        eventManager.clear();
    }

    public void start() {
        termination = "";
    }
    
    public void stop(String term) {
        // Clears the recording flag here, whereas start() only clears termination and leaves the
        // flag as it was.
        isRecording = false;
        termination = term;
    }        
    
    public void loadFromDb(ResultSet set) throws SQLException {
        // Reads only the row the cursor is already on; the caller must have positioned it.
        id = set.getInt("exp_id");        
        this.groupInfo.name = set.getString("group_name");
        final Timestamp startStamp = set.getTimestamp("start");
        // A null start column leaves startMs unchanged.
        if( startStamp!=null ) {
            startMs = startStamp.getTime();
        }
        // getObject with a cast keeps SQL NULL as null, but the driver must return Integer for
        // these columns or the cast fails.
        startedById = (Integer)set.getObject("started_by");        
        // getInt returns 0 for SQL NULL, which reads as "no duration".
        durationSec = set.getInt("duration");
        termination = set.getString("termination");        
        stoppedById = (Integer)set.getObject("stopped_by");
        
        EditableExperimentInfo edit = editableInfo;
        edit.plannedDurationSec = set.getInt("planned_duration");
        edit.name = set.getString("name");
        edit.notes = set.getString("notes");
        edit.gassing = set.getString("gassing");
        edit.organism = set.getString("organism");
        edit.inoculum = set.getString("inoculum");
        edit.medium = set.getString("medium");
    }    
    
    public void loadDevicesFromDb(ResultSet set) throws SQLException {
        // Walks all remaining rows, one property per row, and merges rows that share a dev_id. For
        // example, rows (5,"name","A"), (5,"type","T") and (5,"flow","2") build one DeviceInfo
        // with id 5, name A, type T and property flow=2.
        if(devicesInfo == null ) devicesInfo = new HashMap<>();
        else {
            devicesInfo.clear();
        }
                
        while(set.next()) {
            int devId = (int)set.getLong("dev_id");
            DeviceInfo info = devicesInfo.get(devId);
            if(info == null){
                info = new DeviceInfo();
                info.setId(devId);
                devicesInfo.put(devId, info);
            }
            
            String propName = set.getString("name");
            String propValue = set.getString("value");
            
            // "name" and "type" go to dedicated fields; every other key becomes a generic
            // property.
            if("name".equals(propName)){
                info.name = propValue;                
            }else if("type".equals(propName)){
                info.setType(propValue);
            }else {
                info.setProperty(propName, propValue);
            }
        }
    }

    @Override
    public String getElementName() {
        return "experiment";
    }

    @Override
    public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes) {
        // Nested elements push their object as the new context, and endElement expects that same
        // object back as the child. Any other element starts text collection that endElement ends.
        switch (qName) {
            case "group":
                handler.pushContext(groupInfo);
                break;
            case "accessories":
                handler.pushContext(accManager);
                break;
            case "devices":
                devicesInfo.clear();
                break;
            case "device":
                DeviceInfo devInfo = new DeviceInfo();
                // The id is parsed as long and narrowed to int, matching loadDevicesFromDb.
                int devId = (int) Long.parseLong(attributes.getValue("id"));
                devInfo.setId(devId);
                handler.pushContext(devInfo);
                break;
            case "event":
                String timeStr = attributes.getValue("time");
                // The time attribute is parsed with the handler's time format into timeTenths.
                int timeTenths = Utilities.parseExpTime(timeStr, handler.getTimeFormat());
                String idStr = attributes.getValue("id");
                int eventId = Integer.parseInt(idStr);
                ExperimentEvent event = new ExperimentEvent(eventId, timeTenths);
                handler.pushContext(event);
                break;
            default:
                handler.startTextContent();
                break;
        }
    }

    @Override
    public void endElement(XmlImportHandlerBase handler, String qName, XmlImportable child) {
        switch (qName) {
            case "group":
            case "accessories":
            case "devices":
            case "start":
            case "plannedDuration":
            // The containers and the formatted start/duration values need nothing here. The
            // numeric values come from startTicks, plannedDurationSec and durationSec.
            case "duration":
                // Do nothing
                break;
            case "device":
                DeviceInfo dev = (DeviceInfo) child;
                devicesInfo.put(dev.getId(), dev);
                break;
            case "event":
                eventManager.addEvent((ExperimentEvent) child);
                break;
            case "name":
                editableInfo.name = handler.endTextContent();
                break;
            case "startTicks":
                String startMsStr = handler.endTextContent();
                // An empty startTicks keeps the previous start time, and an empty durationSec
                // below becomes 0.
                if (!startMsStr.isEmpty()) {
                    startMs = Long.parseLong(startMsStr);
                }
                break;
            case "plannedDurationSec":
                String durationStr = handler.endTextContent();
                editableInfo.plannedDurationSec = Integer.parseInt(durationStr);
                break;
            case "durationSec":
                String durationSecStr = handler.endTextContent();
                durationSec = durationSecStr.isEmpty() ? 0 : Integer.parseInt(durationSecStr);
                break;
            case "startedBy":
                startedBy = handler.endTextContent();
                break;
            case "stoppedBy":
                stoppedBy = handler.endTextContent();
                break;
            case "inoculum":
                editableInfo.inoculum = handler.endTextContent();
                break;
            case "medium":
                editableInfo.medium = handler.endTextContent();
                break;
            case "organism":
                editableInfo.organism = handler.endTextContent();
                break;
            case "gassing":
                editableInfo.gassing = handler.endTextContent();
                break;
            case "notes":
                editableInfo.notes = handler.endTextContent();
                break;
            case "termination":
                termination = handler.endTextContent();
                break;
            default:
                // Unknown elements still end their text collection, so the text started in
                // startElement's default case is always consumed.
                handler.endTextContent();
                break;
        }
    }
    
    public void convertTimes(Object connId, ITimeConverter converter) {
        // A null converter leaves startMs as it is. Only the start is converted, since the
        // durations are relative.
        if (converter != null) {
            startMs = converter.convertTime(connId, startMs);            
        }
    }
    
    public boolean hasTermination() {
        return termination != null && !termination.isEmpty();
    }
    
    public void addEvent(ExperimentEvent event) {
        eventManager.addEvent(event);
    }
    
    public void modifyEvent(ExperimentEvent event) {
        eventManager.modifyEvent(event);
    }
    
    public void deleteEvent(int eventId) {
        eventManager.deleteEvent(eventId);
    }

    public ExperimentEvent getEvent(int eventId) {
        return eventManager.getEvent(eventId);
    }
    
    public String toHtml() {
        StringBuilder bld = new StringBuilder();
        bld.append("<html>");
        
        int eid = getId();
        String eidStr;
        // Non-negative ids print as they are, while negative ids print as "file" plus their
        // magnitude, for example -4 gives "file4".
        if(eid >= 0)
            eidStr = Integer.toString(eid);
        else
            eidStr = "file" + -eid;

        bld.append("<b>Name: ").append(getName()).append("</b>").append(" [#").append(eidStr).append("]").append("<br>");                
        bld.append("Started by: ").append(startedBy).append("<br>");        
        bld.append("Duration: ").append(Utilities.formatDurationSec(getDurationSec())).append("<br>");
        bld.append("Termination: ").append(termination).append("<br>");        
        
        String organism = editableInfo.organism;
        // The organism line appears only when the value is non-empty.
        if(organism != null && !organism.isEmpty())
            bld.append("Organism: ").append(organism).append("<br>");        

        bld.append("</html>");

        return bld.toString();
    }

    public PropertyMap context() {
        // Lazily created once, so deserialize and callers all share the same instance.
        if (context == null) {
            context = new PropertyMap();
        }
        return context;
    }
    
    private DeviceInfo[] getDevices() {
        // Returns an array built from the current map values, for JAXB to marshal under
        // devices/device.
        return devicesInfo.values().toArray(new DeviceInfo[0]);
    }
    
    @XmlElementWrapper(name = "devices")
    @XmlElement(name = "device")
    private void setDevices(DeviceInfo[] list) {
        // Replaces all devices, keyed by id, so a later entry with a duplicate id overwrites an
        // earlier one. A null list leaves the map empty.
        devicesInfo.clear();
        if(list != null){
            for(DeviceInfo info : list) {
                devicesInfo.put(info.getId(), info);
            }
        }        
    }        
    
    public static synchronized Class<?>[] jaxbClasses() {
        // The method is synchronized, so the set is built by one thread only. The set drops
        // duplicates between the two explicit classes and the entries loaded for the Experiment
        // and DeviceInfo packages.
        if(jaxbClasses == null) {
            Set<Class<?>> jaxbCls = new HashSet<>();
            jaxbCls.add(JAXBColorAdapter.class);
            jaxbCls.add(Value.class);            
            JAXBMarshaller.loadFromJaxbIndex(Experiment.class, jaxbCls);
            JAXBMarshaller.loadFromJaxbIndex(DeviceInfo.class, jaxbCls);
            jaxbClasses = jaxbCls.toArray(new Class<?>[0]);
        }
        
        return jaxbClasses;
    }    
}
