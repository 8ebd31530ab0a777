/*
 * Creates an Android RoutingSessionInfo.Builder from a session id and a client package name.
 */
package unnamed;

import android.media.RoutingSessionInfo;

public abstract class RoutingSessionBuilders {
  public static RoutingSessionInfo.Builder newRoutingSessionBuilder(String id, String clientPackageName)
  {
    return new RoutingSessionInfo.Builder(id, clientPackageName);
  }
}
