package unnamed;

import com.google.android.exoplayer2.util.f0;

public final class CodecDescriptor {

  public final int profile;
  public final int level;
  public final String codecString;

  public CodecDescriptor(int profile, int level, String codecString) {
    this.profile = profile;
    this.level = level;
    this.codecString = codecString;
  }

  /**
   * Reads the profile and level and builds the matching codec string.
   *
   * @return The parsed descriptor, or null for an unsupported profile.
   */
  public static CodecDescriptor parse(f0 data) {
    data.g(2);
    int profileIndication = data.v();
    // The profile is the top seven bits of the first value read.
    int profileTierLevelValue = profileIndication >> 1;
    // The level is made of the low bit of the first byte and the top five bits of the next one.
    int level = (data.v() >> 3) & 0x1f | (profileIndication & 0b1) << 5;

    String codecID;
    // Only profiles 4, 5, 7, 8 and 9 are supported. Any other profile returns null.
    switch (profileTierLevelValue){
      case 4:
      case 5:
      case 7:
        codecID = "dvhe";
        break;
      case 8:
        codecID = "hev1";
        break;
      case 9:
        codecID = "avc3";
        break;
      default:
        return null;
    }

    // Both parts are padded to two digits. Values 10 and 48 give profile 5 and level 6, so
    // "dvhe.05.06". Profile 8 with level 12 gives "hev1.08.12".
    String codecString = codecID + ".0" + profileTierLevelValue + (level >= 10 ? "." : ".0") + level;
    return new CodecDescriptor(profileTierLevelValue, level, codecString);
  }

}
