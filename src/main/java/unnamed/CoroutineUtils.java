/*
 * Static forwarders: exception handling closes the channel through ChannelUtil, and context
 * wrapping goes to LocalContextUtils.
 */
package unnamed;

public abstract class CoroutineUtils {

    public static final void handleCoroutineException(final FlowSource channel, final Throwable e) {
        ChannelUtil.closeChannel(channel, e);
    }

    public static final Object withLocalContext(final ResourceCloser closer, final Object value) {
        return LocalContextUtils.withLocalContext(closer, value);
    }
}
