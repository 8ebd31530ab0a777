/*
 * Shortcut for creating a WebSourceParams.Builder from a source registration URI.
 */
package unnamed;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

public abstract class WebSourceParamsBuilders {
    public static WebSourceParams.Builder newBuilder(Uri sourceRegistrationuri) {
        return new WebSourceParams.Builder(sourceRegistrationuri);
    }
}
