/*
 * Carries one package's upgrade details as public fields. It converts them to and from a packet
 * map keyed name, latest, current and changelog, and renders them as plain text, a short label or
 * an HTML fragment. Two instances are equal when package name and latest version match, so repeats
 * of the same offered upgrade collapse in hash-based collections.
 */
package psi.bioreactor.core.upgrade;

import psi.bioreactor.core.communication.packet.PacketSerializable;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;

public class UpgradeInfo implements PacketSerializable {
	
	public String latestVersion;
	public String currentVersion;
	public String changelog;
	public String packageName;

	
	@Override
	public ParBase serialize() {
		ParMap.Builder bld = new ParMap.Builder();
		bld.put("name", packageName);
		bld.put("latest", latestVersion);
		bld.put("current", currentVersion);
		// The changelog travels as a sequence of lines; deserialize joins it back with
		// ParSequence.mergeLines.
		bld.put("changelog", ParSequence.createLines(changelog));
		return bld.getMap();
	}

	@Override
	public void deserialize(ParBase o) {
		packageName = o.get("name").getString();
		latestVersion = o.get("latest").getString();
		currentVersion = o.get("current").getString();
		changelog = ParSequence.mergeLines(o.get("changelog"));
	}
	
	@Override
	public String toString() {
		StringBuilder bld = new StringBuilder();
		bld.append("Name: ").append(packageName).append("\n")
		.append("Current: ").append(currentVersion).append("\n")
		.append("Latest: ").append(latestVersion).append("\n")
		.append("Changes:\n").append(changelog).append("\n");
		return bld.toString();
	}
	
	public String toShortString() {
		return packageName + " v" + latestVersion;
	}
	
	
	public String toHtml(boolean addChangelog) {
		StringBuilder bld = new StringBuilder();
		bld.append("<h2 style=\"color:green;padding:0;margin:0;margin-top:6px;\">").append(packageName).append("</h2>")
			.append("<b>Current:</b> ").append(currentVersion)
			.append("<br><b>Latest:</b> ").append(latestVersion);
		
		// The link is added only when asked for and a changelog is present; the changelog text
		// itself is never embedded.
		if(addChangelog && changelog != null) {
			changelogLink(bld);
		}
		
		return bld.toString();
	}
	

	/**
	 * Appends a link to the package's changelog file, named from package name and latest version,
	 * e.g. package foo at 1.2 gives foo_1.2.changelog.
	 */
	private StringBuilder changelogLink(StringBuilder bld) {
		return bld.append(" ")
			.append("<a style=\"color:green\" href=\"http://repo.example:2001/debian/pool/non-free/b/")
			.append(packageName)
			.append("/")
			.append(packageName)
			.append("_")
			.append(latestVersion)
			.append(".changelog\">")
			.append("changelog</a>");
	}



	@Override
	public boolean equals(Object obj) {
		if(obj == null) {
			return false;
		}
		
		if(this == obj) {
			return true;
		}
		
		if(!(obj instanceof UpgradeInfo)) {
			return false;
		}
		
		// packageName and latestVersion must be non-null here; currentVersion and changelog do not
		// affect equality.
		var info = ((UpgradeInfo)obj);
		return packageName.equals(info.packageName)
			&& latestVersion.equals(info.latestVersion);
	}

	
	@Override
	public int hashCode() {
		// Sums the same two fields that equals compares, so equal objects hash alike.
		return packageName.hashCode() + latestVersion.hashCode();
	}
}
