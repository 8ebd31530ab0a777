/*
 * Enumerates the objects of a DER byte array by keeping one object read ahead, so the sequence
 * ends when the parser returns null.
 */
package unnamed;

import com.ixvano.android.ocsplib.bouncycastle.asn1.ASN1ParsingException;

import java.io.IOException;
import java.util.Enumeration;

public class DerEnumeration implements Enumeration
{
    public DerParser    p;
    public Object                nextObj;

    public DerEnumeration(
            byte[]    input)
    {
        p = new DerParser(input, true);

        // Reads the first object eagerly, so malformed input fails here in the constructor.
        nextObj = readObject();
    }

    public boolean hasMoreElements() {
        return (nextObj != null);
    }

    public Object nextElement() {
        Object   cp = nextObj;

        nextObj = readObject();

        return cp;
    }

    public final Object readObject()
    {
        try {
            return p.readObject();
        } catch (IOException e) {
            // Wraps the checked IOException so parse errors can escape the Enumeration methods,
            // which cannot throw it.
            throw new ASN1ParsingException("malformed DER construction: " + e, e);
        }
    }
}
