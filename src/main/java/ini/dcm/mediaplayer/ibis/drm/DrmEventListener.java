/*
 * Callback interface for DRM key lifecycle events; the restore and removal callbacks default to
 * doing nothing, so implementers need only supply the other four.
 */
package ini.dcm.mediaplayer.ibis.drm;

import java.util.UUID;

public interface DrmEventListener {
    void onDrmKeysLoaded(UUID sesionId, KeyResponseInfo manager);
    default void onDrmKeysRestored(){
    }
    void onDrmKeysLoadStarted(UUID sessionId);
    default void onDrmKeysRemoved() {
    }

    void onDrmSessionManagerError(Exception e, KeyResponseInfo manager, boolean isTerminalError);

    void onDrmKeyRequest(byte[] mediaId);
}
