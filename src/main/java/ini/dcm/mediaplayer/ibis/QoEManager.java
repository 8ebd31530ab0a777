/*
 * Collects playback quality-of-experience data for one player session and sends it as JSON events
 * through a plugin. Public calls such as start, stop, finish and scheduleIntervalUpdate only post
 * messages to a private HandlerThread, and MessageHandler runs them there one at a time: a start
 * report, periodic update reports every reportConfig.retryCount seconds, and, on stop, a final
 * update followed by an ended report. QoEData is the shared state: callers fill it through
 * QoEUtils (tracks, chunk loads, network state), and the report builders read it while holding its
 * lock. A QoeScore built from the start or license report is fed each update and computes the
 * score carried by the ended report. stop and finish block their caller for up to 300 ms while the
 * handler thread sends the last reports.
 */
package ini.dcm.mediaplayer.ibis;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.source.chunk.MediaChunk;
import com.google.android.exoplayer2.util.MimeTypes;

import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.qoe.QoeScore;
import ini.dcm.mediaplayer.ibis.qoe.Types;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Network changes arrive through NetworkTypeListener and are written straight into data;
 * everything that sends a report runs on the handler thread.
 */
public class QoEManager implements DeviceStatusMonitor.NetworkTypeListener {
    private final Context context;
    private final Plugin plugin;

    /**
     * May be null, in which case reportError drops errors instead of posting them to
     * errorListener.
     */
    private Handler callbackHandler;
    private final QoEErrorListener errorListener;
    final QoEData data;
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Created by sendStartReport and replaced by sendLicenseAcquiredReport; update and ended
     * reports use it, so a start report must be sent first.
     */
    private QoeScore session;
    private Plugin.Settings2 reportConfig;
    /**
     * Elapsed-realtime millis at which the next timed update is due; updateReportInterval works
     * back from it to find when the last update was sent.
     */
    private long nextReportTime;
    /**
     * started and ended make startSession and stopSession run at most once each; both are only
     * touched on the handler thread.
     */
    private boolean started;
    private boolean ended;
    private PlayerConfig playerConfig;
    private final String sessionId;
    private String authToken;

    /**
     * The HandlerThread is started before the handler is built on its looper, because a handler
     * needs a live looper. Each config-derived field is null when the plugin config does not allow
     * that key. No timer runs until start() posts MSG_START; the nextReportTime set here uses the
     * default Settings2 interval.
     */
    public QoEManager(final Context context, final Plugin plugin, String appName,
                      Handler callbackHandler, QoEErrorListener errorListener, PlayerConfig playerConfig) {
        this.context = context;
        this.reportConfig = new Plugin.Settings2();
        this.plugin = plugin;
        this.callbackHandler = callbackHandler;
        this.errorListener = errorListener;
        this.playerConfig = playerConfig;
        // A 32-character lowercase alphanumeric id. It is both the session id stored in QoEData
        // and the value sendReport copies into the request properties.
        this.sessionId = QoEUtils.generateRandomId(32);

        this.handlerThread = new HandlerThread("QoEManager");
        this.handlerThread.start();
        this.handler = new MessageHandler(this.handlerThread.getLooper(), this);

        this.data = new QoEData(this.sessionId);

        this.data.playerInfo = buildDeviceInfoLegacy(context, appName);

        final Plugin.Config config = plugin.getConfiguration();
        this.data.deviceId = QoEManager.getConfigString(config, "plugin.qoe.userInfo");
        this.data.deviceInfo.deviceModel = QoEManager.getConfigString(config, "plugin.qoe.app.name");
        this.data.deviceInfo.deviceOs = QoEManager.getConfigString(config, "plugin.qoe.app.version");
        this.data.streamType = QoEManager.getConfigString(config, "plugin.qoe.coefficient");

        // Stores the registered LTE cell id, or -1 when there is none or permission is refused.
        this.data.frameCount = QoEUtils.getCellId(context);

        this.nextReportTime = SystemClock.elapsedRealtime() + this.reportConfig.retryCount * 1000;
    }

    /**
     * Exposes the worker handler so outside code can post to the QoE thread. Messages are dropped
     * once release() has quit its looper.
     */
    public Handler getHandler() {
        return this.handler;
    }

    /**
     * Returns null when the plugin config does not allow the key. Otherwise it returns whatever
     * config.rewrite gives for that key.
     */
    private static String getConfigString(final Plugin.Config config, final String name) {
        return config.isAllowed(name) ? config.rewrite(name) : null;
    }

