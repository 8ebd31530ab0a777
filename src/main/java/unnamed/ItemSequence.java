/*
 * Wraps an ASN.1 sequence as an array of Item values and hands equality, hashing and text form to
 * a Converter2. getInstance returns an existing ItemSequence unchanged, wraps any other non-null
 * object after converting it with ASN1Sequence.getInstance, and returns null for null.
 * getRepresentation re-encodes the items as a BerSequence, and equals compares against that
 * encoding before trying the converter.
 */
package unnamed;

import java.util.Enumeration;

public class ItemSequence
extends Asn1Object
implements ASN1Encodable {

    public Item[] items;
    public boolean hashComputed;
    public int cachedHash;
    /**
     * Read only by the one-argument constructor, so reassigning it affects only sequences built
     * afterward.
     */
    public static Converter2 defaultConverter = Converters.INSTANCE;
    public Converter2 converter;

    public static ItemSequence fromTagged(ASN1TaggedObject taggedObject, boolean explicit) {
        return ItemSequence.getInstance(ASN1Sequence.getInstance(taggedObject, true));
    }

    public static ItemSequence getInstance(Object o) {
        if (o instanceof ItemSequence) {
            return (ItemSequence) o;
        }
        if (o != null) {
            return new ItemSequence(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    public ItemSequence(ASN1Sequence seq) {
        this(defaultConverter, seq);
    }

    public ItemSequence(Converter2 converter, ASN1Sequence seq) {
        this.converter = converter;
        // The array is sized from size() and then filled from the enumeration, so both must report
        // the same element count.
        this.items = new Item[seq.size()];
        Enumeration en = seq.getObjects();
        int i = 0;
        while (en.hasMoreElements()) {
            this.items[i++] = Item.getInstance(en.nextElement());
        }
    }

    @Override
    public ASN1Primitive getRepresentation() {
        return new BerSequence(this.items);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // An ASN1Sequence also counts as a candidate. An identical encoding decides at once,
        // otherwise the other side is rewrapped and compared by the converter, and any exception
        // there yields false.
        if (!(o instanceof ItemSequence) && !(o instanceof ASN1Sequence)) {
            return false;
        }
        ASN1Primitive other = ((Encodable) o).getRepresentation();
        if (this.getRepresentation().equals(other)) {
            return true;
        }
        try {
            return this.converter.areEqual(this, new ItemSequence(ASN1Sequence.getInstance(((Encodable) o).getRepresentation())));
        }
        catch (Exception e) {
            return false;
        }
    }

    public Item[] copyItems() {
        Item[] values = new Item[this.items.length];
        // Shallow copy: callers get a new array, but the Item objects are shared with this
        // sequence.
        System.arraycopy(this.items, 0, values, 0, this.items.length);
        return values;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and cached. Changes to the public items array after the first
        // call are not reflected.
        if (this.hashComputed) {
            return this.cachedHash;
        }
        this.hashComputed = true;
        this.cachedHash = this.converter.calculateHashCode(this);
        return this.cachedHash;
    }

    @Override
    public String toString() {
        return this.converter.toString(this);
    }

}
