package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.DeniedByServerException;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.LoadPerformanceInformation;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaServerAds;
import ini.dcm.mediaplayer.NonSilentResponse;
import ini.dcm.mediaplayer.PlayReadyAgent;
import ini.dcm.mediaplayer.PlayerConfiguration;
import app.mediaplayer.common.NeoLoadControl;
import app.mediaplayer.common.TrackController;
import app.mediaplayer.common.TrackGroups;
import ini.dcm.mediaplayer.ibis.drm.DrmEventListener;
import ini.dcm.mediaplayer.ibis.drm.DrmUtil;
import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmCallback;
import ini.dcm.mediaplayer.ibis.drm.KeyResponseInfo;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSessionManager;
import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmFactory;
import ini.dcm.mediaplayer.ibis.drm.LicenseCallback;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.IbisDataSourceFactory;
import ini.dcm.mediaplayer.metadata.IbisMetaData;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.JavaPlugin;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ChangeHostUtil;
import unnamed.LogFormat;
import unnamed.PluginTrackSelection;
import unnamed.StaleManifestErrorMapper;

/**
 * Public methods run on the caller's thread and guard `state` with `lock`. Callbacks from
 * renderers, media sources, DRM and the plugin arrive through playbackHandler on the playback
 * thread. Most other fields are read and written from both threads without the lock.
 */
public class IbisPlayer {

  /**
   * Process-wide flag. The parsers below are registered at most once, however many players are
   * built.
   */
  private static boolean initialized;

  /**
   * Registers the three exception parsers that ExceptionParser.parse consults in onLoadError,
   * onDrmSessionManagerError and handleError. Because the method is static synchronized, two
   * constructors racing on different threads still register them only once.
   */
  private static synchronized void initializePlugins() {
    if (initialized) {
      return;
    }
    initialized = true;

    ExceptionParser.addParser(CoreExceptionParser.getInstance());
    ExceptionParser.addParser(DrmExceptionMapper.getInstance());
    ExceptionParser.addParser(StaleManifestErrorMapper.getInstance());
  }

  /**
   * The constructor sets this to `this`, so synchronized(lock) and any synchronized(this) share
   * one monitor. prepareAt and waitForPreparation also wait on it, and onPlaybackStateChanged and
   * handleError notify it.
   */
  private final Object lock;

  /**
   * One instance per prepareAt is registered as the ExoPlayer listener, as the event listener of
   * every media source, as the DRM session manager's listener and as the native plugin's alert and
   * update listener, so all of those callbacks feed the same outer player.
   */
  public class IbisPlayerListener implements
      Player.Listener,
      MediaSourceEventListener,
      DrmEventListener,
      NativePlugin.OnAlertListener,
      NativePlugin.OnPreAlertListener,
      NativePlugin.ScriptUpdateRequestListener,
      QoEManager.QoEErrorListener {

    /**
     * The outer generation at the moment this listener was made. reset increments the outer
     * counter, so after a reset the old listener's onPlaybackStateChanged and onPlayerError return
     * without acting.
     */
    private final int generation;

    public IbisPlayerListener(int generation) {
      this.generation = generation;
    }

    /**
     * Turns a selection reason into a log label. Unknown values get "custom_" at or above the
     * library's custom base (10000) and "undef_" below it; for example 10003 gives "custom_10003".
     */
    private String nameForTrackSelectionReason(int trackSelectionReason) {
      switch (trackSelectionReason) {
        case C.SELECTION_REASON_UNKNOWN:
          return "unknown";
        case C.SELECTION_REASON_INITIAL:
          return "initial";
        case C.SELECTION_REASON_MANUAL:
          return "manual";
        case C.SELECTION_REASON_ADAPTIVE:
          return "adaptive";
        case C.SELECTION_REASON_TRICK_PLAY:
          return "trickPlay";
        default:
          return (trackSelectionReason >= C.SELECTION_REASON_CUSTOM_BASE
              ? "custom_"
              : "undef_")
              + trackSelectionReason;
      }
    }

    /**
     * Same labelling scheme for track types, so a custom type such as 10001 logs as
     * "custom_10001".
     */
    private String nameForTrackType(int trackType) {
      switch (trackType) {
        case C.TRACK_TYPE_UNKNOWN:
          return "unknown";
        case C.TRACK_TYPE_DEFAULT:
          return "default";
        case C.TRACK_TYPE_AUDIO:
          return "audio";
        case C.TRACK_TYPE_VIDEO:
          return "video";
        case C.TRACK_TYPE_TEXT:
          return "text";
        case C.TRACK_TYPE_METADATA:
          return "metadata";
        default:
          return (trackType >= C.TRACK_TYPE_CUSTOM_BASE
              ? "custom_"
              : "undef_")
              + trackType;
      }
    }

    /**
     * Maps the player's track type numbers for the load-performance event: audio (1) becomes 2,
     * video (2) becomes 1, text (3) stays 3, and everything else, including unknown and default,
     * becomes 0.
     */
    private int convertTrackTypeToMediaTrackType(int trackType) {
      switch (trackType) {
        case 1:
          return 2;
        case 2:
          return 1;
        case 3:
          return 3;
        default:
          return 0;
      }
    }

    /**
     * Same labelling scheme for data types, used in all four chunk-load log lines.
     */
    private String nameForDataType(int dataType) {
      switch (dataType) {
        case C.DATA_TYPE_UNKNOWN:
          return "unknown";
        case C.DATA_TYPE_MEDIA:
          return "media";
        case C.DATA_TYPE_MEDIA_INITIALIZATION:
          return "mediaInit";
        case C.DATA_TYPE_DRM:
          return "drm";
        case C.DATA_TYPE_MANIFEST:
          return "manifest";
        default:
          return (dataType >= C.DATA_TYPE_CUSTOM_BASE
              ? "custom_"
              : "undef_")
              + dataType;
      }
    }

    /**
     * Only logs which track type's buffered range was thrown away, as formatted start and end
     * times.
     */
    @Override
    public void onUpstreamDiscarded(
        int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
        MediaLoadData mediaLoadData) {
      MediaLog.debug(
          "IbisPlayer",
          "upstream discarded: "
              + nameForTrackType(mediaLoadData.trackType)
              + ", "
              + LogFormat.formatTime(mediaLoadData.mediaStartTimeMs)
              + "~"
              + LogFormat.formatTime(mediaLoadData.mediaEndTimeMs));
    }

    /**
     * Builds a one-line description of a format for the load logs. A 2048000 bps stereo 48 kHz
     * audio track prints roughly "2000K(2048000) <container>, <sample> lang=en [stereo, 48000Hz]".
     * The size bracket is left out when either dimension is unknown, and the audio bracket when
     * the channel count or sample rate is unknown.
     */
    private String formatToString(Format format) {
      if (format == null) {
        return "no-format";
      }
      String dimen =
          format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
              ? ""
              : " ["
              + format.width
              + "x"
              + format.height
              + ", "
              + format.frameRate
              + "]";
      // One channel prints "mono", two print "stereo", and any other count prints the number with
      // "ch", for example "6ch".
      String sampleRate =
          format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE
              ? ""
              : " ["
              + (format.channelCount == 1 ? "mono" : format.channelCount == 2 ? "stereo" : format.channelCount + "ch")
              + ", "
              + format.sampleRate
              + "Hz]";
      return ""
          + (format.bitrate / 1024)
          + "K("
          + format.bitrate
          + ") "
          + format.containerMimeType
          + ", "
          + format.sampleMimeType
          + " lang="
          + (format.language == null ? "undef" : format.language)
          + dimen
          + sampleRate;
    }

    /**
     * Intentionally empty; the downstream format changes it reports are also seen by the renderer
     * callbacks in IbisComponentListener.
     */
    @Override
    public void onDownstreamFormatChanged(
        int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
        MediaLoadData mediaLoadData) {
    }

    /**
     * Logging only. Any exception while formatting is caught and logged as a warning, so a bad
     * field can't escape into the media source's event dispatch. A null media period id prints as
     * "null".
     */
    @Override
    public void onLoadCanceled(
        int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData) {
      try {
        MediaLog.debug(
            "IbisPlayer",
            String.format(
                Locale.US,
                "chunk load canceled: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                windowIndex,
                mediaPeriodId != null
                    ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                    LogFormat.formatSequence(mediaPeriodId.windowSequenceNumber))
                    : null,
                nameForDataType(mediaLoadData.dataType),
                nameForTrackType(mediaLoadData.trackType),
                nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                LogFormat.formatTime(mediaLoadData.mediaStartTimeMs),
                LogFormat.formatTime(mediaLoadData.mediaEndTimeMs),
                loadEventInfo.elapsedRealtimeMs / 1000.0,
                formatToString(mediaLoadData.trackFormat)
            ));
      } catch (Exception e) {
        MediaLog.warn("IbisPlayer", "error in printing a log: " + e);
      }
    }

