/*
 * Encodes an ASN.1 SEQUENCE with a definite length. computeLength adds up the encoded length of
 * each element in its DL form and caches the sum. encodedLength adds the tag and length octets to
 * that sum. encode writes the tag, then the length, then the elements.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

public class BerSequence extends ASN1Sequence {
    /**
     * A negative value means the length has not been computed. Once set it is never reset, so the
     * elements must not change after the first length call.
     */
    public int cachedLength = -1;

    @Override
    public void encode(CodedWriter codedWriter) throws IOException {
        CodedWriter out = codedWriter.sizeOnly();
        int len = computeLength();
        // constructed SEQUENCE tag
        codedWriter.writeRawByte(48);
        codedWriter.writeLength(len);
        Enumeration e = getObjects();
        while (e.hasMoreElements()) {
            out.writeMessage((Encodable) e.nextElement());
        }
    }

    @Override
    public int encodedLength() throws IOException {
        int len = computeLength();
        // The total is one tag byte, then the octets of the length field (LengthCodec decides how
        // many), then the content.
        return LengthCodec.lengthOfLength(len) + 1 + len;
    }

    public final int computeLength() throws IOException {
        if (this.cachedLength < 0) {
            int len = 0;
            Enumeration e = getObjects();
            while (e.hasMoreElements()) {
                len += ((Encodable) e.nextElement()).toPrimitive().toDlObject().encodedLength();
            }
            this.cachedLength = len;
        }
        return this.cachedLength;
    }

    public BerSequence(Encodable[] elements) {
        super(elements);
    }

    public BerSequence(ASN1EncodableVector asn1EncodableVector) {
        super(asn1EncodableVector);
    }

    public BerSequence() {
    }
}
