/*
 * Bridges a Java viewer API to a native layout and rendering engine that is held as an opaque
 * byte-array context. On the outbound side, setters encode an opcode and its operands into a
 * growable direct command buffer, and each write is retried in full after the buffer doubles.
 * Queued commands reach native code only when submitCommands passes the bytes to
 * nativeLoadBytecode and swaps in a pooled buffer. On the inbound side, native code calls the
 * JniCallback methods: onHandleMessages walks a byte stream through a 21-slot table of message
 * handlers, onUpdateStates copies a snapshot of counters, flags and three page slots into the
 * fields the getters return, and other callbacks fan out to listener sets. Integer ids from IdMap
 * link item keys, callbacks and bitmap receivers to later replies, and destroy makes most core
 * methods throw.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.SelectionState;
import unnamed.HighlightType;
import unnamed.TaskListener;
import unnamed.FocusTarget;
import unnamed.ViewerErrorListener;
import unnamed.HandleType;
import unnamed.PageState;
import unnamed.PlayerEvents;
import unnamed.IndexBuffer2;
import unnamed.LoadState;
import unnamed.IntCallback;
import unnamed.ReusableInputBuffer;
import unnamed.Listener;
import unnamed.SearchListener;
import unnamed.LoadListener;
import unnamed.PageCountCache;
import unnamed.SelectionPoint;
import unnamed.PageCountListener;
import unnamed.HighlightStyle;
import unnamed.SelectionRange;
import unnamed.Orientation;
import unnamed.PageSize;
import unnamed.ItemKey;
import unnamed.Marker2;
import unnamed.ArgbColor;
import unnamed.GenericFontFamily;
import unnamed.TraceLogger;
import unnamed.PageDisplayMode;
import unnamed.FontFamily;
import unnamed.LayoutDirection;
import unnamed.PrimitiveMode;
import unnamed.VertexBuffer2;
import unnamed.ErrorSink;
import unnamed.Renderer;
import unnamed.PageSpread;
import unnamed.JniCallback;
import unnamed.FilterType;
import unnamed.Quad;
import unnamed.PageOrientation;
import unnamed.RenderListener;
import unnamed.SearchOptions;

/**
 * Many public methods call ensureNotDestroyed first and throw IllegalStateException after destroy.
 * endFrame, endCommandBatch, detachDisplay, runWithBuffer and submitCommands return quietly
 * instead.
 */
class ViewerCore
{
    /**
     * Entry type of messageHandlers; the implementations are the handle* methods of this class and
     * the static accept and reject handlers.
     */
    public interface MessageHandler
    {
        /**
         * Called after the opcode byte has been read; returning true makes onHandleMessages read
         * the next opcode from the same stream, so a handler has to consume exactly its own
         * operands.
         */
        boolean handleMessage(DataInput stream) throws IOException;
    }

    /**
     * Handed to the native context in the constructor so that it can pull the page-count caches
     * set through setPageCountsCache.
     */
    public static class StoredPageCountsCacheProvider
    {
        /**
         * Null means nothing is stored; fetchStoredPageCountCaches then returns null rather than a
         * buffer.
         */
        public PageCountCache []caches;

        @Nullable
        @JniCallback
        public ByteBuffer fetchStoredPageCountCaches()
        {
            if (caches == null) {
                return null;
            }

            // Starts at 5 << 10 = 5120 bytes and doubles after each overflow, so a payload of
            // 12000 bytes fails at 5120 and 10240 and fits at 20480. Each retry rebuilds the whole
            // payload into a new buffer.
            int size = 5 << 10;
            for (;;)
            {
                try {
                    ByteBuffer buffer = ByteBuffer.allocateDirect(size);
                    // Layout is the cache count as an int, then each cache as written by
                    // writeCaches; the buffer comes back with its position just past the last
                    // byte.
                    buffer.putInt(caches.length);
                    writeCaches(buffer, caches);
                    return buffer;
                }
                catch (BufferOverflowException e) {
                    size *= 2;
                }
            }
        }

        /**
         * Fields carry no tags, so any reader must follow this exact order: enums as int ordinals,
         * booleans as one byte (1 or 0), floats as four bytes, strings through
         * putStringWithLength, and page counts as a length followed by that many ints.
         */
        public final void writeCaches(@NonNull ByteBuffer buffer, PageCountCache []caches)
        {
            for (PageCountCache cache : caches) {
                buffer.putInt(cache.getItemIndex());
                buffer.putInt(cache.getDisplayMode().ordinal());
                buffer.putInt(cache.getWidth());
                buffer.putInt(cache.getHeight());
                buffer.putInt(cache.getFontSize());
                buffer.putInt(cache.getOrientation().ordinal());
                buffer.put(cache.isVertical() ? (byte) 1 : 0);
                buffer.putInt(cache.getPageOrientation().ordinal());
                buffer.putInt(cache.getLineSpacing());
                buffer.putInt(cache.getFontFamily().ordinal());
                buffer.putFloat(cache.getLineHeight());
                buffer.putFloat(cache.getLetterSpacing());
                buffer.put(cache.isSpread() ? (byte) 1 : 0);
                buffer.putInt(cache.getMarginLeft());
                buffer.putInt(cache.getMarginTop());
                buffer.putInt(cache.getMarginRight());
                buffer.putInt(cache.getMarginBottom());
                // A null language or font name is written as a length of 0 with no bytes after it.
                putStringWithLength(buffer, cache.getLanguage());
                putStringWithLength(buffer, cache.getFontName());
                buffer.putInt(cache.getPageCounts().length);
                for (int i : cache.getPageCounts()) {
                    buffer.putInt(i);
                }
            }
        }
    }

    /**
     * Keeps callbacks keyed by request id and settles them when handleCallbackInvoke (message 14)
     * passes a result code.
     */
    public class PendingCallbacks
    {
        public final SparseArray<IntCallback> callbacks = new SparseArray<>();
        public int requestCount = 0;

        /**
         * Result -1 leaves the callback registered for a later reply. Result -2 removes it and
         * reports -1 without acknowledging. Any other value removes it, schedules an
         * acknowledgement for the id and passes the value on. Unknown ids are ignored.
         */
        public final void handleResult(int id, int handled)
        {
            if (handled == -1) {
                return;
            }

            IntCallback callback = callbacks.get(id);
            if (callback == null) {
                return;
            }
            callbacks.remove(id);
            if (handled == -2) {
                callback.accept(-1);
                return;
            }

            // The acknowledgement is posted instead of written here, so it is encoded and
            // submitted later on the main thread through runWithBuffer; callback.accept therefore
            // runs before the acknowledgement is queued.
            postAck(id);
            callback.accept(handled);
        }

        public final void writeAck(int id)
        {
            // Has no overflow handling of its own; postAck runs it inside runWithBuffer, which
            // grows the buffer and reruns it. Layout is opcode 28 followed by the int id.
            commandBuffer.put((byte) 28);
            commandBuffer.putInt(id);
        }

        public final void postAck(final int id)
        {
            postToMain(() -> writeAck(id));
        }
    }

    /**
     * Hands out increasing int ids for objects so they can cross into native code as plain numbers
     * and be claimed back once through take.
     */
    public static class IdMap
    {
        public final SparseArray<Object> entries = new SparseArray<>();
        /**
         * Next id to hand out. Ids are never reused, and past Integer.MAX_VALUE the increment
         * wraps to negative values.
         */
        public int nextId;

        public IdMap() {
            nextId = 0;
        }

        public IdMap(int initialId) {
            nextId = initialId;
        }

        /**
         * Removes and returns the entry. An id that was never registered, or was already taken,
         * throws IllegalArgumentException, so each id can be claimed only once.
         */
        public Object take(int id) {
            if (entries.indexOfKey(id) < 0) {
                throw new IllegalArgumentException();
            }
            Object entry = entries.get(id);
            entries.remove(id);
            return entry;
        }

        /**
         * Synchronized, so two threads registering at the same time cannot receive the same id.
         */
        public synchronized int register(Object entry) {
            entries.put(nextId, entry);
            return nextId++;
        }
    }

    /**
     * Adapter whose values openContainer passes to native code; a missing provider turns both
     * values into -1.
     */
    public class PageProviderRelay implements DisplayablePageProvider
    {
        @Override
        public int getDisplayableLimitPage()
        {
            if (pageProvider == null) {
                return -1;
            }

            // Negative limits from the provider collapse to -1 (for example, -5 becomes -1), while
            // 0 and above pass through.
            int limitPage = pageProvider.getDisplayableLimitPage();
            return (limitPage >= 0) ? limitPage : -1;
        }

        @Override
        public int getFallbackPage()
        {
            if (pageProvider == null) {
                return -1;
            }

            // Unlike the limit, a negative fallback from a provider is rejected, and the exception
            // aborts openContainer before the native call.
            int fallbackPage = pageProvider.getFallbackPage();
            if (fallbackPage < 0) {
                throw new RuntimeException("invalid fallback page.");
            }
            return fallbackPage;
        }
    }

    /**
     * Wraps the user's NavErrorHandler: each callback returns the user's answer, or false when no
     * handler is set. Pending errors are cleared by handleReset and reported by
     * handleDirectionChanged.
     */
    public class NavErrorRelay implements NavErrorHandler
    {
        /**
         * Set by any handled problem, so several problems in one document still produce a single
         * EPUB_BROKEN_NAV report.
         */
        public boolean hasPending = false;

        @Override
        public boolean onTreatSpanWithAAsLink()
        {
            // This is the one nav callback that leaves hasPending untouched, so a true answer here
            // never leads to an error report.
            return (navErrorHandler != null) && navErrorHandler.onTreatSpanWithAAsLink();
        }

