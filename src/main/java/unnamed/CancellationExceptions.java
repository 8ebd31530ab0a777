/*
 * Builds a CancellationException with both a message and a cause, because that exception's
 * constructor accepts only a message.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A utility class for cancellation exceptions.
 */
public abstract class CancellationExceptions {
  public static final CancellationException newCancellation(String message, Throwable cause) {
    CancellationException result = new CancellationException(message);
    result.initCause(cause);
    return result;
  }
}
