/*
 * Wraps a FrameWriter so outbound frames are logged and I/O failures go to a handler instead of
 * propagating. Most write methods log the frame through frameLogger and then forward it to the
 * delegate. flush, connectionPreface and synStream forward without logging, and maxDataLength
 * simply delegates. Each IOException from these methods goes to exceptionHandler.onError and is
 * not rethrown. close is the exception: its failure is only written to the static logger, at a
 * level chosen by logLevel.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs outbound frames and hands I/O errors from the delegate to a handler.
 */
public final class ErrorHandlingFrameWriter implements FrameWriter
{
    /**
     * Named after Http2Transport, so close failures follow that class's logging configuration.
     */
    public static final Logger logger = Logger.getLogger(Http2Transport.class.getName());
    /**
     * Frame logging is at FINE, so it costs nothing visible unless that level is enabled for
     * Http2Transport.
     */
    public final FrameLogger frameLogger = new FrameLogger(Level.FINE, Http2Transport.class);

    public final TransportExceptionHandler exceptionHandler;
    public final FrameWriter frameWriter;

    public ErrorHandlingFrameWriter(TransportExceptionHandler transportExceptionHandler,
                                    FrameWriter frameWriter)
    {
        this.exceptionHandler = Preconditions.checkNotNull(transportExceptionHandler,
                "transportExceptionHandler");
        this.frameWriter = Preconditions.checkNotNull(frameWriter, "frameWriter");
    }

    @Override
    public void settings(Settings2 settings)
    {
        frameLogger.logSettings(FrameLogger.FrameLogDirection.OUTBOUND, settings);
        try
        {
            frameWriter.settings(settings);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void rstStream(int streamId, ErrorCode errorCode)
    {
        frameLogger.logRstStream(FrameLogger.FrameLogDirection.OUTBOUND, streamId, errorCode);
        try
        {
            frameWriter.rstStream(streamId, errorCode);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void goAway(int lastStreamId, ErrorCode errorCode,
                  byte[] debugData)
    {
        frameLogger.logGoAway(FrameLogger.FrameLogDirection.OUTBOUND, lastStreamId, errorCode,
                Base64Utils.of(debugData));
        try
        {
            frameWriter.goAway(lastStreamId, errorCode, debugData);
            // Flushed immediately, so the GOAWAY goes out without waiting for a later flush call.
            frameWriter.flush();
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void windowUpdate(int streamId, long windowSizeIncrement)
    {
        frameLogger.logWindowsUpdate(FrameLogger.FrameLogDirection.OUTBOUND, streamId, windowSizeIncrement);
        try
        {
            frameWriter.windowUpdate(streamId, windowSizeIncrement);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void data(boolean outFinished, int streamId, Buffer2 source,
                  int byteCount)
    {
        // Logs both the buffer's total size and the byteCount actually written, since the buffer
        // may hold more than this frame takes.
        frameLogger.logData(FrameLogger.FrameLogDirection.OUTBOUND, streamId, source.size(), byteCount, outFinished);
        try
        {
            frameWriter.data(outFinished, streamId, source, byteCount);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void flush()
    {
        try
        {
            frameWriter.flush();
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void ackSettings(Settings2 settings)
    {
        frameLogger.logSettingsAck(FrameLogger.FrameLogDirection.OUTBOUND);
        try
        {
            frameWriter.ackSettings(settings);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public int maxDataLength()
    {
        return frameWriter.maxDataLength();
    }

    @Override
    public void connectionPreface()
    {
        try
        {
            frameWriter.connectionPreface();
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void synStream(boolean outFinished, boolean inFinished, int streamId,
                    int associatedStreamId, List headerBlock)
    {
        try
        {
            frameWriter.synStream(outFinished, inFinished, streamId, associatedStreamId, headerBlock);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void ping(boolean ack, int payload1, int payload2)
    {
        if (ack)
        {
            // Joins the two 32-bit halves into one long. Masking payload2 stops sign extension:
            // with payload1 = 1 and payload2 = -1 the result is 0x1FFFFFFFF = 8589934591, whereas
            // without the mask the OR would give -1.
            long ack2 = (((long) payload1) << 32) | (payload2 & 0xffffffffL);
            frameLogger.logPingAck(FrameLogger.FrameLogDirection.OUTBOUND, ack2);
        }
        else
        {
            frameLogger.logPing(FrameLogger.FrameLogDirection.OUTBOUND,
                    ((long) payload1) << 32 | (payload2 & 0xffffffffL));
        }
        try
        {
            frameWriter.ping(ack, payload1, payload2);
        }
        catch (IOException e)
        {
            exceptionHandler.onError(e);
        }
    }

    @Override
    public void close()
    {
        try
        {
            frameWriter.close();
        }
        catch (IOException e)
        {
            // A close failure is only logged and never reaches exceptionHandler.
            logger.log(logLevel(e), "Failed closing connection", e);
        }
    }

    public static Level logLevel(Throwable t)
    {
        // Compares the exact class, not instanceof. A plain IOException logs at FINE, while
        // subclasses such as SocketException and any other throwable log at INFO.
        if (t.getClass().equals(IOException.class))
        {
            return Level.FINE;
        }
        return Level.INFO;
    }

    /**
     * Handles transport exceptions.
     */
    public interface TransportExceptionHandler
    {

        /**
         * Called with each IOException thrown by the delegate during writes, flushes, the preface,
         * pings and settings.
         */
        void onError(Throwable e);
    }
}
