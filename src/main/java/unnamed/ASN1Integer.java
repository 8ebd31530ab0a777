/*
 * Wraps an IntegerPrimitive as an Asn1Object and exposes it both as a BigInteger and as the
 * ASN1Primitive representation. getInstance passes an ASN1Integer through unchanged, converts any
 * other non-null object through IntegerPrimitive.getInstance, and maps null to null.
 */
package unnamed;

import java.math.BigInteger;

public class ASN1Integer
    extends Asn1Object
{
    public IntegerPrimitive encoded;

    public static ASN1Integer getInstance(
        Object obj)
    {
        if (obj instanceof ASN1Integer)
        {
            return (ASN1Integer)obj;
        }

        if (obj != null)
        {
            return new ASN1Integer(IntegerPrimitive.getInstance(obj));
        }

        return null;
    }

    public ASN1Integer(
        IntegerPrimitive encoded)
    {
        this.encoded = encoded;
    }

    public BigInteger getValue()
    {
        return encoded.toBigInteger();
    }

    @Override
    public ASN1Primitive getRepresentation()
    {
        return encoded;
    }
}
