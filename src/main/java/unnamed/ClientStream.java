/*
 * Declares a client-side stream's settings (compression, inbound size limit, decompressor,
 * deadline, authority), plus header writing, message requests, half-close, close with a status,
 * and a listener.
 */
package unnamed;

import io.grpc.Attributes;

public interface ClientStream extends DataSink
{
    void setMessageCompression(boolean enabled);

    void setMaxInboundMessageSize(int maxSize);

    void setDecompressor(Decompressors decompressor);

    void setDeadline(CallDeadline deadline);

    void setAuthority(String authority);

    Attributes getAttributes();

    void writeHeaders(StringListBuilder headers);

    void halfClose();

    void close(GrpcStatus status);

    void request(int numMessages);

    void setListener(StreamListener transportState);
}
