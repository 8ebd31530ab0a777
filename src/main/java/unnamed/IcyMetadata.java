/*
 * Holds one ICY metadata entry: the raw bytes plus a parsed title and URL, and it can be carried
 * through a Parcel. equals and hashCode look only at the raw bytes and ignore title and url. When
 * media metadata is built, a title is passed to the builder only if it is non-null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/** ICY metadata. */
public final class IcyMetadata implements Metadata.Entry {

  public final byte[] rawMetadata;
  public final String title;
  public final String url;

  public IcyMetadata(byte[] rawMetadata, String title, String url) {
    this.rawMetadata = rawMetadata;
    this.title = title;
    this.url = url;
  }

  /**
   * Fields are read in the order writeToParcel writes them: bytes, then title, then url. Changing
   * one order without the other mixes up the values.
   */
  public IcyMetadata(Parcel in) {
    rawMetadata = com.google.android.exoplayer2.util.b.a(in.createByteArray());
    title = in.readString();
    url = in.readString();
  }

  @Override
  public void populateMediaMetadata(com.google.android.exoplayer2.z.b builder) {
    if (title != null) {
      builder.l(title);
    }
  }

  @Override
  public String toString() {
    // The raw bytes must be non-null here, since their length is read.
    return String.format(
        "ICY: title=\"%s\", url=\"%s\", rawMetadata.length=\"%s\"",
        title, url, rawMetadata.length);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    IcyMetadata other = (IcyMetadata) obj;
    return Arrays.equals(rawMetadata, other.rawMetadata);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(rawMetadata);
  }

  // Parcelable

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(rawMetadata);
    dest.writeString(title);
    dest.writeString(url);
  }

  public static final Parcelable.Creator<IcyMetadata> CREATOR =
      new Parcelable.Creator<IcyMetadata>() {

        @Override
        public IcyMetadata createFromParcel(Parcel in) {
          return new IcyMetadata(in);
        }

        @Override
        public IcyMetadata[] newArray(int size) {
          return new IcyMetadata[size];
        }
      };
}
