/*
 * Supplies a Transport that never connects; each newStream call returns a FailingStream holding
 * the stored error, listener and tracers.
 */
package unnamed;

import com.google.common.base.Preconditions;

/**
 * Transport whose streams are created with the given non-OK error status.
 */
public class StreamTransport implements Transport {
    public final CallStatus error;
    public final CallStreamListener.Progress listener;

    public StreamTransport(CallStatus error, CallStreamListener.Progress listener) {
        // Rejecting an OK status here ensures every stream carries a non-OK error.
        Preconditions.checkArgument(!error.isOk(), "error must not be OK");
        this.error = error;
        this.listener = listener;
    }

    @Override
    public CallStream newStream(MethodInfo method, Headers headers, io.grpc.b callOptions, io.grpc.c[] tracers) {
        return new FailingStream(error, listener, tracers);
    }

    @Override
    public TransportId getId() {
        throw new UnsupportedOperationException("Not a real transport");
    }
}
