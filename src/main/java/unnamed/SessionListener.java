/*
 * Abstract callbacks for a session: its start with metadata, results, errors, progress and
 * completion. The nested Session receives data, success with a status or failure, and its onFinish
 * does nothing by default.
 */
package unnamed;

public abstract class SessionListener {
    public abstract void onSessionStart(Session session, Metadata2 metadata);

    public abstract void onResult(Object result);

    public abstract void onError(String message, Throwable e);

    public abstract void onComplete();

    public abstract void onProgress(int progress);

    public static abstract class Session {
        public abstract void onFailure(Metadata2 metadata);

        public abstract void onSuccess(GrpcStatus status, Metadata2 metadata);

        public abstract void onData(Object data);

        public void onFinish() {
        }
    }
}
