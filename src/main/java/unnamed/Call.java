/*
 * A cancellable call on one request, run by execute or enqueue; Factory creates calls.
 */
package unnamed;

public interface Call extends Cloneable {
    HttpRequest getRequest();
  
    HttpResponse execute();
  
    void enqueue(ResponseCallback callback);
  
    void cancel();
  
    boolean isCanceled();
  
    interface Factory {
        Call newCall(HttpRequest request);
    }
}
