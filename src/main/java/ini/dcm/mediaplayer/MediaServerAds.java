/*
 * Runs an ad session for an attached IbisPlayer. Message 0 on a private handler thread can first
 * load a PAL nonce, then posts the ad parameters to the session initialization uri and loads the
 * returned manifest into the player. Each non-empty timeline change fetches the tracking url,
 * parses its avails into MediaTailorAdEvent objects and reports ads not seen before. When the
 * playing period's uid matches a tracked adId, a progress check repeats every 100 ms on the
 * handler thread, firing start and quartile events and beacons until the next period change
 * completes the ad; release() ends the thread and clears state.
 */
package ini.dcm.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.pal.ConsentSettings;
import com.google.ads.interactivemedia.pal.NonceLoader;
import com.google.ads.interactivemedia.pal.NonceManager;
import com.google.ads.interactivemedia.pal.NonceRequest;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.QoEManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.HttpClient;

public class MediaServerAds {

    /**
     * Starts the handler thread right away, so each instance owns a running thread until release()
     * quits it. EventHandler and ProgressRunnable are built here on that thread's looper. A
     * NonceLoader with default consent settings is made only when PAL settings are given; without
     * one, message 0 skips nonce loading and the request body has no paln entry. Timeouts of -1,
     * the Builder defaults, are replaced with 2000 ms on first use.
     */
    private MediaServerAds(@NonNull Context context,
                           @NonNull String sessionInitializationUri,
                           @Nullable HashMap<String, String> requestParameters,
                           long timeoutMs,
                           long trackingTimeoutMs,
                           @Nullable OnAdEventListener onAdEventListener,
                           @Nullable OnAdErrorListener onAdErrorListener,
                           @Nullable OnAdTrackingListener onAdTrackingListener,
                           boolean beaconTransmissionEnabled,
                           @Nullable PALSettings palSettings,
                           @Nullable HashMap<String, String> requestHeaders) {
        this.context = context;
        this.sessionInitializationUri = sessionInitializationUri;
        this.requestParameters = requestParameters;
        this.timeoutMs = timeoutMs;
        this.adEventListener = onAdEventListener;
        this.adErrorListener = onAdErrorListener;
        this.adTrackingListener = onAdTrackingListener;
        this.playerListener = new MediaServerAdsPlayerListener();
        this.handlerThread = new HandlerThread("MediaServerAdsRequestHandler");
        this.handlerThread.start();
        this.eventHandler = new EventHandler(this, handlerThread.getLooper());
        this.progressRunnable = new ProgressRunnable(this);
        this.adEvents = new ArrayList<>();
        this.trackingTimeoutMs = trackingTimeoutMs;
        this.palSettings = palSettings;
        this.beaconTransmissionEnabled = beaconTransmissionEnabled;
        this.beaconRequestHeaders = requestHeaders;
        if (palSettings != null) {
            this.nonceLoader = new NonceLoader(this.context,
                    ConsentSettings.builder().build());
        }
    }

    /**
     * Error codes that reportAdError hands to OnAdErrorListener.onAdError and adds to the QoE
     * data. The catch blocks below choose the code by where a request or its parsing failed.
     */
    public static final int PAL_UNKNOWN_ERROR = 100;
    public static final int PAL_EMPTY_NONCE = 101;
    public static final int PAL_INVALID_CONTEXT = 102;
    public static final int PAL_INVALID_NONCE_REQUEST = 103;
    public static final int PAL_NONCE_TOO_LONG = 104;
    public static final int PAL_PUBLIC_KEY_FAILED_TO_LOAD = 202;
    public static final int PAL_FAILED_TO_LOAD_KEYSET = 203;
    public static final int PAL_ENCRYPTION_FAILED = 204;
    public static final int FAILED_TO_REQUEST_SESSION_INITIALIZATION = 1005;
    public static final int FAILED_TO_REQUEST_AD_TRACKING = 1006;
    public static final int FAILED_TO_REQUEST_BEACON = 1007;
    public static final int UNKNOWN_SESSION_INITIALIZATION_RESPONSE = 1010;
    public static final int UNKNOWN_AD_TRACKING_RESPONSE = 1011;
    public static final int INVALID_ARGUMENTS = 1101;
    public static final int UNKNOWN_ERROR = 900;

    /**
     * Values delivered through OnAdEventListener. STARTED, the three quartiles and COMPLETED also
     * serve as the per-ad progress state in currentEvent, which checkAdProgress advances by at
     * most one step per call.
     */
    public enum Event {
        COMPLETED,
        FIRST_QUARTILE,
        SESSION_INITIALIZED,
        MIDPOINT,
        PAUSED,
        RESUMED,
        STARTED,
        THIRD_QUARTILE
    }

    /**
     * Beacon kinds looked up by sendBeacons, which compares each constant name with a tracking
     * event's eventType upper-cased in Locale.US, so a server value such as firstQuartile selects
     * FIRSTQUARTILE. Renaming a constant breaks that match.
     */
    public enum BeaconEvent {
        START,
        COMPLETE,
        FIRSTQUARTILE,
        MIDPOINT,
        THIRDQUARTILE
    }

    public static class IllegalContentUriException extends IllegalArgumentException {
        public IllegalContentUriException(String s) {
            super(s);
        }
    }

    /**
     * Collects the options handed to the private constructor; only the context and the session
     * initialization uri are required. Both timeouts start at -1, meaning unset, which the request
     * methods turn into 2000 ms. A PALSettings instance is kept by reference, so setter calls made
     * on it later are still seen when the nonce request is built.
     */
    public static class Builder {

        public Builder(@NonNull Context context, @NonNull String sessionInitializationUri) {
            MediaLog.logExit(
                    String.format(Locale.US, "context: %s, sessionInitializationUri: %s",
                            context, sessionInitializationUri)
            );
            this.mContext = context;
            this.mSessionInitializationUri = sessionInitializationUri;
            MediaLog.logEnter("<void>");
        }

        /**
         * Build a new configured MediaServerAds object.
         *
         * @return The configured MediaServerAds object.
         */
        @NonNull
        public MediaServerAds build() {
            MediaLog.logExit("");
            MediaServerAds mediaServerAds = new MediaServerAds(mContext, mSessionInitializationUri,
                    mRequestParameters, mTimeoutMs, mTrackingTimeoutMs, mOnAdEventListener, mOnAdErrorListener,
                    mOnAdTrackingListener, mEnableBeaconTransmission, mPALSettings, mBeaconTransmissionRequestHeaders);
            MediaLog.logEnter(String.format(Locale.US, "%s", mediaServerAds));
            return mediaServerAds;
        }

