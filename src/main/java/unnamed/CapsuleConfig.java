/*
 * Wraps one int of capsule flags and answers questions about it; every option getter is a single
 * has test on one constant, and getAuthType masks off the low byte. The value is fixed at
 * construction, so an instance can be read from anywhere without further setup.
 */
package unnamed;

/**
 * The footer flag word of a capsule, read bit by bit. The low byte is the authentication type
 * (one of the values AccessCode.hasAuthType knows: 1, 2, 8, 32, 64, 128); the bits above it are
 * the options.
 */
public class CapsuleConfig {
    public static final int AUTH_TYPE_MASK = 0xFF;
    public static final int EMBEDDED = 0x100;
    public static final int OFFLINE = 0x200;
    public static final int PASSWORD = 0x400;
    public static final int PASSWORD_ALT = 0x800;
    public static final int CONTENT_RANGE = 0x1000;
    public static final int COMMODITY_RANGE = 0x2000;
    public static final int ONLINE_CHECK = 0x4000;
    public static final int OPTION_A = 0x10000;
    public static final int OPTION_B = 0x20000;
    public static final int OPTION_C = 0x40000;
    public static final int OPTION_D = 0x80000;

    public final int flags;

    public CapsuleConfig(int flags) {
        this.flags = flags;
    }

    /**
     * True when any bit of the mask is set, so has(EMBEDDED | OFFLINE) is true if either flag is
     * on; pass single constants for an exact test.
     */
    public final boolean has(int bit) {
        return (flags & bit) != 0;
    }

    /**
     * For flags 0x502 this gives 2, while the 0x400 and 0x100 bits make needsPassword and
     * isEmbedded true.
     */
    public int getAuthType() {
        return flags & AUTH_TYPE_MASK;
    }

    public boolean isEmbedded() {
        return has(EMBEDDED);
    }

    public boolean isOffline() {
        return has(OFFLINE);
    }

    public boolean needsPassword() {
        return has(PASSWORD);
    }

    public boolean needsPasswordAlt() {
        return has(PASSWORD_ALT);
    }

    public boolean hasContentRange() {
        return has(CONTENT_RANGE);
    }

    public boolean hasCommodityRange() {
        return has(COMMODITY_RANGE);
    }

    public boolean hasOnlineCheck() {
        return has(ONLINE_CHECK);
    }

    public boolean isOptionA() {
        return has(OPTION_A);
    }

    public boolean isOptionB() {
        return has(OPTION_B);
    }

    public boolean isOptionC() {
        return has(OPTION_C);
    }

    public boolean isOptionD() {
        return has(OPTION_D);
    }
}
