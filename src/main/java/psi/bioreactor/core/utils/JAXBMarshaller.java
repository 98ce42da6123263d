/*
 * Static JAXB helpers. They read the class list named in a package's jaxb.index resource, write an
 * object as indented XML, and read XML back through a StAX stream reader. Each marshal or
 * unmarshal call builds a fresh JAXBContext from the classes passed in.
 */
package psi.bioreactor.core.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class JAXBMarshaller {

	/**
	 * Load class names from the jaxb.index resource via Class.getResourceAsStream
	 * @param masterClass Class whose package contains the jaxb.index resource
	 * @param jaxbCls Result
	 */
	public static void loadFromJaxbIndex(Class<?> masterClass, Set<Class<?>> jaxbCls) {
		// Index entries are simple names resolved against masterClass's package, so a line "Foo"
		// in package a.b loads a.b.Foo.
		String thisPkg = masterClass.getPackage().getName();
		
		try(var reader = new BufferedReader(new InputStreamReader(masterClass.getResourceAsStream("jaxb.index")))) {
			String clz;
			while ((clz = reader.readLine()) != null) {
				// Blank lines and surrounding whitespace are ignored.
				clz = clz.trim();
				if (!clz.isEmpty()) {
					// An unreadable index or an unknown class stops loading with an
					// IllegalStateException.
					jaxbCls.add(Class.forName(thisPkg + "." + clz));
				}
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot load classes from jaxb.index", e);
		}
	}
	

	public static void marshall(Object o, Writer writer, boolean omitXml, Class<?>... cls) throws JAXBException {
		// The object's own class is appended after the caller's extra classes, so the context
		// always knows it; with two extras the array has three entries.
		Class<?>[] classes = new Class[cls.length+1];
		System.arraycopy(cls, 0, classes, 0, cls.length);
		classes[classes.length-1] = o.getClass();
		
		JAXBContext jaxbContext = JAXBContext.newInstance(classes);
		 
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		
		if(omitXml) {
			// JAXB_FRAGMENT drops the XML declaration so the output can be embedded in a larger
			// document.
			jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
		}
		
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(o, writer);
	}
	
	
	public static Object unmarshall(Reader reader, Class<?>... cls) throws JAXBException, XMLStreamException {
		JAXBContext jaxbContext = JAXBContext.newInstance(cls);
		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		
		XMLInputFactory xmlif = XMLInputFactory.newInstance();
		// Do not resolve DTDs or external entities
		xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmler = xmlif.createXMLStreamReader(reader);		
	
        return jaxbUnmarshaller.unmarshal(xmler);
	}
}
