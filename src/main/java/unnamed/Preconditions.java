package unnamed;

import android.text.TextUtils;

/**
 * Argument checks of the sign-in SDK; each returns the checked value.
 */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    /** For optional values: null passes, an empty string does not. */
    public static String checkNullOrNotEmpty(String value, Object errorMessage) {
        return value == null ? null : checkNotEmpty(value, errorMessage);
    }

    public static String checkNotEmpty(String value, Object errorMessage) {
        checkNotNull(value, errorMessage);
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return value;
    }
}
