/*
 * Parses and re-encodes an ASN.1 sequence made of an optional [0]-tagged version, a tagged key id,
 * an algorithm identifier, a payload sequence and an optional [1]-tagged Extensions block.
 * fromObject returns an existing instance as it is or parses a sequence, and getRepresentation
 * rebuilds the sequence from the parsed fields in the same order.
 */
package unnamed;

public class ExtensionsHolder extends Asn1Object 
{
    
	/** default version */
    public static final ASN1Integer DEFAULT_VERSION = new ASN1Integer(0L);

    /** version */
    public ASN1Integer version;

    public AsnTagged keyId;

    public AlgorithmIdentifier algorithm;

    public ASN1Sequence payload;
    
    /** 拡張データ */
    public Extensions extras;
    

    /** Whether the version was given as an explicit [0] tagged object */
    public boolean isCritical;
    
    public static ExtensionsHolder fromObject(final Object obj)
    {
        if (obj instanceof ExtensionsHolder)
        {
            return (ExtensionsHolder)obj;
        }
        
        if (obj != null)
        {
            return new ExtensionsHolder(ASN1Sequence.getInstance(obj));
        }
        
        return null;
    }
    
    public ExtensionsHolder(final ASN1Sequence seq)
    {
        int index = 0;
        // Only a leading tagged object with tag 0 is taken as the version; any other first element
        // leaves index at 0 and is read as keyId.
        if (seq.getObjectAt(0) instanceof ASN1TaggedObject)
        {
            isCritical = (((ASN1TaggedObject)seq.getObjectAt(0)).getTagNo() == 0);
            if (isCritical) {
                version = ASN1Integer.getInstance(((ASN1TaggedObject)seq.getObjectAt(0)), true);
                index++;
            } else {
            	version = DEFAULT_VERSION;
            }
        }
        else
        {
        	version = DEFAULT_VERSION;
        }

        keyId = AsnTagged.getInstance(seq.getObjectAt(index++));
        algorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(index++));
        payload = (ASN1Sequence)seq.getObjectAt(index++);

        // Any element after the payload is cast to a tagged object and read as explicit
        // Extensions; for example, a five-element sequence with a version reaches index 4 here.
        if (seq.size() > index) {
            extras = Extensions.getInstance(((ASN1TaggedObject)seq.getObjectAt(index)), true);
        }
    }
    
    @Override
    public ASN1Primitive getRepresentation()
    {
        final ASN1EncodableVector v = new ASN1EncodableVector();

        // The version is written back when it was explicitly tagged or differs from 0, so a parsed
        // explicit [0] version survives re-encoding.
        if (isCritical || !version.equals(DEFAULT_VERSION)) {
        	v.add(new DerTaggedObject(true, 0, version));
        }

        v.add(keyId);
        v.add(algorithm);
        v.add(payload);

        if (extras != null) {
            v.add(new DerTaggedObject(true, 1, extras));
        }

        return new BerSequence(v);
    }
    
    public Extensions getExtras() {
        return extras;
    }

    public ASN1Sequence getPayload()
    {
    	return payload;
    }
}
