/*
 * Fetches and stores DRM licenses for one content URL on a separate thread, before the content is
 * handed to a player. run() reads the PSSH entries for the chosen scheme from the content
 * metadata. openSession2 then prepares an ExoMediaDrm, opens a session and calls requestKey. The
 * HTTP work for provisioning, key requests and the PlayReady challenge step runs on a
 * HandlerThread through RequestHandler messages. Successful entries advance psshIndex until the
 * list is used up, and only then is code 0 reported. Either outcome restores the previous
 * AppConfig scheme value, closes the QoE and plugin sessions and posts release() to
 * listenerHandler.
 */
package ini.dcm.mediaplayer;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.PlayerConfig;
import ini.dcm.mediaplayer.ibis.QoEData;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.drm.Config;
import ini.dcm.mediaplayer.ibis.drm.DrmMetrics;
import ini.dcm.mediaplayer.ibis.drm.DrmUtil;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSession;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSessionManager;
import ini.dcm.mediaplayer.ibis.drm.LicenseHttpClient;
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseManager;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.ReferenceTimeMediaDrm;

/**
 * 동영상을 플레이어에 셋팅하기 전에 동영상의 DRM 복호화를 위한 라이센스 획득 과정만 단독으로 수행하는 클래스.
 *
 * <p>
 * 동영상 컨텐츠(hls, dash, mp4 등...)를 플레이어에 셋팅하기 전에 동영상의 DRM 복호화를 위한 라이센스 획득 과정만
 * 단독으로 수행하는 클래스입니다.
 * <p>
 * 라이센스 획득이 완료되면 결과는 MediaPlayer.OnLicenseAcquiredListener 를 통해 전달되며,
 * Error Codes 의 Drm error code 영역 값이 전달됩니다.
 */
public class AcquireLicenseManager extends Thread {

    /**
     * 라이센스 획득 작업 Thread 에서 내부 참조용 핸들러
     */
    public class RequestHandler extends Handler {
        public RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the DrmRequestHandler thread. Message codes come from requestSession, requestKey
         * and generateLicenseChallenge, and msg.obj carries the matching request or exception.
         */
        @Override
        public void handleMessage(Message msg) {
            // Declared outside the try so that a non-2xx license reply (status, headers, body) can
            // still be passed to notifyLicenseError from the catch blocks.
            MediaPlayer.OnLicenseAcquiredListener.HttpResponse response = null;
            try {
                byte[] data = null;

                switch (msg.what) {
                    case MSG_PROVISION: {
                        // Provision 인증요청
                        MediaLog.i(TAG, "provision request");
                        // msg.arg1 is 1 when requestSession was asked to reopen the session after
                        // provisioning; processProvisionData then calls openSession2(false) rather
                        // than requestKey.
                        data = buildProvisionRequest(drmSchemeUuid, (ExoMediaDrm.ProvisionRequest) msg.obj);
                        processProvisionData(msg.arg1 == 1, data);
                        break;
                    }

                    case MSG_KEY:
                    case MSG_PROCESS_DATA: {
                        // 라이센스 요청
                        MediaLog.i(TAG, "key request");
                        // License 요청 전송 (라이센스 획득 요청 과정의 네트워크 전송 및 응답처리)
                        response = buildLicenseRequest(drmSchemeUuid, (ExoMediaDrm.KeyRequest) msg.obj);
                        // Any status outside 200..299 is an error. A 401 whose body contains both
                        // "106" and "INVALID_LICENSE_CHALLENGE" gets one retry: the session is
                        // closed, provisioning is requested with reopen, and the handler returns
                        // without reporting. keyRequestRetried is never cleared, so a second such
                        // reply falls through to the IOException.
                        if (response.statusCode / 100 != 2) {
                            if (response.body != null) {
                                String contents = new String(response.body);
                                if (response.statusCode == 401) {
                                    String mKeyRequestPattern_errorCode = "106";
                                    String mKeyRequestPattern_errorDesc = "INVALID_LICENSE_CHALLENGE";
                                    if (contents.contains(mKeyRequestPattern_errorCode) && contents.contains(mKeyRequestPattern_errorDesc)) {
                                        if (!keyRequestRetried) {
                                            keyRequestRetried = true;
                                            if (sessionId != null) {
                                                if (mediaDrm != null) {
                                                    mediaDrm.closeSession(sessionId);
                                                }
                                                sessionId = null;
                                            }
                                            requestSession(true);
                                            return;
                                        }
                                    }
                                }
                            }
                            // Reported as -2024 through the generic catch, with the failed
                            // response attached so the listener sees the server status and body.
                            throw new IOException("HTTP " + response.statusCode);
                        }
                        // For MSG_KEY the body is the license itself and goes to
                        // provideKeyResponse. For MSG_PROCESS_DATA it is the PlayReady challenge
                        // reply, handed back to the DRM through getKeyRequest.
                        if (msg.what == MSG_KEY) {
                            handleLicenseDownload(response.body, response);
                        } else {
                            processLicenseResponse(response.body, response);
                        }
                        break;
                    }

                    // Carries the IllegalStateException that requestSession caught from
                    // getProvisionRequest. Rethrowing it here sends it to the first catch, so it
                    // is reported as -2025 on this thread.
                    case MSG_RELEASE_SESSION: {
                        IllegalStateException e = (IllegalStateException) msg.obj;
                        throw e;
                    }

                    // Rethrown so the catch blocks map it: an IllegalStateException becomes -2025
                    // and any other exception becomes -2024.
                    case MSG_EXCEPTION: {
                        Exception e = (Exception) msg.obj;
                        throw e;
                    }

                    default:
                        // An unknown message code ends in a RuntimeException, which is reported as
                        // -2024.
                        throw new RuntimeException();
                }
            } catch (IllegalStateException e) {
                String message = "exception in handling drm message (" + msg.what + "), " + e;
                MediaLog.i(TAG, message, e);
                notifyLicenseError(-2025, e, response);
            } catch (Exception e) {
                String message = "exception in handling drm message (" + msg.what + "), " + e;
                MediaLog.i(TAG, message, e);
                notifyLicenseError(-2024, e, response);
            }
        }
    }

