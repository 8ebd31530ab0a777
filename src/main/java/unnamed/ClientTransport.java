/*
 * A transport that opens client streams for a method, with headers, call options and stream
 * tracers, and reports progress counts and the closing status to listeners, each registered with
 * an executor.
 */
package unnamed;

import unnamed.CallOptions;
import io.grpc.ClientStreamTracer;

import java.util.concurrent.Executor;

public interface ClientTransport extends BaseTransport {

    ClientStream newStream(MethodDescriptor method, Metadata2 headers, CallOptions callOptions, ClientStreamTracer[] tracers);

    void addListener(TransportListener listener, Executor res);

    /**
     * Receives progress counts and, at close, the final status.
     */
    interface TransportListener {
        void onProgress(long progress);

        void onClose(GrpcStatus close);
    }
}
