/*
 * An ASN.1 application-specific object whose content octets are the concatenated BER encodings of
 * the elements in a vector. encode writes it back in indefinite-length form, using tag class bits
 * that depend on whether it is constructed.
 */
package unnamed;

import com.ixvano.android.ocsplib.bouncycastle.asn1.ASN1ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ApplicationSpecificObject
        extends QueuedDownload
{
    /**
     * Appends each element's BER encoding in vector order, so an empty vector gives an empty
     * array. An IOException from any element is rethrown as ASN1ParsingException, with the cause
     * kept.
     */
    public static byte[] concatEncodings(ASN1EncodableVector v)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        for (int i = 0; i != v.size(); ++i) {
            try {
                // Each element must be an Asn1Object, or this cast throws ClassCastException.
                outputStream.write(((Asn1Object)v.get(i)).getEncodedAs("BER"));
            }
            catch (IOException ioe) {
                throw new ASN1ParsingException("malformed object: " + ioe, ioe);
            }
        }

        return outputStream.toByteArray();
    }

    public ApplicationSpecificObject(int tagNo, ASN1EncodableVector object)
    {
        super(true, tagNo, concatEncodings(object));
    }

    @Override
    public void encode(CodedWriter writer)
            throws IOException
    {
        // indefinite-length form: length byte 0x80, contents, then two end-of-contents octets
        writer.writeTag(isConstructed ? 96 : 64, tag);
        writer.writeRawByte(128);
        writer.writeRawBytes(octets);
        writer.writeRawByte(0);
        writer.writeRawByte(0);
    }
}
