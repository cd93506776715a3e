package net.fenrirel.android.cip.testing;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Test helper: Android's SAXParserFactory parses with namespace processing on unless told
 * otherwise, so handlers get the element name as localName (ConfigStore keys its values by it).
 * The JDK's factory, which Robolectric leaves in place, starts with it off and reports an empty
 * localName. install() makes the JDK factory start the way Android's does.
 */
public final class ScreensSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory inner = SAXParserFactory.newDefaultInstance();

    public ScreensSaxParserFactory() {
        inner.setNamespaceAware(true);
    }

    public static void install() {
        System.setProperty("javax.xml.parsers.SAXParserFactory", ScreensSaxParserFactory.class.getName());
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return inner.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        inner.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return inner.isNamespaceAware();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        inner.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return inner.getFeature(name);
    }
}
