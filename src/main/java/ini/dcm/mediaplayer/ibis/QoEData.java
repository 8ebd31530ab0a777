/*
 * Collects quality-of-experience measurements for one playback session. Nested value classes model
 * buffering, seek, segment, quality, error, network, user-action, ad-action and HTTP transaction
 * events, which the mutator methods append to lists. Elapsed-time and pausable timers measure
 * stalls, seeks, pauses, buffering and network outages. Paired calls (beginSeek then endSeek,
 * startBuffering then endBuffering, a lost then restored network) turn one timer span into one
 * recorded event. Almost every mutator locks the instance; putExtra and addSegment do not.
 * clearEvents empties the event lists and stall totals, while session-wide fields such as start
 * timings, tracks and error state persist.
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Base64;

import com.google.android.exoplayer2.Format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QoEData {

    public enum ContainerType {
        MpegDash, SmoothStreaming, HttpLiveStreaming, unknown,
    }

    /**
     * Fixed at construction; clearEvents never touches it, so one QoEData instance stays bound to
     * a single session.
     */
    final String sessionId;

    public static class NetworkState {
        final QoEManager.NetworkType networkType;

        public NetworkState(QoEManager.NetworkType networkType) {
            this.networkType = networkType;
        }
    }

    public static class SourceInfo {
        String contentId;
        String contentType;
    }

    public static class DeviceInfo2 {
        String deviceModel;
        String deviceOs;
    }

    /**
     * Built only by endBuffering, which passes the buffering timer's start time divided by 1000 as
     * the first value and the elapsed duration as the second.
     */
    public static class BufferEvent {
        final int bufferIndex;
        final long bufferStartMs;

        public BufferEvent(int bufferIndex, long bufferStartMs) {
            this.bufferIndex = bufferIndex;
            this.bufferStartMs = bufferStartMs;
        }
    }

    public static class SeekEvent {

        final long seekFromMs;
        final long seekToMs;
        final long seekDurationMs;
        /**
         * Captured when the event is constructed, which endSeek does after the seek has finished,
         * so this is the second the record was made rather than when beginSeek ran.
         */
        final int seekStartSecond;

        public SeekEvent(long seekFromMs, long seekToMs, long seekDurationMs) {
            this.seekFromMs = seekFromMs;
            this.seekToMs = seekToMs;
            this.seekDurationMs = seekDurationMs;
            this.seekStartSecond = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }
    }

    public static class SegmentEvent {

        final int segmentIndex;
        final long segmentTimeMs;
        /**
         * The array reference is stored as passed, so later changes to the caller's array are
         * visible in this event.
         */
        final long[] segmentSizes;

        public SegmentEvent(int segmentIndex, long segmentTimeMs, long[] segmentSizes) {
            this.segmentIndex = segmentIndex;
            this.segmentTimeMs = segmentTimeMs;
            this.segmentSizes = segmentSizes;
        }
    }

    public static class QualityChange {
        final int qualityIndex;
        final long qualityTimeMs;
        final int qualityBitrate;

        /**
         * addQualityChange passes the current second as qualityIndex and the caller's quality id
         * as qualityBitrate, so the field names do not match what they hold.
         */
        public QualityChange(int qualityIndex, long qualityTimeMs, int qualityBitrate) {
            this.qualityIndex = qualityIndex;
            this.qualityTimeMs = qualityTimeMs;
            this.qualityBitrate = qualityBitrate;
        }
    }

    public static class ErrorEvent {
        final int errorType;
        final int errorSubtype;
        final int errorTimeSecond;

        public ErrorEvent(int errorType, int errorSubtype, int errorTimeSecond) {
            this.errorType = errorType;
            this.errorSubtype = errorSubtype;
            this.errorTimeSecond = errorTimeSecond;
        }
    }

    public static class NetworkChange {
        final QoEManager.NetworkType networkTypeValue;
        final long networkDurationMs;
        final int networkSecond;

        public NetworkChange(int networkSecond, QoEManager.NetworkType networkTypeValue, long networkDurationMs) {
            this.networkTypeValue = networkTypeValue;
            this.networkDurationMs = networkDurationMs;
            this.networkSecond = networkSecond;
        }
    }

    public static class UserAction {
        public enum Type {
            seek, pause, resume, quality, seekend
        }

        final Type type;
        final long value;
        final int second;


        public UserAction(Type type, long value) {
            this.type = type;
            this.value = value;
            // Seconds since the epoch, truncated to int; each action is stamped at creation, while
            // value carries the caller's own playback time.
            this.second = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }
    }

    public static class AdAction {
        public enum Type {
            started, completed, skipped, clicked
        }

        final Type type;
        final String adId;
        final int position;
        final int second;

        public AdAction(Type type, String adId, int position) {
            this.type = type;
            this.adId = adId;
            this.position = position;
            this.second = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Adds three free-form strings to the base network type; setNetworkState accepts either class
     * because it takes the base type.
     */
    public static class ExtendedNetworkState extends NetworkState {
        final String nameValue, typeValue, detailValue;

        public ExtendedNetworkState(QoEManager.NetworkType networkType, String nameValue, String typeValue, String detailValue) {
            super(networkType);
            this.nameValue = nameValue;
            this.typeValue = typeValue;
            this.detailValue = detailValue;
        }
    }

    public static class PlayerInfo {

        final String playerName;
        final String playerVersion;
        final String platformName;
        final String platformVersion;
        final String osName;
        final String osVersion;
        final int screenWidth;
        final int screenHeight;

        public PlayerInfo(String playerName, String playerVersion, String platformName, String platformVersion, String osName, String osVersion, int screenWidth, int screenHeight) {
            this.playerName = playerName;
            this.playerVersion = playerVersion;
            this.platformName = platformName;
            this.platformVersion = platformVersion;
            this.osName = osName;
            this.osVersion = osVersion;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
        }
    }

    public static class TransactionInfo {
        public TransactionInfo(Format format, String name, int type, int tid, int rid, int bitrate, long index, String label, long timeBase, long timeOffset, int size, long timestamp, int error, long elapsed) {
            this.format = format;
            this.name = name;
            this.type = type;
            this.tid = tid;
            this.rid = rid;
            this.bitrate = bitrate;
            this.index = index;
            this.label = label;
            this.timeBase = timeBase;
            this.timeOffset = timeOffset;
            this.size = size;
            this.timestamp = timestamp;
            this.error = error;
            this.elapsed = elapsed;
        }

        final Format format;
        final String name;
        final int type;
        final int tid;
        final int rid;
        final int bitrate;
        final long index;
        final String label;
        final long timeBase;
        final long timeOffset;
        final int size;
        final long timestamp;
        final int error;
        final long elapsed;

        @Override
        public String toString() {
            // The timestamp is printed as a float after dividing by 1000, so a timestamp of 1500
            // prints as 1.5.
            return "TransactionInfo(name=" + name +
                    ",type=" + type +
                    ",tid=" + tid +
                    ",rid=" + rid +
                    ",bitrate=" + bitrate +
                    ",index=" + index +
                    ",time=(" + timeBase + "+" + timeOffset + ")" +
                    ",size=" + size +
                    ",timestamp=" + ((float) timestamp / 1000) + // in seconds
                    ",error=" + error +
                    ",time=" + elapsed +
                    ")";
        }
    }

    /**
     * markSecond is set on creation and again on reset(); markValue is never changed by
     * resetTimeMark, so it keeps its value across resets.
     */
    public static class TimeMark {
        public TimeMark() {
            markSecond = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }

        int markSecond;
        int markValue;

        public void reset() {
            markSecond = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }
    }

    /**
     * Replaced as a whole by startRetry, so only the latest retry attempt and its start second are
     * kept; clearEvents drops it to null.
     */
    public static class RetryState {
        int retryValue;
        int startSecond;

        public RetryState(int retryValue) {
            this.retryValue = retryValue;
            this.startSecond = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
        }
    }

    public static class Representation {
        final int representationIndex;
        /**
         * Boxed so that a representation can carry a null id.
         */
        final Integer representationId;
        final Format representationInfo;

        public Representation(int representationIndex, Integer representationId, Format representationInfo) {
            this.representationIndex = representationIndex;
            this.representationId = representationId;
            this.representationInfo = representationInfo;
        }
    }

    public static class AdaptationSet {
        final int adaptationIndex;
        final String adaptationType;
        final int adaptationCount;
        final String adaptationLang;

        final Representation[] representations;

        public AdaptationSet(int adaptationIndex, String adaptationType, int adaptationCount, String adaptationLang, Representation[] representations) {
            this.adaptationIndex = adaptationIndex;
            this.adaptationType = adaptationType;
            this.adaptationCount = adaptationCount;
            this.adaptationLang = adaptationLang;
            this.representations = representations;
        }
    }

    public static class TrackList {

        final AdaptationSet[] trackArray;

        public TrackList(AdaptationSet[] trackArray) {
            this.trackArray = trackArray;
        }
    }

    /**
     * Session-level fields below are set by their setters and are not cleared by clearEvents.
     */
    PlayerInfo playerInfo;
    final SourceInfo sourceInfo = new SourceInfo();
    ContainerType containerType = ContainerType.unknown;
    String manifestUrl;
    final DeviceInfo2 deviceInfo = new DeviceInfo2();
    int frameCount;

    String playbackId;
    TrackList tracks;
    String streamType;

    final ElapsedTimer stallTimer = new ElapsedTimer();
    final ElapsedTimer seekTimer = new ElapsedTimer();
    final PausableClock playTimer = new PausableClock();
    final ElapsedTimer pauseTimer = new ElapsedTimer();
    /**
     * Null until the first call to setStartTimeOnce; later calls cannot overwrite it.
     */
    Long startTime;
    Long firstByteTime = null;
    Long readyTime = null;
    Long firstFrameTime = null;
    private final ElapsedTimer bufferingTimer = new ElapsedTimer();
    String deviceId;

    /**
     * Event lists appended by the add methods and emptied together by clearEvents.
     */
    final List<BufferEvent> bufferEvents = new LinkedList<>();
    final List<SegmentEvent> segmentEvents = new LinkedList<>();
    final List<QualityChange> qualityChanges = new LinkedList<>();
    final List<ErrorEvent> errorEvents = new LinkedList<>();

    /**
     * Running stall totals accumulated by addStallStats; the max holds the largest single value
     * seen, not a sum.
     */
    long totalStallMs = 0;
    int totalStallCount = 0;
    long maxStallMs = 0;

    final List<TransactionInfo> transactions = new LinkedList<>();
    TimeMark timeMark;
    int retryCount = 0;
    NetworkState networkState;
    final Map<String, String> extras = new HashMap<>();

    /**
     * Seek endpoints held between beginSeek and endSeek; endSeek zeroes them after recording.
     */
    private long seekFrom = 0;
    private long seekTo = 0;
    private final ElapsedTimer seekSpanTimer = new ElapsedTimer();
    final List<SeekEvent> seekRecords = new ArrayList<>();

    /**
     * Runs only while the network is reported unavailable; setNetworkAvailable turns each outage
     * into one NetworkChange.
     */
    private final ElapsedTimer networkLossTimer = new ElapsedTimer();
    final List<NetworkChange> networkChanges = new LinkedList<>();
    final List<UserAction> userActions = new LinkedList<>();
    RetryState retryState;
    /**
     * Starts as "ABR" and only markConstantBitrate changes it, to "CBR"; no shown method switches
     * it back.
     */
    String abrMode = "ABR";
    String playerErrorMessage;
    int playerErrorCode;
    int errorCode;
    String errorStack;
    boolean hasError;

    UUID drmSystemId;
    String drmServerUrl;
    /**
     * Base64 text of the last non-null DRM request; stays empty until setRequestData receives
     * data.
     */
    String requestData = "";
    String licenseResponseData = "";
    boolean drmSecure;

    final List<AdAction> adActions = new LinkedList<>();

    /**
     * networkChanges, extras, retryCount, the timers, and the error and timing fields are not
     * cleared here, so they span intervals between calls.
     */
    public synchronized void clearEvents() {
        bufferEvents.clear();
        segmentEvents.clear();
        qualityChanges.clear();
        totalStallMs = 0L;
        totalStallCount = 0;
        maxStallMs = 0L;
        transactions.clear();
        seekRecords.clear();
        errorEvents.clear();
        userActions.clear();
        adActions.clear();
        retryState = null;
    }

    public QoEData(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void setPlaybackId(String newValue) {
        this.playbackId = newValue;
    }

    public synchronized void startBuffering() {
        bufferingTimer.start();
    }

    public synchronized void stopSeek() {
        seekTimer.stop();
    }

    public synchronized void startPauseTimer() {
        pauseTimer.start();
    }

    /**
     * First caller wins: once set, later values are ignored, so a restart does not move the
     * recorded start.
     */
    public synchronized void setStartTimeOnce(long newStartTime) {
        if (startTime == null) {
            startTime = newStartTime;
        }
    }

    public synchronized void stopStall() {
        stallTimer.stop();
    }

    public synchronized void startSeekAndStall() {
        seekTimer.start();
        stallTimer.start();
    }

    /**
     * Pairs with startBuffering; the timer is stopped first so its elapsed value is final before
     * it is recorded.
     */
    public synchronized void endBuffering() {
        bufferingTimer.stop();
        // Only a timer that reports stopped after stop() produces an event; otherwise the method
        // returns and leaves the timer as it is.
        if (!bufferingTimer.isStopped()) {
            return;
        }

        addBufferEvent((int) (bufferingTimer.getStartTime() / 1000L),
                bufferingTimer.getElapsed());
        // Resetting after recording lets the next startBuffering measure a fresh span instead of
        // adding to this one.
        bufferingTimer.reset();
    }

    /**
     * Resumes the play clock before logging, so pause and resume pairs exclude paused time from
     * playTimer.
     */
    public synchronized void addResume(long timeMs) {
        playTimer.resume();
        userActions.add(new UserAction(UserAction.Type.resume, timeMs));
    }

    public synchronized void addSeek(long timeMs) {
        userActions.add(new UserAction(UserAction.Type.seek, timeMs));
    }

    public synchronized void setFirstFrameTime(long arg) {
        firstFrameTime = arg;
    }

    public synchronized void setFirstByteTime(long arg) {
        firstByteTime = arg;
    }

    public synchronized void addAdStarted(String adId, int position) {
        adActions.add(new AdAction(AdAction.Type.started, adId, position));
    }

    public synchronized void markError() {
        hasError = true;
    }

    public synchronized void setReadyTime(long arg) {
        readyTime = arg;
    }

    public synchronized void addAdSkipped(String adId, int position) {
        adActions.add(new AdAction(AdAction.Type.skipped, adId, position));
    }

    public synchronized void addQualitySwitch(long timeMs) {
        userActions.add(new UserAction(UserAction.Type.quality, timeMs));
    }

    /**
     * NO_WRAP keeps the Base64 text on one line; a null argument leaves the previous value, which
     * starts as an empty string.
     */
    public synchronized void setLicenseResponse(byte[] data) {
        if (data != null) {
            licenseResponseData = Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    public synchronized void addAdCompleted(String adId, int position) {
        adActions.add(new AdAction(AdAction.Type.completed, adId, position));
    }

    public synchronized void setNetworkState(NetworkState newValue) {
        networkState = newValue;
    }

    /**
     * Does not take the instance lock, unlike most mutators here, and a repeated key overwrites
     * the earlier value.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    public synchronized void setManifestUrl(String url) {
        this.manifestUrl = url;
    }

    public synchronized void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    /**
     * Only the first non-null list is kept; passing null while tracks is still null leaves it
     * null, so a later call can still set it.
     */
    public synchronized void setTracks(TrackList newValue) {
        // only update once
        if (tracks != null) {
            return;
        }
        this.tracks = newValue;
    }

    public void recordError(int code, Throwable t) {
        // The stack trace is formatted before taking the lock, so the synchronized block only
        // compares and assigns fields.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String stackTrace = sw.toString();

        synchronized (this) {
            // Only the first error is kept, and markError sets the same flag, so after markError
            // this method records nothing.
            if (hasError) {
                return;
            } else {
                hasError = true;
            }
            this.errorCode = code;
            this.errorStack = stackTrace;
        }
    }

    public synchronized void setPlayerError(int errorCode, String description) {
        playerErrorCode = errorCode;
        playerErrorMessage = description;
    }

    public synchronized void setDrm(UUID systemId, String serverUrl, boolean secure) {
        pauseTimer.stop();
        drmSystemId = systemId;
        drmServerUrl = serverUrl;
        drmSecure = secure;
    }

    private void addBufferEvent(int bufferIndex, long bufferStartMs) {
        synchronized (this) {
            bufferEvents.add(new BufferEvent(bufferIndex, bufferStartMs));
        }
    }

    public synchronized void beginSeek(long from, long to) {
        seekFrom = from;
        seekTo = to;
        seekSpanTimer.start();
    }

    /**
     * Appends without synchronizing, unlike the other event adders.
     */
    public void addSegment(int segmentIndex, long timeMs, long[] segmentSizes) {
        segmentEvents.add(new SegmentEvent(segmentIndex, timeMs, segmentSizes));
    }

    public synchronized void addQualityChange(long timeMs, int qualityId) {
        // Skips a value equal to the most recent entry, so ids 3, 3, 5 produce two entries (3 and
        // 5); a return to an earlier id after a change is still recorded.
        if (!qualityChanges.isEmpty()
                && qualityChanges.get(qualityChanges.size() - 1).qualityBitrate == qualityId) {
            return;
        }

        qualityChanges.add(new QualityChange(QoEManager.QoEUtils.currentTimeSeconds(), timeMs, qualityId));
    }

    public synchronized void addError(int what, int extra) {
        errorEvents.add(new ErrorEvent(what, extra, QoEManager.QoEUtils.currentTimeSeconds()));
    }

    /**
     * Totals add up while the maximum keeps the larger value: with a stored max of 200 and an
     * incoming 150, the max stays 200 while both totals grow.
     */
    public synchronized void addStallStats(long totalStallMs, int totalStallCount, long maxStallMs) {
        this.totalStallMs += totalStallMs;
        this.totalStallCount += totalStallCount;
        if (maxStallMs > this.maxStallMs)
            this.maxStallMs = maxStallMs;
    }

    public synchronized void addTransaction(TransactionInfo tx) {
        transactions.add(tx);
    }

    public synchronized void setNetworkAvailable(boolean available, QoEManager.NetworkType networkType) {
        if (!available) {
            // Repeated loss reports do not restart the timer, so an outage is measured from its
            // first report.
            if (!networkLossTimer.isStarted()) {
                networkLossTimer.start();
            }
        }

        // A restore with no outage in progress records nothing; otherwise the outage length, the
        // current second and the given type become one NetworkChange.
        if (available) {
            if (networkLossTimer.isStarted()) {
                networkLossTimer.stop();
                networkChanges.add(new NetworkChange((int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L), networkType, networkLossTimer.getElapsed()));
                // Reset after recording so the next outage is measured from zero.
                networkLossTimer.reset();
            }
        }
    }

    public synchronized void addPause(long timeMs) {
        playTimer.pause();
        userActions.add(new UserAction(UserAction.Type.pause, timeMs));
    }

    /**
     * Same encoding as setLicenseResponse; null input leaves the previous request text unchanged.
     */
    public synchronized void setRequestData(byte[] data) {
        if (data != null) {
            requestData = Base64.encodeToString(data, Base64.NO_WRAP);
        }
    }

    /**
     * Replaces any earlier retry state and stamps its start second; retryCount below is a separate
     * counter this method does not change.
     */
    public synchronized void startRetry(int retryCount) {
        retryState = new RetryState(retryCount);
    }

    public synchronized void addAdClicked(String adId, int position) {
        adActions.add(new AdAction(AdAction.Type.clicked, adId, position));
    }

    /**
     * Pairs with beginSeek; a seek timer that does not report stopped yields a warning instead of
     * a SeekEvent.
     */
    public synchronized void endSeek() {
        seekSpanTimer.stop();
        if (seekSpanTimer.isStopped()) {
            long elapsed = seekSpanTimer.getElapsed();
            seekRecords.add(new SeekEvent(seekFrom, seekTo, elapsed));
        } else {
            MediaLog.warn("QoEData", "Seeking doesn't have started.");
        }

        // Runs whether or not a record was made, so the next beginSeek starts from a zeroed timer
        // and zero endpoints.
        seekSpanTimer.reset();
        seekFrom = 0;
        seekTo = 0;
    }

    /**
     * Creates the mark lazily on first use; later calls only re-stamp its second.
     */
    public synchronized void resetTimeMark() {
        if (timeMark == null) {
            timeMark = new TimeMark();
        } else {
            timeMark.reset();
        }
    }

    public synchronized void markConstantBitrate() {
        abrMode = "CBR";
    }

    /**
     * Never reset by clearEvents, so the count spans the whole session.
     */
    public synchronized void incrementRetry() {
        retryCount++;
    }
}
