/*
 * Converts batches of stored positions, either span-id ranges or DOM positions, into EPUB CFI
 * range strings off the main thread. submit puts a ConvertTask both in the worker's blocking queue
 * and in a pending list; ConverterThread takes it, builds or checks one CFI per target using
 * CfiIndex trees from the shared IndexCache, and posts the strings to the main looper. There
 * deliverResults turns them into per-target statuses and calls the callback, unless cancelAll or
 * stop has already answered with null.
 */
package com.talbeza.bookreader;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.CfiParser;
import unnamed.Page;
import unnamed.Task2;
import unnamed.WorkerThread;

public class PausableDownload {

    /**
     * Orders targets by spanId; this changes only processing order, not where results land.
     */
    public static final Comparator TARGET_ORDER = (first, second) -> compareTargets((SpanTarget) first, (SpanTarget) second);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final FileProvider fileProvider;

    public final Page[] documents;

    public final IndexCache cache;

    public final TaskQueue tasks;

    public final WorkerThread converterThread;

    /**
     * Set by stop; once true, convert drops any task it still takes.
     */
    public boolean stopped;

    public PausableDownload(FileProvider fp, Page[] src, IndexCache nodeCache) {
        fileProvider = fp;
        documents = src;
        cache = nodeCache;
        tasks = new TaskQueue();
        converterThread = new ConverterThread(tasks);
        converterThread.start();
    }

    /**
     * Each pending task is cancelled and answered with null, then pending and the queue's
     * not-yet-taken entries are emptied; a task already running still reaches deliverResults,
     * which returns early when isCancelled reports it.
     */
    public void cancelAll() {
        tasks.cancelAll();
        tasks.clear();
    }

    /**
     * Marks a document on every pending task; on delivery its targets become CANCELLED with no
     * CFI.
     */
    public void notifyCancelled(String documentPath) {
        tasks.notifyCancelled(documentPath);
    }

    /**
     * stopped is set before cancelling so a task the worker takes meanwhile is dropped, not
     * converted.
     */
    public void stop() {
        stopped = true;
        cancelAll();
        converterThread.quit();
        cache.clear();
    }

    /**
     * On a miss the document is loaded and parsed; any failure, including parse's invalid-XHTML
     * IllegalArgumentException, gives null and caches nothing, so a later call retries.
     */
    public final CfiIndex loadIndex(String href) {
        CfiIndex index = cache.get(href);
        if (index != null) {
            return index;
        }
        try {
            index = CfiIndex.load(fileProvider, href);
        } catch (IOException | XmlPullParserException | RuntimeException ignored) {
            return null;
        }
        cache.put(href, index);
        return index;
    }

    /**
     * Matches the page whose source path equals href exactly and returns that page's own index; -1
     * when none matches.
     */
    public final int findDocumentIndex(String href) {
        for (Page item : documents) {
            if (item.getSource().getPath().equals(href)) {
                return item.getIndex();
            }
        }
        return -1;
    }

    public void submit(ConversionType type, SpanTarget[] spans, boolean validate, ResultCallback callback) {
        ConvertTask task = new ConvertTask(type, spans, validate, callback);
        tasks.enqueue(task);
    }

    public enum ConversionStatus {
        CONVERTED, UNCONVERTED, FAILED, CANCELLED
    }

    public static class ConversionResult {
        public final String spanId;
        public final String cfi;
        public final ConversionStatus status;

        public ConversionResult(String spanId, String cfi, ConversionStatus status) {
            // A result carries a CFI exactly when it is CONVERTED or UNCONVERTED; FAILED and
            // CANCELLED must carry none.
            if ((cfi == null && (status == ConversionStatus.CONVERTED || status == ConversionStatus.UNCONVERTED)) ||
                    (cfi != null && (status == ConversionStatus.FAILED || status == ConversionStatus.CANCELLED))) {
                throw new IllegalArgumentException();
            }
            this.spanId = spanId;
            this.cfi = cfi;
            this.status = status;
        }
    }

    public enum ConversionType {
        DOM_POSITION,
        SPAN_FORMAT
    }

    /**
     * Blocking queue for the worker plus a list of submitted tasks not yet answered; the worker
     * drains the queue, while cancellation and notifyCancelled act on pending.
     */
    public class TaskQueue extends LinkedBlockingQueue<ConvertTask> {

        public final ArrayList<ConvertTask> pending = new ArrayList<>();

        public boolean enqueue(ConvertTask t) {
            pending.add(t);
            return super.add(t);
        }

        @Override
        public boolean add(ConvertTask t) {
            return enqueue(t);
        }

        public void cancelAll() {
            for (ConvertTask task : pending) {
                task.cancel();
                task.callback.onComplete(null);
            }
            pending.clear();
        }

        /**
         * Overloads the queue's remove and touches pending only; from deliverResults the worker
         * has already taken the task off the queue.
         */
        public void remove(ConvertTask t) {
            pending.remove(t);
        }

