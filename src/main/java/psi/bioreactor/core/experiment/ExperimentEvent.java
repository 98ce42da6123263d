/*
 * An event recorded for an experiment, carried in three ways: as a positional packet through
 * serialize and deserialize, as a database row through loadFromDb, and as XML. The XML path works
 * either through the JAXB annotations or through the startElement and endElement callbacks of an
 * import handler. The packet order is id, time in tenths, author name, author id, type name,
 * message, editable flag, and serialize and deserialize must keep that order. Time is held as
 * tenths of a second, and XML carries it as seconds through getTime and setTime. viewId belongs to
 * none of these formats.
 */
package psi.bioreactor.core.experiment;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.xml.sax.Attributes;

import psi.bioreactor.core.common.ITimeConverter;
import psi.bioreactor.core.common.XmlImportHandlerBase;
import psi.bioreactor.core.common.XmlImportable;
import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.scripting.IId;
import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;

/// Singular watch-dog event recorded for given experiment.
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = ExperimentEvent.JAXB_NAME)
public class ExperimentEvent implements PacketSerializable, XmlImportable, IId {
  /**
   * The root element name, also returned by getElementName so both XML paths agree on it.
   */
  public static final String JAXB_NAME = "event";

  private int id;
  // time in 0.1 seconds
  public int timeTenths;
  // user full name
  @XmlElement(name = "author")
  public String userFullName;
  @XmlElement(name = "authorId")
  public int userId;
  // multi-line message
  @XmlElement(name = "message")
  public String message;
  @XmlElement(name = "editable")
  private boolean isEditable;
  // event type
  @XmlElement(name = "type")
  public WatchDogEventType type;

  // for viewing purposes
  public int viewId;

  public ExperimentEvent() {
    // JAXB needs a no-arg constructor; type NONE rather than null keeps serialize from failing on
    // type.name().
    this(-1, 0, null, WatchDogEventType.NONE, null, false);
  }

  public ExperimentEvent(final int id, final int timeTenths) {
    this(id, timeTenths, null, WatchDogEventType.NONE, null, false);
  }

  public ExperimentEvent(final WatchDogEventType type, final String message) {
    // Time is -1 here, whereas the other constructors use 0.
    this(-1, -1, null, type, message, false);
  }

  public ExperimentEvent(int id, int timeTenths, String userFullName, WatchDogEventType type, String message, boolean editable) {
    this.id = id;
    this.timeTenths = timeTenths;
    this.userFullName = userFullName;
    this.type = type;
    this.message = message;
    this.isEditable = editable;
  }

  @Override
  public int getId() {
    return id;
  }

  /**
   * Annotating the setter exposes id as an XML attribute even though the field carries no
   * annotation.
   */
  @XmlAttribute
  public void setId(final int id){
    this.id = id;
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setEditable(final boolean editable) {
    this.isEditable = editable;
  }

  /**
   * Turns the stored tenths into a seconds string, the reverse of setTime.
   */
  private String getTime(){
    return Utilities.formatExpTime(timeTenths, ExportTimeFormat.SECONDS);
  }

  @XmlElement(name = "timeSec")
  private void setTime(final String timeStr){
    // The timeSec element holds seconds as getTime writes them, stored as tenths, so "12.5"
    // gives 125.
    this.timeTenths = Utilities.parseExpTime(timeStr, ExportTimeFormat.SECONDS);
  }

  public WatchDogEventType getType() {
    return type;
  }

  @Override
  public ParBase serialize() {
    // The type must be non-null here, because name() is called on it.
    return ParSequence.newVA(id, timeTenths, userFullName, userId, type.name(), message, isEditable);
  }

  @Override
  public void deserialize(final ParBase o) {
    id = o.getItem(0).getInt();
    timeTenths = o.getItem(1).getInt();
    userFullName = o.getItem(2).getString();
    userId = o.getItem(3).getInt();
    // valueOf throws IllegalArgumentException for a name that is not a constant of
    // WatchDogEventType.
    type = WatchDogEventType.valueOf(o.getItem(4).getString());
    message = o.getItem(5).getString();
    // A null message becomes "" so later calls such as getPlainLabel can use it directly.
    if(message == null){
      message = "";
    }
    isEditable = o.getItem(6).getBool();
  }

  /// Recreates the event from SQL set.
  public void loadFromDb(final ResultSet set) throws SQLException {
    // Values are copied without conversion, so the time column lands in timeTenths as is; the
    // author name is not read here.
    id = set.getInt("event_id");
    timeTenths = set.getInt("time");
    userId = set.getInt("user_id");
    isEditable = set.getBoolean("editable");
    type = WatchDogEventType.valueOf(set.getString("type"));
    message = set.getString("event");
  }

  /**
   * Times are left as stored and the converter is ignored.
   */
  public void convertTimes(final Object connId, final ITimeConverter converter) {
    // no-op
  }

  @Override
  public String getElementName() {
    return JAXB_NAME;
  }

  @Override
  public void startElement(XmlImportHandlerBase handler, String qName, Attributes attributes) {
    // Text capture starts for every element, so endElement must end it for every element,
    // including unknown ones.
    switch (qName){
      default: handler.startTextContent(); break;
    }
  }

  @Override
  public void endElement(XmlImportHandlerBase handler, String qName, XmlImportable child) {
    switch (qName){
      case "authorId":
        String idStr = handler.endTextContent();
        // parseInt throws NumberFormatException on blank or non-numeric text, and it does not
        // trim.
        userId = Integer.parseInt(idStr);
        break;
      case "author":
        userFullName = handler.endTextContent();
        break;
      case "type":
        type = WatchDogEventType.valueOf(handler.endTextContent());
        break;
      case "message":
        message = handler.endTextContent();
        break;
      case "timeSec":
        setTime(handler.endTextContent());
        break;
      case "editable":
        // After trimming, only "true" (in any case) gives true; any other text gives false.
        isEditable = Boolean.parseBoolean(handler.endTextContent().trim());
        break;
      // Unknown elements still end the text capture, which keeps the handler balanced.
      default:
        handler.endTextContent();
        break;
    }
  }

  /**
   * Returns a short label, the first line capped at 30 chars: "Pump on\nlog" gives "Pump on", and
   * a 40-char single line gives its first 30. A message that starts with a newline has idx 0, so
   * it takes the length branch instead. message must be non-null.
   */
  public String getPlainLabel(){
    String m = message;
    final int maxLen = 30;
    int idx = m.indexOf("\n");
    if(idx > 0){
      m = m.substring(0, Math.min(maxLen, idx));
    }
    else if(m.length() > maxLen){
      m = m.substring(0, maxLen);
    }
    return m;
  }

  public String formattedTime(){
    // Integer division drops the tenths: 125 tenths becomes 12 seconds.
    return Utilities.formatDurationSec(timeTenths / 10);
  }
}
