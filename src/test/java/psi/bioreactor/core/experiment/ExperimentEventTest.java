/*
 * Round-trips an ExperimentEvent through JAXBMarshaller's XML form. It checks that the time in
 * tenths (125), the user id and the message come back unchanged.
 */
package psi.bioreactor.core.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.core.watchdog.WatchDogEventType;

class ExperimentEventTest {

    @Test
    void eventTimeWithTenthsSurvivesItsXmlForm() throws Exception {
        ExperimentEvent event = new ExperimentEvent(3, 125, "Administrator [admin]", WatchDogEventType.INFO, "inoculated", true);
        // userId is set after construction, so the round trip also covers a field that the
        // constructor does not take.
        event.userId = 2;
        StringWriter xml = new StringWriter();
        JAXBMarshaller.marshall(event, xml, false);
        ExperimentEvent read = (ExperimentEvent) JAXBMarshaller.unmarshall(new StringReader(xml.toString()), ExperimentEvent.class);
        assertEquals(125, read.timeTenths);
        assertEquals(2, read.userId);
        assertEquals("inoculated", read.message);
    }
}
