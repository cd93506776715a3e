package net.fenrirel.android.cip.emsc;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReleaseXmlHandler extends DefaultHandler {
	private String currentElement = "";
	public Vector<ReleaseInfo> releases = new Vector<ReleaseInfo>(); 
	private ReleaseInfo current = null;
	private StringBuilder text = new StringBuilder();
	
	public ReleaseXmlHandler() {
	}
	
	@Override
    public void characters(char[] ch, int start, int length)
            throws SAXException  {
        
		super.characters(ch, start, length);
			
		if (current == null)
			current = new ReleaseInfo();
		// Create a string from the char array
        text.append(ch, start, length);
        String newString = text.toString();
        
        if (newString.trim().length() == 0)
        	return;
        
        // currentElement is never cleared, and whitespace-only text is skipped above, so only real
        // text updates the field of the last opened element. Names are compared without regard to
        // case.
        if( currentElement.equalsIgnoreCase("Url") ) {
        	current.url = newString; 
        }
        else if( "Version".equalsIgnoreCase(this.currentElement) ) {
        	current.version = newString; 
        }
        else if( "ReleaseId".equalsIgnoreCase(this.currentElement) ) {
        	current.releaseId = newString; 
        }
        else if( "Size".equalsIgnoreCase(this.currentElement) ) {
        	current.size = newString; 
        }
        
    }
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	    super.endElement(uri, localName, qName);
	    text.setLength(0);
        // A release is added when the element that sets the last of its four fields ends. The next
        // text then starts a new one, and a trailing incomplete release is never added.
        if (current != null && current.isComplete()) {
        	releases.add(current);
        	current = null;
        }
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	    super.startElement(uri, localName, qName, attributes);
	    // localName is empty unless the parser is namespace-aware.
	    currentElement = localName;
	    text.setLength(0);
	}
	
}
