/*
 * Holds one keyed metadata entry: a string key, raw value bytes, a locale number and a type
 * indicator, and carries it through Android Parcels. The Parcel constructor reads the fields in
 * the same order that writeToParcel writes them: key, value bytes, locale, type indicator.
 * Equality and hashing both cover all four fields and compare the byte array by content.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.r0;

import java.util.Arrays;

public final class MdtaMetadataEntry implements FlacMetadata.Entry {
    /**
     * Android rebuilds parcelled entries through this public static CREATOR field. Each parcel is
     * handed to the Parcel constructor.
     */
    public static final Parcelable.Creator<MdtaMetadataEntry> CREATOR = new Parcelable.Creator() {
        @Override
        public MdtaMetadataEntry createFromParcel(Parcel in) {
            return new MdtaMetadataEntry(in);
        }

        @Override
        public MdtaMetadataEntry[] newArray(int size) {
            return new MdtaMetadataEntry[size];
        }
    };
    public final String key;
    public final byte[] value;
    public final int locale;
    public final int typeIndicator;

    public MdtaMetadataEntry(String key, byte[] value, int localeIndicator, int typeIndicator) {
        this.key = key;
        this.value = value;
        this.locale = localeIndicator;
        this.typeIndicator = typeIndicator;
    }

    public MdtaMetadataEntry(Parcel in) {
        // The read order must mirror writeToParcel exactly. Swapping any two reads would put the
        // wrong bytes into each field.
        this.key = (String) r0.a((Object) in.readString());
        this.value = (byte[]) r0.a((Object) in.createByteArray());
        this.locale = in.readInt();
        this.typeIndicator = in.readInt();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else {
            if (MdtaMetadataEntry.class == obj.getClass()) {
                MdtaMetadataEntry other = (MdtaMetadataEntry) obj;
                // Arrays.equals compares the bytes themselves, so two entries holding separate
                // arrays with the same contents count as equal.
                if (!(this.key.equals(other.key) && Arrays.equals(this.value, other.value) && this.locale == other.locale)) {
                    return false;
                }

                if (this.typeIndicator == other.typeIndicator) {
                    equal = true;
                } else {
                    equal = false;
                }

                return equal;
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares, so equal entries always hash alike. The
        // seed 527 is 17 * 31.
        return ((((((527 + this.key.hashCode()) * 31) + Arrays.hashCode(this.value)) * 31) + this.locale) * 31) + this.typeIndicator;
    }

    @Override
    public String toString() {
        String formatted;
        // The type indicator selects which rendering call turns the raw bytes into text. Any
        // indicator not listed falls through to the default rendering.
        switch (this.typeIndicator) {
            case 1:
                formatted = r0.a(this.value);
                break;
            case 23:
                formatted = String.valueOf(r0.c(this.value));
                break;
            case 67:
                formatted = String.valueOf(r0.e(this.value));
                break;
            default:
                formatted = r0.d(this.value);
        }

        return "mdta: key=" + this.key + ", value=" + formatted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeByteArray(this.value);
        dest.writeInt(this.locale);
        dest.writeInt(this.typeIndicator);
    }
}
