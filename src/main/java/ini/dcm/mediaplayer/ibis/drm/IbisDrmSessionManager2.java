/*
 * Wraps an IbisDrmSessionManager delegate, adding counted prepare and release and, for Widevine in
 * multi-session mode, one session per matching key. acquireSession first asks the delegate for a
 * session for the whole format. In that mode it also acquires a session for each matching scheme
 * data entry, keeps them in cachedSessions, expires unused cached sessions, and returns a session
 * built from the last matching entry. Only the first prepare, and the release that brings the
 * count back to zero, reach the delegate. Provisioning callbacks are passed through to the
 * delegate's sessionListener.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.PlayerId;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;


public class IbisDrmSessionManager2 implements DrmSessionManager, IbisDrmSession.SessionCallback {
    private Looper playbackLooper;
    private Handler playbackHandler;
    private PlayerId playerIdentifier;

    private final IbisDrmSessionManager delegate;

    /**
     * Counts prepare calls not yet matched by release; post-increment in prepare means only the
     * call that finds 0 prepares the delegate.
     */
    private int acquireCount = 0;

    /**
     * expirationTimeMs uses SystemClock.elapsedRealtime milliseconds and stays TIME_UNSET until
     * the session is first found unused.
     */
    public class SessionEntry {
        DrmSession session;
        long expirationTimeMs = C.TIME_UNSET;
    }

    private final List<SessionEntry> cachedSessions;
    final boolean multiSession;
    /**
     * Taken from the first acquired session whose format carries DRM init data, then kept for the
     * life of this manager.
     */
    private UUID drmSchemeUuid;

    /**
     * The looper is recorded only here; the delegate received its looper from drmHandler in the
     * constructor.
     */
    @Override
    public void setPlayer(Looper playbackLooper, PlayerId playerIdentifier) {
        attachLooper(playbackLooper);
        this.playerIdentifier = playerIdentifier;
    }

    @Override
    public final void prepare() {
        if (acquireCount++ != 0) {
            return;
        }
        delegate.prepare();
    }

    @Override
    public int getCryptoType(Format format) {
        return this.delegate.getCryptoType(format);
    }

    @Override
    public DrmSession acquireSession(DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        DrmSession session = delegate.acquireSession(eventDispatcher, format);
        // Formats without DRM init data get the delegate's session as is, and the scheme UUID is
        // not learned from them.
        if (format.drmInitData == null) {
            return session;
        }

        if (this.drmSchemeUuid == null) {
            this.drmSchemeUuid = session.getSchemeUuid();
        }
        // When multi-session is off or the scheme is not Widevine, targetIdx stays -1 and the
        // first session is returned unchanged.
        boolean isWidevine = multiSession && isWidevine(this.drmSchemeUuid);
        int targetIdx = -1;
        if (isWidevine) {
            long now = SystemClock.elapsedRealtime();
            List<DrmSession> sessions = new ArrayList<>();
            // For init data with three entries where indexes 0 and 2 match the scheme, two
            // sessions are acquired and targetIdx ends at 2.
            for (int i = 0; i < format.drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = format.drmInitData.get(i);
                if (schemeData.matches(this.drmSchemeUuid)) {
                    DrmSession s = delegate.acquireSession(
                        null,
                        format.buildUpon().setDrmInitData(new DrmInitData(schemeData)).build()
                    );
                    sessions.add(s);
                    targetIdx = i;
                }
            }
            // Cached sessions that were acquired again are released here and re-added below;
            // the others are released 60 s after they were first found unused.
            for (int i = cachedSessions.size() - 1; i >= 0; i--) {
                SessionEntry entry = cachedSessions.get(i);
                boolean isActiveSession = false;
                for (DrmSession s : sessions) {
                    if (s == entry.session) {
                        isActiveSession = true;
                        break;
                    }
                }
                if (isActiveSession) {
                    // Matching is by object identity: a cached session returned again by this call
                    // loses its old entry here, and the entry added below takes its place.
                    cachedSessions.remove(i).session.release(null);
                } else if (entry.expirationTimeMs == C.TIME_UNSET) {
                    // The deadline is checked only on later acquireSession calls. For example, a
                    // session first found unused at 10 000 ms gets a deadline of 70 000 ms and is
                    // released by the first call after that.
                    entry.expirationTimeMs = now + 60000;
                } else if (now > entry.expirationTimeMs) {
                    cachedSessions.remove(i).session.release(null);
                }
            }
            for (DrmSession s: sessions) {
                SessionEntry entry = new SessionEntry();
                entry.session = s;
                entry.expirationTimeMs = C.TIME_UNSET;
                this.cachedSessions.add(entry);
            }
        }
        if (targetIdx >= 0) {
            // The whole-format session is released before a session is acquired for only the
            // chosen scheme data entry.
            session.release(null);
            DrmInitData.SchemeData schemeData = format.drmInitData.get(targetIdx);
            session = this.delegate.acquireSession(
                null,
                format.buildUpon().setDrmInitData(new DrmInitData(schemeData)).build()
            );
        }
        return session;
    }

    private boolean isWidevine(final UUID uuid) {
        return uuid != null && uuid.equals(C.WIDEVINE_UUID);
    }

    @Override
    public void onProvisioningNeeded(IbisDrmSession session) {
        delegate.sessionListener.onProvisioningNeeded(session);
    }

    @Override
    public void onProvisioningDone() {
        delegate.sessionListener.onProvisioningDone();
    }

    @Override
    public void onProvisioningFailed(Exception exception) {
        delegate.sessionListener.onProvisioningFailed(exception);
    }

    /**
     * Synchronized so that concurrent setPlayer calls cannot both see a null looper and create two
     * handlers.
     */
    private synchronized void attachLooper(Looper playbackLooper) {
        assertPlaybackLooperIsSetOrMatches(playbackLooper);
    }
    /**
     * The first looper is stored and a Handler is created on it; later calls compare against the
     * stored looper.
     */
    private void assertPlaybackLooperIsSetOrMatches(Looper playbackLooper) {
        if (this.playbackLooper == null) {
            this.playbackLooper = playbackLooper;
            this.playbackHandler = new Handler(playbackLooper);
        } else {
            com.google.android.exoplayer2.util.b.b(this.playbackLooper == playbackLooper);
            com.google.android.exoplayer2.util.b.a(this.playbackHandler);
        }
    }

    /**
     * drmHandler supplies both the event-listener handler and the delegate's looper, so it must
     * not be null. multiSession also turns on session sharing in the delegate.
     */
    public IbisDrmSessionManager2(
        final Context context,
        final IbisDrmSessionManager.MediaDrmProvider mediaDrmProvider,
        final IbisMediaDrmCallback drmConfig,
        final HashMap<String, String> multiSessionKeyRequestProperties,
        final Handler drmHandler,
        final DrmEventListener drmEventListener,
        final boolean multiSession
    ) {
        this.multiSession = multiSession;
        this.cachedSessions = new ArrayList<>();
        this.delegate = new IbisDrmSessionManager.Builder(context)
            .setMediaDrmProvider(mediaDrmProvider)
            .setEventListener(drmHandler, drmEventListener)
            .setSessionSharing(multiSession)
            .setSessionProperties(multiSessionKeyRequestProperties)
            .build(drmConfig);
        this.delegate.setPlayer(drmHandler.getLooper(), PlayerId.UNSET);
    }

    @Override
    public final void release() {
        // Pre-decrement means only the call that brings the count to zero frees the cached
        // sessions and the delegate; a release with no prior prepare drops the count to -1 and
        // returns.
        if (--acquireCount != 0) {
            return;
        }
        for (SessionEntry entry : this.cachedSessions) {
            entry.session.release(null);
        }
        this.cachedSessions.clear();
        delegate.release();
    }
}
