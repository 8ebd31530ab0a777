/*
 * Collects player settings as a string-keyed map of boxed Boolean, Integer or String values and
 * turns them into a PlayerConfig on demand. Callers fill the map with setBoolean, setInt and
 * setString. The typed getters check the stored class through checkValueType and throw
 * IllegalStateException on a missing, null or mismatched value, while getAsString never throws for
 * a key. getPlayerOptions builds a fresh PlayerConfig, resets it to defaults and copies each
 * recognised key into its matching field, converting two millisecond values to microseconds and
 * setting one ExoPlayer library flag by reflection. Keys without a case stay in the map but have
 * no effect on the result.
 */
package ini.dcm.mediaplayer;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

import ini.dcm.mediaplayer.ibis.PlayerConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * {@code PlayerConfiguration} 플레이어 설정 정보를 관리한다.
 */
public class PlayerConfiguration
{
    /**
     * Read with getBoolean by applyOptions and copied to enableAutoQuality, so it must be stored
     * with setBoolean.
     */
    public static final String KEY_ABR_ENABLED = "ABR_ENABLED";

    /**
     * player 네트워크 재시도 횟수 설정 key.
     */
    public static final String KEY_NETWORK_RETRY_COUNT = "NETWORK_RETRY_COUNT";

    /**
     * player 네트워크 재시도 duration 설정 key.
     */
    public static final String KEY_NETWORK_RETRY_DURATION = "NETWORK_RETRY_DURATION";
    /**
     * Integer copied unchanged into startupBandwidth.
     */
    public static final String KEY_STARTUP_BANDWIDTH = "STARTUP_BANDWIDTH";
    public static final String KEY_STARTUP_MUTE_DURATION = "STARTUP_MUTE_DURATION";
    public static final String KEY_USE_NON_SECURE_DECRYPTION = "USE_NON_SECURE_DECRYPTION";
    public static final String KEY_DRM_REALTIME_EXPIRATION = "DRM_REALTIME_EXPIRATION";

    /**
     * The bandwidth and buffer-duration keys below are integers copied as given, with no unit
     * change, unlike the key-frame threshold and video-lagging delay, which applyOptions
     * multiplies by 1000.
     */
    public static final String KEY_MAX_BANDWIDTH = "MAX_BANDWIDTH";
    public static final String KEY_MIN_BANDWIDTH = "MIN_BANDWIDTH";
    public static final String KEY_PLAYBACK_BUFFER_DURATION = "PLAYBACK_BUFFER_DURATION";
    public static final String KEY_REBUFFER_DURATION = "REBUFFER_DURATION";
    public static final String KEY_DRM_ORIGIN = "DRM_ORIGIN";
    public static final String KEY_MAX_BUFFER_DURATION = "MAX_BUFFER_DURATION";
    public static final String KEY_MIN_BUFFER_DURATION = "MIN_BUFFER_DURATION";
    /**
     * Boolean, copied to forceWidevineL3.
     */
    public static final String KEY_FORCE_WIDEVINE_L3 = "FORCE_WIDEVINE_L3";
    public static final String KEY_NON_IDR_FRAMES_ALLOWED = "NON_IDR_FRAMES_ALLOWED";
    /**
     * Integer in milliseconds, copied unchanged into livePresentationDelayMs.
     */
    public static final String KEY_LIVE_PRESENTATION_DELAY = "LIVE_PRESENTATION_DELAY";
    /**
     * Integer expected to be one of the SEEK_PARAMETERS_* constants below; applyOptions passes it
     * to seekParameters without checking the range.
     */
    public static final String KEY_SEEK_PARAMETERS = "SEEK_PARAMETERS";
    public static final String KEY_ENABLE_STOP_CODEC = "ENABLE_STOP_CODEC";
    public static final String KEY_RETRY_CODEC_DEVICE_OPEN_WAIT_TIME = "RETRY_CODEC_DEVICE_OPEN_WAIT_TIME";

