/*
 * Base for ASN.1 objects whose encoding and equality both go through getRepresentation. getEncoded
 * writes the object with ASN1OutputStream, and getEncodedAs picks a DER or DL output stream by
 * name, falling back to getEncoded for any other name.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class Asn1Object
    implements Encodable
{
    public byte[] getEncoded() throws IOException
    {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        ASN1OutputStream      aOut = new ASN1OutputStream(bOut);

        aOut.writeMessage(this);

        return bOut.toByteArray();
    }

    /**
     * Names are matched exactly and case-sensitively, so "der" or "BER" get the default encoding,
     * and a null name throws NullPointerException.
     */
    public byte[] getEncodedAs(String encoding) throws IOException {
        if (encoding.equals("DER")) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DerOutputStream os = new DerOutputStream(bOut);

            os.writeMessage(this);

            return bOut.toByteArray();
        } else if (encoding.equals("DL")) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DlOutputStream os = new DlOutputStream(bOut);

            os.writeMessage(this);

            return bOut.toByteArray();
        } else {
            return getEncoded();
        }

    }

    @Override
    public boolean equals(
        Object  o)
    {
        if (this == o)
        {
            return true;
        }

        // Any Encodable can compare equal, not only an Asn1Object, because the comparison uses the
        // two primitive representations.
        if (!(o instanceof Encodable))
        {
            return false;
        }

        Encodable other = (Encodable)o;

        return this.getRepresentation().equals(other.getRepresentation());
    }

    @Override
    public int hashCode()
    {
        // The hash follows the representation, which keeps it consistent with equals.
        return this.getRepresentation().hashCode();
    }

    @Override
    public abstract ASN1Primitive getRepresentation();
}
