package ini.dcm.mediaplayer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntRange;
import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.util.Log;
import com.google.common.collect.ImmutableList;

import ini.dcm.mediaplayer.ibis.IbisPlayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import unnamed.AdViewProvider;
import unnamed.ViewTarget;

public class MediaClientAds {

    public static final int VAST_MALFORMED_RESPONSE = 100;
    public static final int VAST_TRAFFICKING_ERROR = 200;
    public static final int VAST_LOAD_TIMEOUT = 301;
    public static final int VAST_TOO_MANY_REDIRECTS = 302;
    public static final int VIDEO_PLAY_ERROR = 400;
    public static final int VAST_MEDIA_LOAD_TIMEOUT = 402;
    public static final int VAST_LINEAR_ASSET_MISMATCH = 403;
    public static final int OVERLAY_AD_PLAYING_FAILED = 500;
    public static final int OVERLAY_AD_LOADING_FAILED = 502;
    public static final int VAST_NONLINEAR_ASSET_MISMATCH = 503;
    public static final int COMPANION_AD_LOADING_FAILED = 603;
    public static final int UNKNOWN_AD_RESPONSE = 1010;
    public static final int VAST_EMPTY_RESPONSE = 1009;
    public static final int FAILED_TO_REQUEST_ADS = 1005;
    public static final int VAST_ASSET_NOT_FOUND = 1007;
    public static final int ADS_REQUEST_NETWORK_ERROR = 1012;
    public static final int INVALID_ARGUMENTS = 1101;
    public static final int PLAYLIST_NO_CONTENT_TRACKING = 1205;
    public static final int UNEXPECTED_ADS_LOADED_EVENT = 1206;
    /**
     * INTERNAL_ERROR is the only negative code; all others are positive.
     */
    public static final int INTERNAL_ERROR = -1;
    public static final int UNKNOWN_ERROR = 900;

    private ImaAdsLoader.Builder adsLoaderBuilder;
    private AdViewProvider adViewProvider;
    private OnAdErrorListener adErrorListener;
    private OnAdEventListener adEventListener;
    /**
     * Starts as LAST and returns to LAST on reset().
     */
    private Snapback snapbackPattern;
    private String adTagUri;
    private boolean disableAdsPlayback;
    private IbisPlayer player;

    private MediaClientAds(ImaAdsLoader.Builder adsLoaderBuilder, String adTagUri,
                           AdViewProvider adViewProvider, OnAdEventListener adEventListener, OnAdErrorListener adErrorListener) {
        this.adsLoaderBuilder = adsLoaderBuilder;
        this.adTagUri = adTagUri;
        this.adViewProvider = adViewProvider;
        this.adEventListener = adEventListener;
        this.adErrorListener = adErrorListener;
        // These defaults are also restored by reset(); change both together.
        disableAdsPlayback = false;
        snapbackPattern = Snapback.LAST;
    }

    public static class Slots {
        private Collection<CompanionAdSlot> mCompanionAdSlots;

        public Slots() {
            MediaLog.logEnter("");
            mCompanionAdSlots = new ArrayList<>();
            MediaLog.logExit("<void>");
        }

        /**
         * Each call adds one more slot. The list keeps duplicates, so the same container can be
         * registered more than once.
         */
        public void addSlot(ViewGroup container, int width, int height, OnCompanionAdClickListener listener) {
            MediaLog.logEnter(String.format(Locale.US, "container: %s, width: %s, height:%s, listener:%s", container, width, height, listener));
            CompanionAdSlot slot = ImaSdkFactory.getInstance().createCompanionAdSlot();
            slot.setContainer(container);
            slot.setSize(width, height);
            slot.addClickListener(new CompanionAdSlot.ClickListener() {
                @Override
                public void onCompanionAdClick() {
                    // The listener is captured without a null check. A null listener fails only
                    // when the companion ad is clicked, not when the slot is added.
                    listener.onClick();
                }
            });
            mCompanionAdSlots.add(slot);
            MediaLog.logExit("<void>");
        }
    }

    public interface OnCompanionAdClickListener {
        void onClick();
    }

    public static class Settings {
        private ImaSdkSettings mImaSdkSettings;

        public Settings() {
            MediaLog.logEnter("");
            mImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
            MediaLog.logExit("<void>");
        }

        public void setDebugMode(boolean debugMode) {
            MediaLog.logEnter(String.format(Locale.US, "debugMode: %s", debugMode));
            mImaSdkSettings.setDebugMode(debugMode);
            MediaLog.logExit("<void>");
        }