    /**
     * Legacy configuration option. Ignored.
     */
    @Deprecated
    public static final String KEY_ENABLE_DVR_START_OVER = "ENABLE_DVR_START_OVER";

    /**
     * SEEK_PARAMETERS 설정시 seek key frame 기준.
     */
    public static final int SEEK_PARAMETERS_EXACT = 1;
    public static final int SEEK_PARAMETERS_CLOSEST_SYNC = 2;
    public static final int SEEK_PARAMETERS_PREVIOUS_SYNC = 3;
    public static final int SEEK_PARAMETERS_NEXT_SYNC = 4;

    public static final String KEY_EXCLUDE_EXCESSIVE_RESOLUTION = "EXCLUDE_EXCESSIVE_RESOLUTION";
    /**
     * Read with getString, so it must be stored with setString; a null stored there makes
     * getPlayerOptions throw IllegalStateException.
     */
    public static final String KEY_CHANGE_HOST_LIST = "CHANGE_HOST_LIST";
    /**
     * ExoPlayer 라이브러리의 assertion 사용 여부 설정 key.
     */
    public static final String KEY_ASSERTIONS_ENABLED = "ASSERTIONS_ENABLED";


    /**
     * Integer, copied to retryCreateAudiotrackDuration; its enabling flag below is a separate
     * boolean key.
     */
    public static final String KEY_RETRY_CREATE_AUDIOTRACK_DURATION = "RETRY_CREATE_AUDIOTRACK_DURATION";
    public static final String KEY_ENABLE_RETRY_CREATE_AUDIOTRACK = "ENABLE_RETRY_CREATE_AUDIOTRACK";

    /**
     * Both threaded-codec keys are booleans copied straight into the matching PlayerConfig fields.
     */
    public static final String KEY_ENABLE_THREADED_VIDEO_CODEC = "ENABLE_THREADED_VIDEO_CODEC";
    public static final String KEY_ENABLE_THREADED_AUDIO_CODEC = "ENABLE_THREADED_AUDIO_CODEC";
    public static final String KEY_DISABLE_5_1_CHANNEL = "DISABLE_5_1_CHANNEL";
    public static final String KEY_USE_SOFTWARE_PLAYREADY = "USE_SOFTWARE_PLAYREADY";

    /**
     * Integer copied unchanged to drmOfflineTimeReference.
     */
    public static final String KEY_DRM_OFFLINE_TIME_REFERENCE = "DRM_OFFLINE_TIME_REFERENCE";

    /**
     * Key Frame 만 랜더링하는 모드의 사용 여부
     */
    public static final String KEY_KEY_FRAME_ONLY_MODE_ENABLED = "KEY_FRAME_ONLY_MODE_ENABLED";

    /**
     * Key Frame 만 모드의 sync 기준 시간(ms)
     */
    public static final String KEY_KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD = "KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD";

    /**
     * Key Frame 만 모드 진입 기준 연속 frame 드랍 회수
     */
    public static final String KEY_KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS = "KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS";

    /**
     * DRM key rotation 사용 여부
     */
    public static final String KEY_USE_KEY_ROTATION = "USE_KEY_ROTATION";
    /**
     * Boolean, copied to enableRecoveringDeadAudio.
     */
    public static final String KEY_ENABLE_RECOVERING_DEAD_AUDIO = "ENABLE_RECOVERING_DEAD_AUDIO";

    /**
     * To handle video lagging
     */
    public static final String KEY_VIDEO_LAGGING_DELAY = "VIDEO_LAGGING_DELAY";
    /**
     * Integer count copied unchanged, while the delay key above is converted from milliseconds to
     * microseconds when it is non-negative.
     */
    public static final String KEY_VIDEO_LAGGING_COUNT = "VIDEO_LAGGING_COUNT";

    /**
     * QoE 계산식에 사용할 화질 보정 계수
     */
    public static final String KEY_QOE_COEFFICIENT = "KEY_QOE_COEFFICIENT";

