/*
 * ASN.1 sequence of a Version followed by optional GeneralNames under an explicit tag; it is
 * parsed from a sequence or a tagged object and encoded back as a BER sequence.
 */
package unnamed;

public class TwoPartSequence
    extends Asn1Object
{
    public Version first;
    public GeneralNames optional;

    public static TwoPartSequence fromTagged(ASN1TaggedObject obj, boolean explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static TwoPartSequence getInstance(Object obj)
    {
        // Returns an existing instance as is, parses any other non-null object as a sequence, and
        // returns null for null.
        if (obj instanceof TwoPartSequence)
        {
            return (TwoPartSequence)obj;
        }
        else if (obj != null)
        {
            return new TwoPartSequence(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    public TwoPartSequence(ASN1Sequence seq)
    {
        first = Version.getInstance(seq.getObjectAt(0));

        if (seq.size() > 1)
        {
            // A second element must be a tagged object, or the cast throws ClassCastException;
            // when there is no second element, optional stays null.
            optional = GeneralNames.getInstance(TaggedHelper.getTagged((ASN1TaggedObject)seq.getObjectAt(1), true));
        }
    }

    @Override
    public ASN1Primitive getRepresentation()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();

        v.add(first);
        if (optional != null)
        {
            // The names are written under explicit tag 0 and left out entirely when null.
            v.add(new ExplicitTagged(true, 0, optional));
        }

        return new BerSequence(v);
    }
}
