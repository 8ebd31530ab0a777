/*
 * Parcelable metadata entry holding one millisecond timestamp. Equality and hashCode both use only
 * that long, so equal entries hash alike. Parceling writes and reads exactly one long.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Longs;

public final class CreationTime implements FlacMetadata.Entry {
    public static final Parcelable.Creator<CreationTime> CREATOR = new Parcelable.Creator<CreationTime>() {
        @Override
        public CreationTime createFromParcel(Parcel parcel) {
            return new CreationTime(parcel);
        }

        @Override
        public CreationTime[] newArray(int i) {
            return new CreationTime[i];
        }
    };
    public final long timeMillis;

    public CreationTime(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public CreationTime(Parcel parcel) {
        // Reads the single long that writeToParcel writes; both sides must keep the same layout.
        this.timeMillis = parcel.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CreationTime)) {
            return false;
        }
        return this.timeMillis == ((CreationTime) o).timeMillis;
    }

    @Override
    public int hashCode() {
        return Longs.hashCode(this.timeMillis);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append("Creation time: ");
        long time = this.timeMillis;
        // One fixed value prints as "unset"; any other value prints as the number, e.g. 5 gives
        // "Creation time: 5".
        return builder.append(time == -2082844800000L ? "unset" : (Object) Long.valueOf(time)).toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.timeMillis);
    }
}
