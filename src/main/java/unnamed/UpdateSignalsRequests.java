package unnamed;

import android.adservices.signals.UpdateSignalsRequest;
import android.net.Uri;

/**
 * Helper class to create update signals requests.
 */
public abstract class UpdateSignalsRequests {

    /**
     * Creates a builder for an UpdateSignalsRequest.
     *
     * @param updateUri the URI handed to the builder
     */
    public static UpdateSignalsRequest.Builder createBuilder(Uri updateUri) {
        // Only the update URI is set here; any other builder fields are left to the caller.
        return new UpdateSignalsRequest.Builder(updateUri);
    }
}
