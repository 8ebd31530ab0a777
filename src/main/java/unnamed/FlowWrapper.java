/*
 * Adapts a StateSource into a Collectable: collect hands the collector and continuation straight
 * to the upstream, while flowOn wraps this object through ChannelSupport.buffered with the given
 * context, buffer size and overflow policy.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public final class FlowWrapper implements StateSource, Collectable, CancellableSource {

    public final ParentContext scope;

    public final StateSource upstream;

    public FlowWrapper(StateSource upstream, ParentContext scope) {
        this.scope = scope;
        this.upstream = upstream;
    }

    @Override
    public Collectable flowOn(CoroutineContext context, int bufferSize, BufferOverflow onBufferOverflow) {
        return ChannelSupport.buffered(this, context, bufferSize, onBufferOverflow);
    }

    @Override
    public Object collect(Collector collector, Continuation continuation) {
        return this.upstream.collect(collector, continuation);
    }
}
