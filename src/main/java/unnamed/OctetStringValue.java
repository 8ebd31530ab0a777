/*
 * An ASN.1 primitive holding raw bytes that it encodes with tag number 22 and reads as text
 * through StringConversions. getInstance and getTaggedInstance accept an instance, encoded bytes
 * or a tagged object. Equality and hashing both depend only on byte content.
 */
package unnamed;

import java.io.IOException;

public class OctetStringValue extends ASN1Primitive implements AsnString {
    public final byte[] bytes;

    /**
     * Stores the array as given without copying, so later changes to the caller's array change
     * this value and its hash.
     */
    public OctetStringValue(byte[] string) {
        this.bytes = string;
    }

    /**
     * Explicit tagging, or an inner object already of this type, goes through getInstance.
     * Otherwise the inner object must be an OctetString; any other type fails the cast.
     */
    public static OctetStringValue getTaggedInstance(ASN1TaggedObject obj, boolean explicit) {
        ASN1Primitive object = obj.getObject();
        if (explicit || (object instanceof OctetStringValue)) {
            return getInstance(object);
        }
        return new OctetStringValue(((OctetString) object).getOctets());
    }

    /**
     * Null is returned as null and an instance is returned unchanged. Parse errors on byte input,
     * including a result of the wrong type, become IllegalArgumentException with the cause's text.
     */
    public static OctetStringValue getInstance(Object obj) {
        if (obj == null || (obj instanceof OctetStringValue)) {
            return (OctetStringValue) obj;
        }
        if (obj instanceof byte[]) {
            try {
                return (OctetStringValue) ASN1Primitive.fromByteArray((byte[]) obj);
            } catch (Exception e) {
                throw new IllegalArgumentException("encoding error in getInstance: " + e.toString());
            }
        }
        throw new IllegalArgumentException("illegal object in getInstance: " + obj.getClass().getName());
    }

    @Override
    public String getString() {
        return StringConversions.fromBytes(this.bytes);
    }

    @Override
    public boolean isConstructed() {
        return false;
    }

    /**
     * One tag byte, plus LengthEncoding.sizeOf for the length field, plus the content bytes.
     */
    @Override
    public int encodedLength() {
        int length = this.bytes.length;
        return LengthEncoding.sizeOf(length) + 1 + length;
    }

    @Override
    public void encode(CodedWriter out) throws IOException {
        out.writeBytes(22, this.bytes);
    }

    @Override
    public int hashCode() {
        return ArrayUtils.byteArrayHash(this.bytes);
    }

    /**
     * Only another OctetStringValue can be equal, and only when its bytes match; this agrees with
     * hashCode.
     */
    @Override
    public boolean asn1Equals(ASN1Primitive o) {
        if (!(o instanceof OctetStringValue)) {
            return false;
        }
        OctetStringValue other = (OctetStringValue) o;
        return ArrayUtils.byteArraysEqual(this.bytes, other.bytes);
    }

    @Override
    public String toString() {
        return getString();
    }
}
