package unnamed;

import android.media.session.MediaSessionManager;

public abstract class RemoteUserInfoFactory {
  /**
   * Creates an instance of {@link android.media.session.MediaSessionManager.RemoteUserInfo}.
   *
   * @param packageName The package name of the remote user.
   * @param pid         The pid of the remote user.
   * @param uid         The uid of the remote user.
   */
  public static MediaSessionManager.RemoteUserInfo create(String packageName, int pid, int uid) {
    // The RemoteUserInfo constructor exists only from Android API 28, so callers must guard the
    // SDK level.
    return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
  }
}
