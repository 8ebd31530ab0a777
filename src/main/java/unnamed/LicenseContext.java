package unnamed;

import android.app.Activity;

/**
 * What the licence dialogs read about the content being opened (the licence id layout) and whom
 * they tell when the user was authorised.
 */
public class LicenseContext {

    /** Told when a dialog's input was accepted by the licence server. */
    public interface AuthListener {
        void onAuthorized(Activity activity, LicenseUiCallback callback);
    }

    public final String serviceId;
    public int hyphenInterval;
    public int licenseIdLength;
    public AuthListener authListener = new AuthListener() {
        @Override
        public void onAuthorized(Activity activity, LicenseUiCallback callback) {
            callback.onSuccess();
        }
    };

    public LicenseContext(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return serviceId;
    }

    /** Characters between hyphens in a licence id of this content; 0 when the capsule gives none. */
    public int getHyphenInterval(String productId) {
        return hyphenInterval;
    }

    /** Length of a licence id of this content without hyphens; 0 when the capsule gives none. */
    public int getLicenseIdLength(String productId) {
        return licenseIdLength;
    }
}
