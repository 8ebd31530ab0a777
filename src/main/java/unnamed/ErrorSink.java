/*
 * Callback contract for completion, a result string, and errors with or without a message.
 */
package unnamed;

public interface ErrorSink {
    void onComplete();
    void onError(String error);
    void onResult(String result);
    void onError();
}
