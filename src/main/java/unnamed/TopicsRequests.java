package unnamed;

import android.adservices.topics.GetTopicsRequest;

/**
 * Utility class for the GetTopicsRequest.
 */
public abstract class TopicsRequests {

    /**
     * Creates a new GetTopicsRequest builder.
     *
     * @return a GetTopicsRequest.Builder.
     */
    public static GetTopicsRequest.Builder newBuilder() {
        // Returns a new builder on every call.
        return new GetTopicsRequest.Builder();
    }
}
