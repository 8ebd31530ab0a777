/*
 * Implements ExoPlayer's DRM session manager on top of a single ExoMediaDrm instance.
 * getCryptoType picks a scheme UUID from a format's init data, creates the media DRM on first use
 * and reports a crypto type; acquireSession then selects scheme data and reuses or creates an
 * IbisDrmSession, tracked in openSessions. setPlayer must run before any session is created,
 * because createSession asserts a playback looper and KeyResponseListener asserts the message
 * handler, which routes media DRM events back to sessions on that looper. SessionListener
 * serialises provisioning through pendingSessions. ReleaseListener keeps sessions alive for a
 * timeout after their last external reference, and prepare/release counting frees everything when
 * the count returns to zero.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.ResourceBusyException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ErrorStateDrmSession;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkCryptoConfig;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import ini.dcm.mediaplayer.AppConfig;
import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PluginDrmCallback;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;


public class IbisDrmSessionManager implements DrmSessionManager {

    /**
     * Created lazily by getCryptoType and set back to null by release once the open count reaches
     * zero; createSession asserts it is non-null, so getCryptoType must run before a session is
     * acquired.
     */
    private ExoMediaDrm mediaDrm;

    /**
     * Computed once in the constructor; its order matters, because findSupportedUuid returns the
     * first entry that has matching scheme data.
     */
    private final UUID[] supportedUuids;
    private final ExoMediaDrm.Provider callbackFactory;
    private final DrmEventListener eventListener;
    private final MediaDrmProvider mediaDrmProvider;
    private final boolean allowMultiSession;
    private final Handler eventHandler;
    /**
     * Starts as the builder's UUID (Widevine by default) and is overwritten by every getCryptoType
     * call; new sessions and property lookups use whatever value was set last.
     */
    private UUID uuid;

    /**
     * Track types that receive a placeholder session for unencrypted content. The builder always
     * passes an empty array, so linearSearch returns -1 for every track type and
     * acquireSession(int) then returns null.
     */
    private final int[] keyTypes;
    private final HashMap sessionProperties;
    private final IbisMediaDrmCallback schemeSelector;

    private final Context appContext;
    /**
     * Set to 0 here and passed unchanged to every session that createSession builds.
     */
    private int sessionMode;

    /**
     * Created once by setPlayer; KeyResponseListener asserts it is non-null, so a media DRM event
     * arriving before setPlayer throws.
     */
    volatile SessionMessageHandler messageHandler;

    final SessionListener sessionListener;
    private final ReleaseListener releaseListener;

    private PlayerId playbackListener;

    /**
     * Every session created and not yet released to zero references, the placeholder included; it
     * is searched for reuse in acquireSession and for a matching session id in
     * SessionMessageHandler.
     */
    private final List<IbisDrmSession> openSessions;

    /**
     * Recorded only when session sharing is off, and cleared when that session is released.
     */
    private IbisDrmSession lastSession;
    private IbisDrmSession placeholderSession;

    /**
     * Provisioning queue. Only the head session requests provisioning; the others wait until it
     * succeeds, fails or is released.
     */
    private final List<IbisDrmSession> pendingSessions;
    private boolean sessionSharing;
    /**
     * Compared by reference identity. Holds sessions whose only remaining reference is the
     * keep-alive one, each waiting for its delayed release on the playback handler.
     */
    private final Set<IbisDrmSession> identitySessions;
    /**
     * The builder sets 300000 ms. C.TIME_UNSET turns off the extra keep-alive reference and all
     * delayed releases.
     */
    private final long keepaliveTimeoutMs;

    private final OfflineLicenseManager offlineLicenseManager;

    private Looper playbackLooper;
    private Handler playbackHandler;
    private byte[] offlineLicenseKeySetId;

    /**
     * Incremented by prepare and decremented by release; resources are freed only when it returns
     * to zero.
     */
    private int openCount;

    private IbisDrmSessionManager(
            Context context,
            UUID secUuid,
            ExoMediaDrm.Provider mediaDrmCallback,
            MediaDrmProvider mediaDrmProvider,
            IbisMediaDrmCallback schemeSelector,
            HashMap sessionProperties,
            Handler eventHandler,
            DrmEventListener eventListener,
            boolean sessionSharing,
            int[] uuids,
            boolean allowMultiSessionInit,
            long keepaliveTimeoutMs){
        this.uuid= secUuid;
        this.callbackFactory= mediaDrmCallback;
        this.mediaDrmProvider=mediaDrmProvider;
        this.schemeSelector=schemeSelector;
        this.sessionProperties=sessionProperties;
        this.eventHandler=eventHandler;
        this.eventListener=eventListener;
        this.sessionSharing=sessionSharing;
        this.keyTypes=uuids;
        this.allowMultiSession=allowMultiSessionInit;
        this.sessionListener= new SessionListener();
        releaseListener= new ReleaseListener();
        appContext=context;
        sessionMode=0;
        openSessions = new ArrayList<>();
        pendingSessions = new ArrayList<>();
        identitySessions = Sets.newIdentityHashSet();
        this.keepaliveTimeoutMs=keepaliveTimeoutMs;
        offlineLicenseManager= new OfflineLicenseManager(context);
        // Read once at construction, so later changes to the configured scheme list are not seen
        // by this instance.
        supportedUuids= getSupportedSchemes(mediaDrmProvider);
    }

    public class SessionListener implements IbisDrmSession.SessionCallback {

        /**
         * Only the first queued session asks for provisioning, so a single request is in flight at
         * a time. For example, if sessions A and B both need it, A calls requestProvisioning, B is
         * only queued, and both reopen when provisioning completes.
         */
        @Override
        public void onProvisioningNeeded(IbisDrmSession session) {
            if (pendingSessions.contains(session)) {
                // This session is already in the list.
                return;
            }
            pendingSessions.add(session);
            if (pendingSessions.size() != 1) {
                // This is not the first session in the list.
                return;
            }
            session.requestProvisioning();
        }

        @Override
        public void onProvisioningDone() {
            // Iterate over a copy, the sessions are removed from the list while iterating.
            for ( IbisDrmSession session: new ArrayList<>(pendingSessions)) {
                pendingSessions.remove(session);
                session.reopenSession();
            }
        }

        @Override
        public void onProvisioningFailed(Exception error) {
            // Each waiting session receives the same provisioning error, then the queue is emptied
            // so a later session starts a fresh request.
            for ( IbisDrmSession session: pendingSessions) {
                session.reportError(error);
            }
            pendingSessions.clear();
        }
    }

    /**
     * Candidates are collected in a fixed order, Widevine then PlayReady, each paired with its
     * first matching scheme data; the final choice is left to schemeSelector. For example, init
     * data that carries only PlayReady yields one-element arrays. Null init data, or init data
     * with neither scheme, throws UnsupportedOperationException, which getCryptoType treats as a
     * generic failure.
     */
    private UUID selectSchemeUuid(DrmInitData drmInitData)
            throws Exception {
        if (drmInitData == null){
            throw new UnsupportedOperationException("no DRM initialization data");
        }
        List<UUID> schemeUuids = new ArrayList<>(2);
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>(2);
        UUID[] desiredSchemes =
                new UUID[] {C.WIDEVINE_UUID,  C.PLAYREADY_UUID};
        for (int i = 0; i < desiredSchemes.length; i++) {
            UUID uuid = desiredSchemes[i];
            DrmInitData.SchemeData schemeData = null;
            for (int j = 0; j < drmInitData.schemeDataCount; j++) {
                if (drmInitData.get(j).matches(uuid)) {
                    schemeData = drmInitData.get(j);
                    break;
                }
            }
            if (schemeData != null) {
                schemeUuids.add(uuid);
                schemeDatas.add(schemeData);
            }
        }
        if (schemeUuids.size() == 0) {
            throw new UnsupportedOperationException("no supported scheme");
        }
        return schemeSelector.chooseScheme(
                schemeUuids.toArray(new UUID[schemeUuids.size()]), schemeDatas.toArray(new DrmInitData.SchemeData[schemeDatas.size()]));
    }

    @Override
    public void setPlayer(Looper playbackLooper, PlayerId playbackListener) {
        attachLooper(playbackLooper);
        createMessageHandler(playbackLooper);
        this.playbackListener = playbackListener;
    }

    @Override
    public final void prepare() {
        openCount++;
    }

    @Override
    public DrmSession acquireSession(DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        DrmInitData drmInitData = format.drmInitData;
        if (drmInitData == null) {
            // Content is unencrypted.
            return acquireSession(MimeTypes.getTrackType(format.sampleMimeType));
        }
        List<DrmInitData.SchemeData> schemeDatas;
        byte[] keySetId;
        if (offlineLicenseKeySetId == null) {
            // getSchemeInitDatas collects every entry for the UUID that has data, while
            // selectSchemeData picks the single preferred entry; if either comes back empty, an
            // error session is returned.
            schemeDatas = getSchemeInitDatas(drmInitData, uuid, false);
            DrmInitData.SchemeData schemeData = selectSchemeData(format.drmInitData, uuid, false);
            if (schemeData == null || schemeDatas.isEmpty()) {
                final IllegalStateException exception =
                        new IllegalStateException("Media does not support uuid: " + uuid);
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    eventListener.onDrmSessionManagerError(exception,null,false);
                                }
                            });
                }
                return new ErrorStateDrmSession(new DrmSession.DrmSessionException(exception, 1000));
            }
            // Despite the variable's name, this holds the chosen scheme's init data, reduced to
            // the PSSH payload below API 21, and it is handed to the new session as its keySetId
            // argument.
            keySetId= adaptInitData(schemeData, uuid, mediaDrm);
        } else {
            keySetId = null;
            schemeDatas = null;
        }
        IbisDrmSession session=null;
        // With sharing, a session is reused only when its scheme data list equals this one.
        // Without sharing, the first open session is reused for every encrypted format, whatever
        // its scheme data.
        if (sessionSharing) {
            for (IbisDrmSession s : openSessions) {
                if (Util.areEqual(s.schemeDatas, schemeDatas)) {
                    session = s;
                    break;
                }
            }
        } else if (!openSessions.isEmpty()) {
            session = openSessions.get(0);
        }

        if (session == null) {
            // Create a new session.
            session = acquireSessionWithRetry(schemeDatas, keySetId, /* isPlaceholderSession= */ false, eventDispatcher);
            if (!sessionSharing) {
                lastSession = session;
            }
            openSessions.add(session);
        } else {
            // A reused session gains one more reference with no event dispatcher; the caller's
            // dispatcher is attached only when a new session is created.
            session.acquire((DrmSessionEventListener.EventDispatcher) null);
        }
        return session;
    }

    @Override
    public int getCryptoType(Format format) {
        try {
            this.uuid= selectSchemeUuid(format.drmInitData);
        } catch (PluginDrmCallback.InvalidUuidSelectionException e) {
            MediaLog.debug("IbisDrmSessionManager",e.getMessage());
            return 1;
        } catch (Exception e2) {
            this.uuid= findSupportedUuid(format.drmInitData);
        }
        if (uuid == null)  return 0;

        ExoMediaDrm mediaDrm = this.mediaDrm;
        int drmSchemeCryptoType;
        if (mediaDrm == null) {
            // Sharing is switched off for good for any scheme other than Widevine. This happens
            // before the instance is created, so the sessionSharing property below is only ever
            // set on a Widevine media DRM.
            if (!C.WIDEVINE_UUID.equals(uuid)) {
                sessionSharing = false;
            }
            // Created only when none exists; a later call that selects a different UUID updates
            // this.uuid but keeps the existing instance until release.
            this.mediaDrm = mediaDrmProvider.createMediaDrm(appContext, uuid);
            // Properties are applied before the event listener is attached and before any session
            // is opened on this instance.
            applyMediaDrmProperties();
            this.mediaDrm.setOnEventListener(new KeyResponseListener());
            drmSchemeCryptoType = Assertions.checkNotNull(this.mediaDrm).getCryptoType();
            if (sessionSharing) {
                MediaLog.info("IbisDrmSessionManager", "enabling sessionSharing");
                this.mediaDrm.setPropertyString("sessionSharing", "enable");
            }
        } else {
            drmSchemeCryptoType = Assertions.checkNotNull(mediaDrm).getCryptoType();
        }
        // Checked against every device-supported scheme, not only the UUID chosen above, and
        // evaluated after the media DRM has been created.
        if(this.isContentSupported(format.drmInitData)){
            return drmSchemeCryptoType;
        }
        else{
            return 1;
        }
    }

    /**
     * Looks up properties for the current uuid. String values go to setPropertyString and byte
     * arrays to setPropertyByteArray; values of any other type are skipped without a log. Keys are
     * cast to String. An IllegalStateException only skips that entry, while any other exception
     * propagates.
     */
    private void applyMediaDrmProperties() {
        Map<?, ?> mediaDrmProperties = this.schemeSelector.getMediaDrmProperties(uuid);
        if (mediaDrmProperties == null) {
            return;
        }
        for (Map.Entry<?, ?> entry : mediaDrmProperties.entrySet()) {
            try {
                if (entry.getValue() instanceof String) {
                    mediaDrm.setPropertyString((String) entry.getKey(), (String) entry.getValue());
                } else if (entry.getValue() instanceof byte[]) {
                    mediaDrm.setPropertyByteArray((String) entry.getKey(), (byte[]) entry.getValue());
                }
            } catch (IllegalStateException e) {
                // log the error but don't set the property
                MediaLog.warn("IbisDrmSessionManager","ignoring unsupported property "+ entry.getKey());
            }
        }
    }

    /**
     * Besides exact UUID matches, ClearKey also accepts entries marked with the common PSSH UUID.
     * With allowMissingData false, entries with null data are dropped; schemeSupportsContent
     * passes true so that entries without data still count as present.
     */
    private static List<DrmInitData.SchemeData> getSchemeInitDatas(
            DrmInitData drmInitData, UUID uuid, boolean allowMissingData) {
        List<DrmInitData.SchemeData> matchingSchemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            boolean uuidMatches = schemeData.matches(uuid)
                    || (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
            if (uuidMatches && (schemeData.data != null || allowMissingData)) {
                matchingSchemeDatas.add(schemeData);
            }
        }
        return matchingSchemeDatas;
    }

    private boolean isContentSupported(DrmInitData drmInitData) {
        for (UUID supportedUuid : supportedUuids) {
            if (schemeSupportsContent(drmInitData, supportedUuid)) {
                return true;
            }
        }
        return false;
    }

    private boolean schemeSupportsContent(DrmInitData drmInitData, UUID schemeUuid) {
        // With no entry for the scheme at all, the content is rejected before the scheme type is
        // examined.
        if (getSchemeInitDatas(drmInitData, schemeUuid, /* allowMissingData= */ true).isEmpty()) {
            return false;
        }
        String schemeType = drmInitData.schemeType;
        // Example: a schemeType of "cbcs" on API 23 returns false, while the same content on API
        // 24 returns true.
        if (schemeType == null || "cenc".equals(schemeType)) {
            // If there is no scheme information, assume patternless AES-CTR.
            return true;
        } else if ("cbc1".equals(schemeType)
                || "cbcs".equals(schemeType)
                || "cens".equals(schemeType)) {
            // API levels below 24 don't support schemes for pattern encryption.
            return Util.SDK_INT >= 24;
        }
        // Unknown schemes, assume one of them is supported.
        return true;
    }

    /**
     * The payload is extracted only below API 21 and only for FrameworkMediaDrm. If
     * parseSchemeSpecificData cannot parse the atom and returns null, the raw data is used
     * instead.
     */
    private static byte[] adaptInitData(
            DrmInitData.SchemeData schemeData, UUID uuid, ExoMediaDrm mediaDrm) {
        byte[] adaptedInitData = schemeData.data;
        if (Util.SDK_INT < 21 && mediaDrm instanceof FrameworkMediaDrm) {
            // Prior to L the Widevine CDM required data to be extracted from the PSSH atom.
            byte[] psshData =
                    PsshAtomUtil.parseSchemeSpecificData(adaptedInitData, uuid);
            if (psshData != null) {
                // Extraction succeeded, so return the extracted data.
                return psshData;
            }
        }

        return adaptedInitData;
    }

    @Override
    public final void release() {
        // Only the call that brings the count to zero frees anything. For example, two prepare
        // calls followed by one release leave the count at 1 and every session open.
        openCount--;
        if (openCount != 0) {
            return;
        }
        // A copy is iterated because releasing a session calls back into ReleaseListener, which
        // removes it from openSessions.
        List<IbisDrmSession> sessions = new ArrayList<>(openSessions);
        for (int i = 0; i < sessions.size(); i++) {
            ( sessions.get(i)).release((DrmSessionEventListener.EventDispatcher) null);
        }
        if (mediaDrm != null) {
            mediaDrm.release();
        }
        // Cleared so that the next getCryptoType call creates a fresh media DRM.
        mediaDrm= null;
    }

    // Internal methods.

    private UUID[] getSupportedSchemes(MediaDrmProvider mediaDrmProvider) {
        List<UUID> supportedSchemes = new ArrayList<>(2);
        // The configured value is a comma-separated list of scheme names. "widevine, playready"
        // yields Widevine then PlayReady, keeping the configured order, with each name kept only
        // if the provider supports it; unknown names are ignored.
        String configuredSchemes = AppConfig.getInstance().getString("player.supportedMediaDrmScheme");
        if (!TextUtils.isEmpty(configuredSchemes)){
            String[] schemes = configuredSchemes.split(",");
            for (String s: schemes) {
                String scheme= s.trim();
                if (scheme.equals("playready") && mediaDrmProvider.isSchemeSupported(C.PLAYREADY_UUID)) {
                    supportedSchemes.add(C.PLAYREADY_UUID);
                }
                else if(scheme.equals("widevine")&&mediaDrmProvider.isSchemeSupported(C.WIDEVINE_UUID)) {
                    supportedSchemes.add(C.WIDEVINE_UUID);
                }
            }
        }
        // If nothing was configured, or none of the configured schemes is supported, the default
        // order is PlayReady then Widevine, again filtered by device support.
        if (supportedSchemes.isEmpty()) {
            if (mediaDrmProvider.isSchemeSupported(C.PLAYREADY_UUID)) {
                supportedSchemes.add(C.PLAYREADY_UUID);
            }
            if (mediaDrmProvider.isSchemeSupported(C.WIDEVINE_UUID)) {
                supportedSchemes.add(C.WIDEVINE_UUID);
            }
        }
        return supportedSchemes.toArray(new UUID[supportedSchemes.size()]);
    }

    /**
     * Returns the first supported {@link UUID} that has scheme data in the init data.
     */
    private UUID findSupportedUuid(DrmInitData drmInitData) {
        if (drmInitData == null) {
            // Content is unencrypted.
            return null;
        }
        // supportedUuids is walked in order, so with both schemes present the first one in that
        // array wins.
        for (UUID supportedUuid : supportedUuids) {
            DrmInitData.SchemeData schemeData = null;
            for (int j = 0; j < drmInitData.schemeDataCount; j++) {
                if (drmInitData.get(j).matches(supportedUuid)) {
                    schemeData = drmInitData.get(j);
                    break;
                }
            }
            if (schemeData != null) {
                return supportedUuid;
            }
        }
        return null;
    }

    /** Forwards media DRM events to the message handler. */
    public class KeyResponseListener implements ExoMediaDrm.OnEventListener {
        private KeyResponseListener() {}

        @Override
        public void onEvent(ExoMediaDrm mediaDrm, byte[] sessionId, int event, int extra, byte[] data) {
            // The event code becomes Message.what and the session id becomes Message.obj, so
            // handling happens on the playback looper; the extra and data arguments are dropped.
            Assertions.checkNotNull(messageHandler)
                    .obtainMessage(event, sessionId)
                    .sendToTarget();
        }
    }

    /**
     * Note that requirePssh works like allowMissingData: when true, entries with null data are
     * also admitted. Below API 23 Widevine prefers PSSH version 0, and from API 23 on version 1.
     * Entries without data count as -1 and never match. If no preferred version is found, the
     * first applicable entry is returned; for example, on API 28 the entries [v0, v1] yield v1.
     */
    private static DrmInitData.SchemeData selectSchemeData(
            DrmInitData drmInitData, UUID uuid, boolean requirePssh) {
        List<DrmInitData.SchemeData> applicableSchemeDatas = new ArrayList<>(drmInitData.schemeDataCount);
        for (int i = 0; i < drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = drmInitData.get(i);
            boolean uuidMatches = schemeData.matches(uuid)
                    || (C.CLEARKEY_UUID.equals(uuid) && schemeData.matches(C.COMMON_PSSH_UUID));
            if (uuidMatches && (schemeData.data != null || requirePssh)) {
                applicableSchemeDatas.add(schemeData);
            }
        }
        if (applicableSchemeDatas.isEmpty()) {
            return null;
        }

        if (C.WIDEVINE_UUID.equals(uuid)) {
            // Prefer PSSH version 0 data below API 23 and PSSH version 1 data from API 23 on.
            for (int i = 0; i < applicableSchemeDatas.size(); i++) {
                DrmInitData.SchemeData schemeData = applicableSchemeDatas.get(i);
                int securityLevel = schemeData.hasData() ? PsshAtomUtil.parseVersion(schemeData.data) : -1;
                if (Util.SDK_INT < 23 && securityLevel == 0) {
                    return schemeData;
                } else if (Util.SDK_INT >= 23 && securityLevel == 1) {
                    return schemeData;
                }
            }
        }

        return applicableSchemeDatas.get(0);
    }

    /**
     * Supplies one shared placeholder session for clear tracks. Null is returned when there is no
     * media DRM, when the crypto type is 2 and the framework workaround flag is set, when the
     * track type is not in keyTypes, or when the crypto type is 1.
     */
    private DrmSession acquireSession(int trackType) {
        ExoMediaDrm mediaDrm = this.mediaDrm;
        if (mediaDrm == null) {
            return null;
        }
        ExoMediaDrm mediaDrmInstance = Assertions.checkNotNull(mediaDrm);
        if (mediaDrmInstance.getCryptoType() == 2 && FrameworkCryptoConfig.WORKAROUND_DEVICE_NEEDS_KEYS_TO_CONFIGURE_CODEC
                || Util.linearSearch(keyTypes, trackType) == -1
                || mediaDrmInstance.getCryptoType() == 1) {
            return null;
        }
        if (placeholderSession == null) {
            IbisDrmSession placeholderSession =
                    acquireSessionWithRetry(ImmutableList.of(), /* keySetId= */ new byte[0], /* isPlaceholderSession= */ true, /* eventDispatcher= */ null);
            openSessions.add(placeholderSession);
            this.placeholderSession = placeholderSession;
        } else {
            // Later requests share the same placeholder and only add a reference to it.
            placeholderSession.acquire((DrmSessionEventListener.EventDispatcher) null);
        }
        return placeholderSession;
    }

    private IbisDrmSession acquireSessionWithRetry(
            List<DrmInitData.SchemeData> schemeDatas, byte[] keySetId, boolean isPlaceholderSession,
            DrmSessionEventListener.EventDispatcher eventDispatcher) {
        // A failed creation is retried only once. The retry happens when the session is in the
        // error state, the cause is ResourceBusyException or the API level is below 19, and at
        // least one keep-alive session exists whose release might free device resources; a second
        // failure is returned as is.
        IbisDrmSession session = createSession(schemeDatas, keySetId,  isPlaceholderSession, eventDispatcher);
        if (session.getState() == DrmSession.STATE_ERROR
                && (Util.SDK_INT < 19
                        || Assertions.checkNotNull(session.getError()).getCause() instanceof ResourceBusyException)
                && !identitySessions.isEmpty()) {
            // Release the sessions kept alive without an event dispatcher and retry once.
            for (DrmSession acquiredSessionWithoutEventDispatcher : ImmutableList.copyOf(identitySessions)) {
                acquiredSessionWithoutEventDispatcher.release(null);
            }
            // The two releases balance the two acquires made in createSession, so the failed
            // session reaches zero references before the retry.
            session.release(eventDispatcher);
            if (keepaliveTimeoutMs != C.TIME_UNSET) {
                session.release((DrmSessionEventListener.EventDispatcher) null);
            }
            session = createSession(schemeDatas, keySetId, /* isPlaceholderSession= */ isPlaceholderSession, eventDispatcher);
        }
        return session;
    }

    /**
     * A factory for creating {@link IbisDrmSessionManager} instances.
     */
    public static final class Builder {

        private final Context appContext;
        private final HashMap sessionProperties;

        private UUID uuid;
        private ExoMediaDrm.Provider callbackFactory;
        private MediaDrmProvider mediaDrmProvider;

        private int[] keyTypes;
        private boolean sessionSharing;
        private boolean allowMultiSession;
        private long keepaliveTimeoutMs;
        private Handler eventHandler;
        private DrmEventListener eventListener;

        public Builder(Context context) {
            this.appContext=context;
            this.sessionProperties= new HashMap<>();
            this.uuid=C.WIDEVINE_UUID;
            this.callbackFactory=FrameworkMediaDrm.DEFAULT_PROVIDER;
            // The default provider ignores the Context argument and asks the framework media DRM
            // for both support checks and instance creation.
            this.mediaDrmProvider = new MediaDrmProvider() {
                @Override
                public boolean isSchemeSupported(UUID uuid) {
                    return FrameworkMediaDrm.isCryptoSchemeSupported(uuid);
                }

                @Override
                public ExoMediaDrm createMediaDrm(Context context, UUID uuid) {
                    return FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid);
                }
            };
            this.keyTypes= new int[0];
            this.keepaliveTimeoutMs= 300000L;
        }

        /**
         * Sets the media DRM session properties.
         *
         * @see ExoMediaDrm#setPropertyString(String, String)
         * @see ExoMediaDrm#setPropertyByteArray(String, byte[])
         * @param sessionProperties A map of media DRM session properties.
         * @return This builder.
         */
        @SuppressWarnings("unchecked")
        public Builder setSessionProperties(Map<String, String> sessionProperties){
            // Clearing first makes repeated calls replace the map rather than merge into it;
            // passing null leaves the map empty.
            this.sessionProperties.clear();
            if (sessionProperties != null) {
                this.sessionProperties.putAll(sessionProperties);
            }
            return this;
        }

        /**
         * Sets the {@link MediaDrmProvider}.
         *
         * @param mediaDrmProvider The {@link MediaDrmProvider}.
         * @return This builder.
         */
        public Builder setMediaDrmProvider(MediaDrmProvider mediaDrmProvider){
            this.mediaDrmProvider=mediaDrmProvider;
            return this;
        }

        /**
         * Sets if session sharing should be allowed. By default, session sharing is not enabled.
         *
         * @param sessionSharing Whether session sharing should be used.
         * @return This builder.
         */

        public Builder setSessionSharing(boolean sessionSharing){
            this.sessionSharing=sessionSharing;
            return  this;
        }

        /**
         * Sets the {@link DrmEventListener}.
         *
         * <p>Calling this method overrides any previously set {@link DrmEventListener}.
         *
         * @param eventHandler A handler to use when delivering events to {@code eventListener}.
         *     Optional, only required if a {@code eventListener} is provided.
         * @param eventListener An optional listener of events.
         * @return This builder.
         */

        public Builder setEventListener(Handler eventHandler, DrmEventListener eventListener){
            this.eventHandler=eventHandler;
            this.eventListener=eventListener;
            return this;
        }

        /**
         * Builds a new {@link IbisDrmSessionManager} using the current parameters.
         *
         * @param drmCallback The callback passed to the created sessions.
         * @return A new instance.
         */
        public IbisDrmSessionManager build(IbisMediaDrmCallback drmCallback) {
            // The builder's sessionProperties map is passed without copying, so a later
            // setSessionProperties call on this builder also changes the map held by managers
            // already built from it.
            return new IbisDrmSessionManager(
                    appContext,
                    uuid,
                    callbackFactory,
                    mediaDrmProvider,
                    drmCallback,
                    sessionProperties,
                    eventHandler,
                    eventListener,
                    sessionSharing,
                    keyTypes,
                    allowMultiSession,
                    keepaliveTimeoutMs);
        }
    }


    /**
     * The first call records the looper and creates the handler used for keep-alive releases;
     * every later call must pass the same looper.
     */
    private void attachLooper(Looper looper) {
        if (playbackLooper == null) {
            this.playbackLooper=looper;
            this.playbackHandler=new Handler(looper);
        } else {
            Assertions.checkState(playbackLooper == looper);
            Assertions.checkNotNull(looper);
        }
    }

    private void createMessageHandler(Looper playbackLooper) {
        // Created only once, so it stays bound to the first looper passed to setPlayer.
        if (messageHandler == null) {
            messageHandler= new SessionMessageHandler(playbackLooper);
        }
    }

    /**
     * Requires a media DRM and a playback looper, both asserted. The new session takes one
     * reference for the caller's dispatcher and, when keep-alive is enabled, a second reference
     * with no dispatcher. When the external count later drops back to that last reference,
     * ReleaseListener schedules its delayed release.
     */
    private IbisDrmSession createSession(
            List<DrmInitData.SchemeData> schemeDatas, byte[] keySetId, boolean isPlaceholderSession,
            DrmSessionEventListener.EventDispatcher eventDispatcher) {
        Assertions.checkNotNull(mediaDrm);
        // The builder never sets allowMultiSession, so in practice only placeholder sessions play
        // clear samples without keys.
        boolean playClearSamplesWithoutKeys = this.allowMultiSession | isPlaceholderSession;
        IbisDrmSession session = new IbisDrmSession(
                uuid,
                mediaDrm,
                this.sessionListener,
                releaseListener,
                schemeDatas,
                keySetId,
                this.sessionMode,
                playClearSamplesWithoutKeys,
                isPlaceholderSession,
                this.offlineLicenseKeySetId,
                this.offlineLicenseManager,
                this.sessionProperties,
                this.schemeSelector,
                Assertions.checkNotNull(playbackLooper),
                eventHandler,
                eventListener);
        session.acquire(eventDispatcher);
        if (this.keepaliveTimeoutMs != C.TIME_UNSET) {
            session.acquire((DrmSessionEventListener.EventDispatcher) null);
        }
        return session;
    }

    /**
     * Performs the same cleanup as the zero-reference branch of ReleaseListener. If the released
     * session headed a provisioning queue of two or more, the next session takes over
     * provisioning. For example, with [A, B, C] and A released, B requests provisioning and the
     * queue becomes [B, C].
     */
    public void onSessionReleased(DrmSession session) {
        openSessions.remove(session);
        if (placeholderSession == session) {
            placeholderSession = null;
        }
        if (lastSession == session) {
            lastSession = null;
        }
        if (pendingSessions.size() > 1 && pendingSessions.get(0) == session) {
            (pendingSessions.get(1)).requestProvisioning();
        }
        pendingSessions.remove(session);
    }

    public class SessionMessageHandler extends Handler {

        public SessionMessageHandler(Looper playbackLooper) {
            super(playbackLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null session ids are ignored. Only the first open session with a matching id
            // receives the event, and events for unknown ids are dropped.
            byte[] sessionId = (byte[]) msg.obj;
            if (sessionId == null) {
                return;
            }
            for ( IbisDrmSession session:openSessions) {
                if (session.hasSessionId(sessionId)) {
                    session.onSessionEvent(msg.what);
                    break;
                }
            }
        }
    }

    /** An interface for creating {@link ExoMediaDrm} instances. */
    public interface MediaDrmProvider {
        /**
         * Returns whether the provider supports creating {@link ExoMediaDrm} instances for the
         * given {@link UUID}.
         */
        boolean isSchemeSupported(UUID uuid);

        /**
         * Creates an instance for the given {@link UUID}.
         */
        ExoMediaDrm createMediaDrm(Context context, UUID uuid);
    }

    /**
     * Implements the keep-alive timeout with the playback handler, using each session object as
     * the message token so its pending release can be cancelled on its own.
     */
    public class ReleaseListener implements IbisDrmSession.ReferenceListener {
        private ReleaseListener() {}

        @Override
        public void onReferenceAcquired(IbisDrmSession session, int newReferenceCount) {
            // Any new reference cancels a pending delayed release and takes the session out of the
            // keep-alive set.
            if (keepaliveTimeoutMs != C.TIME_UNSET) {
                ( identitySessions).remove(session);
                Assertions.checkNotNull(playbackHandler).removeCallbacksAndMessages(session);
            }
        }

        @Override
        public void onReferenceReleased(IbisDrmSession session, int newReferenceCount) {
            // A count of 1 means only createSession's keep-alive reference remains. For example,
            // with a 300000 ms timeout and an uptime of 10000 ms, the final release runs at uptime
            // 310000 unless the session is acquired again first.
            if (newReferenceCount == 1 && keepaliveTimeoutMs != C.TIME_UNSET) {
                // Keep the session alive for keepaliveTimeoutMs before releasing it.
                identitySessions.add(session);
                Assertions.checkNotNull(playbackHandler)
                        .postAtTime(
                                () -> session.release((DrmSessionEventListener.EventDispatcher) null),
                                session,
                                keepaliveTimeoutMs + SystemClock.uptimeMillis());
            } else if (newReferenceCount == 0) {
                // At zero references the session leaves every list. If it headed a provisioning
                // queue of two or more, the next queued session requests provisioning, and any
                // pending delayed release for it is cancelled.
                openSessions.remove(session);
                if (placeholderSession == session) {
                    placeholderSession = null;
                }
                if (lastSession == session) {
                    lastSession = null;
                }
                if (pendingSessions.size() > 1 && pendingSessions.get(0) == session) {
                    pendingSessions.get(1).requestProvisioning();
                }
                pendingSessions.remove(session);
                if (keepaliveTimeoutMs != C.TIME_UNSET) {
                    Assertions.checkNotNull(playbackHandler).removeCallbacksAndMessages(session);
                    identitySessions.remove(session);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Lists the number of open sessions followed by each session's own toString, joined with
        // commas.
        return "IbisDrmSessionManager(" +
                "open=" + openSessions.size()
                + ",sessions=" + TextUtils.join(",",openSessions)
                + ")";
    }
}
