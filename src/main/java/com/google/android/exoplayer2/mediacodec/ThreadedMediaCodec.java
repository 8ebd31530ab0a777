/*
 * Lets a wrapped codec object run up to four kinds of call (input dequeue, input queueing, output
 * dequeue and output release) on one background HandlerThread. A constructor flag bit picks each
 * kind; the rest, plus configure, flush and release, run on the calling thread. Each threaded kind
 * owns one reusable context whose state moves READY, QUEUED, PROCESSING, DONE: a caller sets
 * QUEUED and posts message 1, the worker's processQueued makes the call and sets DONE, and a later
 * caller collects the result. Context fields are shared under lock, and every call on a also holds
 * wrapperLock when one is given. flush and release first make the worker reset every context and
 * wait for it.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.util.LinkedList;

class ThreadedMediaCodec extends a_2
{

    /**
     * Guards every context's state, fields, error and pending list, plus SyncMessage.completed. It
     * is also the monitor that callers wait on and that the worker notifies.
     */
    private final Object lock;
    /**
     * May be null. When set, every call on a, from the caller or the worker thread, is made while
     * holding it, so any other holder of the same object is kept out while such a call runs.
     */
    private final Object wrapperLock;
    /**
     * One context per call kind, created once and reused for every request of that kind.
     */
    private final DequeueInputContext dequeueInputState;
    private final QueueInputContext queueInputState;
    private final DequeueOutputContext dequeueOutputState;
    private final ReleaseContext releaseState;
    /**
     * Each is true when its flag bit is set, and that kind of call then goes through the worker.
     * When false, the call runs on the caller thread.
     */
    private final boolean directDequeueInput;
    private final boolean directDequeueOutput;
    private final boolean directQueueInput;
    private final boolean directRelease;
    /**
     * Both are set false in the only constructor and never change, so the pending-list branches in
     * enqueueInput and the timestamped release are not taken. Those callers wait instead.
     */
    private final boolean pendingQueueEnabled;
    private final boolean pendingReleaseEnabled;
    /**
     * Bound to the worker thread's looper, so every message it receives is handled on that one
     * thread, one at a time.
     */
    private final Handler handler;

    /**
     * Posts the message and blocks until the worker's handleMessage marks its SyncMessage
     * completed. The message is sent while holding lock, and the worker needs that lock to set
     * completed and notify, so the notify cannot happen before this thread is waiting. The
     * do/while also absorbs spurious wakeups and notifyAll calls meant for other waiters.
     */
    private void sendAndWait(Message message)
    {
        ThreadedMediaCodec.SyncMessage syncMessage = new ThreadedMediaCodec.SyncMessage();
        syncMessage.waitRequested = true;
        message.obj = syncMessage;
        synchronized (lock)
        {
            try
            {
                handler.sendMessage(message);
                do
                {
                    lock.wait();
                } while (!syncMessage.completed);
                return;
            } catch (InterruptedException e)
            {
                // After an interrupt the caller still waits until the worker has handled the
                // message, then restores the interrupt status.
                MediaLog.e("MediaCodecWrapper", "Threaded codec work is interrupted");
                while (!syncMessage.completed)
                {
                    try
                    {
                        lock.wait();
                    } catch (InterruptedException ignored)
                    {
                    }
                }
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sends a bare message code through sendAndWait. flush and release use code 3, which makes the
     * worker run resetStates.
     */
    private void sendSyncMessage(int message)
    {
        Message message1 = handler.obtainMessage(message);
        sendAndWait(message1);
    }

    /**
     * configure always runs on the caller, under wrapperLock when present. The arguments are only
     * logged here, with flags printed in hex.
     */
    @Override
    public void a(MediaFormat format, Surface surface, MediaCrypto crypto, int flags)
    {
        MediaLog.debug("MediaCodecWrapper", (new StringBuilder()).append("configure: format=").append(format).append(" surface=").append(surface).append(" crypto=").append(crypto).append(" flags=").append(Integer.toHexString(flags)).toString());
        if (wrapperLock != null)
            synchronized (wrapperLock)
            {
                a.a(format, surface, crypto, flags);
            }
        else
            a.a(format, surface, crypto, flags);
    }

    /**
     * With bit 16 clear, this calls a.a(timeoutUs) directly. Otherwise it is a non-blocking poll
     * spread over several calls. From READY it stores timeoutUs, posts message 1 and returns -1.
     * While QUEUED or PROCESSING it returns -1. Once DONE it returns the worker's index and rearms
     * to READY. Example: call 1 returns -1, the worker gets 5, call 2 returns 5, and call 3 starts
     * a new request. The timeoutUs passed to a collecting call is not used.
     */
    @Override
    public int a(long timeoutUs)
    {
        if (!directDequeueInput)
        {
            if (wrapperLock != null)
                synchronized (wrapperLock)
                {
                    return a.a(timeoutUs);
                }
            else
                return a.a(timeoutUs);
        }
        synchronized (lock)
        {
            // Runs first, so a failure from the previous worker call surfaces before any new
            // request. The error is cleared as it is thrown, so it is thrown only once.
            rethrowPendingError(dequeueInputState);
            if (dequeueInputState.state == ThreadedMediaCodec.CodecContext.State.READY)
            {
                // QUEUED is set before posting, so a second call sees the request in flight and
                // returns -1 instead of posting another one.
                dequeueInputState.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                DequeueInputContext.setTimeoutUs(dequeueInputState, timeoutUs);
                handler.obtainMessage(1).sendToTarget();
            } else
            if (dequeueInputState.state == ThreadedMediaCodec.CodecContext.State.DONE)
            {
                // Rearms before returning, so the next call starts a fresh dequeue instead of
                // returning the same index again.
                dequeueInputState.state = ThreadedMediaCodec.CodecContext.State.READY;
                return DequeueInputContext.getIndex(dequeueInputState);
            }
            return -1;
        }
    }

    /**
     * With bit 32 set, the clear buffer goes through enqueueInput with a null CryptoInfo. The
     * method returns before the codec call has run, and any failure of that call is thrown on the
     * next queue call.
     */
    @Override
    public void a(int index, int offset, int size, long presentationTime, int flags)
    {
        if (!directQueueInput)
            if (wrapperLock != null)
                synchronized (wrapperLock)
                {
                    a.a(index, offset, size, presentationTime, flags);
                }
            else
                a.a(index, offset, size, presentationTime, flags);
        else
            enqueueInput(false, index, offset, size, null, presentationTime, flags);
    }
    /**
     * With bit 32 clear, the secure queue call runs on the caller, and its start and stop
     * wall-clock times go to MediaLog.debugSecureInputTime. With the bit set, enqueueInput
     * receives size 0 and copies info.
     */
    @Override
    public void a(int index, int offset, MediaCodec.CryptoInfo info, long presentationTime, int flags)
    {
        if (!directQueueInput)
        {
            long started;
            long stopped;
            if (wrapperLock != null)
                synchronized (wrapperLock)
                {
                    started = System.currentTimeMillis();
                    a.a(index, offset, info, presentationTime, flags);
                    stopped = System.currentTimeMillis();
                }
            else
            {
                started = System.currentTimeMillis();
                a.a(index, offset, info, presentationTime, flags);
                stopped = System.currentTimeMillis();
            }
            MediaLog.debugSecureInputTime(started, stopped);
        } else
        {
            enqueueInput(true, index, offset, 0, info, presentationTime, flags);
        }
    }
    /**
     * Hands one input buffer to the worker and returns without waiting for the codec call. If the
     * single input context is READY or DONE, it is filled and message 1 is posted. Otherwise,
     * because pendingQueueEnabled is false, the caller waits on lock until the worker finishes or
     * fails the previous buffer, then tries again. The CryptoInfo is copied so that later changes
     * to the caller's object cannot reach the worker's call.
     */
    private void enqueueInput(boolean isSecure, int index, int offset, int size, MediaCodec.CryptoInfo info, long presentationTime, int flags)
    {
        synchronized (lock)
        {
            try
            {
                do
                {
                    // Checked on every pass, so an error left by the previous buffer ends the wait
                    // by throwing, instead of queuing this buffer.
                    rethrowPendingError(queueInputState);
                    if (queueInputState.state == ThreadedMediaCodec.CodecContext.State.DONE || queueInputState.state == ThreadedMediaCodec.CodecContext.State.READY)
                    {
                        queueInputState.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                        QueueInputContext.setIndex(queueInputState, index);
                        QueueInputContext.setOffset(queueInputState, offset);
                        QueueInputContext.setSize(queueInputState, size);
                        QueueInputContext.setCryptoInfo(queueInputState, CryptoInfoCopier.copyCryptoInfo(info));
                        QueueInputContext.setPresentationTime(queueInputState, presentationTime);
                        QueueInputContext.setFlags(queueInputState, flags);
                        QueueInputContext.setSecure(queueInputState, isSecure);
                        handler.obtainMessage(1).sendToTarget();
                        break;
                    }
                    // Builds a separate context and pushes it onto the shared context's pending
                    // list. push adds at the head, and processQueued's pop takes from the head.
                    if (pendingQueueEnabled)
                    {
                        ThreadedMediaCodec.QueueInputContext context = new ThreadedMediaCodec.QueueInputContext();
                        context.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                        QueueInputContext.setIndex(context, index);
                        QueueInputContext.setOffset(context, offset);
                        QueueInputContext.setSize(context, size);
                        QueueInputContext.setCryptoInfo(context, CryptoInfoCopier.copyCryptoInfo(info));
                        QueueInputContext.setPresentationTime(context, presentationTime);
                        QueueInputContext.setFlags(context, flags);
                        QueueInputContext.setSecure(context, isSecure);
                        QueueInputContext.getPending(queueInputState).push(context);
                        break;
                    }
                    // Woken by notifyAll from processQueued, completeWithError or resetStates. The
                    // loop then rechecks both the error and the state.
                    lock.wait();
                } while (true);
            } catch (InterruptedException e)
            {
                // After an interrupt the buffer is not queued; the interrupt status is restored and
                // the caller gets an IllegalStateException.
                MediaLog.e("MediaCodecWrapper", "Threaded queueInputBuffer is interrupted");
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
            return;
        }
    }
    /**
     * Throws and clears the error that a worker call left in the context. RuntimeExceptions are
     * thrown unchanged, and any other exception is wrapped in IllegalStateException. Every caller
     * holds lock when calling it.
     */
    private static void rethrowPendingError(ThreadedMediaCodec.CodecContext state)
    {
        Exception pendingException;
        pendingException = state.error;
        if (pendingException != null)
        {
            state.error = null;
            if (pendingException instanceof RuntimeException)
                throw (RuntimeException)pendingException;
            else
                throw new IllegalStateException(pendingException);
        } else
        {
            return;
        }
    }
    /**
     * Uses the same poll pattern as the input dequeue, with bit 64. The BufferInfo given on the
     * call that starts a request (from READY) is the object the worker fills. The info argument of
     * the call that collects the DONE index is not written, so the fields for a returned index are
     * in the earlier object.
     */
    @Override
    public int a(MediaCodec.BufferInfo info, long timeoutUs)
    {
        if (!directDequeueOutput)
            if (wrapperLock != null)
                synchronized (wrapperLock)
                {
                    return a.a(info, timeoutUs);
                }
            else
                return a.a(info, timeoutUs);
        synchronized (lock)
        {
            rethrowPendingError(dequeueOutputState);
            // As with input dequeue, a READY state posts a request and returns -1, QUEUED or
            // PROCESSING returns -1, and DONE yields the index and rearms.
            if (dequeueOutputState.state == ThreadedMediaCodec.CodecContext.State.READY)
            {
                dequeueOutputState.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                DequeueOutputContext.setBufferInfo(dequeueOutputState, info);
                DequeueOutputContext.setTimeoutUs(dequeueOutputState, timeoutUs);
                handler.obtainMessage(1).sendToTarget();
            } else if (dequeueOutputState.state == ThreadedMediaCodec.CodecContext.State.DONE)
            {
                dequeueOutputState.state = ThreadedMediaCodec.CodecContext.State.READY;
                return DequeueOutputContext.getOutputIndex(dequeueOutputState);
            }
            return -1;
        }
    }
    /**
     * With bit 128 set, an idle release context is filled and posted. A busy one gets a new
     * context appended to its pending list whatever pendingReleaseEnabled is, so this overload
     * never blocks. Errors from earlier releases are thrown first.
     */
    @Override
    public void a(int index, boolean render)
    {
        if (!directRelease)
            if (wrapperLock != null)
                synchronized (wrapperLock)
                {
                    a.a(index, render);
                }
            else
                a.a(index, render);
        else
            synchronized (lock)
            {
                rethrowPendingError(releaseState);
                if (releaseState.state != ThreadedMediaCodec.CodecContext.State.DONE && releaseState.state != ThreadedMediaCodec.CodecContext.State.READY)
                {
                    ReleaseContext context = new ReleaseContext();
                    context.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                    ReleaseContext.setIndex(context, index);
                    ReleaseContext.setUseTimestamp(context, false);
                    ReleaseContext.setRenderFlag(context, render);
                    ReleaseContext.getPending(releaseState).add(context);
                } else
                {
                    releaseState.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                    ReleaseContext.setIndex(releaseState, index);
                    ReleaseContext.setUseTimestamp(releaseState, false);
                    ReleaseContext.setRenderFlag(releaseState, render);
                    handler.obtainMessage(1).sendToTarget();
                }
            }
    }
    /**
     * With bit 128 set, this works like enqueueInput for a timestamped release. An idle context
     * takes the index and timestamp and is posted. Otherwise, with pendingReleaseEnabled false,
     * the caller waits on lock until the worker finishes or fails the current release. An
     * interrupt during that wait restores the interrupt status and throws IllegalStateException
     * without releasing the buffer.
     */
    @Override
    public void a(int index, long renderTimestampNs)
    {
        if (!directRelease)
        if (wrapperLock != null)
            synchronized (wrapperLock)
            {
                a.a(index, renderTimestampNs);
            }
        else
            a.a(index, renderTimestampNs);
        else
            synchronized (lock)
            {
                ThreadedMediaCodec.ReleaseContext state = releaseState;
                try
                {
                    do
                    {
                        rethrowPendingError(state);
                        if (state.state == ThreadedMediaCodec.CodecContext.State.DONE || state.state == ThreadedMediaCodec.CodecContext.State.READY)
                        {
                            state.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                            ReleaseContext.setIndex(state, index);
                            ReleaseContext.setUseTimestamp(state, true);
                            ReleaseContext.setRenderTimestamp(state, renderTimestampNs);
                            handler.obtainMessage(1).sendToTarget();
                            break;
                        }
                        if (pendingReleaseEnabled)
                        {
                            ReleaseContext context = new ReleaseContext();
                            context.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                            ReleaseContext.setIndex(context, index);
                            ReleaseContext.setUseTimestamp(context, true);
                            ReleaseContext.setRenderTimestamp(releaseState, renderTimestampNs);
                            ReleaseContext.getPending(releaseState).push(context);
                            break;
                        }
                        lock.wait();
                    } while (true);
                } catch (InterruptedException e)
                {
                    MediaLog.e("MediaCodecWrapper", "Threaded releaseOutputBuffer is interrupted");
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
    }
    /**
     * Starts a dedicated HandlerThread for each instance, and release quits its looper. Example:
     * flags 0x50 sets bits 16 and 64, so input and output dequeues go through the worker while
     * queueing and releasing stay on the caller.
     */
    public ThreadedMediaCodec(n_2 codec, int flags, Object wrapperLock)
    {
        super(codec);
        lock = new Object();
        // each set bit moves one kind of codec call onto the worker thread
        directDequeueInput = (flags & 16) != 0;
        directQueueInput = (flags & 32) != 0;
        directDequeueOutput = (flags & 64) != 0;
        directRelease = (flags & 128) != 0;
        pendingQueueEnabled = false;
        pendingReleaseEnabled = false;
        dequeueInputState = new DequeueInputContext();
        queueInputState = new QueueInputContext();
        dequeueOutputState = new DequeueOutputContext();
        releaseState = new ReleaseContext();
        this.wrapperLock = wrapperLock;
        HandlerThread handlerThread = new HandlerThread("ThreadedCodec");
        handlerThread.start();
        handler = new WorkerHandler(handlerThread.getLooper());
    }
    /**
     * Resets every context on the worker and waits before flushing a. Because the worker handles
     * messages in order, a processQueued already posted finishes first, and a message 1 handled
     * afterwards finds every state READY and does nothing. Buffer indices still held by release
     * contexts are handed back before the flush.
     */
    @Override
    public void flush()
    {
        sendSyncMessage(3);
        if (wrapperLock != null)
        synchronized (wrapperLock)
        {
            a.flush();
        }
        else
            a.flush();
    }
    /**
     * Follows the same reset-then-call order as flush. It then drops any messages still queued for
     * the worker and quits its looper; messages posted after the quit are not delivered.
     */
    @Override
    public void release()
    {
        sendSyncMessage(3);
        if (wrapperLock != null)
            synchronized (wrapperLock)
            {
                a.release();
            }
        else
            a.release();
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
    }
    /**
     * Runs on the worker looper, so every threaded call on a happens on this one thread. Within
     * one processQueued pass the kinds always run in the same order.
     */
    public class WorkerHandler extends Handler
    {

        /**
         * Stores the exception and puts the context back to READY rather than DONE. The caller's
         * next call of that kind therefore throws it, and the call after that can start a new
         * request. notifyAll lets blocked enqueueInput or timestamped-release callers see the
         * error.
         */
        private void completeWithError(ThreadedMediaCodec.CodecContext state, Exception e)
        {
            synchronized (lock)
            {
                state.error = e;
                state.state = ThreadedMediaCodec.CodecContext.State.READY;
                lock.notifyAll();
            }
        }

        private WorkerHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Code 1 runs processQueued and code 3 runs resetStates; any other code does nothing.
         * Completion is signalled only for messages from sendAndWait. Messages from
         * obtainMessage(1) carry no SyncMessage, so nobody waits on them.
         */
        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {
                default:
                    break;

                case 1:
                    processQueued();
                    break;

                case 3:
                    resetStates();
                    break;
            }
            Object obj = message.obj;
            if (obj instanceof SyncMessage && ((SyncMessage)obj).waitRequested)
                synchronized (lock)
                {
                    ((SyncMessage)message.obj).completed = true;
                    lock.notifyAll();
                }
        }

        /**
         * Returns every context to READY under lock. Queued input buffers, including the pending
         * list, are dropped rather than queued. A release still QUEUED has its buffer returned
         * without rendering, and so does each pending release, so no output index stays held. A
         * DONE release needs no call. Stored errors are left in place, so they still surface on
         * the next call. notifyAll wakes callers blocked on a busy context.
         */
        public void resetStates()
        {
            synchronized (lock)
            {
                if (dequeueInputState.state != ThreadedMediaCodec.CodecContext.State.READY)
                    dequeueInputState.state = ThreadedMediaCodec.CodecContext.State.READY;
                if (queueInputState.state != ThreadedMediaCodec.CodecContext.State.READY)
                {
                    queueInputState.state = ThreadedMediaCodec.CodecContext.State.READY;
                    QueueInputContext.getPending(queueInputState).clear();
                }
                if (dequeueOutputState.state != ThreadedMediaCodec.CodecContext.State.READY)
                    dequeueOutputState.state = ThreadedMediaCodec.CodecContext.State.READY;
                if (releaseState.state != ThreadedMediaCodec.CodecContext.State.READY)
                {
                    if (releaseState.state == ThreadedMediaCodec.CodecContext.State.QUEUED)
                        if (wrapperLock != null)
                            synchronized (wrapperLock)
                            {
                                a.a(ReleaseContext.getIndex(releaseState), false);
                            }
                        else
                            a.a(ReleaseContext.getIndex(releaseState), false);
                    releaseState.state = ThreadedMediaCodec.CodecContext.State.READY;
                    // hand every pending buffer back to the codec without rendering it
                    while (!ReleaseContext.getPending(releaseState).isEmpty())
                    {
                        ReleaseContext cmdContext = (ReleaseContext)ReleaseContext.getPending(releaseState).pop();
                        if (wrapperLock != null)
                            synchronized (wrapperLock)
                            {
                                a.a(ReleaseContext.getIndex(cmdContext), false);
                            }
                        else
                            a.a(ReleaseContext.getIndex(cmdContext), false);
                    }
                }
                lock.notifyAll();
            }
        }

        /**
         * Handles each context that is QUEUED, in the order: input dequeue, input queue, output
         * dequeue, release. Each one moves to PROCESSING under lock, makes its call on a with lock
         * released so polling callers are not held up for the call's duration, then sets DONE and
         * notifies under lock. Any exception goes to completeWithError instead. One message can
         * serve several kinds at once.
         */
        private void processQueued()
        {
            ThreadedMediaCodec.DequeueInputContext dequeueInputContext;
            if (dequeueInputState.state == ThreadedMediaCodec.CodecContext.State.QUEUED)
            {
                dequeueInputContext = dequeueInputState;
                try
                {
                    synchronized (lock)
                    {
                        dequeueInputContext.state = ThreadedMediaCodec.CodecContext.State.PROCESSING;
                    }
                    if (wrapperLock != null)
                        synchronized (wrapperLock)
                        {
                            DequeueInputContext.setIndex(dequeueInputContext, a.a(DequeueInputContext.getTimeoutUs(dequeueInputContext)));
                        }
                    else
                        DequeueInputContext.setIndex(dequeueInputContext, a.a(DequeueInputContext.getTimeoutUs(dequeueInputContext)));
                    synchronized (lock)
                    {
                        dequeueInputContext.state = ThreadedMediaCodec.CodecContext.State.DONE;
                        lock.notifyAll();
                    }
                } catch (Exception e)
                {
                    completeWithError(dequeueInputContext, e);
                }
            }
            if (queueInputState.state == ThreadedMediaCodec.CodecContext.State.QUEUED)
            {
                ThreadedMediaCodec.QueueInputContext context = queueInputState;
                try
                {
                    synchronized (lock)
                    {
                        context.state = ThreadedMediaCodec.CodecContext.State.PROCESSING;
                    }
                    // The secure flag stored by enqueueInput picks the overload: either the
                    // CryptoInfo call, timed like the caller path, or the size call.
                    if (QueueInputContext.isSecure(context))
                    {
                        long started;
                        long stopped;
                        if (wrapperLock != null)

                            synchronized (wrapperLock)
                            {
                                started = System.currentTimeMillis();
                                a.a(QueueInputContext.getIndex(context), QueueInputContext.getOffset(context), QueueInputContext.getCryptoInfo(context), QueueInputContext.getPresentationTime(context), QueueInputContext.getFlags(context));
                                stopped = System.currentTimeMillis();
                            }
                        else
                        {
                            started = System.currentTimeMillis();
                            a.a(QueueInputContext.getIndex(context), QueueInputContext.getOffset(context), QueueInputContext.getCryptoInfo(context), QueueInputContext.getPresentationTime(context), QueueInputContext.getFlags(context));
                            stopped = System.currentTimeMillis();
                        }
                        MediaLog.debugSecureInputTime(started, stopped);
                    }
                    else if (wrapperLock != null)
                            synchronized (wrapperLock)
                            {
                                a.a(QueueInputContext.getIndex(context), QueueInputContext.getOffset(context), QueueInputContext.getSize(context), QueueInputContext.getPresentationTime(context), QueueInputContext.getFlags(context));
                            }
                        else
                            a.a(QueueInputContext.getIndex(context), QueueInputContext.getOffset(context), QueueInputContext.getSize(context), QueueInputContext.getPresentationTime(context), QueueInputContext.getFlags(context));
                    synchronized (lock)
                    {
                        context.state = ThreadedMediaCodec.CodecContext.State.DONE;
                        // Promotes the head of the pending list into the shared context and posts
                        // message 1, so it runs on a later pass. Its CryptoInfo was already copied
                        // when it was queued.
                        if (!QueueInputContext.getPending(context).isEmpty())
                        {
                            ThreadedMediaCodec.QueueInputContext pendingInputCtx = (ThreadedMediaCodec.QueueInputContext)QueueInputContext.getPending(context).pop();
                            context.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                            QueueInputContext.setIndex(context, QueueInputContext.getIndex(pendingInputCtx));
                            QueueInputContext.setOffset(context, QueueInputContext.getOffset(pendingInputCtx));
                            QueueInputContext.setSize(context, QueueInputContext.getSize(pendingInputCtx));
                            QueueInputContext.setCryptoInfo(context, QueueInputContext.getCryptoInfo(pendingInputCtx));
                            QueueInputContext.setPresentationTime(context, QueueInputContext.getPresentationTime(pendingInputCtx));
                            QueueInputContext.setFlags(context, QueueInputContext.getFlags(pendingInputCtx));
                            QueueInputContext.setSecure(context, QueueInputContext.isSecure(pendingInputCtx));
                            sendEmptyMessage(1);
                        }
                        lock.notifyAll();
                    }
                } catch (Exception e)
                {
                    completeWithError(context, e);
                }
            }
            if (dequeueOutputState.state == ThreadedMediaCodec.CodecContext.State.QUEUED)
            {
                ThreadedMediaCodec.DequeueOutputContext context1 = dequeueOutputState;
                try
                {
                    synchronized (lock)
                    {
                        context1.state = ThreadedMediaCodec.CodecContext.State.PROCESSING;
                    }
                    if (wrapperLock != null)
                        synchronized (wrapperLock)
                        {
                            DequeueOutputContext.setOutputIndex(context1, a.a(DequeueOutputContext.getBufferInfo(context1), DequeueOutputContext.getTimeoutUs(context1)));
                        }
                    else
                        DequeueOutputContext.setOutputIndex(context1, a.a(DequeueOutputContext.getBufferInfo(context1), DequeueOutputContext.getTimeoutUs(context1)));
                    synchronized (lock)
                    {
                        context1.state = ThreadedMediaCodec.CodecContext.State.DONE;
                        lock.notifyAll();
                    }
                } catch (Exception e)
                {
                    completeWithError(context1, e);
                }
            }
            if (releaseState.state == ThreadedMediaCodec.CodecContext.State.QUEUED)
            {
                boolean useTimestamp;
                ThreadedMediaCodec.ReleaseContext context4 = releaseState;
                try
                {
                    synchronized (lock)
                    {
                        context4.state = ThreadedMediaCodec.CodecContext.State.PROCESSING;
                        // The useTimestamp value read here decides between the timestamp release
                        // and the render-flag release below.
                        useTimestamp = ReleaseContext.isUseTimestamp(context4);
                    }
                    if (useTimestamp)
                    {
                        if (wrapperLock != null)
                            synchronized (wrapperLock)
                            {
                                a.a(ReleaseContext.getIndex(context4), ReleaseContext.getRenderTimestamp(context4));
                            }
                        else
                            a.a(ReleaseContext.getIndex(context4), ReleaseContext.getRenderTimestamp(context4));

                    } else if (wrapperLock != null)
                            synchronized (wrapperLock)
                            {
                                a.a(ReleaseContext.getIndex(context4), ReleaseContext.isRenderFlag(context4));
                            }
                        else
                            a.a(ReleaseContext.getIndex(context4), ReleaseContext.isRenderFlag(context4));
                    synchronized (lock)
                    {
                        context4.state = ThreadedMediaCodec.CodecContext.State.DONE;
                        // Pending releases are promoted the same way as pending inputs. All four
                        // fields are copied, so the next pass runs whichever overload the entry
                        // was created for.
                        if (!ReleaseContext.getPending(context4).isEmpty())
                        {
                            ThreadedMediaCodec.ReleaseContext context5 = (ThreadedMediaCodec.ReleaseContext)ReleaseContext.getPending(context4).pop();
                            context4.state = ThreadedMediaCodec.CodecContext.State.QUEUED;
                            ReleaseContext.setUseTimestamp(context4, ReleaseContext.isUseTimestamp(context5));
                            ReleaseContext.setIndex(context4, ReleaseContext.getIndex(context5));
                            ReleaseContext.setRenderFlag(context4, ReleaseContext.isRenderFlag(context5));
                            ReleaseContext.setRenderTimestamp(context4, ReleaseContext.getRenderTimestamp(context5));
                            sendEmptyMessage(1);
                        }
                        lock.notifyAll();
                    }
                } catch (Exception e)
                {
                    completeWithError(context4, e);
                }
            }
        }

    }

    /**
     * Static helpers that give enqueueInput its own CryptoInfo built on fresh arrays.
     */
    public static abstract class CryptoInfoCopier
    {

        /**
         * Returns a new array as long as source, with only the first min(length, limit) elements
         * copied and the rest left zero; null gives null. Example: 6 elements with limit 4 gives 6
         * elements whose last two are 0. A negative limit makes arraycopy throw.
         */
        public static byte[] copyBytesPrefix(byte[] source, int limit)
        {
            if (source == null)
                return null;
            byte[] dest = new byte[source.length];
            System.arraycopy(source, 0, dest, 0, Math.min(source.length, limit));
            return dest;
        }
        /**
         * Makes a full copy by using the whole length as the limit. For null the limit is 0, and
         * copyBytesPrefix returns null.
         */
        public static byte[] copyBytes(byte[] source)
        {
            int length = source != null ? source.length : 0;
            return copyBytesPrefix(source, length);
        }
        /**
         * Follows the same rule as copyBytesPrefix for int arrays. copyCryptoInfo passes
         * numSubSamples as the limit, so entries beyond that count come back as 0.
         */
        public static int[] copyIntsPrefix(int[] source, int limit)
        {
            if (source == null)
                return null;
            int[] dest = new int[source.length];
            System.arraycopy(source, 0, dest, 0, Math.min(source.length, limit));
            return dest;
        }
        /**
         * Builds a fresh CryptoInfo through set(), with key and iv copied whole. set() clears the
         * encryption pattern, so the source's pattern is copied after it; the framework reads a
         * pattern back only from API 31. Null gives null, which the clear-input path relies on,
         * since enqueueInput passes a null info there.
         */
        public static MediaCodec.CryptoInfo copyCryptoInfo(MediaCodec.CryptoInfo source)
        {
            if (source == null)
                return null;
            MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
            cryptoInfo.set(source.numSubSamples, copyIntsPrefix(source.numBytesOfClearData, source.numSubSamples), copyIntsPrefix(source.numBytesOfEncryptedData, source.numSubSamples), copyBytes(source.key), copyBytes(source.iv), source.mode);
            if (com.google.android.exoplayer2.util.Util.SDK_INT >= 31)
                cryptoInfo.setPattern(source.getPattern());
            return cryptoInfo;
        }

    }

    /**
     * Holds one output release: the index, plus either a render flag or a render timestamp, chosen
     * by useTimestamp. Only the shared instance in releaseState uses its pending list, which holds
     * the further releases waiting their turn.
     */
    public static class ReleaseContext extends com.google.android.exoplayer2.mediacodec.ThreadedMediaCodec.CodecContext
    {

        private boolean renderFlag;
        private long renderTimestamp;
        private int index;
        private boolean useTimestamp;
        private final LinkedList pending = new LinkedList();

        public static int getIndex(ThreadedMediaCodec.ReleaseContext state)
        {
            return state.index;
        }
        public static boolean isUseTimestamp(ThreadedMediaCodec.ReleaseContext state)
        {
            return state.useTimestamp;
        }

        /**
         * Like the other context setters, this returns the value it stores, and every caller
         * ignores the return value.
         */
        public static int setIndex(ThreadedMediaCodec.ReleaseContext state, int index)
        {
            state.index = index;
            return index;
        }
        public static boolean setRenderFlag(ThreadedMediaCodec.ReleaseContext state, boolean renderFlag)
        {
            state.renderFlag = renderFlag;
            return renderFlag;
        }
        public static boolean setUseTimestamp(ThreadedMediaCodec.ReleaseContext state, boolean useTimestamp)
        {
            state.useTimestamp = useTimestamp;
            return useTimestamp;
        }
        public static long setRenderTimestamp(ThreadedMediaCodec.ReleaseContext state, long renderTimestamp)
        {
            state.renderTimestamp = renderTimestamp;
            return renderTimestamp;
        }

        public static boolean isRenderFlag(ThreadedMediaCodec.ReleaseContext state)
        {
            return state.renderFlag;
        }
        public static LinkedList getPending(ThreadedMediaCodec.ReleaseContext state)
        {
            return state.pending;
        }
        public static long getRenderTimestamp(ThreadedMediaCodec.ReleaseContext state)
        {
            return state.renderTimestamp;
        }

        private ReleaseContext()
        {
        }
    }

    /**
     * Carries one output dequeue: the caller's BufferInfo and timeout go in, and the worker's
     * index comes out. It has no pending list because a request starts only from READY.
     */
    public static class DequeueOutputContext extends ThreadedMediaCodec.CodecContext
    {

        private long timeoutUs;
        private int outputIndex;
        private MediaCodec.BufferInfo bufferInfo;

        public static MediaCodec.BufferInfo getBufferInfo(DequeueOutputContext state)
        {
            return state.bufferInfo;
        }
        public static MediaCodec.BufferInfo setBufferInfo(DequeueOutputContext state, MediaCodec.BufferInfo bufferInfo)
        {
            state.bufferInfo = bufferInfo;
            return bufferInfo;
        }
        public static long setTimeoutUs(DequeueOutputContext state, long timeoutUs)
        {
            state.timeoutUs = timeoutUs;
            return timeoutUs;
        }
        public static int setOutputIndex(DequeueOutputContext state, int outputIndex)
        {
            state.outputIndex = outputIndex;
            return outputIndex;
        }
        public static long getTimeoutUs(DequeueOutputContext state)
        {
            return state.timeoutUs;
        }
        public static int getOutputIndex(DequeueOutputContext state)
        {
            return state.outputIndex;
        }
        private DequeueOutputContext()
        {
        }
    }



    /**
     * Carries one input buffer. size is used only when secure is false and cryptoInfo only when it
     * is true. enqueueInput stores 0 or null for whichever one is unused.
     */
    public static class QueueInputContext extends ThreadedMediaCodec.CodecContext
    {

        private int index;
        private int offset;
        private int size;
        private int flags;
        private long presentationTime;
        private boolean secure;
        private MediaCodec.CryptoInfo cryptoInfo;
        /**
         * Entries are other QueueInputContext objects, and processQueued casts each one back when
         * it pops it.
         */
        private final LinkedList pending = new LinkedList();

        public static int getSize(QueueInputContext state)
        {
            return state.size;
        }
        public static MediaCodec.CryptoInfo getCryptoInfo(QueueInputContext state)
        {
            return state.cryptoInfo;
        }
        public static long getPresentationTime(QueueInputContext state)
        {
            return state.presentationTime;
        }
        public static int getFlags(QueueInputContext state)
        {
            return state.flags;
        }

        public static int setSize(QueueInputContext state, int size)
        {
            state.size = size;
            return size;
        }
        public static int setFlags(QueueInputContext state, int flags)
        {
            state.flags = flags;
            return flags;
        }
        public static int setIndex(QueueInputContext state, int index)
        {
            state.index = index;
            return index;
        }
        public static int setOffset(QueueInputContext state, int offset)
        {
            state.offset = offset;
            return offset;
        }
        public static MediaCodec.CryptoInfo setCryptoInfo(QueueInputContext state, MediaCodec.CryptoInfo cryptoInfo)
        {
            state.cryptoInfo = cryptoInfo;
            return cryptoInfo;
        }
        public static long setPresentationTime(QueueInputContext state, long presentationTime)
        {
            state.presentationTime = presentationTime;
            return presentationTime;
        }
        public static boolean setSecure(QueueInputContext state, boolean secure)
        {
            state.secure = secure;
            return secure;
        }

        public static boolean isSecure(QueueInputContext state)
        {
            return state.secure;
        }
        public static LinkedList getPending(QueueInputContext state)
        {
            return state.pending;
        }
        public static int getIndex(QueueInputContext state)
        {
            return state.index;
        }
        public static int getOffset(QueueInputContext state)
        {
            return state.offset;
        }

        private QueueInputContext()
        {
        }

    }

    /**
     * Carries the timeout in and the worker's buffer index out for one input dequeue.
     */
    public static class DequeueInputContext extends ThreadedMediaCodec.CodecContext
    {

        private int index;
        private long timeoutUs;

        public static long getTimeoutUs(DequeueInputContext state)
        {
            return state.timeoutUs;
        }
        public static long setTimeoutUs(DequeueInputContext state, long timeoutUs)
        {
            state.timeoutUs = timeoutUs;
            return timeoutUs;
        }
        public static int setIndex(DequeueInputContext state, int index)
        {
            state.index = index;
            return index;
        }
        public static int getIndex(DequeueInputContext state)
        {
            return state.index;
        }

        private DequeueInputContext()
        {
        }
    }

    /**
     * Holds the state shared by one call kind. READY means idle, QUEUED means set by a caller and
     * waiting for the worker, PROCESSING means the worker's call is running, and DONE means a
     * result is ready. On failure the worker sets error and puts the state back to READY.
     */
    public abstract static class CodecContext
    {
        public enum State {READY, QUEUED, PROCESSING, DONE};
        public State state;
        public Exception error;
        private CodecContext()
        {
            state =State.READY;
        }
    }
    /**
     * sendAndWait attaches this as message.obj. The worker writes completed and the waiting caller
     * reads it, both while holding lock.
     */
    public static class SyncMessage
    {
        boolean waitRequested;
        boolean completed;
    }

    /**
     * These static accessors expose an instance's two locks and four contexts. Code touching the
     * contexts through them should hold the object from getLock, as the methods above do.
     */
    public static Object getWrapperLock(ThreadedMediaCodec wrapper)
    {
        return wrapper.wrapperLock;
    }
    public static Object getLock(ThreadedMediaCodec wrapper)
    {
        return wrapper.lock;
    }
    public static DequeueInputContext getDequeueInputState(ThreadedMediaCodec wrapper)
    {
        return wrapper.dequeueInputState;
    }

    public static QueueInputContext getQueueInputState(ThreadedMediaCodec wrapper)
    {
        return wrapper.queueInputState;
    }

    public static DequeueOutputContext getDequeueOutputState(ThreadedMediaCodec wrapper)
    {
        return wrapper.dequeueOutputState;
    }
    public static ReleaseContext getReleaseState(ThreadedMediaCodec wrapper)
    {
        return wrapper.releaseState;
    }
}
