/*
 * Holds the player's tunable options as public mutable fields. The constructor fills a set of them
 * through resetDefaults. applyValidation checks the numeric fields against allowed ranges, accepts
 * listed sentinel values such as -1, and throws IllegalArgumentException at the first bad value.
 * Nothing here calls applyValidation, so callers set fields and then call it themselves.
 */
package ini.dcm.mediaplayer.ibis;

import com.google.android.exoplayer2.C;

public class PlayerConfig {
    /**
     * One shared frozen instance. getDefault returns a fresh instance with the same defaults.
     */
    private static final PlayerConfig DEFAULT = new PlayerConfig().freeze();
    public boolean enableAudioFocus;
    public boolean enableAudioOffload;
    public boolean enableAutoQuality;
    public boolean enableCache;
    public boolean enableCaptions;
    public boolean enableCodecFallback;
    public boolean enableDrmOffline;
    public boolean enableDrmRetry;
    public boolean enableFrameDrop;
    public boolean enableFrameSkip;
    public boolean enableHdr;
    public boolean enableKeyRotation;
    public boolean enableLowLatency;
    public boolean enableMetadata;
    public boolean enableRetry;
    public boolean enableSeekBuffer;
    public boolean enableSubtitles;
    public boolean enableVideoDecoderFallback;
    public int keyFrameOnlyModeConsecutiveDrops;
    public int keyFrameOnlyModeSyncThresholdUs;
    public long lastResetTimeMs;
    public long livePresentationDelayMs;
    /**
     * Besides 0 and above, applyValidation also accepts -1 here, as it does for startupBandwidth;
     * both default to -1.
     */
    public int maxBandwidth;
    public int maxBufferDurationMs;
    public int maxDroppedFrames;
    public int minBandwidth;
    public int minBufferDurationMs;
    /**
     * Both retry settings accept -1 besides non-negative values, and both default to -1.
     */
    public long networkMinRetryDurationMs;
    public int networkMinRetryCount;
    public int playbackBufferDurationMs;
    public int drmOfflineTimeReference;
    private boolean frozen;
    public int rebufferDurationMs;
    public int retryCodecDeviceOpenWaitTimeMs;
    /**
     * Must be 1 to 4; defaults to 1.
     */
    public int seekParameters;
    public int startupBandwidth;
    /**
     * Limited to 0-3000 ms by applyValidation; defaults to 0.
     */
    public int startupMuteDurationMs;
    public String userAgentSuffix;
    public int videoLaggingCount;
    public int videoLaggingDelayUs;
    public String preferredLanguage;
    // Options that PlayerConfiguration sets from its keys (KEY_NON_IDR_FRAMES_ALLOWED ...).
    public boolean keyFrameOnlyModeEnabled;
    public boolean nonIdrFramesAllowed;
    public boolean enableThreadedVideoCodec;
    public boolean enableThreadedAudioCodec;
    public boolean enableRecoveringDeadAudio;
    public boolean useSoftwarePlayready;
    public boolean drmRealtimeExpiration;
    public String changeHostList;
    public boolean excludeExcessiveResolution;
    public boolean checkStatus;
    public boolean enableRetryCreateAudiotrack;
    public int retryCreateAudiotrackDuration;
    public boolean disable51Channel;
    public String qoeCoefficient;
    public boolean useNonSecureDecryption;
    public boolean forceWidevineL3;
    public boolean enableStopCodec;

