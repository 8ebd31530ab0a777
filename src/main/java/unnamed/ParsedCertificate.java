/*
 * Wraps an ASN.1 sequence of exactly three elements, exposing them as a certificate body, a
 * SignatureAlgorithm and a Signature2. The original sequence is returned as its representation.
 */
package unnamed;

public class ParsedCertificate
    extends Asn1Object
{
    public ASN1Sequence       sequence;
    public CertificateBody serial;
    public SignatureAlgorithm signature;
    public Signature2          validity;

    public ParsedCertificate(ASN1Sequence seq)
    {
        this.sequence = seq;

        // Any other element count is rejected before parsing, so the three index lookups below
        // always find an element.
        if (seq.size() != 3)
        {
            throw new IllegalArgumentException("sequence wrong size for a certificate");
        }

        this.serial = CertificateBody.getInstance(seq.getObjectAt(0));
        this.signature = SignatureAlgorithm.getInstance(seq.getObjectAt(1));
        this.validity = Signature2.getInstance(seq.getObjectAt(2));
    }

    /**
     * Returns an existing instance unchanged, parses anything else non-null as a sequence, and
     * maps null to null.
     */
    public static ParsedCertificate getInstance(Object obj)
    {
        if (obj instanceof ParsedCertificate)
        {
            return (ParsedCertificate)obj;
        }
        else if (obj != null)
        {
            return new ParsedCertificate(ASN1Sequence.getInstance(obj));
        }

        return null;
    }

    @Override
    public ASN1Primitive getRepresentation()
    {
        return sequence;
    }

    public ItemSequence getNotBefore()
    {
        return serial.getNotBefore();
    }

    public ValidityTime getNotAfter()
    {
        return serial.getNotAfter();
    }

    public CertificateBody getSerialData()
    {
        return serial;
    }
}
