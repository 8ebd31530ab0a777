package unnamed;

/**
 * Hands a pending request to a listener: a listener that is a Runnable is run.
 */
public final class RequestStore {
    private RequestStore() {
    }

    public static void process(Object listener) {
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
    }

    /** The sign-in request that AuthenticationActivity was started with (null when it had none). */
    public static OcspSupportHelper.BaseRequest request;

    public static void setRequest(OcspSupportHelper.BaseRequest newRequest) {
        request = newRequest;
    }
}
