/*
 * Writes a text node into a StringBuilder, wrapped in a CDATA section when the cdata flag is set
 * and otherwise appended verbatim without escaping.
 */
package unnamed;

public class CdataText implements XmlWritable
{
    public final boolean cdata;
    public final String text;
    
    public CdataText(final String text, final boolean cdata) {
        this.text = text;
        this.cdata = cdata;
    }
    
    @Override
    public void appendTo(final StringBuilder sb) {
        if (this.cdata) {
            sb.append("<![CDATA[" + this.text + "]]>");
            return;
        }
        sb.append(this.text);
    }
}
