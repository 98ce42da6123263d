package psi.bioreactor.core.common;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;

/**
 * a base class for a SAX document handler. the basic tools are in here, 
 * the logic to handle the elements of the actual file in subclasses
 */
public abstract class XmlImportHandlerBase extends DefaultHandler {
    
    /**
     * pushContext adds to this stack; nothing in this class pops it, so removal is left to
     * subclasses.
     */
    protected final Stack<XmlImportable> contextPaths = new Stack<>();
    private StringBuilder chars;
    
    @Override
    public abstract void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException;
    @Override
    public abstract void endElement(String uri, String localName, String qName) throws SAXException;    
    
    public void pushContext(XmlImportable item) {
        contextPaths.push(item);
    }
    
    /**
     * 
     * @return the text collected since startTextContent, or null if no text was collected yet
     */
    public String endTextContent() {
        // Does not clear the buffer; repeated calls return the same text until startTextContent.
        return chars != null ? chars.toString() : null;
    }
    
    /**
     * Starts collecting afresh. All text seen after this call, including text of nested elements,
     * is kept until the next call.
     */
    public void startTextContent() {
        if (chars == null) chars = new StringBuilder();
        else chars.setLength(0);
    }
    
    @Override    
    public void characters(char ch[], int start, int length) throws SAXException {
        // SAX may deliver one text node in several calls, so text is appended, not replaced.
        if (chars == null) chars = new StringBuilder();
        chars.append(ch, start, length);
    }
    
    public abstract ExportTimeFormat getTimeFormat();

}
