/*
 * Lets JAXB store a Color as its packed RGB int and rebuild it; the int constructor used makes the
 * result opaque.
 */
package psi.bioreactor.core.utils;

import java.awt.Color;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JAXBColorAdapter extends XmlAdapter<Integer, Color> {
	
	@Override
	public Color unmarshal(Integer value) {
		return new Color(value);
	}


	@Override
	public Integer marshal(Color value) {
		return value.getRGB();
	}
}