    // Context 객체
    private Context context;
    /**
     * 동영상 콘텐츠 URL (hls, DASH (.mpd), mp4 상대,절대 URL 정보)
     */
    private final String contentUrl;
    /**
     * Drm Schme UUID 정보
     */
    private final UUID drmSchemeUuid;
    /**
     * 라이센스 서버 HTTP 또는 HTTPS URL 정보
     */
    private String licenseUrl = null;
    /**
     * 라이센스 획득 요청을 위한 HTTP Header 정보
     */
    private final Map requestHeaders;
    /**
     * 라이센스 획득 결과를 전달할 리스너. 결과를 전달 받으려면 MediaPlayer.OnLicenseAcquiredListener 를
     * 구현하여 콜백 형태로 결과를 전달한다.
     */
    private MediaPlayer.OnLicenseAcquiredListener licenseListener;
    /**
     * Optional DRM parameters for PlayReady, filled only in initDrm. Every key request and both
     * challenge steps copy these entries first.
     */
    private HashMap customData = null;
    /**
     * Device별 커스텀 식별자 정보값
     */
    private String customAssertion;
    /**
     * 라이센스 획득 종료 후 자원 해제를 수행할 핸들러
     */
    private Handler listenerHandler;
    /**
     * 라이센스 획득 요청 처리를 위한 Thread Handler
     */
    private Handler requestHandler;
    /**
     * Thread 참조를 위한 HandlerThread 객체
     */
    private HandlerThread handlerThread;
    /**
     * 라이센스 획득 요청중인 상태 정보
     */
    private boolean requestPending;
    /**
     * 재 시도가 필요한지 여부
     */
    private boolean provisionRetried;
    /**
     * Limits the 401 INVALID_LICENSE_CHALLENGE retry in RequestHandler to one per manager
     * instance.
     */
    private boolean keyRequestRetried;

    /**
     * 암호화 동영상 복호화를 위한 session Id 정보
     */
    private byte[] sessionId;
    /**
     * MediaDrm 객체
     */
    private ExoMediaDrm mediaDrm = null;
    /**
     * PSSH 데이터(Protection System Specific Header) 정보
     */
    private byte[] psshData = null;

    final private static String TAG = "AcquireLicenseManager";

    /**
     * what codes for requestHandler. MSG_KEY and MSG_PROCESS_DATA share the HTTP step and differ
     * only in how the reply is applied.
     */
    private final static int MSG_PROVISION = 1;
    private final static int MSG_KEY = 2;
    private final static int MSG_PROCESS_DATA = 3;
    private final static int MSG_EXCEPTION = 4;
    private final static int MSG_RELEASE_SESSION = 5;

    /**
     * 특정 동영상에서 지원되는 DRM 시스템 리스트 정보. 특정 동영상에서 PSSH 데이터가 여러개인 경우 사용됨.
     */
    private String[] psshList = null;
    /**
     * Index into psshList of the entry being processed. loadPsshData resets it to 0 and
     * onLicenseAcquired advances it.
     */
    private int psshIndex = 0;

    /**
     * Receives the keySetId of each license handled on the MSG_KEY path, keyed by contentUrl and
     * the init data that was sent.
     */
    private OfflineLicenseManager offlineKeyStore;

