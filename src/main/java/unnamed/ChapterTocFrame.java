/*
 * Holds a CTOC ID3 frame, made of an element id, root and ordered flags, child element ids and
 * nested frames, and carries it across Android Parcels. The CREATOR routes each parcel read into
 * the Parcel constructor, which must read fields in the same order writeToParcel writes them, so
 * the two change together. Equality compares every field, arrays element by element, while the
 * hash uses only the flags and the id.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** A chapter table of contents ID3 frame. */
public final class ChapterTocFrame extends Id3Frame {

  /**
   * Parcelable factory; createFromParcel delegates to the Parcel constructor and newArray only
   * sizes an empty array.
   */
  public static final Parcelable.Creator<ChapterTocFrame> CREATOR =
      new Parcelable.Creator<ChapterTocFrame>() {

        @Override
        public ChapterTocFrame createFromParcel(Parcel in) {
          return new ChapterTocFrame(in);
        }

        @Override
        public ChapterTocFrame[] newArray(int size) {
          return new ChapterTocFrame[size];
        }
      };

  public final String elementId;
  public final boolean isRoot;
  public final boolean isOrdered;
  public final String[] childElementIds;
  public final Id3Frame[] subFrames;

  public ChapterTocFrame(
      String elementId,
      boolean isRoot,
      boolean isOrdered,
      String[] childElementIds,
      Id3Frame[] subFrames) {
    super("CTOC");
    this.elementId = elementId;
    this.isRoot = isRoot;
    this.isOrdered = isOrdered;
    this.childElementIds = childElementIds;
    this.subFrames = subFrames;
  }

  /**
   * Reads the id, two flag bytes, the child id array, then a count followed by that many
   * parcelable subframes, mirroring writeToParcel step for step.
   */
  public ChapterTocFrame(Parcel in) {
    super("CTOC");
    elementId = com.google.android.exoplayer2.util.r0.a(in.readString());
    // Any non-zero byte reads as true; writeToParcel only writes 1 or 0.
    isRoot = in.readByte() != 0;
    isOrdered = in.readByte() != 0;
    childElementIds = com.google.android.exoplayer2.util.r0.a(in.createStringArray());
    // The count written just before the subframes sizes the array.
    int subFrameCount = in.readInt();
    subFrames = new Id3Frame[subFrameCount];
    for (int i = 0; i < subFrameCount; i++) {
      // Id3Frame's class loader must be able to load each concrete subframe class.
      subFrames[i] = in.readParcelable(Id3Frame.class.getClassLoader());
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    ChapterTocFrame other = (ChapterTocFrame) obj;

    // Arrays.equals compares element by element, so subframe equality rests on each frame's own
    // equals.
    return isRoot == other.isRoot
        && isOrdered == other.isOrdered
        && com.google.android.exoplayer2.util.r0.a((Object) elementId, (Object) other.elementId)
        && Arrays.equals(childElementIds, other.childElementIds)
        && Arrays.equals(subFrames, other.subFrames);
  }

  @Override
  public int hashCode() {
    // Only the flags and elementId feed the hash; frames that are equal under equals share these,
    // so the contract holds.
    int result = 17;
    result = 31 * result + (isRoot ? 1 : 0);
    result = 31 * result + (isOrdered ? 1 : 0);
    result = 31 * result + (elementId != null ? elementId.hashCode() : 0);
    return result;
  }

  // Parcelable implementation.

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(elementId);
    dest.writeByte((byte) (isRoot ? 1 : 0));
    dest.writeByte((byte) (isOrdered ? 1 : 0));
    dest.writeStringArray(childElementIds);
    // The length goes first so the Parcel constructor knows how many parcelables follow.
    dest.writeInt(subFrames.length);
    for (Id3Frame subFrame : subFrames) {
      dest.writeParcelable(subFrame, 0);
    }
  }
}
