package ini.dcm.mediaplayer;

import java.util.Locale;

/**
 * NonSilent response holding a redirect url
 */
@SuppressWarnings("unused")
public class NonSilentResponse {
    /**
     * The empty default applies only before construction; the constructor stores its argument as
     * given, so a null url stays null.
     */
    private String redirectUrl = "";

    /**
     * Constructor
     * @param redirectUrl the redirect url
     */
    public NonSilentResponse(String redirectUrl){
        MediaLog.logExit(String.format(Locale.US, "redirectUrl: %s", redirectUrl));
        this.redirectUrl = redirectUrl;
        MediaLog.logEnter("<void>");
    }

    /**
     * Get the redirect url
     * @return redirect url
     */
    public String getRedirectUrl(){
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", redirectUrl));
        return redirectUrl;
    }
}
