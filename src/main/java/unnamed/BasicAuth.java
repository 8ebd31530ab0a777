package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class BasicAuth {

    /**
     * Builds an HTTP Basic authorization header value.
     *
     * @param userName User name.
     * @param password Password.
     * @return The header value.
     */
    public static String encodeBasicAuth(String userName, String password) {
        try {
            // ISO-8859-1 is always supported by Java, so the catch cannot run. Characters outside
            // Latin-1 become '?'.
            byte[] bytes = (userName + ":" + password).getBytes("ISO-8859-1");
            return "Basic " + Base64Utils.of(bytes).base64();
        } catch (UnsupportedEncodingException e) {
            // Shouldn't happen
            throw new AssertionError();
        }
    }
}