        public void notifyCancelled(String documentPath) {
            for (ConvertTask task : pending) {
                task.addCancelledId(documentPath);
            }
        }
    }

    public class ConverterThread extends WorkerThread {

        public ConverterThread(BlockingQueue queue) {
            super(queue, 10);
        }

        @Override
        public void process(Task2 t) {
            convert((ConvertTask) t);
        }

        /**
         * Runs on the worker thread; only delivery is posted to the main looper, so callbacks and
         * pending edits in deliverResults happen on the main thread.
         */
        public void convert(ConvertTask task) {
            if (stopped) {
                return;
            }
            String[] cfis;
            switch (task.type) {
                case SPAN_FORMAT:
                    cfis = convertSpanFormats(task.spans, task.validate);
                    break;
                case DOM_POSITION:
                    cfis = convertPositions(task.spans, task.validate);
                    break;
                default:
                    throw new IllegalStateException();
            }
            mainHandler.post(() -> deliverResults(task, cfis));
        }

        /**
         * Works through a sorted copy but writes each CFI at the target's index in the original
         * array, so cfis lines up with spans. Targets not in span format pass through only if
         * already an EPUB CFI that passes validation when asked; otherwise their slot stays null.
         */
        public final String[] convertSpanFormats(SpanTarget[] spans, boolean validate) {
            SpanTarget[] ordered = Arrays.copyOf(spans, spans.length);
            Arrays.sort(ordered, TARGET_ORDER);
            String[] cfis = new String[spans.length];

            for (SpanTarget span : ordered) {
                // Identity lookup: equal-looking targets keep their own slots, but one object
                // listed twice fills only its first slot.
                int spanIndex = indexOfIdentity(spans, span);
                if (!PositionUtils.containsSpanFormat(span.spanId)) {
                    if (CfiParser.isEpubCfi(span.spanId) && (!validate || isValidPosition(span.spanId))) {
                        cfis[spanIndex] = span.spanId;
                    }
                    continue;
                }

                SpanRange range = SpanRange.parse(span.spanId);
                if (range != null) {
                    cfis[spanIndex] = cfiFromLocation(range);
                }
            }
            return cfis;
        }

        public final String[] convertPositions(SpanTarget[] spans, boolean validate) {
            SpanTarget[] ordered = Arrays.copyOf(spans, spans.length);
            Arrays.sort(ordered, TARGET_ORDER);
            String[] cfis = new String[spans.length];

            for (SpanTarget span : ordered) {
                int spanIndex = indexOfIdentity(spans, span);
                if (!PositionUtils.containsDomPosition(span.spanId)) {
                    if (CfiParser.isEpubCfi(span.spanId) && (!validate || isValidPosition(span.spanId))) {
                        cfis[spanIndex] = span.spanId;
                    }
                    continue;
                }

                DomRange range = DomRange.parse(span.spanId);
                if (range != null) {
                    cfis[spanIndex] = cfiFromRange(range);
                }
            }
            return cfis;
        }

        /**
         * Accepts a CFI only when it splits into exactly three parts, its spine index is within
         * documents, both endpoints resolve in that document's tree with the first part prefixed,
         * and start does not come after end. A part without ':' parses its whole text as the
         * offset.
         */
        public final boolean isValidPosition(String cfi) {
            ArrayList<String> path = CfiParser.splitParts(cfi);
            if (path.size() != 3) {
                return false;
            }

            int spineIndex = CfiParser.getSpineIndex(cfi);
            if (spineIndex < 0 || spineIndex >= documents.length) {
                return false;
            }

            String href = documents[spineIndex].getSource().getPath();
            CfiIndex index = loadIndex(href);
            if (index == null) {
                return false;
            }

            String docPos = path.get(0);
            String startPos = path.get(1);
            String endPos = path.get(2);
            CfiIndex.CfiNode startNode = index.resolve(docPos + startPos);
            CfiIndex.CfiNode endNode = index.resolve(docPos + endPos);
            if (startNode == null || endNode == null) {
                return false;
            }

            // The offset after each part's last ':' must parse as an int. If it does not, the
            // position is rejected.
            String startOffsetString = startPos.substring(startPos.lastIndexOf(':') + 1);
            String endOffsetString = endPos.substring(endPos.lastIndexOf(':') + 1);
            int startOffset;
            int endOffset;
            try {
                startOffset = Integer.parseInt(startOffsetString);
                endOffset = Integer.parseInt(endOffsetString);
            } catch (NumberFormatException ignored) {
                return false;
            }

            return CfiIndex.isOrdered(startNode, startOffset, endNode, endOffset);
        }