    /**
     * Logs the finished chunk, computes how fast it arrived relative to its nominal bitrate, and
     * publishes the timings to the event handler as a LoadPerformanceInformation payload.
     */
    @Override
    public void onLoadCompleted(
        int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
        LoadEventInfo loadEventInfo,
        MediaLoadData mediaLoadData) {
      try {
        Format format = mediaLoadData.trackFormat;

        double bandwidth = -1.0;
        // Bitrate-relative speed needs a known, nonzero format bitrate and both chunk times set.
        // C.TIME_UNSET is the value this class uses for an unknown time.
        if (format != null
            && format.bitrate != Format.NO_VALUE
            && format.bitrate != 0
            && mediaLoadData.mediaStartTimeMs != C.TIME_UNSET
            && mediaLoadData.mediaEndTimeMs != C.TIME_UNSET) {
          long diffTime = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;
          // A chunk whose start and end media times are equal would divide by zero below, so its
          // span is treated as 1 ms.
          if (diffTime == 0L) {
            diffTime = 1L;
          }
          // Bits loaded per second of media, divided by the format bitrate. For example, 500000
          // bytes covering 2000 ms of media gives 500000 * 8000 / 2000 = 2000000 bit/s; at a
          // 1000000 bps format that is 2.0, logged as "200%". The long division truncates before
          // the cast to double.
          bandwidth = (double) (loadEventInfo.bytesLoaded * 8000L / diffTime) / format.bitrate;
        }

        // The Kbps field is bytes * 8 / (loadDurationMs + 1), which is bits per millisecond. For
        // example, 500000 B in 999 ms gives 4000000 / 1000 = 4000. The +1 keeps a zero-duration
        // load from dividing by zero.
        MediaLog.debug(
            "IbisPlayer",
            String.format(
                Locale.US,
                "chunk load end: w=%d %s %s/%s/%s @[%s~%s] %.3f %dB/%dms(%dKbps) r=%s format:%s",
                windowIndex,
                mediaPeriodId != null
                    ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                    LogFormat.formatSequence(mediaPeriodId.windowSequenceNumber))
                    : null,
                nameForDataType(mediaLoadData.dataType),
                nameForTrackType(mediaLoadData.trackType),
                nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                LogFormat.formatTime(mediaLoadData.mediaStartTimeMs),
                LogFormat.formatTime(mediaLoadData.mediaEndTimeMs),
                loadEventInfo.elapsedRealtimeMs / 1000.0,
                loadEventInfo.bytesLoaded,
                loadEventInfo.loadDurationMs,
                loadEventInfo.bytesLoaded * 8L / (loadEventInfo.loadDurationMs + 1L),
                (bandwidth < 0.0) ? "n/a" : ((int) (bandwidth * 100.0)) + "%",
                formatToString(mediaLoadData.trackFormat)
            ));

        // Without a media period id, the period hash becomes -1 and the sequence an empty string.
        LoadPerformanceInformation lpi = new LoadPerformanceInformation(
            mediaPeriodId != null ? mediaPeriodId.periodUid.hashCode() : -1L,
            mediaPeriodId != null ? LogFormat.formatSequence(mediaPeriodId.windowSequenceNumber) : "",
            mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs, loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs);

        // Sent as what=200, arg1=100109, arg2 = the mapped track type, for every completed load
        // including manifests and DRM data. It sits inside the try, so a failure here is only
        // logged.
        IbisPlayer.this.sendEventWithPayload(
            200, 100109,
            convertTrackTypeToMediaTrackType(mediaLoadData.trackType), lpi);
      } catch (Exception e) {
        MediaLog.warn("IbisPlayer", "error in printing a log: " + e);
      }
    }

    /**
     * Records the error in QoE data, classifies it and logs it. It doesn't change player state; an
     * error that stops playback reaches handleError through onPlayerError instead.
     */
    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.markError();
      }
      // The category and error code from the registered parsers appear in the log line's first
      // parentheses.
      ExceptionParser.ParsedException result = ExceptionParser.parse(error);
      List<String> causes = new ArrayList<String>();
      // Collects the class names of the whole cause chain, outermost first, so the log shows for
      // example "[...HttpDataSourceException, java.net.SocketTimeoutException]".
      for (Throwable throwable = error; throwable != null; throwable = throwable.getCause()) {
        causes.add(throwable.getClass().getName());
      }
      try {
        MediaLog.debug(
            "IbisPlayer",
            String.format(
                Locale.US,
                "chunk load err (%d, %d): w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s canceled=%b %s",
                result.category,
                result.errorCode,
                windowIndex,
                mediaPeriodId != null
                    ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                    LogFormat.formatSequence(mediaPeriodId.windowSequenceNumber))
                    : null,
                nameForDataType(mediaLoadData.dataType),
                nameForTrackType(mediaLoadData.trackType),
                nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                LogFormat.formatTime(mediaLoadData.mediaStartTimeMs),
                LogFormat.formatTime(mediaLoadData.mediaEndTimeMs),
                loadEventInfo.elapsedRealtimeMs / 1000.0,
                formatToString(mediaLoadData.trackFormat),
                wasCanceled,
                causes.toString()));
      } catch (Exception e) {
        MediaLog.warn("IbisPlayer", "error in printing a log: " + e);
      }
    }

    /**
     * Before logging, a video or default-type media chunk with a known bitrate is recorded as a
     * quality change keyed by the chunk's media start time. Audio, text, manifest and init loads
     * are not recorded.
     */
    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                              LoadEventInfo loadEventInfo,
                              MediaLoadData mediaLoadData) {
      int trackType = mediaLoadData.trackType;
      Format format = mediaLoadData.trackFormat;
      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null
          && (trackType == C.TRACK_TYPE_DEFAULT || trackType == C.TRACK_TYPE_VIDEO)) {
        if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA
            && format != null
            && format.bitrate != Format.NO_VALUE) {
          QoEData qoeData = qoe.getData();
          qoeData.addQualityChange(mediaLoadData.mediaStartTimeMs, format.bitrate);
        }
      }

      try {
        MediaLog.debug(
            "IbisPlayer",
            String.format(
                Locale.US,
                "chunk load start: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s",
                windowIndex,
                mediaPeriodId != null
                    ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(),
                    LogFormat.formatSequence(mediaPeriodId.windowSequenceNumber))
                    : null,
                nameForDataType(mediaLoadData.dataType),
                nameForTrackType(mediaLoadData.trackType),
                nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
                LogFormat.formatTime(mediaLoadData.mediaStartTimeMs),
                LogFormat.formatTime(mediaLoadData.mediaEndTimeMs),
                loadEventInfo.elapsedRealtimeMs / 1000.0,
                formatToString(mediaLoadData.trackFormat)
            ));
      } catch (Exception e) {
        MediaLog.warn("IbisPlayer", "error in printing a log: " + e);
      }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      // Works out live-ness from the manifest type. DASH uses its dynamic flag, Smooth Streaming
      // its isLive flag, and an HLS media playlist counts as live when it has no end tag. A
      // multivariant HlsManifest uses its media playlist (none means not live), and any other
      // manifest type means not live. A null manifest leaves isLive unchanged.
      Object manifest = getManifest();
      if (manifest != null) {
        boolean newLiveState = false;
        if (manifest instanceof com.google.android.exoplayer2.source.dash.manifest.DashManifest) {
          newLiveState = ((com.google.android.exoplayer2.source.dash.manifest.DashManifest) manifest).dynamic;
        } else if (manifest instanceof com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest) {
          newLiveState = ((com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest) manifest).isLive;
        } else if (manifest instanceof com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist) {
          newLiveState = !((com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist) manifest).hasEndTag;
        } else if (manifest instanceof com.google.android.exoplayer2.source.hls.HlsManifest) {
          com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist playlist =
              ((com.google.android.exoplayer2.source.hls.HlsManifest) manifest).mediaPlaylist;
          newLiveState = playlist != null ? !playlist.hasEndTag : false;
        }
        isLive = newLiveState;
      }

      // Runs once, on the first non-empty timeline of a live stream, until reset clears
      // hasTimeline. It anchors positionOffset and lastPeriodOffset to the last period;
      // getAdjustedPosition then follows later shifts of the current period from this anchor.
      if (!timeline.isEmpty() && !hasTimeline && isLive) {
        hasTimeline = true;
        if (timeline.getPeriodCount() > 0) {
          Timeline.Period period = timeline.getPeriod(timeline.getPeriodCount() - 1, new Timeline.Period());

          // For example, a last period at positionInWindowMs 2000 gives positionOffset -2000, so
          // getAdjustedPosition returns getCurrentPosition() + 2000.
          positionOffset = -period.getPositionInWindowMs();
          lastPeriodOffset = period.positionInWindowUs;
        }
      }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
      // ignore callbacks from the replaced player
      if (IbisPlayer.this.generation != generation) {
        return;
      }
      // Must be read before updatePlayingState, which overwrites the cached playbackState with the
      // player's current one and would make every callback look unchanged.
      boolean changedState = IbisPlayer.this.playbackState != playbackState;
      updatePlayingState();
      // Any state callback ends an internal seek, so the branches below never see seekInProgress
      // still set.
      if (seekInProgress) {
        seekInProgress = false;
      }

      // A repeated callback for the same state, or a player built without an event handler, stops
      // here.
      if (!changedState || eventHandler == null) {
        return;
      }

      QoEManager qoe = IbisPlayer.this.qoeManager;
      // Buffering is reported only after preparation and only for http(s) sources: what=200,
      // arg1=701, plus the start of a QoE buffering interval. Buffering during preparation itself
      // is never posted.
      if (playbackState == Player.STATE_BUFFERING) {
        if (prepared && networkSource) {
          IbisPlayer.this.postEventMessage(200, 701, 0);
          if (qoe != null) {
            QoEData qoeData = qoe.getData();
            qoeData.startBuffering();
          }
        }
      } else if (playbackState == Player.STATE_READY) {
        // The first READY after prepareAt moves the player to PREPARED. It clears both seek flags,
        // sets prepared under the lock and wakes a synchronous prepareAt, selects every text
        // track, posts state event 1, and records the duration and ready time for QoE.
        if (!prepared && prepareStarted) {
          if (seeking) {
            seeking = false;
          }

          if (seekInProgress) {
            seekInProgress = false;
          }

          // prepared and the notify share the monitor with prepareAt's check-then-wait, so a READY
          // that races with it can't be missed once prepareAt holds the lock.
          synchronized (lock) {
            prepared = true;
            prepareStarted = false;
            if (waitingForPreparation) {
              MediaLog.debug("IbisPlayer", "notify the completion to the waiting thread");
              lock.notify();
            }
            state = 4;
          }

          selectAllTextTracks();
          postStateEvent(1);
          if (qoe != null) {
            long duration = IbisPlayer.this.getDuration();
            if (duration != C.TIME_UNSET) {
              qoe.getData().putExtra("duration", String.valueOf(duration));
            }
            qoe.getData().setReadyTime(System.currentTimeMillis());
            // Track info is sent here when no video codec name is known yet or there is no
            // surface; otherwise onRenderedFirstFrame sends it when the first frame appears.
            if (!videoCodecInfo.getInfo().containsKey("CODEC_NAME") || surface == null) {
              QoEManager.QoEUtils.sendTrackInfo(qoe, player.getCurrentTrackGroups());
            }
          }
          // The QoE monitor's periodic sampling starts only now, not when it is created in
          // getOrCreateQoEManager.
          if (qoeMonitor != null) {
            qoeMonitor.start();
          }
          // Starts the one-second buffering-status loop of BufferingHandler for network sources.
          if (networkSource) {
            bufferingHandler.bufferingUpdateStart();
          }
        } else {
          // A READY after a user seek ends it through finishBuffering, which posts state event 4.
          // For a network source, any other READY after preparation closes a buffering period with
          // what=200, arg1=702.
          if (seeking) {
            finishBuffering();
          } else if (seekInProgress) {
            seekInProgress = false;
            if (networkSource) {
              IbisPlayer.this.postEventMessage(200, 702, 0);
            }
          } else if (networkSource) {
            IbisPlayer.this.postEventMessage(200, 702, 0);
            if (qoe != null) {
              QoEData qoeData = qoe.getData();
              qoeData.endBuffering();
            }
          }
        }
      } else if (playbackState == Player.STATE_ENDED) {
        // Marks the end so a later start() seeks back to 0 before playing.
        hasBeenEnded = true;
        // This reads the field written only by setPlayWhenReady(boolean), not by start(). Only
        // when that flag is set does the end of media loop back to 0 through an internal seek and
        // keep playing.
        if (playWhenReady) {
          // loop back to the beginning
          IbisPlayer.this.seekTo(0L, true);

          hasBeenEnded = false;
          player.setPlayWhenReady(true);

        } else {
          // Without looping, a pending user seek is closed, the buffering-status loop is stopped,
          // the player is paused, the state becomes COMPLETED, QoE collection stops and state
          // event 2 is posted.
          if (seeking) {
            finishBuffering();
          }

          bufferingHandler.bufferingUpdateStop();

          player.setPlayWhenReady(false);
          synchronized (lock) {
            state = 8;
          }
          if (qoe != null) {
            QoEData qoeData = qoe.getData();
            qoeData.stopStall();
            qoe.stop();
          }
          postStateEvent(2);
        }
      }
    }

    /**
     * Errors from a listener of an earlier generation are dropped; the current one routes the
     * error to handleError, which moves to ERROR and notifies the caller.
     */
    @Override
    public void onPlayerError(PlaybackException e) {
      if (IbisPlayer.this.generation != generation) {
        return;
      }

      IbisPlayer.this.handleError((Throwable) e);
    }

    /**
     * Stores the raw license request bytes in the QoE data when a QoE manager exists.
     */
    @Override
    public void onDrmKeyRequest(byte[] request) {
      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.setRequestData(request);
      }
    }

    /**
     * setStartTimeOnce records only the first key load start of the session, so later renewals
     * don't move it.
     */
    @Override
    public void onDrmKeysLoadStarted(UUID uuid) {

      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.setStartTimeOnce(System.currentTimeMillis());
      }
    }

    /**
     * Reports a successful license as what=202 with zero args and a map whose "license-error" is
     * null and "license-info" holds the response details. QoE gets the DRM scheme UUID, server
     * URL, restored flag and response body.
     */
    @Override
    public void onDrmKeysLoaded(UUID uuid, KeyResponseInfo licenseInfo) {
      Map<String, Object> payload = new HashMap<>();
      payload.put("license-error", null);
      payload.put("license-info", licenseInfo);

      IbisPlayer.this.sendEventWithPayload(202, 0, 0, payload);

      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.setDrm(uuid, licenseInfo.licenseServerUrl, licenseInfo.restored);
        qoeData.setLicenseResponse(licenseInfo.body);
      }
    }

    /**
     * DRM errors are reported only when needSendWorkAround is true. The payload carries the parsed
     * cause when the parser found one, otherwise the raw exception. licenseInfo may be null; it
     * then goes into the map as null and QoE skips the body.
     */
    @Override
    public void onDrmSessionManagerError(Exception e, KeyResponseInfo licenseInfo,
                                         boolean needSendWorkAround) {
      if (needSendWorkAround) {
        ExceptionParser.ParsedException result = ExceptionParser.parse(e);

        Map<String, Object> payload = new HashMap<>();
        payload.put("license-error", result.cause != null ? result.cause : e);
        payload.put("license-info", licenseInfo);

        IbisPlayer.this.sendEventWithPayload(202,
            result.category, result.errorCode, payload);

        QoEManager qoe = IbisPlayer.this.qoeManager;
        if (qoe != null && licenseInfo != null) {
          QoEData qoeData = qoe.getData();
          qoeData.setLicenseResponse(licenseInfo.body);
        }
      }
    }

    /**
     * Plugin alerts are posted as what=300 with the message string as the object.
     */
    @Override
    public void onAlert(String message) {
      IbisPlayer.this.sendEventObject(300, message);
    }

    /**
     * Pre-alerts use the same what=300, but the object is a QOEMessage bundling the three
     * arguments.
     */
    @Override
    public void onPreAlert(NativePlugin.QOEHighlyCriticalInfo alertInfo, NativePlugin.QOEViewInfo viewInfo, String charset) {
      IbisPlayer.this.sendEventObject(300, new QOEMessage(alertInfo, viewInfo, charset));
    }

    /**
     * Only a plugin wrapped in PluginAdapter can forward a script update request to its host; any
     * other plugin ignores it.
     */
    @Override
    public void onScriptUpdateRequest(NativePlugin.PluginUpdateInfo info) {

      Plugin host = plugin;
      if (host != null) {
        if (host instanceof PluginAdapter) {
          ((PluginAdapter) host).getHost().requestPluginScriptUpdate(info);
        }
      }
    }

    /**
     * Intentionally empty: QoE errors are not reported.
     */
    @Override
    public void onQoEError(Exception exception) {

    }

    /**
     * Stored as milliseconds: seekTo subtracts it from the duration to cap seek targets, and reset
     * sets it back to 0.
     */
    public void onPresentationHint(int event, @Nullable MediaSource.MediaPeriodId mediaPeriodId, long presentationDelta) {

      MediaLog.debug("IbisPlayer", "presentation delay " + presentationDelta);
      presentationDelay = presentationDelta;
    }

    /**
     * Posted as what=200, arg1=100107, with the reported value as arg2.
     */
    public void onExceedingBuffer(int what) {
      IbisPlayer.this.postEventMessage(200, 100107, what);
    }
  }

  /**
   * Immutable holder for the three pre-alert values, posted to the event handler as a single
   * object.
   */
  public class QOEMessage {
    public final NativePlugin.QOEHighlyCriticalInfo alertInfo;
    public final NativePlugin.QOEViewInfo viewInfo;
    public final String charset;

    public QOEMessage(NativePlugin.QOEHighlyCriticalInfo alertInfo, NativePlugin.QOEViewInfo viewInfo, String charset) {
      this.alertInfo = alertInfo;
      this.viewInfo = viewInfo;
      this.charset = charset;
    }
  }

  /**
   * prepareAt builds one per prepare and passes it as all four listener arguments to
   * createRenderers, so every renderer reports here on the playback thread. It records formats,
   * counters and codec names read by getMetaData, getRendererFormat and the codec detail getters,
   * and forwards events to the listeners set through setAudioListener, setTextOutput,
   * setVideoListener, setCueOutput and setMetadataOutput.
   */
  public final class IbisComponentListener implements
      VideoRendererEventListener,
      AudioRendererEventListener,
      TextOutput,
      MetadataOutput {

    /**
     * Recent DRM key ids, shared by audio and video so a key used by both is reported once. Holds
     * at most 9 entries.
     */
    private final List<byte[]> usingKeyIdentifiers = new ArrayList<>(10);

    private IbisComponentListener() {
    }

    /**
     * Counters stay until the matching disable callback clears them together with the last audio
     * format.
     */
    @Override
    public void onAudioEnabled(DecoderCounters counters) {
      audioCounters = counters;
      if (audioListener != null) {
        audioListener.onAudioEnabled(counters);
      }
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
      if (audioListener != null) {
        audioListener.onAudioDisabled(counters);
      }
      audioFormat = null;
      audioCounters = null;
    }

    /**
     * audioFormat is what inputFormatOf returns for audio renderers, and the codec info feeds
     * getAudioCodecDetails.
     */
    @Override
    public void onAudioInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {

      audioFormat = format;
      audioCodecInfo.setFormatInfo(format);
      if (audioListener != null) {
        audioListener.onAudioInputFormatChanged(format, decoderReuseEvaluation);
      }
    }

    /**
     * Not part of the library interfaces; it records whether audio is emulated or tunneled in the
     * audio codec info.
     */
    public void onAudioTrackMode(boolean emulating, boolean tunneling) {
      audioCodecInfo.setAudioModes(emulating, tunneling);
    }

    @Override
    public void onAudioDecoderInitialized(
        String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      audioCodecInfo.setCodecName(decoderName);
      if (audioListener != null) {
        audioListener.onAudioDecoderInitialized(
            decoderName, initializedTimestampMs, initializationDurationMs);
      }
    }

    /**
     * Ids are compared by content, so the same bytes arriving again post nothing. A new id is
     * posted as what=200, arg1=100108 with the raw bytes as payload.
     */
    public void onAudioProtectionKeyChange(byte[] keyIdentifier) {
      for (byte[] bytes : usingKeyIdentifiers) {
        if (Arrays.equals(bytes, keyIdentifier)) {
          return;
        }
      }
      // With 9 ids already stored, the oldest is dropped before the new one is added. For example,
      // a tenth distinct id evicts the first, so the list never grows past 9.
      if (usingKeyIdentifiers.size() >= 9) {
        usingKeyIdentifiers.remove(0);
      }
      usingKeyIdentifiers.add(keyIdentifier);
      IbisPlayer.this.sendEventWithPayload(200, 100108, 0, keyIdentifier);
    }

    @Override
    public void onAudioUnderrun(
        int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
      if (audioListener != null) {
        audioListener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
      }
    }

    /**
     * QoE gets the wall-clock second and the dropped count, both narrowed to int. The event posts
     * what=200, arg1=100106, with the number of timestamps as arg2.
     */
    public void onConsecutivelyDroppedFrames(long droppedFrames, long[] timestamps) {
      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.addError((int) (System.currentTimeMillis() / 1000L), (int) droppedFrames);
      }
      IbisPlayer.this.postEventMessage(200, 100106, timestamps.length);
    }

    /**
     * Video renderer events are forwarded to the listener set with setTextOutput, which is typed
     * as a video renderer listener.
     */
    @Override
    public void onVideoEnabled(DecoderCounters counters) {
      videoCounters = counters;
      if (textOutput != null) {
        textOutput.onVideoEnabled(counters);
      }
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
      if (textOutput != null) {
        textOutput.onVideoDisabled(counters);
      }
      videoFormat = null;
      videoCounters = null;
    }

    /**
     * Same de-duplication and 9-entry cap as the audio variant, sharing the same list.
     */
    public void onVideoProtectionKeyChange(byte[] keyIdentifier) {
      for (byte[] bytes : usingKeyIdentifiers) {
        if (Arrays.equals(bytes, keyIdentifier)) {
          return;
        }
      }
      if (usingKeyIdentifiers.size() >= 9) {
        usingKeyIdentifiers.remove(0);
      }
      usingKeyIdentifiers.add(keyIdentifier);
      IbisPlayer.this.sendEventWithPayload(200, 100108, 0, keyIdentifier);
    }

    /**
     * Posts what=200, arg1=100104 only when the bitrate is positive and differs from the last one
     * posted. For example, 3000000 then 3000000 again posts once, and 1500000 posts again.
     * lastReportedBitrate starts at -1 after construction, reset and prepareAt, so the first
     * positive bitrate is always posted.
     */
    @Override
    public void onVideoInputFormatChanged(Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {

      videoFormat = format;
      if (format.bitrate > 0) {
        int bitrate = IbisPlayer.this.lastReportedBitrate;
        int newBitrate = format.bitrate;
        if (bitrate != newBitrate) {
          IbisPlayer.this.lastReportedBitrate = newBitrate;
          IbisPlayer.this.postEventMessage(200, 100104, IbisPlayer.this.lastReportedBitrate);
        }
      }
      videoCodecInfo.setFormatInfo(format);
      if (textOutput != null) {
        textOutput.onVideoInputFormatChanged(format, decoderReuseEvaluation);
      }
    }

    @Override
    public void onVideoDecoderInitialized(
        String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      videoCodecInfo.setCodecName(decoderName);
      if (textOutput != null) {
        textOutput.onVideoDecoderInitialized(
            decoderName, initializedTimestampMs, initializationDurationMs);
      }
    }

    /**
     * Single-argument variant with the same bitrate, format and codec bookkeeping as the
     * two-argument one above.
     */
    @Override
    public void onVideoInputFormatChanged(Format format) {

      videoFormat = format;
      if (format.bitrate > 0) {
        int bitrate = IbisPlayer.this.lastReportedBitrate;
        int newBitrate = format.bitrate;
        if (bitrate != newBitrate) {
          IbisPlayer.this.lastReportedBitrate = newBitrate;
          IbisPlayer.this.postEventMessage(200, 100104, IbisPlayer.this.lastReportedBitrate);
        }
      }

      videoCodecInfo.setFormatInfo(format);
      if (textOutput != null) {
        textOutput.onVideoInputFormatChanged(format);
      }
    }

    /**
     * Posted as what=200, arg1=100105 when a renderer reports tunneled playback.
     */
    public void onTunneledPlaybackEnabled() {
      IbisPlayer.this.postEventMessage(200, 100105, 0);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
      if (textOutput != null) {
        textOutput.onDroppedFrames(count, elapsedMs);
      }
    }

    /**
     * Only the decoding time is kept, as a QoE extra; the candidate count and timestamp are
     * ignored.
     */
    public void onVideoDecodingTimes(long decodingTime, int candidateCount,
                                     long enqueuedTimestamp) {
      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.putExtra("decodingTime", String.valueOf(decodingTime));
      }
    }

    /**
     * Posted as what=200, arg1=700 with the lag value as arg2.
     */
    public void onVideoLag(int lag) {
      IbisPlayer.this.postEventMessage(200, 700, lag);
    }

    /**
     * The reported width is the display width after applying the pixel aspect ratio, so the event
     * handler, the QoE data and both listeners see the same adjusted size.
     */
    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {

      int width = videoSize.width;
      float pixelWidthHeightRatio = videoSize.pixelWidthHeightRatio;
      // For example, 720x480 with a pixel ratio of 1.5 becomes 1080x480; a ratio of 0 or less
      // leaves the width as decoded.
      if (pixelWidthHeightRatio > 0.0f) {
        width = (int) (width * pixelWidthHeightRatio);
      }

      videoWidth = width;
      videoHeight = videoSize.height;

      // what=5 carries the adjusted width and the height as arg1 and arg2; getVideoWidth and
      // getVideoHeight return the same pair.
      IbisPlayer.this.postEventMessage(5, width, videoSize.height);

      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.putExtra("videoSize", width + "x" + videoSize.height);
      }
      if (videoListener != null) {
        videoListener.onVideoSizeChanged(width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
      }
      // The forwarded VideoSize replaces only the width and keeps the original pixel ratio.
      if (textOutput != null) {
        textOutput.onVideoSizeChanged(
            new VideoSize(width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio));
      }
    }

    /**
     * QoE gets the first-frame time and a fresh track list. The VideoListener is told only when
     * the frame went to the surface currently set; the comparison is by reference.
     */
    @Override
    public void onRenderedFirstFrame(Object output, long renderTimeMs) {

      QoEManager qoe = IbisPlayer.this.qoeManager;
      if (qoe != null) {
        QoEData qoeData = qoe.getData();
        qoeData.setFirstFrameTime(System.currentTimeMillis());
        QoEManager.QoEUtils.sendTrackInfo(qoe, player.getCurrentTrackGroups());
      }
      if (videoListener != null
          && IbisPlayer.this.surface == (Surface) output) {
        videoListener.onRenderedFirstFrame();
      }
      if (textOutput != null) {
        textOutput.onRenderedFirstFrame(output, renderTimeMs);
      }
    }

    /**
     * Posted as what=200, arg1=3.
     */
    public void onVideoRenderingStart() {
      IbisPlayer.this.postEventMessage(200, 3, 0);
    }

    /**
     * Only the CueGroup form below is forwarded; this list-based form is ignored.
     */
    @Override
    public void onCues(List<Cue> cues) {
    }

    @Override
    public void onCues(CueGroup cues) {

      if (cueOutput != null) {
        cueOutput.onCues(cues);
      }
    }

    @Override
    public void onMetadata(Metadata metadata) {

      if (metadataOutput != null) {
        metadataOutput.onMetadata(metadata);
      }
    }
  }

  /**
   * Contract between prepareAt and the component that inspects the source. buildMediaSource starts
   * the work with the shared data source factory and reports through Callback; cancel abandons
   * work that has not completed.
   */
  public interface MediaSourceBuilder {

    /**
     * Implemented here by MediaSourceBuilderListener. Success ends in buildMediaSource with the
     * detected MIME type; failure ends in the ERROR state.
     */
    interface Callback {

      void onMediaSourceBuildDone(String mimeType, SniffedManifest mediaItem,
                                  Plugin.MediaRequest request);

      void onMediaSourceBuildError(Exception exception);
    }

    void buildMediaSource(IbisPlayer player,
                          DataSource.Factory dataSourceFactory);

    void cancel();
  }

  public interface VideoListener {

    void onRenderedFirstFrame();

    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
        float pixelWidthHeightRatio);
  }

  /**
   * A side-loaded source added before preparation. Only TTML and WebVTT MIME types become media
   * sources in buildMediaSource; other entries are kept but skipped.
   */
  public class ExternalSourceBundle {
    public final Uri uri;
    public final String mimeType;
    public final Map<String, List<String>> headers;

    public ExternalSourceBundle(Uri uri, String mimeType, Map<String, List<String>> headers) {

      this.uri = uri;
      this.mimeType = mimeType;
      // A null header map becomes an empty one, and the given map is wrapped read-only.
      this.headers = headers != null ? Collections.unmodifiableMap(headers) : Collections.<String, List<String>>emptyMap();
    }
  }

  public static final class PlaybackParamsHolder {
    public final PlaybackParams params;

    public PlaybackParamsHolder(PlaybackParams params) {
      this.params = params;
    }
  }

  /**
   * Bridges the asynchronous builder back into the player. A result goes to buildMediaSource and a
   * failure goes to handleException.
   */
  public final class MediaSourceBuilderListener implements MediaSourceBuilder.Callback {

    private MediaSourceBuilderListener() {
    }

    @Override
    public void onMediaSourceBuildDone(String mimeType, SniffedManifest mediaItem,
                                       Plugin.MediaRequest request) {

      buildMediaSource(mimeType, mediaItem, request);
    }

    @Override
    public void onMediaSourceBuildError(Exception exception) {

      IbisPlayer.this.handleException(exception);
    }
  }

  /**
   * Fixed at construction; passed to the renderers factory as the decoder-fallback switch on every
   * prepare.
   */
  private final boolean fallbackEnabled;
  private ExoPlayer player;

  /**
   * Built by each prepareAt and handed to ExoPlayer through a renderers-factory lambda, so the
   * messages that address renderers directly need prepareAt to have run.
   */
  private Renderer[] renderers;

  /**
   * Started by the constructor and quit by release, so each instance owns one thread for its whole
   * life. playbackHandler and bufferingHandler run on it, and QoEMonitor uses its looper too.
   */
  private final HandlerThread playbackThread;
  private final Handler playbackHandler;
  /**
   * The caller's handler, the target of all what/arg event messages; methods that post to it skip
   * posting when it is null, except sendEventWithPayload.
   */
  private final Handler eventHandler;
  private final BufferingHandler bufferingHandler;

  private final MediaSourceBuilder.Callback mediaSourceCallback;

  private final CopyOnWriteArrayList listeners;

  // media components
  private Surface surface;
  /**
   * Created only below API 21, to obtain an audio session id (see ensureAudioTrack), and released
   * by release.
   */
  private AudioTrack audioTrack;
  /**
   * 1 when setAudioStreamType gets stream type 1, otherwise 2; sent to video renderers as message
   * type 4.
   */
  private int audioMode;
  private int audioSessionId;
  private Format audioFormat;
  private AudioAttributes audioAttributes;
  private Format videoFormat;
  private DecoderCounters audioCounters;
  private DecoderCounters videoCounters;

  // metadata-related components
  private IbisMetaData metaData;

  // transient-states
  private int playbackState;
  private boolean playWhenReady;

  /**
   * Volatile because listeners compare it on the playback thread while reset increments it on the
   * caller's thread.
   */
  private volatile int generation;
  /**
   * One of the values named in getStateName. Transitions are made under lock.
   */
  private int state;
  private boolean playing;
  /**
   * seeking marks a pending user seek and seekInProgress an internal one (for example the loop
   * back to 0); onPlaybackStateChanged clears them on the next state callback.
   */
  private boolean seeking;
  private boolean prepareStarted;
  private boolean prepared;
  /**
   * True only while prepareAt or waitForPreparation is blocked in lock.wait, so READY and
   * handleError know a notify is needed.
   */
  private boolean waitingForPreparation;
  private boolean seekInProgress;
  private boolean sessionOpen;
  /**
   * True when the source URI starts with "http", case-insensitively. It gates the buffering events
   * and the buffering-status loop.
   */
  private boolean networkSource;
  private boolean hasBeenEnded;
  private boolean hdrContent;
  /**
   * Set by waitForPreparation when there is no source URI; setRepeatMode then returns without
   * touching a player.
   */
  private boolean fakePrepared;
  private int videoWidth;
  private int videoHeight;
  /**
   * Last bitrate posted by the video input format callbacks; -1 means none has been posted yet.
   */
  private int lastReportedBitrate;
  private PlayerConfig playerOptions;
  private BandwidthMeter bandwidthMeter;
  private TransferListener transferListener;
  private DrmSessionManager drmSessionManager;
  private IbisMediaDrmFactory drmFactory;
  private TrackController trackController;
  private DefaultTrackSelector trackSelector;
  private DataSource.Factory dataSourceFactory;
  private IbisComponentListener componentListener;
  private IbisPlayerListener listener;
  private IbisMediaSourceBuilder mediaSourceBuilder;

  // external components
  private Plugin plugin;
  private PlayerConfiguration configuration;
  private Map sourceMetadata;
  private Player.Listener eventListener;
  private Handler callbackHandler;
  private Looper playbackLooper;
  private Context context;

  private final String userAgent;
  /**
   * Multi-valued copy of the headers given to setDataSourceWithHeaders, passed to the media source
   * builder.
   */
  private Map requestHeaders;
  private Map extras;

  private String sourceUri;
  private final List<ExternalSourceBundle> externalSources;
  /**
   * Playback speed as a factor (1.0 = normal); the public API exchanges it in percent through
   * toPercent.
   */
  private float speed;
  private long presentationDelay;
  /**
   * Start position used by setMediaSourceAndPrepare. It stays TIME_UNSET, meaning the default
   * position, until a prepareAt gets a non-negative value, and reset leaves it unchanged.
   */
  private long startPositionMs = C.TIME_UNSET;

  private final CodecInfo videoCodecInfo;
  private final CodecInfo audioCodecInfo;

  private QoEManager qoeManager;
  private QoEMonitor qoeMonitor;
  private DeviceStatusMonitor reporter;
  private TextOutput cueOutput;
  private MetadataOutput metadataOutput;
  private boolean isLive = false;
  private boolean hasTimeline = false;
  private VideoRendererEventListener textOutput;
  private VideoListener videoListener;
  private AudioRendererEventListener audioListener;
  /**
   * Live-only correction subtracted from the window position in getAdjustedPosition;
   * lastPeriodOffset is the current period's positionInWindowUs at the time positionOffset was
   * last updated.
   */
  private long positionOffset = 0L;
  private long lastPeriodOffset = 0L;

  /**
   * Set while a speed change waits for loading to finish.
   */
  private boolean speedDeferred = false;

  /**
   * Both timeouts go to IbisDataSourceFactory inside prepareAt, so a change takes effect at the
   * next prepare.
   */
  private int connectTimeoutMs = 8000;
  private int readTimeoutMs = 8000;

  private NonSilentResponse nonSilentResponse = null;
  private String mimeType = null;

  private MediaClientAds.OnAdEventListener adEventListener;
  private MediaClientAds.OnAdErrorListener adErrorListener;
  private ImaAdsLoader adsLoader;
  private MediaClientAds mediaClientAds;
  private String adTagUri;
  private AdViewProvider adsConfiguration;
  private ImaAdsLoader.Builder adsLoaderBuilder;
  private boolean adsEnabled;
  /**
   * Set to false before the loader is created and to true on the main thread when it is done;
   * createAdsLoader polls it.
   */
  private boolean adsLoaderReady;

  /**
   * Set only while IDLE; prepareAt applies it on API 21 and above.
   */
  boolean tunnelingEnabled;

  public IbisPlayer(Handler eventHandler) {
    this(eventHandler, false);
  }

  /**
   * Falls back to a fixed user agent when the configured one is empty, starts the playback thread
   * at once, and begins in IDLE with a fresh configuration and no bitrate reported.
   */
  public IbisPlayer(Handler eventHandler, boolean allowFallback) {

    String userAgent = AppConfig.getInstance().getString("player.userAgent");
    lock = this;
    state = 1;
    this.userAgent = TextUtils.isEmpty(userAgent) ? "NEO Player" : userAgent;

    mediaSourceCallback = new MediaSourceBuilderListener();

    // Safe to call from every constructor; the parsers are registered only once.
    initializePlugins();

    context = null;

    externalSources = new ArrayList<ExternalSourceBundle>();

    this.eventHandler = eventHandler;
    this.playbackThread = new HandlerThread("NewIbisPlayerHandler");
    this.playbackThread.start();

    this.playbackHandler = new Handler(playbackThread.getLooper());

    this.fallbackEnabled = allowFallback;
    bufferingHandler = new BufferingHandler(this.playbackThread.getLooper(), this);

    audioSessionId = 0;
    audioAttributes = AudioAttributes.DEFAULT;
    audioMode = 1;

    generation = 0;
    extras = new HashMap();

    prepared = false;
    prepareStarted = false;
    waitingForPreparation = false;
    seeking = false;
    seekInProgress = false;
    networkSource = false;
    sessionOpen = false;

    videoWidth = 0;
    videoHeight = 0;

    sourceUri = null;
    listeners = new CopyOnWriteArrayList();

    playbackState = Player.STATE_IDLE;
    playing = false;

    nonSilentResponse = null;
    mimeType = null;

    mediaSourceBuilder = null;
    hasBeenEnded = false;

    speed = 1.0f;

    presentationDelay = 0L;

    configuration = new PlayerConfiguration();
    playerOptions = configuration.getPlayerOptions();
    audioCodecInfo = new CodecInfo();
    videoCodecInfo = new CodecInfo();
    lastReportedBitrate = -1;

  }

  /**
   * Stops the device reporter, the QoE monitor and the QoE manager, then closes the plugin
   * session. sessionOpen is cleared before closeSession, so a close that throws is only logged and
   * not retried. release, reset and handleError all call it.
   */
  private void releaseSession() {

    if (reporter != null) {
      reporter.stop();
      reporter = null;
    }

    if (qoeMonitor != null) {
      qoeMonitor.removeCallbacksAndMessages(null);
      qoeMonitor = null;
    }

    QoEManager qoe = qoeManager;
    if (qoe != null) {
      qoe.stop();
      qoe.release();
    }
    qoeManager = null;

    if (sessionOpen) {
      try {
        sessionOpen = false;

        plugin.closeSession();
      } catch (Exception e) {

        MediaLog.debug("IbisPlayer", "error while closing plugin: " + e);
      }
    }
  }

  /**
   * Opens the plugin session at most once per open/close cycle. If a JavaScript-hosted plugin
   * fails to open, it is replaced by a Java plugin; a failure to open that one is ignored, leaving
   * sessionOpen false. Any other plugin's failure propagates as IllegalStateException out of
   * getOrCreateQoEManager and so out of prepareAt.
   */
  private void openPluginSession() {
    if (!sessionOpen && plugin != null) {
      try {
        plugin.openSession();
        sessionOpen = true;
      } catch (Plugin.Exception e) {

        if (plugin instanceof PluginAdapter
            && ((PluginAdapter) plugin).getHost() instanceof JsPlugin) {
          /*
           * Try to use the java plugin when the js plugin cannot be opened
           */
          NativePlugin host = new JavaPlugin(this.context);

          plugin = new PluginAdapter(host);
          try {
            host.openSession();
            sessionOpen = true;
          } catch (RuntimeException ex) {
            // ignore this exception
          }
        } else {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  /**
   * Copies the player's playing flag and playback state into the cached fields that
   * onPlaybackStateChanged compares against.
   */
  private void updatePlayingState() {
    boolean playing = player.isPlaying();
    int playbackState = getPlayerPlaybackState();

    if (this.playing != playing || this.playbackState != playbackState) {
      this.playing = playing;
      this.playbackState = playbackState;
    }
  }

  /**
   * Called every second by BufferingHandler. While READY or BUFFERING it posts what=3 with the
   * current media item index as arg1.
   */
  private void sendBufferingStatus() {
    if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
      postEventMessage(3, getCurrentWindowIndex(), 0);
    }
  }

  /**
   * Ends a user seek: posts state event 4 and, for network sources, what=200, arg1=702, closing
   * the QoE buffering and seek intervals.
   */
  private void finishBuffering() {

    seeking = false;
    postStateEvent(4);
    if (networkSource) {
      postEventMessage(200, 702, 0);
      if (qoeManager != null) {
        QoEData qoeData = qoeManager.getData();
        qoeData.endBuffering();
        qoeData.stopSeek();
      }
    }
  }

  private int getPlayerPlaybackState() {
    return player.getPlaybackState();
  }

  /**
   * Any value outside 1 to 9, such as the 10 set by handleError, prints as "ERROR".
   */
  private String getStateName() {
    switch (state) {
      case 1:
        return "IDLE";
      case 2:
        return "INITIALIZED";
      case 3:
        return "PREPARING";
      case 4:
        return "PREPARED";
      case 5:
        return "STARTED";
      case 6:
        return "PAUSED";
      case 7:
        return "STOPPED";
      case 8:
        return "COMPLETED";
      case 9:
        return "END";
      default:
        return "ERROR";
    }
  }

  /**
   * The ad getters answer from the IMA loader when one exists and otherwise return false, -1 or
   * -1.0.
   */
  public boolean isAdSkippable() {
    return adsLoader != null && adsLoader.isSkippable();
  }

  public double getAdDuration() {
    if (adsLoader != null) {
      return adsLoader.getDuration();
    }
    return -1.0;
  }

  public int getAdPosition() {
    if (adsLoader != null) {
      return adsLoader.getAdPosition();
    }
    return -1;
  }

  public double getSkipTimeOffset() {
    if (adsLoader != null) {
      return adsLoader.getSkipTimeOffset();
    }
    return -1.0;
  }

  public double getCurrentAdTime() {
    if (adsLoader != null) {
      return adsLoader.getCurrentTime();
    }
    return -1.0;
  }

  /**
   * The loader is detached and released on the main thread, where createAdsLoader made it. The
   * other ad fields are cleared at once on the calling thread, so adsEnabled is false until
   * setMediaClientAds computes it again.
   */
  private void releaseAdsLoader() {
    if (adsLoader != null) {
      new Handler(
          Looper.getMainLooper())
          .post(new Runnable() {
            @Override
            public void run() {

              if (adsLoader != null) {
                adsLoader.setPlayer(null);
                adsLoader.release();
                adsLoader = null;
              }
            }
          });

    }

    mediaClientAds = null;
    adTagUri = null;
    adsConfiguration = null;
    adsLoaderBuilder = null;
    adsEnabled = false;
    adEventListener = null;
    adErrorListener = null;
  }


  /**
   * Detaches the caller's callback handler and player listener and clears fakePrepared. Called
   * from both release and reset.
   */
  private void clearCallbacks() {
    callbackHandler = null;
    eventListener = null;
    fakePrepared = false;
  }

  /**
   * Ends the instance. A second call returns at once because the state is already END. It cancels
   * the builder, releases the player, clears media state, drops pending playback-thread messages,
   * closes the plugin session, quits the playback thread and releases the ads loader.
   */
  public void release() {

    synchronized (lock) {
      if (state == 9) {
        return;
      }
      state = 9;
    }

    // The AudioTrack exists only below API 21, where ensureAudioTrack creates it.
    if (Util.SDK_INT < 21) {
      if (audioTrack != null) {
        audioTrack.release();
        audioTrack = null;
      }
    }

    if (mediaSourceBuilder != null) {
      mediaSourceBuilder.cancel();
    }
    mediaSourceBuilder = null;

    this.playing = false;
    this.playbackState = Player.STATE_ENDED;

    if (player != null) {
      player.release();
    }
    if (surface != null) {
      this.surface = null;
    }
    this.nonSilentResponse = null;
    this.mimeType = null;
    this.hasBeenEnded = false;
    this.hdrContent = false;

    // Pending messages are removed before the thread quits, so no queued buffering-status tick or
    // QoE refresh runs against released objects.
    this.playbackHandler.removeCallbacksAndMessages(null);
    this.bufferingHandler.removeCallbacksAndMessages(null);

    releaseSession();

    extras.clear();

    this.playbackThread.quit();

    videoCodecInfo.clear();
    audioCodecInfo.clear();

    clearCallbacks();
    releaseAdsLoader();
  }

  /**
   * Resets internal state of the player, so that it can accept a new source.
   * This method has no effect for an already released player instance.
   */
  public void reset() {

    // Only END is refused; every other state, ERROR included, returns to IDLE. The generation
    // increment that follows mutes the current listener's state and error callbacks.
    synchronized (lock) {
      if (!isNotInState(9)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      state = 1;
    }

    // next generation
    ++generation;

    // Clears the pending preparation so a READY arriving from the stopped player can't mark this
    // reset player prepared.
    prepareStarted = false;

    if (mediaSourceBuilder != null) {
      mediaSourceBuilder.cancel();
    }
    mediaSourceBuilder = null;

    // Side-loaded sources, configuration and the DRM factory are dropped, so each new source must
    // be set up again from IDLE. startPositionMs and tunnelingEnabled keep their values.
    externalSources.clear();
    configuration = new PlayerConfiguration();
    playerOptions = configuration.getPlayerOptions();
    drmFactory = null;

    this.playing = false;
    this.playbackState = Player.STATE_ENDED;

    // reset() keeps the player until the next prepareAt() replaces it.
    if (player != null) {
      player.setPlaybackParameters(PlaybackParameters.DEFAULT);
      // The speed goes back to normal on the existing player before it stops; prepareAt later
      // releases this player and builds a new one.
      player.stop();
    }
    sourceUri = null;
    requestHeaders = null;
    sourceMetadata = null;

    prepared = false;
    nonSilentResponse = null;
    mimeType = null;
    hasBeenEnded = false;
    hdrContent = false;

    this.playbackHandler.removeCallbacksAndMessages(null);
    this.bufferingHandler.removeCallbacksAndMessages(null);

    releaseSession();

    extras.clear();

    this.speed = 1.0f;
    presentationDelay = 0L;
    isLive = false;
    hasTimeline = false;
    positionOffset = 0L;

    videoCodecInfo.clear();
    audioCodecInfo.clear();
    lastReportedBitrate = -1;
    clearCallbacks();
    releaseAdsLoader();
  }


  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  public boolean isLoading() {
    return player.isLoading();
  }

  /**
   * Throws in ERROR. Returns true only in STARTED when ExoPlayer itself reports playing, so
   * STARTED while buffering returns false.
   */
  public boolean isPlaying() {
    synchronized (lock) {
      if (!isNotInState(10)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (state == 5) {
        ExoPlayer player = this.player;
        if (player != null && player.isPlaying()) {
          return true;
        }
      }
      return false;
    }
  }

  public boolean isLiveContent() {
    return isLive;
  }

  public NonSilentResponse getNonSilentResponse() {
    return nonSilentResponse;
  }

  /**
   * In END or ERROR it only logs. Otherwise it records the flag without touching the player;
   * onPlaybackStateChanged reads it at the end of media to decide whether to loop.
   */
  public void setPlayWhenReady(boolean playWhenReady) {
    synchronized (lock) {
      if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
        MediaLog.warn("IbisPlayer", "Player state is invalid : " + getStateName());
        return;
      }
    }

    this.playWhenReady = playWhenReady;
  }

  /**
   * Allowed from PREPARED, STARTED, PAUSED and COMPLETED; STARTED returns at once. It records a
   * QoE resume at the current position, rewinds first if playback had ended, and starts the
   * player.
   */
  public void start() {

    int lastState;

    synchronized (lock) {
      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }

      lastState = state;
      if (lastState == 5) {
        return;
      }
      state = 5;
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      QoEData qoeData = qoe.getData();
      qoeData.addResume(getAdjustedPosition());
    }

    if (hasBeenEnded) {
      seekTo(0L, true);
      hasBeenEnded = false;
    }

    setPlayWhenReadyInternal(true);

    // The callback handler gets what=1, arg1=1 for a resume from PAUSED or COMPLETED but not for
    // the first start after PREPARED.
    if (callbackHandler != null && lastState != 4) {
      callbackHandler.obtainMessage(1, 1, 0, null).sendToTarget();
    }
  }

  /**
   * Allowed from STARTED, PAUSED and COMPLETED; PAUSED returns at once. It records a QoE pause,
   * stops the player and sends what=1, arg1=0 to the callback handler.
   */
  public void pause() {

    synchronized (lock) {
      if (!isInState(5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
      if (state == 6) {
        return;
      }
      state = 6;
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      QoEData qoeData = qoe.getData();
      qoeData.addPause(getAdjustedPosition());
    }
    setPlayWhenReadyInternal(false);
    if (callbackHandler != null) {
      callbackHandler.obtainMessage(1, 0, 0, null).sendToTarget();
    }
  }

  /**
   * Allowed from PREPARED through COMPLETED; STOPPED returns at once. The builder is cancelled but
   * kept for the next prepareAt.
   */
  public void stop() {

    synchronized (lock) {

      if (!isInState(4, 5, 7, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
      if (state == 7) {
        return;
      }

      this.state = 7;
    }

    if (mediaSourceBuilder != null) {
      mediaSourceBuilder.cancel();
    }

    // The player is stopped, and prepared cleared, only while it is buffering or ready; prepareAt,
    // which accepts STOPPED, then waits for a new READY.
    final int playbackState = getPlayerPlaybackState();
    if (playbackState != Player.STATE_IDLE &&
        playbackState != Player.STATE_ENDED) {
      this.prepared = false;
      player.stop();
    }
    setPlayWhenReadyInternal(false);
  }

  /**
   * Codec details are available only from PREPARED, STARTED, PAUSED and COMPLETED with a player.
   */
  public Map getAudioCodecDetails() {

    synchronized (lock) {

      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
    }
    return audioCodecInfo.getInfo();
  }

  /**
   * Throws exactly when stop() would reject the current state, without stopping anything.
   */
  public void checkStoppable() {
    synchronized (lock) {

      if (!isInState(4, 5, 7, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }
  }

  /**
   * Applies the seek parameters chosen in the player options: 2 gives closest sync, 3 previous
   * sync, 4 next sync, and anything else the default (exact seeks). Without a player it throws,
   * unless the fake preparation is active.
   */
  public void setRepeatMode() {

    ExoPlayer player = this.player;
    if (player == null && !fakePrepared) {
      throw new IllegalStateException("Player is invalid : " + getStateName());
    }

    if (fakePrepared) {
      return;
    }

    SeekParameters parameters;
    switch (playerOptions.seekParameters) {
      case 2:
        parameters = SeekParameters.CLOSEST_SYNC;
        break;
      case 3:
        parameters = SeekParameters.PREVIOUS_SYNC;
        break;
      case 4:
        parameters = SeekParameters.NEXT_SYNC;
        break;
      default:
        parameters = SeekParameters.DEFAULT;
        break;
    }

    player.setSeekParameters(parameters);
  }

  public void skipAd() {
    ImaAdsLoader loader;
    if ((loader = adsLoader) != null) {
      loader.skipAd();
    }
  }

  /**
   * True while the ExoPlayer timeline is in an ad; false without a player.
   */
  public boolean isAdActive() {
    return player != null && player.isPlayingAd();
  }

  public boolean isAdPlaying() {
    return isAdActive() && player.isPlaying();
  }

  /**
   * Pausing and resuming ads act directly on the player and do nothing outside an ad.
   */
  public void pauseAd() {
    if (isAdActive()) {
      player.setPlayWhenReady(false);
    }
  }

  public void resumeAd() {
    if (isAdActive()) {
      player.setPlayWhenReady(true);
    }
  }

  public int getTotalAds() {
    ImaAdsLoader loader;
    if ((loader = adsLoader) != null) {
      return loader.getTotalAds();
    }
    return 0;
  }

  /**
   * Lists one MetaData per format of the current track groups; the third argument tells whether
   * the group offers more than one format. For video formats only the format at position 0 is
   * listed: reaching a video format at a later position ends that group. A player must exist.
   */
  public ArrayList getTrackInfoList() {
    TrackGroupArray groups = this.player.getCurrentTrackGroups();
    if (groups == null) {
      return null;
    }
    MetaData ibisMetaData;
    ArrayList metaDatas = new ArrayList();
    for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
      TrackGroup group = groups.get(groupIndex);
      if (group != null) {
        long duration = getDuration();
        int groupLength = group.length;
        for (int position = 0; position < groupLength; ++position) {
          Format format = group.getFormat(position);

          if (format != null) {

            if (isVideoFormat(format)) {
              // only the first video format of a group is listed
              if (position > 0) {
                break;
              }

              ibisMetaData =
                  IbisMetaData.fromFormat(
                      format,
                      duration,
                      (groupLength > 1),
                      drmFactory);
            } else {

              ibisMetaData =
                  IbisMetaData.fromFormat(
                      format,
                      duration,
                      (groupLength > 1),
                      drmFactory);
            }
            metaDatas.add(ibisMetaData);
          }
        }
      }
    }

    return metaDatas;
  }

  public String getTraffickingParameters() {
    ImaAdsLoader loader;
    return (loader = adsLoader) != null ? loader.getTraffickingParameters() : "";
  }


  public void focusSkipButton() {
    ImaAdsLoader loader;
    if ((loader = adsLoader) != null) {
      loader.focusSkipButton();
    }
  }

  public List getAdCuePoints() {
    List adCuePoints = new ArrayList();

    ImaAdsLoader loader;
    if ((loader = adsLoader) != null) {
      adCuePoints = loader.getAdCuePoints();
    }

    return adCuePoints;
  }

  /**
   * Compares the sample MIME type's "video/" prefix ignoring case; a format without a sample MIME
   * type counts as non-video.
   */
  private boolean isVideoFormat(Format format) {
    return (format.sampleMimeType != null
        && format.sampleMimeType.toLowerCase().startsWith("video/"));
  }

  /**
   * A null or empty URI goes through handleError, which moves to ERROR and reports code -3001, and
   * returns false. Otherwise the URI is stored without changing the state and the fake-preparation
   * flag is cleared.
   */
  public boolean setDataSource(String uri) {
    if (uri == null || uri.isEmpty()) {
      handleError((Throwable) new MediaServerAds.IllegalContentUriException("uri is null."));
      return false;
    }

    sourceUri = uri;
    fakePrepared = false;

    // Lower-cased only for the prefix test; any URI starting with "http" counts as a network
    // source.
    String scheme = uri.toLowerCase();
    networkSource = scheme.startsWith("http") || scheme.startsWith("https");
    return true;
  }

  /**
   * Accepted only in IDLE or INITIALIZED. adsEnabled is computed here from the ad tag URI, the ad
   * view provider and the loader builder, so those three setters must run before this one for ads
   * to be inserted.
   */
  public void setMediaClientAds(MediaClientAds mediaClientAds) {

    synchronized (lock) {

      if (!isInState(1, 2)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }

    this.mediaClientAds = mediaClientAds;
    adsEnabled =
        adTagUri != null && adsConfiguration != null
            && adsLoaderBuilder != null;
  }

  /**
   * Accepted in IDLE or INITIALIZED and moves to INITIALIZED. getOrCreateQoEManager reads "id" and
   * "title" from this map.
   */
  public void setSourceMetadata(Map metadata) {

    synchronized (lock) {
      if (!isInState(1, 2)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      state = 2;
    }

    this.sourceMetadata = metadata;
  }

  /**
   * Returns TIME_UNSET outside PREPARED through COMPLETED, without a player, and for live content.
   */
  public long getDuration() {

    synchronized (lock) {

      if (!isInState(4, 5, 6, 7, 8)) {
        MediaLog.warn("IbisPlayer", "Player state is invalid : " + getStateName());
        return C.TIME_UNSET;
      }
    }

    if (player != null) {

      if (isLive) {
        return C.TIME_UNSET;
      } else {
        return player.getDuration();
      }
    } else {

      return C.TIME_UNSET;
    }
  }

  /**
   * Returns the position of the current window indicated
   * by {@code #getCurrentWindowIndex()} in milliseconds.
   */
  public long getCurrentPosition() {

    // Returns 0 in END or ERROR, and without a player. The value is ExoPlayer's position in the
    // current window, ads included.
    synchronized (lock) {

      if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
        MediaLog.warn("IbisPlayer", "Player state is invalid : " + getStateName());
        return 0L;
      }
    }

    if (player != null) {

      return player.getCurrentPosition();
    } else {

      return 0L;
    }
  }

  /**
   * Live streams report the window position corrected by positionOffset, which follows moves of
   * the current period. On-demand streams report the content position, which leaves out inserted
   * ads.
   */
  public long getAdjustedPosition() {

    synchronized (lock) {

      if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
        MediaLog.warn("IbisPlayer", "Player state is invalid : " + getStateName());
        return 0L;
      }
    }

    if (player != null) {

      if (isLive) {

        if (!player.getCurrentTimeline().isEmpty()
            && player.getCurrentTimeline().getPeriodCount() > 0
            && player.getCurrentPeriodIndex() >= 0) {
          Timeline.Period period = player.getCurrentTimeline().getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period(), true);

          long progressive = period.positionInWindowUs;
          // When the current period's positionInWindowUs moves, positionOffset shifts by the same amount so
          // that getCurrentPosition() - positionOffset keeps running on. Example: lastPeriodOffset 1000000 and
          // progressive 3000000 (microseconds) lower positionOffset by 2000 (milliseconds).
          if (lastPeriodOffset != progressive) {
            positionOffset -= (progressive - lastPeriodOffset) / 1000L;
            lastPeriodOffset = progressive;
          }
        }

        // For example, with positionOffset -2000 a window position of 10000 reports 12000.
        return (player.getCurrentPosition() - positionOffset);
      } else {
        return player.getContentPosition();
      }
    } else {

      return 0L;
    }
  }

  /**
   * The wall-clock time of the current position, for live streams whose manifest gives the window
   * start time; the unknown-time value otherwise.
   */
  public long getCurrentDateTimeMs() {
    if (player == null || player.getCurrentTimeline().isEmpty()) {
      return C.TIME_UNSET;
    }
    // The window's start time is in wall-clock milliseconds, so for example a start of
    // 1600000000000 and a position of 5000 return 1600000005000.
    Timeline.Window window = player.getCurrentTimeline()
        .getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
    return window.windowStartTimeMs == C.TIME_UNSET
        ? C.TIME_UNSET : window.windowStartTimeMs + player.getCurrentPosition();
  }

  /** Lets the text renderer play the text tracks (again). */
  public void enableTimedText() {
    // Clears the text-type disable flag on the track selector; does nothing before prepareAt has
    // built the selector.
    if (trackSelector != null) {
      trackSelector.setParameters(
          trackSelector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false));
    }
  }

  /**
   * These three read straight from the player and need prepareAt to have built one.
   */
  public long getBufferedPosition() {
    return player.getBufferedPosition();
  }

  public Object getManifest() {
    return player.getCurrentManifest();
  }

  public int getCurrentWindowIndex() {
    return player.getCurrentMediaItemIndex();
  }

  /**
   * Built once per prepareAt, since prepareAt clears the cache, and returned from cache
   * afterwards. Formats come from the current track groups, and renderer formats from the last
   * inputs reported to MediaCodec-based renderers.
   */
  public MetaData getMetaData() {

    ExoPlayer player = this.player;
    if (player == null) {
      return null;
    }
    if (metaData == null) {
      TrackGroupArray groups = player.getCurrentTrackGroups();
      if (groups != null) {
        metaData =
            IbisMetaData.create(isLiveContent(),
                getDuration(),
                groups.length,
                drmFactory);
        for (int groupIndex = 0; groupIndex < groups.length; ++groupIndex) {
          TrackGroup group = groups.get(groupIndex);
          if (group != null) {
            for (int formatIndex = 0; formatIndex < group.length; ++formatIndex) {
              Format format = group.getFormat(formatIndex);

              if (format != null) {
                // The first container MIME type is kept unless it is not a video type, in which
                // case a later one replaces it. For example "audio/mp4" then "video/mp4" ends as
                // "video/mp4", and a later "text/vtt" no longer replaces it.
                if (format.containerMimeType != null) {
                  if (!metaData.containsKey("mime")) {
                    metaData.put("mime", format.containerMimeType);
                  } else if (!metaData.getString("mime").toLowerCase().startsWith("video/")) {
                    // a video mime type takes priority
                    metaData.put("mime", format.containerMimeType);
                  }
                }
                metaData.addFormat(format);
              }
            }
          }
        }
      }

      // Needs the renderers from prepareAt; each MediaCodec renderer contributes the last input
      // format reported for its track type, which may be null.
      for (Renderer renderer : renderers) {
        if (renderer != null && renderer instanceof MediaCodecRenderer) {
          Format format = inputFormatOf(renderer);
          metaData.addRendererFormat(format);
        }
      }

      metaData.complete();

      // Without any container MIME type, the type chosen in buildMediaSource is used, for example
      // "application/common" for an unrecognised source.
      if (!metaData.containsKey("mime")) {
        if (mimeType != null) {
          metaData.put("mime", mimeType);
        }
      }
    }

    return metaData;
  }

  // the loader must be created on the main thread, so this blocks until it is ready
  private ImaAdsLoader createAdsLoader(final MediaItem.AdsConfiguration adsConfigurationBundle) {

    // Cleared before posting, so the wait loop below can't see the flag left over from a previous
    // loader.
    adsLoaderReady = false;

    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {

        if (adsLoader == null) {
          // Ad errors go to the client's error listener as code and message, and into QoE as error
          // 200 with the ad error code.
          adsLoader = adsLoaderBuilder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(AdErrorEvent event) {
              if (adErrorListener != null) {
                adErrorListener.onAdError(event.getError().getErrorCodeNumber(), event.getError().getMessage());
              }
              if (qoeManager != null) {
                qoeManager.getData().addError(200, event.getError().getErrorCodeNumber());
              }

            }
          }).setAdEventListener(new AdEvent.AdEventListener() {

            @Override
            public void onAdEvent(AdEvent event) {

              if (adEventListener != null) {
                // The IMA event type is mapped to MediaClientAds.Event by its enum name before the
                // QoE bookkeeping below runs.
                adEventListener.onAdEvent(MediaClientAds.Event.valueOf(event.getType().toString()));
              }
              switch (event.getType()) {
                case STARTED:
                  if (qoeManager != null) {
                    // Started, completed, skipped and clicked ads are recorded in QoE with the ad
                    // id and the ad duration truncated to int.
                    qoeManager.getData().addAdStarted(event.getAd().getAdId(), (int) getAdDuration());
                  }
                  break;
                case COMPLETED:
                  if (qoeManager != null) {
                    qoeManager.getData().addAdCompleted(event.getAd().getAdId(), (int) getAdDuration());
                  }
                  break;
                case SKIPPED:
                  if (qoeManager != null) {
                    qoeManager.getData().addAdSkipped(event.getAd().getAdId(), (int) getAdDuration());
                  }
                  break;
                case CLICKED:
                  if (qoeManager != null) {
                    qoeManager.getData().adActions.add(new QoEData.AdAction(
                        QoEData.AdAction.Type.clicked, event.getAd().getAdId(), (int) getAdDuration()));
                  }
                  break;
                case CONTENT_RESUME_REQUESTED:
                  // Speed changes made while the player was loading were only stored (see
                  // setSpeed). They are applied here once content resumes after an ad.
                  if (speedDeferred) {
                    speedDeferred = false;
                    setSpeed(toPercent(speed));
                  }
                  break;
                default:
                  break;
              }
            }
          }).build();

          // Done only when no loader exists yet: the new loader is bound to the current player,
          // gets the client's ad playback and snapback settings, and shares the QoE manager. An
          // existing loader is reused as it is.
          adsLoader.setPlayer(player);
          if (mediaClientAds != null) {
            setAdsPlaybackDisabled(mediaClientAds.getDisableAdsPlayback());
            setSnapbackPattern(mediaClientAds.getSnapbackPattern());
          }
          if (qoeManager != null) {
            adsLoader.setQoEManager(qoeManager);
          }
        }
        // Set even when a loader already existed, so the waiting thread is always released.
        adsLoaderReady = true;
      }
    });

    // The calling thread polls the flag every 100 ms; an interruption is logged and polling goes
    // on.
    while (!adsLoaderReady) {
      try {
        Thread.sleep(100L);
      } catch (Exception e) {

        MediaLog.warn("IbisPlayer", "error while waiting for the ClientSideAdsLoader to be created: " + e);
      }
    }

    return adsLoader;
  }

  private boolean isNotInState(int... states) {
    return (!isInState(states));
  }

  /**
   * Membership test of the current state against the given list; for example isInState(4, 5) is
   * true in PREPARED and STARTED.
   */
  private boolean isInState(int... states) {
    for (int s : states) {
      if (s == state) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rounds the speed factor to a percentage: 1.5 gives 150 and 0.333 gives 33.
   */
  private static int toPercent(float speed) {
    return Math.round(speed * 100f);
  }

  /**
   * Needs a player; returns the stored speed, so a deferred change already shows here before it is
   * applied.
   */
  public int getSpeed() {

    synchronized (lock) {
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
    }

    return toPercent(speed);
  }

  /*
   * speed: in percent, 100 is normal speed
   */
  public void setSpeed(int speed) {

    // Silently ignored outside PREPARED, STARTED, PAUSED and COMPLETED.
    synchronized (lock) {

      if (!isInState(4, 5, 6, 8)) {
        return;
      }
      if (player == null) {

        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
    }

    // Percent to factor: 150 becomes 1.5 and 50 becomes 0.5.
    this.speed = speed / 100f;

    // While loading with ads enabled, the speed is only recorded and speedDeferred set. The
    // CONTENT_RESUME_REQUESTED ad event applies it later.
    if (adsEnabled && isLoading()) {
      speedDeferred = true;
      return;
    }
    // Pitch stays at 1.0, so only the tempo changes.
    player.setPlaybackParameters(new PlaybackParameters(this.speed, 1.0f));
  }

  public Map getVideoCodecDetails() {

    synchronized (lock) {

      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
    }
    return videoCodecInfo.getInfo();
  }

  /**
   * Returns a session id from a small static mono 16-bit AudioTrack that exists only for that
   * purpose. An existing track is reused when its session matches; otherwise it is released and
   * replaced. With session 0 the platform allocates a new session, whose id is read back.
   */
  private int ensureAudioTrack(int sessionId) {

    if (audioTrack != null) {
      if (audioTrack.getAudioSessionId() != sessionId) {
        audioTrack.release();
        audioTrack = null;
      }
    }
    if (audioTrack == null) {
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
          4000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2, AudioTrack.MODE_STATIC, sessionId);
    }
    return audioTrack.getAudioSessionId();
  }

  public int getAudioSessionId() {

    return audioSessionId;
  }

  /**
   * Accepted only in IDLE. 0 lets prepareAt generate an id; a non-zero id is sent to the audio and
   * video renderers at prepare time.
   */
  public void setAudioSessionId(int sessionId) {

    synchronized (lock) {

      if (state != 1) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }

    if (audioSessionId == sessionId) {
      return;
    }

    this.audioSessionId = sessionId;
  }

  public void setConnectTimeout(int timeoutMs) {
    connectTimeoutMs = timeoutMs;
  }

  public void setReadTimeout(int timeoutMs) {
    readTimeoutMs = timeoutMs;
  }

  /**
   * Accepted from INITIALIZED through COMPLETED but needs the renderers from prepareAt. Stream
   * type 1 maps to mode 1 and anything else to mode 2, sent to each video renderer as message type
   * 4.
   */
  public void setAudioStreamType(int streamType) {

    synchronized (lock) {

      if (!isInState(2, 4, 3, 5, 6, 7, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }
    if (streamType == 1) {
      this.audioMode = 1;
    } else {
      this.audioMode = 2;
    }

    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        player.createMessage(renderer).setType(4).setPayload(Integer.valueOf(this.audioMode)).send();
      }
    }
  }

  /**
   * Accepted only in IDLE. prepareAt turns tunneling on only on API 21 and above and only when an
   * audio session id exists.
   */
  public void setTunnelingEnabled(boolean enabled) {
    if (!isInState(1)) {
      throw new IllegalStateException("Player state is invalid : " + getStateName());
    }
    tunnelingEnabled = enabled;
  }

  /**
   * Without a player this only logs. Otherwise the left and right volumes travel as one Pair to
   * every audio renderer as message type 10001.
   */
  public void setChannelVolume(float left, float right) {
    synchronized (lock) {
      if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        MediaLog.warn("IbisPlayer", "Player is invalid : " + getStateName());
        return;
      }
    }

    Pair<Float, Float> volumes = new Pair<>(left, right);
    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
        player.createMessage(renderer).setType(10001).setPayload(volumes).send();
      }
    }
  }

  /**
   * An internal seek skips the state check and the QoE seek record. A user seek is recorded in QoE
   * before anything else, including the early return below.
   */
  public void seekTo(long position, boolean internal) {

    synchronized (lock) {
      if (!internal && !isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      if (player == null) {
        throw new IllegalStateException("Player is invalid : " + getStateName());
      }
    }

    QoEManager qoe = qoeManager;
    if (qoe != null && !internal) {
      long currentPosition = getAdjustedPosition();
      qoe.getData().startSeekAndStall();
      qoe.getData().beginSeek(currentPosition, position);
    }

    // An internal seek issued while a user seek is still pending is dropped.
    if (seeking && internal) {
      return;
    }
    hasBeenEnded = false;
    // The flag picks how the next READY is reported: seeking leads to finishBuffering,
    // seekInProgress is cleared by the next state callback.
    if (internal) {
      seekInProgress = true;
      seeking = false;
    } else {
      seekInProgress = false;
      seeking = true;
    }

    // With a known duration the target is clamped to [0, duration - presentationDelay]. For
    // example, duration 60000 and delay 5000 turn 70000 into 55000 and -10 into 0; a delay longer
    // than the duration sends every seek to 0.
    long duration = player.getDuration();
    if (duration != C.TIME_UNSET) {
      // keep the target inside the seekable range
      long seekableEnd = duration - presentationDelay;
      position = Math.min(Math.max(0L, position), Math.max(0L, seekableEnd));
    }
    player.seekTo(position);
  }

  /**
   * Posts a state event with both args 0.
   */
  private void postStateEvent(int what) {
    postEventMessage(what, 0, 0);
  }

  /**
   * Overrides the first track group of the text renderer with every track in it, for example [0,
   * 1, 2] for three formats. Without a text renderer the index is -1, the group count is 0 and
   * nothing is selected.
   */
  private void selectAllTextTracks() {
    int rendererIndex = getRendererIndex(3);
    if (getTrackGroupCount(rendererIndex) > 0) {
      Format[] formats = getTrackGroupInfo(rendererIndex, 0).formats;
      if (formats.length > 0) {
        int[] trackIndices = new int[formats.length];
        for (int i = 0; i < formats.length; i++) {
          trackIndices[i] = i;
        }
        setTrackSelection(rendererIndex, 0, trackIndices, false);
      }
    }
  }

  /**
   * Accepted from INITIALIZED or STOPPED. Each call releases any previous ExoPlayer and builds a
   * new one with fresh DRM, bandwidth meter, track selector, renderers and load control, then
   * starts the asynchronous source build. With async false the calling thread blocks until READY
   * or an error.
   */
  public void prepareAt(long startPosition, boolean async) {

    synchronized (lock) {
      if (!isInState(2, 7)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      state = 3;
    }
    // Reset so the first positive video bitrate of this preparation is always posted.
    lastReportedBitrate = -1;

    // Lets the next READY move the player to PREPARED.
    prepareStarted = true;

    if (player != null) {
      if (listener != null) {
        player.removeListener(listener);
      }
      // A stock player can't take new renderers or a new load control: the old one is released
      // and a new one is built below.
      player.release();
      player = null;
    }
    // the new listener is created so has the different generation
    listener = new IbisPlayerListener(generation);

    // Throws IllegalStateException when no source URI has been set.
    if (TextUtils.isEmpty(this.sourceUri)) {
      throw new IllegalStateException();
    }

    // The listener must exist before this call and before the DRM session manager below, because
    // both register this.listener.
    getOrCreateQoEManager();

    // The DRM factory is kept in a field because getTrackInfoList and getMetaData pass it to
    // IbisMetaData.
    drmFactory = createDrmFactory(context, playerOptions);
    drmSessionManager = createDrmSessionManagerForSource(drmFactory, userAgent);

    // A startup bandwidth of -1 in the options means an initial estimate of 800000 bps.
    int bitrate = playerOptions.startupBandwidth;
    int initialBitrate = (bitrate == -1) ? 800000 : bitrate;

    // The same meter serves as bandwidth meter and transfer listener, so bytes read through the
    // data sources below drive its estimate.
    PausableDownload meter = new PausableDownload.Builder()
        .setInitialBitrateEstimate(initialBitrate)
        .build();
    bandwidthMeter = meter;
    transferListener = meter;
    // The library's adaptive selection with thresholds of 10000, 25000 and 25000 ms, discard
    // limits of 1279x719 and a bandwidth fraction of 0.7. When the plugin host offers an adaptive
    // plugin, the plugin-driven selection wraps it as fallback.
    ExoTrackSelection.Factory factory =
        new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 1279, 719, 0.7f);
    if (plugin instanceof PluginAdapter
        && ((PluginAdapter) plugin).getHost().getAdaptivePlugin() != null) {
      factory = new PluginTrackSelection.Factory(meter, plugin)
          .setFallbackFactory(factory);
    }
    // The track selector, renderers and player are built anew by each prepare, with the new load
    // control and options.
    if (player == null) {
      DefaultTrackSelector.Parameters.Builder parametersBuilder =
          new DefaultTrackSelector.Parameters.Builder(context);
      // With excludeExcessiveResolution set, track selection is limited to the physical display
      // size; otherwise no viewport limit applies.
      boolean limitToViewport = playerOptions.excludeExcessiveResolution;
      if (limitToViewport) {
        parametersBuilder.setViewportSizeToPhysicalDisplaySize(context, limitToViewport);
      } else {
        parametersBuilder.clearViewportSizeConstraints();
      }
      // With ABR off the selection stays on the highest supported bitrate.
      parametersBuilder.setForceHighestSupportedBitrate(!playerOptions.enableAutoQuality);
      trackSelector = new DefaultTrackSelector(context, parametersBuilder.build(), factory);
    }

    // A session id of 0 asks for one to be generated: through the platform on API 21 and above,
    // through a throwaway AudioTrack below. A result of -1 is logged and leaves the id at 0.
    if (audioSessionId == 0) {
      int sessionId;
      if (Util.SDK_INT >= 21) {
        sessionId = C.generateAudioSessionIdV21(context);
      } else {
        sessionId = ensureAudioTrack(0);
      }
      if (sessionId != -1) {
        audioSessionId = sessionId;
      } else {
        MediaLog.warn("IbisPlayer", "failed to create an audio session id.");
      }
    }

    // Tunneling needs an audio session, so it is switched on only when one exists.
    if (Util.SDK_INT >= 21 && tunnelingEnabled) {
      trackSelector.setParameters(
          trackSelector.buildUponParameters().setTunnelingEnabled(audioSessionId != 0));
    }

    // setTrackSelection, clearTrackSelection and the track group getters all work through this
    // controller.
    trackController = new TrackController(trackSelector);

    // Carries the user agent, source URI, timeouts and transfer listener into every data source.
    // The DefaultDataSource wrapper also serves file, asset and content URIs.
    dataSourceFactory =
        new DefaultDataSource.Factory(context,
            new IbisDataSourceFactory(
                userAgent, Uri.parse(sourceUri), transferListener, connectTimeoutMs, readTimeoutMs))
            .setTransferListener(transferListener);

    // A new component listener per preparation, passed to the renderers below.
    this.componentListener = new IbisComponentListener();

    // Clears the cache so getMetaData rebuilds from the new tracks.
    metaData = null;

    // Extension renderers off (mode 0), 3000 ms video joining time, default codec selector, and
    // decoder fallback as chosen at construction.
    RenderersFactory renderersFactory =
        new DefaultRenderersFactory(context)
            .setExtensionRendererMode(0)
            .setAllowedVideoJoiningTimeMs(3000L)
            .setMediaCodecSelector(MediaCodecSelector.DEFAULT)
            .setEnableDecoderFallback(fallbackEnabled);

    // The player was cleared above, so this always runs and builds renderers bound to the new
    // component listener.
    if (player == null) {
      renderers = renderersFactory.createRenderers(
          playbackHandler,
          componentListener,
          componentListener,
          componentListener,
          componentListener);
    }

    // The host-change list is cleared and refilled from the player options before any request for
    // this source is made.
    ChangeHostUtil.clear();
    ChangeHostUtil.setChangeHostList(playerOptions.changeHostList);

    // A builder kept from before (stop cancels it but keeps it) is reused; reset and release drop
    // it, so a new one is created with the current URI, headers, callback and plugin.
    if (mediaSourceBuilder == null) {
      mediaSourceBuilder = new IbisMediaSourceBuilder(context, sourceUri, this.requestHeaders, mediaSourceCallback, playbackHandler, plugin);
    }

    int maxBufferMs = playerOptions.maxBufferDurationMs;
    int minBufferMs = playerOptions.minBufferDurationMs;
    int bufferForPlaybackMs = playerOptions.playbackBufferDurationMs;
    int bufferForPlaybackAfterRebufferMs = playerOptions.rebufferDurationMs;

    // Buffer durations come from the player options, and the byte target 26214400 is 25 MiB.
    NeoLoadControl loadControl =
        new NeoLoadControl.Builder()
            .setBufferDurationsMs(minBufferMs, maxBufferMs)
            .setPlaybackBufferMs(bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
            .setTargetBufferBytes(26214400)
            .build();

    if (player == null) {
      // The renderers factory lambda returns the array built above, so the player uses exactly
      // those renderers; lazy preparation is off.
      ExoPlayer.Builder builder =
          new ExoPlayer.Builder(context, (handler, video, audio, text, metadata) -> renderers)
              .setUseLazyPreparation(false)
              .setTrackSelector(trackSelector)
              .setLoadControl(loadControl);
      // Set by waitForPreparation to the looper of the thread that called it.
      if (playbackLooper != null) {
        builder.setPlaybackLooper(playbackLooper);
      }
      // A synchronous prepare blocks the calling thread below, so its looper can't take the
      // player's callbacks: they go to the player's own thread instead.
      if (!async && Looper.myLooper() != null) {
        builder.setLooper(playbackThread.getLooper());
      }
      player = builder.build();
      // The player is read from the caller's thread and from the playback thread (QoE, subtitle
      // positions), as the library always did.
      com.google.android.exoplayer2.AnyThreadAccess.allow(player);
    }

    // The session id goes to audio (type 1) and video (type 2) renderers as message type 10.
    if (audioSessionId != 0) {
      sendRendererMessage(1, 10, Integer.valueOf(audioSessionId));
      sendRendererMessage(2, 10, Integer.valueOf(audioSessionId));
    }

    // The external Player.Listener from setPlayerListener is added next to the internal one.
    player.addListener(listener);
    if (eventListener != null) {
      player.addListener(eventListener);
    }

    // Cancelling first drops any work the reused builder still had pending before the new build
    // starts.
    mediaSourceBuilder.cancel();
    videoFormat = null;

    // Hands the stored surface to the new video renderers, blocking until they have received it.
    setSurfaceInternal(surface);

    updatePlayingState();

    // A negative start position keeps the previous startPositionMs.
    if (startPosition >= 0L) {
      startPositionMs = startPosition;
    }

    // The builder reports back through MediaSourceBuilderListener, usually on the playback thread,
    // which leads to buildMediaSource and then setMediaSourceAndPrepare.
    mediaSourceBuilder.buildMediaSource(this, dataSourceFactory);

    // Woken by onPlaybackStateChanged on READY or by handleError. An interrupt ends the wait early
    // with no error reported.
    synchronized (lock) {
      try {
        // a synchronous prepare blocks this thread until the player is ready
        if (!async && !prepared) {
          waitingForPreparation = true;
          MediaLog.debug("IbisPlayer", "should wait for the preparation done");
          lock.wait();
          waitingForPreparation = false;
        }
      } catch (InterruptedException e) {
        // eat silently
      }
    }
  }

  /**
   * Sets an override (first argument false) through the track controller. A non-null track list
   * records a quality switch in QoE, and the track info is sent again either way. Needs a player
   * when QoE is active.
   */
  public void setTrackSelection(int rendererIndex, int groupIndex, int[] trackIndex, boolean override) {

    trackController.setOverride(false, rendererIndex, groupIndex, trackIndex, override);

    QoEManager qoe = qoeManager;
    if (qoe != null) {
      if (trackIndex != null) {
        qoe.getData().addQualitySwitch(getAdjustedPosition());
      }
      QoEManager.QoEUtils.sendTrackInfo(qoe, player.getCurrentTrackGroups());
    }
  }

  /**
   * Removes the override for that renderer and group, returning it to automatic selection.
   */
  public void clearTrackSelection(int rendererIndex, int groupIndex) {
    trackController.setOverride(true, rendererIndex, groupIndex, null, false);
  }

  /**
   * The index must be within the renderer array. Only MediaCodec-based renderers report a format,
   * taken from the last video or audio input seen.
   */
  public Format getRendererFormat(int rendererIndex) {
    Renderer[] renderers = this.renderers;
    if (renderers != null) {
      Renderer renderer = renderers[rendererIndex];
      if (renderer instanceof MediaCodecRenderer) {
        return inputFormatOf(renderer);
      }
    }
    return null;
  }

  /** The input format last reported for the renderer's track type (video or audio). */
  private Format inputFormatOf(Renderer renderer) {
    int trackType = renderer.getTrackType();
    return trackType == C.TRACK_TYPE_VIDEO ? videoFormat : trackType == C.TRACK_TYPE_AUDIO ? audioFormat : null;
  }

  /**
   * First renderer with the given track type, or -1 when none matches or prepareAt has not built
   * renderers yet.
   */
  public int getRendererIndex(int trackType) {
    if (this.renderers != null) {
      for (int i = 0; i < this.renderers.length; ++i) {
        if (this.renderers[i].getTrackType() == trackType) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * A negative renderer index, as from getRendererIndex with no match, gives an empty group
   * instead of querying the controller.
   */
  public TrackGroups.Group getTrackGroupInfo(int rendererIndex, int groupIndex) {

    if (rendererIndex >= 0) {
      return trackController.getGroupInfo(rendererIndex, groupIndex);
    }
    return new TrackGroups.Group(new Format[0], true);
  }

  public int getTrackGroupCount(int rendererIndex) {

    if (rendererIndex >= 0) {
      return trackController.getGroupCount(rendererIndex);
    }
    return 0;
  }

  /**
   * Acts only when no source URI is set and an external player listener exists. It sends what=0 to
   * the callback handler, marks the fake preparation, records the caller's looper for the next
   * player build, and when synchronous waits on the lock like prepareAt.
   */
  public void waitForPreparation(boolean async) {

    if (TextUtils.isEmpty(sourceUri) && eventListener != null) {
      callbackHandler.obtainMessage(0, 0, 0, null).sendToTarget();
      fakePrepared = true;

      playbackLooper = Looper.myLooper();
      synchronized (lock) {
        try {
          if (!async && !prepared) {
            waitingForPreparation = true;
            MediaLog.debug("IbisPlayer", "should wait for the preparation done");
            lock.wait();
            waitingForPreparation = false;
          }
        } catch (InterruptedException e) {
          // eat silently
        }
      }
    }
  }

  public void setVideoListener(VideoListener videoListener) {
    this.videoListener = videoListener;
  }

  public void setTextOutput(VideoRendererEventListener textOutput) {
    this.textOutput = textOutput;
  }

  public void setAudioListener(AudioRendererEventListener audioListener) {
    this.audioListener = audioListener;
  }

  public void setCueOutput(TextOutput cueOutput) {
    this.cueOutput = cueOutput;
  }

  public void setMetadataOutput(MetadataOutput metadataOutput) {
    this.metadataOutput = metadataOutput;
  }

  /**
   * Refused in ERROR and END; a null holder detaches the video output.
   */
  public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {

    synchronized (lock) {

      if (!isNotInState(10, 9)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }

    if (surfaceHolder == null) {
      setSurfaceInternal((Surface) null);
    } else {
      setSurfaceInternal(surfaceHolder.getSurface());
    }
  }

  public void setVideoSurface(Surface surface) {

    synchronized (lock) {

      if (!isNotInState(10, 9)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }

    setSurfaceInternal(surface);
  }

  /**
   * Before any player exists the surface is only stored and prepareAt applies it later. Otherwise
   * every video renderer gets it as its video output, and the call waits for delivery so the
   * caller can release an old surface afterwards.
   */
  private void setSurfaceInternal(Surface surface) {
    if (player == null) {
      this.surface = surface;
      return;
    }

    List<PlayerMessage> receivedMessages = new ArrayList<PlayerMessage>();
    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
        receivedMessages.add(player.createMessage(renderer).setType(Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface).send());
      }
    }
    try {
      // wait until every video renderer has switched to the new surface
      for (PlayerMessage message : receivedMessages) {
        message.blockUntilDelivered();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // Stored even if the wait was interrupted; the interrupt flag is restored above for the
    // caller.
    this.surface = surface;
  }

  /**
   * Accepted only in INITIALIZED and needs the context from setDataSourceWithHeaders.
   */
  public void setHdrContent(boolean enable) {
    MediaLog.debug("IbisPlayer", "setHdrContent(" + enable + ")");

    synchronized (lock) {

      if (state != 2) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }

      // The flag changes only on devices that report this vendor HDR system feature; elsewhere the
      // call has no effect.
      if (context.getPackageManager().hasSystemFeature("com.samsung.feature.hdr_capable")) {
        hdrContent = enable;
      }
    }
  }

  public int getVideoWidth() {
    return videoWidth;
  }

  public int getVideoHeight() {
    return videoHeight;
  }

  /**
   * The software DRM store is used only on API 18 and above, when the options ask for it and the
   * agent is available. If setting it up throws, the failure is logged and the factory is returned
   * without a store.
   */
  public static IbisMediaDrmFactory createDrmFactory(Context context, PlayerConfig playerOptions) {
    IbisMediaDrmFactory factory = new IbisMediaDrmFactory(playerOptions);

    if (Util.SDK_INT >= 18 && playerOptions.useSoftwarePlayready && PlayReadyAgent.isAvailable()) {
      try {
        PlayReadyAgent.getInstance(context);
        factory.setDeviceStoreName(PlayReadyAgent.getDrmStoragePath(context));
      } catch (IllegalStateException | IOException e) {
        MediaLog.warn("IbisPlayer", "Cannot use software PlayReady: " + e);
      }
    }
    return factory;
  }

  /**
   * Builds a factory from the configuration's options and unprovisions for an origin: DRM_ORIGIN
   * when set and non-empty, otherwise the app's package name, which is also used when reading the
   * key throws IllegalStateException.
   */
  public static void unprovisionDrm(Context context, PlayerConfiguration configuration)
      throws DeniedByServerException {
    IbisMediaDrmFactory factory = createDrmFactory(context, configuration.getPlayerOptions());

    String origin;
    try {
      origin = configuration.getString("DRM_ORIGIN");
      if (TextUtils.isEmpty(origin)) {
        origin = context.getPackageName();
      }
    } catch (IllegalStateException e) {
      origin = context.getPackageName();
    }

    DrmUtil.unprovision(context, factory, origin);
  }

  /**
   * Returns null below API 18. The origin rule matches unprovisionDrm. A plugin that supports DRM
   * sends license requests itself; otherwise a plain HTTP license callback is used, with no
   * transfer listener, so license traffic does not feed the bandwidth estimate.
   */
  private DrmSessionManager createDrmSessionManagerForSource(
      IbisMediaDrmFactory mediaDrmFactory, String userAgent) {
    if (Util.SDK_INT < 18) {
      return null;
    }

    String defaultOrigin;
    try {
      defaultOrigin = configuration.getString("DRM_ORIGIN");
      if (TextUtils.isEmpty(defaultOrigin)) {
        defaultOrigin = context.getPackageName();
      }
    } catch (IllegalStateException e) {
      defaultOrigin = context.getPackageName();
    }

    IbisMediaDrmCallback drmCallback;
    if (plugin != null && plugin.isSupported()) {
      // use the plugin for DRM request
      drmCallback = new PluginDrmCallback(plugin, defaultOrigin);
    } else {
      drmCallback = new LicenseCallback(createHttpDataSource(userAgent, (TransferListener) null), defaultOrigin);
    }
    // DRM events go to the current listener on the playback thread, so this must run after
    // prepareAt has made the listener.
    return new IbisDrmSessionManager.Builder(context)
        .setMediaDrmProvider(mediaDrmFactory)
        .setEventListener(playbackHandler, this.listener)
        .build(drmCallback);
  }

  /**
   * Called with the builder's result. It picks a source type by MIME type, attaches the listener,
   * merges side-loaded subtitles, wraps ads, records QoE source details and hands the source to
   * the player.
   */
  public void buildMediaSource(final String sourceMimeType, SniffedManifest mediaItem,
                               Plugin.MediaRequest mediaRequest) {

    mimeType = sourceMimeType;

    MediaSource mediaSource;

    // The sniffed manifest's URI wins over the original source URI when the builder supplied one.
    Uri uri = (mediaItem != null) ? (mediaItem.uri) : Uri.parse(sourceUri);
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
        .setUri(uri);
    if (adsEnabled) {
      Uri adTagUri = Uri.parse(this.adTagUri);
      mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adTagUri).build());
    }

    MediaItem mediaItemFinal;
    // An empty MIME type uses a progressive source and is recorded as "application/common" for
    // getMetaData.
    if (TextUtils.isEmpty(sourceMimeType)) {
      mediaItemFinal = mediaItemBuilder.build();

      mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
              .setDrmSessionManagerProvider(this::getDrmSessionManager)
              .createMediaSource(mediaItemFinal);
      mimeType = "application/common";
    } else {
      switch (sourceMimeType) {
        case "application/vnd.apple.mpegurl": {
          mediaItemFinal = mediaItemBuilder.setMimeType("application/x-mpegURL").build();

          // A retry count of -1 in the options means 3 retries.
          HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);

          // A retry count of -1 means 3 retries.
          mediaSource = factory
              .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(playerOptions.networkMinRetryCount != -1 ? playerOptions.networkMinRetryCount : 3))
              .setDrmSessionManagerProvider(this::getDrmSessionManagerForHls)
              .createMediaSource(mediaItemFinal);
          break;
        }
        case "application/vnd.ms-sstr+xml": {
          mediaItemFinal = mediaItemBuilder.build();

          // A live presentation delay of -1 means 10000 ms.
          long presentationDelayMs = playerOptions.livePresentationDelayMs;
          if (presentationDelayMs == -1L) {
            presentationDelayMs = 10000L;
          }

          // Manifest loads use a separate data source without the transfer listener, so they don't
          // feed the bandwidth estimate; chunks use the shared factory.
          SsMediaSource.Factory factory =
              new SsMediaSource.Factory(
                  new DefaultSsChunkSource.Factory(dataSourceFactory), createDataSourceFactory(userAgent, false));

          mediaSource = factory
              .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(playerOptions.networkMinRetryCount != -1 ? playerOptions.networkMinRetryCount : 3))
              .setLivePresentationDelayMs(presentationDelayMs)
              .setDrmSessionManagerProvider(this::getDrmSessionManagerForSmooth)
              .createMediaSource(mediaItemFinal);
          break;
        }
        case "application/dash+xml": {
          // Manifest loads again use a data source without the transfer listener; retries follow
          // the same -1-means-3 rule.
          mediaItemFinal = mediaItemBuilder.setMimeType("application/dash+xml").build();

          long presentationDelayMs = playerOptions.livePresentationDelayMs;
          DashMediaSource.Factory factory =
              new DashMediaSource.Factory(
                  new DefaultDashChunkSource.Factory(dataSourceFactory),
                  createDataSourceFactory(userAgent, false));

          mediaSource = factory
              .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(playerOptions.networkMinRetryCount != -1 ? playerOptions.networkMinRetryCount : 3))
              .setDrmSessionManagerProvider(this::getDrmSessionManagerForDash)
              .createMediaSource(mediaItemFinal);
          break;
        }
        default: {
          // Any other MIME type plays as a progressive stream with extractor sniffing.
          mediaItemFinal = mediaItemBuilder.build();

          mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
              .setDrmSessionManagerProvider(this::getDrmSessionManagerForDefault)
              .createMediaSource(mediaItemFinal);
          break;
        }
      }
    }

    // Load events from the primary source reach the IbisPlayerListener on the playback thread.
    mediaSource.addEventListener(playbackHandler, listener);

    // The primary source comes first in the list. Only TTML and WebVTT entries become
    // single-sample subtitle sources, with track ids "ttml" and "vtt"; a load error of such a
    // subtitle is treated as end of stream.
    if (!externalSources.isEmpty()) {
      List<MediaSource> externalMediaSources =
          new ArrayList<MediaSource>(externalSources.size());
      externalMediaSources.add(mediaSource); // Add the primary source

      for (ExternalSourceBundle esb : externalSources) {
        MediaSource externalMediaSource = null;
        String externalMimeType = esb.mimeType;
        if ("application/ttml+xml".equals(externalMimeType) || "text/vtt".equals(externalMimeType)) {
          String mimeTypeHint =
              ("application/ttml+xml".equals(externalMimeType)) ? "ttml" : "vtt";

          externalMediaSource =
              new SingleSampleMediaSource.Factory(dataSourceFactory)
                  .setTreatLoadErrorsAsEndOfStream(true)
                  .setTrackId(mimeTypeHint)
                  .createMediaSource(
                      new MediaItem.SubtitleConfiguration.Builder(esb.uri)
                          .setMimeType(externalMimeType)
                          .build(),
                      C.TIME_UNSET);
        }

        if (externalMediaSource != null) {
          externalMediaSource.addEventListener(playbackHandler, listener);
          externalMediaSources.add(externalMediaSource);
        }
      }

      // Merging happens only when at least one subtitle source was added next to the primary one.
      if (externalMediaSources.size() > 1) {
        mediaSource = new MergingMediaSource(externalMediaSources.toArray(new MediaSource[externalMediaSources.size()]));
      }
    }

    // The ad tag URI serves both as the ads request and as the DataSpec, and the content URI as
    // the ads id. createAdsLoader blocks this thread until the main thread has built the loader.
    if (adsEnabled) {
      mediaSource =
          new AdsMediaSource(mediaSource, new DataSpec(Uri.parse(adTagUri)), uri,
              new DefaultMediaSourceFactory(dataSourceFactory),
              createAdsLoader(mediaItemFinal.localConfiguration.adsConfiguration), adsConfiguration);
    }

    // When QoE is active, the manifest URL from the media request and a container type from the
    // MIME type are recorded; an empty or unrecognised MIME type counts as unknown.
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      qoe.getData().setManifestUrl(mediaRequest.uri);

      QoEData.ContainerType containerType = QoEData.ContainerType.unknown;
      if (!TextUtils.isEmpty(sourceMimeType)) {
        switch (sourceMimeType) {
          case "application/vnd.apple.mpegurl":
            containerType = QoEData.ContainerType.HttpLiveStreaming;
            break;
          case "application/vnd.ms-sstr+xml":
            containerType = QoEData.ContainerType.SmoothStreaming;
            break;
          case "application/dash+xml":
            containerType = QoEData.ContainerType.MpegDash;
            break;
          default:
            containerType = QoEData.ContainerType.unknown;
            break;
        }
      }
      qoe.getData().setContainerType(containerType);
    }

    setMediaSourceAndPrepare(mediaSource);
  }

  private HttpDataSource.Factory createHttpDataSource(String userAgent, TransferListener listener) {
    return new DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setTransferListener(listener);
  }

  public void setMediaSourceAndPrepare(MediaSource mediaSource) {
    // The build callback comes on the playback thread; ExoPlayer's state and listeners belong to
    // its application thread, so the source is handed over there.
    ExoPlayer player = this.player;
    // A startPositionMs of TIME_UNSET makes the player start at its default position.
    long positionMs = startPositionMs;
    Util.postOrRun(new Handler(player.getApplicationLooper()), () -> {
      player.setMediaSource(mediaSource, positionMs);
      player.prepare();
    });
  }

  public void setPlayerListener(Player.Listener listener) {
    this.eventListener = listener;
  }

  /**
   * A null configuration is replaced with a default one, and the player options are re-read from
   * it.
   */
  public void setConfiguration(PlayerConfiguration configuration) {
    if (configuration == null) {
      configuration = new PlayerConfiguration();
    }
    this.configuration = configuration;
    playerOptions = configuration.getPlayerOptions();
  }

  /**
   * Accepted only in IDLE or INITIALIZED; the native plugin is wrapped so the rest of the class
   * talks to the Plugin interface.
   */
  public void setPlugin(NativePlugin nativePlugin) {

    synchronized (lock) {

      if (!isInState(1, 2)) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
    }

    this.plugin = new PluginAdapter(nativePlugin);
  }

  /**
   * Returns the existing manager. Otherwise it wires the plugin host's handler and listeners,
   * renews authentication, opens the plugin session and, only for a PluginAdapter plugin, builds
   * and starts a QoE manager, a QoE monitor and a device status reporter. Without such a plugin it
   * returns null and QoE stays off.
   */
  public QoEManager getOrCreateQoEManager() {
    if (qoeManager != null) {
      return qoeManager;
    } else if (plugin != null && plugin instanceof PluginAdapter) {
      // The host's callbacks run on the playback thread and go to the current listener, so
      // prepareAt creates the listener first.
      NativePlugin host = ((PluginAdapter) plugin).getHost();
      host.setEventHandler(playbackHandler);
      host.setOnAlertListener(listener);
      host.setOnPreAlertListener(listener);
      host.setScriptUpdateRequestListener(listener);
      host.renewAuthentication();
    }

    openPluginSession();

    if (plugin != null && plugin instanceof PluginAdapter) {
      qoeManager =
          new QoEManager(context, plugin,
              "18dd24b722e34ac0fa0555ce6b276f8b197b2b98 Mon, 9 Jun 2025 17:29:40 +0900",
              playbackHandler, this.listener, playerOptions);

      // When either key is present, contentId is taken from "id" (null if only "title" exists) and
      // the title is stored as an extra.
      if (sourceMetadata != null) {
        if (sourceMetadata.containsKey("title") || sourceMetadata.containsKey("id")) {
          qoeManager.getData().sourceInfo.contentId = (String) sourceMetadata.get("id");
          qoeManager.getData().putExtra("title", (String) sourceMetadata.get("title"));
        }
      }

      QoEData qoeData = qoeManager.getData();
      qoeData.setManifestUrl(this.sourceUri);

      ((PluginAdapter) plugin).getHost().registerQoeManager(qoeManager);
      qoeManager.refreshSessionInfo();

      qoeManager.start();

      // Every configuration entry is copied into the QoE extras. Turning ABR off or setting a
      // bandwidth limit resends the track list, but only when a player already exists.
      for (String key : configuration.keySet()) {
        qoeData.putExtra(key, configuration.getAsString(key));

        if (key.equals("ABR_ENABLED")) {
          if (!configuration.getBoolean("ABR_ENABLED")) {
            // amend the profile list
            if (player != null) {
              QoEManager.QoEUtils.sendTrackInfo(qoeManager, player.getCurrentTrackGroups());
            }
          }
        }

        if (key.equals("MAX_BANDWIDTH") || key.equals("MIN_BANDWIDTH")) {
          // amend the profile list
          if (player != null) {
            QoEManager.QoEUtils.sendTrackInfo(qoeManager, player.getCurrentTrackGroups());
          }
        }
      }

      // The monitor is built here but starts sampling only on the first READY.
      qoeMonitor =
          new QoEMonitor(playbackThread.getLooper(), qoeManager, this);
    }

    // The reporter posts device status to the QoE manager's own handler.
    if (qoeManager != null) {
      reporter = new DeviceStatusMonitor(context);
      reporter.setListener(qoeManager, qoeManager.getHandler());
      reporter.start((Handler) null);
    }

    return qoeManager;
  }

  /**
   * Moves from IDLE to INITIALIZED and stores the context and callback handler. It and
   * setDataSourceWithHeaders each require IDLE, so only one of them can start a session.
   */
  public void attach(Context context, Handler callbackHandler) {

    synchronized (lock) {

      if (state != 1) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      state = 2;
    }
    this.context = context;
    this.callbackHandler = callbackHandler;
  }

  /**
   * The other way from IDLE to INITIALIZED, storing the context, URI and headers together.
   */
  public void setDataSourceWithHeaders(Context context,
      String uri, Map headers) {

    synchronized (lock) {

      if (state != 1) {
        throw new IllegalStateException("Player state is invalid : " + getStateName());
      }
      state = 2;
    }

    this.context = context;
    this.sourceUri = uri;
    // Headers are converted to lists and wrapped read-only before being passed to the media source
    // builder.
    this.requestHeaders = Collections.unmodifiableMap(toMultiValueHeaders(headers));
    String scheme = this.sourceUri.toLowerCase();
    networkSource = scheme.startsWith("http") || scheme.startsWith("https");
  }

  /**
   * Wraps each header value in a one-element list, so {"X-Key": "a"} becomes {"X-Key": ["a"]}.
   * Keys and values must be strings; null headers give an empty map.
   */
  private static Map toMultiValueHeaders(Map headers) {
    Map result = new HashMap();
    if (headers != null) {
      Iterator iterator = headers.entrySet().iterator();
      while (iterator.hasNext()) {
        String[] values = new String[1];
        Map.Entry entry = (Map.Entry) iterator.next();
        String key = (String) entry.getKey();
        values[0] = (String) entry.getValue();
        result.put(key, Arrays.asList(values));
      }
    }
    return result;
  }

  /**
   * The shared transfer listener is attached only when asked for; without it, loads don't reach
   * the bandwidth meter.
   */
  private DataSource.Factory createDataSourceFactory(
      String userAgent, boolean useTransferListener) {
    TransferListener listener =
        (useTransferListener) ? transferListener : null;
    return new DefaultDataSource.Factory(context, createHttpDataSource(userAgent, listener))
        .setTransferListener(listener);
  }

  /**
   * Adds a side-loaded source without headers; the state check is done in addExternalSource.
   */
  public void setDataSourceWithMime(String path, String mimeType) {

    addExternalSource(Uri.parse(path), mimeType, null /* headers */);
  }

  /**
   * Allowed only in IDLE or INITIALIZED; reset clears the list.
   */
  public void addExternalSource(Uri uri, String mimeType, Map<String, List<String>> headers) {
    if (!isInState(1, 2)) {
      MediaLog.warn("IbisPlayer", "Player state is invalid : " + getStateName());
      throw new IllegalStateException("Player state is invalid : " + getStateName());
    }
    externalSources.add(new ExternalSourceBundle(uri, mimeType, headers));
  }

  /**
   * The ad setters don't check the state; they must run before setMediaClientAds, which decides
   * from them whether ads are inserted.
   */
  public void setAdTagUri(String adTagUrl) {
    this.adTagUri = adTagUrl;
  }

  public void setAdsConfiguration(AdViewProvider configuration) {
    adsConfiguration = configuration;
  }

  public void setAdsLoaderBuilder(ImaAdsLoader.Builder adsLoaderBuilder) {
    this.adsLoaderBuilder = adsLoaderBuilder;
  }

  public void setAdEventListener(MediaClientAds.OnAdEventListener listener) {
    adEventListener = listener;
  }

  public void setAdErrorListener(MediaClientAds.OnAdErrorListener listener) {
    adErrorListener = listener;
  }

  /**
   * Without a loader this does nothing; createAdsLoader applies the client's setting when it
   * builds one.
   */
  public void setAdsPlaybackDisabled(boolean disableAdsPlayback) {
    ImaAdsLoader loader;
    if ((loader = adsLoader) != null) {
      loader.setDisableAdsPlayback(disableAdsPlayback);
    }
  }

  /**
   * NONE passes true to the loader and any other pattern passes false.
   */
  public void setSnapbackPattern(MediaClientAds.Snapback pattern) {
    if (adsLoader != null) {
      if (pattern.equals(MediaClientAds.Snapback.NONE)) {
        adsLoader.setSnapbackPattern(true);
      } else {
        adsLoader.setSnapbackPattern(false);
      }
    }
  }

  /**
   * Every media source type gets the same DRM session manager built in prepareAt; the separate
   * methods only give each factory its own provider reference.
   */
  private DrmSessionManager getDrmSessionManager(MediaItem mediaItem) {
    return drmSessionManager;
  }

  private DrmSessionManager getDrmSessionManagerForHls(MediaItem mediaItem) {
    return drmSessionManager;
  }

  private DrmSessionManager getDrmSessionManagerForDash(MediaItem mediaItem) {
    return drmSessionManager;
  }

  private DrmSessionManager getDrmSessionManagerForSmooth(MediaItem mediaItem) {
    return drmSessionManager;
  }

  private DrmSessionManager getDrmSessionManagerForDefault(MediaItem mediaItem) {
    return drmSessionManager;
  }

  private void handleException(Exception exception) {
    handleError((Throwable) exception);
  }

  /**
   * Moves to ERROR and wakes a thread blocked in prepareAt, then classifies the error, records it
   * in QoE, stops QoE collection and closes the plugin session. The caller finally gets what=100
   * with category and error code as arguments and the parsed cause as payload.
   */
  private void handleError(Throwable error) {
    synchronized (lock) {
      state = 10;
      if (waitingForPreparation) {
        MediaLog.debug("IbisPlayer", "notify the error to the waiting thread");
        lock.notify();
      }
    }

    ExceptionParser.ParsedException result = ExceptionParser.parse(error);
    // An invalid-URI error always reports code -3001, whatever the parser returned.
    if (error instanceof MediaServerAds.IllegalContentUriException) {
      result = new ExceptionParser.ParsedException(result.type, result.category, -3001, result.cause);
    }
    MediaLog.error("IbisPlayer",
        "notifying error (" + result.category + ", " + result.errorCode + ":" + Integer.toHexString(result.errorCode)
            + " result.reason = " + result.cause + ")", error);

    // For error code -2024, when the renderer failure is a DRM session error caused by the server
    // exception type, its redirect URL is kept as a NonSilentResponse that getNonSilentResponse
    // returns.
    if (result.errorCode == -2024 && error instanceof ExoPlaybackException) {
      Throwable rendererException = ((ExoPlaybackException) error).getRendererException();
      if (rendererException instanceof DrmSession.DrmSessionException) {
        Throwable cause = rendererException.getCause();
        if (cause instanceof DocomoServerException) {
          String redirectUrl = ((DocomoServerException) cause).getRedirectUrl();
          nonSilentResponse = new NonSilentResponse(redirectUrl);
        }
      }
    }

    QoEManager qoe = qoeManager;
    if (qoe != null) {
      StringWriter writer = new StringWriter();
      error.printStackTrace(new PrintWriter(writer));
      qoe.getData().recordError(result.errorCode, error);
      qoe.stop();
    }
    releaseSession();
    sendEventWithPayload(100, result.category, result.errorCode, result.cause);
  }

  /**
   * Messages are dropped when no event handler was given.
   */
  private void postEventMessage(int what, int arg1, int arg2) {
    Handler handler = eventHandler;
    if (handler != null) {
      Message m = handler.obtainMessage(what, arg1, arg2);
      eventHandler.sendMessage(m);
    }
  }

  private void sendEventObject(int what, Object object) {
    Handler handler = eventHandler;
    if (handler != null) {
      handler.obtainMessage(what, object).sendToTarget();
    }
  }

  /**
   * Carries both ints and an object payload in one message.
   */
  private void sendEventWithPayload(int what, int arg1, int arg2, Object payload) {
    eventHandler.obtainMessage(what, arg1, arg2, payload).sendToTarget();
  }

  /**
   * Sends the message separately to every renderer of the given track type; needs prepareAt to
   * have built the player and renderers.
   */
  private void sendRendererMessage(int trackType, int messageType, Object data) {
    for (Renderer renderer : renderers) {
      if (renderer.getTrackType() == trackType) {
        player.createMessage(renderer).setType(messageType).setPayload(data).send();
      }
    }
  }

  /**
   * Starting playback of a network source also starts the one-second buffering-status loop if it
   * isn't running. Pausing doesn't stop it; the end of media does.
   */
  private void setPlayWhenReadyInternal(boolean playWhenReady) {
    if (networkSource && playWhenReady && !bufferingHandler.bufferingUpdating) {
      bufferingHandler.bufferingUpdateStart();
    }
    player.setPlayWhenReady(playWhenReady);
  }

  /**
   * Runs on the playback looper and holds the player weakly, so a pending tick doesn't keep a
   * dropped player alive.
   */
  public static class BufferingHandler extends Handler {
    static final int PERIODIC_STATUS_UPDATE = 1111;
    private boolean bufferingUpdating = false;
    WeakReference<IbisPlayer> player_ref;

    public BufferingHandler(Looper looper, IbisPlayer player) {
      super(looper);
      this.player_ref = new WeakReference<IbisPlayer>(player);
    }

    /**
     * Sends the first tick at once; each tick then schedules the next one a second later.
     */
    private void bufferingUpdateStart() {
      bufferingUpdating = true;
      sendEmptyMessage(PERIODIC_STATUS_UPDATE);
    }

    /**
     * Only clears the flag; the next tick sees it, sends nothing and stops rescheduling.
     */
    private void bufferingUpdateStop() {
      bufferingUpdating = false;
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == PERIODIC_STATUS_UPDATE) {
        IbisPlayer player = player_ref.get();
        // A tick does work and reschedules only while the player is still reachable and updates
        // are on.
        if (player != null && bufferingUpdating) {
          player.sendBufferingStatus();
          sendEmptyMessageDelayed(PERIODIC_STATUS_UPDATE, 1000L);
        }
      }
    }
  }

  /**
   * Samples playback for QoE every 250 ms after a 10 ms first delay, on the playback looper,
   * holding the manager and player weakly.
   */
  public static class QoEMonitor extends Handler {
    static final int EVENT_REFRESH = 123;

    final WeakReference<QoEManager> weakQoe;
    final WeakReference<IbisPlayer> weakPlayer;

    public QoEMonitor(Looper looper, QoEManager qoe, IbisPlayer player) {
      super(looper);

      weakQoe = new WeakReference<QoEManager>(qoe);
      weakPlayer = new WeakReference<IbisPlayer>(player);
    }

    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case EVENT_REFRESH: {
          QoEManager qoe = weakQoe.get();
          IbisPlayer player = weakPlayer.get();
          if (player != null & qoe != null) {
            QoEData qoeData = qoe.getData();

            long position = player.getAdjustedPosition();
            // Buffered-ahead time is the buffered position minus the adjusted position; a negative
            // value, possible for live streams, is not recorded.
            long duration = player.getBufferedPosition() - position;
            if (duration >= 0L) {
              qoeData.putExtra("bufferedDuration", String.valueOf(duration));
            }
            qoeData.putExtra("position", String.valueOf(position));
            qoeData.putExtra("bandwidthEstimate", String.valueOf(player.bandwidthMeter.getBitrateEstimate()));
          }
          // Rescheduled whether or not the references are still alive; releaseSession stops it by
          // removing all of the monitor's messages.
          sendMessageDelayed(obtainMessage(EVENT_REFRESH), 250L);
        }
        break;
      }
    }

    public void start() {
      sendMessageDelayed(obtainMessage(EVENT_REFRESH), 10L);
    }
  }

}
