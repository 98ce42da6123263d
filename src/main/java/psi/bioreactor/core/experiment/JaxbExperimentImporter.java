/*
 * The root "export" element for import, wrapping one experiment together with its time format and
 * its fromSec and toSec attributes.
 */
package psi.bioreactor.core.experiment;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;

/// Jaxb container for importing experiment.
@XmlRootElement(name = JaxbExperimentImporter.JAXB_NAME)
public class JaxbExperimentImporter {

  public static final String JAXB_NAME = "export";

  @XmlAttribute(name = "timeFormat")
  public ExportTimeFormat importTimeFmt;

  /**
   * With no name given, the attributes are named after the fields.
   */
  @XmlAttribute()
  public int fromSec;

  @XmlAttribute()
  public int toSec;

  @XmlElement(name = "experiment")
  public Experiment experiment;
}
