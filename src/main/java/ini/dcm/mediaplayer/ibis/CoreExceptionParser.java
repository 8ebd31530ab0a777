/*
 * Maps ExoPlayer, data-source, DRM, audio, codec, plugin and timeout exceptions to a numeric error
 * code plus a precedence type, and serves as one of the parsers that ExceptionParser.parse tries
 * in registration order. parse rethrows the given throwable inside a try, so the first matching
 * catch clause picks the code. Any type it does not list returns null, which hands the throwable
 * to the next parser. The result always has category 1 and keeps the original throwable as its
 * cause, so ExceptionParser can continue down that throwable's cause chain.
 */
package ini.dcm.mediaplayer.ibis;

import android.media.MediaCodec;
import android.os.Build;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.IllegalSeekPositionException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.decoder.CryptoException;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.util.PriorityTaskManager;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.upstream.BufferedRtpDataSource;
import ini.dcm.mediaplayer.ibis.upstream.BufferedUdpDataSource;

/**
 * ExceptionParser implementation of IBIS core exceptions.
 * <p/>
 * The IBIS is using ExoPlayer, so that ExoPlayer-related exceptions will be handled.
 */
public class CoreExceptionParser implements ExceptionParser.Parser {
    /**
     * Shared instance; parse keeps no state in fields, so this one object can be registered and
     * reused.
     */
    public static final ExceptionParser.Parser INSTANCE = new CoreExceptionParser();

