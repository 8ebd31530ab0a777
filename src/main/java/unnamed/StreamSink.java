/*
 * Interface exposing an OutputStream and a byte-array write that returns a boolean.
 */
package unnamed;

import java.io.OutputStream;

public interface StreamSink {

  public OutputStream getOutputStream();

  public boolean write(byte[] bytes);
}