    /**
     * Raw map from key to a boxed Boolean, a boxed Integer or a String; setString can also store
     * null, which keeps the key present.
     */
    private final Map values;

    /**
     * Starts with an empty map; with nothing set, getPlayerOptions returns a PlayerConfig exactly
     * as resetDefaults left it.
     */
    public PlayerConfiguration()
    {
        MediaPlayerInit.ensureInitialized();

        MediaLog.logEnter("");

        values = new HashMap();

        MediaLog.logExit("<void>");
    }

    /**
     * 지정한 key에 대한 설정 정보가 존재하는지를 반환한다.
     *
     * @param key 설정 정보 key
     * @return 해당 key에 대한 설정 정보 존재 여부
     */
    public boolean contains(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        // True also for a key stored as null through setString, so a true result does not
        // guarantee that getString will succeed.
        boolean contains = values.containsKey(key);

        MediaLog.logExit(String.format(Locale.US, "%s", contains));
        return contains;
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@link String} 타입으로 반환한다.
     *
     * @param key 설정 정보 key
     * @return 현재 설정된 값
     */
    public String getAsString(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        String asString = null;

        // A missing key and a key holding null both yield "(null)", so use contains to tell them
        // apart; an Integer 5 yields "5" and a byte array such as {1, 2} yields "[1, 2]".
        Object value = values.get(key);
        if (value == null) {
            asString = "(null)";
        }
        else if (value instanceof String) {
            asString = (String)value;
        }
        else if (value instanceof byte[]) {
            asString = Arrays.toString( (byte[] )value );
        }
        else {
            asString = value.toString();
        }

        MediaLog.logExit(String.format(Locale.US, "%s", asString));
        return asString;
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@code boolean} 타입으로 반환한다.
     *
     * @param key 설정 정보 key
     * @return 현재 설정된 값
     * @throws IllegalStateException 지정한 key에 대한 설정 정보가 없거나 타입이 {@code boolean} 타입과 매칭되지 않는 경우
     */
    public boolean getBoolean(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        Object value = values.get(key);
        // Throws IllegalStateException before the cast if the key is missing, null or holds a
        // non-Boolean, so the unboxing below cannot fail.
        checkValueType(key, TYPE_BOOLEAN, value);

        boolean asBoolean = (Boolean)value;

        MediaLog.logExit(String.format(Locale.US, "%s", asBoolean));
        return asBoolean;
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@code int} 타입으로 반환한다.
     *
     * @param key 설정 정보 key
     * @return 현재 설정된 값
     * @throws IllegalStateException 지정한 key에 대한 설정 정보가 없거나 타입이 {@code int} 타입과 매칭되지 않는 경우
     */
    public int getInt(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        Object value = values.get(key);
        // Same check for Integer; a value stored with setBoolean under this key throws here rather
        // than being converted.
        checkValueType(key, TYPE_INT, value);

        int asInt = (Integer)value;

        MediaLog.logExit(String.format(Locale.US, "%s", asInt));
        return asInt;
    }

    /**
     * 내부적으로 관리되고 있는 모든 설정 정보 key들을 {@link Set}형태로 반환한다.
     * <p>
     * note: 이렇게 반환된 {@link Set}을 통해 key에 대한 value 값을 변경하는 경우는
     * 지원하지 않으므로 {@code set*()} 메소드들을 사용하여 변경하도록 한다.
     *
     * @return 모든 설정 정보 key {@link Set}
     */
    public Set<String> keySet()
    {
        MediaLog.logEnter("");

        // The map's own key view, not a copy: later set or remove calls show up in it, and adding
        // or removing keys while iterating it throws ConcurrentModificationException.
        Set<String> keySet = values.keySet();

        MediaLog.logExit(String.format(Locale.US, "%s", keySet));
        return keySet;
    }