    /**
     * Returns the same object on every call, which lets ExceptionParser.addParser recognise a
     * repeated registration by identity.
     */
    public static ExceptionParser.Parser getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null for unlisted types so the caller moves on; type 3 is given only to HTTP
     * response-code failures, which stops the cause search, while type 0 with Integer.MIN_VALUE
     * lets a cause with a higher type replace this result.
     */
    @Override
    public ExceptionParser.ParsedException parse(Throwable t) {

        // Every catch clause that falls through to the final return assigns both locals; the last
        // clause returns early instead.
        int type;
        int errorCode;

        try {
            // Rethrowing turns the type tests into catch clauses checked from top to bottom; the
            // two specific HTTP exceptions must come before HttpDataSourceException, which they
            // extend.
            throw t;

        } catch (AssetDataSource.AssetDataSourceException
                | ContentDataSource.ContentDataSourceException
                | FileDataSource.FileDataSourceException
                | RawResourceDataSource.RawResourceDataSourceException
                | UdpDataSource.UdpDataSourceException
                | BufferedRtpDataSource.BufferedRtpDataSourceException
                | BufferedUdpDataSource.BufferedUdpDataSourceException
                | Cache.CacheException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_IO
            errorCode = -1004;
            // I/O failures from local, UDP, RTP and cache sources get the low type 1, so a cause
            // that parses to a higher type wins.
            type = 1;
        } catch (HttpDataSource.InvalidContentTypeException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_IO
            errorCode = -1004;
            type = 2;
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            // http response error code: 100 <= error code <= 999
            int responseCode = e.responseCode;
            // Valid HTTP status codes are folded into the error code: 404 gives -101000 - 404 =
            // -101404, while an out-of-range value such as 0 or 1000 gives -101001.
            if (responseCode >= 100 && responseCode < 1000)
                errorCode = -101000 - responseCode;
            else
                errorCode = -101001;
            // Type 3 makes the result final, so ExceptionParser.parse does not inspect this
            // exception's causes.
            type = 3;

            MediaLog.debug("CoreExceptionParser", "HTTP " + responseCode + " " + e.dataSpec.uri);
        } catch (HttpDataSource.HttpDataSourceException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_IO
            errorCode = -1004;
            type = 1;
        } catch (DataSourceException e) {
            type = 2;
            // Data-source failures not matched by a more specific clause above get -1008.
            errorCode = -1008;

        } catch (DownloadException e) {
            errorCode = -1004;
            type = 1;

        } catch (SubtitleDecoderException e) {
            errorCode = -1007;
            type = 1;

        } catch (BehindLiveWindowException e) {
            errorCode = -100553;
            type = 2;
        } catch (UnrecognizedInputFormatException e) {
            // android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED
            errorCode = -1010;
            type = 2;

        } catch (ParserException e) {
            errorCode = -1007;
            type = 1;
        } catch (ClippingMediaSource.IllegalClippingException | MergingMediaSource.IllegalMergeException e) {
            // Clipping and merging configuration errors share -38 with the illegal-seek, loader
            // and task-priority cases further down.
            errorCode = -38;
            type = 2;

        } catch (Plugin.UserException e) {
            errorCode = -100901;
            type = 2;

        } catch (Plugin.Exception e) {
            errorCode = -100900;
            type = 2;

        } catch (MediaCodec.CryptoException e) {
            /* DRM-related exception */
            type = 2;
            // The raw crypto code is logged before mapping, so it stays visible even when several
            // codes end up sharing one value.
            int cryptoErrcode = e.getErrorCode();
            MediaLog.error("CoreExceptionParser", "DRM crypto exception: " +
                    "errorCode=" + cryptoErrcode + " message=" + e.getMessage());

            if (Build.VERSION.SDK_INT >= 31) {
                // Codes 1 to 6 each map to a fixed value, and any other code gets -100870 plus a
                // debug line. For example, 2 gives -2002, the same value KeysExpiredException
                // produces below.
                switch (cryptoErrcode) {
                    case 1:
                        errorCode = -2001;
                        break;
                    case 2:
                        errorCode = -2002;
                        break;
                    case 3:
                        errorCode = -100872;
                        break;
                    case 4:
                        errorCode = -2005;
                        break;
                    case 5:
                        errorCode = -2003;
                        break;
                    case 6:
                        errorCode = -100859;
                        break;
                    default:
                        errorCode = -100870;
                        MediaLog.debug("CoreExceptionParser", "unrecognized crypto exception: " +
                                "errorCode=" + cryptoErrcode + " message=" + e.getMessage());
                        break;
                }
            } else {

                switch (cryptoErrcode) {
                    case 1:
                        errorCode = -2001;
                        break;
                    case 2:
                        errorCode = -2002;
                        break;
                    case 3:
                        errorCode = -100872;
                        break;
                    case 4:
                        errorCode = -2005;
                        break;
                    case 5:
                        errorCode = -2003;
                        break;
                    case 6:
                        errorCode = -100859;
                        break;
                    default:
                        errorCode = -100870;
                        MediaLog.debug("CoreExceptionParser", "unrecognized crypto exception: " +
                                "errorCode=" + cryptoErrcode + " message=" + e.getMessage());
                        break;
                }
            }
        } catch (DecoderException e) {
            errorCode = -1007;
            type = 1;
        } catch (AudioSink.InitializationException e) {
            errorCode = -100800;
            type = 2;

        } catch (AudioSink.WriteException e) {
            type = 2;

            // Only the three listed write codes get a specific value; any other code leaves
            // Integer.MIN_VALUE while still using type 2.
            switch (e.errorCode) {
                case -2:
                    errorCode = -100801;
                    break;

                case -1:
                case -3:
                    errorCode = -100800;
                    break;

                default:
                    errorCode = Integer.MIN_VALUE;
                    break;
            }
        } catch (AudioSink.ConfigurationException
                | DefaultAudioSink.InvalidAudioTrackTimestampException
                | AudioProcessor.UnhandledAudioFormatException e) {
            errorCode = -100801;
            type = 2;

        } catch (DefaultDrmSessionManager.MissingSchemeDataException e) {
            errorCode = -100853;
            type = 2;
        } catch (CryptoException e) {
            errorCode = -2000;
            type = 2;
        } catch (UnsupportedDrmException e) {
            type = 2;
            // Reasons 1 and 2 share the missing-scheme-data code -100853; any other reason gives
            // Integer.MIN_VALUE.
            switch (e.reason) {
                case 1:
                case 2:
                    errorCode = -100853;
                    break;
                default:
                    errorCode = Integer.MIN_VALUE;
                    break;
            }
        } catch (KeysExpiredException e) {
            errorCode = -2002;
            type = 2;
        } catch (DrmSession.DrmSessionException e) {
            // Type 0 with no usable code makes this a placeholder, which ExceptionParser.parse
            // replaces with any cause that parses to type 1 or higher.
            errorCode = Integer.MIN_VALUE;
            type = 0;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            errorCode = -100722;
            type = 2;

        } catch (MediaCodecRenderer.DecoderInitializationException e) {
            errorCode = -100702;
            type = 2;
        } catch (IllegalSeekPositionException
                | Loader.UnexpectedLoaderException
                | PriorityTaskManager.PriorityTooLowException e) {
            errorCode = -38;
            type = 2;

        } catch (ExoPlaybackException e) {
            // ExoPlaybackException is handled as a wrapper: type 0 lets a parsed cause with a
            // higher type supply the code.
            errorCode = Integer.MIN_VALUE;
            type = 0;

        } catch (OutOfMemoryError e) {
            // out-of-memory
            errorCode = -12;
            // Errors reach these clauses as well, because the rethrown value is a Throwable and
            // not only an Exception.
            type = 2;

        } catch (ExoTimeoutException e) {
            // IBIS timeout
            type = 2;

            // The default label is listed first, but switch matching does not depend on order:
            // operation 2 gives -4003, and any unlisted value gives -4004.
            switch (e.timeoutOperation) {
                default:
                    errorCode = -4004;
                    break;
                case 1:
                    errorCode = -4001;
                    break;
                case 2:
                    errorCode = -4003;
                    break;
                case 3:
                    errorCode = -4002;
                    break;
            }
        } catch (Throwable t1) {
            // pass to the next parser
            return null;
        }

        // Category is fixed at 1, and the original throwable is kept as the cause so that
        // ExceptionParser.parse can continue into its getCause().
        return new ExceptionParser.ParsedException(
                type,
                1,
                errorCode,
                t);
    }
}
