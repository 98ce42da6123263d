/*
 * An ordered list of firmware index entries, filled by JAXB from a devices root element and merged
 * across index files. add and addAll keep one entry per name by removing equal entries before
 * appending, so the latest entry for a name ends up last. getById walks the list in order and
 * returns the first entry whose name pattern fully matches the id.
 */
package psi.bioreactor.server.firmware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "devices")
public class FwDevices {

	// ---------------------------------------------------------------
	// VARIABLES
	// ---------------------------------------------------------------
	@XmlElement(name = "device")
	private List<FwDevice> devices = new ArrayList<>();

	// ---------------------------------------------------------------
	// INITIALISATION
	// ---------------------------------------------------------------

	public FwDevices() {
		super();
	}

	// ---------------------------------------------------------------
	// METHODS
	// ---------------------------------------------------------------

	public Collection<FwDevice> devices() {
		return devices;
	}

	/**
	 * An entry with the same name moves to the end, carrying the new version.
	 */
	public void add(FwDevice dev) {
		devices.remove(dev);
		devices.add(dev);
	}

	public void addAll(FwDevices devs) {
		devices.removeAll(devs.devices());
		devices.addAll(devs.devices());
	}

	public void clear() {
		devices.clear();
	}

	public boolean hasDevices() {
		return devices != null && !devices.isEmpty();
	}

	/**
	 * A null id or no match gives null; when several patterns match, list order decides.
	 */
	public FwDevice getById(String fwId) {
		if (fwId == null) {
			return null;
		}
		for (FwDevice dev : devices) {
			Pattern fwPatt = dev.getFwIdPattern();
			if (fwPatt.matcher(fwId).matches()) {
				return dev;
			}
		}
		return null;
	}
}