        public void setLanguage(String language) {
            MediaLog.logEnter(String.format(Locale.US, "language: %s", language));
            mImaSdkSettings.setLanguage(language);
            MediaLog.logExit("<void>");
        }

        public void setMaxRedirects(int maxRedirects) {
            MediaLog.logEnter(String.format(Locale.US, "maxRedirects: %s", maxRedirects));
            mImaSdkSettings.setMaxRedirects(maxRedirects);
            MediaLog.logExit("<void>");
        }

        public void setPlayerType(String playerType) {
            MediaLog.logEnter(String.format(Locale.US, "playerType: %s", playerType));
            mImaSdkSettings.setPlayerType(playerType);
            MediaLog.logExit("<void>");
        }

        public void setPlayerVersion(String playerVersion) {
            MediaLog.logEnter(String.format(Locale.US, "playerVersion: %s", playerVersion));
            mImaSdkSettings.setPlayerVersion(playerVersion);
            MediaLog.logExit("<void>");
        }

        public void setPpid(String ppid) {
            MediaLog.logEnter(String.format(Locale.US, "ppid: %s", ppid));
            mImaSdkSettings.setPpid(ppid);
            MediaLog.logExit("<void>");
        }

        public void setSessionId(String sessionId) {
            MediaLog.logEnter(String.format(Locale.US, "sessionId: %s", sessionId));
            mImaSdkSettings.setSessionId(sessionId);
            MediaLog.logExit("<void>");
        }
    }

    /**
     * Supplies the ad view group and the friendly obstruction targets. The view group is stored
     * unchecked, so it may be null, as the annotation permits.
     */
    public static class ClientAdViewProvider implements AdViewProvider {
        private List<ClientAdOverlayInfo> mClientAdOverlayInfoList;
        private ViewGroup mAdViewGroup;

        public ClientAdViewProvider(ViewGroup adViewGroup, List<ClientAdOverlayInfo> clientAdOverlayInfoList) {
            MediaLog.logEnter(String.format(Locale.US, "adViewGroup: %s, clientAdOverlayInfoList: %s", adViewGroup, clientAdOverlayInfoList));
            mAdViewGroup = adViewGroup;
            mClientAdOverlayInfoList = clientAdOverlayInfoList;
            MediaLog.logExit("<void>");
        }

        @Override
        @Nullable
        public ViewGroup getAdViewGroup() {
            MediaLog.logEnter("");
            Log.d("MediaClientAds", "mAdViewGroup: " + mAdViewGroup);

            MediaLog.logExit(String.format(Locale.US, "%s", mAdViewGroup));
            return mAdViewGroup;
        }

        @Override
        public List<ViewTarget> getAdOverlayInfos() {
            MediaLog.logEnter("");
            List<ViewTarget> targetList = new ArrayList<>();
            // With no list registered, the result is an empty list, never null.
            if (mClientAdOverlayInfoList != null) {
                // Each element of the raw list from registerFriendlyObstruction is cast to
                // ClientAdOverlayInfo here. Any other element type fails with ClassCastException
                // only when overlay infos are requested, not when the list is registered.
                for (ClientAdOverlayInfo info : mClientAdOverlayInfoList) {
                    targetList.add(info.mAdOverlayInfo);
                }
            }

            // Callers get an immutable snapshot built on each call. Later changes to the
            // registered list show up only on the next call.
            ImmutableList<ViewTarget> list = ImmutableList.copyOf(targetList);

            MediaLog.logExit(String.format(Locale.US, "%s", list));
            return list;
        }
    }

    public static class ClientAdOverlayInfo {
        /**
         * Values do not follow declaration order: OTHER is 3 and NOT_VISIBLE is 4. Refer to them
         * by name.
         */
        public static final int PURPOSE_CONTROLS = 1;
        public static final int PURPOSE_CLOSE_AD = 2;
        public static final int PURPOSE_NOT_VISIBLE = 4;
        public static final int PURPOSE_OTHER = 3;

        private ViewTarget mAdOverlayInfo;

        public ClientAdOverlayInfo(View view, int purpose, String reason) {
            MediaLog.logEnter(String.format(Locale.US, "view: %s, purpose: %s, detailedReason: %s", view, purpose, reason));
            // The purpose value is passed unchanged to ViewTarget.Builder. Nothing here checks it
            // against the PURPOSE_ constants.
            mAdOverlayInfo = new ViewTarget.Builder(view, purpose).setTag(reason).build();
            MediaLog.logExit("<void>");
        }

        public ClientAdOverlayInfo(View view, int purpose) {
            MediaLog.logEnter(String.format(Locale.US, "view: %s, purpose: %s", view, purpose));
            mAdOverlayInfo = new ViewTarget.Builder(view, purpose).build();
            MediaLog.logExit("<void>");
        }
    }

