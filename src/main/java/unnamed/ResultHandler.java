/*
 * Sink whose value and error callbacks each return a boolean result.
 */
package unnamed;

public interface ResultHandler extends ResultSink {

    boolean handleValue(Object result);

    boolean handleError(Throwable exception);

}
