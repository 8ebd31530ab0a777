/*
 * Carries the capture frame rate and a temporal layer count of an smta entry, and moves them
 * through a Parcel. equals compares both fields, and hashCode combines the same two fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.primitives.Floats;

/** Holds Samsung Metadata Tag motion photo metadata. */
public final class SmtaMetadata implements Metadata.Entry {

  public final float captureFrameRate;
  public final int temporalLayerCount;

  public SmtaMetadata(float captureFrameRate, int temporalLayerCount) {
    this.captureFrameRate = captureFrameRate;
    this.temporalLayerCount = temporalLayerCount;
  }

  /**
   * Reads the float first and then the int, matching the write order in writeToParcel; swapping
   * either order corrupts both values.
   */
  public SmtaMetadata(Parcel in) {
    captureFrameRate = in.readFloat();
    temporalLayerCount = in.readInt();
  }

  @Override
  public String toString() {
    return "smta: captureFrameRate="
        + captureFrameRate
        + ", svcTemporalLayerCount="
        + temporalLayerCount;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || getClass() != other.getClass()) {
      return false;
    }
    SmtaMetadata otherMetadata = (SmtaMetadata) other;
    return captureFrameRate == otherMetadata.captureFrameRate
        && temporalLayerCount == otherMetadata.temporalLayerCount;
  }

  @Override
  public int hashCode() {
    // Combines with multiplier 31. For a rate hash h and a count of 2, the result is 31 * (31 * 17
    // + h) + 2.
    int result = 17;
    result = 31 * result + Floats.hashCode(captureFrameRate);
    result = 31 * result + temporalLayerCount;
    return result;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(captureFrameRate);
    dest.writeInt(temporalLayerCount);
  }

  /**
   * Lets the Parcelable machinery rebuild entries through the Parcel constructor and allocate
   * typed arrays.
   */
  public static final Parcelable.Creator<SmtaMetadata> CREATOR =
      new Parcelable.Creator<SmtaMetadata>() {
        @Override
        public SmtaMetadata createFromParcel(Parcel in) {
          return new SmtaMetadata(in);
        }

        @Override
        public SmtaMetadata[] newArray(int size) {
          return new SmtaMetadata[size];
        }
      };
}
