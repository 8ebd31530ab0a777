// Stand-in for com.google.android.exoplayer2.ext.ima.ImaAdsLoader (ExoPlayer IMA extension, with the
// player library's own additions), which no served artifact gives. Ad services are not rebuilt:
// this loader schedules no ads, so the content plays as it is, and reports no ad state.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.QoEManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        public Builder(Context context) {
        }

        /**
         * Each setter ignores its argument and returns the builder; in the ExoPlayer IMA extension
         * these settings shape the ad request and ad playback.
         */
        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) { return this; }
        public Builder setAdEventListener(AdEvent.AdEventListener listener) { return this; }
        public Builder setAdMediaMimeTypes(List<String> mimeTypes) { return this; }
        public Builder setAdPreloadTimeoutMs(long timeoutMs) { return this; }
        public Builder setEnableContinuousPlayback(boolean enable) { return this; }
        public Builder setDebugModeEnabled(boolean enable) { return this; }
        public Builder setFocusSkipButtonWhenAvailable(boolean focus) { return this; }
        public Builder setMaxMediaBitrate(int bitrate) { return this; }
        public Builder setMediaLoadTimeoutMs(int timeoutMs) { return this; }
        public Builder setPlayAdBeforeStartPosition(boolean play) { return this; }
        public Builder setImaSdkSettings(ImaSdkSettings settings) { return this; }
        public Builder setCompanionAdSlots(Collection<CompanionAdSlot> slots) { return this; }
        public Builder setVastLoadTimeoutMs(int timeoutMs) { return this; }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private ImaAdsLoader() {
    }

    /**
     * The player is dropped; the extension's loader keeps it to follow playback and ad position.
     */
    @Override
    public void setPlayer(@Nullable Player player) {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /** No ads: the source gets an ad playback state without ad groups and plays the content. */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }

    @Override
    public void release() {
    }

    public boolean isSkippable() { return false; }
    public double getDuration() { return -1.0; }
    public int getAdPosition() { return -1; }
    public double getSkipTimeOffset() { return -1.0; }
    public double getCurrentTime() { return -1.0; }
    public int getTotalAds() { return 0; }
    public String getTraffickingParameters() { return ""; }
    public List getAdCuePoints() { return new ArrayList(); }
    public void skipAd() { }
    public void focusSkipButton() { }
    public void setDisableAdsPlayback(boolean disable) { }
    public void setSnapbackPattern(boolean none) { }
    public void setQoEManager(QoEManager qoeManager) { }
}
