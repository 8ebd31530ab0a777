/*
 * Wraps a raw byte array as a primitive ASN.1 string value. It encodes with tag 12, compares and
 * hashes by array contents rather than identity, and turns the bytes into text through StringUtil
 * for both getString and toString.
 */
package unnamed;

import java.io.IOException;

public class BytesValue extends ASN1Primitive implements ASN1String {
    public final byte[] data;

    public BytesValue(byte[] data) {
        this.data = data;
    }

    @Override
    public boolean isConstructed() {
        return false;
    }

    @Override
    public int encodedLength() {
        // One tag byte, plus the bytes LengthUtil needs for the length field, plus the content;
        // for 5 data bytes, 1 + lengthSize(5) + 5.
        return LengthUtil.lengthSize(this.data.length) + 1 + this.data.length;
    }

    @Override
    public void encode(CodedWriter writer) throws IOException {
        writer.writeEncoded(12, this.data);
    }

    @Override
    public boolean asn1Equals(ASN1Primitive that) {
        if (!(that instanceof BytesValue)) {
            return false;
        }

        BytesValue other = (BytesValue)that;
        return ArrayUtils.byteArraysEqual(this.data, other.data);
    }

    @Override
    public int hashCode() {
        return ArrayUtils.byteArrayHash(this.data);
    }

    @Override
    public String getString() {
        return StringUtil.fromByteArray(this.data);
    }

    @Override
    public String toString() {
        return this.getString();
    }
}
