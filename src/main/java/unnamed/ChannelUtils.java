/*
 * Closes the channel with a CancellationException or null: null cause passes null, a cancellation
 * passes as is, and any other cause is wrapped with a message.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public abstract class ChannelUtils { public static final void closeChannel(Bi0 channel, Throwable cause) { CancellationException exception; if (cause != null) { exception = (cause instanceof CancellationException ? (CancellationException)cause : null); if (exception == null) { exception = CancellationExceptions.newCancellation("Channel was consumed, consumer had failed", cause); } } else { exception = null; }
    channel.c(exception); }}
