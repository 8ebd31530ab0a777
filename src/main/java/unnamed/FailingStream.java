/*
 * A stream that carries no data and only reports a fixed non-OK status: start may run once, passes
 * the error to each tracer, then closes the listener with the stored status, progress and a new
 * Metadata2.
 */
package unnamed;

import com.google.common.base.Preconditions;

/**
 * A stream that always fails when started.
 */
public final class FailingStream extends AbstractStream {
    public final GrpcStatus error;
    public final StreamSink.RpcProgress progress;
    public final io.grpc.c[] tracers;

    public boolean started;

    public FailingStream(GrpcStatus error, io.grpc.c[] tracers) {
        this(error, StreamSink.RpcProgress.PROCESSED, tracers);
    }

    public FailingStream(
            GrpcStatus error, StreamSink.RpcProgress progress, io.grpc.c[] tracers) {
        // An OK status is refused when the stream is built, because the stream's only job is to
        // deliver a failure.
        Preconditions.checkArgument(!error.isOk(), "error must not be OK");
        this.error = error;
        this.progress = progress;
        this.tracers = tracers;
    }

    @Override
    public void start(StreamSink listener) {
        // A second call throws IllegalStateException, since started stays true after the first
        // one.
        Preconditions.checkState(!started, "already started");
        started = true;

        for (io.grpc.c tracer : tracers) {
            tracer.i(error);
        }

        listener.closed(error, progress, new Metadata2());
    }

    @Override
    public void appendDetails(StringListBuilder builder) {
        builder.appendPair("error", error).appendPair("progress", progress);
    }
}