    /**
     * 지정한 key에 대한 설정 정보를 삭제한다.
     *
     * @param key 설정 정보 key
     */
    public void remove(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        // Removing an absent key does nothing; afterwards getPlayerOptions falls back to the
        // PlayerConfig default for that field.
        values.remove(key);

        MediaLog.logExit("<void>");
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@code boolean} 타입으로 변경한다.
     *
     * @param key 설정 정보 key
     * @param value 변경할 설정 값
     */
    public void setBoolean(String key, boolean value)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s, value: %s", key, value));

        // Replaces any earlier value for the key whatever its type, so the last setter used
        // decides which typed getter will succeed.
        values.put(key, value);

        MediaLog.logExit("<void>");
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@code int} 타입으로 변경한다.
     *
     * @param key 설정 정보 key
     * @param value 변경할 설정 값
     */
    public void setInt(String key, int value)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s, value: %s", key, value));

        // Stored as a boxed Integer, the only type getInt accepts.
        values.put(key, value);

        MediaLog.logExit("<void>");
    }

    /**
     * 지정한 key에 대한 설정 정보 값을 {@link String} 타입으로 변경한다.
     *
     * @param key 설정 정보 key
     * @param value 변경할 설정 값
     */
    public void setString(String key, String value)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s, value: %s", key, value));

        // A null value is stored as-is; getAsString then returns "(null)" and getString throws
        // IllegalStateException.
        values.put(key, value);

        MediaLog.logExit("<void>");
    }

    /**
     * Fills the given PlayerConfig from every stored key and returns that same object;
     * getPlayerOptions always passes a new instance.
     */
    private PlayerConfig applyOptions(PlayerConfig config)
    {
        // Reset first so that any field whose key is absent holds its default instead of an
        // earlier value.
        config.resetDefaults();

        // HashMap iteration order is unspecified, so keys are applied in no fixed order relative
        // to the order in which they were set.
        for (String key : keySet()) {
            try {
                switch (key) {
                    case KEY_STARTUP_BANDWIDTH:
                        // A value of the wrong type makes the getter throw IllegalStateException,
                        // which propagates out of getPlayerOptions.
                        config.startupBandwidth = getInt(key);
                        break;

                    case KEY_MAX_BANDWIDTH:
                        config.maxBandwidth = getInt(key);
                        break;

                    case KEY_MIN_BANDWIDTH:
                        config.minBandwidth = getInt(key);
                        break;

                    case KEY_PLAYBACK_BUFFER_DURATION:
                        config.playbackBufferDurationMs = getInt(key);
                        break;

                    case KEY_REBUFFER_DURATION:
                        config.rebufferDurationMs = getInt(key);
                        break;

                    case KEY_MAX_BUFFER_DURATION:
                        config.maxBufferDurationMs = getInt(key);
                        break;

                    case KEY_MIN_BUFFER_DURATION:
                        config.minBufferDurationMs = getInt(key);
                        break;

                    case KEY_LIVE_PRESENTATION_DELAY:
                        config.livePresentationDelayMs = getInt(key);
                        break;

                    case KEY_ABR_ENABLED:
                        config.enableAutoQuality = getBoolean(key);
                        break;

                    case KEY_NETWORK_RETRY_COUNT:
                        config.networkMinRetryCount = getInt(key);
                        break;

                    case KEY_NETWORK_RETRY_DURATION:
                        config.networkMinRetryDurationMs = getInt(key);
                        break;

                    case KEY_KEY_FRAME_ONLY_MODE_ENABLED:
                        config.keyFrameOnlyModeEnabled = getBoolean(key);
                        break;

                    case KEY_KEY_FRAME_ONLY_MODE_SYNC_THRESHOLD:
                        // Stored in milliseconds and converted to microseconds, so a setting of 40
                        // becomes 40000.
                        config.keyFrameOnlyModeSyncThresholdUs = getInt(key) * 1000;
                        break;

                    case KEY_KEY_FRAME_ONLY_MODE_CONSECUTIVE_DROPS:
                        config.keyFrameOnlyModeConsecutiveDrops = getInt(key);
                        break;

                    case KEY_VIDEO_LAGGING_DELAY:
                        int videoLaggingDelayMs = getInt(key);
                        // Non-negative delays are converted from milliseconds to microseconds, 50
                        // becoming 50000, while a negative setting such as -1 is passed through
                        // unchanged rather than scaled.
                        config.videoLaggingDelayUs = videoLaggingDelayMs >= 0 ? videoLaggingDelayMs * 1000 : videoLaggingDelayMs;
                        break;

                    case KEY_VIDEO_LAGGING_COUNT:
                        config.videoLaggingCount = getInt(key);
                        break;

                    case KEY_NON_IDR_FRAMES_ALLOWED:
                        config.nonIdrFramesAllowed = getBoolean(key);
                        break;

                    case KEY_ENABLE_THREADED_VIDEO_CODEC:
                        config.enableThreadedVideoCodec = getBoolean(key);
                        break;

                    case KEY_ENABLE_THREADED_AUDIO_CODEC:
                        config.enableThreadedAudioCodec = getBoolean(key);
                        break;

                    case KEY_ENABLE_RECOVERING_DEAD_AUDIO:
                        config.enableRecoveringDeadAudio = getBoolean(key);
                        break;

                    case KEY_USE_KEY_ROTATION:
                        config.enableKeyRotation = getBoolean(key);
                        break;

                    case KEY_STARTUP_MUTE_DURATION:
                        config.startupMuteDurationMs = getInt(key);
                        break;

                    case KEY_USE_SOFTWARE_PLAYREADY:
                        config.useSoftwarePlayready = getBoolean(key);
                        break;

                    case KEY_DRM_OFFLINE_TIME_REFERENCE:
                        config.drmOfflineTimeReference = getInt(key);
                        break;

                    case KEY_DRM_REALTIME_EXPIRATION:
                        config.drmRealtimeExpiration = getBoolean(key);
                        break;

                    case KEY_SEEK_PARAMETERS:
                        config.seekParameters = getInt(key);
                        break;

                    case KEY_CHANGE_HOST_LIST:
                        config.changeHostList = getString(key);
                        break;

                    case KEY_EXCLUDE_EXCESSIVE_RESOLUTION:
                        config.excludeExcessiveResolution = getBoolean(key);
                        break;

                    // Matched by its literal string, as no public key constant names it; the value
                    // must be a Boolean.
                    case "CHECK_STATUS":
                        config.checkStatus = getBoolean(key);
                        break;

                    case KEY_ENABLE_RETRY_CREATE_AUDIOTRACK:
                        config.enableRetryCreateAudiotrack = getBoolean(key);
                        break;

                    case KEY_RETRY_CREATE_AUDIOTRACK_DURATION:
                        config.retryCreateAudiotrackDuration = getInt(key);
                        break;

                    case KEY_DISABLE_5_1_CHANNEL:
                        config.disable51Channel = getBoolean(key);
                        break;

                    case KEY_QOE_COEFFICIENT:
                        config.qoeCoefficient = getString(key);
                        break;

                    case KEY_ASSERTIONS_ENABLED:
                        // the library flag is set through reflection
                        try {
                            // The static field is written by reflection on the class, so the
                            // change applies process-wide and happens when getPlayerOptions runs,
                            // not when the key is set.
                            ExoPlayerLibraryInfo.class.getDeclaredField("ASSERTIONS_ENABLED").set(null, getBoolean(key));
                            MediaLog.d("PlayerConfiguration", "ExoPlayerLibraryInfo.ASSERTIONS_ENABLED = " + ExoPlayerLibraryInfo.ASSERTIONS_ENABLED);
                        } catch (Exception e) {
                            // Any failure, including a non-Boolean value making getBoolean throw,
                            // is logged and swallowed so that the remaining keys are still
                            // applied.
                            MediaLog.d("PlayerConfiguration", "set AssertionsEnabled failed");
                            e.printStackTrace();
                        }

                        break;

                    case KEY_USE_NON_SECURE_DECRYPTION:
                        config.useNonSecureDecryption = getBoolean(key);
                        break;

                    case KEY_FORCE_WIDEVINE_L3:
                        config.forceWidevineL3 = getBoolean(key);
                        break;

                    case KEY_ENABLE_STOP_CODEC:
                        config.enableStopCodec = getBoolean(key);
                        break;

                    case KEY_RETRY_CODEC_DEVICE_OPEN_WAIT_TIME:
                        config.retryCodecDeviceOpenWaitTimeMs = getInt(key);
                        break;

                    // Unrecognised keys, including any caller-made string, stay in the map and
                    // leave the PlayerConfig untouched.
                    default:
                        break;
                }
            } catch (ClassCastException e) {
                // Rewraps a ClassCastException as an IllegalArgumentException naming the key that
                // was being applied.
                throw new IllegalArgumentException("invalid class type for " + key, e);
            }

            config.applyValidation();
        }

        return config;
    }

    @NonNull
    public PlayerConfig getPlayerOptions()
    {
        MediaLog.logEnter("");

        // Builds a new PlayerConfig on every call, so changing this configuration afterwards does
        // not alter options already returned.
        PlayerConfig playerOptions = applyOptions(new PlayerConfig());

        MediaLog.logExit(String.format(Locale.US, "%s", playerOptions));
        return playerOptions;
    }

    public String getString(String key)
    {
        MediaLog.logEnter(String.format(Locale.US, "key: %s", key));

        Object value = values.get(key);
        // Unlike getAsString, a missing key, a null value or a non-String value throws
        // IllegalStateException here.
        checkValueType(key, TYPE_STRING, value);

        String asString = (String)value;

        MediaLog.logExit(String.format(Locale.US, "%s", asString));
        return asString;
    }

    /**
     * Expected-type codes passed to checkValueType; each one selects a single instanceof test
     * there.
     */
    private static final int TYPE_BOOLEAN = 1;
    private static final int TYPE_BYTE = 2;
    private static final int TYPE_CHAR = 3;
    private static final int TYPE_SHORT = 4;
    private static final int TYPE_INT = 5;
    private static final int TYPE_LONG = 6;
    private static final int TYPE_DOUBLE = 7;
    private static final int TYPE_STRING = 8;
    private static final int TYPE_BYTE_ARRAY = 9;

    /**
     * Returns normally only when value is non-null and an instance of the class chosen by
     * expectType; for example, a key set with setInt(key, 5) and read with getBoolean fails the
     * Boolean test and throws "is not match".
     */
    private void checkValueType(String key, int expectType, Object value)
    {
        if (value == null) {
            throw new IllegalStateException("value for key " + key + " is null");
        }

        switch (expectType) {
            case TYPE_BOOLEAN:
                if (value instanceof Boolean) return;
                break;

            case TYPE_BYTE:
                if (value instanceof Byte) return;
                break;

            case TYPE_CHAR:
                if (value instanceof Character) return;
                break;

            case TYPE_SHORT:
                if (value instanceof Short) return;
                break;

            case TYPE_INT:
                if (value instanceof Integer) return;
                break;

            case TYPE_LONG:
                if (value instanceof Long) return;
                break;

            case TYPE_DOUBLE:
                if (value instanceof Double) return;
                break;

            case TYPE_STRING:
                if (value instanceof String) return;
                break;

            case TYPE_BYTE_ARRAY:
                if (value instanceof byte[]) return;
                break;

            default:
                // An expectType outside 1 to 9 throws IllegalArgumentException instead.
                throw new IllegalArgumentException("invalid type for " + key + " " + value.getClass());
        }

        // Reached when the case's instanceof test failed and its break fell out of the switch.
        throw new IllegalStateException("value for key " + key + " is not match");
    }
}
