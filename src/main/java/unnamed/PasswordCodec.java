package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Form in which a remembered password is kept in the dialog settings (Base64 of its UTF-8 bytes),
 * so that it is not stored as typed.
 */
public class PasswordCodec {

    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Returns null for null or text that is not Base64. */
    public static String decode(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            return new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
