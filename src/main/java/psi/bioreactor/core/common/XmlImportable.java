/*
 * Callbacks for objects an XmlImportHandlerBase keeps on its context stack; endElement receives
 * the finished child.
 */
package psi.bioreactor.core.common;

import org.xml.sax.Attributes;

public interface XmlImportable {
    public void startElement(XmlImportHandlerBase importer, String localName, Attributes attrs);    
    public void endElement(XmlImportHandlerBase importer, String localName, XmlImportable child);
    public String getElementName();    
}