        /**
         * Runs on the main thread. cancelAll cancels and answers a task together, so a cancelled
         * task is only taken off pending here.
         */
        public final void deliverResults(ConvertTask task, String[] cfis) {
            tasks.remove(task);
            if (task.isCancelled()) {
                return;
            }
            ConversionResult[] results = new ConversionResult[cfis.length];
            for (int i = 0; i < cfis.length; i++) {
                String docPath = task.spans[i].documentPath;
                // A cancelled document wins over any computed CFI; a CFI converted from the task's
                // format is CONVERTED, one passed through unchanged is UNCONVERTED, and no CFI is
                // FAILED.
                boolean cancelled = task.cancelledIds.contains(docPath);
                String cfi = cancelled ? null : cfis[i];
                ConversionStatus status;
                if (cfi != null) {
                    if (checkSupportedType(task.type, task.spans[i].spanId)) {
                        status = ConversionStatus.CONVERTED;
                    } else {
                        status = ConversionStatus.UNCONVERTED;
                    }
                } else if (cancelled) {
                    status = ConversionStatus.CANCELLED;
                } else {
                    status = ConversionStatus.FAILED;
                }
                results[i] = new ConversionResult(task.spans[i].spanId, cfi, status);
            }
            task.callback.onComplete(results);
        }

        /**
         * rangeId is both the href whose tree is loaded and the path matched against pages for the
         * spine step.
         */
        public final String cfiFromRange(DomRange range) {
            CfiIndex index = loadIndex(range.rangeId);
            if (index == null) {
                return null;
            }

            CfiIndex.CfiNode startNode = PositionUtils.resolve(index, range.start);
            CfiIndex.CfiNode endNode = PositionUtils.resolve(index, range.end);
            if (startNode == null || endNode == null) {
                return null;
            }

            return formatCfi(range.rangeId, startNode, range.start.offset, endNode, range.end.offset);
        }

        public final String cfiFromLocation(SpanRange range) {
            CfiIndex index = loadIndex(range.spanId);
            if (index == null) {
                return null;
            }

            CfiIndex.CfiNode startNode = index.getNodeById(range.start.name);
            CfiIndex.CfiNode endNode = index.getNodeById(range.end.name);
            if (startNode == null || endNode == null) {
                return null;
            }

            // Span offsets count from the start of each span's first text run; buildRangeCfi
            // rejects offsets past its length.
            CfiIndex.CfiNode startTextNode = startNode.textNodeAt(0);
            CfiIndex.CfiNode endTextNode = endNode.textNodeAt(0);
            if (startTextNode == null || endTextNode == null) {
                return null;
            }

            return formatCfi(range.spanId, startTextNode, range.start.index, endTextNode, range.end.index);
        }

        public final String formatCfi(String href, CfiIndex.CfiNode startNode, int startOffset, CfiIndex.CfiNode endNode, int endOffset) {
            String range = CfiIndex.buildRangeCfi(startNode, startOffset, endNode, endOffset);
            if (range == null) {
                return null;
            }

            // spine step followed by the range inside the document
            int spineIndex = findDocumentIndex(href);
            // Example: spine index 3 and range "/4,/2/1:5,/6/3:7" give
            // "epubcfi(/6/3!/4,/2/1:5,/6/3:7)".
            return "epubcfi(/6/" + spineIndex + "!" + range + ")";
        }
    }

    /**
     * documentPath is used only to match cancellations in deliverResults; conversion reads spanId
     * alone.
     */
    public static class SpanTarget {
        public final String documentPath;
        public final String spanId;

        public SpanTarget(String path, String spanId) {
            this.documentPath = path;
            this.spanId = spanId;
        }
    }

    public class ConvertTask extends Task2 {

        public final HashSet<String> cancelledIds = new HashSet<>();

        public final ConversionType type;

        public final SpanTarget[] spans;

        public final ResultCallback callback;

        public final boolean validate;

        public ConvertTask(ConversionType type, SpanTarget[] spans, boolean validate, ResultCallback callback) {
            this.type = type;
            this.spans = spans;
            this.callback = callback;
            this.validate = validate;
        }

        @Override
        public void onError(Throwable e) {
            // A worker failure still answers the task with null on the main thread and removes it
            // from pending.
            mainHandler.post(() -> finish());
        }

        public final void finish() {
            tasks.remove(this);
            callback.onComplete(null);
        }

        public void addCancelledId(String documentPath) {
            cancelledIds.add(documentPath);
        }
    }

    public interface ResultCallback {
        void onComplete(ConversionResult[] cfis);
    }

    /**
     * True when target is written in the format this type converts, which separates CONVERTED from
     * UNCONVERTED.
     */
    public static boolean checkSupportedType(ConversionType type, String target) {
        switch (type) {
            case SPAN_FORMAT:
                return PositionUtils.containsSpanFormat(target);
            case DOM_POSITION:
                return PositionUtils.containsDomPosition(target);
            default:
                throw new IllegalArgumentException();
        }
    }

    public static int indexOfIdentity(Object[] array, Object item) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public static int compareTargets(SpanTarget a, SpanTarget b) {
        return a.spanId.compareTo(b.spanId);
    }
}