    /**
     * Checks each field on its own, in the order listed, and stops at the first failure. For
     * example, startupBandwidth -1 passes as a sentinel, while -2 throws 'startupBandwidth -2 not
     * in range 0~2147483647'. No field is compared with another, so minBufferDurationMs may exceed
     * maxBufferDurationMs. Booleans, strings, maxDroppedFrames and lastResetTimeMs are not
     * checked.
     */
    public void applyValidation() {
        // validation
        validateInt(startupBandwidth, "startupBandwidth",0, Integer.MAX_VALUE, -1);
        validateInt(maxBandwidth, "maxBandwidth",0, Integer.MAX_VALUE, -1);
        // This check has no sentinel, so unlike the bandwidth limits around it, -1 is rejected.
        validateInt(minBandwidth, "minBandwidth",0, Integer.MAX_VALUE);
        validateInt(playbackBufferDurationMs, "playbackBufferDurationMs", 0, Integer.MAX_VALUE);
        validateInt(rebufferDurationMs, "rebufferDurationMs", 0, Integer.MAX_VALUE);
        validateInt(maxBufferDurationMs, "maxBufferDurationMs", 0, Integer.MAX_VALUE);
        validateInt(minBufferDurationMs, "minBufferDurationMs", 0, Integer.MAX_VALUE);
        validateLong(livePresentationDelayMs, "livePresentationDelayMs", 0, Long.MAX_VALUE, -1);
        validateInt(keyFrameOnlyModeSyncThresholdUs, "keyFrameOnlyModeSyncThresholdUs", 0, Integer.MAX_VALUE);
        validateInt(keyFrameOnlyModeConsecutiveDrops, "keyFrameOnlyModeConsecutiveDrops", 0, Integer.MAX_VALUE);
        validateInt(networkMinRetryCount, "networkMinRetryCount", 0, Integer.MAX_VALUE, -1);
        validateLong(networkMinRetryDurationMs, "networkMinRetryDurationMs", 0, Long.MAX_VALUE, -1);
        validateInt(videoLaggingDelayUs, "videoLaggingDelayUs", 0, Integer.MAX_VALUE);
        validateInt(videoLaggingCount, "videoLaggingCount", 0, Integer.MAX_VALUE);
        validateInt(startupMuteDurationMs, "startupMuteDurationMs", 0, 3000);
        validateInt(drmOfflineTimeReference, "drmOfflineTimeReference", 0, Integer.MAX_VALUE);
        validateInt(seekParameters, "seekParameters", 1, 4);
        validateInt(retryCodecDeviceOpenWaitTimeMs, "retryCodecDeviceOpenWaitTimeMs", 0, Integer.MAX_VALUE);
    }

    /**
     * A value passes if it lies in [min, max] or equals one of the special values; with no special
     * values, only the range counts.
     */
    private static void validateInt(int value, String name, int min, int max, int... special) {
        boolean inRange = value >= min && value <= max;
        boolean isSpecial = false;
        for (int s : special) {
            isSpecial |= s == value;
        }
        if (!inRange && !isSpecial) {
            throw new IllegalArgumentException(name + " " + value + " not in range " + min + "~" + max);
        }
    }

    private static void validateLong(long value, String name, long min, long max, long... special) {
        boolean inRange = value >= min && value <= max;
        boolean isSpecial = false;
        for (long s : special) {
            isSpecial |= s == value;
        }
        if (!inRange && !isSpecial) {
            throw new IllegalArgumentException(name + " " + value + " not in range " + min + "~" + max);
        }
    }

    public PlayerConfig() {
        resetDefaults();
    }

    /**
     * Returns a fresh, unfrozen instance on each call, so changes made by one caller do not reach
     * another.
     */
    public static PlayerConfig getDefault() {
        return new PlayerConfig();
    }

    /**
     * Sets the flag and returns this, so it can end the DEFAULT initializer.
     */
    private PlayerConfig freeze() {
        frozen = true;
        return this;
    }

    /**
     * Public so that an existing instance can be reset. It overwrites only the fields listed below
     * and leaves every other field unchanged.
     */
    public void resetDefaults() {
        startupBandwidth = -1;
        maxBandwidth = -1;
        minBandwidth = 0;
        playbackBufferDurationMs = 2500;
        rebufferDurationMs = 4000;
        maxBufferDurationMs = 60000;
        minBufferDurationMs = 30000;
        livePresentationDelayMs = -1;
        enableCache = true;
        enableAutoQuality = true;
        keyFrameOnlyModeSyncThresholdUs = 500000;
        keyFrameOnlyModeConsecutiveDrops = 30;
        networkMinRetryDurationMs = -1;
        networkMinRetryCount = -1;
        videoLaggingDelayUs = 500000;
        videoLaggingCount = 0;
        enableSubtitles = false;
        enableAudioFocus = false;
        enableSeekBuffer = false;
        enableKeyRotation = false;
        enableFrameSkip = false;
        enableDrmRetry = false;
        startupMuteDurationMs = 0;
        // Starts as C.TIME_UNSET, ExoPlayer's unset-time sentinel; applyValidation does not check
        // this field.
        lastResetTimeMs = C.TIME_UNSET;
        enableDrmOffline = false;
        drmOfflineTimeReference = 0;
        enableFrameDrop = false;
        seekParameters = 1;
        preferredLanguage = null;
        enableHdr = false;
        enableAudioOffload = false;
        enableVideoDecoderFallback = false;
        maxDroppedFrames = 10;
        enableMetadata = false;
        userAgentSuffix = "";
        enableLowLatency = false;
        enableRetry = false;
        enableCodecFallback = false;
        retryCodecDeviceOpenWaitTimeMs = 50;
    }
}
