/*
 * Round-trips an object through JAXBMarshaller for tests: it marshals the object to a string,
 * prints the XML, unmarshals it with the same class list and prints the result, so any mapping
 * problem surfaces as an exception.
 */
package psi.bioreactor.core.utils;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLStreamException;

public final class TestUtils {
    public static void marshallUnmarshall(Object test, Class<?>... classes) throws JAXBException, XMLStreamException {
        StringWriter writer = new StringWriter();
        JAXBMarshaller.marshall(test, writer, false, classes);

        String s = writer.toString();
        System.out.println(s);

        Reader reader = new StringReader(s);
        Object ret = JAXBMarshaller.unmarshall(reader, classes);
        System.out.println(ret);
    }

}
