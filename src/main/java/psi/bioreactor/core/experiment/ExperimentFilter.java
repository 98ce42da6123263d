/*
 * A filter for experiment lists: the parent CommonFilter handles full text, and this class adds a
 * duration range in seconds whose bounds both default to -1. serialize writes the parent's fields
 * and then the "duration-from" and "duration-to" keys, which deserialize reads back by the same
 * keys after the parent has read its part.
 */
package psi.bioreactor.core.experiment;

import psi.bioreactor.core.common.CommonFilter;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;

public class ExperimentFilter extends CommonFilter {

  private int durationFromSec;
  private int durationToSec;

  public ExperimentFilter() {
    this(null);
  }

  public ExperimentFilter(final String fullTextFilter) {
    super("name", fullTextFilter);
    durationFromSec = -1;
    durationToSec = -1;
  }

  public void setDurationFrom(final int fromSec){
    durationFromSec = fromSec;
  }

  public int getDurationFrom(){
    return durationFromSec;
  }

  public void setDurationTo(final int toSec){
    durationToSec = toSec;
  }

  public int getDurationTo(){
    return durationToSec;
  }

  @Override
  public ParBase serialize() {
    final ParMap.Builder bld = new ParMap.Builder();
    super.serializeInt(bld);
    bld.put("duration-from", durationFromSec);
    bld.put("duration-to", durationToSec);
    return bld.getMap();
  }

  @Override
  public void deserialize(final ParBase o) {
    super.deserialize(o);
    // The keys must match the ones written in serialize.
    durationFromSec = o.get("duration-from").getInt();
    durationToSec = o.get("duration-to").getInt();
  }

  /**
   * Delegates only, so the duration bounds are not part of what the session holds.
   */
  @Override
  public void saveToSession() {
    super.saveToSession();
  }

  @Override
  public void loadFromSession() {
    super.loadFromSession();
  }
}
