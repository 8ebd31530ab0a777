/*
 * Implements an ExoPlayer DrmSession whose lifetime follows a reference count: the first acquire
 * starts a request thread, opens a MediaDrm session and begins loading keys, and the last release
 * tears all of it down. Blocking work runs on KeyRequestHandler, which executes provisioning, key
 * and key-parameter requests through IbisMediaDrmCallback and posts each outcome as a
 * request/response Pair to SessionEventHandler on the playback looper. That handler routes
 * outcomes to onProvisionResponse, onKeyResponse or onRestoreKeyResponse; the first two drop
 * replies whose request object no longer matches the stored provisionRequest or keyRequest. Keys
 * may come from an offline key set, from OfflineLicenseManager or from a license server, and the
 * state field moves among OPENING, OPENED, OPENED_WITH_KEYS, ERROR and RELEASED. Errors are
 * wrapped, reported to the session manager and posted to DrmEventListener through eventHandler.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.decoder.CryptoConfig;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.WidevineUtil;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.HexUtils;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.plugin.UserPluginException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import unnamed.ReferenceTimeMediaDrm;

/**
 * A reference counted {@link DrmSession} that performs provisioning, key requests and key
 * restoration on a dedicated request thread.
 */
public class IbisDrmSession implements DrmSession {


    /**
     * A listener of {@link IbisDrmSession} reference events.
     */
    public interface ReferenceListener {

        /** Called after a reference to the session was released. */
        void onReferenceReleased(IbisDrmSession drmSession, int newReferenceCount);

        /** Called after a reference to the session was acquired. */
        void onReferenceAcquired(IbisDrmSession drmSession, int newReferenceCount);
    }

    /** Thrown when an unexpected exception or error is thrown during provisioning or key requests. */
    public static final class UnexpectedDrmSessionException extends IOException {

        public UnexpectedDrmSessionException(@Nullable Throwable cause) {
            super(cause);
        }
    }

    /** Receives provisioning events of a session. */
    public interface SessionCallback {

    /**
     * Called by a session when the device has to be provisioned.
     *
     * @param session The session.
     */
    void onProvisioningNeeded(IbisDrmSession session);

    /**
     * Called by a session when it successfully performs a provisioning operation.
     */
    void onProvisioningDone();

    /**
     * Called by a session when it fails to perform a provisioning operation.
     *
     * @param e The error that occurred.
     */
    void onProvisioningFailed(Exception e);
}

    /**
     * Internal handler thread for posting to {@link #requestHandler}.
     */
    @Nullable private HandlerThread requestThread;
    /**
     * Handles all key and provisioning requests.
     */
    @Nullable private KeyRequestHandler requestHandler;


    /* package */ final UUID uuid;
    /* package */ final IbisMediaDrmCallback sessionManager;
    /* package */ final IbisDrmSession.SessionEventHandler responseHandler;

    /**
     * Null when the session was built from an offline key set id; otherwise an unmodifiable view
     * of the caller's list, handed to every getKeyRequest call.
     */
    public final List schemeDatas;

    /**
     * Receives onProvisioningNeeded from openSession and handleKeyResponseError, and the
     * provisioning outcome from onProvisionResponse; the session does not reopen itself after
     * provisioning.
     */
    private final SessionCallback callback;
    /**
     * Told after every acquire and every release with the new count, including the release that
     * brings it to zero.
     */
    private final ReferenceListener referenceListener;

    private final ExoMediaDrm mediaDrm;
    /**
     * One of the MODE_ constants; it selects the branch taken in loadOrRestoreKeys and decides in
     * onKeyResponse whether the reply releases a key set or loads keys.
     */
    private final int licenseType;
    /**
     * Returned unchanged by playClearSamplesWithoutKeys.
     */
    private final boolean secureRequired;
    /**
     * When true, loadOrRestoreKeys returns at once, so no restore or license request is ever
     * started by this session.
     */
    private final boolean keysPreloaded;

    /**
     * Null whenever an offline key set id was given; otherwise used for the PlayReady challenge,
     * offline restore and each key request sent by the request thread.
     */
    private final byte[] initData;
    /**
     * Set by the constructor, or replaced in onKeyResponse by a non-empty key set id after a
     * download or an offline playback renewal; in MODE_RELEASE it is the id being released.
     */
    @Nullable private byte[] offlineKeySetId;
    /**
     * Opened by openSession; closed and nulled on the last release or when a key reply reports
     * that the device is not provisioned.
     */
    @Nullable private byte[] sessionId;
    /**
     * Rebuilt by onRestoreKeyResponse from defaultHeaders plus the session manager's parameters,
     * and null when both are empty; sendLicenseChallenge adds its entries to the same map, so they
     * stay for later requests until the next rebuild.
     */
    @Nullable private HashMap requestHeaders;

    /**
     * One of the STATE_ constants; the reply handlers read it to drop events that arrive after
     * release, error or reprovisioning.
     */
    private int state;
    private int referenceCount;

    /**
     * Created lazily by getCryptoConfig once keys are loaded and dropped on the last release.
     */
    @Nullable private CryptoConfig mediaCrypto;
    /**
     * Last error recorded by dispatchSessionError; getError exposes it only while the state is
     * STATE_ERROR.
     */
    @Nullable private DrmSession.DrmSessionException sessionError;
    /**
     * Identity of the outstanding provisioning request; onProvisionResponse compares by reference,
     * so a reply for an older request is ignored.
     */
    @Nullable private ExoMediaDrm.ProvisionRequest provisionRequest;
    /**
     * Identity of the outstanding key request, compared by reference in onKeyResponse and cleared
     * once its reply is handled.
     */
    @Nullable private ExoMediaDrm.KeyRequest keyRequest;

    private final OfflineLicenseManager keyStore;
    private final HashMap defaultHeaders;
    /**
     * Grants one extra provisioning round in openSession to devices whose systemId property is
     * Integer.MAX_VALUE; it is cleared when that round is used.
     */
    private boolean provisionRetried;
    private static final String TAG = "IbisDrmSession";

    /**
     * Values accepted as licenseType.
     */
    private static final int MODE_PLAYBACK = 0;
    private static final int MODE_QUERY = 1;
    private static final int MODE_DOWNLOAD = 2;
    private static final int MODE_RELEASE = 3;

    /**
     * Key types passed to getKeyRequest; getKeyType may yield other integers taken from
     * configuration.
     */
    private static final int KEY_TYPE_STREAMING = 1;
    private static final int KEY_TYPE_OFFLINE = 2;
    private static final int KEY_TYPE_RELEASE = 3;

