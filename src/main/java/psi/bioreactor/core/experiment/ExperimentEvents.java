/*
 * A synchronized store of events keyed by event id, whose map is created lazily on the first add.
 * Each add stamps the event with the next viewId. JAXB fills the store from repeated event
 * elements through setEvents, which clears it first. Lookups return null until something has been
 * added.
 */
package psi.bioreactor.core.experiment;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/// Jaxb encapsulation for all known events.
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "eventsManager")
public class ExperimentEvents {

  private Map<Integer, ExperimentEvent> eventMap;

  /**
   * Starts at 1 and is reset by clear and by map creation; deleting an event leaves a gap rather
   * than renumbering.
   */
  private int eventViewIdCounter = 1;

  private void createMap(){
    if(eventMap == null){
      eventMap = new HashMap<>();
      eventViewIdCounter = 1;
    }
  }

  public synchronized void clear(){
    if(eventMap != null) {
      eventMap.clear();
    }
    eventViewIdCounter = 1;
  }

  public synchronized void addEvent(final ExperimentEvent event){
    if(event == null){
      throw new IllegalArgumentException();
    }
    createMap();
    // set view id
    event.viewId = eventViewIdCounter++;
    // set map value
    eventMap.put(event.getId(), event);
  }

  /**
   * Replaces by id without assigning a viewId, and it requires at least one earlier add or
   * setEvents with events, else it throws.
   */
  public synchronized void modifyEvent(ExperimentEvent event){
    if(event == null){
      throw new IllegalArgumentException();
    }
    if(eventMap == null){
      throw new IllegalArgumentException();
    }
    eventMap.put(event.getId(), event);
  }

  public synchronized void deleteEvent(final int eventId){
    if(eventMap != null) {
      eventMap.remove(eventId);
    }
    // let's not fiddle with view ID's
  }

  public synchronized ExperimentEvent getEvent(int id){
    if(eventMap == null){
      return null;
    }
    return eventMap.get(id);
  }

  /**
   * Returns a copy in hash-map order rather than insertion order, or null before any add.
   */
  private synchronized ExperimentEvent[] getEvents(){
    if(eventMap == null){
      return null;
    }
    return eventMap.values().toArray(new ExperimentEvent[0]);
  }

  @XmlElement(name = "event")
  private synchronized void setEvents(final ExperimentEvent[] eventsList){
    // Clearing first makes an import replace the contents and restart view ids at 1; null entries
    // are skipped.
    clear();
    if(eventsList != null){
      for(final ExperimentEvent e : eventsList){
        if(e != null) {
          addEvent(e);
        }
      }
    }
  }
}
