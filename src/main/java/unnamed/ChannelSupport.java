/*
 * Static helpers for value flows: wrap builds a state flow, buffered adds buffering only when
 * needed, and NONE and PENDING are shared labels.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

public abstract class ChannelSupport {
  public static final MutableValueFlow wrap(Object obj) {
    // A null start value is stored as Sentinels.NULL_STATE instead.
    if (obj == null) {
      obj = Sentinels.NULL_STATE;
    }
    return new StateFlowImpl(obj);
  }

  public static final Collectable buffered(ValueFlow flow,
      CoroutineContext context,
      int i, BufferOverflow bufferOverflow) {
    // Capacity 0, 1 or -2 with DROP_OLDEST returns the flow unchanged; any other pair goes through
    // SharedFlows.fuse.
    if (((i >= 0 && i < 2) || i == -2)
        && bufferOverflow == BufferOverflow.DROP_OLDEST) {
      return flow;
    } else {
      return SharedFlows.fuse(flow, context, i, bufferOverflow);
    }
  }

  public static final Label NONE = new Label("NONE");
  public static final Label PENDING = new Label("PENDING");

  public static final Label getNone() {
    return NONE;
  }

  public static final Label getPending() {
    return PENDING;
  }
}