    /**
     * AcquireLicenseManager 생성자 메소드
     *
     * @param context context 객체. 현재 상태의 Activity 를 의미함
     * @param drmSchemeUuid Drm Schme UUID 정보. PlayReady 는 C.PLAYREADY_UUID, Widevine 은 C.WIDEVINE_UUID 사용.
     * @param contentUrl 동영상 콘텐츠 URL (hls, DASH (.mpd) URL 값)
     * @param licenseUrl 라이센스 서버 HTTP 또는 HTTPS URL 정보. (null 이면 라이센스 요청 정보 또는 PSSH 의 값을 사용하고 유저가 값을 지정하면 그 유저가 지정한 값을 사용함)
     * @param headers 라이센스 획득 요청을 위한 HTTP Header 정보. 콘텐츠 정보에서 넘겨받은 값을 그대로 넣어주면 됩니다.
     * @param customAssertion Device별 커스텀 식별자 정보값
     * @param licenseListener 라이센스 획득 결과를 전달할 리스너. 결과를 전달 받으려면 MediaPlayer.OnLicenseAcquiredListener 를
     *            구현하여 콜백 형태로 결과를 전달한다.
     * @param listenerHandler 라이센스 획득 종료 후 자원 해제를 수행할 핸들러
     * @param playerConfiguration 콘텐츠 재생 옵션 정보
     * @param plugin JS Plugin 구현 객체
     */
    public AcquireLicenseManager(Context context, UUID drmSchemeUuid, String contentUrl, String licenseUrl, String headers, String customAssertion, MediaPlayer.OnLicenseAcquiredListener licenseListener, Handler listenerHandler, final PlayerConfiguration playerConfiguration, final NativePlugin plugin)
    {
        // context is stored and used for the drm factory and user agent before the null check
        // further down. All of the argument checks throw IllegalArgumentException from the
        // constructor, before any thread is started.
        this.context = context;
        this.playerConfiguration = playerConfiguration;
        this.drmSchemeUuid = drmSchemeUuid;
        this.customAssertion = customAssertion;
        // Only creates the provider here. The ExoMediaDrm itself is built later in initDrm, on
        // each openSession2 call.
        this.sessionManager = IbisPlayer.createDrmFactory(context, playerConfiguration.getPlayerOptions());

        Config.initUserAgent(this.context);
        userAgent = Config.getUserAgent();

        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        offlineKeyStore = new OfflineLicenseManager(context);

        this.contentUrl = contentUrl;
        if (contentUrl == null) {
            throw new IllegalArgumentException("ContentUrl is null");
        }

        this.licenseUrl = licenseUrl;

        this.licenseListener = licenseListener;

        this.listenerHandler = listenerHandler;
        if (listenerHandler == null) {
            throw new IllegalArgumentException("Handler is null");
        }

        // Only the schemes C.PLAYREADY_UUID ("playready") and C.WIDEVINE_UUID ("widevine") are accepted. The choice is
        // published to AppConfig until a result restores the previous value.
        if(drmSchemeUuid.equals(C.PLAYREADY_UUID)) {
            // Overwrites the shared AppConfig value. previousDrmScheme already holds the earlier
            // value, because field initializers run before this constructor body.
            AppConfig.getInstance().putString("player.supportedMediaDrmScheme", "playready");

        } else if(drmSchemeUuid.equals(C.WIDEVINE_UUID)) {
            AppConfig.getInstance().putString("player.supportedMediaDrmScheme", "widevine");

        } else {
            throw new IllegalArgumentException("UnSupport Drm System :" + drmSchemeUuid);
        }

        // License and provisioning HTTP calls run on this looper thread, while run() opens the
        // first session on the AcquireLicenseManager thread itself.
        this.handlerThread = new HandlerThread("DrmRequestHandler");
        this.handlerThread.start();
        this.requestHandler = new RequestHandler(handlerThread.getLooper());
        this.requestPending = false;

        // request 헤더 정보 처리용
        this.requestHeaders = new HashMap();
        // The default User-Agent goes into the map before the caller's header string is parsed
        // into it.
        DrmUtil.addEntryIfAbsent(this.requestHeaders, "User-Agent", userAgent);

        playerOptions = playerConfiguration.getPlayerOptions();

        if(!TextUtils.isEmpty(headers)) {
            DrmUtil.parseHeaders(this.requestHeaders, headers);
        }

        // The plugin and QoE setup is optional. A RuntimeException is only logged, so the manager
        // still works without QoE, and qoeManager stays set if the failure came after it was
        // created.
        if (plugin != null) {
            try {
                this.plugin = new PluginAdapter(plugin);
                ((PluginAdapter) this.plugin).getHost().openSession();
                qoeManager = new QoEManager(context, this.plugin, QoEManager.QoEUtils.buildUserAgent("18dd24b722e34ac0fa0555ce6b276f8b197b2b98 Mon, 9 Jun 2025 17:29:40 +0900"),this.listenerHandler, null, playerOptions);
                QoEData qoeData = qoeManager.getData();
                qoeData.startPauseTimer();
                qoeData.setPlaybackId(contentUrl);
                ((PluginAdapter) this.plugin).getHost().registerQoeManager(qoeManager);
                qoeManager.refreshSessionInfo();
                qoeData.stopSeek();
                qoeData.stopStall();

                // Every configuration entry is copied into the QoE extras. ABR_ENABLED set to
                // false marks constant bitrate, and so does the mere presence of MAX_BANDWIDTH or
                // MIN_BANDWIDTH, whatever its value.
                Set<String> keySet = playerConfiguration.keySet();
                for(String key : keySet){
                    qoeData.putExtra(key, playerConfiguration.getAsString(key));

                    if(key.equals("ABR_ENABLED")){
                        if(!playerConfiguration.getBoolean(key)){
                            qoeData.markConstantBitrate();
                        }
                    }

                    if(key.equals("MAX_BANDWIDTH") || key.equals("MIN_BANDWIDTH")){
                        qoeData.markConstantBitrate();
                    }
                }
            } catch(RuntimeException e) {
                MediaLog.e(TAG, "jsPlugin openSession failed: " + e);
            }
        }
    }

    /**
     * The field initializer runs before the constructor body, so this captures the scheme value
     * that existed before this manager changed it. Both result paths write it back, with null
     * replaced by "".
     */
    private String previousDrmScheme = AppConfig.getInstance().getString("player.supportedMediaDrmScheme");

    /**
     * Called at the start of every openSession2, so mediaDrm is reassigned each time a session is
     * opened: the first time, after provisioning, and for each later PSSH entry. An unsupported
     * scheme or a Fire TV with Widevine throws IllegalArgumentException, which openSession2
     * reports as -2000.
     */
    private void initDrm() {
        mediaDrm = this.sessionManager.createMediaDrm(context, drmSchemeUuid);
        if(drmSchemeUuid.equals(C.PLAYREADY_UUID)) {
            // Both branches are empty hooks in this class. The mediaDrm type matters again in
            // requestKey, which uses the challenge path only for FrameworkMediaDrm with PlayReady.
            if(mediaDrm instanceof FrameworkMediaDrm) {
                attachLegacyDrm(mediaDrm);
            } else if(mediaDrm instanceof ReferenceTimeMediaDrm){
                attachPlayReadyDrm(mediaDrm);
            }
            // customData exists only for C.PLAYREADY_UUID with an assertion. It is passed as optional
            // parameters with both key requests and challenge steps.
            if(customAssertion != null) {
                if(customData == null)
                    customData = new HashMap();
                // A fixed key, so repeated initDrm calls overwrite the same entry instead of
                // adding new ones.
                customData.put( "PRCustomData", customAssertion);
            }
            AppConfig.getInstance().putString("player.supportedMediaDrmScheme", "playready");

            final String PLAYREADY_REQUIRED_SOAP_ACTION =
                    "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"";
            final String PLAYREADY_REQUIRED_CONTENT_TYPE =
                    "text/xml; charset=utf-8";
            // PlayReady servers receive SOAP-style headers. Because Content-Type is set here,
            // buildLicenseRequest does not add its octet-stream default for this scheme unless the
            // caller already supplied one.
            DrmUtil.addEntryIfAbsent(requestHeaders, "SOAPAction", PLAYREADY_REQUIRED_SOAP_ACTION);
            DrmUtil.addEntryIfAbsent(requestHeaders, "Content-Type", PLAYREADY_REQUIRED_CONTENT_TYPE);

            if (!TextUtils.isEmpty(customAssertion))
                DrmUtil.addValue(requestHeaders, "AcquireLicenseAssertion", customAssertion);

            DrmUtil.addEntryIfAbsent(requestHeaders, "User-Agent", userAgent);
        }
        else if (drmSchemeUuid.equals(C.WIDEVINE_UUID)) {
            if (com.google.android.exoplayer2.util.AmazonQuirks.isFireTvDevice()) {
                throw new IllegalArgumentException("FireStick does not support widevine system");
            }

            AppConfig.getInstance().putString("player.supportedMediaDrmScheme", "widevine");

            if(mediaDrm instanceof FrameworkMediaDrm) {
                setOriginHeader(mediaDrm);
            }

            if (!TextUtils.isEmpty(customAssertion))
                DrmUtil.addValue(requestHeaders, "AcquireLicenseAssertion", customAssertion);

        } else {
            throw new IllegalArgumentException("UnSupport Drm System :" + drmSchemeUuid);
        }
    }