        /**
         * Disable beacon transmission.
         * Beacon transmission is enabled by default.
         *
         * @return The Builder instance.
         */
        @NonNull
        public Builder disableBeaconTransmission() {
            MediaLog.logExit("");
            mEnableBeaconTransmission = false;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Add the listener to listen ad errors.
         *
         * @param listener The listener to listen for ad errors.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setAdErrorListener(@Nullable OnAdErrorListener listener) {
            MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
            mOnAdErrorListener = listener;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Add the listener to listen ad events.
         *
         * @param listener The listener to listen ad events.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setAdEventListener(@Nullable OnAdEventListener listener) {
            MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
            mOnAdEventListener = listener;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Add the listener to listen ad tracking.
         *
         * @param listener The listener to listen ad tracking.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setAdTrackingListener(@Nullable OnAdTrackingListener listener) {
            MediaLog.logExit(String.format(Locale.US, "listener: %s", listener));
            mOnAdTrackingListener = listener;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Set the request headers sent with beacon transmissions.
         *
         * @param requestHeaders The request headers.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setBeaconTransmissionRequestHeaders(@Nullable HashMap<String, String> requestHeaders) {
            MediaLog.logExit(String.format(Locale.US, "requestHeaders: %s", requestHeaders));
            mBeaconTransmissionRequestHeaders = requestHeaders;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Set the PAL settings used to generate a nonce.
         *
         * @param palSettings The PAL settings.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setPALSettings(@Nullable PALSettings palSettings) {
            MediaLog.logExit(String.format(Locale.US, "palSettings: %s", palSettings));
            mPALSettings = palSettings;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Set the ads parameters sent with the session initialization request.
         *
         * @param requestParameters The ads parameters.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setSessionInitializationRequestParameters(@Nullable HashMap<String, String> requestParameters) {
            MediaLog.logExit(String.format(Locale.US, "requestParameters: %s", requestParameters));
            mRequestParameters = requestParameters;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Set the timeout of the session initialization request.
         *
         * @param timeoutMs The timeout in milliseconds.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setSessionInitializationTimeoutMs(@IntRange(from = 1) int timeoutMs) {
            MediaLog.logExit(String.format(Locale.US, "timeoutMs: %s", timeoutMs));
            // The int is widened to long here; the session request later casts it back to int for
            // HttpClient.
            mTimeoutMs = timeoutMs;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }

        /**
         * Set the timeout of the ad tracking request.
         *
         * @param timeoutMs The timeout in milliseconds.
         * @return The Builder instance.
         */
        @NonNull
        public Builder setTrackingTimeoutMs(@IntRange(from = 1) long timeoutMs) {
            MediaLog.logExit(String.format(Locale.US, "timeoutMs: %s", timeoutMs));
            mTrackingTimeoutMs = timeoutMs;
            MediaLog.logEnter(String.format(Locale.US, "%s", this));
            return this;
        }
        private final Context mContext;

        private HashMap<String, String> mBeaconTransmissionRequestHeaders;
        private PALSettings mPALSettings;
        private HashMap<String, String> mRequestParameters;
        private final String mSessionInitializationUri;
        private OnAdErrorListener mOnAdErrorListener;
        private OnAdEventListener mOnAdEventListener;
        private OnAdTrackingListener mOnAdTrackingListener;
        private long mTimeoutMs = -1L;
        private long mTrackingTimeoutMs = -1L;
        private boolean mEnableBeaconTransmission = true;
    }

    /**
     * One ad parsed from an avail in the tracking response. adId is compared with the string form
     * of a player period uid to detect ad playback. duration and startTime are in seconds, as read
     * from durationInSeconds and startTimeInSeconds. The pair adId plus startTime decides whether
     * a later tracking response repeats an ad already seen.
     */
    public static class MediaTailorAdEvent {

        public final String adId;
        public final String adParameters;
        public final String adSystem;
        public final String adTitle;
        public final String creativeId;
        public final ArrayList<HashMap<String, String>> extensions;
        public final String vastAdId;
        public final double duration;
        public final double startTime;
        public final ArrayList<TrackingEvent> trackingEvents;

        public MediaTailorAdEvent(String adId, String adParameters, String adSystem, String adTitle,
                                  String creativeId, ArrayList<HashMap<String, String>> extensions,
                                  String vastAdId, double duration, double startTime,
                                  ArrayList<TrackingEvent> trackingEvents) {
            this.adId = adId;
            this.adParameters = adParameters;
            this.adSystem = adSystem;
            this.adTitle = adTitle;
            this.creativeId = creativeId;
            this.extensions = extensions;
            this.vastAdId = vastAdId;
            this.duration = duration;
            this.startTime = startTime;
            this.trackingEvents = trackingEvents;
        }

        /**
         * Beacon urls for one event type. sendBeacons uses only the first TrackingEvent whose
         * eventType matches the requested BeaconEvent, so a later entry with the same type is
         * never sent.
         */
        public static class TrackingEvent {

            public TrackingEvent(ArrayList<String> beaconUrls, String eventType) {
                MediaLog.logExit(
                        String.format(Locale.US, "beaconUrls: %s, eventType: %s",
                                beaconUrls, eventType)
                );
                this.beaconUrls = beaconUrls;
                this.eventType = eventType;
                MediaLog.logEnter("<void>");
            }

            public final ArrayList<String> beaconUrls;
            public final String eventType;
        }
    }

    /**
     * Optional inputs for the PAL nonce request. Each field stays null until its setter is called,
     * and generateNonceRequest passes only the non-null ones to NonceRequest.Builder, leaving the
     * rest at that builder's defaults. The values are read when message 0 is handled, not when
     * MediaServerAds is built.
     */
    public static class PALSettings {
        private Boolean mContinuousPlayback;
        private String mDescriptionUrl;
        private Boolean mIconsSupported;
        private Integer mNonceLengthLimit;
        private String mPlayerType;
        private String mPlayerVersion;
        private String mPpid;
        private String mSessionId;
        private Set<Integer> mSupportedApiFrameworks;
        private Integer mVideoPlayerHeight;
        private Integer mVideoPlayerWidth;
        private Boolean mWillAdAutoPlay;
        private Boolean mWillAdPlayMuted;

        public void setContinuousPlayback(@Nullable Boolean toggle) {
            MediaLog.logExit(String.format(Locale.US, "toggle: %s", toggle));
            mContinuousPlayback = toggle;
            MediaLog.logEnter("<void>");
        }

        public void setDescriptionUrl(@Nullable String descriptionUrl) {
            MediaLog.logExit(String.format(Locale.US, "descriptionUrl: %s", descriptionUrl));
            mDescriptionUrl = descriptionUrl;
            MediaLog.logEnter("<void>");
        }

        public void setIconsSupported(@Nullable Boolean toggle) {
            MediaLog.logExit(String.format(Locale.US, "toggle: %s", toggle));
            mIconsSupported = toggle;
            MediaLog.logEnter("<void>");
        }

        public void setNonceLengthLimit(@Nullable Integer nonceLengthLimit) {
            MediaLog.logExit(String.format(Locale.US, "nonceLengthLimit: %s", nonceLengthLimit));
            mNonceLengthLimit = nonceLengthLimit;
            MediaLog.logEnter("<void>");
        }

        public void setPlayerType(@Nullable String playerType) {
            MediaLog.logExit(String.format(Locale.US, "playerType: %s", playerType));
            mPlayerType = playerType;
            MediaLog.logEnter("<void>");
        }

        public void setPlayerVersion(@Nullable String playerVersion) {
            MediaLog.logExit(String.format(Locale.US, "playerVersion: %s", playerVersion));
            mPlayerVersion = playerVersion;
            MediaLog.logEnter("<void>");
        }

        public void setPpid(@Nullable String ppid) {
            MediaLog.logExit(String.format(Locale.US, "ppid: %s", ppid));
            mPpid = ppid;
            MediaLog.logEnter("<void>");
        }

        public void setSessionId(@Nullable String sessionId) {
            MediaLog.logExit(String.format(Locale.US, "sessionId: %s", sessionId));
            mSessionId = sessionId;
            MediaLog.logEnter("<void>");
        }

        public void setSupportedApiFrameworks(@Nullable Set<Integer> supportedApiFrameworks) {
            MediaLog.logExit(
                    String.format(Locale.US, "supportedApiFrameworks: %s", supportedApiFrameworks)
            );
            mSupportedApiFrameworks = supportedApiFrameworks;
            MediaLog.logEnter("<void>");
        }

        public void setVideoPlayerHeight(@Nullable Integer videoPlayerHeight) {
            MediaLog.logExit(String.format(Locale.US, "videoPlayerHeight: %s", videoPlayerHeight));
            mVideoPlayerHeight = videoPlayerHeight;
            MediaLog.logEnter("<void>");
        }

        public void setVideoPlayerWidth(@Nullable Integer videoPlayerWidth) {
            MediaLog.logExit(String.format(Locale.US, "videoPlayerWidth: %s", videoPlayerWidth));
            mVideoPlayerWidth = videoPlayerWidth;
            MediaLog.logEnter("<void>");
        }

        public void setWillAdAutoPlay(@Nullable Boolean toggle) {
            MediaLog.logExit(String.format(Locale.US, "toggle: %s", toggle));
            mWillAdAutoPlay = toggle;
            MediaLog.logEnter("<void>");
        }

        public void setWillAdPlayMuted(@Nullable Boolean toggle) {
            MediaLog.logExit(String.format(Locale.US, "toggle: %s", toggle));
            mWillAdPlayMuted = toggle;
            MediaLog.logEnter("<void>");
        }
    }

    private ProgressRunnable getProgressRunnable() {
        return progressRunnable;
    }

    /**
     * Pause or resume notice handled by handleOMEvent. The Type values 1 and 2 differ from the
     * arg1 values 0 and 1 that message 1 carries; EventHandler translates between them.
     */
    public static class OMEvent {

        public static class Type {
            static final int PAUSE = 1;
            static final int RESUME = 2;
        }

        public OMEvent(int type) {
            this.mType = type;
        }

        public int getType() {
            return mType;
        }

        private final int mType;
    }

    /**
     * Registered on the player by attachIbisPlayer. Timeline changes refresh the tracked ads, and
     * period changes end the current ad and start tracking the next one if its period uid matches.
     */
    public class MediaServerAdsPlayerListener implements Player.Listener {

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                            Player.PositionInfo newPosition, int reason) {
            // Only a move to another period matters; a discontinuity within one period leaves the
            // ad state alone. A bare Period holding just the new uid is enough, because
            // onPlayingPeriodChanged reads nothing else from it.
            if (newPosition.periodIndex != oldPosition.periodIndex) {
                Timeline.Period period = new Timeline.Period();
                period.uid = newPosition.periodUid;
                onPlayingPeriodChanged(period);
            }
        }

        /**
         * Completes any ad in progress, then looks for an ad whose adId equals the new period's
         * uid. The released check matters because release() nulls adEvents, which the loop below
         * iterates.
         */
        public void onPlayingPeriodChanged(Timeline.Period period) {
            if (period == null || isReleased()) {
                return;
            }
            // The COMPLETED event, the COMPLETE beacons and the QoE record fire on each period
            // change while an ad is current, whatever its progress. getDuration is read before
            // adActive is cleared, since it returns -1 once adActive is false; a 15 s ad is
            // recorded as 15000.
            if (currentAdEvent != null) {
                notifyAdEvent(Event.COMPLETED);
                sendBeacons(currentAdEvent, BeaconEvent.COMPLETE);
                currentEvent = Event.COMPLETED;
                if (qoeManager != null) {
                    qoeManager.getData().addAdCompleted(currentAdEvent.adId, (int) getDuration());
                }
                currentAdEvent = null;
                adActive = false;
            }

            // The new period is an ad only if the string form of period.uid equals a tracked adId.
            // Only ads from the latest tracking response can match.
            for (MediaTailorAdEvent adEvent : adEvents) {
                if (period.uid != null && period.uid.toString().equals(adEvent.adId)) {
                    adActive = true;
                    currentAdEvent = adEvent;
                    break;
                }
            }

            // currentEvent is reset to null so checkAdProgress restarts from its first state for
            // the new ad. The runnable gets the ad before the check is posted, because run() reads
            // it through its weak reference. If no ad matched, this method posts nothing and
            // adActive stays false.
            if (adActive && currentAdEvent != null) {
                getProgressRunnable().setMediaTailorAdEvent(currentAdEvent);
                currentEvent = null;
                postProgressCheck();
            }
        }

        @Override
        public void onTimelineChanged(
                Timeline timeline,
                int reason
        ) {
            // A null or empty timeline gives no tracking request. Every other timeline change runs
            // a full tracking request on the thread delivering this callback, and parseAdAvails
            // merges the result.
            if (timeline == null || timeline.isEmpty()) {
                return;
            }
            fetchAdTracking();
        }

        private MediaServerAdsPlayerListener() {
        }
    }

    /**
     * Polls ad progress for one MediaTailorAdEvent. It holds the owner and the ad only through
     * weak references, so a pending post does not keep them alive. setMediaTailorAdEvent must be
     * called before the first run, since run() dereferences the ad reference directly.
     */
    public static class ProgressRunnable implements Runnable {

        public ProgressRunnable(@NonNull MediaServerAds mediaServerAds) {
            mMediaServerAds = new WeakReference<>(mediaServerAds);
        }

        @Override
        public void run() {
            final MediaServerAds mediaServerAds = mMediaServerAds.get();
            final MediaTailorAdEvent adEvent = mMediaTailorAdEvent.get();
            // Polling stops here for good when the owner or the ad is gone or release() has run.
            // Otherwise it reposts only while checkAdProgress returns true.
            if (mediaServerAds == null || adEvent == null ||
                    mediaServerAds.isReleased()) {
                MediaLog.w("MediaServerAds", "MediaServerAds was released or nothing adEvent.");
                return;
            }
            if (mediaServerAds.checkAdProgress(adEvent)) {
                mediaServerAds.postProgressCheck();
            }
        }

        public void setMediaTailorAdEvent(MediaTailorAdEvent adEvent) {
            mMediaTailorAdEvent = new WeakReference<>(adEvent);
        }

        private final WeakReference<MediaServerAds> mMediaServerAds;
        private WeakReference<MediaTailorAdEvent> mMediaTailorAdEvent;
    }

    /**
     * Runs on the MediaServerAds handler thread. Message 0 starts session initialization, first
     * loading a NonceManager when PAL is configured. Message 1 carries a pause (arg1 0) or a
     * resume (arg1 1). It also receives the NonceManager task result and re-sends message 0, so
     * the session request runs back on this thread.
     */
    public class EventHandler
            extends Handler
            implements OnSuccessListener<NonceManager>, OnFailureListener {

        public EventHandler(@NonNull MediaServerAds mediaServerAds, Looper looper) {
            super(looper);
            mMediaServerAds = mediaServerAds;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        // Session initialization goes ahead at once without PAL, or on the second
                        // pass after either nonce callback has set mLoadedNonceManager. The flag
                        // is never cleared, so any later message 0 reuses the stored nonceManager,
                        // or sends no nonce after a failure.
                        if (getPalSettings() == null ||
                                getNonceLoader() == null ||
                                mLoadedNonceManager) {
                            mSessionInitializationTimestamp = (int) (QoEManager.QoEUtils.currentTimeMillis() / 1000L);
                            // The player comes from attachIbisPlayer, which must run before this
                            // message. Without it UNKNOWN_ERROR is reported and no request is
                            // sent.
                            if (mMediaServerAds != null && mIbisPlayer != null) {
                                qoeManager = mIbisPlayer.getOrCreateQoEManager();
                                // The blocking HTTP request runs here on the handler thread and
                                // yields the absolute manifest uri, or null after most failures.
                                // The QoE manager is fetched first so that errors reported during
                                // the request are recorded.
                                String sessionInitializationUri = mMediaServerAds.requestSessionInitialization();
                                if (mIbisPlayer.setDataSource(sessionInitializationUri)) {
                                    mIbisPlayer.prepareAt(-1L, true);
                                    mIbisPlayer.setRepeatMode();
                                }
                            } else {
                                reportAdError(UNKNOWN_ERROR, "MediaServerAds or Player is null.", null);

                            }
                        } else {
                            // PAL path: the NonceManager loads asynchronously, and onSuccess or
                            // onFailure sends message 0 again to finish initialization.
                            NonceRequest request = generateNonceRequest();
                            getNonceLoader().loadNonceManager(request)
                                    .addOnSuccessListener(this::onSuccess)
                                    .addOnFailureListener(this::onFailure);
                        }
                    } catch (Exception e) {
                        // Any exception here is only logged, not passed to the error listener, so
                        // the session stays uninitialized without a callback.
                        MediaLog.e("MediaServerAds", "An error occurred during session initialization processing.", e);
                    }
                }
                break;
                case 1: {
                    int omEventType;
                    // arg1 0 and 1 map to OMEvent.Type.PAUSE and RESUME. Any other value reports
                    // INVALID_ARGUMENTS and returns without further handling.
                    switch (msg.arg1) {
                        case 0: {
                            omEventType = OMEvent.Type.PAUSE;
                        }
                        break;
                        case 1: {
                            omEventType = OMEvent.Type.RESUME;
                        }
                        break;
                        default: {
                            reportAdError(INVALID_ARGUMENTS,
                                    "Unknown OMEvent type. " + msg.arg1,
                                    null);
                            return;
                        }
                    }
                    // Pause and resume are dropped outside an ad, so through this path paused
                    // changes only while adActive is true. onPlayingPeriodChanged does not reset
                    // paused.
                    if (mMediaServerAds == null || !isAdActive()) {
                        break;
                    }
                    mMediaServerAds.handleOMEvent(new OMEvent(omEventType));
                }
                break;
                default: {
                    MediaLog.w("MediaServerAds", "Unknown message type. " + msg.what);
                }
            }
        }

        @Override
        public void onSuccess(NonceManager nonceManager) {
            // The flag is set before re-sending message 0, so the next pass goes straight to the
            // session request instead of loading another nonce.
            mLoadedNonceManager = true;
            setNonceManager(nonceManager);
            getEventHandler()
                    .obtainMessage(0, 0, 0, null).sendToTarget();
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            // On failure nonceManager stays unset, so the request body has no paln entry. The
            // re-send sits in finally, so initialization still proceeds if error reporting throws.
            mLoadedNonceManager = true;
            try {
                reportAdError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
            } catch (Exception e2) {
                reportAdError(UNKNOWN_ERROR, "Failed to generate NonceManager.", e);
            } finally {
                getEventHandler()
                        .obtainMessage(0, 0, 0, null).sendToTarget();
            }
        }

        /**
         * Copies each non-null PALSettings field into the NonceRequest builder. getPalSettings()
         * is non-null here because handleMessage calls this only when both the settings and the
         * loader are present.
         */
        private NonceRequest generateNonceRequest() {
            NonceRequest.Builder builder = NonceRequest.builder();
            if (getPalSettings().mContinuousPlayback != null) {
                builder.continuousPlayback(getPalSettings().mContinuousPlayback);
            }
            if (getPalSettings().mDescriptionUrl != null) {
                builder.descriptionURL(getPalSettings().mDescriptionUrl);
            }
            if (getPalSettings().mIconsSupported != null) {
                builder.iconsSupported(getPalSettings().mIconsSupported);
            }
            if (getPalSettings().mNonceLengthLimit != null) {
                builder.nonceLengthLimit(getPalSettings().mNonceLengthLimit);
            }
            if (getPalSettings().mPlayerType != null) {
                builder.playerType(getPalSettings().mPlayerType);
            }
            if (getPalSettings().mPlayerVersion != null) {
                builder.playerVersion(getPalSettings().mPlayerVersion);
            }
            if (getPalSettings().mPpid != null) {
                builder.ppid(getPalSettings().mPpid);
            }
            if (getPalSettings().mSessionId != null) {
                builder.sessionId(getPalSettings().mSessionId);
            }
            if (getPalSettings().mSupportedApiFrameworks != null) {
                builder.supportedApiFrameworks(getPalSettings().mSupportedApiFrameworks);
            }
            if (getPalSettings().mVideoPlayerHeight != null) {
                builder.videoPlayerHeight(getPalSettings().mVideoPlayerHeight);
            }
            if (getPalSettings().mVideoPlayerWidth != null) {
                builder.videoPlayerWidth(getPalSettings().mVideoPlayerWidth);
            }
            if (getPalSettings().mWillAdAutoPlay != null) {
                builder.willAdAutoPlay(getPalSettings().mWillAdAutoPlay);
            }
            if (getPalSettings().mWillAdPlayMuted != null) {
                builder.willAdPlayMuted(getPalSettings().mWillAdPlayMuted);
            }
            return builder.build();
        }

        /**
         * Gives the handler the player it loads and prepares during session initialization;
         * attachIbisPlayer calls this.
         */
        public void setIbisPlayer(IbisPlayer ibisPlayer) {
            this.mIbisPlayer = ibisPlayer;
        }

        private final MediaServerAds mMediaServerAds;
        /**
         * Becomes true after either nonce callback and never returns to false.
         */
        private boolean mLoadedNonceManager;
        private int mSessionInitializationTimestamp;
        private IbisPlayer mIbisPlayer;
    }

    /**
     * Removing pending callbacks first keeps at most one progress check queued. Calling this
     * again, as onPlayingPeriodChanged does for each new ad, restarts the 100 ms delay instead of
     * starting a second polling chain.
     */
    private void postProgressCheck() {
        if (eventHandler != null) {
            eventHandler.removeCallbacks(getProgressRunnable());
            eventHandler.postDelayed(getProgressRunnable(), 100);
        }
    }

    /**
     * Posts the ads parameters and returns the manifest uri resolved against the server origin,
     * setting trackingUrl as a side effect. Failures are reported through reportAdError; apart
     * from the case noted at the end, they return null.
     */
    private String requestSessionInitialization() {
        HttpClient httpClient = new HttpClient();
        StringBuilder bodyBuilder = new StringBuilder();
        boolean first = true;
        // The body is built by hand as {"adsParams": {...}}, and first decides when a comma is
        // needed. For parameters {a=1} plus a nonce the result is {"adsParams":
        // {"a":"1","paln":"<nonce>"}}; with neither it is {"adsParams": {}}. Entries follow
        // HashMap iteration order.
        bodyBuilder.append("{\"adsParams\": {");
        if (requestParameters != null) {
            for (Map.Entry<String, String> entry : requestParameters.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    bodyBuilder.append(",");
                }
                // JSONObject.quote escapes and wraps each key and value. String.valueOf turns a
                // null key or value into the text null before quoting.
                bodyBuilder.append(JSONObject.quote(String.valueOf(entry.getKey())))
                        .append(":")
                        .append(JSONObject.quote(String.valueOf(entry.getValue())));
            }
        }

        if (nonceManager != null) {
            if (!first) {
                bodyBuilder.append(",");
            }
            bodyBuilder.append("\"paln\":")
                    .append(JSONObject.quote(String.valueOf(nonceManager.getNonce())));
        }
        bodyBuilder.append("}}");
        if (sessionInitializationUri == null || sessionInitializationUri.isEmpty()) {
            reportAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                    "The session initialization uri is null or empty.",
                    null);
            return null;
        }
        // -1 is the Builder's unset value. It is replaced once and the replacement is kept, so
        // later requests also use 2000 ms.
        if (timeoutMs == -1) {
            timeoutMs = 2000;
        }
        String manifestUri = null;
        try {
            HttpClient.Response response = httpClient.send(sessionInitializationUri, null,
                    bodyBuilder.toString().getBytes(), (int) timeoutMs);
            if (response.isSuccessful()) {
                String body = new String(response.body);
                if (body.isEmpty()) {
                    reportAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                            "Response from session initialization server was empty.",
                            null);
                } else {
                    // The server's paths are resolved against everything before /v1/session/ in
                    // the init uri. For an init uri of the form origin/v1/session/x and a
                    // manifestUrl of /v1/master/y, manifestUri becomes origin/v1/master/y. If the
                    // marker is absent, indexOf gives -1 and substring throws an
                    // IndexOutOfBoundsException, which the catch below reports as
                    // UNKNOWN_SESSION_INITIALIZATION_RESPONSE.
                    String domain = sessionInitializationUri.substring(0,
                            sessionInitializationUri.indexOf("/v1/session/"));
                    JSONObject rootObject = new JSONObject(body);
                    // getString throws JSONException when the key is missing, which the JSON catch
                    // reports. The isEmpty checks cover a key that is present with an empty value.
                    String manifestsPath = rootObject.getString("manifestUrl");
                    if (manifestsPath.isEmpty()) {
                        reportAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                                "Failed to get manifest url.",
                                null);
                        return null;
                    }
                    manifestUri = domain + manifestsPath;
                    String trackingPath = rootObject.getString("trackingUrl");
                    if (trackingPath.isEmpty()) {
                        reportAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                                "Failed to get tracking url.", null);
                        return null;
                    }
                    trackingUrl = domain + trackingPath;
                    // SESSION_INITIALIZED is sent only after both urls are set, so a listener
                    // reacting to it already has trackingUrl in place.
                    notifyAdEvent(Event.SESSION_INITIALIZED);
                }
            } else {
                reportAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                        "Failed to connect to session initialization server. responseCode: " + response.responseCode,
                        null);
            }
        } catch (IOException e1) {
            reportAdError(FAILED_TO_REQUEST_SESSION_INITIALIZATION,
                    "An error occurred while connecting to the session initialization server.",
                    e1);
        } catch (JSONException | IndexOutOfBoundsException e2) {
            reportAdError(UNKNOWN_SESSION_INITIALIZATION_RESPONSE,
                    "Failed to parse response from session initialization server.",
                    e2);
        } catch (Exception e3) {
            reportAdError(UNKNOWN_ERROR,
                    "An unknown error occurred while accessing the session initialization server.",
                    e3);
        }
        // The manifest uri is still returned when only the tracking url could not be read.
        return manifestUri;
    }

    /**
     * Fetches the tracking document synchronously and merges it through parseAdAvails. Before
     * session initialization, or after release() nulls trackingUrl, it only logs a warning.
     */
    private void fetchAdTracking() {
        if (trackingUrl == null || trackingUrl.isEmpty()) {
            MediaLog.w(TAG, "tracking uri is null or empty.");
            return;
        }
        // Same default as the session timeout: the -1 sentinel becomes 2000 ms and stays.
        if (trackingTimeoutMs == -1) {
            trackingTimeoutMs = 2000;
        }
        try {
            HttpClient httpClient = new HttpClient();
            HttpClient.Response response = httpClient.send(trackingUrl, null, null, (int) trackingTimeoutMs);
            if (response.isSuccessful()) {
                String body = new String(response.body);
                if (body.isEmpty()) {
                    reportAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                            "Response from ad tracking server was empty.",
                            null);
                } else {
                    // Errors from parseAdAvails reach the catch clauses below. A missing JSON
                    // field arrives as a JSONException and is reported as
                    // UNKNOWN_AD_TRACKING_RESPONSE; a non-numeric duration or start time throws
                    // NumberFormatException, reported as UNKNOWN_ERROR.
                    parseAdAvails(body);
                }
            } else {
                reportAdError(FAILED_TO_REQUEST_AD_TRACKING,
                        "Failed to connect to ad tracking server. responseCode: " + response.responseCode,
                        null);
            }
        } catch (IOException e1) {
            reportAdError(FAILED_TO_REQUEST_AD_TRACKING,
                    "An error occurred while connecting to the ad tracking server.",
                    e1);
        } catch (JSONException | IndexOutOfBoundsException e2) {
            reportAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                    "An error occurred while parsing the ad tracking response.",
                    e2);
        } catch (Exception e3) {
            reportAdError(UNKNOWN_ERROR,
                    "An unknown error occurred while accessing the ad tracking server.",
                    e3);
        }
    }

    /**
     * Quits the handler thread, so its queued messages and progress checks are not processed. It
     * clears the listeners, player, context and PAL objects, so notifyAdEvent and reportAdError
     * skip their callbacks afterward. released is the flag that ProgressRunnable and
     * onPlayingPeriodChanged test to stop work.
     */
    public void release() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = null;

        currentAdEvent = null;
        sessionInitializationUri = null;
        requestParameters = null;
        beaconRequestHeaders = null;
        timeoutMs = 0;
        trackingTimeoutMs = 0;
        adEventListener = null;
        adErrorListener = null;
        adTrackingListener = null;
        ibisPlayer = null;
        trackingUrl = null;
        adEvents = null;
        context = null;
        nonceManager = null;
        nonceLoader = null;
        palSettings = null;

        adActive = false;
        paused = false;
        released = true;
    }

    private boolean isReleased() {
        return released;
    }

    /**
     * Returns -1 outside an ad or with no attached player. Otherwise it returns the player's raw
     * position, the same value checkAdProgress divides by 1000 to get seconds.
     */
    public double getCurrentTime() {
        MediaLog.logExit("");
        if (!adActive) {
            MediaLog.logEnter(String.format(Locale.US, "-1"));
            return -1.0;
        }
        double time = -1.0;
        if (ibisPlayer != null) {
            time = ibisPlayer.getCurrentPosition();
        }
        MediaLog.logEnter(String.format(Locale.US, "%s", time));
        return time;
    }

    /**
     * Converts the current ad's duration from seconds to milliseconds, so 15.5 becomes 15500.0,
     * and returns -1 outside an ad. The QoE records take this value cast to int, so it must be
     * read while adActive is still true.
     */
    public double getDuration() {
        MediaLog.logExit("");
        if (!adActive) {
            MediaLog.logEnter(String.format(Locale.US, "-1"));
            return -1.0;
        }
        double duration = -1.0;
        if (currentAdEvent != null) {
            duration = currentAdEvent.duration * 1000;
        }
        MediaLog.logEnter(String.format(Locale.US, "%s", duration));
        return duration;
    }

    public boolean isAdActive() {
        MediaLog.logExit("");
        MediaLog.logEnter(String.format(Locale.US, "%s", adActive));
        return adActive;
    }

    /**
     * paused changes only in handleOMEvent and release, so an active ad counts as playing until a
     * pause arrives.
     */
    public boolean isAdPlaying() {
        MediaLog.logExit("");
        boolean playing = adActive && !paused;
        MediaLog.logEnter(String.format(Locale.US, "%s", playing));
        return playing;
    }

    /**
     * Advances the quartile state of one ad and returns whether polling should continue. Each call
     * moves at most one step and fires that step's event and beacons, so thresholds crossed
     * between ticks still fire in order on successive 100 ms ticks. Going from MIDPOINT to
     * THIRD_QUARTILE, or finding COMPLETED, returns false and ends polling.
     */
    private boolean checkAdProgress(MediaTailorAdEvent adEvent) {
        // Position is truncated to whole seconds before computing the progress ratio.
        double currentPosition = ibisPlayer.getCurrentPosition() / 1000L;
        // With a 30 s ad, 8 s gives 0.267 and FIRST_QUARTILE, 16 s gives 0.533 and MIDPOINT, and
        // 23 s gives 0.767 and THIRD_QUARTILE. A duration of 0 gives NaN at position 0, which
        // matches no branch and keeps polling, and Infinity after that.
        double progress = currentPosition / adEvent.duration;
        // A position that is still zero keeps polling without any event, so START waits until the
        // position computed above is above zero.
        if (progress < 0.000001) {
            return true;
        } else if (currentEvent == Event.COMPLETED) {
            return false;
        } else if (currentEvent == Event.MIDPOINT && progress - 0.75 > 0.000001) {
            notifyAdEvent(Event.THIRD_QUARTILE);
            sendBeacons(adEvent, BeaconEvent.THIRDQUARTILE);
            currentEvent = Event.THIRD_QUARTILE;
            return false;
        } else if (currentEvent == Event.FIRST_QUARTILE && progress - 0.5 > 0.000001) {
            notifyAdEvent(Event.MIDPOINT);
            sendBeacons(adEvent, BeaconEvent.MIDPOINT);
            currentEvent = Event.MIDPOINT;
            return true;
        } else if (currentEvent == Event.STARTED && progress - 0.25 > 0.000001) {
            notifyAdEvent(Event.FIRST_QUARTILE);
            sendBeacons(adEvent, BeaconEvent.FIRSTQUARTILE);
            currentEvent = Event.FIRST_QUARTILE;
            return true;
        } else if (currentEvent == null && progress >= 0.000001) {
            notifyAdEvent(Event.STARTED);
            sendBeacons(adEvent, BeaconEvent.START);
            if (progress - 0.75 > 0.000001) {
                currentEvent = Event.THIRD_QUARTILE;
            } else if (progress - 0.5 > 0.000001) {
                currentEvent = Event.MIDPOINT;
            } else if (progress - 0.25 > 0.000001) {
                currentEvent = Event.FIRST_QUARTILE;
            } else {
                currentEvent = Event.STARTED;
            }
            if(qoeManager != null) {
                qoeManager.getData().addAdStarted(adEvent.adId, (int) getDuration());
            }
        }
        return true;
    }

    /**
     * Logs the event and forwards it to the listener, if one is set, on the calling thread: the
     * handler thread for progress and session events, the thread delivering the player callback
     * for COMPLETED.
     */
    private void notifyAdEvent(Event event) {
        MediaLog.i(TAG, "AdEvent (" + event + ")");
        if (adEventListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdEvent(%s)", event));
            adEventListener.onAdEvent(event);
        }
    }

    /**
     * Always logs, then calls the error listener when one is set and adds the code to the QoE data
     * once session initialization has obtained a QoE manager. It returns normally, so each caller
     * decides for itself whether to stop.
     */
    private void reportAdError(int errorCode, String message, Throwable throwable) {
        MediaLog.e(TAG, "AdError (" + errorCode + "," + message + ")", throwable);
        if (adErrorListener != null) {
            MediaLog.logApiCall(String.format(Locale.US, "onAdError(%s, %s)", errorCode, message));
            adErrorListener.onAdError(errorCode, message);
        }
        if(qoeManager != null) {
            qoeManager.getData().addError(200, errorCode);
        }
    }

    /**
     * Turns the tracking JSON into MediaTailorAdEvent objects, notifies the tracking listener once
     * per avail about ads not seen before, and finally replaces adEvents with each valid ad of
     * this response. Every field is read with getString or getJSONArray, so one missing field
     * aborts the whole parse; avails handled before that point have already been added to
     * adEvents.
     */
    private void parseAdAvails(String response) throws JSONException {
        JSONObject rootObject = new JSONObject(response);
        JSONArray availArray = rootObject.getJSONArray("avails");
        ArrayList<MediaTailorAdEvent> allAdEvents = new ArrayList<>();
        for (int i = 0; i < availArray.length(); i++) {
            ArrayList<MediaTailorAdEvent> newAdEvents = new ArrayList<>();
            JSONObject availObject = availArray.getJSONObject(i);
            JSONArray adArray = availObject.getJSONArray("ads");
            String availId = availObject.getString("availId");

            for (int k = 0; k < adArray.length(); k++) {
                JSONObject adObject = adArray.getJSONObject(k);

                String adId = adObject.getString("adId");
                String adParameters = adObject.getString("adParameters");
                String adSystem = adObject.getString("adSystem");
                String adTitle = adObject.getString("adTitle");
                String creativeId = adObject.getString("creativeId");
                String vastAdId = adObject.getString("vastAdId");
                // getString returns numbers as text, so both numeric and quoted JSON values parse;
                // a non-numeric value throws NumberFormatException.
                double duration = Double.parseDouble(adObject.getString("durationInSeconds"));
                double startTime = Double.parseDouble(adObject.getString("startTimeInSeconds"));

                JSONArray extensionArray = adObject.getJSONArray("extensions");

                ArrayList<HashMap<String, String>> extensions = new ArrayList<>();

                for (int j = 0; j < extensionArray.length(); j++) {
                    JSONObject extensionObject = extensionArray.getJSONObject(j);
                    HashMap<String, String> extension = new HashMap<>();
                    for (Iterator<String> keys = extensionObject.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        String value = extensionObject.getString(key);
                        extension.put(key, value);
                    }
                    extensions.add(extension);
                }

                JSONArray trackingEventsArray = adObject.getJSONArray("trackingEvents");

                ArrayList<MediaTailorAdEvent.TrackingEvent> trackingEvents = new ArrayList<>();
                for (int j = 0; j < trackingEventsArray.length(); j++) {
                    JSONObject trackingEventObject = trackingEventsArray.getJSONObject(j);
                    JSONArray beaconUrlsArray = trackingEventObject.getJSONArray("beaconUrls");
                    ArrayList<String> beaconUrls = new ArrayList<>();
                    for (int m = 0; m < beaconUrlsArray.length(); m++) {
                        beaconUrls.add(beaconUrlsArray.getString(m));
                    }
                    String eventType = trackingEventObject.getString("eventType");
                    trackingEvents.add(new MediaTailorAdEvent.TrackingEvent(beaconUrls, eventType));
                }
                // Only an empty adId or a negative duration is rejected. Such an ad is reported
                // and skipped while the rest of the avail is still processed; a zero duration
                // passes.
                if (adId.isEmpty() || duration < 0) {
                    reportAdError(UNKNOWN_AD_TRACKING_RESPONSE,
                            "Ad tracking response is missing required attributes",
                            null);
                } else {
                    MediaTailorAdEvent adEvent = new MediaTailorAdEvent(adId, adParameters,
                            adSystem, adTitle, creativeId, extensions, vastAdId, duration,
                            startTime, trackingEvents);
                    newAdEvents.add(adEvent);
                    allAdEvents.add(adEvent);
                }
            }
            ArrayList<MediaTailorAdEvent> notifyAdEvents = new ArrayList<>();
            // An ad counts as new unless adEvents already holds one with the same adId and
            // startTime. A first response with A at 10 s and B at 40 s notifies both; a second
            // with A at 10 s and C at 70 s notifies only C, and adEvents ends as [A, C].
            if (adEvents.isEmpty() && !newAdEvents.isEmpty()) {
                adEvents.addAll(newAdEvents);
                notifyAdEvents.addAll(newAdEvents);
            } else {
                for (MediaTailorAdEvent newAdEvent : newAdEvents) {
                    boolean newEvent = true;
                    for (MediaTailorAdEvent adEvent : adEvents) {
                        if (adEvent.adId.equals(newAdEvent.adId) &&
                                adEvent.startTime == newAdEvent.startTime) {
                            newEvent = false;
                            break;
                        }
                    }
                    if (newEvent) {
                        adEvents.add(newAdEvent);
                        notifyAdEvents.add(newAdEvent);
                    }
                }
            }

            // The listener gets the availId and only that avail's new ads, so an avail whose ads
            // were all seen before produces no call.
            if (adTrackingListener != null && !notifyAdEvents.isEmpty()) {
                MediaLog.i(TAG, "AdTracking (" + availId + ", " + notifyAdEvents + ")");
                adTrackingListener.onAdTracking(availId,
                        notifyAdEvents.toArray(new MediaTailorAdEvent[notifyAdEvents.size()]));
            }
        }
        // Replacing the list drops ads the latest response no longer lists, so they can no longer
        // be matched to a period, and the next response is compared against this set. Within this
        // call, the in-place additions above let later avails see the ads of earlier ones in the
        // duplicate check.
        adEvents = new ArrayList<>(allAdEvents);
    }

    /**
     * Sends, one at a time and synchronously on the calling thread, each url of the first tracking
     * event whose type matches beaconEvent; with no matching type nothing is sent. Each failure is
     * reported on its own and does not stop the remaining urls. Disabling transmission in the
     * Builder skips every beacon, while events still reach the listener.
     */
    private void sendBeacons(MediaTailorAdEvent adEvent, BeaconEvent beaconEvent) {
        if (!beaconTransmissionEnabled) {
            MediaLog.w(TAG, "Don't send beacons.");
            return;
        }
        ArrayList<String> targetBeaconUris = new ArrayList<>();
        for (int i = 0; adEvent.trackingEvents.size() > i; i++) {
            MediaTailorAdEvent.TrackingEvent trackingEvent = adEvent.trackingEvents.get(i);
            if (beaconEvent.toString().equals(trackingEvent.eventType.toUpperCase(Locale.US))) {
                targetBeaconUris = trackingEvent.beaconUrls;
                break;
            }
        }
        for (String beaconUri : targetBeaconUris) {
            try {
                MediaLog.d(TAG, "Try beacon transmission. BeaconEvent: " + beaconEvent + ", uri: " + beaconUri);
                HttpClient httpClient = new HttpClient();
                HttpClient.Response response = httpClient.send(beaconUri, beaconRequestHeaders, null, -1);
                if (response.isSuccessful()) {
                    MediaLog.i(TAG, "Beacon transmission successful. BeaconEvent: " + beaconEvent);
                } else {
                    reportAdError(FAILED_TO_REQUEST_BEACON,
                            "Failed to send beacon. responseCode: " + response.responseCode,
                            null);
                }
            } catch (IOException e) {
                reportAdError(FAILED_TO_REQUEST_BEACON,
                        "An error occurred while sending beacon.",
                        e);
            } catch (Exception e) {
                reportAdError(UNKNOWN_ERROR,
                        "An unknown error occurred while accessing the ad tracking server.",
                        e);
            }
        }
    }

    /**
     * Sets the paused flag read by isAdPlaying and notifies PAUSED or RESUMED; any other type is
     * ignored. A direct call skips the adActive check that message 1 applies.
     */
    public void handleOMEvent(OMEvent omEvent) {
        switch (omEvent.getType()) {
            case OMEvent.Type.PAUSE: {
                paused = true;
                notifyAdEvent(Event.PAUSED);
            }
            break;
            case OMEvent.Type.RESUME: {
                paused = false;
                notifyAdEvent(Event.RESUMED);
            }
            break;
        }
    }

    /**
     * Must be called before message 0 is handled and before an ad period starts, since the handler
     * loads the manifest into this player and checkAdProgress reads its position directly. It also
     * registers the listener that drives tracking and ad detection.
     */
    public void attachIbisPlayer(IbisPlayer player) {
        ibisPlayer = player;
        eventHandler.setIbisPlayer(player);
        ibisPlayer.setPlayerListener(playerListener);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Callers drive the session through this handler: message 0 starts session initialization, and
     * message 1 with arg1 0 or 1 pauses or resumes. Both run on the internal handler thread.
     */
    public Handler getEventHandler() {
        return eventHandler;
    }

    @Nullable
    private PALSettings getPalSettings() {
        return palSettings;
    }

    @Nullable
    private NonceLoader getNonceLoader() {
        return nonceLoader;
    }

    /**
     * Stores the NonceManager whose nonce requestSessionInitialization sends as paln; null leaves
     * paln out of the request.
     */
    private NonceManager setNonceManager(@Nullable NonceManager nonceManager) {
        return this.nonceManager = nonceManager;
    }

    private static final String TAG = "MediaServerAds";
    private NonceLoader nonceLoader;
    private NonceManager nonceManager;
    private PALSettings palSettings;
    private HandlerThread handlerThread;
    private EventHandler eventHandler;
    private ProgressRunnable progressRunnable;
    private Context context;
    private boolean released;
    private String sessionInitializationUri;
    private HashMap<String, String> requestParameters;
    private long timeoutMs;
    private long trackingTimeoutMs;
    private OnAdEventListener adEventListener;
    private OnAdErrorListener adErrorListener;
    private OnAdTrackingListener adTrackingListener;
    private MediaServerAdsPlayerListener playerListener;
    private IbisPlayer ibisPlayer;
    private String trackingUrl;
    /**
     * Ads from the latest tracking response. parseAdAvails replaces it wholesale and release()
     * nulls it.
     */
    private List<MediaTailorAdEvent> adEvents;
    /**
     * The ad whose period is playing, set and cleared by onPlayingPeriodChanged and cleared by
     * release().
     */
    private MediaTailorAdEvent currentAdEvent;
    /**
     * Quartile state of currentAdEvent; null means the ad has not started yet.
     */
    private Event currentEvent;
    /**
     * True from a matching period change until the next period change. getCurrentTime and
     * getDuration return -1 while it is false.
     */
    private boolean adActive;
    /**
     * Obtained from the player during session initialization; each use checks it for null.
     */
    private QoEManager qoeManager;
    private boolean paused;
    private boolean beaconTransmissionEnabled;
    private HashMap<String, String> beaconRequestHeaders;

    public interface OnAdEventListener {
        void onAdEvent(Event adEvent);
    }

    public interface OnAdErrorListener {
        void onAdError(int errorCode, String message);
    }

    /**
     * Called once per avail with only its newly seen ads, on the thread that ran the tracking
     * request.
     */
    public interface OnAdTrackingListener {
        void onAdTracking(String avail_id, MediaTailorAdEvent[] ad_events);
    }

}
