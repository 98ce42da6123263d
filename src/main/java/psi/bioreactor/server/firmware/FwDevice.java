/*
 * A JAXB-mapped entry of a firmware index file: the name attribute is a firmware id pattern,
 * version is the listed version and the element text is a description. FwDevices matches device
 * firmware ids against the compiled pattern. Equality and hashing use the raw name string, so
 * entries from several index files replace each other by name.
 */
package psi.bioreactor.server.firmware;

import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

// example of local repository
//<?xml version="1.0" ?>
//<devices>

//  <device name="M-HW29S_5" version="1.5.0">
//    <![CDATA[Multiplexer test HW29S for module Mux]]>
//  </device>

//</devices>


@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "device")
public class FwDevice {

	// ---------------------------------------------------------------
	// VARIABLES
	// ---------------------------------------------------------------
	@XmlAttribute(name = "name")
    private String fwId;		// M-HW29S_5
	private Pattern fwIdPatt;	// fwId compiled as a regular expression

	@XmlAttribute(name = "version")
    private String fwVersion;	// 1.5.0

	@XmlValue
    private String fwInfo;		// Multiplexer test HW29S for module Mux

    // ---------------------------------------------------------------
	// INITIALISATION
	// ---------------------------------------------------------------

	public FwDevice() {
		// JAXB creates instances through this constructor and then fills the annotated fields.
		super();
	}

	/**
	 * fwInfo stays null for entries created here.
	 */
	public FwDevice(String fwId, String fwVersion) {
		super();
		this.fwId = fwId;
		this.fwVersion = fwVersion;
	}

	// ---------------------------------------------------------------
	// METHODS
	// ---------------------------------------------------------------

	public String getFwId() {
		return fwId;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	/**
	 * The pattern is compiled on first use and cached. The whole id must match, so a name with
	 * regex characters such as .* can cover a family of ids, while a plain name like the example
	 * matches only itself.
	 */
	Pattern getFwIdPattern() {
		if (fwIdPatt == null) {
			fwIdPatt = Pattern.compile(fwId);
		}
		return fwIdPatt;
	}

	@Override
	public int hashCode() {
		return fwId.hashCode();
	}

	/**
	 * Only the name is compared, so entries with different versions count as equal; FwDevices
	 * relies on this to replace older entries.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FwDevice)) {
			return false;
		}
		return fwId.equals(((FwDevice) o).getFwId());
	}
}