    /**
     * Writes name into sourceInfo.contentId and version into sourceInfo.contentType, then returns
     * this so calls can be chained.
     */
    public QoEManager setAppInfo(String name, String version) {
        QoEData.SourceInfo source = this.data.sourceInfo;
        source.contentId = name;
        source.contentType = version;
        return this;
    }

    /**
     * Used only on API 30 and above, since WindowManager.getCurrentWindowMetrics exists only
     * there. The device is "TV" when the UI mode is television, or, on API 31 and above, when any
     * display reports product info with a connection-to-sink type other than 0 or 1. Below API 31
     * the display loop breaks at once and only the UI mode counts.
     */
    private static QoEData.PlayerInfo buildDeviceInfo(Context context, String appName) {
        String os = "Android";
        String sdk = Build.VERSION.RELEASE;
        String name = android.os.Build.PRODUCT;
        String id = Settings.Secure.getString(context.getContentResolver(), "android_id");
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiModeType = uiModeManager.getCurrentModeType();
        context.getResources().getConfiguration();
        String device = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ? "TV" : "MOBILE";

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] display = displayManager.getDisplays();
        for (Display current : display) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                break;
            } else if (current.getDeviceProductInfo() == null || current.getDeviceProductInfo().getConnectionToSinkType() == 1 || current.getDeviceProductInfo().getConnectionToSinkType() == 0) {
                continue;
            } else {
                device = "TV";
                break;
            }
        }

        int screenWidth;
        int screenHeight;
        WindowManager wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        if (wm != null) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            int width = windowMetrics.getBounds().width();
            int height = windowMetrics.getBounds().height();
            // Width is always the longer side and height the shorter, whatever the orientation. A
            // portrait 1080x2340 window is reported as width 2340, height 1080.
            boolean isLandscape = width > height;
            screenHeight = isLandscape ? height : width;
            screenWidth = isLandscape ? width : height;
        } else {
            screenWidth = screenHeight = 0;
        }

        return new QoEData.PlayerInfo(os, sdk, appName, name, id, device, screenWidth, screenHeight);
    }

    /**
     * Delegates to buildDeviceInfo on API 30 and above. Below that, having more than one display
     * also counts as "TV", and the size comes from the default display's DisplayMetrics,
     * normalized to landscape as in buildDeviceInfo.
     */
    private static QoEData.PlayerInfo buildDeviceInfoLegacy(Context context, String appName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return buildDeviceInfo(context, appName);
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        int uiModeType = uiModeManager.getCurrentModeType();
        context.getResources().getConfiguration();
        String device = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ? "TV" : "MOBILE";

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] display = displayManager.getDisplays();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (Display current : display) {
                if (current.getDeviceProductInfo() == null || current.getDeviceProductInfo().getConnectionToSinkType() == 1 || current.getDeviceProductInfo().getConnectionToSinkType() == 0) {
                    continue;
                } else {
                    device = "TV";
                    break;
                }
            }
        } else {
            if (display.length > 1) {
                device = "TV";
            }
        }
        String os = "Android";
        String sdk = Build.VERSION.RELEASE;
        String name = android.os.Build.PRODUCT;
        String id = Settings.Secure.getString(context.getContentResolver(), "android_id");

        int screenWidth;
        int screenHeight;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            boolean isLandscape = width > height;
            screenHeight = isLandscape ? height : width;
            screenWidth = isLandscape ? width : height;
        } else {
            screenWidth = screenHeight = 0;
        }

        return new QoEData.PlayerInfo(os, sdk, appName, name, id, device, screenWidth, screenHeight);
    }

    /**
     * Returns a copy taken under the manager lock, so refreshSessionInfo can let the plugin change
     * the settings without touching the live config.
     */
    private Plugin.Settings2 getReportConfig() {
        synchronized (this) {
            return this.reportConfig.copy();
        }
    }

    /**
     * Only nextReportTime is moved to now plus the new interval. An MSG_TIMER already in the queue
     * keeps its original delay; updateReportInterval is the path that reschedules it.
     */
    public void setReportConfig(Plugin.Settings2 reportConfig) {
        synchronized (this) {
            this.reportConfig = reportConfig;
            this.nextReportTime = SystemClock.elapsedRealtime() + this.reportConfig.retryCount * 1000;
        }
    }

    /**
     * Must be set before any report goes out; until then sendReport raises an error for each
     * report and sends nothing.
     */
    public void setAuthToken(String token) {
        this.authToken = token;
    }

    /**
     * Builds a debug line like "[sessionId=abc],[authenticationToken=12345...]". Token values
     * longer than 5 characters are cut to their first 5 characters plus "...", so the whole token
     * never reaches the log.
     */
    private static void logProperties(Map<String, String> properties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String text = entry.getValue();
            if (entry.getKey().equals("authenticationToken")) {
                if (text instanceof String) {
                    String s = text;
                    if (s.length() > 5) {
                        text = s.substring(0, 5) + "...";
                    }
                }
            }
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append("[" + entry.getKey() + "=" + text + "]");
        }
        MediaLog.debug(TAG, "properties: " + sb.toString());
    }

    /**
     * Sends the serialized report with request properties taken from the report's sessionId and
     * the auth token. A missing token or a plugin send failure goes to plugin.onError and the
     * report is lost; nothing is retried.
     */
    private void sendReport(JSONObject message) {
        try {
            String data = message.toString();
            Map<String, String> properties = new HashMap<String, String>();

            String sessionId = QoEUtils.optString(message, "sessionId", null);
            if (sessionId != null) {
                properties.put("sessionId", sessionId);
            }

            String token = this.authToken;
            if (token != null) {
                properties.put("authenticationToken", token);
            } else {
                throw new Plugin.Exception("authentication token missing");
            }
            logProperties(properties);
            this.plugin.sendEvent(data, properties);
        } catch (Plugin.Exception e) {
            this.plugin.onError(e);
        }
    }

    /**
     * Receives errors on callbackHandler's thread, never on the QoE thread.
     */
    public interface QoEErrorListener {
        void onQoEError(Exception exception);
    }

    @Override
    public void onNetworkTypeChanged(int type) {
        NetworkType networkType = NetworkType.unknown;
        boolean networkAvailable = true;

        // 0 means no network; any code not listed keeps the network available with an unknown type
        switch (type) {
            case 0:
                networkAvailable = false;
                break;
            case 1:
                networkType = NetworkType.DataNetwork_2G;
                break;
            case 2:
                networkType = NetworkType.DataNetwork_3G;
                break;
            case 3:
                networkType = NetworkType.DataNetwork_LTE;
                break;
            case 4:
                networkType = NetworkType.WiFi;
                break;
            case 5:
                networkType = NetworkType.ethernet;
                break;
            default:
                break;
        }

        this.data.setNetworkAvailable(networkAvailable, networkType);
    }

    /**
     * Static class holding only a WeakReference, so queued messages do not keep the manager alive.
     * Once the manager is collected, each later message is ignored.
     */
    public static class MessageHandler extends Handler {
        WeakReference managerRef;

        public MessageHandler(Looper looper, QoEManager manager) {
            super(looper);
            this.managerRef = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message message) {
            QoEManager manager = (QoEManager) this.managerRef.get();
            if (manager == null) {
                return;
            }

            MediaLog.debug(TAG, "QOE message : type=" + message.what + " arg1=" + message.arg1);

            // MSG_END and MSG_LICENSE_ACQUIRED notify the manager's monitor after their reports
            // are sent, which wakes a caller blocked in stop() or finish().
            switch (message.what) {
                case MSG_START:
                    manager.startSession();
                    break;
                case MSG_TIMER:
                    manager.reportUpdate();
                    break;
                case MSG_END:
                    manager.stopSession();
                    synchronized (manager) {
                        manager.notify();
                    }
                    break;
                case MSG_LICENSE_ACQUIRED:
                    manager.notifyLicenseAcquired();
                    synchronized (manager) {
                        manager.notify();
                    }
                    break;
                case MSG_SET_REPORT_INTERVAL:
                    setReportIntervalFromMessage(manager, message.arg1);
                    break;
            }
        }
    }

    /**
     * Runs on the calling thread, but the listener call is posted to callbackHandler. Does nothing
     * when callbackHandler is null.
     */
    private void reportError(Exception e) {
        synchronized (this) {
            if (this.callbackHandler == null) {
                return;
            }
            MediaLog.error(TAG, "ERROR: ", e);
            this.callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    QoEManager.this.errorListener.onQoEError(e);
                }
            });
        }
    }

    /**
     * A non-positive interval falls back to MIN_REPORT_INTERVAL_SEC, so scheduleIntervalUpdate(0)
     * gives a 10-second interval. The change itself is applied later on the handler thread by
     * updateReportInterval.
     */
    public void scheduleIntervalUpdate(int interval) {
        // No manager lock here: refreshSessionInfo() holds it while the script thread, which
        // calls this, runs applySettings().
        if (interval <= 0) {
            interval = MIN_REPORT_INTERVAL_SEC;
        }
        handler.sendMessage(handler.obtainMessage(MSG_SET_REPORT_INTERVAL, interval, 0));
    }

    /**
     * Runs on the handler thread. It keeps the time of the last report and moves only the next
     * one. Example: old 30 s, last report at T, so nextReportTime is T+30000. With a new interval
     * of 10 s and now at T+5000, the next report is at T+10000, a 5000 ms delay. With now at
     * T+15000, T+10000 has passed and the interval shrank, so the old T+30000 is kept.
     */
    private void updateReportInterval(final int sec) {
        final long oldInterval;
        final long newInterval;

        MediaLog.debug(TAG, "updating QOE report interval=" + this.reportConfig.retryCount + "->" + sec);

        synchronized (this) {
            oldInterval = this.reportConfig.retryCount * 1000;
            this.reportConfig.retryCount = sec;
            newInterval = this.reportConfig.retryCount * 1000;
        }

        long prevTime = this.nextReportTime - oldInterval;
        long now = SystemClock.elapsedRealtime();
        long nextTime = prevTime + newInterval;
        // This only applies when the interval shrinks. When it grows, nextTime is prevTime plus
        // the new interval even if that is already past; Handler treats a negative delay as zero,
        // so the timer then fires at once.
        if (oldInterval >= newInterval && now >= nextTime) {
            nextTime = this.nextReportTime;
        }
        MediaLog.debug(TAG, String.format(Locale.US, "QoE interval update: interval=%d->%d, prev=%d now=%d, next=%d",
                oldInterval, newInterval, prevTime / 1000, now / 1000, nextTime / 1000));

        // Clears the pending timer first so that only one MSG_TIMER chain is ever queued.
        this.handler.removeMessages(MSG_TIMER);
        this.nextReportTime = nextTime;
        this.handler.sendEmptyMessageDelayed(MSG_TIMER, nextTime - now);
    }

    /**
     * Static bridge that lets the static MessageHandler call the private instance method.
     */
    private static void setReportIntervalFromMessage(QoEManager manager, int sec) {
        manager.updateReportInterval(sec);
    }

    /**
     * Returns the live shared object, not a copy. The report builders synchronize on it while
     * reading it.
     */
    public QoEData getData() {
        return this.data;
    }

    /**
     * Static helpers that turn player, platform and telephony state into QoEData values. They hold
     * no per-session state apart from the lazily built subtype table.
     */
    public abstract static class QoEUtils {
        private static Random random = new Random();
        /**
         * Maps TelephonyManager network subtypes to NetworkType. It is built on the first
         * networkTypeFromSubtype call and reused after that.
         */
        private static SparseArray subtypeNetworkTypes = null;

        public static Types.MediaType toMediaType(int type) {
            // track type codes: 0 default, 1 audio, 2 video, 3 text
            switch (type) {
                case 0:
                case 2:
                    return Types.MediaType.video;
                case 1:
                    return Types.MediaType.audio;
                case 3:
                    return Types.MediaType.text;
            }
            // Any other code, such as -1, maps to unknown.
            return Types.MediaType.unknown;
        }

        private static String getFormatId(Format format) {
            if (format == null) {
                return null;
            } else {
                return format.id;
            }
        }

        /**
         * Wall-clock seconds, truncated toward zero.
         */
        public static int currentTimeSeconds() {
            return (int) (System.currentTimeMillis() / 1000);
        }

        public static long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        /**
         * Replaces the tracks in data with one AdaptationSet per track group and one
         * Representation per format, indexed by position. A bitrate of -1 gives a null rep id. The
         * group's track type, language and id come from its first format; an empty group gets type
         * -1 and null id and language.
         */
        public static void sendTrackInfo(QoEManager manager, TrackGroupArray trackGroups) {
            QoEData.AdaptationSet [] adaptationSets = new QoEData.AdaptationSet[trackGroups.length];

            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                QoEData.Representation[] reps = new QoEData.Representation[trackGroup.length];

                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getFormat(j);

                    Integer repId = null;
                    if (format.bitrate != -1) {
                        repId = format.bitrate;
                    }
                    reps[j] = new QoEData.Representation(j, repId, format);
                }
                Format firstFormat = trackGroup.length > 0 ? trackGroup.getFormat(0) : null;

                int trackType = -1;
                String language = null;
                if (firstFormat != null) {
                    trackType = MimeTypes.getTrackType(firstFormat.sampleMimeType);
                    language = firstFormat.language;
                }
                String groupId = getFormatId(firstFormat);

                QoEData.AdaptationSet adaptationSet = new QoEData.AdaptationSet(
                        i, groupId, trackType,
                        language, reps);

                adaptationSets[i] = adaptationSet;
            }

            manager.getData().setTracks(new QoEData.TrackList(adaptationSets));
        }

        /**
         * The error code is 0 when error is null; otherwise it is the code ExceptionParser derives
         * from the exception. The transaction is then recorded through reportLoadEvent.
         */
        public static void reportLoadError(QoEManager qoeManager, Chunk loader, int mediaType, int repId, int bw, Exception error, long requestedTime, Format format) {
            int errorCode = 0;
            if (error != null) {
                errorCode = ExceptionParser.parse(error).errorCode;
            }
            reportLoadEvent(qoeManager, loader, mediaType, repId, bw, errorCode, requestedTime, format);
        }

        /**
         * Only MediaChunk loads are recorded; any other chunk, such as an init or index load, is
         * ignored. responseTime is wall-clock millis from requestedTime to now. Chunk times are
         * converted from microseconds to milliseconds: start 4,000,000 and end 6,000,000 give
         * start 4000 and duration 2000.
         */
        public static void reportLoadEvent(QoEManager manager, Chunk loader, int mediaType, int adSetId, int repId, int errorCode, long requestedTime, Format format) {
            if (manager == null) {
                return;
            }

            long now = QoEUtils.currentTimeMillis();
            long responseTime = now - requestedTime;

            if (loader instanceof MediaChunk) {
                MediaChunk chunk = (MediaChunk) loader;

                String rep = getFormatId(format);

                int bandwidth = format.bitrate;
                // -1 marks an unknown bitrate in the format, and it is reported as 0.
                if (bandwidth == -1) {
                    bandwidth = 0;
                }
                String url = chunk.dataSpec.uri.toString();
                QoEData.TransactionInfo transaction = new QoEData.TransactionInfo(
                        format, rep, mediaType, adSetId, repId, bandwidth, chunk.chunkIndex, url,
                        chunk.startTimeUs / 1000, (chunk.endTimeUs - chunk.startTimeUs) / 1000,
                        (int) (chunk.bytesLoaded()), responseTime, errorCode, requestedTime
                );
                manager.getData().addTransaction(transaction);
            }
        }

        public static int getCellId(final Context context) {
            return QoEUtils.getCellIdOrDefault(context, -1);
        }

        /**
         * Returns the cell identity of the first registered LTE cell. Unregistered LTE cells and
         * cells of any other technology are skipped. dflt is returned when there is no
         * TelephonyManager, no cell list, no match, or a SecurityException because the permission
         * is missing.
         */
        public static int getCellIdOrDefault(final Context context, int dflt) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return dflt;
            }

            try {
                List<CellInfo> list = manager.getAllCellInfo();
                if (list == null) {
                    return dflt;
                }

                for (CellInfo cellInfo : list) {
                    if (cellInfo instanceof CellInfoLte) {
                        CellInfoLte lteInfo = (CellInfoLte) cellInfo;
                        if (!lteInfo.isRegistered()) {
                            continue;
                        }

                        CellIdentityLte identity = lteInfo.getCellIdentity();
                        return identity.getCi();
                    }
                }
            } catch (SecurityException ex) {
                MediaLog.info(TAG, "no permission for the Telephony service");
            }
            return dflt;
        }

        /**
         * Cuts the app name to its first 7 characters, so "MyLongAppName" gives
         * "NeoPlayerForAndroid (MyLongA)".
         */
        public static String buildUserAgent(String appName) {
            String platform = "NeoPlayerForAndroid";
            String name = "undefined";
            if (appName.length() > 7) {
                name = appName.substring(0, 7);
            } else {
                name = appName;
            }
            return platform + " (" + name + ")";
        }

        /**
         * Accepts lengths 1 to 32 and throws IllegalArgumentException for anything else. Each
         * character is drawn from 36 lowercase letters and digits by a new java.util.Random, so
         * ids are not cryptographically random.
         */
        public static String generateRandomId(int length) {
            if (length > 32 || length <= 0) {
                throw new IllegalArgumentException("numberOfDigits " + length + " is too large for the value");
            }
            final String allowableCharacters = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random rand = new Random();
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(allowableCharacters.charAt(rand.nextInt(allowableCharacters.length())));
            }
            return sb.toString();
        }

        /**
         * On API 28 and above this uses the capabilities path. Below that, the deprecated
         * NetworkInfo decides: WiFi counts only when connected, mobile is refined by subtype, and
         * ethernet is taken as is. Any failure, including a missing ConnectivityManager, gives
         * unknown.
         */
        public static NetworkType getNetworkType(final Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return getNetworkTypeApi28(context);
            }

            NetworkType type = NetworkType.unknown;
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (manager == null) {
                    throw new Exception("failed to get ConnectivityManager");
                }
                NetworkInfo info = manager.getActiveNetworkInfo();

                if (info != null) {
                    int connectionType = info.getType();

                    if (connectionType == ConnectivityManager.TYPE_WIFI) {
                        if (info.isConnected()) {
                            type = NetworkType.WiFi;
                        }
                    } else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
                        type = networkTypeFromSubtype(info.getSubtype());
                    } else if (connectionType == ConnectivityManager.TYPE_ETHERNET) {
                        type = NetworkType.ethernet;
                    }
                    MediaLog.info(TAG, "networkType=" + type + " type=" + connectionType);
                }
            } catch (Exception e) {
                MediaLog.info(TAG, "no permission for the connectivity service");
            }
            return type;
        }

        /**
         * Checks transports in order WiFi, ethernet, then cellular, so a network reporting both
         * WiFi and cellular is counted as WiFi. Cellular is refined to 2G/3G/LTE/5G only when
         * READ_PHONE_STATE is granted; otherwise it stays unknown.
         */
        public static NetworkType getNetworkTypeApi28(final Context context) {
            NetworkType type = NetworkType.unknown;
            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    throw new Exception("fails to get ConnectivityManager");
                }

                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            type = NetworkType.WiFi;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            type = NetworkType.ethernet;
                        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            TelephonyManager telephonyManager =
                                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                            if (telephonyManager != null
                                    && (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE)
                                    == PackageManager.PERMISSION_GRANTED)) {
                                int subtype = telephonyManager.getDataNetworkType();
                                type = networkTypeFromSubtype(subtype);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                MediaLog.info(TAG, "no permission for the connectivity service");
            }
            return type;
        }

        /**
         * One-to-one translation to the public Types.NetworkType. The default branch also yields
         * unknown.
         */
        public static Types.NetworkType toApiNetworkType(NetworkType type) {
            switch (type) {
                case DataNetwork_2G:
                    return Types.NetworkType._2G;
                case DataNetwork_3G:
                    return Types.NetworkType._3G;
                case DataNetwork_LTE:
                    return Types.NetworkType.LTE;
                case DataNetwork_5G:
                    return Types.NetworkType._5G;
                case WiFi:
                    return Types.NetworkType.WiFi;
                case ethernet:
                    return Types.NetworkType.ethernet;
                case unknown:
                    return Types.NetworkType.unknown;
                default:
                    return Types.NetworkType.unknown;
            }
        }

        /**
         * A subtype missing from the table is first replaced by NETWORK_TYPE_UNKNOWN, so the
         * lookup never returns null. Example: LTE maps to DataNetwork_LTE, and an unlisted code
         * maps to unknown. NR is added only on API 29 and above.
         */
        private static NetworkType networkTypeFromSubtype(int subtype) {
            if (subtypeNetworkTypes == null) {
                subtypeNetworkTypes = new SparseArray();

                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, NetworkType.unknown);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_GPRS, NetworkType.DataNetwork_2G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_EDGE, NetworkType.DataNetwork_2G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_UMTS, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_CDMA, NetworkType.DataNetwork_2G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_0, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_A, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_1xRTT, NetworkType.DataNetwork_2G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_HSDPA, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_HSUPA, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_HSPA, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_EVDO_B, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_LTE, NetworkType.DataNetwork_LTE);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_EHRPD, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_HSPAP, NetworkType.DataNetwork_3G);

                int apiLevel = android.os.Build.VERSION.SDK_INT;
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_GSM, NetworkType.DataNetwork_2G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, NetworkType.DataNetwork_3G);
                subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_IWLAN, NetworkType.WiFi);
                // 19 is LTE carrier aggregation, which has no public constant
                subtypeNetworkTypes.put(19, NetworkType.DataNetwork_LTE);
                if (apiLevel >= android.os.Build.VERSION_CODES.Q)
                    subtypeNetworkTypes.put(TelephonyManager.NETWORK_TYPE_NR, NetworkType.DataNetwork_5G);
            }
            subtype = subtypeNetworkTypes.indexOfKey(subtype) >= 0 ? subtype : TelephonyManager.NETWORK_TYPE_UNKNOWN;
            return (NetworkType) subtypeNetworkTypes.get(subtype);
        }

        public static QoEData.NetworkState addCarrierInfo(Context context, QoEData.NetworkState info) {
            return buildCarrierInfo(context, info);
        }

        /**
         * getNetworkOperator returns the country code as its first three digits followed by the
         * carrier code. Each part is parsed as an integer to drop leading zeros, so "310026" gives
         * "310" and "26". Non-digit text would make parseInt throw out of this method. An empty
         * operator, or no TelephonyManager, returns info unchanged.
         */
        private static QoEData.NetworkState buildCarrierInfo(Context context, QoEData.NetworkState info) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager == null) {
                return info;
            }
            String carrierName = manager.getNetworkOperatorName();
            String countryCode = null;
            String carrierCode = manager.getNetworkOperator();
            if (!TextUtils.isEmpty(carrierCode)) {
                countryCode = Integer.toString(Integer.parseInt(carrierCode.substring(0, 3)));
                carrierCode = Integer.toString(Integer.parseInt(carrierCode.substring(3)));
                return new QoEData.ExtendedNetworkState(info.networkType, carrierName,
                        countryCode, carrierCode);
            }
            return info;
        }

        /**
         * JSONObject.getString throws when the key is absent, and that case returns defaultValue.
         */
        private static String getStringOrDefault(JSONObject obj, String name, String defaultValue) {
            try {
                return obj.getString(name);
            } catch (JSONException e) {}
            return defaultValue;
        }

        public static String optString(JSONObject obj, String name, String defaultValue) {
            return QoEUtils.getStringOrDefault(obj, name, defaultValue);
        }

    }

    /**
     * Runs once; later MSG_START messages do nothing. The start report creates session before any
     * update can use it, and the timer is restarted one interval from now.
     */
    private void startSession() {
        if (this.started) {
            return;
        }
        this.started =  true;

        sendStartReport();
        this.handler.removeMessages(MSG_TIMER);
        this.nextReportTime = SystemClock.elapsedRealtime() + this.reportConfig.retryCount * 1000;
        this.handler.sendEmptyMessageDelayed(MSG_TIMER, this.reportConfig.retryCount * 1000);
    }

    /**
     * Runs once. Every queued message is removed first, so no timed update can follow the ended
     * report. If the session never started, a start report is sent first so that session exists;
     * the order start, update, ended matters because the last two read session.
     */
    private void stopSession() {
        if (this.ended) {
            return;
        }
        this.ended = true;

        this.handler.removeCallbacksAndMessages(null);
        if (!this.started) {
            sendStartReport();
        }
        sendUpdateReport();
        sendEndedReport();
    }

    /**
     * Reached only through MSG_LICENSE_ACQUIRED, which finish() posts.
     */
    private void notifyLicenseAcquired() {
        sendLicenseAcquiredReport();
    }

    /**
     * Each timer tick sends one update and queues the next one a full interval later, so ticks
     * drift by however long the send took.
     */
    private void reportUpdate() {
        sendUpdateReport();
        this.nextReportTime = SystemClock.elapsedRealtime() + this.reportConfig.retryCount * 1000;
        this.handler.sendEmptyMessageDelayed(MSG_TIMER, this.reportConfig.retryCount * 1000);
    }

    /**
     * Builds the report and its score tracker while holding data's lock, so the report and the
     * tracker see the same snapshot. Build or send failures are only logged.
     */
    private void sendStartReport() {
        JSONObject report;

        try {
            synchronized (this.data) {
                report = QoEEventFactory.buildPlaybackStarted(this.data);
                this.session = new QoeScore(report, this.data.streamType);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE start message" + e);
        }
    }

    /**
     * Replaces session with a tracker seeded from the license report, so later updates and the
     * ended score are measured from this point.
     */
    private void sendLicenseAcquiredReport() {
        JSONObject report;
        try {
            synchronized (this.data) {
                report = QoEEventFactory.buildLicenseAcquired(this.data);
                this.session = new QoeScore(report, this.data.streamType);
                MediaLog.warn(TAG, "LicenseAcquiredEventLog" + report);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE start message" + e);
        }
    }

    /**
     * Update and ended reports need session; if it is null the resulting exception is only logged
     * and nothing is sent. OutOfMemoryError from scoring is logged too, and reportUpdate still
     * schedules the next tick.
     */
    private void sendUpdateReport() {
        JSONObject report;
        try {
            synchronized (this.data) {
                report = QoEEventFactory.buildPlaybackUpdated(this.data);
                this.session.processUpdate(report);
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE update message" + e);
        } catch (OutOfMemoryError e) {
            MediaLog.error(TAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackUpdated report.");
        }
    }

    /**
     * computeScore is called while data's lock is held, so the score and the final report use the
     * same data.
     */
    private void sendEndedReport() {
        JSONObject report;

        try {
            synchronized (this.data) {
                report = QoEEventFactory.buildPlaybackEnded(this.data, this.session.computeScore());
                sendReport(report);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "failed to generate QOE update message" + e);
        } catch (OutOfMemoryError e) {
            MediaLog.error(TAG, "OutOfMemory Error happened while calculating Qoe Score, stop sending PlaybackEnded report.");
        }
    }

    /**
     * The plugin may change a copy of the report settings. If it fails, the error goes to both
     * plugin.onError and errorListener, and the unchanged copy is stored back. The network state
     * is then probed outside the lock; an unknown type stores a null state.
     */
    public void refreshSessionInfo() {
        synchronized (this) {
            Plugin.Settings2 settings = getReportConfig();
            try {
                settings = this.plugin.applySettings(settings);
            } catch (Plugin.Exception e) {
                this.plugin.onError(e);
                reportError(e);
            }
            this.setReportConfig(settings);
        }

        QoEData.NetworkState state = null;
        NetworkType type = QoEUtils.getNetworkType(this.context);
        if (type != NetworkType.unknown) {
            state = new QoEData.NetworkState(type);
            state = QoEUtils.addCarrierInfo(this.context, state);
        }
        this.getData().setNetworkState(state);
    }

    /**
     * Must be called after stop(), since quitting the looper makes later messages, including
     * MSG_END, go unhandled.
     */
    public void release() {
        this.handler.removeCallbacksAndMessages(null);
        this.handlerThread.quit();
    }

    /**
     * Asynchronous: the start report is sent later on the handler thread.
     */
    public void start() {
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * The message is posted while holding the monitor, and the handler's notify needs the same
     * monitor. The notify therefore cannot run before wait() releases it, and the caller wakes
     * when the final reports are sent or after 300 ms, whichever comes first. An interrupt is
     * swallowed and the caller returns early.
     */
    public void stop() {
        synchronized (this) {
            handler.sendEmptyMessage(MSG_END);
            try {
                this.wait(300);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Sends the license-acquired report, not an end-of-session one, and waits for it in the same
     * way stop() does.
     */
    public void finish() {
        synchronized (this) {
            handler.sendEmptyMessage(MSG_LICENSE_ACQUIRED);
            try {
                this.wait(300);
            } catch (InterruptedException e) {
            }
        }
    }

    private static final String TAG = "QoEManager";
    private static final int MSG_START = 10;
    private static final int MSG_TIMER = 11;
    private static final int MSG_END = 12;
    private static final int MSG_LICENSE_ACQUIRED = 13;
    private static final int MSG_SET_REPORT_INTERVAL = 15;
    /**
     * Fallback interval in seconds that scheduleIntervalUpdate uses for zero or negative values.
     */
    private static final int MIN_REPORT_INTERVAL_SEC = 10;
    /**
     * Internal network classification; toApiNetworkType maps it to the public Types.NetworkType
     * used in reports.
     */
    public enum NetworkType {DataNetwork_2G, DataNetwork_3G, DataNetwork_LTE, DataNetwork_5G, WiFi, ethernet, unknown};
}
