package unnamed;

import app.error.AppRuntimeException;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract class for XMLHandler
 *
 */
abstract public class XmlElementHandler extends DefaultHandler
{
    /** Current string in XML element. */
    public StringBuilder buffer;

    /** Current analysis value. */
    public Object value;

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }


    @Override
    public void startElement(
            final String namespaceURI, final String localName,
            final String qName, final Attributes atts)
    {
        // The buffer restarts at every element start, so it gathers text only from the most
        // recently opened element.
        buffer = new StringBuilder();
    }

    @Override
    public void endElement(
            final String namespaceURI, final String localName, final String qName)
    {
    	final String aComponent = localName;
    	// SAX leaves localName empty when namespace processing is off, so subclasses then get an
    	// empty name.
    	onElementEnd(aComponent);
        // The buffer is reset only after the callback, so onElementEnd can still read the
        // element's text.
        buffer = new StringBuilder();
    } 

    /**
     * callback on XML analysis end for the element name of the specified XML.
     *
     * @param localName element name
     */
    abstract public void onElementEnd(String localName);


    /**
     * callback on XML character acquisition.
     */
    @Override
    public void characters(final char ch[], final int start, final int length)
    {
        // A parser may split one element's text across several calls, so the chunks are appended.
        final String text = new String(ch, start, length);
        buffer.append(text);
    }

    /**
     * Validate target string
     *
     * @param obj an object to validate
     * @param elementName element name
     * @return always {@code false}; throws if obj is null or empty
     */
    public boolean checkNotEmpty(final String obj, final String elementName)
    {
        // Throws for null or empty input. Otherwise it returns false, never true.
        if((obj == null) || (obj.length() == 0))
        {
        	throw new AppRuntimeException(String.format("[%1$s]value is empty.", elementName));
        }
        return false;
    }
    
    /**
     * Parses a date in the "yyyy/MM/dd HH:mm:ss" format.
     * @param val
     * @return the date, or null if val is null or empty
     */
    public Date parseDate(String val){
    	if( val == null ){
    		return null;
    	}
    	if( val.length() == 0 ){
    		return null;
    	}
    	// Input must match "yyyy/MM/dd HH:mm:ss" exactly, with slashes and a 24-hour clock.
    	return DateFormats.parse("yyyy/MM/dd HH:mm:ss", val);
    }
    
    /**
     * Parses an int.
     * @param val
     * @return the value, or -1 if val is null or empty
     */
    public int parseInt( String val ){
    	if( val == null ){
    		return -1;
    	}
    	// An input of "-1" also yields -1, so callers cannot tell it apart from a missing value.
    	if( val.length() == 0 ){
    		return -1;
    	}
    	// Non-numeric text, including surrounding whitespace, throws NumberFormatException.
    	return Integer.parseInt(val);
    }

    /**
     * Get current analysis value.
     *
     * @return current analysis value.
     */
    public Object getValue() {
        return value;
    }
}