        @Override
        public boolean onTocNotFound()
        {
            // The && short-circuits, so with no handler set the result is false and nothing is
            // recorded.
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onTocNotFound());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onUnexpectedXhtmlNamespace()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onUnexpectedXhtmlNamespace());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onUnrecognizedChildElement()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onUnrecognizedChildElement());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onNamelessItemExists()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onNamelessItemExists());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onSpanElementWithoutSublistExists()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onSpanElementWithoutSublistExists());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onAElementWithoutHrefExists()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onAElementWithoutHrefExists());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onNoListAfterHeading()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onNoListAfterHeading());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onEmptyItemExists()
        {
            boolean handled = ((navErrorHandler != null) && navErrorHandler.onEmptyItemExists());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        /**
         * Clears the flag before notifying, so each batch of problems is reported once; every
         * error listener receives its own ViewerError instance.
         */
        public final void dispatchPending()
        {
            if (!hasPending) {
                return;
            }

            clearPending();
            for (ViewerErrorListener listener : errorListeners) {
                listener.onViewerError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_NAV));
            }
        }

        public final void clearPending()
        {
            hasPending = false;
        }
    }

    /**
     * Same relay pattern as NavErrorRelay but for OPF problems, reported as EPUB_BROKEN_OPF; each
     * of its seven callbacks marks a pending error when the user's handler returns true.
     */
    public class OpfErrorRelay implements OpfErrorHandler
    {
        public boolean hasPending = false;

        @Override
        public boolean onInvalidMetadataViewportValue()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onInvalidMetadataViewportValue());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onItemMediaTypeNotSpecified()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onItemMediaTypeNotSpecified());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onItemResourceNotFound()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onItemResourceNotFound());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onItemrefToNonExistentItem()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onItemrefToNonExistentItem());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onUniqueIdentifierNotFound()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onUniqueIdentifierNotFound());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onUniqueIdentifierNotSpecified()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onUniqueIdentifierNotSpecified());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        @Override
        public boolean onUnknownGlobalDirection()
        {
            boolean handled = ((opfErrorHandler != null) && opfErrorHandler.onUnknownGlobalDirection());
            if (handled) {
                hasPending = true;
            }
            return handled;
        }

        /**
         * Called from handleDirectionChanged. A reset message clears the flag first through
         * clearPending, so problems recorded before a reset are dropped without a report.
         */
        public final void dispatchPending()
        {
            if (!hasPending) {
                return;
            }

            clearPending();
            for (ViewerErrorListener listener : errorListeners) {
                listener.onViewerError(new ViewerError(ViewerError.ErrorType.EPUB_BROKEN_OPF));
            }
        }

        public final void clearPending()
        {
            hasPending = false;
        }
    }

    /**
     * Queried by native code once registered through setViewerClient; either method may return
     * null.
     */
    @JniCallback
    public interface ViewerClient
    {
        @Nullable
        InputStream getDefaultVideoPosterStream();

        @Nullable
        String getDefaultVideoPosterMimeType();
    }

    /**
     * Owns one native compositor. The handle becomes null once destroy has run, and the other
     * methods check it through ensureValid.
     */
    public class CompositorHandle implements Compositor
    {
        public byte[] handle;

        public CompositorHandle(boolean withAlpha)
        {
            // The native compositor is created eagerly; createCompositorHandle checks for the main
            // thread before this constructor runs.
            handle = nativeCreateCompositor(nativeContext, withAlpha);
        }

        @Override
        public void setCompositorListener(CompositorListener listener)
        {
            ensureValid();
            nativeSetCompositorListener(nativeContext, handle, listener);
        }

        @Override
        public void setMaxTileSize(int spreadIndex)
        {
            ensureValid();
            // Only indices 0, 1 and 2 are accepted, the same range as the three page slots.
            if ((spreadIndex < 0) || (3 <= spreadIndex)) {
                throw new IllegalArgumentException();
            }
            nativeAttachSpreadToCompositor(nativeContext, handle, spreadIndex);
        }

        @Override
        public void start()
        {
            ensureValid();
            nativeBindCompositorAsTexture(nativeContext, handle);
        }

        @Override
        public void destroy()
        {
            // Requires a live context and the main thread but not a live handle, so a second
            // destroy finds handle null and does nothing.
            ensureNotDestroyed();
            ensureMainThreadCheck();

            if (handle != null) {
                nativeDestroyCompositor(handle);
                handle = null;
            }
        }

        /**
         * Checks that the context is alive, then the thread, then the handle; the first failed
         * check throws IllegalStateException.
         */
        public final void ensureValid()
        {
            ensureNotDestroyed();
            ensureMainThreadCheck();
            if (handle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Drawing API handed to RenderListener. Its calls append opcodes to the shared command buffer,
     * and only the instance currently stored in renderCommands may issue them.
     */
    public class RenderCommands implements Renderer
    {
        /**
         * Column-major 4x4 model matrix in the form used by android.opengl.Matrix; scale and
         * translate multiply it in place, and drawImage sends its current value.
         */
        public final float[] matrix = new float[16];

        public RenderCommands()
        {
            // Starts from the identity because save resets the matrix.
            save();
        }

        @Override
        public void scale(float sx, float sy, float sz)
        {
            // Post-multiplies, so scale(2, 2, 1) followed by translate(10, 0, 0) first moves a
            // vertex at x = 0 to 10 and then scales it to 20.
            Matrix.scaleM(matrix, 0, sx, sy, sz);
        }

        @Override
        public void translate(float dx, float dy, float z)
        {
            Matrix.translateM(matrix, 0, dx, dy, z);
        }

        @Override
        public void save()
        {
            // Keeps no copy of the previous matrix: it becomes the identity, and earlier scale or
            // translate calls are discarded.
            Matrix.setIdentityM(matrix, 0);
        }

        @Override
        public void clear2()
        {
            // Queued as opcode 6 without a submit; it reaches native code with the next drawImage
            // or any other submit.
            ensureCurrent();
            int position = commandBuffer.position();
            for (;;)
            {
                try {
                    commandBuffer.put((byte) 6);
                    return;
                }
                catch (BufferOverflowException e) {
                    reallocateCommandBuffer(position);
                }
            }
        }

        @Override
        public void drawImage(PrimitiveMode mode, int offset, int count)
        {
            ensureCurrent();
            // The matrix is written before the draw so native code receives the transform first.
            // The position is captured afterwards, so an overflow retry keeps the matrix and
            // rewrites only the 10-byte draw command.
            writeMatrix();
            int position = commandBuffer.position();
            for (;;)
            {
                try {
                    commandBuffer.put((byte) 4);
                    commandBuffer.put((byte) mode.ordinal());
                    commandBuffer.putInt(offset);
                    commandBuffer.putInt(count);
                }
                catch (BufferOverflowException e) {
                    reallocateCommandBuffer(position);
                    continue;
                }
                // Each draw submits the whole buffer, including every state command queued since
                // the last submit.
                submitCommands();
                return;
            }
        }

        @Override
        public void setCullMode(int mode)
        {
            ensureCurrent();
            // Uses writeCommand's six-byte form: the prefix 1, the sub-code, then the int value.
            writeCommand((byte) 11, mode);
        }

        @Override
        public void setBlendMode(int mode)
        {
            ensureCurrent();
            writeCommand((byte) 10, mode);
        }

        @Override
        public void setPaint(FilterType filter)
        {
            ensureCurrent();
            writeCommand((byte) 8, filter.ordinal());
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            ensureCurrent();
            // The boolean is widened to int 1 or 0 for writeCommand.
            writeCommand((byte) 12, enabled ? 1 : 0);
        }

        @Override
        public VertexBuffer2 createTexture(int vertexCount)
        {
            ensureCurrent();
            // Allocates a native vertex array together with its direct staging buffer.
            return new VertexArray(vertexCount);
        }

        @Override
        public IndexBuffer2 createBuffer(int indexCount)
        {
            ensureCurrent();
            return new IndexArray(indexCount);
        }

        /**
         * Rejects calls after destroy, calls off the main thread, and calls on an instance that
         * handleRendererCreated has replaced or detachDisplay has cleared.
         */
        public final void ensureCurrent()
        {
            ensureNotDestroyed();
            ensureMainThreadCheck();
            if (this != renderCommands) {
                throw new IllegalStateException();
            }
        }

        /**
         * Writes opcode 5 and the 16 matrix floats, 65 bytes in all, retrying after growth; it
         * does not submit.
         */
        public final void writeMatrix()
        {
            ensureCurrent();
            int position = commandBuffer.position();
            for (;;) {
                try {
                    commandBuffer.put((byte) 5);
                    for (int i = 0; i < 16; ++i) {
                        commandBuffer.putFloat(matrix[i]);
                    }
                    return;
                }
                catch (BufferOverflowException e) {
                    reallocateCommandBuffer(position);
                }
            }
        }
    }

    /**
     * Native index array plus a Java staging buffer of 16-bit indices; put marks it dirty, and
     * upload sends the buffer only when something changed.
     */
    public class IndexArray implements IndexBuffer2
    {
        /**
         * Null after destroy; ensureValid then throws for the other calls.
         */
        public byte[] nativeHandle;
        public final ByteBuffer buffer;
        public boolean dirty;
        public final int capacity;

        public IndexArray(int indexCount)
        {
            if (indexCount < 0) {
                throw new IllegalArgumentException();
            }
            ensureNotDestroyed();
            ensureMainThreadCheck();

            nativeHandle = nativeCreateIndexArray(nativeContext, indexCount);
            // Two bytes per index in native byte order, so 1000 indices take 2000 bytes.
            buffer = ByteBuffer.allocateDirect(indexCount * (Short.SIZE / Byte.SIZE)).order(ByteOrder.nativeOrder());
            // Starts dirty, so the first upload sends the zero-filled buffer even if put was never
            // called.
            dirty = true;
            capacity = indexCount;
        }

        @Override
        public void destroy()
        {
            ensureMainThreadCheck();
            // Returns quietly if the core or this array has already been destroyed, so repeated
            // destroy calls do nothing.
            if ((nativeContext == null) || (nativeHandle == null)) {
                return;
            }

            nativeDestroyIndexArray(nativeHandle);
            nativeHandle = null;
        }

        @Override
        public int capacity()
        {
            ensureValid();
            return capacity;
        }

        @Override
        public void put(int i, int index)
        {
            if ((i < 0) || (capacity <= i)) {
                throw new IllegalArgumentException();
            }
            // Accepts 0 to 65535. The short cast keeps the same 16 bits, so 40000 is stored as
            // -25536 and reads back as 40000 when treated as unsigned.
            if ((index < 0) || (0xFFFF < index)) {
                throw new IllegalArgumentException("Index must be 16-bit unsigned integer.");
            }

            ensureValid();
            // The absolute put at byte offset i * 2 leaves the buffer position unchanged.
            buffer.putShort(i * (Short.SIZE / Byte.SIZE), (short) index);
            dirty = true;
        }

        @Override
        public void upload()
        {
            ensureValid();
            ensureMainThreadCheck();

            // Skips the native copy when nothing has been written since the last upload.
            if (dirty) {
                nativeUpdateIndexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        @Override
        public void bind()
        {
            ensureValid();
            ensureMainThreadCheck();
            nativeBindIndexArray(nativeContext, nativeHandle);
        }

        public final void ensureValid()
        {
            ensureNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }
    }

    /**
     * Native vertex array with an interleaved staging buffer: seek selects a vertex, and the put
     * methods fill its position, texture coordinate and color fields.
     */
    public class VertexArray implements VertexBuffer2
    {
        public byte[] nativeHandle;
        public final ByteBuffer buffer;
        public boolean dirty;
        public final int capacity;
        /**
         * Index of the vertex being written; it stays -1 until the first seek, and ensureCursor
         * rejects writes before then.
         */
        public int cursor;

        public VertexArray(int vertexCount)
        {
            if (vertexCount < 0) {
                throw new IllegalArgumentException();
            }
            ensureNotDestroyed();
            ensureMainThreadCheck();

            nativeHandle = nativeCreateVertexArray(nativeContext, vertexCount);
            // 24 bytes per vertex: position (3 floats), texture coordinate (2 floats), color (4 bytes)
            buffer = ByteBuffer.allocateDirect(vertexCount * 24).order(ByteOrder.nativeOrder());
            dirty = true;
            capacity = vertexCount;
            cursor = -1;
        }

        @Override
        public void destroy()
        {
            ensureMainThreadCheck();
            if ((nativeContext == null) || (nativeHandle == null)) {
                return;
            }

            nativeDestroyVertexArray(nativeHandle);
            nativeHandle = null;
        }

        @Override
        public void seek(int index)
        {
            ensureValid();
            // Valid vertices are 0 to capacity - 1, so with a capacity of 4, seek(4) throws.
            if ((index < 0) || (capacity <= index)) {
                throw new IllegalArgumentException();
            }

            cursor = index;
        }

        @Override
        public void putPosition(float x, float y, float z)
        {
            ensureValid();
            ensureCursor();
            // Vertex 3 starts at byte 72: its position fills 72..83, its texture coordinate 84..91
            // and its color 92..95.
            buffer.position((cursor * 24));
            buffer.putFloat(x).putFloat(y).putFloat(z);
            dirty = true;
        }

        @Override
        public void putTexCoord(float u, float v)
        {
            ensureValid();
            ensureCursor();
            buffer.position((cursor * 24) + 12);
            buffer.putFloat(u).putFloat(v);
            dirty = true;
        }

        @Override
        public void putColor(int color)
        {
            ensureValid();
            ensureCursor();
            buffer.position((cursor * 24) + 20);
            // The input is ARGB but the bytes go out as red, green, blue, alpha, so 0x80FF0000 is
            // written as FF 00 00 80.
            buffer
                    .put((byte) ((color >> 16) & 0xFF))
                    .put((byte) ((color >> 8) & 0xFF))
                    .put((byte) (color & 0xFF))
                    .put((byte) ((color >> 24) & 0xFF));
            dirty = true;
        }

        @Override
        public void upload()
        {
            ensureValid();
            // As in IndexArray, unchanged data is not sent again.
            if (dirty) {
                nativeUpdateVertexArray(nativeContext, nativeHandle, buffer);
                dirty = false;
            }
        }

        @Override
        public void bind()
        {
            ensureValid();
            nativeBindVertexArray(nativeContext, nativeHandle);
        }

        public final void ensureValid()
        {
            ensureNotDestroyed();
            if (nativeHandle == null) {
                throw new IllegalStateException("destroy has been called.");
            }
        }

        public final void ensureCursor()
        {
            if (cursor < 0) {
                throw new IllegalStateException("moveTo hasn't been called.");
            }
        }
    }

    /**
     * Handler for message 0. Returning false ends the read loop in onHandleMessages, so opcode 0
     * closes a batch.
     */
    public static boolean handleReject(DataInput stream)
    {
        return false;
    }

    /**
     * Handler for message 15; it reads no operands and lets the loop continue with the next
     * opcode.
     */
    public static boolean handleAccept(DataInput stream)
    {
        return true;
    }

    /**
     * Indexed by the signed opcode byte read in onHandleMessages. registerAllHandlers fills all 21
     * slots, and a byte outside 0..20 throws ArrayIndexOutOfBoundsException.
     */
    public final MessageHandler[] messageHandlers = new MessageHandler[21];

    public final float density;
    /**
     * Opaque native handle; null means destroyed, which ensureNotDestroyed and isDestroyed test.
     */
    public byte[] nativeContext;
    /**
     * The listener sets are backed by ConcurrentHashMap, so adding or removing a listener while a
     * callback iterates does not throw ConcurrentModificationException.
     */
    public final Set<SearchListener> searchListeners = Collections.newSetFromMap(new ConcurrentHashMap<SearchListener, Boolean>());
    public final Set<LoadListener> lifecycleListeners = Collections.newSetFromMap(new ConcurrentHashMap<LoadListener, Boolean>());
    public final Set<PlayerEvents> viewerListeners = Collections.newSetFromMap(new ConcurrentHashMap<PlayerEvents, Boolean>());
    public final Set<TaskListener> taskListeners = Collections.newSetFromMap(new ConcurrentHashMap<TaskListener, Boolean>());
    public final Set<Listener> resizeListeners = Collections.newSetFromMap(new ConcurrentHashMap<Listener, Boolean>());
    public final Set<ViewerErrorListener> errorListeners = Collections.newSetFromMap(new ConcurrentHashMap<ViewerErrorListener, Boolean>());
    /**
     * Id tables: callbackReceivers pairs requestCallback with handleCallbackResult, itemKeys pairs
     * the entry setters and showPage with handleItemChanged, and bitmapReceivers is read by
     * onGenerateBitmap.
     */
    public final IdMap bitmapReceivers = new IdMap();
    public final IdMap callbackReceivers = new IdMap();
    /**
     * Item ids start at 1.
     */
    public final IdMap itemKeys = new IdMap(1);
    public final OpfErrorRelay opfErrorRelay = new OpfErrorRelay();
    public final NavErrorRelay navErrorRelay = new NavErrorRelay();
    public final StoredPageCountsCacheProvider pageCountsCache = new StoredPageCountsCacheProvider();
    public final PageProviderRelay pageProviderRelay = new PageProviderRelay();
    /**
     * Input buffers reused across onHandleMessages calls.
     */
    public final LinkedList<ReusableInputBuffer> pendingMessages = new LinkedList<>();
    /**
     * Spare command buffers of the current capacity. submitCommands refills the pool, and it is
     * emptied when the buffer grows or the core is destroyed.
     */
    public final LinkedList<ByteBuffer> bufferPool = new LinkedList<>();
    /**
     * Three page slots, indexed 0..2 and refreshed by onUpdateStates; every per-page getter checks
     * its index against this range.
     */
    public final PageState[] pageStates = new PageState[3];
    /**
     * Java copies of the page rectangles last sent through sendPageRect, so the rectangle getters
     * need no native round trip.
     */
    public final Rect[] pageRects = new Rect[3];
    /**
     * Handler on the main looper, used for delayed page notifications and posted acknowledgements.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PendingCallbacks pendingCallbacks = new PendingCallbacks();

    public LoadState state;
    public PageCountListener layoutListener;
    public DisplayablePageProvider pageProvider;
    public OpfErrorHandler opfErrorHandler;
    public NavErrorHandler navErrorHandler;
    public LayoutDirection direction;
    public int spreadStart = 0;
    /**
     * The fields from here to pageLimit mirror the last onUpdateStates snapshot; -1 marks values
     * that have not been reported yet.
     */
    public int currentSpread = -1;
    public int spreadCount = 0;
    public int minPage = -1;
    public int currentStart = -1;
    public int spreadLimit = -1;
    public int firstPageOffset = -1;
    public int nextSpreadOffset = 0;
    public int rightIndex = -1;
    public int leftIndex = -1;
    public int pageLimit = 0;
    public PageSpread spreadModeCached;
    /**
     * Both spread modes start as PAGE_SPREAD_ANY until the first state update.
     */
    public PageSpread pageSpreadMode = spreadModeCached = PageSpread.PAGE_SPREAD_ANY;
    /**
     * Written by the search callbacks before listeners are notified, so listener code reads the
     * new values through the getters.
     */
    public int searchMatchCount = -1;
    public int searchMatchIndex = -1;
    public int searchFocusIndex = -1;
    public int maxSpreads;
    public boolean isShowingSpread;
    public boolean isScrolling;
    public boolean isRenderPending;
    public boolean isDisplayReady;
    public boolean isAnimating;
    public boolean isZoomed;
    public boolean hasSelection;
    public boolean isCached;
    public boolean isSearching;
    public boolean isRightToLeftLayout;
    public boolean isContinuousScroll;
    public boolean isPageTurnEnabled;
    /**
     * Last raw state code; it stays -1 until native code reports one, so the first valid code
     * always rebuilds state.
     */
    public int stateCode;
    public int currentPage;
    /**
     * Initialised through acquireCommandBuffer, which relies on bufferPool being declared above.
     * Because commandBuffer is still null at that moment, the first buffer holds 1024 bytes.
     */
    public ByteBuffer commandBuffer = acquireCommandBuffer();
    /**
     * Scratch space for readString, grown on demand and dropped at destroy.
     */
    public byte[] stringBuffer = new byte[64];
    public RenderListener renderListener = null;
    /**
     * Current drawing API, replaced on each renderer-created message and cleared by detachDisplay;
     * RenderCommands.ensureCurrent compares itself against it.
     */
    public RenderCommands renderCommands = null;
    public boolean isDisplayAttached;
    public int displayWidth = 0;
    public int displayHeight = 0;

    /**
     * Writes an int byte count followed by the UTF-8 bytes, so "é" becomes 2 followed by C3 A9;
     * null becomes a count of 0 with nothing after it.
     */
    public static void putStringWithLength(ByteBuffer buffer, String s)
    {
        if (s == null) {
            buffer.putInt(0);
        } else {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    /**
     * The density is needed to create the native context, and the handlers are registered before
     * the relays and cache provider are handed to that context.
     */
    public ViewerCore(Context context)
    {
        Mars.initialize(context);

        state = LoadState.BLANK;
        stateCode = -1;
        for (int i = 0; i < 3; ++i) {
            pageStates[i] = new PageState();
            pageRects[i] = new Rect(0, 0, 0, 0);
        }
        density = context.getResources().getDisplayMetrics().density;

        // A null result makes the constructor throw rather than leave an object without a context.
        nativeContext = nativeCreateContext(density);
        if (nativeContext == null) {
            throw new RuntimeException("Failed to create native context.");
        }

        registerAllHandlers();
        nativeSetOpfErrorHandler(nativeContext, opfErrorRelay);
        nativeSetNavErrorHandler(nativeContext, navErrorRelay);
        nativeSetPageCountsCacheProvider(nativeContext, pageCountsCache);
    }

    public int getSpreadCount()
    {
        ensureNotDestroyed();
        return spreadCount;
    }

    public boolean isDestroyed()
    {
        return (nativeContext == null);
    }

    /**
     * Rejects zero and negative values. The command is only queued and reaches native code with
     * the next submit.
     */
    public void setPageCacheLimit(int value)
    {
        ensureNotDestroyed();
        if (value <= 0) {
            throw new IllegalArgumentException();
        }
        // The position is taken before writing so that, on overflow, reallocateCommandBuffer keeps
        // the earlier commands and drops the partial one, and the loop then writes this command
        // again in full.
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getCurrentPage()
    {
        ensureNotDestroyed();
        return currentPage;
    }

    public boolean isInteractive()
    {
        ensureNotDestroyed();
        return isShowingSpread;
    }

    public void setPageProvider(DisplayablePageProvider provider)
    {
        pageProvider = provider;
    }

    public int getSearchMatchCount()
    {
        ensureNotDestroyed();
        return searchMatchCount;
    }

    public boolean isRightToLeft()
    {
        ensureNotDestroyed();
        return direction == LayoutDirection.RIGHT_TO_LEFT;
    }

    /**
     * Sub-code 5 of the 1-prefixed form carries the FontFamily ordinal as an int.
     */
    public void setAnimationType(FontFamily family)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 5);
                commandBuffer.putInt(family.ordinal());
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Negative values read as 0.
     */
    public int getSpreadStart()
    {
        ensureNotDestroyed();
        return (spreadStart > 0) ? spreadStart : 0;
    }

    public boolean isPageLoaded(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageStates[index].isLoaded();
    }

    /**
     * Goes through writeOpcodeInt, which rotates the value's bytes before writing it.
     */
    public void setViewportScale(int value)
    {
        writeOpcodeInt((byte) 51, value);
    }

    /**
     * Has no ensureNotDestroyed check, so it still answers after destroy; the value is null until
     * the first direction message arrives.
     */
    public LayoutDirection getDirection()
    {
        return direction;
    }

    /**
     * Opcode 26 with sub-code 3 carries the item id and the key. An empty key throws
     * IllegalArgumentException and a null key throws NullPointerException from isEmpty.
     * handleItemChanged claims the id when message 20 carries it.
     */
    public void setNamedEntry(String key, ItemKey item)
    {
        ensureNotDestroyed();
        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        // Registered outside the loop, so an overflow retry does not register the item twice.
        int id = itemKeys.register(item);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(id);
                putStringWithLength(commandBuffer, key);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public void setLineSpacing(int value)
    {
        writeOpcodeInt((byte) 50, value);
    }

    public int getMaxSpreads()
    {
        ensureNotDestroyed();
        return maxSpreads;
    }

    /**
     * Same layout as setNamedEntry but with sub-code 1.
     */
    public void addTextEntry(String key, ItemKey item)
    {
        ensureNotDestroyed();
        if (key.isEmpty()) {
            throw new IllegalArgumentException();
        }
        int id = itemKeys.register(item);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 1);
                commandBuffer.putInt(id);
                putStringWithLength(commandBuffer, key);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 60 and a length-prefixed string; a null language is sent as length 0.
     */
    public void setLanguage(String language)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 60);
                putStringWithLength(commandBuffer, language);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getSpreadLimit()
    {
        ensureNotDestroyed();
        return spreadLimit;
    }

    /**
     * Sub-code 4 carries two ints in place of a key; the range values are not checked here.
     */
    public void addRangeEntry(int start, int end, ItemKey item)
    {
        ensureNotDestroyed();
        int id = itemKeys.register(item);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(id);
                commandBuffer.putInt(start);
                commandBuffer.putInt(end);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Shared form for simple int settings: byte 1, the sub-code, then the int, six bytes in all.
     */
    public final void writeCommand(byte command, int value)
    {
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put(command);
                commandBuffer.putInt(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Negative values read as 0.
     */
    public int getNextSpreadOffset()
    {
        ensureNotDestroyed();
        return (nextSpreadOffset > 0) ? nextSpreadOffset : 0;
    }

    /**
     * Sub-code 5 carries the key followed by a float after the registered item id.
     */
    public void setValueEntry(String key, float value, ItemKey item)
    {
        ensureNotDestroyed();
        int id = itemKeys.register(item);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 5);
                commandBuffer.putInt(id);
                putStringWithLength(commandBuffer, key);
                commandBuffer.putFloat(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 44 with selector 0; setScale uses the same opcode with selector 1.
     */
    public void setPageScale(float value)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 44);
                commandBuffer.put((byte) 0);
                commandBuffer.putFloat(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getMinPage()
    {
        ensureNotDestroyed();
        return minPage;
    }

    /** The last page shown: the higher of the spread's left and right pages, or the only page. */
    public int getMaxPage()
    {
        ensureNotDestroyed();
        return isSpreadShown() ? Math.max(leftIndex, rightIndex) : minPage;
    }

    /** Two different pages (left and right) are on screen. */
    public final boolean isSpreadShown()
    {
        return leftIndex >= 0 && rightIndex >= 0 && leftIndex != rightIndex;
    }

    public boolean hasPreviousPage()
    {
        ensureNotDestroyed();
        // Stays false until a state update reports a spread above 0.
        return currentSpread > 0;
    }

    public boolean hasNextPage()
    {
        ensureNotDestroyed();
        // With spreadCount 5, spreads 0 to 3 have a next spread and spread 4 does not; -1, meaning
        // no spread, yields false.
        return currentSpread >= 0 && currentSpread < spreadCount - 1;
    }

    /**
     * Where the first page shown sits: the centre for a single page; in a spread, the left side
     * for left-to-right progression and the right side for right-to-left.
     */
    public PageSpread getFirstPageSpread()
    {
        ensureNotDestroyed();
        if (!isSpreadShown()) {
            return PageSpread.PAGE_SPREAD_CENTER;
        }
        return isRightToLeft() ? PageSpread.PAGE_SPREAD_RIGHT : PageSpread.PAGE_SPREAD_LEFT;
    }

    /** Where the second page of a spread sits; PAGE_SPREAD_ANY when a single page is shown. */
    public PageSpread getSecondPageSpread()
    {
        ensureNotDestroyed();
        if (!isSpreadShown()) {
            return PageSpread.PAGE_SPREAD_ANY;
        }
        return isRightToLeft() ? PageSpread.PAGE_SPREAD_LEFT : PageSpread.PAGE_SPREAD_RIGHT;
    }

    /**
     * Sub-code 2 of the entry command; any string is accepted, and null is sent as length 0.
     */
    public void setNameEntry(String value, ItemKey item)
    {
        ensureNotDestroyed();
        int id = itemKeys.register(item);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 26);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(id);
                putStringWithLength(commandBuffer, value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Encoded by writeSizeSpec under opcode 54.
     */
    public void setPageSize(ArgbColor value)
    {
        writeSizeSpec((byte) 54, value);
    }

    public int getFirstPageOffset()
    {
        ensureNotDestroyed();
        return firstPageOffset;
    }

    /**
     * Message 3 has no operands; every lifecycle listener is told that loading completed.
     */
    public final boolean handleLoadComplete(DataInput stream)
    {
        for (LoadListener listener : lifecycleListeners) {
            listener.onLoadCompleted();
        }
        return true;
    }

    /**
     * Every color is checked before anything is written, so one marker without a color leaves the
     * buffer unchanged. After a leading count, each marker is written as start string, end string,
     * a fixed byte 1 and the RGBA int.
     */
    public void setMarkers(ArrayList<Marker2> markers)
    {
        ensureNotDestroyed();
        for (Marker2 marker : markers) {
            if (!marker.getColor().hasColor()) {
                throw new IllegalArgumentException("The color of the marker is not specified.");
            }
        }
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 55);
                commandBuffer.putInt(markers.size());
                for (Marker2 marker : markers) {
                    putStringWithLength(commandBuffer, marker.getStartPosition());
                    putStringWithLength(commandBuffer, marker.getEndPosition());
                    commandBuffer.put((byte) 1);
                    commandBuffer.putInt(marker.getColor().toRgba());
                }
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getRightIndex()
    {
        ensureNotDestroyed();
        return rightIndex;
    }

    /**
     * Packs six flags into two bytes: with matchCase and matchKana set, options1 is 1 | 4 = 5, and
     * with only matchWhitespace set, options2 is 4.
     */
    public void setSearchOptions(SearchOptions options)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        byte options1 = 0;
        byte options2 = 0;
        options1 |= (byte) (options.matchCase ? 1 : 0);
        options1 |= (byte) (options.matchWidth ? 2 : 0);
        options1 |= (byte) (options.matchKana ? 4 : 0);
        options2 |= (byte) (options.matchDiacritics ? 1 : 0);
        options2 |= (byte) (options.matchPunctuation ? 2 : 0);
        options2 |= (byte) (options.matchWhitespace ? 4 : 0);
        for (;;)
        {
            try {
                commandBuffer.put((byte) 59);
                commandBuffer.put(options1);
                commandBuffer.put(options2);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Negative values read as 0.
     */
    public int getPageLimit()
    {
        ensureNotDestroyed();
        return (pageLimit > 0) ? pageLimit : 0;
    }

    /**
     * Message 1 drops any pending OPF or nav error before it can be reported, then tells the
     * search listeners about the reset.
     */
    public final boolean handleReset(DataInput stream)
    {
        opfErrorRelay.clearPending();
        navErrorRelay.clearPending();
        for (SearchListener listener : searchListeners) {
            listener.onReset();
        }
        return true;
    }

    public void setNavErrorHandler(NavErrorHandler handler)
    {
        navErrorHandler = handler;
    }

    public int getCurrentStart()
    {
        ensureNotDestroyed();
        return currentStart;
    }

    public void setOpfErrorHandler(OpfErrorHandler handler)
    {
        opfErrorHandler = handler;
    }

    public int getLeftIndex()
    {
        ensureNotDestroyed();
        return leftIndex;
    }

    /**
     * Message 2 carries one int code, which is converted by ViewerError.ErrorType.fromCode once
     * for each listener.
     */
    public final boolean handleError(DataInput stream)
            throws IOException
    {
        int code = stream.readInt();
        for (ViewerErrorListener listener : errorListeners) {
            listener.onViewerError(new ViewerError(ViewerError.ErrorType.fromCode(code)));
        }
        return true;
    }

    /**
     * Writes the opcode, a flag that is 1 only when the color is set, and then toRgba() regardless
     * of the flag, so the int is always present.
     */
    public final void writeSizeSpec(byte opcode, ArgbColor value)
    {
        ensureNotDestroyed();
        int useArgb = (value.hasColor() ? 1 : 0);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put(opcode);
                commandBuffer.put((byte) useArgb);
                commandBuffer.putInt(value.toRgba());
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public float getDensity()
    {
        return density;
    }

    /**
     * Message 4 swaps in a fresh RenderCommands with an identity matrix, which invalidates the
     * previous instance. The listener draws at once, and endCommandBatch then appends opcode 3
     * without submitting.
     */
    public final boolean handleRendererCreated(DataInput stream)
    {
        RenderCommands commands = renderCommands = new RenderCommands();
        RenderListener listener = renderListener;
        if (listener != null) {
            listener.onRendererCreated(commands);
            endCommandBatch();
        }
        return true;
    }

    public void setLayoutListener(PageCountListener listener)
    {
        layoutListener = listener;
    }

    public PageSpread getPageSpreadMode()
    {
        ensureNotDestroyed();
        return pageSpreadMode;
    }

    /**
     * Message 16 carries the id from requestCallback, a status byte, and a string only when the
     * status is 1. Any other status calls onError and reads nothing more, and an unknown id throws
     * from take.
     */
    public final boolean handleCallbackResult(DataInput stream)
            throws IOException
    {
        int id = stream.readInt();
        ErrorSink callback = (ErrorSink) callbackReceivers.take(id);
        if (callback == null) {
            throw new IllegalStateException();
        }
        if (stream.readByte() == 1) {
            callback.onResult(readString(stream));
        } else {
            callback.onError();
        }
        return true;
    }

    /**
     * Stored on the provider and returned when native code calls fetchStoredPageCountCaches.
     */
    public void setPageCountsCache(PageCountCache [] caches)
    {
        pageCountsCache.caches = caches;
    }

    /**
     * Returns a copy, so callers cannot change the cached rectangle.
     */
    public Rect getPageRect(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return new Rect(pageRects[index]);
    }

    /**
     * Message 12 has no operands.
     */
    public final boolean handleDocumentLoaded(DataInput stream)
    {
        for (PlayerEvents listener : viewerListeners) {
            listener.onDocumentLoaded();
        }
        return true;
    }

    /**
     * Writes two outline specs in order, each as an enabled byte, a width float, a color string
     * and a style int.
     */
    public void setHighlightStyle(HighlightStyle v)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 58);
                commandBuffer.put(v.primaryEnabled ? (byte) 1 : 0);
                commandBuffer.putFloat(v.primaryWidth);
                putStringWithLength(commandBuffer, v.primaryColor);
                commandBuffer.putInt(v.primaryStyle);
                commandBuffer.put(v.secondaryEnabled ? (byte) 1 : 0);
                commandBuffer.putFloat(v.secondaryWidth);
                putStringWithLength(commandBuffer, v.secondaryColor);
                commandBuffer.putInt(v.secondaryStyle);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public float getPageScale(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageStates[index].getScale();
    }

    /**
     * Message 20 reads the item id and a quality flag, then releases the id; listeners are told
     * only when the stored key is non-null.
     */
    public final boolean handleItemChanged(DataInput stream)
            throws IOException
    {
        int id = stream.readInt();
        boolean hiRes = stream.readBoolean();
        ItemKey key = (ItemKey) itemKeys.take(id);
        if (key != null) {
            for (PlayerEvents listener : viewerListeners) {
                listener.onQualityChanged(key, hiRes);
            }
        }
        return true;
    }

    /**
     * All four values must be 0 or more, so zero width or height is allowed.
     */
    public void setViewportRect(int x, int y, int width, int height)
    {
        ensureNotDestroyed();
        if ((x < 0) || (y < 0) || (width < 0) || (height < 0)) {
            throw new IllegalArgumentException();
        }
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 45);
                commandBuffer.putInt(x);
                commandBuffer.putInt(y);
                commandBuffer.putInt(width);
                commandBuffer.putInt(height);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getPageHeight(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageRects[index].height();
    }

    /**
     * In message 6, true means left-to-right. Pending OPF and nav problems are reported here,
     * before the search listeners learn of the new direction.
     */
    public final boolean handleDirectionChanged(DataInput stream)
            throws IOException
    {
        direction = (stream.readBoolean() ? LayoutDirection.LEFT_TO_RIGHT : LayoutDirection.RIGHT_TO_LEFT);
        opfErrorRelay.dispatchPending();
        navErrorRelay.dispatchPending();
        for (SearchListener listener : searchListeners) {
            listener.onDirectionChanged();
        }
        return true;
    }

    /**
     * Rejects negative values; the value is sent under sub-code 3.
     */
    public void setZoomMode(int value)
    {
        ensureNotDestroyed();
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 3);
                commandBuffer.putInt(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public PageSize getScaledPageSize(int index, float scale, int width, int height)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        // The native size packs the width into the low and the height into the high 32 bits.
        long result = nativeGetSizeByScaling(nativeContext, index, scale);
        // For slots 0 and 2, a zero native result falls back to scaling the caller's size with
        // truncation, so 600x800 at scale 1.5 gives 900x1200. Slot 1 always uses the native value,
        // so a zero result gives 0x0.
        if ((result == 0) && (index != 1)) {
            return new PageSize((int) (width * scale), (int) (height * scale));
        }
        // A native result of 0x0000032000000258 yields a width of 600 and a height of 800.
        return new PageSize((int) result, (int) (result >> 32));
    }

    /**
     * Message 17 carries one string, passed to onTitleChanged.
     */
    public final boolean handleTitleChanged(DataInput stream)
            throws IOException
    {
        String title = readString(stream);
        for (PlayerEvents listener : viewerListeners) {
            listener.onTitleChanged(title);
        }
        return true;
    }

    /**
     * Sub-code 0 of the 1-prefixed form; the currentPage field only changes when a later state
     * update reports it.
     */
    public void setCurrentPage(int value)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;) {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getPageWidth(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageRects[index].width();
    }

    /**
     * Message 8 carries a page index and a loaded flag, forwarded as they are.
     */
    public final boolean handleFlagChanged(DataInput stream)
            throws IOException
    {
        int index = stream.readInt();
        boolean loaded = stream.readBoolean();
        for (PlayerEvents listener : viewerListeners) {
            listener.onFlagChanged(index, loaded);
        }
        return true;
    }

    /**
     * Main thread only, but allowed after destroy. The old listener hears onRendererDestroyed and
     * the new one onRendererCreated only while renderCommands exists; otherwise the next
     * renderer-created message reaches the new listener.
     */
    public void setRenderListener(RenderListener listener)
    {
        ensureMainThreadCheck();

        boolean useRenderCommands = (renderCommands != null);
        if ((renderListener != null) && useRenderCommands) {
            renderListener.onRendererDestroyed();
        }
        renderListener = listener;
        if ((listener != null) && useRenderCommands) {
            listener.onRendererCreated(renderCommands);
            endCommandBatch();
        }
    }

    public int getPageLeft(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageRects[index].left;
    }

    /**
     * Runs on the main thread when scheduled by handleDelayedNotify.
     */
    public final void notifyPageChanged(int index, boolean isRtl)
    {
        for (PlayerEvents listener : viewerListeners) {
            listener.onPageChanged(index, isRtl);
        }
    }

    /**
     * Sub-code 7, with no range check on the value.
     */
    public void setSpreadGap(int value)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 7);
                commandBuffer.putInt(value);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getPageTop(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageRects[index].top;
    }

    /**
     * Message 7's page change is delivered 5 ms later through mainHandler, on the main thread.
     */
    public final boolean handleDelayedNotify(DataInput stream)
            throws IOException
    {
        int index = stream.readInt();
        boolean isRtl = stream.readBoolean();
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                notifyPageChanged(index, isRtl);
            }
        }, 5L);
        return true;
    }

    /**
     * Four floats in left, top, right, bottom order.
     */
    public void setMargins(final float left, final float top, final float right, final float bottom)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 36);
                commandBuffer.putFloat(left);
                commandBuffer.putFloat(top);
                commandBuffer.putFloat(right);
                commandBuffer.putFloat(bottom);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public void addTaskListener(TaskListener listener)
    {
        taskListeners.add(listener);
    }

    /**
     * The callback is registered before writing, so its id survives an overflow retry; the answer
     * arrives as message 16.
     */
    public void requestCallback(String url, ErrorSink callback)
    {
        int id = callbackReceivers.register(callback);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 40);
                commandBuffer.putInt(id);
                putStringWithLength(commandBuffer, url);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Message 18 carries an int id and a string.
     */
    public final boolean handleMessageEvent(DataInput stream)
            throws IOException
    {
        int id = stream.readInt();
        String message = readString(stream);
        for (PlayerEvents listener : viewerListeners) {
            listener.onMessage(id, message);
        }
        return true;
    }

    public void setTextSize(int value)
    {
        writeOpcodeInt((byte) 46, value);
    }

    public void addViewerListener(PlayerEvents listener)
    {
        viewerListeners.add(listener);
    }

    // Grows the buffer and keeps only the data written before the interrupted command.
    public final void reallocateCommandBuffer(int position)
    {
        // Doubles the capacity, for example from 1024 to 2048; a command larger than that
        // overflows again, and the next retry doubles the capacity once more.
        ByteBuffer newBuffer = ByteBuffer.allocateDirect(commandBuffer.capacity() * 2);
        // Copies bytes 0 to position - 1 and leaves the new buffer's position there, so the
        // retried command continues right after the last complete one.
        newBuffer.put(commandBuffer.array(), commandBuffer.arrayOffset(), position);
        commandBuffer = newBuffer;
        // Pooled buffers still have the old, smaller capacity, so the pool is cleared and
        // acquireCommandBuffer then allocates at the new size.
        bufferPool.clear();
    }

    /**
     * Message 5 asks the listener for another render only while a RenderCommands exists.
     */
    public final boolean handleRenderDetached(DataInput stream)
    {
        RenderListener listener = renderListener;
        if ((listener != null) && (renderCommands != null)) {
            listener.requestRender();
        }
        return true;
    }

    public void setLineHeight(int value)
    {
        writeOpcodeInt((byte) 47, value);
    }

    public void addResizeListener(Listener listener)
    {
        resizeListeners.add(listener);
    }

    /**
     * True when a spread is current and equals either minPage or currentStart as last reported.
     */
    public boolean isCurrentSpreadVisible()
    {
        ensureNotDestroyed();
        int currentSpread = getCurrentSpread();
        return (currentSpread >= 0) && ((currentSpread == getMinPage()) ||
               (currentSpread == getCurrentStart()));
    }

    /**
     * Message 11 carries one string.
     */
    public final boolean handleTitleUpdate(DataInput stream)
            throws IOException
    {
        String title = readString(stream);
        for (PlayerEvents listener : viewerListeners) {
            listener.onTitleUpdated(title);
        }
        return true;
    }

    public void setBookmarkSizing(ArgbColor v)
    {
        writeSizeSpec((byte) 63, v);
    }

    public void addSearchListener(SearchListener listener)
    {
        searchListeners.add(listener);
    }

    public boolean isRenderPendingState()
    {
        ensureNotDestroyed();
        return isRenderPending;
    }

    /**
     * Message 10 carries one string.
     */
    public final boolean handleUrlChanged(DataInput stream)
            throws IOException
    {
        String url = readString(stream);
        for (PlayerEvents listener : viewerListeners) {
            listener.onUrlChanged(url);
        }
        return true;
    }

    /**
     * Updates the Java copy before queuing, so the rectangle getters show the new value at once,
     * before native code has processed the command. Layout is opcode 18, an index byte, then four
     * ints.
     */
    public void sendPageRect(int index, int left, int top, int right, int bottom)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        pageRects[index].set(left, top, right, bottom);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 18);
                commandBuffer.put((byte) index);
                commandBuffer.putInt(left);
                commandBuffer.putInt(top);
                commandBuffer.putInt(right);
                commandBuffer.putInt(bottom);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public void addErrorListener(ViewerErrorListener listener)
    {
        errorListeners.add(listener);
    }

    public boolean isPageVisible(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageStates[index].isVisible();
    }

    /**
     * Message 19 carries a count and that many caches in the order read below, and the array goes
     * to the layout listener. Each enum arrives as one byte that indexes values(), so an
     * out-of-range byte throws.
     */
    public final boolean handleCacheUpdate(DataInput stream)
            throws IOException
    {
        if (layoutListener == null) {
            return true;
        }
        int size = stream.readInt();
        PageCountCache [] result = new PageCountCache[size];
        for (int i = 0; i < size; ++i) {
            PageCountCache cache = new PageCountCache();
            cache.setItemIndex(stream.readInt());
            cache.setDisplayMode(PageDisplayMode.values()[stream.readByte()]);
            cache.setWidth(stream.readInt());
            cache.setHeight(stream.readInt());
            cache.setFontSize(stream.readInt());
            cache.setOrientation(Orientation.values()[stream.readByte()]);
            cache.setVertical(stream.readByte() == 1);
            cache.setPageOrientation(PageOrientation.values()[stream.readByte()]);
            cache.setLineSpacing(stream.readInt());
            cache.setFontFamily(FontFamily.values()[stream.readByte()]);
            cache.setLineHeight(stream.readFloat());
            cache.setLetterSpacing(stream.readFloat());
            cache.setSpread(stream.readByte() == 1);
            cache.setMarginLeft(stream.readInt());
            cache.setMarginTop(stream.readInt());
            cache.setMarginRight(stream.readInt());
            cache.setMarginBottom(stream.readInt());
            cache.setLanguage(readString(stream));
            cache.setFontName(readString(stream));
            // Page counts are length-prefixed ints; a length of 0 gives an empty array.
            int length = stream.readInt();
            int []ids = new int[length];
            for (int j = 0; j < length; ++j) {
                ids[j] = stream.readInt();
            }
            cache.setPageCounts(ids);
            result[i] = cache;
        }
        layoutListener.onPageCountsUpdated(result);
        return true;
    }

    public void setPageRect(int index, Rect value)
    {
        sendPageRect(index, value.left, value.top, value.right, value.bottom);
    }

    public void addLifecycleListener(LoadListener listener)
    {
        lifecycleListeners.add(listener);
    }

    public boolean isDisplayReady()
    {
        ensureNotDestroyed();
        return isDisplayReady;
    }

    public final boolean handleNotice(DataInput stream)
            throws IOException
    {
        String notice = readString(stream);
        for (PlayerEvents listener : viewerListeners) {
            listener.onNotice(notice);
        }
        return true;
    }

    public void setSizeSpec(ArgbColor v)
    {
        writeSizeSpec((byte) 33, v);
    }

    /**
     * Any value other than ANCHOR is sent as 1.
     */
    public void setAnchorMode(FocusTarget value)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 38);
                commandBuffer.put(value == FocusTarget.ANCHOR ? (byte) 0 : (byte) 1);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Each generic family receives the string from the params getter beside it, six commands in
     * all. The batch is then submitted at once, which also flushes anything queued earlier.
     */
    public void setFontFamilies(MarsInitParams params)
    {
        setFontFamily(GenericFontFamily.STANDARD, params.getContainerPath());
        setFontFamily(GenericFontFamily.SANS_SERIF, params.getTempDirectory());
        setFontFamily(GenericFontFamily.SERIF, params.getCacheDirectory());
        setFontFamily(GenericFontFamily.CURSIVE, params.getLicenseKey());
        setFontFamily(GenericFontFamily.FANTASY, params.getUserAgent());
        setFontFamily(GenericFontFamily.FIXED, params.getFontDirectory());
        submitCommands();
    }

    /**
     * Message 14 passes an id and a result code to pendingCallbacks.handleResult.
     */
    public final boolean handleCallbackInvoke(DataInput stream)
            throws IOException
    {
        int id = stream.readInt();
        int handled = stream.readInt();
        pendingCallbacks.handleResult(id, handled);
        return true;
    }

    /**
     * Selector 1 of opcode 44; setPageScale uses selector 0.
     */
    public void setScale(float scaleValue)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 44);
                commandBuffer.put((byte) 1);
                commandBuffer.putFloat(scaleValue);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 52 with no operands, only queued.
     */
    public void flushView()
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 52);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Each register method fills one slot of messageHandlers, and the slot index is the message
     * opcode.
     */
    public final void registerLoadCompleteHandler()
    {
        messageHandlers[3] = this::handleLoadComplete;
    }

    /**
     * Message 13 carries a spread offset, then two slots each led by a presence flag; an absent
     * slot becomes an empty PageRef, so the list always has two entries. Listeners hear about it
     * only when the slot at spreadOffset is present, so with offset 1 and only slot 0 present
     * nothing is sent. An offset outside 0..1 throws from get.
     */
    public final boolean handleReadingPosition(DataInput stream)
            throws IOException
    {
        int spreadOffset = stream.readInt();
        ArrayList<PageRef> positions = new ArrayList<>();
        for (int i = 0; i < 2; ++i) {
            if (!stream.readBoolean()) {
                positions.add(new PageRef());
                continue;
            }
            int spineIndex = stream.readInt();
            int pageInSpine = stream.readInt();
            String domPath = readString(stream);
            String cfi = readString(stream);
            String acsPosition = readString(stream);
            TraceLogger.logDebug("Reading position updated. spineIndex=%d pageInItem=%d selector=%s epubcfi=%s acs-position=%s",
                    new Object[] {spineIndex, pageInSpine, domPath, cfi, acsPosition});
            positions.add(new PageRef(
                    spineIndex,
                    pageInSpine,
                    domPath,
                    cfi,
                    acsPosition,
                    new MarsView.CssSelector(spineIndex, domPath)));
        }
        if (!positions.get(spreadOffset).isPresent()) {
            return true;
        }
        for (SearchListener listener : searchListeners) {
            listener.onReadingPositionUpdated(spreadOffset, positions);
        }
        return true;
    }

    /**
     * Sub-code 2, with the flag sent as int 1 or 0.
     */
    public void setInteractive(boolean fixLayout)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 1);
                commandBuffer.put((byte) 2);
                commandBuffer.putInt(fixLayout ? 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 7 with no operands.
     */
    public void requestRedraw()
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 7);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void registerAcceptHandler()
    {
        messageHandlers[15] = ViewerCore::handleAccept;
    }

    /**
     * Runs the action as a whole: on overflow the buffer grows and the action reruns from the
     * saved position, so the action must write all of its bytes each time. Submits afterwards and
     * does nothing after destroy.
     */
    public final void runWithBuffer(Runnable action)
    {
        if (nativeContext == null) {
            return;
        }

        int position = commandBuffer.position();
        for (;;)
        {
            try {
                action.run();
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
                continue;
            }
            submitCommands();
            return;
        }
    }

    public void setViewerClient(ViewerClient client)
    {
        nativeSetViewerClient(nativeContext, client);
    }

    /**
     * The ordinal is masked to one byte; the layout is opcode 23, that byte, then the string.
     */
    public final void setFontFamily(GenericFontFamily variant, String path)
    {
        ensureNotDestroyed();
        byte ordinal = (byte) (variant.ordinal() & 0xff);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 23);
                commandBuffer.put(ordinal);
                putStringWithLength(commandBuffer, path);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void registerResetHandler()
    {
        messageHandlers[1] = this::handleReset;
    }

    /**
     * Queues opcode 2. After destroy, commandBuffer is null and the call does nothing instead of
     * throwing.
     */
    public void endFrame()
    {
        if (commandBuffer == null) {
            return;
        }
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 2);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Shifts the rectangles up one slot, 1 to 2 and then 0 to 1, before zeroing slot 0; doing
     * these steps in the other order would copy slot 0 into both. Each move is also queued for
     * native code, followed by opcode 21.
     */
    public void resetViewport()
    {
        ensureNotDestroyed();
        setPageRect(2, pageRects[1]);
        setPageRect(1, pageRects[0]);
        sendPageRect(0, 0, 0, 0, 0);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 21);
                return;
            } catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Offers the current RenderCommands to the listener again after attaching; no opcode 3 is
     * appended here.
     */
    public void attachDisplay(Surface surface)
    {
        ensureNotDestroyed();
        nativeAttachDisplay(nativeContext, surface);
        isDisplayAttached = true;

        if ((renderListener != null) && (renderCommands != null)) {
            renderListener.onRendererCreated(renderCommands);
        }
    }

    public final void registerRejectHandler()
    {
        messageHandlers[0] = ViewerCore::handleReject;
    }

    /**
     * Offsets both corners: (10, 20, 110, 220) moved by (5, -10) becomes (15, 10, 115, 210).
     */
    public void offsetPageRect(int index, int x, int y)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        Rect pageRect = pageRects[index];
        sendPageRect(
                index,
                pageRect.left + x,
                pageRect.top + y,
                pageRect.right + x,
                pageRect.bottom + y);
    }

    /**
     * Mirror of resetViewport: slot 1 moves to 0 and slot 2 to 1 before slot 2 is zeroed, then
     * opcode 22 is queued.
     */
    public void finishPageLayout()
    {
        ensureNotDestroyed();
        setPageRect(0, pageRects[1]);
        setPageRect(1, pageRects[2]);
        sendPageRect(2, 0, 0, 0, 0);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 22);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Reports flag bit 0x4000 from the last state update.
     */
    public boolean isAnimatingState()
    {
        ensureNotDestroyed();
        return isContinuousScroll;
    }

    public final void registerErrorHandler()
    {
        messageHandlers[2] = this::handleError;
    }

    /**
     * Goes straight to native code rather than through the command buffer. The provider relay is
     * read now, and a negative fallback from the page provider throws before the call.
     */
    public void openContainer(FileProvider provider, int widthMs, int heightMs, int reflowDelayMs, int refRatioPercent)
    {
        ensureNotDestroyed();
        nativeOpenContainerViaApi(
                nativeContext,
                provider,
                widthMs,
                heightMs,
                reflowDelayMs,
                refRatioPercent,
                pageProviderRelay.getDisplayableLimitPage(),
                pageProviderRelay.getFallbackPage());
    }

    /**
     * The native call happens immediately rather than being queued; the key's id is released later
     * by handleItemChanged.
     */
    public void showPage(int index, ItemKey key)
    {
        ensureNotDestroyed();
        int itemId = itemKeys.register(key);
        nativeShowPage(nativeContext, itemId, index);
    }

    /**
     * Reports flag bit 0x8000 from the last state update.
     */
    public boolean isContinuousLayout()
    {
        ensureNotDestroyed();
        return isPageTurnEnabled;
    }

    public final void registerRenderReadyHandler()
    {
        messageHandlers[4] = this::handleRendererCreated;
    }

    /**
     * Reuses a pooled buffer when one exists; otherwise it allocates one the size of the current
     * buffer, or 1024 bytes when there is no buffer yet.
     */
    public final ByteBuffer acquireCommandBuffer()
    {
        return !bufferPool.isEmpty()
                ? bufferPool.pop()
                : ByteBuffer.allocateDirect(
                        (commandBuffer != null) ? commandBuffer.capacity() : 1024);
    }

    public void setPageTransform(int page, float x, float y, float scale)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 14);
                commandBuffer.putInt(page);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                commandBuffer.putFloat(scale);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public void requestFocus()
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;) {
            try {
                commandBuffer.put((byte) 37);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void registerSpreadReadyHandler()
    {
        messageHandlers[16] = this::handleCallbackResult;
    }

    /**
     * Wraps the action in runWithBuffer on the main looper, so it is encoded and submitted there,
     * or dropped if the core has been destroyed by then.
     */
    public final void postToMain(Runnable action)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                runWithBuffer(action);
            }
        });
    }

    /**
     * Passes wrap as setSearchStartAt's isBackward argument, with a start spread of 0.
     */
    public void setSearchWrap(boolean wrap)
    {
        setSearchStartAt(0, "", wrap);
    }

    /**
     * Checks for the main thread before the native compositor is created.
     */
    public Compositor createCompositorHandle(boolean withAlpha)
    {
        ensureMainThreadCheck();
        return new CompositorHandle(withAlpha);
    }

    /**
     * Sets each of the 21 slots 0..20 exactly once; the constructor calls it before registering
     * the relays with the native context.
     */
    public final void registerAllHandlers()
    {
        registerRejectHandler();
        registerResetHandler();
        registerErrorHandler();
        registerLoadCompleteHandler();
        registerRenderReadyHandler();
        registerRenderDetachHandler();
        registerSpreadChangedHandler();
        registerReadingPositionHandler();
        registerNotifyHandler();
        registerFlagHandler();
        registerPlaybackHandler();
        registerUrlHandler();
        registerNoticeHandler();
        registerLoadFinishedHandler();
        registerPageStateHandler();
        registerAcceptHandler();
        registerSpreadReadyHandler();
        registerTextHandler();
        registerTitleHandler();
        registerCacheHandler();
        registerSelectionHandler();
    }

    /**
     * Reads an unsigned 16-bit length, which limits strings to 65535 bytes, then decodes that many
     * UTF-8 bytes. The scratch buffer grows to twice the needed length, so a 64-byte buffer
     * meeting a 100-byte string becomes 200 bytes.
     */
    public final String readString(DataInput stream)
            throws IOException
    {
        int length = stream.readUnsignedShort();
        if (stringBuffer.length < length) {
            stringBuffer = new byte[length * 2];
        }
        stream.readFully(stringBuffer, 0, length);
        return new String(stringBuffer, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Search opcode 25 with sub-code 3: the query, then a direction byte.
     */
    public void setSearchQuery(String query, boolean isBackward)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 3);
                putStringWithLength(commandBuffer, query);
                commandBuffer.put(isBackward ? (byte) 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Detaches the display first, while nativeContext is still set, because detachDisplay returns
     * early once it is null. Afterwards the buffers and the listed listener sets are cleared, and
     * calls that check ensureNotDestroyed throw.
     */
    public void destroy()
    {
        ensureNotDestroyed();
        if (isDisplayAttached) {
            detachDisplay();
        }
        nativeDestroyContext(nativeContext);
        nativeContext = null;

        stringBuffer = null;
        commandBuffer = null;
        bufferPool.clear();
        viewerListeners.clear();
        lifecycleListeners.clear();
        searchListeners.clear();
        taskListeners.clear();
        resizeListeners.clear();
    }

    public final void registerLoadFinishedHandler()
    {
        messageHandlers[12] = this::handleDocumentLoaded;
    }

    public void removeSearchListener(SearchListener listener)
    {
        searchListeners.remove(listener);
    }

    /**
     * Sub-code 1: the key, then a direction byte.
     */
    public void setSearchText(String key, boolean isBackward)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 1);
                putStringWithLength(commandBuffer, key);
                commandBuffer.put(isBackward ? (byte) 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Tells the listener first and then detaches natively; clearing renderCommands makes any
     * RenderCommands still held elsewhere reject further calls.
     */
    public void detachDisplay()
    {
        if (nativeContext == null) {
            return;
        }

        if ((renderListener != null) && (renderCommands != null)) {
            renderListener.onRendererDestroyed();
        }

        nativeDetachDisplay(nativeContext);
        isDisplayAttached = false;
        renderCommands = null;
    }

    public final void registerSelectionHandler()
    {
        messageHandlers[20] = this::handleItemChanged;
    }

    /**
     * Opcode 62 with no operands.
     */
    public void flushBitmaps()
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 62);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Sub-code 4: two page ints and the direction byte.
     */
    public void setSearchRange(int beginPage, int endPage, boolean isBackward)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 4);
                commandBuffer.putInt(beginPage);
                commandBuffer.putInt(endPage);
                commandBuffer.put(isBackward ? (byte) 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Checks the main thread and the 0..2 range before the native call.
     */
    public void detachSpreadFromCompositor(int index)
    {
        ensureMainThreadCheck();

        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        nativeDetachSpreadFromCompositor(nativeContext, index);
    }

    public final void registerSpreadChangedHandler()
    {
        messageHandlers[6] = this::handleDirectionChanged;
    }

    /**
     * Records the size in Java before the native call, which happens immediately rather than being
     * queued.
     */
    public void resizeDisplay(int width, int height)
    {
        ensureNotDestroyed();
        displayWidth = width;
        displayHeight = height;
        nativeResizeDisplay(nativeContext, width, height);
    }

    /**
     * Sub-code 0: the start spread, the key, then the direction byte.
     */
    public void setSearchStartAt(int startSpread, String key, boolean isBackward)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 0);
                commandBuffer.putInt(startSpread);
                putStringWithLength(commandBuffer, key);
                commandBuffer.put(isBackward ? (byte) 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 15 with the same operand layout as setPageTransform's opcode 14.
     */
    public void setPageOffset(int page, float x, float y, float scale)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 15);
                commandBuffer.putInt(page);
                commandBuffer.putFloat(x);
                commandBuffer.putFloat(y);
                commandBuffer.putFloat(scale);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void registerTextHandler()
    {
        messageHandlers[17] = this::handleTitleChanged;
    }

    /**
     * Queues opcode 3 and, like endFrame, does nothing after destroy instead of throwing.
     */
    public void endCommandBatch()
    {
        if (commandBuffer == null) {
            return;
        }
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 3);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Sub-code 5: the key, a float factor, then the direction byte.
     */
    public void setSearchWithScale(String key, float scaleFactor, boolean isBackward)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 25);
                commandBuffer.put((byte) 5);
                putStringWithLength(commandBuffer, key);
                commandBuffer.putFloat(scaleFactor);
                commandBuffer.put(isBackward ? (byte) 1 : 0);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void ensureNotDestroyed()
    {
        if (nativeContext == null) {
            throw new IllegalStateException("Already destroyed.");
        }
    }

    public final void registerFlagHandler()
    {
        messageHandlers[8] = this::handleFlagChanged;
    }

    /**
     * Down and pointer-down map to 9, up and pointer-up to 13, and move to 11; any other action,
     * cancel for one, returns without writing. sendPointerEvent uses 8, 12 and 10 for the same
     * actions.
     */
    public void sendTouchEvent(MotionEvent event)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                byte command;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 9;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 13;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 11;
                        break;
                    default:
                        return;
                }
                commandBuffer.put(command);
                writePointers(event);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Opcode 19 with no operands.
     */
    public void cancelTouch()
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 19);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Compares the calling thread's looper with the main looper, so threads without a looper fail
     * as well.
     */
    public final void ensureMainThreadCheck()
    {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread.");
        }
    }

    public final void registerNotifyHandler()
    {
        messageHandlers[7] = this::handleDelayedNotify;
    }

    public void sendPointerEvent(MotionEvent event)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                byte command;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        command = 8;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        command = 12;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        command = 10;
                        break;
                    default:
                        return;
                }
                commandBuffer.put(command);
                writePointers(event);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    /**
     * Has no retry of its own and runs inside the caller's loop. Layout is the action index, the
     * pointer count, then 16 bytes per pointer (id, x, y, size), so a two-pointer event is 1 + 4 +
     * 4 + 32 = 41 bytes.
     */
    public final void writePointers(MotionEvent event)
    {
        int count = event.getPointerCount();
        commandBuffer.putInt(event.getActionIndex());
        commandBuffer.putInt(count);
        for (int i = 0; i < count; ++i) {
            commandBuffer.putInt(event.getPointerId(i));
            commandBuffer.putFloat(event.getX(i));
            commandBuffer.putFloat(event.getY(i));
            commandBuffer.putFloat(event.getSize(i));
        }
    }

    /**
     * Opcode 61: an int, then a string.
     */
    public void setDestination(int navPointCount, String initialUrl)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 61);
                commandBuffer.putInt(navPointCount);
                putStringWithLength(commandBuffer, initialUrl);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public final void registerTitleHandler()
    {
        messageHandlers[18] = this::handleMessageEvent;
    }

    public void setSpreadIndex(int value)
    {
        writeOpcodeInt((byte) 49, value);
    }

    /**
     * Swaps in a fresh buffer before calling native code, so commands written while
     * nativeLoadBytecode runs land in the new buffer rather than in the bytes being passed. Only
     * the first position() bytes are sent. The old buffer is cleared and pooled only if its
     * capacity still matches, so buffers from before a growth are dropped.
     */
    public void submitCommands()
    {
        if (nativeContext == null) {
            return;
        }

        ByteBuffer oldBuffer = commandBuffer;
        commandBuffer = acquireCommandBuffer();
        nativeLoadBytecode(
                nativeContext,
                oldBuffer.array(),
                oldBuffer.arrayOffset(),
                oldBuffer.position());
        oldBuffer.clear();
        if (oldBuffer.capacity() == commandBuffer.capacity()) {
            bufferPool.push(oldBuffer);
        }
    }

    public final void registerRenderDetachHandler()
    {
        messageHandlers[5] = this::handleRenderDetached;
    }

    public void setNavigationLimit(int value)
    {
        writeOpcodeInt((byte) 48, value);
    }

    /**
     * Returns the page id reported for that slot in the last state update.
     */
    public int getPageId(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageStates[index].getIndex();
    }

    public final void registerUrlHandler()
    {
        messageHandlers[11] = this::handleTitleUpdate;
    }

    /**
     * Opcode 57 and a string.
     */
    public void setBaseUrl(String url)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 57);
                putStringWithLength(commandBuffer, url);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public int getPageBoundary(int index)
    {
        ensureNotDestroyed();
        if ((index < 0) || (3 <= index)) {
            throw new IllegalArgumentException();
        }
        return pageStates[index].getBoundary();
    }

    public final void registerPlaybackHandler()
    {
        messageHandlers[10] = this::handleUrlChanged;
    }

    /**
     * Opcode 56 and a string.
     */
    public void setMediaSource(String url)
    {
        ensureNotDestroyed();
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put((byte) 56);
                putStringWithLength(commandBuffer, url);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    public LoadState getState()
    {
        ensureNotDestroyed();
        return state;
    }

    public final void registerCacheHandler()
    {
        messageHandlers[19] = this::handleCacheUpdate;
    }

    public void setPageSizing(ArgbColor v)
    {
        writeSizeSpec((byte) 34, v);
    }

    /**
     * Returns the first of the two spread modes from onUpdateStates; getPageSpreadMode returns the
     * second.
     */
    public PageSpread getSpreadMode()
    {
        ensureNotDestroyed();
        return spreadModeCached;
    }

    public final void registerNoticeHandler()
    {
        messageHandlers[9] = this::handleNotice;
    }

    public void setOrientation(int value)
    {
        writeOpcodeInt((byte) 53, value);
    }

    public int getSearchFocusIndex()
    {
        ensureNotDestroyed();
        return searchFocusIndex;
    }

    public final void registerPageStateHandler()
    {
        messageHandlers[14] = this::handleCallbackInvoke;
    }

    /**
     * Passes the params straight to native code without using the context.
     */
    public void applyChromiumParams(MarsInitParams params)
    {
        nativeSetChromiumParams(params);
    }

    /**
     * Negative values are normalised to -1.
     */
    public int getCurrentSpread()
    {
        ensureNotDestroyed();
        return (currentSpread < 0) ? -1 : currentSpread;
    }

    public final void registerReadingPositionHandler()
    {
        messageHandlers[13] = this::handleReadingPosition;
    }

    /**
     * Writes the opcode, then the value rotated left by 8 bits, so 0x11223344 becomes 0x22334411
     * and lands in the buffer as 22 33 44 11 under the default big-endian order.
     */
    public final void writeOpcodeInt(byte opcode, int value)
    {
        ensureNotDestroyed();
        // Reorders the value's bytes before writing it.
        int swappedValue = ((value & 0xff) << 8)
                | (((value >> 16) & 0xff) << 24)
                | (((value >> 8) & 0xff) << 16)
                | (value >>> 24);
        int position = commandBuffer.position();
        for (;;)
        {
            try {
                commandBuffer.put(opcode);
                commandBuffer.putInt(swappedValue);
                return;
            }
            catch (BufferOverflowException e) {
                reallocateCommandBuffer(position);
            }
        }
    }

    private native void nativeAttachDisplay(byte[] context, Surface surface);

    private native void nativeAttachSpreadToCompositor(@NonNull byte[] context, @NonNull byte[] compositor, int spreadIndex);

    private native void nativeBindCompositorAsTexture(@NonNull byte[] context, @NonNull byte[] compositor);

    private native void nativeBindIndexArray(@NonNull byte[] context, @NonNull byte[] indexArray);

    private native void nativeBindVertexArray(@NonNull byte[] context, @NonNull byte[] vertexArray);

    @NonNull
    private native byte[] nativeCreateCompositor(@NonNull byte[] context, boolean withAlpha);

    /**
     * The constructor treats a null result as failure.
     */
    private native byte[] nativeCreateContext(float density);

    @NonNull
    private native byte[] nativeCreateIndexArray(@NonNull byte[] context, int indexCount);

    @NonNull
    private native byte[] nativeCreateVertexArray(@NonNull byte[] context, int vertexCount);

    private native void nativeDestroyCompositor(@NonNull byte[] compositor);

    private native void nativeDestroyContext(byte[] context);

    private native void nativeDestroyIndexArray(@NonNull byte[] indexArray);

    private native void nativeDestroyVertexArray(@NonNull byte[] vertexArray);

    private native void nativeDetachDisplay(byte[] context);

    private native void nativeDetachSpreadFromCompositor(@NonNull byte[] context, int spreadIndex);

    private native long nativeGetSizeByScaling(byte[] context, int index, float scale);

    /**
     * submitCommands passes the command buffer's backing array, its offset, and the number of
     * bytes written.
     */
    private native void nativeLoadBytecode(byte[] context, byte[] bytecode, int offset, int length);

    private native void nativeOpenContainerViaApi(byte[] context, FileProvider provider, int widthMs, int heightMs,
            int reflowDelayMs, int refRatioPercent, int displayableLimitPage, int fallbackPage);

    private native void nativeResizeDisplay(byte[] context, int width, int height);

    private native void nativeSetChromiumParams(@NonNull MarsInitParams params);

    private native void nativeSetCompositorListener(@NonNull byte[] context, @NonNull byte[] compositor,
            @Nullable CompositorListener listener);

    private native void nativeSetNavErrorHandler(@NonNull byte[] context, NavErrorHandler handler);

    private native void nativeSetOpfErrorHandler(@NonNull byte[] context, OpfErrorHandler handler);

    private native void nativeSetPageCountsCacheProvider(@NonNull byte[] context, @NonNull StoredPageCountsCacheProvider provider);

    private native void nativeSetViewerClient(byte[] context, ViewerClient client);

    private native void nativeShowPage(byte[] context, int itemId, int page);

    private native void nativeUpdateIndexArray(@NonNull byte[] context, @NonNull byte[] indexArray, @NonNull ByteBuffer data);

    private native void nativeUpdateVertexArray(@NonNull byte[] context, @NonNull byte[] vertexArray, @NonNull ByteBuffer data);

    /**
     * Passes the render listener's answer to native code as an enum ordinal.
     */
    @JniCallback private int onAttemptToRender()
    {
        return renderListener.onAttemptToRender().ordinal();
    }

    @JniCallback private void onFinishBlockingTask()
    {
        for (TaskListener listener : taskListeners) {
            listener.onBlockingTaskFinished();
        }
    }

    @JniCallback private void onFinishNonBlockingTask()
    {
        for (TaskListener listener : taskListeners) {
            listener.onNonBlockingTaskFinished();
        }
    }

    /**
     * The immediate-resize callback maps to each resize listener's onStart, and
     * onLoadAdjacentSpread maps to onStop.
     */
    @JniCallback private void onFinishResizeImmediately()
    {
        for (Listener resizeListener : resizeListeners) {
            resizeListener.onStart();
        }
    }

    /**
     * Claims the receiver registered under the id; an unknown id throws IllegalArgumentException
     * from take, and the object is cast to Bitmap.
     */
    @JniCallback private void onGenerateBitmap(int id, @NonNull Object bitmap)
    {
        BitmapReceiver receiver = (BitmapReceiver) bitmapReceivers.take(id);
        if (receiver == null) {
            throw new IllegalStateException();
        }
        receiver.onBitmapCreated((Bitmap) bitmap);
    }

    /**
     * Reuses a pooled input buffer, copies the bytes into it, and runs handlers under this
     * object's lock until one returns false. The buffer returns to the pool only when the loop
     * ends normally, and an IOException becomes a RuntimeException.
     */
    @JniCallback private void onHandleMessages(@NonNull byte[] bytes)
    {
        ReusableInputBuffer buffer;
        if (pendingMessages.isEmpty()) {
            buffer = new ReusableInputBuffer();
        } else {
            buffer = pendingMessages.pop();
        }
        buffer.copyFrom(bytes);
        DataInput stream = buffer.getDataStream();

        try {
            synchronized (this) {
                // Each pass reads one opcode byte and lets its handler consume the operands, so
                // the loop body itself is empty.
                while (messageHandlers[stream.readByte()].handleMessage(stream)) {
                }
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }

        buffer.rewind();
        pendingMessages.push(buffer);
    }

    @JniCallback private void onLoadAdjacentSpread()
    {
        for (Listener resizeListener : resizeListeners) {
            resizeListener.onStop();
        }
    }

    /**
     * Stores the count before notifying, so listeners read it through getSearchMatchCount.
     */
    @JniCallback private void onSearchFinished(int matchCount)
    {
        searchMatchCount = matchCount;
        for (SearchListener listener : searchListeners) {
            listener.onSearchFinished();
        }
    }

    @JniCallback private void onSearchMatchCountUpdated(int matchCount)
    {
        searchMatchCount = matchCount;
        for (SearchListener listener : searchListeners) {
            listener.onSearchMatchCountUpdated();
        }
    }

    /**
     * Both indices are stored before any listener runs.
     */
    @JniCallback private void onSearchMatchFocusUpdated(int matchIndex, int focusIndex)
    {
        searchMatchIndex = matchIndex;
        searchFocusIndex = focusIndex;
        for (SearchListener listener : searchListeners) {
            listener.onSearchMatchFocusUpdated();
        }
    }

    @JniCallback private void onSearchReachedToEnd()
    {
        for (SearchListener listener : searchListeners) {
            listener.onSearchReachedToEnd();
        }
    }

    /**
     * Collapsed selections skip the rectangles and handles and leave an empty quad list. Otherwise
     * each 36-byte record becomes one Quad: 108 bytes give 3 quads, and a trailing partial record
     * is ignored by the integer division.
     */
    @JniCallback
    private void onSelectionBoundsChanged(
            @NonNull String trackId,
            int selectionTypeOrdinal,
            int beginIndex,
            int beginLeft,
            int beginTop,
            int beginRight,
            int beginBottom,
            int endIndex,
            int endLeft,
            int endTop,
            int endRight,
            int endBottom,
            int beginHandle,
            int endHandle,
            boolean backward,
            int highlightTypeOrdinal,
            @NonNull byte[] quads)
    {
        // Each serialized quad takes 36 bytes.
        int n = quads.length / 36;
        ArrayList<Quad> positions = new ArrayList<>(n);
        SelectionState state;
        if (selectionTypeOrdinal == SelectionState.SelectionType.COLLAPSED.ordinal()) {
            state = SelectionState.collapsed();
        } else {
            Rect beginRect = new Rect(beginLeft, beginTop, beginRight, beginBottom);
            Rect endRect = new Rect(endLeft, endTop, endRight, endBottom);
            HandleType begin = HandleType.values()[beginHandle];
            HandleType end = HandleType.values()[endHandle];
            state = SelectionState.of(new SelectionRange(
                    new SelectionPoint(beginIndex, beginRect, begin),
                    new SelectionPoint(endIndex, endRect, end),
                    backward));
            ByteArrayInputStream stream = new ByteArrayInputStream(quads);
            for (int i = 0; i < n; ++i) {
                try {
                    positions.add(Quad.read(stream));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        for (PlayerEvents listener : viewerListeners) {
            listener.onTrackChanged(trackId, state, positions, HighlightType.values()[highlightTypeOrdinal]);
        }
    }

    /**
     * Copies a full state snapshot; the state enum is rebuilt only when the code changes.
     */
    @JniCallback
    private void onUpdateStates(
            byte stateCode,
            int flags,
            int currentPage,
            int maxSpreads,
            int spreadStart,
            int currentSpread,
            int spreadCount,
            int minPage,
            int currentStart,
            int spreadModeOrdinal,
            int pageSpreadModeOrdinal,
            int spreadLimit,
            int firstPageOffset,
            int nextSpreadOffset,
            int rightIndex,
            int leftIndex,
            int pageLimit,
            float x1, float y1, float scale1, int w1, int h1, int id1,
            float x2, float y2, float scale2, int w2, int h2, int id2,
            float x3, float y3, float scale3, int w3, int h3, int id3)
    {
        if (this.stateCode != stateCode) {
            this.stateCode = stateCode;
            state = LoadState.values()[stateCode];
        }
        // Each flag is one bit, so flags 0x4001 set isShowingSpread and isContinuousScroll and
        // clear the other ten.
        isShowingSpread = ((flags & 0x1) != 0);
        isScrolling = ((flags & 0x2) != 0);
        isRenderPending = ((flags & 0x40) != 0);
        isDisplayReady = ((flags & 0x80) != 0);
        isAnimating = ((flags & 0x100) != 0);
        isZoomed = ((flags & 0x200) != 0);
        hasSelection = ((flags & 0x400) != 0);
        isCached = ((flags & 0x800) != 0);
        isSearching = ((flags & 0x1000) != 0);
        isRightToLeftLayout = ((flags & 0x2000) != 0);
        isContinuousScroll = ((flags & 0x4000) != 0);
        isPageTurnEnabled = ((flags & 0x8000) != 0);
        this.currentPage = currentPage;
        this.maxSpreads = maxSpreads;
        this.spreadStart = spreadStart;
        this.currentSpread = currentSpread;
        this.spreadCount = spreadCount;
        this.minPage = minPage;
        this.currentStart = currentStart;
        this.spreadLimit = spreadLimit;
        this.firstPageOffset = firstPageOffset;
        this.nextSpreadOffset = nextSpreadOffset;
        this.rightIndex = rightIndex;
        this.leftIndex = leftIndex;
        this.pageLimit = pageLimit;
        // The ordinals index PageSpread.values() directly, so an unknown ordinal throws.
        spreadModeCached = PageSpread.values()[spreadModeOrdinal];
        pageSpreadMode = PageSpread.values()[pageSpreadModeOrdinal];

        // Compared before update overwrites the ids, so onPageIdsChanged fires only when some
        // slot's id differs from the previous snapshot.
        boolean idChanged = ((pageStates[0].getId() != id1) ||
                             (pageStates[1].getId() != id2) ||
                             (pageStates[2].getId() != id3));

        pageStates[0].update(x1, y1, scale1, w1, h1, id1);
        pageStates[1].update(x2, y2, scale2, w2, h2, id2);
        pageStates[2].update(x3, y3, scale3, w3, h3, id3);

        // Each listener gets onStatesUpdated followed, when the ids changed, by onPageIdsChanged
        // before the next listener is called.
        for (SearchListener listener : searchListeners) {
            listener.onStatesUpdated();
            if (idChanged) {
                listener.onPageIdsChanged();
            }
        }
    }
}