    public static class Builder {
        private ImaAdsLoader.Builder mBuilder;
        private ViewGroup mAdViewGroup;
        private String mAdTagUri;
        private AdViewProvider mAdViewProvider;
        private List mClientAdOverlayInfoList;
        private OnAdEventListener mOnAdEventListener;
        private OnAdErrorListener mOnAdErrorListener;

        public Builder(Context context, String adTagUri, ViewGroup viewGroup) {
            MediaLog.logEnter(String.format(Locale.US, "context: %s, adTagUri: %s, viewGroup: %s", context, adTagUri, viewGroup));
            mBuilder = new ImaAdsLoader.Builder(context);
            mAdTagUri = adTagUri;
            mAdViewGroup = viewGroup;
            MediaLog.logExit("<void>");
        }

        public Builder setAdErrorListener(OnAdErrorListener listener) {
            MediaLog.logEnter(String.format(Locale.US, "listener: %s", listener));
            mOnAdErrorListener = listener;
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setAdEventListener(OnAdEventListener listener) {
            MediaLog.logEnter(String.format(Locale.US, "listener: %s", listener));
            mOnAdEventListener = listener;
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setAdMediaMimeTypes(List<String> mimeTypes) {
            MediaLog.logEnter(String.format(Locale.US, "adMediaMimeTypes: %s", mimeTypes));
            mBuilder = mBuilder.setAdMediaMimeTypes(mimeTypes);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setAdPreloadTimeoutMs(long milliseconds) {
            MediaLog.logEnter(String.format(Locale.US, "adPreloadTimeoutMs: %s", milliseconds));
            // Any exception from the IMA builder is logged and dropped, and the return in finally
            // hands back this builder in every case. A rejected value therefore leaves the earlier
            // setting in place, and chaining goes on.
            try {
                mBuilder = mBuilder.setAdPreloadTimeoutMs(milliseconds);
            } catch (Exception e) {
                MediaLog.w("MediaClientAds", "error while setting ad preload timeoutMs: " + e);
            } finally {
                MediaLog.logExit(String.format(Locale.US, "%s", this));
                return this;
            }
        }

        public Builder setContinuousPlayback(boolean enableContinuousPlayback) {
            MediaLog.logEnter(String.format(Locale.US, "continuousPlayback: %s", enableContinuousPlayback));
            mBuilder = mBuilder.setEnableContinuousPlayback(enableContinuousPlayback);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setDebugModeEnabled(boolean enableDebugMode) {
            MediaLog.logEnter(String.format(Locale.US, "debugModeEnabled: %s", enableDebugMode));
            mBuilder = mBuilder.setDebugModeEnabled(enableDebugMode);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
            MediaLog.logEnter(String.format(Locale.US, "focusSkipButtonWhenAvailable: %s", focusSkipButtonWhenAvailable));
            mBuilder = mBuilder.setFocusSkipButtonWhenAvailable(focusSkipButtonWhenAvailable);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setMaxMediaBitrate(@IntRange(from = 1) int bitrate) {
            MediaLog.logEnter(String.format(Locale.US, "bitrate: %s", bitrate));
            // The @IntRange bound is only a lint hint. Values below 1 still reach the IMA builder,
            // and any exception it throws is logged, not rethrown.
            try {
                mBuilder = mBuilder.setMaxMediaBitrate(bitrate);
            } catch (Exception e) {
                MediaLog.w("MediaClientAds", "error while setting max media bitrate: " + e);
            } finally {
                MediaLog.logExit(String.format(Locale.US, "%s", this));
                return this;
            }
        }

        public Builder setMediaLoadTimeoutMs(@IntRange(from = 1) int timeoutMs) {
            MediaLog.logEnter(String.format(Locale.US, "mediaLoadTimeoutMs: %s", timeoutMs));
            // As with the bitrate, the bound is not checked here. Builder exceptions are logged
            // and swallowed, and the return in finally always yields this.
            try {
                mBuilder = mBuilder.setMediaLoadTimeoutMs(timeoutMs);
            } catch (Exception e) {
                MediaLog.w("MediaClientAds", "error while setting media load timeoutMs: " + e);
            } finally {
                MediaLog.logExit(String.format(Locale.US, "%s", this));
                return this;
            }
        }

        public Builder setPlayAdBeforeStartPosition(boolean playAdBeforeStartPosition) {
            MediaLog.logEnter(String.format(Locale.US, "playAdBeforeStartPosition: %s", playAdBeforeStartPosition));
            mBuilder = mBuilder.setPlayAdBeforeStartPosition(playAdBeforeStartPosition);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setSettings(Settings settings) {
            MediaLog.logEnter(String.format(Locale.US, "settings: %s", settings));
            // settings must be non-null, because its field is read directly.
            mBuilder = mBuilder.setImaSdkSettings(settings.mImaSdkSettings);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setSlots(Slots slots) {
            MediaLog.logEnter(String.format(Locale.US, "slots: %s", slots));
            // The Slots collection is passed by reference here, not copied.
            mBuilder.setCompanionAdSlots(slots.mCompanionAdSlots);
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public Builder setVastLoadTimeoutMs(@IntRange(from = 1) int timeoutMs) {
            MediaLog.logEnter(String.format(Locale.US, "vastLoadTimeoutMs: %s", timeoutMs));
            // Builder exceptions are logged and swallowed, and the return in finally always yields
            // this, so a refused timeout keeps the earlier value.
            try {
                mBuilder = mBuilder.setVastLoadTimeoutMs(timeoutMs);
            } catch (Exception e) {
                MediaLog.w("MediaClientAds", "error while setting vast load timeoutMs: " + e);
            } finally {
                MediaLog.logExit(String.format(Locale.US, "%s", this));
                return this;
            }
        }

        /**
         * The raw list is stored as given, with no copy and no element type check. Elements must
         * be ClientAdOverlayInfo. A null or never-set list yields no overlay infos.
         */
        public Builder registerFriendlyObstruction(List clientAdOverlayInfoList) {
            MediaLog.logEnter(String.format(Locale.US, "clientAdOverlayInfoList: %s", clientAdOverlayInfoList));
            mClientAdOverlayInfoList = clientAdOverlayInfoList;
            MediaLog.logExit(String.format(Locale.US, "%s", this));
            return this;
        }

        public MediaClientAds build() {
            MediaLog.logEnter("");
            // A new ClientAdViewProvider is made on every build, but the same mBuilder reference
            // is handed over without a copy. Several builds from one Builder share one
            // ImaAdsLoader.Builder.
            mAdViewProvider = new ClientAdViewProvider(mAdViewGroup, mClientAdOverlayInfoList);
            MediaClientAds ads = new MediaClientAds(mBuilder, mAdTagUri, mAdViewProvider, mOnAdEventListener, mOnAdErrorListener);
            MediaLog.logExit(String.format(Locale.US, "%s", ads));
            return ads;
        }
    }

    public enum Snapback {
        LAST,
        NONE//do not snapback to a previous state
    }

    /**
     * Restores the same defaults as the constructor; keep both in step. Only this object's
     * references are cleared, so whatever attachPlayer already gave the player stays with it.
     */
    public void reset() {
        adsLoaderBuilder = null;
        adTagUri = null;
        adViewProvider = null;
        adEventListener = null;
        adErrorListener = null;
        disableAdsPlayback = false;
        snapbackPattern = Snapback.LAST;
        player = null;
    }

    /**
     * Pushes the stored ads configuration into the player. Passing null only drops this object's
     * reference and sends nothing. disableAdsPlayback and snapbackPattern are not pushed here;
     * they reach a player only through their setters while one is attached.
     */
    public void attachPlayer(IbisPlayer player) {
        this.player = player;
        if (this.player != null) {
            this.player.setAdsLoaderBuilder(adsLoaderBuilder);
            this.player.setAdTagUri(adTagUri);
            this.player.setAdsConfiguration(adViewProvider);
            this.player.setAdEventListener2(adEventListener);
            this.player.setAdErrorListener2(adErrorListener);
        }
    }

    public enum Event {
        AD_BREAK_ENDED,
        AD_BREAK_FETCH_ERROR,
        AD_BREAK_READY,
        AD_BREAK_STARTED,
        AD_BUFFERING,
        AD_PERIOD_ENDED,
        AD_PERIOD_STARTED,
        AD_PROGRESS,
        ALL_ADS_COMPLETED,
        CLICKED,
        COMPLETED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        CUEPOINTS_CHANGED,
        FIRST_QUARTILE,
        ICON_FALLBACK_IMAGE_CLOSED,
        ICON_TAPPED,
        LOADED,
        LOG,
        MIDPOINT,
        PAUSED,
        RESUMED,
        SKIPPABLE_STATE_CHANGED,
        SKIPPED,
        STARTED,
        TAPPED,
        THIRD_QUARTILE
    }

    public interface OnAdErrorListener {
        void onAdError(int errorCode, String errorDescription);
    }

    public interface OnAdEventListener {
        void onAdEvent(Event event);
    }


    public void focusSkipButton() {
        MediaLog.logEnter("");
        if (this.player != null) {
            this.player.focusAdSkipButton();
        }
        MediaLog.logExit("<void>");
    }

    public List<Float> getAdCuePoints() {
        MediaLog.logEnter("");
        // Without a player, a fresh empty list is returned. With one, the player's list is
        // returned as it comes, with no copy made here.
        List<Float> result = new ArrayList<>();

        if (this.player != null) {
            result = this.player.getAdCuePoints();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public int getAdPosition() {
        MediaLog.logEnter("");
        // -1 means no player is attached. getCurrentTime, getDuration and getSkipTimeOffset use
        // the same value. getTotalAds uses 0 instead, and getTraffickingParameters the empty
        // string.
        int result = -1;

        if (this.player != null) {
            result = this.player.getAdPosition();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public double getCurrentTime() {
        MediaLog.logEnter("");
        double result = -1;

        if (this.player != null) {
            result = this.player.getAdCurrentTime();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public boolean getDisableAdsPlayback() {
        MediaLog.logEnter("");
        MediaLog.logExit(String.format(Locale.US, "%s", disableAdsPlayback));
        return disableAdsPlayback;
    }

    public double getDuration() {
        MediaLog.logEnter("");
        double result = -1;

        if (this.player != null) {
            result = this.player.getAdDuration();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public double getSkipTimeOffset() {
        MediaLog.logEnter("");
        double result = -1;

        if (this.player != null) {
            result = this.player.getAdSkipTimeOffset();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public Snapback getSnapbackPattern() {
        MediaLog.logEnter("");

        MediaLog.logExit(String.format(Locale.US, "%s", snapbackPattern));
        return snapbackPattern;
    }

    public int getTotalAds() {
        MediaLog.logEnter("");
        int result = 0;

        if (this.player != null) {
            result = this.player.getTotalAds();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public String getTraffickingParameters() {
        MediaLog.logEnter("");
        String result = "";
        if (this.player != null) {
            result = this.player.getAdTraffickingParameters();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public boolean isAdActive() {
        MediaLog.logEnter("");
        if (this.player != null) {
            boolean result = this.player.isAdActive();
            MediaLog.logExit(String.format(Locale.US, "%s", result));
            return result;
        } else {
            MediaLog.logExit(String.format(Locale.US, "false"));
            return false;
        }
    }

    public boolean isAdPlaying() {
        MediaLog.logEnter("");
        // isAdActive is false without a player, so player is non-null whenever this branch uses
        // it.
        if (isAdActive()) {
            boolean result = this.player.isAdPlaying();
            MediaLog.logExit(String.format(Locale.US, "%s", result));
            return result;
        } else {
            MediaLog.logExit(String.format(Locale.US, "false"));
            return false;
        }
    }

    public boolean isSkippable() {
        MediaLog.logEnter("");
        boolean result = false;

        // Without a player the result is false.
        if (this.player != null && this.player.isAdSkippable()) {
            result = true;
        }

        MediaLog.logExit(String.format(Locale.US, "%s", result));
        return result;
    }

    public void pause() {
        MediaLog.logEnter("");
        // Pausing is tried only while an ad is playing; otherwise the call does nothing.
        if (isAdPlaying()) {
            if (this.player != null)
                this.player.pauseAd();
        }
        MediaLog.logExit("<void>");
    }

    public void resume() {
        MediaLog.logEnter("");
        // Resume applies only to an ad that is active and not currently playing.
        if (isAdActive() && !isAdPlaying()) {
            if (this.player != null) {
                this.player.resumeAd();
            }
        }
        MediaLog.logExit("<void>");
    }

    public void setDisableAdsPlayback(boolean disableAdsPlayback) {
        MediaLog.logEnter(String.format(Locale.US, "disableAdsPlayback: %s", disableAdsPlayback));
        // The value is kept even with no player. It is forwarded only to a player attached at this
        // moment.
        this.disableAdsPlayback = disableAdsPlayback;
        if (this.player != null) {
            this.player.setDisableAdsPlayback(disableAdsPlayback);
        }
        MediaLog.logExit("<void>");
    }

    public void setSnapbackPattern(Snapback snapback) {
        MediaLog.logEnter(String.format(Locale.US, "snapback: %s", snapback));
        // Stored even with no player. It is forwarded only to a player attached at this moment.
        this.snapbackPattern = snapback;
        if (this.player != null) {
            this.player.setSnapbackPattern(snapback);
        }
        MediaLog.logExit("<void>");
    }

    public void skip() {
        MediaLog.logEnter("");
        if (this.player != null) {
            this.player.skipAd();
        }
        MediaLog.logExit("<void>");
    }

}