    /**
     * Walks the records that follow a 6-byte header, each made of a 2-byte little-endian type, a
     * 2-byte little-endian value length and the value, and returns the value of the first type-1
     * record decoded as UTF-16LE. For example the bytes 01 00 0A 00 at offset 6 give type 1 and
     * length 10, so the 10 bytes from offset 10 decode to five characters. Returns null for null
     * input, a length below 4 or an unsupported charset.
     */
    public String parsePlayReadyLaUrl(byte[] init) {
        // 引数のチェック
        if (init == null) {
            return null;
        }
        int recordsLeft = 0;
        int recordLength;
        long valuePos;
        // レコードは 6 バイトのヘッダの直後から始まる
        for (long pos = 6; pos <= init.length - 4; pos = valuePos + recordLength) {
            int rType = readShortLE(init, (int) pos);
            recordLength = readShortLE(init, (int) pos + 2);
            // A value length under 4 ends the parse with null instead of moving on.
            if (recordLength < 4) {
                MediaLog.error(TAG, "PlayReady record is too small");
                return null;
            }
            valuePos = pos + 4;

            // A type-1 record is used only when its value fits inside the buffer; otherwise the
            // walk continues from the end of that record.
            if (rType == 1 && recordLength + valuePos <= init.length) {
                try {
                    // UTF-16 文字列をデコード
                    return new String(init, (int) valuePos, recordLength, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
            if (--recordsLeft == 0) {
                MediaLog.info(TAG, "No more playready records");
                return null;
            }
        }

        return null;
    }

    /**
     * Low byte first: bytes 0x0A, 0x00 give 10 and 0x00, 0x01 give 256; offset + 1 must lie inside
     * the array.
     */
    private int readShortLE(byte[] init, int offset) {
        return (init[offset + 1] & 0xff) << 8 | (init[offset] & 0xff);
    }

    /**
     * Key type used by the license requests sent from restoreKeysFromStore; loadOrRestoreKeys sets
     * it to streaming or offline before queuing the parameter request.
     */
    private int keyRequestType = KEY_TYPE_STREAMING;
    /**
     * Set once a server reply carrying "106" and INVALID_LICENSE_CHALLENGE has been turned into a
     * NotProvisionedException, so a repeat of that reply is reported as an ordinary failure
     * instead of triggering another provisioning round.
     */
    private boolean keyRequestRetried;
    /**
     * Every listener callback is posted to eventHandler; if either is null no notifications are
     * sent.
     */
    private final DrmEventListener eventListener;
    private final Handler eventHandler;

    /**
     * Renders a session id for logs: printable bytes as text, anything else as lowercase hex
     * inside brackets.
     */
    private static String describeSessionId(@Nullable byte[] session) {
        if (session == null) {
            return "(null)";
        } else if (HexUtils.isPrintable(session)) {
            return HexUtils.toPrintable(session);
        } else {
            return "[" + HexUtils.toHexLower(session) + "]";
        }
    }

    /**
     * Shows a short hex prefix of the init data via toHexPrefix(init, 4) and, when the data parses
     * as a PSSH box, its system UUID in parentheses.
     */
    private static String describeInitData(UUID uuid, byte[] init) {
        if (init == null) {
            return "(null)";
        } else {
            UUID psshUuid = PsshAtomUtil.parseUuid(init);
            return null != psshUuid ? HexUtils.toHexPrefix(init, 4) + "(" + psshUuid + ")" : HexUtils.toHexPrefix(init, 4);
        }
    }

    /**
     * Only for PlayReady on devices matched by the AmazonQuirks check does this strip the PSSH box
     * down to its scheme-specific data; all other input is returned unchanged.
     */
    private static byte[] maybeWrapInitData(UUID uuid, byte[] init) {
        UUID playReadyUuid = C.PLAYREADY_UUID;
        if (uuid.equals(playReadyUuid) && com.google.android.exoplayer2.util.AmazonQuirks.isAnyFireTv()) {
            return PsshAtomUtil.parseSchemeSpecificData(init, playReadyUuid);
        }
        return init;
    }

    /**
     * Nothing is opened here; the request thread and the MediaDrm session are created by the first
     * acquire. Given an offline key set id, the init data and scheme data are dropped, so keys can
     * come only from that key set. responseHandler is bound to playbackLooper, so every reply is
     * processed there.
     */
    public IbisDrmSession(UUID uuid, ExoMediaDrm mediaDrm, IbisDrmSession.SessionCallback callback, IbisDrmSession.ReferenceListener referenceListener, List schemeDatas, byte[] init, int licenseType, boolean secureRequired, boolean keysPreloaded, byte[] offlineKeySetId, OfflineLicenseManager keyStore, HashMap defaultHeaders, IbisMediaDrmCallback sessionManager, Looper playbackLooper, Handler eventHandler, DrmEventListener eventListener) {
        if (licenseType == MODE_QUERY || licenseType == MODE_RELEASE) {
            com.google.android.exoplayer2.util.b.a(offlineKeySetId);
        }

        this.uuid = uuid;
        this.callback = callback;
        this.referenceListener = referenceListener;
        this.mediaDrm = mediaDrm;
        this.licenseType = licenseType;
        this.secureRequired = secureRequired;
        this.keysPreloaded = keysPreloaded;
        if (offlineKeySetId != null) {
            this.offlineKeySetId = offlineKeySetId;
            this.schemeDatas = null;
            this.initData = null;
        } else {
            this.initData = init;
            this.schemeDatas = Collections.unmodifiableList((List) com.google.android.exoplayer2.util.b.a(schemeDatas));
        }

        this.keyStore = keyStore;
        this.defaultHeaders = defaultHeaders;
        this.sessionManager = sessionManager;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;

        this.state = STATE_OPENING;
        this.responseHandler = new IbisDrmSession.SessionEventHandler(playbackLooper);
    }

    /**
     * Reads "drm.keytype" from AppConfig: a missing or empty value gives KEY_TYPE_STREAMING, a
     * non-numeric value is logged and also gives KEY_TYPE_STREAMING, and any integer is returned
     * as is, so "2" yields 2.
     */
    private int getKeyType() {
        int keyType = KEY_TYPE_STREAMING;
        try {
            String value = ini.dcm.mediaplayer.AppConfig.getInstance().getString("drm.keytype");
            if (TextUtils.isEmpty(value)) {
                return KEY_TYPE_STREAMING;
            }

            keyType = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            MediaLog.warn(TAG, "invalid DRM key type: " + e);
        }
        return keyType;
    }

    /**
     * Arrays.equals treats two nulls as equal, so a session without an id matches a null argument.
     */
    public boolean hasSessionId(byte[] sessionId) {
        return Arrays.equals(this.sessionId, sessionId);
    }

    /**
     * Opens without provisioning permission, so a further NotProvisionedException becomes a
     * session error unless provisionRetried grants one more round.
     */
    public void reopenSession() {
        if (openSession(false)) {
            loadOrRestoreKeys(true);
        }
    }

    /**
     * Event 2 reloads offline keys and event 3 expires them; both act only in MODE_PLAYBACK with
     * keys loaded, and other event types are ignored.
     */
    public void onSessionEvent(int eventType) {
        switch (eventType) {
            case 2:
                reloadOfflineKeys();
                break;
            case 3:
                expireKeys();
                break;
        }

    }

    @Override
    public boolean playClearSamplesWithoutKeys() {
        return secureRequired;
    }

    @Override
    public boolean requiresSecureDecoder(String mimeType) {
        return mediaDrm.requiresSecureDecoder((byte[]) com.google.android.exoplayer2.util.b.b(sessionId), mimeType);
    }

    @Override
    public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        com.google.android.exoplayer2.util.b.b(referenceCount >= 0);
        // Only the first reference builds the thread, handler and session; later acquires just
        // raise the count and notify the listener.
        if (++referenceCount == 1) {
            com.google.android.exoplayer2.util.b.b(state == STATE_OPENING);
            // A dedicated thread keeps the blocking network calls off the playback looper.
            requestThread = new HandlerThread("DrmRequestHandler");
            requestThread.start();
            requestHandler = new KeyRequestHandler(requestThread.getLooper());
            // When provisioning is needed openSession returns false, and key loading is skipped
            // here.
            if (openSession(true)) {
                loadOrRestoreKeys(true);
            }
        }

        referenceListener.onReferenceAcquired(this, referenceCount);
    }

    @Override
    public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        com.google.android.exoplayer2.util.b.b(referenceCount > 0);

        // The state becomes released before anything else, so any reply still in flight fails its
        // state check and is dropped.
        if (--referenceCount == 0) {
            // 保留中のメッセージを破棄してからリクエストスレッドを終了する
            state = STATE_RELEASED;
            Util.castNonNull(responseHandler).removeCallbacksAndMessages(null);
            // cancel sets its flag under the handler's lock, so a request already running on the
            // request thread cannot post its reply afterwards.
            Util.castNonNull(requestHandler).cancel();
            requestHandler = null;
            Util.castNonNull(requestThread).quit();
            requestThread = null;
            mediaCrypto = null;
            sessionError = null;
            keyRequest = null;
            provisionRequest = null;
            if (sessionId != null) {
                mediaDrm.closeSession(sessionId);
                sessionId = null;
            }
        }

        // Called on every release, including the one that reaches zero.
        referenceListener.onReferenceReleased(this, referenceCount);
    }

    @Override
    public final int getState() {
        return state;
    }

    @Override
    @Nullable
    public final DrmSession.DrmSessionException getError() {
        // sessionError can be set while keys stay loaded, but it is exposed only in STATE_ERROR.
        return state == STATE_ERROR ? sessionError : null;
    }

    @Override
    @Nullable
    public CryptoConfig getCryptoConfig() {
        // Returns null before keys are loaded. If creation fails, handleError records the error
        // but leaves the state at OPENED_WITH_KEYS, so null is returned and a later call tries
        // again.
        if (state == STATE_ERROR) {
            throw new IllegalStateException();
        }
        if (mediaCrypto == null && state == STATE_OPENED_WITH_KEYS) {
            try {
                mediaCrypto = mediaDrm.createCryptoConfig(sessionId);
            } catch (MediaCryptoException e) {
                MediaLog.info(TAG, e.toString());
                handleError(e);
            }
        }
        return mediaCrypto;
    }


    /**
     * Only Widevine sessions can expire by time; for other schemes this returns false.
     */
    public boolean isExpired() {
        return getRemainingLicenseSeconds() <= 0;
    }


    @Override
    @Nullable
    public Map<String, String> queryKeyStatus() {
        // Null before a session is opened and after the last release.
        return sessionId == null ? null : mediaDrm.queryKeyStatus(sessionId);
    }


    @Override
    public UUID getSchemeUuid() {
        return uuid;
    }

    @Override
    @Nullable
    public byte[] getOfflineLicenseKeySetId() {
        return offlineKeySetId;
    }

    /**
     * Builds a provisioning request and hands it to the request thread. If building or sending
     * fails, the error (converted with DrmMetrics on API 28 and later) is posted as a provisioning
     * reply paired with the stored provisionRequest, so onProvisionResponse accepts it and reports
     * the failure to the callback. Needs requestHandler, which exists only between the first
     * acquire and the last release.
     */
    public void requestProvisioning() {
        try {
            provisionRequest = mediaDrm.getProvisionRequest();
            Util.castNonNull(requestHandler).send(/* what= */ IbisDrmSession.KeyRequestHandler.MSG_PROVISION, provisionRequest, true);
        } catch (Exception e) {
            ini.dcm.mediaplayer.MediaLog.w(TAG, "provisioning error " + e);
            Exception error = Build.VERSION.SDK_INT >= 28 ? DrmMetrics.convertException(mediaDrm.getMetrics(), e) : e;
            responseHandler.obtainMessage(/* what= */ IbisDrmSession.SessionEventHandler.MSG_PROVISION_RESPONSE, Pair.create(provisionRequest, (Object) error)).sendToTarget();
        }
    }


    /**
     * The listener hears of the load start before the request is built, and of the request after.
     * keyRequest is stored so onKeyResponse can match the reply. For the PlayReady UUID, an
     * IllegalArgumentException falls back to a license challenge.
     */
    private void sendLicenseRequest(byte[] sessionId, int keyType, boolean allowRetry) {
        try {
            // Load start is announced before the request is built, so it is posted even when
            // building fails.
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeysLoadStarted(uuid);
                    }
                });
            }
            keyRequest = mediaDrm.getKeyRequest(sessionId, schemeDatas, keyType, requestHeaders);
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrmKeyRequest(keyRequest.getData());
                    }
                });
            }

            Util.castNonNull(requestHandler).send(IbisDrmSession.KeyRequestHandler.MSG_KEYS, keyRequest, allowRetry);
        } catch (IllegalArgumentException e) {
            if (uuid.equals(C.PLAYREADY_UUID)) {
                sendLicenseChallenge(false);
            } else {
                // On API 28 and later the error carries DrmMetrics data; earlier it is wrapped so
                // the failing step can be told apart.
                if (Build.VERSION.SDK_INT >= 28) {
                    handleRequestError(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
                } else {
                    handleRequestError(new DrmKeyRequestIllegalArgumentException(e));
                }
            }
        } catch (NotProvisionedException notProvisionedException) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(DrmMetrics.convertException(mediaDrm.getMetrics(), notProvisionedException));
            } else {
                handleRequestError(notProvisionedException);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
            } else {
                handleRequestError(new DrmKeyRequestException(e));
            }
        }
    }

    /**
     * Opens a session if none exists, unwraps the init data, and asks mediaDrm for a key request
     * with the PlayReady LA URL under "Header" and "Action" set to GenerateLicChallenge; the
     * resulting request is sent to the license server like any other key request.
     */
    private void sendLicenseChallenge(boolean allowRetry ) {
        try {
            if (sessionId == null) {
                sessionId = mediaDrm.openSession();
            }


            byte[] psshBytes = maybeWrapInitData(uuid, initData);

            // A second unwrap covers devices where maybeWrapInitData left the PSSH box intact, so
            // parsePlayReadyLaUrl receives the inner data either way.
            UUID psshUuid = PsshAtomUtil.parseUuid(psshBytes);
            if (null != psshUuid) {
                psshBytes = PsshAtomUtil.parseSchemeSpecificData(psshBytes, psshUuid);
            }

            int keyType = getKeyType();
            if (requestHeaders == null) {
                requestHeaders = new HashMap();
            }

            // The URL may be null, and HashMap then stores a null value under "Header".
            String laUrl = parsePlayReadyLaUrl(psshBytes);
            requestHeaders.put("Header", laUrl);
            requestHeaders.put("Action", "GenerateLicChallenge");
            // チャレンジ生成要求は keyRequest として保持しない
            ExoMediaDrm.KeyRequest challengeRequest = mediaDrm.getKeyRequest(sessionId, schemeDatas, keyType, requestHeaders);
            requestHandler.send(IbisDrmSession.KeyRequestHandler.MSG_KEYS, challengeRequest, allowRetry);
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleRequestError(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
            } else {
                handleRequestError(e);
            }
        }
    }


    /**
     * Runs on requestThread. Each message carries a KeyRequestMessage; the result or the caught
     * exception is paired with the request payload and forwarded to responseHandler under the same
     * what code.
     */
    public class KeyRequestHandler extends Handler {

        /**
         * These codes equal SessionEventHandler's codes because replies keep msg.what; changing
         * either side alone breaks the routing.
         */
        private static final int MSG_PROVISION = 0;
        private static final int MSG_RESTORE_KEYS = 1;
        private static final int MSG_KEYS = 2;

        private boolean cancelled;

        public KeyRequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Wraps the request with a new load task id and the current elapsed time before queuing
         * it.
         */
        public void send(int what, Object request, boolean allowRetry) {
            IbisDrmSession.KeyRequestMessage requestMessage = new IbisDrmSession.KeyRequestMessage(/* taskId= */ LoadEventInfo.getNewId(),
                    /* allowRetry= */ allowRetry, SystemClock.elapsedRealtime(), request);
            obtainMessage(what, requestMessage).sendToTarget();
        }

        public synchronized void cancel() {
            removeCallbacksAndMessages(null);
            cancelled = true;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages queued by postPreparation carry no object, so for MSG_RESTORE_KEYS
            // requestMessage is null and the reply pairs null with the response.
            IbisDrmSession.KeyRequestMessage requestMessage = (IbisDrmSession.KeyRequestMessage) msg.obj;
            Object response;
            try {
                switch (msg.what) {
                    case MSG_PROVISION: {
                        // Blocking network call to the session manager.
                        response = sessionManager.executeProvisionRequest(uuid, (ExoMediaDrm.ProvisionRequest) requestMessage.payload);
                        break;
                    }
                    case MSG_KEYS: {
                        // The reply is kept as a KeyResponseInfo even when it failed, so the error
                        // path can carry status, headers, body and URL; any failed reply that has
                        // a body and does not meet the condition below is passed on as a normal
                        // response.
                        LicenseHttpClient.Response request = sessionManager.executeKeyRequestForResponse(uuid, (ExoMediaDrm.KeyRequest) requestMessage.payload, getInitData(IbisDrmSession.this));
                        KeyResponseInfo keyResponseInfo = new KeyResponseInfo(request.statusCode, request.headers, request.body, request.url, false);
                        response = keyResponseInfo;


                        if (!request.isSuccessful()) {
                            if (request.body == null) {
                                throw new KeyResponseHttpException("HTTP error: " + request.statusCode, keyResponseInfo);
                            }

                            String keyResponseData = new String(request.body);
                            // 一度だけプロビジョニングからやり直す
                            if (request.statusCode == 401 && keyResponseData.contains("106") && keyResponseData.contains("INVALID_LICENSE_CHALLENGE")
                                    && !isKeyRequestRetried(IbisDrmSession.this)) {
                                // The flag is set before throwing, so only the first such reply
                                // leads to reprovisioning.
                                setKeyRequestRetried(IbisDrmSession.this, true);
                                // Caught by the generic handler below and delivered as the
                                // response; onKeyResponse then routes it to
                                // handleKeyResponseError, which starts provisioning.
                                throw new NotProvisionedException("HTTP error: " + request.statusCode + keyResponseData);
                            }
                        }


                        break;
                    }
                    case MSG_RESTORE_KEYS:
                        // Fetches parameters that onRestoreKeyResponse merges into the request
                        // headers.
                        response = sessionManager.getKeyRequestParameters(uuid);
                        break;
                    default:
                        throw new RuntimeException();
                }
            } catch (UserPluginException e) {
                response = e;
                MediaLog.debug(TAG, "user plugin exception in handling drm message (" + msg.what + "), " + response);
                // For key requests a plugin failure becomes a status-500 KeyResponseInfo with the
                // message as UTF-8 body and the request's license server URL, and the same
                // one-time reprovisioning rule as for HTTP replies applies.
                if (msg.what == MSG_KEYS) {
                    KeyResponseInfo keyResponseInfo = new KeyResponseInfo(500,
                            null, e.getMessage() != null ? e.getMessage().getBytes(Charset.forName("UTF-8")):null,
                            ((ExoMediaDrm.KeyRequest)(((KeyRequestMessage) msg.obj).payload)).getLicenseServerUrl(), false);
                    if (e.getMessage() != null && e.getMessage().contains("106") && e.getMessage().contains("INVALID_LICENSE_CHALLENGE")
                            && !isKeyRequestRetried(IbisDrmSession.this)) {
                        setKeyRequestRetried(IbisDrmSession.this, true);
                        response = new NotProvisionedException(e.getMessage());
                    } else {
                        response = new KeyResponseHttpException("HTTP error: " + e.getErrorCode(), keyResponseInfo);
                    }
                } else {
                    MediaLog.debug(TAG, "exception in handling drm message (" + msg.what + "), " + response);
                }
            } catch (Exception e) {
                // Any other failure becomes the response itself, for the playback thread to
                // report.
                response = e;
                MediaLog.error(TAG, "Key/provisioning request produced an unexpected exception. Not retrying.", e);
            }

            // Same lock as cancel, so once cancel returns no further reply reaches
            // responseHandler.
            synchronized (this) {
                if (!cancelled) {
                    responseHandler.obtainMessage(msg.what , Pair.create(requestMessage != null ? requestMessage.payload : null, response)).sendToTarget();
                }
            }
        }
    }

    /**
     * Raised through handleError by tryRestoreKeys when mediaDrm.restoreKeys fails; getThrowable
     * returns the original failure.
     */
    static public class RestoreKeyException extends Exception {
        private Exception e;

        public RestoreKeyException(Exception e) {
            super(e);
            this.e = e;
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Keeps the message and a NotProvisionedException built from it, returned by getThrowable.
     */
    static public class DrmNotProvisionedException extends MediaDrmException {
        private Exception e;

        public DrmNotProvisionedException(String message) {
            super(message);
            e = new NotProvisionedException(message);
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Used before API 28 when getKeyRequest rejects its arguments for a non-PlayReady scheme.
     */
    static public class DrmKeyRequestIllegalArgumentException extends IllegalArgumentException {
        private IllegalArgumentException e;

        public DrmKeyRequestIllegalArgumentException(IllegalArgumentException e) {
            super(e);
            this.e = e;
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Used before API 28 for other failures while building or sending a key request.
     */
    static public class DrmKeyRequestException extends Exception {
        private Exception e;

        public DrmKeyRequestException(Exception e) {
            super(e);
            this.e = e;
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Used when a key reply has no body.
     */
    static public class KeyResponseIOException extends IOException {
        private IOException e;

        public KeyResponseIOException(IOException e) {
            super(e);
            this.e = e;
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Reported for failed license HTTP requests with the status code and any redirect URL;
     * getThrowable returns an IOException with the same message and cause.
     */
    static public class KeyResponseHttpResponseException extends DocomoServerException {
        private Exception e;

        public KeyResponseHttpResponseException(String message, Throwable e, int responseCode, String redirectUrl) {
            super(message, e, responseCode, redirectUrl);
            this.e = new IOException(message, e);
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Carries the KeyResponseInfo from the request thread to handleKeyResponseError so the status,
     * headers and body survive.
     */
    static public class KeyResponseHttpException extends Exception  {
        final KeyResponseInfo keyResponseInfo;

        public KeyResponseHttpException(String message, KeyResponseInfo keyResponseInfo) {
            super(message);
            this.keyResponseInfo = keyResponseInfo;
        }
    }

    /**
     * Wraps key reply failures that are not HTTP errors.
     */
    static public class KeyResponseException extends Exception {
        public KeyResponseException(Exception e) {
            super(e);
        }
    }

    /** A request posted to the {@link KeyRequestHandler}. */
    public static final class KeyRequestMessage {
        /**
         * taskId comes from LoadEventInfo.getNewId for each send, and startTimeMs from
         * SystemClock.elapsedRealtime, which wall-clock changes do not affect.
         */
        public final long taskId;
        public final boolean allowRetry;
        public final long startTimeMs;
        public final Object payload;

        public KeyRequestMessage(long taskId, boolean allowRetry, long startTimeMs, Object payload) {
            this.taskId = taskId;
            this.allowRetry = allowRetry;
            this.startTimeMs = startTimeMs;
            this.payload = payload;
        }
    }

    /**
     * Runs on the playback looper; an exception thrown while handling a reply becomes a session
     * error through dispatchError.
     */
    public class SessionEventHandler extends Handler {
        public static final int MSG_PROVISION_RESPONSE = 0;
        public static final int MSG_RESTORE_KEYS = 1;
        public static final int MSG_KEYS_RESPONSE = 2;
        public SessionEventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Pair requestAndResponse = (Pair) msg.obj;
            Object request = requestAndResponse.first;
            Object response = requestAndResponse.second;
            try {
                switch (msg.what) {
                    case MSG_PROVISION_RESPONSE: {
                        onProvisionResponse(request, response);
                        break;
                    }
                    case MSG_RESTORE_KEYS: {
                        onRestoreKeyResponse(response);
                        break;
                    }
                    case MSG_KEYS_RESPONSE: {
                        onKeyResponse(request, response);
                        break;
                    }
                }
            } catch (Exception e) {
                dispatchError(IbisDrmSession.this, e);
            }
        }
    }

    /**
     * These static helpers read or set private fields, or call private handlers, of the given
     * session.
     */
    public static DrmEventListener getEventListener(IbisDrmSession ibisDrmSession) {
        return ibisDrmSession.eventListener;
    }

    public static ExoMediaDrm.KeyRequest getKeyRequest(IbisDrmSession ibisDrmSession) {
        return ibisDrmSession.keyRequest;
    }

    public static byte[] getInitData(IbisDrmSession ibisDrmSession) {
        return ibisDrmSession.initData;
    }

    /**
     * Returns the value that was just assigned.
     */
    public static boolean setKeyRequestRetried(IbisDrmSession ibisDrmSession, boolean keyRequestRetried) {
        return ibisDrmSession.keyRequestRetried = keyRequestRetried;
    }

    public static boolean isKeyRequestRetried(IbisDrmSession ibisDrmSession) {
        return ibisDrmSession.keyRequestRetried;
    }

    public static void dispatchError(IbisDrmSession ibisDrmSession, Exception e) {
        ibisDrmSession.handleError(e);
    }

    public static void dispatchKeyResponse(IbisDrmSession ibisDrmSession, Object request, Object response) {
        ibisDrmSession.onKeyResponse(request, response);
    }

    public static void dispatchProvisionResponse(IbisDrmSession ibisDrmSession, Object request, Object response) {
        ibisDrmSession.onProvisionResponse(request, response);
    }

    public static void dispatchRestoreKeyResponse(IbisDrmSession ibisDrmSession, Object response) {
        ibisDrmSession.onRestoreKeyResponse(response);
    }

    /**
     * Public entry for outside code to record an error the same way internal failures are
     * recorded.
     */
    public void reportError(Exception e) {
        handleError(e);
    }

    public UUID getUuid() {
        return uuid;
    }

    /** "use-reference-clock" as a NUL terminated provisioning response. */
    static final byte[] referenceClockKey = {
            (byte)0x75, // u
            (byte)0x73, // s
            (byte)0x65, // e
            (byte)0x2d, // -
            (byte)0x72, // r
            (byte)0x65, // e
            (byte)0x66, // f
            (byte)0x65, // e
            (byte)0x72, // r
            (byte)0x65, // e
            (byte)0x6e, // n
            (byte)0x63, // c
            (byte)0x65, // e
            (byte)0x2d, // -
            (byte)0x63, // c
            (byte)0x6c, // l
            (byte)0x6f, // o
            (byte)0x63, // c
            (byte)0x6b, // k
            (byte)0x00};

    /**
     * Second step of key loading: merges the fetched parameters into the request headers, then
     * restores or requests keys.
     */
    private void onRestoreKeyResponse(Object response) {
        if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
            // This event is stale.
            return;
        }

        if (response instanceof Exception) {
            handleError((Exception) response);
            return;
        }

        Map licenseDuration = (Map) response;
        // A fresh map each time, so entries a previous challenge added are dropped;
        // session-manager values override defaults with the same key because they are added last.
        requestHeaders = new HashMap();
        if (null != defaultHeaders) {
            requestHeaders.putAll(defaultHeaders);
        }
        if (null != licenseDuration) {
            requestHeaders.putAll(licenseDuration);
        }
        // An empty map becomes null.
        if (requestHeaders.isEmpty()) {
            requestHeaders = null;
        }

        restoreKeysFromStore();
    }

    private void loadOrRestoreKeys(boolean allowRetry) {
        if (keysPreloaded) {
            return;
        }

        byte[] sessionId = Util.castNonNull(this.sessionId);
        switch (licenseType) {
            case MODE_PLAYBACK:
            case MODE_QUERY:
                // Without an offline key set the session queues the parameter request;
                // restoreKeysFromStore then chooses between restore and a license request.
                if (offlineKeySetId == null) {
                    keyRequestType = KEY_TYPE_STREAMING;
                    postPreparation();
                } else {
                    // When keys are already loaded the restore is skipped and only the
                    // remaining-time check runs.
                    if (state == STATE_OPENED_WITH_KEYS || tryRestoreKeys()) {
                        long licenseDurationRemainingSec = getRemainingLicenseSeconds();
                        // With 45 seconds left, a playback session renews by requesting an offline
                        // license, while a query session reports keys restored; with 0 left, a
                        // query session fails with KeysExpiredException. Non-Widevine schemes
                        // report Long.MAX_VALUE, so they always count as restored.
                        if (licenseType == MODE_PLAYBACK && licenseDurationRemainingSec <= 60) {
                            MediaLog.info(TAG, "Offline license has expired or will expire soon. "
                                    + "Remaining seconds: " + licenseDurationRemainingSec);
                            keyRequestType = KEY_TYPE_OFFLINE;
                            postPreparation();
                        } else if (licenseDurationRemainingSec <= 0) {
                            handleError(new KeysExpiredException());
                        } else {
                            state = STATE_OPENED_WITH_KEYS;

                            if (eventHandler != null && eventListener != null) {
                                eventHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        eventListener.onDrmKeysRestored();
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Without a key set id, or when restoring it succeeds, an offline license is requested
            // at once; after a failed restore a second attempt is made and the request is sent
            // only if that succeeds.
            case MODE_DOWNLOAD:
                if (offlineKeySetId != null && !tryRestoreKeys()) {
                    if (tryRestoreKeys()) {
                        sendLicenseRequest(sessionId, KEY_TYPE_OFFLINE, allowRetry);
                    }
                } else {
                    sendLicenseRequest(sessionId, KEY_TYPE_OFFLINE, allowRetry);
                }
                break;
            // The restored key set id takes the place of the session id in the release request.
            case MODE_RELEASE:
                com.google.android.exoplayer2.util.b.a(offlineKeySetId);
                com.google.android.exoplayer2.util.b.a(this.sessionId);
                if (tryRestoreKeys()) {
                    sendLicenseRequest(offlineKeySetId, KEY_TYPE_RELEASE, allowRetry);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true at once when a session is already open, keeping the existing id. On
     * NotProvisionedException it asks the callback for provisioning when allowed, or when
     * provisionRetried grants one more round, and returns false.
     */
    private boolean openSession(boolean allowProvisioning) {
        if (isKeysLoaded()) {
            return true;
        }

        try {
            sessionId = mediaDrm.openSession();
            state = STATE_OPENED;
            com.google.android.exoplayer2.util.b.a(sessionId);
            return true;
        } catch (NotProvisionedException e) {
            // Provisioning was not allowed and no extra round is pending, so this becomes a
            // session error.
            if (!allowProvisioning && !provisionRetried) {
                if (Build.VERSION.SDK_INT >= 28) {
                    handleError(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
                } else {
                    handleError(new NotProvisionedException(e.getMessage()));
                }
            } else {
                if (provisionRetried) {
                    provisionRetried = false;
                } else {
                    // systemId が Integer.MAX_VALUE の端末では一度だけ再プロビジョニングを許可する
                    String value = mediaDrm.getPropertyString("systemId");
                    // Only a plain signed decimal string is parsed: "2147483647" sets
                    // provisionRetried, while "1234" or a non-numeric value leaves it false.
                    Pattern pattern = Pattern.compile("([+-]?\\d+)");
                    if (null != value && pattern.matcher(value).matches()) {
                        provisionRetried = (Integer.parseInt(value) == Integer.MAX_VALUE);
                    }
                }
                callback.onProvisioningNeeded(this);
            }
            return false;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                handleError(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
            } else {
                handleError(new NotProvisionedException(e.getMessage()));
            }
            return false;
        } catch (Throwable e) {
            handleError(new DrmOpenSessionException(e));
            return false;
        }
    }

    static public class DrmOpenSessionException extends Exception {
        private Exception e;

        public DrmOpenSessionException(Exception e) {
            super(e);
            this.e = e;
        }

        public DrmOpenSessionException(Throwable e) {
            super(e);
            this.e = new Exception(e);
        }

        public Exception getThrowable() {
            return e;
        }
    }

    /**
     * Gives onProvisioningFailed a distinct type for an IllegalStateException reply.
     */
    static public class DrmProvisionRequestIllegalStateException extends IllegalStateException {
        private IllegalStateException e;

        public DrmProvisionRequestIllegalStateException(IllegalStateException e) {
            super(e);
            this.e = e;
        }

        public Exception getThrowable() {
            return e;
        }
    }


    /**
     * These values match ExoPlayer's DrmSession.STATE_ constants, since getState returns them to
     * the player unchanged.
     */
    private static final int STATE_RELEASED = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_OPENING = 2;
    private static final int STATE_OPENED = 3;
    private static final int STATE_OPENED_WITH_KEYS = 4;



    /**
     * True once a session is open, whether or not keys are loaded.
     */
    private boolean isKeysLoaded() {
        return state == STATE_OPENED || state == STATE_OPENED_WITH_KEYS;
    }

    /**
     * Only the Widevine UUID has a time limit, taken as the smaller of the two values: (120, 90)
     * gives 90. Any other UUID yields Long.MAX_VALUE and so never expires by time.
     */
    private long getRemainingLicenseSeconds() {
        if (C.WIDEVINE_UUID.equals(uuid)) {
            Pair licenseDurationRemainingSec = (Pair) com.google.android.exoplayer2.util.b.a(WidevineUtil.getLicenseDurationRemainingSec(IbisDrmSession.this));

            return Math.min(((Long) licenseDurationRemainingSec.first).longValue(),
                    ((Long) licenseDurationRemainingSec.second).longValue());
        }

        return Long.MAX_VALUE;
    }

    /**
     * The state drops to OPENED first because dispatchSessionError leaves OPENED_WITH_KEYS alone;
     * this way the expiry ends in STATE_ERROR.
     */
    private void expireKeys() {
        if (licenseType == MODE_PLAYBACK && state == STATE_OPENED_WITH_KEYS) {
            state = STATE_OPENED;
            handleError(new KeysExpiredException());
        }
    }

    /**
     * Keys are loaded when this runs, so an offline key set only gets its remaining-time check
     * again, while a streaming session queues a new parameter request.
     */
    private void reloadOfflineKeys() {
        if (licenseType == MODE_PLAYBACK && state == STATE_OPENED_WITH_KEYS) {
            byte[] sessionId = Util.castNonNull(IbisDrmSession.this.sessionId);
            loadOrRestoreKeys(false);
        }
    }

    /**
     * Queues a payload-free MSG_RESTORE_KEYS; requestHandler exists only between the first acquire
     * and the last release.
     */
    private void postPreparation() {

        MediaLog.debug(TAG, "=== " + HexUtils.callerLocation() + " === postPreparation");
        requestHandler.obtainMessage(KeyRequestHandler.MSG_RESTORE_KEYS).sendToTarget();
    }

    /**
     * A checkOfflineSupport result of 0 requests a license straight away. Otherwise a restore is
     * tried. If it fails, a result of 1 falls back to a request and any other value fails with
     * ERROR_NO_KEY. After a successful restore, session manager failures are ignored.
     */
    private void restoreKeysFromStore() {
        int ret = keyStore.checkOfflineSupport(uuid, mediaDrm);
        if (ret == 0) {
            // ライセンス要求
            sendLicenseRequest(sessionId, keyRequestType, true);

        } else {
            // The restore uses the current session id and the original init data.
            if (!keyStore.restoreOfflineLicense(uuid, mediaDrm, sessionId, initData)) {
                if (ret == 1) {
                    // ライセンス要求
                    sendLicenseRequest(sessionId, keyRequestType, true);

                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        handleError(new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY,
                                "restoreKey fail"));
                    } else {
                        handleError(new MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY, "restoreKey fail"));
                    }
                }
            } else {
                // リストア成功
                state = STATE_OPENED_WITH_KEYS;
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysLoadStarted(uuid);
                        }
                    });
                    // Status 0 and a final flag of true mark this as a restore; network replies
                    // are built with false.
                    final KeyResponseInfo keyResponseInfo = new KeyResponseInfo(0, null, null, null,true);
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysLoaded(uuid, keyResponseInfo);
                        }
                    });
                }

                try {
                    sessionManager.onKeyResult(uuid, (Throwable) null);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * On failure the error has already gone through handleError, so callers only need to stop.
     */
    private boolean tryRestoreKeys() {
        try {
            mediaDrm.restoreKeys(sessionId, offlineKeySetId);
            return true;
        } catch (Exception e) {
            MediaLog.error(TAG, "Error while trying to restore keys.", e);
            handleError(new RestoreKeyException(e));
            return false;
        }
    }

    /**
     * Accepts a reply only while opening or open; any other reply is dropped.
     */
    private void onProvisionResponse(Object request, Object response) {
        // このレスポンスが期待されているものか確認する
        if (request != provisionRequest || (state != STATE_OPENING && !isKeysLoaded())) {
            return;
        }

        // Cleared so a duplicate reply for the same request is ignored.
        provisionRequest = null;
        if (response instanceof Exception) {
            // A PlayReady ReferenceTimeMediaDrm whose ReferenceTime property parses as a number
            // turns the failure into success by supplying referenceClockKey as the response.
            if (uuid.equals(C.PLAYREADY_UUID)) {
                ExoMediaDrm mediaDrm = this.mediaDrm;
                if (mediaDrm instanceof ReferenceTimeMediaDrm) {
                    long drmReferenceTime = -1;
                    try {
                        String timeStr = mediaDrm.getPropertyString("ReferenceTime");
                        drmReferenceTime = Long.parseLong(timeStr);
                    } catch (NullPointerException | NumberFormatException e) {
                        // ignore this error
                    }
                    if (drmReferenceTime != -1) {
                        // 基準時刻が使える場合は参照クロックの利用を応答として渡す
                        onProvisionResponse(provisionRequest, referenceClockKey);
                        return;
                    }
                }
            }
            if (response instanceof IllegalStateException) {
                DrmProvisionRequestIllegalStateException ise = new DrmProvisionRequestIllegalStateException((IllegalStateException) response);
                callback.onProvisioningFailed(ise);
            } else {
                callback.onProvisioningFailed((Exception) response);
            }
            return;
        }

        try {
            // After a successful provide only the callback is told; the session is not reopened
            // here.
            mediaDrm.provideProvisionResponse((byte[]) response);
        } catch (DeniedByServerException e) {
            if (Build.VERSION.SDK_INT >= 28) {
                callback.onProvisioningFailed(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
            } else {
                callback.onProvisioningFailed(e);
            }
            return;
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= 28) {
                callback.onProvisioningFailed(DrmMetrics.convertException(mediaDrm.getMetrics(), e));
            } else {
                callback.onProvisioningFailed(e);
            }
            return;
        }

        callback.onProvisioningDone();
    }

    private void onKeyResponse(Object request, Object response) {
        // isKeysLoaded also rejects replies that arrive after release, after an error or while
        // reprovisioning.
        if (request != keyRequest || !isKeysLoaded()) {
            // 古いイベントは無視する
            return;
        }

        // Cleared before handling, so a repeated reply is ignored.
        keyRequest = null;
        if (response instanceof Exception) {
            handleKeyResponseError((Exception) response, null);
            return;
        }

        KeyResponseInfo keyResponseInfo = null;
        try {
            keyResponseInfo = (KeyResponseInfo) response;
            byte[] responseData = keyResponseInfo.body;
            if (responseData == null) {
                handleError(new KeyResponseIOException(new IOException("License Download Fail")));
                return;
            }

            // A release reply is applied to the key set id and leaves the state unchanged.
            if (licenseType == MODE_RELEASE) {
                mediaDrm.provideKeyResponse((byte[]) Util.castNonNull(offlineKeySetId), responseData);
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.onDrmKeysRemoved();
                        }
                    });
                }
            } else {
                byte[] keySetId = mediaDrm.provideKeyResponse(sessionId, responseData);
                if (keySetId == null) {
                    handleError(new MediaDrmException("KeySetId get Fail"));
                    return;
                }

                // The new id is kept only for downloads or offline playback renewals, and only
                // when non-empty.
                if ((licenseType == MODE_DOWNLOAD
                        || (licenseType == MODE_PLAYBACK
                        && offlineKeySetId != null))
                        && keySetId.length != 0) {
                    offlineKeySetId = keySetId;
                }

                state = STATE_OPENED_WITH_KEYS;
                if (eventHandler != null && eventListener != null) {
                    final KeyResponseInfo keyResponse = keyResponseInfo;
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // bypass:の時はonDrmKeysLoadedを呼ばない
                            if ( keyResponse.licenseServerUrl != null && keyResponse.licenseServerUrl.startsWith("bypass:")) {
                                return;
                            }
                            eventListener.onDrmKeysLoaded(uuid, keyResponse);
                        }
                    });
                }

                sessionManager.onKeyResult(uuid, (Throwable) null);
            }
        } catch (Exception e) {
            // Failures while applying the reply go to handleKeyResponseError together with the
            // reply, so status and body reach the listener.
            if (Build.VERSION.SDK_INT >= 28) {
                handleKeyResponseError(DrmMetrics.convertException(mediaDrm.getMetrics(), e), keyResponseInfo);
            } else {
                handleKeyResponseError(e, keyResponseInfo);
            }
        }
    }

    /**
     * NotProvisionedException closes the session and returns to STATE_OPENING, which lets
     * onProvisionResponse accept the next provisioning reply. An HTTP failure becomes a
     * KeyResponseHttpResponseException with its status and any redirect URL; anything else becomes
     * a KeyResponseException.
     */
    private void handleKeyResponseError(Exception e, KeyResponseInfo keyResponseInfo) {
        if (e instanceof NotProvisionedException) {
            if (sessionId != null && mediaDrm != null) {
                mediaDrm.closeSession(sessionId);
            }
            sessionId = null;

            state = STATE_OPENING;
            callback.onProvisioningNeeded(this);
        } else {
            Exception ibisException;
            if (e instanceof KeyResponseHttpException) {
                keyResponseInfo = ((KeyResponseHttpException) e).keyResponseInfo;
                String redirectUrl = extractRedirectUrl(keyResponseInfo);
                ibisException = new KeyResponseHttpResponseException("Network Error", e, keyResponseInfo.statusCode, redirectUrl);
            } else {
                ibisException = new KeyResponseException(e);
            }
            dispatchSessionError(ibisException, keyResponseInfo, true);
        }
    }

    /**
     * Only a not-provisioned failure triggers reprovisioning; every other failure is reported as a
     * session error.
     */
    private void handleRequestError(Exception e) {
        if (e instanceof NotProvisionedException) {
            handleKeyResponseError(e, null);
        } else {
            handleError(e);
        }
    }

    /**
     * Plain errors carry no reply details and always allow a retry.
     */
    private void handleError(Exception e) {
        dispatchSessionError(e, null, true);
    }

    /**
     * Records the error with code 1000, notifies the session manager (its failures ignored), and
     * posts it to the listener. Once keys are loaded the state stays OPENED_WITH_KEYS, so getError() then
     * returns null and playback may continue.
     */
    private void dispatchSessionError(final Exception e, final KeyResponseInfo keyResponseInfo,
                                      final boolean allowRetry) {
        sessionError = new DrmSession.DrmSessionException(e, 1000);

        try {
            sessionManager.onKeyResult(uuid, e);
        } catch (Exception ex) {
            // ignore
        }
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDrmSessionManagerError(e, keyResponseInfo, allowRetry);
                }
            });
        }

        if (state != STATE_OPENED_WITH_KEYS) {
            state = STATE_ERROR;
        }
    }

    /**
     * A redirect is looked for only on status 500: first the first Location header value, then a
     * RedirectUrl entry parsed from an XML error body. Any parse failure is logged and gives null.
     */
    private String extractRedirectUrl(KeyResponseInfo keyResponseInfo) {
        if (keyResponseInfo.statusCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            return null;
        }

        String redirectUri = getHeaderValue(keyResponseInfo.headers, "Location", 0);
        if (null == redirectUri) {
            if (null != keyResponseInfo.body) {
                try {
                    HashMap response = DrmErrorXmlParser.parseBytes(keyResponseInfo.body);
                    if (null != response) {
                        MediaLog.info(TAG, "non-silent URL: " + redirectUri);
                        return (String) response.get("RedirectUrl");
                    }

                } catch (Exception e) {
                    MediaLog.debug(TAG, "no non-silent URL in the error response: " + e.toString());
                }
            }
        }

        return redirectUri;
    }

    /**
     * Lookup is by exact key: with Location mapped to ["a", "b"], index 0 gives "a" and index 2
     * gives null; missing headers or key give null.
     */
    private String getHeaderValue(Map headers, String key, int index) {
        List values = (headers != null) ? ((List)headers.get(key)) : null;
        if (null == values) {
            return null;
        }

        return (index < values.size()) ? (String)values.get(index) : null;
    }

    /**
     * Names PlayReady and Widevine by short tags and adds the reference count, session id and init
     * data summary for logs.
     */
    @Override
    public String toString() {
        UUID uuid = this.uuid;
        return "DrmSession(ibis " + (uuid == null ? "null"
                : uuid.equals(C.PLAYREADY_UUID) ? "pr"
                : this.uuid.equals(C.WIDEVINE_UUID) ? "wv" : this.uuid.toString()) + " ref=" + referenceCount
                + ", sid=" + describeSessionId(sessionId) + ", init=" + describeInitData(this.uuid, initData) + ")";
    }
}
