/*
 * Holds an ID3 PRIV frame, an owner string plus a private byte payload, and carries it through an
 * Android Parcel. The owner is written first and read first, then the bytes, and equality and
 * hashing both cover these two fields.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

public final class PrivFrame extends Id3Frame {

  public static final Parcelable.Creator<PrivFrame> CREATOR = new Parcelable.Creator<PrivFrame>() {

    @Override
    public PrivFrame createFromParcel(Parcel in) {
      // Rebuilds a frame through the Parcel constructor.
      return new PrivFrame(in);
    }

    @Override
    public PrivFrame[] newArray(int size) {
      return new PrivFrame[size];
    }

  };
  public final String owner;

  public final byte[] privateData;

  public PrivFrame(String owner, byte[] privateData) {
    super("PRIV");
    this.owner = owner;
    this.privateData = privateData;
  }

  public PrivFrame(Parcel in) {
    super("PRIV");
    // Reads in the order writeToParcel wrote: the string, then the byte array.
    this.owner = Util.castNonNull(in.readString());
    this.privateData = Util.castNonNull(in.createByteArray());
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (PrivFrame.class != obj.getClass()) {
      return false;
    } else {
      PrivFrame other = (PrivFrame)obj;
      // The payload is compared by content, not by reference.
      return Util.areEqual(this.owner, other.owner) && Arrays.equals(this.privateData, other.privateData);
    }
  }

  @Override
  public int hashCode() {
    // 527 is 17 times 31. The owner hash is added, the sum is multiplied by 31, then the payload
    // hash is added.
    int hashCode = 527;
    String owner = this.owner;
    int ownerHash;
    if (owner != null) {
      ownerHash = owner.hashCode();
    } else {
      ownerHash = 0;
    }

    hashCode = (hashCode + ownerHash) * 31;
    int dataHash = 0;
    if (this.privateData != null) {
      dataHash = Arrays.hashCode(this.privateData);
    }

    return hashCode + dataHash;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.owner);
    dest.writeByteArray(this.privateData);
  }

  @Override
  public String toString() {
    // The payload is left out of the text.
    return super.id + ": owner=" + this.owner;
  }
}