    private void attachLegacyDrm(ExoMediaDrm mediaDrm) {
        // 이 구현에서는 추가 설정이 없음
    }

    private void attachPlayReadyDrm(ExoMediaDrm mediaDrm) {
        // 이 구현에서는 추가 설정이 없음
    }

    /**
     * Resolves the origin property: DRM_ORIGIN from playerConfiguration, falling back to the app
     * package name when it is empty or when the lookup throws IllegalStateException. If neither
     * can be read, or setPropertyString throws, the origin stays unset and the flow continues.
     */
    private void setOriginHeader(ExoMediaDrm mediaDrm) {
        String origin;
        try {
            origin = playerConfiguration.getString("DRM_ORIGIN");
            if (TextUtils.isEmpty(origin)) {
                origin = context.getPackageName();
            }
        } catch (IllegalStateException e) {
            try {
                origin = context.getPackageName();
            } catch (IllegalStateException e2) {
                return;
            }
        }
        try {
            mediaDrm.setPropertyString("origin", origin);
        } catch (IllegalStateException e) {
            // origin 설정 실패는 무시함
        }
    }

    /**
     * First PlayReady step on FrameworkMediaDrm. It builds optional parameters with the extracted
     * header and Action=GenerateLicChallenge, then posts the challenge returned by getKeyRequest
     * as MSG_PROCESS_DATA. The server reply later goes to processLicenseResponse.
     */
    private void generateLicenseChallenge() {
        try {
            // The session may have been closed by a retry or a provisioning path, so it is
            // reopened here when needed.
            if(sessionId == null)
                sessionId = mediaDrm.openSession();

            HashMap optionalParams = new HashMap();
            if(customData != null) {
                optionalParams.putAll(customData);
            }

            String header = null;
            byte[] pssh = psshData;

            // Header lookup order: first the data as given, then, when PsshAtomUtil.parseUuid finds a UUID, the
            // PsshAtomUtil.parseSchemeSpecificData result. If no record is found, the data is used as a raw WRMHEADER. When
            // PsshAtomUtil.parseSchemeSpecificData is used, its result is also the init data sent with the request.
            String streamingHeader = extractPlayReadyHeader(psshData);
            if(streamingHeader != null) {
                header = streamingHeader;
            } else {
                UUID uuid = PsshAtomUtil.parseUuid(psshData);
                if(uuid != null) {
                    pssh = PsshAtomUtil.parseSchemeSpecificData(psshData, uuid);
                    streamingHeader = extractPlayReadyHeader(pssh);
                    if(streamingHeader != null) {
                        header = streamingHeader;
                    } else {
                        header = parseWrmHeader(pssh);
                    }
                } else {
                    header = parseWrmHeader(pssh);
                }
            }

            // header can be null when neither a type 1 record nor a leading WRMHEADER is found.
            // The request is still made with a null Header value.
            optionalParams.put("Header",  header);
            optionalParams.put("Action", "GenerateLicChallenge");

            List list = Collections.singletonList(
                    new DrmInitData.SchemeData(drmSchemeUuid, MimeTypes.VIDEO_MP4, pssh));

            // key type 2: offline
            ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, list, 2, optionalParams);
            // The message is posted before QoE records the request data, so the HTTP step may
            // already be running on the handler thread.
            requestHandler.obtainMessage(MSG_PROCESS_DATA, request).sendToTarget();

            if (qoeManager != null) {
                QoEData qoeData = qoeManager.getData();
                qoeData.setRequestData(request.getData());
            }
        } catch(Exception e) {
            // On Android P and later the exception is wrapped with the DRM metrics.
            // signalProvisionError starts provisioning for NotProvisionedException and otherwise
            // reports -2023.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                e = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            signalProvisionError(-2023, e);
        }
    }

    private final PlayerConfiguration playerConfiguration;

    /**
     * 메타데이터 처리를 위한 객체
     */
    private MetaDataParser metaDataParser;

    /**
     * Factory from IbisPlayer.createDrmFactory. initDrm asks it for a new ExoMediaDrm for
     * drmSchemeUuid.
     */
    private final IbisDrmSessionManager.MediaDrmProvider sessionManager;

    private PlayerConfig playerOptions;

    /**
     * forceProvision is true from run and onLicenseAcquired, and false when called again after a
     * provisioning response. With false, a second NotProvisionedException ends in -2000 unless
     * provisionRetried is set.
     */
    private void openSession2(boolean forceProvision)
    {
        try {
            initDrm();
            sessionId = mediaDrm.openSession();
        } catch (NotProvisionedException e) {
            // Traced: a first failure with forceProvision true reads systemId. If it is a decimal
            // integer equal to Integer.MAX_VALUE ("2147483647"), provisionRetried is set.
            // Provisioning then runs with reopen. If the reopened session fails again, the flag is
            // cleared and provisioning runs once more. Any other systemId allows only one
            // provisioning round.
            if (forceProvision || provisionRetried) {
                if(provisionRetried) {
                    provisionRetried = false;
                } else {
                    final String provisionValue = mediaDrm.getPropertyString("systemId");

                    Pattern pattern = Pattern.compile("([+-]?\\d+)");
                    boolean isMatch = false;
                    if(provisionValue != null) {
                        isMatch = pattern.matcher(provisionValue).matches();
                        if(isMatch) {
                            int value = Integer.parseInt(provisionValue);
                            provisionRetried = value == Integer.MAX_VALUE;
                        }
                    }
                }
                requestSession(true);
            } else {
                Exception reason = e;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
                }
                // Reached when provisioning is not allowed for this call. The exception, with
                // metrics on P and later, goes out with -2000.
                onLicenseError(-2000, reason);
            }
            return;
        } catch (Exception e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            onLicenseError(-2000, reason);
            return;
        } catch(Throwable t) {
            onLicenseError(-2000, new Exception(t));
        }
        // Reached once the session is open. Each PSSH entry is handled by initDrm, openSession,
        // then requestKey.
        requestKey();
    }

    private void requestKey() {
        try {
            // psshData holds the bytes actually sent, which may be the scheme-specific part.
            // handleLicenseDownload, processLicenseResponse and parseLaUrlFromPssh all read this
            // field later.
            psshData = getNextPsshData();
            if(psshData == null) {
                onLicenseError(-1007, new IOException("PSSH Data Load Fail : " + psshIndex));
            }

            MediaLog.d(TAG, "postKeyRequest : " + psshIndex + "/" + psshList.length);

            // Only the C.PLAYREADY_UUID scheme with an m instance takes the challenge path. Every other
            // combination sends init data straight away and handles the reply as MSG_KEY.
            if(!drmSchemeUuid.equals(C.PLAYREADY_UUID) || !(mediaDrm instanceof FrameworkMediaDrm)) {
                List list = Collections.singletonList(
                        new DrmInitData.SchemeData(drmSchemeUuid, MimeTypes.VIDEO_MP4, psshData));

                // key type 2: offline
                ExoMediaDrm.KeyRequest request = mediaDrm.getKeyRequest(sessionId, list, 2, customData);
                requestHandler.obtainMessage(MSG_KEY, request).sendToTarget();

                if (qoeManager != null) {
                    QoEData qoeData = qoeManager.getData();
                    qoeData.setRequestData(request.getData());
                }

            } else {
                generateLicenseChallenge();
            }
        } catch (NotProvisionedException e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            signalProvisionError(-100871, reason);
        } catch (IllegalArgumentException e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            signalProvisionError(-2023, reason);
        } catch (Exception e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            onLicenseError(-2023, reason);
        }
    }

    /**
     * Runs on listenerHandler's thread after a final result. Pending messages are dropped and the
     * handler thread quit before the session and mediaDrm are released, then the parser and
     * context are dropped.
     */
    private void release() {
        requestPending = false;
        requestHandler.removeCallbacksAndMessages(null);
        requestHandler = null;

        handlerThread.quit();
        handlerThread = null;

        if (sessionId != null) {
            if(mediaDrm != null) {
                mediaDrm.closeSession(sessionId);
            }
            sessionId = null;
        }
        if(mediaDrm != null) {
            mediaDrm.release();
            mediaDrm = null;
        }

        if(metaDataParser != null) {
            metaDataParser.release();
            metaDataParser = null;
        }

        context = null;
    }

    /**
     * 라이센스 요청 Thread 동작 수행 로직
     * <p>
     * 사용법:
     *
     * <pre>
     * {@code // ... (생략) ...
     *
     *      AcquireLicenseManager alm = new AcquireLicenseManager(..생략..);
     *      alm.start();    // 라이센스 요청 thread 로직 시작 처리
     * }
     * </pre>
     */
    @Override
    public void run() {
        // On failure loadPsshData has already reported the error through onLicenseError, so only
        // the parser is cleaned up here. On success the parser lives until release().
        boolean finished = loadPsshData();
        if (!finished) {
            if(metaDataParser != null) {
                metaDataParser.release();
                metaDataParser = null;
            }
            return;
        }
        openSession2(true);
    }

    private boolean loadPsshData() {
        // Load Metadata
        metaDataParser = MetaDataParserFactory.create(context, contentUrl, playerConfiguration);
        if(metaDataParser == null){
            onLicenseError(-1004, new IOException("MetaDataParser Fail"));
            return false;
        }

        MetaData metadata = metaDataParser.getMetaData();

        // 특정 동영상에서 지원되는 DRM 시스템 리스트 정보 요청
        if (metadata != null && metadata.containsKey("psshList")) {
            psshList = metadata.getStringArray("psshList");
        } else {
            Map<String,String> drmList = metaDataParser.getManifestDrmInitData();
            if (drmList != null && drmList.size() > 0) {
                ArrayList list = new ArrayList();
                Set<String> keySet = drmList.keySet();
                Iterator<String> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    String uuid = iterator.next();
                    // Example: a map holding Widevine and PlayReady entries with a Widevine scheme
                    // yields a one-element list. If no key matches, the array is empty and the
                    // check below reports -1007.
                    if(drmSchemeUuid.toString().equals(uuid)) {
                        String pssh = drmList.get(uuid);
                        list.add(pssh);
                    }
                }
                String[] array = new String[list.size()];
                psshList = (String[]) list.toArray(array);
            } else {
                onLicenseError(-1007, new IOException("MetaDataParser Fail"));
                return false;
            }
        }
        // Rewinds to the first entry for a fresh run. Both a null and an empty list are reported
        // as -1007 "PSSH Data Load Fail".
        if(psshList != null && psshList.length > 0){
            psshIndex = 0;
            psshData = null;
            return true;
        }else{
            onLicenseError(-1007, new IOException("PSSH Data Load Fail"));
            return false;
        }
    }

    /**
     * Returns null once psshIndex is past the end. Otherwise it Base64-decodes the current entry,
     * so each call returns freshly decoded bytes.
     */
    private byte[] getNextPsshData() {
        if(psshList.length <= psshIndex) {
            return null;
        }
        byte[] psshData = Base64.decode(psshList[psshIndex], Base64.DEFAULT);

        // 해당 기기/DRM 조합에서는 PSSH box 대신 scheme specific data 만 사용함
        boolean isWorkarround = (Util.SDK_INT < 21 && drmSchemeUuid.equals(C.WIDEVINE_UUID)) ||
                (com.google.android.exoplayer2.util.AmazonQuirks.isAnyFireTv() && drmSchemeUuid.equals(C.PLAYREADY_UUID));
        // For Widevine below API 21, or PlayReady on any Fire TV, only the scheme-specific payload
        // of the PSSH box is sent. If parseSchemeSpecificData returns null, the whole decoded box
        // is kept.
        if (isWorkarround) {
            byte[] assembledPsshData = PsshAtomUtil.parseSchemeSpecificData(psshData, drmSchemeUuid);
            if (assembledPsshData != null) {
                psshData = assembledPsshData;
            }
        }
        return psshData;
    }

    /**
     * {@code byteArray} should be a buffer with little-endian byte order.
     *
     * <p>{@code byteArray} 은 리틀엔디안 바이트 순서를 가진 버퍼여야 합니다.
     *
     * <p>{@code byteArray} 应该是一个字节顺序为小端法的缓冲区。
     *
     * @param byteArray {@code byteArray} 字节数据
     * @param offset 偏移量
     * @return 长度
     */
    private int readLittleEndianShort(byte[] byteArray, int offset) {
        // The low byte comes first and masking avoids sign extension. Example: bytes {0x34, 0x12}
        // give 0x1234 = 4660.
        return ((byteArray[offset + 1] & 0xFF) << 8) | (byteArray[offset] & 0xFF);
    }

    /**
     * 从 PSSH 中截取 PR Header
     *
     * <p>PSSH 로부터 PR Header 를 추출합니다.
     *
     * @param initData PSSH 数组
     * @return PR Header 字符串
     */
    private String extractPlayReadyHeader(byte[] initData) {
        // Walks a PlayReady Object: it skips the 6-byte header (length and record count), then
        // reads records of 2-byte type, 2-byte size and data. A record of type 1 holds the
        // PlayReady header as UTF-16LE. Example: type bytes 01 00 at offset 6 and size bytes 00 04
        // give size 1024, so 1024 bytes starting at offset 10 are decoded, provided they fit.
        if (initData == null) {
            return null;
        }
        int length = initData.length;
        int recordsLeft = 0;
        int recordSize;
        long next;
        for (long position = 6; position <= length - 4; position = next + recordSize) {
            int recordType = readLittleEndianShort(initData, (int) position);
            recordSize = readLittleEndianShort(initData, (int) position + 2);
            // A size below 4 stops the scan with null. Other sizes advance the position past the
            // record data.
            if(recordSize < 4) {
                MediaLog.e(TAG, "PlayReady record is too small");
                return null;
            }
            next = position + 4;
            if (recordType == 1 && recordSize + next <= initData.length) {
                try {
                    return new String(initData, (int) next, recordSize, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
            if (--recordsLeft == 0) {
                MediaLog.d(TAG, "No more playready records");
                return null;
            }
        }
        return null;
    }
    /**
     * 从 PSSH 中截取 LA_URL
     *
     * @return LA_URL
     */
    private String parseLaUrlFromPssh() {
        // Extract LA_URL
        String laUrl = null;
        // A full PSSH box is first reduced to its payload. Parsing starts at offset 10, past the
        // 6-byte object header and the 4-byte record header, and returns the text of the first
        // LA_URL element.
        try {
            byte[] data = psshData;
            UUID uuid = PsshAtomUtil.parseUuid(data);
            if(uuid != null) {
                data = PsshAtomUtil.parseSchemeSpecificData(psshData, uuid);
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new ByteArrayInputStream(data, 10, data.length - 10), "UTF-16LE");
            boolean isLaUrlTag = false;
            int eventType = parser.next(); //현재 이벤트 타입 START_TAG,TEXT, END_TAG...
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if(parser.getName().equals("LA_URL")) {
                            isLaUrlTag = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if(isLaUrlTag) {
                            laUrl = parser.getText();
                            return laUrl;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // Parse errors only log and return null. buildLicenseRequest then fails with "License
            // server URL is null".
            MediaLog.w(TAG, "XML format error during parsing pssh: " + e, e);
        } catch (IOException e) {
            MediaLog.w(TAG, "IO error during parsing pssh: " + e, e);
        }
        return laUrl;
    }

    /**
     * Accepts the data only when it starts with the UTF-16LE bytes of "<WRMHEADER": 10 characters,
     * so 20 bytes. The whole array is then decoded. A shorter array or any mismatch returns null.
     */
    private String parseWrmHeader(final byte[] pssh) throws UnsupportedEncodingException {
        byte[] buffer = "<WRMHEADER".getBytes("UTF-16LE");
        if(buffer.length > pssh.length) {
            return null;
        }

        for(int i = 0; i < buffer.length; i++) {
            if(buffer[i] != pssh[i]) {
                return null;
            }
        }

        return new String(pssh, "UTF-16LE");
    }

    /**
     * Used for failures with no HTTP reply, such as metadata, session or provisioning errors.
     */
    private void onLicenseError(int errorCode, Exception exception){
        notifyLicenseError(errorCode, exception, null);
    }


    /**
     * Final error path, called from either thread. It restores the AppConfig scheme, notifies the
     * listener and posts release(). listenerHandler is cleared afterwards, so a second terminal
     * call cannot post release again.
     */
    private void notifyLicenseError(int errorCode, Exception exception, MediaPlayer.OnLicenseAcquiredListener.HttpResponse response) {
        MediaLog.i(TAG,"AcquireLicense error: " + errorCode + " " + exception.toString());
        if(previousDrmScheme == null) previousDrmScheme = "";
        AppConfig.getInstance().putString("player.supportedMediaDrmScheme", previousDrmScheme);
        if (licenseListener != null) {
            licenseListener.onLicenseAcquired(errorCode, response, exception);
        }

        if(listenerHandler != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
        }
        listenerHandler = null;

        // QoE records the error code, any license response body and the DRM settings, then
        // finishes. qoeManager and plugin are cleared so later calls skip this block.
        if (qoeManager != null) {
            QoEData qoeData = qoeManager.getData();
            qoeData.setPlayerError(errorCode, exception.toString());
            if(response != null) {
                qoeData.setLicenseResponse(response.body);
            }
            qoeData.setDrm(drmSchemeUuid, licenseUrl, true);
            qoeManager.finish();
            qoeManager.release();
        }
        qoeManager = null;

        if(plugin != null) {
            try {
                ((PluginAdapter) plugin).getHost().closeSession();
                plugin = null;
            } catch(RuntimeException e) {
                MediaLog.e(TAG, "on error jsPlugin closeSession failed: " + e);
            }
        }
    }

    /**
     * Called per successful PSSH entry. With entries left, the session is closed and
     * openSession2(true) starts the next one. Example: with 3 entries, calls at index 0 and 1
     * advance, and the call at index 2 reports 0 with only that last response.
     */
    private void onLicenseAcquired(MediaPlayer.OnLicenseAcquiredListener.HttpResponse response){
        if(psshIndex+1 < psshList.length){
            if (sessionId != null) {
                if(mediaDrm != null) {
                    mediaDrm.closeSession(sessionId);
                }
                sessionId = null;
            }
            psshIndex++;
            openSession2(true);
            return;
        }
        // Final success mirrors notifyLicenseError: scheme restored, listener called with code 0,
        // release posted, QoE and plugin sessions closed.
        if(previousDrmScheme == null) previousDrmScheme = "";
        AppConfig.getInstance().putString("player.supportedMediaDrmScheme", previousDrmScheme);
        if (licenseListener != null) {
            licenseListener.onLicenseAcquired(0, response, null);
        }

        if(listenerHandler != null) {
            listenerHandler.post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
        }

        listenerHandler = null;

        if (qoeManager != null) {
            QoEData qoeData = qoeManager.getData();
            qoeData.setPlayerError(0, (String)null);
            if(response != null) {
                qoeData.setLicenseResponse(response.body);
            }
            qoeData.setDrm(drmSchemeUuid, licenseUrl, true);
            qoeManager.finish();
            qoeManager.release();
        }
        qoeManager = null;
        if(plugin != null) {
            try {
                ((PluginAdapter) plugin).getHost().closeSession();
                plugin = null;
            } catch(RuntimeException e) {
                MediaLog.e(TAG, "on error jsPlugin closeSession failed: " + e);
            }
        }
    }
    /**
     * Applies a MSG_KEY license. provideKeyResponse returns the offline keySetId, which is stored
     * before moving on. A null body, a throwing call or a null keySetId each end in -2024 with the
     * HTTP response attached.
     */
    private void handleLicenseDownload(Object response, MediaPlayer.OnLicenseAcquiredListener.HttpResponse httpResponse) {
        if (response == null) {
            notifyLicenseError(-2024, new IOException("License Download Fail"), httpResponse);
            return;
        }

        byte[] keySetId;
        try {
            keySetId = mediaDrm.provideKeyResponse(sessionId, (byte[]) response);
        } catch (Exception e) {
            // Wrapped in KeyResponseException so the failure is reported as a key-response error,
            // with metrics added on P and later.
            Exception reason = new IbisDrmSession.KeyResponseException(e);
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), reason);
            }
            notifyLicenseError(-2024, reason, httpResponse);
            return;
        }

        if (keySetId == null) {
            notifyLicenseError(-2024, new MediaDrmException("KeySetId get Fail"), httpResponse);
        } else {
            // Stored under contentUrl together with the init data actually sent, which may be the
            // PsshAtomUtil.parseSchemeSpecificData result rather than the decoded base64.
            offlineKeyStore.storeLicense(contentUrl, psshData, keySetId);
            onLicenseAcquired(httpResponse);
        }
    }

    /**
     * Second PlayReady step. The server reply is passed back as a UTF-8 string in Data with
     * Action=ProcessLicResponse through getKeyRequest, and the returned request is not used.
     * Success means the call did not throw. This path stores no keySetId in offlineKeyStore.
     */
    private void processLicenseResponse(Object response, MediaPlayer.OnLicenseAcquiredListener.HttpResponse httpResponse) {
        if (response == null) {
            notifyLicenseError(-2024, new IOException("License Download Fail"), httpResponse);
            return;
        }

        try {
            HashMap optionalParams = new HashMap();
            if(customData != null) {
                optionalParams.putAll(customData);
            }

            optionalParams.put("Action", "ProcessLicResponse");
            optionalParams.put("Data", new String((byte[])response, Charset.forName("UTF-8")));

            List list = Collections.singletonList(
                    new DrmInitData.SchemeData(drmSchemeUuid, MimeTypes.VIDEO_MP4, psshData));

            // key type 2: offline
            mediaDrm.getKeyRequest(sessionId, list, 2, optionalParams);
            onLicenseAcquired(httpResponse);
        } catch (NotProvisionedException e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            // A provisioning error here restarts provisioning and the session instead of failing
            // the whole run.
            signalProvisionError(-100871, reason);
        } catch (Exception e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), e);
            }
            notifyLicenseError(-2024, reason, httpResponse);
        }
    }

    /**
     * Throws IOException from executeHttpRequest on a non-success status, and RequestHandler
     * reports that as -2024.
     */
    private byte[] buildProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws IOException {
        String url = request.getDefaultUrl();
        byte[] data =  request.getData();
        // ExoPlayer's provisioning requests carry no headers of their own.
        Map requestProperties = null;
        if (!uuid.equals(C.WIDEVINE_UUID)) {
            return executeHttpRequest(url, data, requestProperties);
        } else {
            // For C.WIDEVINE_UUID the provisioning payload goes into the URL as a signedRequest query
            // parameter, and the body is empty. Other schemes send it as the body.
            return executeHttpRequest(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData()),
                    new byte[0], requestProperties);
        }
    }

    /**
     * Copies each header into a single-element list. A non-success status throws
     * InvalidResponseCodeException, with a DataSpec describing the POST so the error carries the
     * URL, body and headers.
     */
    private byte[] executeHttpRequest(String url, final byte[] data, final Map localRequestHeaders) throws IOException {
        HashMap headers = new HashMap<String, List<String>>(){
            {
                if(localRequestHeaders != null)
                {
                    Iterator iter = localRequestHeaders.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        put((String)entry.getKey(), Collections.singletonList((String) entry.getValue()));
                    }
                }
            }
        };
        LicenseHttpClient.Response response = new LicenseHttpClient().post(url, headers, data);
        if(!response.isSuccessful()) {
             DataSpec dataSpec = new DataSpec(Uri.parse(url)).buildUpon().setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .setHttpBody(data).setUriPositionOffset(0L).setPosition(0L).setLength(-1L)
                    .setHttpRequestHeaders(headers).setKey(null).setFlags(1).build();
            throw new HttpDataSource.InvalidResponseCodeException(
                    response.statusCode,
                    null,
                    null,
                    response.headers,
                    dataSpec,
                    response.body);
        }
        byte[] res = response.body;
        return res;
    }

    /**
     * Works on a copy of requestHeaders, so the octet-stream default never enters the shared map.
     * The response is returned whatever its status. RequestHandler checks the status and may retry
     * on a 401.
     */
    private  MediaPlayer.OnLicenseAcquiredListener.HttpResponse buildLicenseRequest(UUID uuid, ExoMediaDrm.KeyRequest drmRequest) throws IOException {
        HashMap headers = new HashMap();
        if(requestHeaders != null) {
            headers.putAll(requestHeaders);
        }
        // URL priority: the constructor value, then the URL carried by the DRM request, then for
        // C.PLAYREADY_UUID the LA_URL inside the PSSH. The value is kept in the field, so later PSSH entries
        // reuse it. An empty constructor value skips the second step but not the third.
        if(licenseUrl == null) {
            // licenseUrl is a field, so the first URL found stays in use for every later PSSH
            // entry.
            licenseUrl =  drmRequest.getLicenseServerUrl();
        }


        if(TextUtils.isEmpty(licenseUrl) && drmSchemeUuid.equals(C.PLAYREADY_UUID)) {
           licenseUrl = parseLaUrlFromPssh();
        }
        if(TextUtils.isEmpty(licenseUrl)) {
            throw new IOException("License server URL is null");
        }

        // For C.PLAYREADY_UUID, initDrm has already added "text/xml; charset=utf-8", so this default only
        // applies when no Content-Type was set.
        if(!headers.containsKey("Content-Type")) {
            LicenseHttpClient.addHeader(headers, "Content-Type", "application/octet-stream");
        }

        LicenseHttpClient.Response res = new LicenseHttpClient(1)
                .post(licenseUrl, headers, drmRequest.getData());

        return new MediaPlayer.OnLicenseAcquiredListener.HttpResponse(res.statusCode, res.headers, res.body);
    }

    /**
     * Clears requestPending first, so a later NotProvisionedException can start a new provisioning
     * round. reopenSession true reruns openSession2(false), and false continues with requestKey on
     * the existing session.
     */
    private void processProvisionData(boolean reopenSession, Object response) {
        requestPending = false;
        try {
            mediaDrm.provideProvisionResponse((byte[]) response);

            if (reopenSession) {
                openSession2(false);
            } else {
                requestKey();
            }
        } catch (DeniedByServerException e) {
            Exception reason = e;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                reason = DrmMetrics.convertException(mediaDrm.getMetrics(), reason);
            }
            onLicenseError(-2026, reason);
        }
    }

    /**
     * Routes NotProvisionedException into provisioning with reopen after closing any open session.
     * Every other exception is reported with the given code.
     */
    private void signalProvisionError(int errorCode, Exception e) {
        if (e instanceof NotProvisionedException) {
            // provisioning 후 다시 세션을 연다
            if (sessionId != null) {
                if (mediaDrm != null) {
                    mediaDrm.closeSession(sessionId);
                }
                sessionId = null;
            }
            requestSession(true);
        } else {
            onLicenseError(errorCode, e);
        }
    }

    private void requestSession(boolean reopenSession) {
        // requestPending blocks a second provisioning request while one is queued or in progress.
        // A duplicate request returns silently.
        if (requestPending)
            return;
        try {
            requestPending = true;
            ExoMediaDrm.ProvisionRequest request = mediaDrm.getProvisionRequest();
            requestHandler.obtainMessage(MSG_PROVISION, reopenSession ? 1 : 0, 0, request).sendToTarget();
        } catch (IllegalStateException e) {
            requestPending = false;
            requestHandler.obtainMessage(MSG_RELEASE_SESSION, e).sendToTarget();

        }
    }

    /**
     * Set in the constructor only when a NativePlugin was given. plugin and qoeManager are cleared
     * by whichever result path runs first.
     */
    private Plugin plugin;
    private QoEManager qoeManager;
    /**
     * Read from Config in the constructor. It is the default User-Agent for license requests and
     * is re-added for PlayReady in initDrm if absent.
     */
    private final String userAgent;
}
