package ini.dcm.mediaplayer.ibis.js;

import androidx.annotation.Nullable;

/**
 * An error answer from the licence server: the HTTP status and, when the server asks the user to
 * sign in again, the URL to send them to.
 */
public class DocomoServerException extends Exception {
    private final int responseCode;
    @Nullable
    private final String redirectUrl;

    public DocomoServerException(String message, Throwable cause, int responseCode, @Nullable String redirectUrl) {
        super(message, cause);
        this.responseCode = responseCode;
        this.redirectUrl = redirectUrl;
    }

    @Nullable
    public String getRedirectUrl() {
        return redirectUrl;
    }
}
