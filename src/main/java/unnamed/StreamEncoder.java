/*
 * Pairs an encoding name with a method that wraps an OutputStream and may throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamEncoder
{

    String getMessageEncoding();

    OutputStream wrapOutput(final OutputStream out ) throws IOException;

}
