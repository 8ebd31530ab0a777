/*
 * Base class for ClientStream decorators. Each overridden stream method looks up its target
 * through the abstract delegate() and forwards the arguments and return value unchanged; toString
 * uses the same lookup. delegate() is called anew for every operation, so a subclass may hand back
 * a different stream over time, and all later calls follow it. Subclasses override only the
 * methods whose behaviour they change.
 */
package unnamed;

import com.google.common.base.MoreObjects;

import java.io.InputStream;

/**
 * A {@link ClientStream} which forwards all of its methods to another {@link ClientStream}.
 */
public abstract class ForwardingStream implements ClientStream {
  @Override
  public void writeHeaders(GrpcStatus headers) {
    delegate().writeHeaders(headers);
  }

  @Override
  public void writeData(StreamEncoder frame) {
    delegate().writeData(frame);
  }

  @Override
  public void setPriority(int priority) {
    delegate().setPriority(priority);
  }

  @Override
  public void readFrom(InputStream inputStream) {
    delegate().readFrom(inputStream);
  }

  @Override
  public void finish() {
    delegate().finish();
  }

  /**
   * Supplies the stream that each forwarding call goes to. It is invoked once per call and its
   * result is never cached here.
   */
  public abstract ClientStream delegate();

  @Override
  public void flush() {
    delegate().flush();
  }

  @Override
  public void setMaxInboundSize(int maxSize) {
    delegate().setMaxInboundSize(maxSize);
  }

  @Override
  public void setMessageCompression(int maxSize) {
    delegate().setMessageCompression(maxSize);
  }

  @Override
  public void setFullStreamDecompression(boolean fullStreamDecompression) {
    delegate().setFullStreamDecompression(fullStreamDecompression);
  }

  @Override
  public boolean isReady() {
    return delegate().isReady();
  }

  @Override
  public void setDecompressor(Decompressor decompressor) {
    delegate().setDecompressor(decompressor);
  }

  @Override
  public void setDeadline(Deadline deadline) {
    delegate().setDeadline(deadline);
  }

  @Override
  public void setAuthority(String authority) {
    delegate().setAuthority(authority);
  }

  @Override
  public void halfClose() {
    delegate().halfClose();
  }

  @Override
  public void setListener(ClientStreamListener listener) {
    delegate().setListener(listener);
  }

  @Override
  public void start(StringListBuilder listener) {
    delegate().start(listener);
  }

  @Override
  public String toString() {
    // Includes the current delegate in the description, so nested forwarding wrappers print each
    // wrapped layer in turn.
    return MoreObjects.toStringHelper(this).add("delegate", delegate()).toString();
  }
}
