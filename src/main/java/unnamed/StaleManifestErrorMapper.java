package unnamed;

import com.google.android.exoplayer2.source.dash.DashManifestStaleException;

/**
 * Maps a stale DASH manifest error to a player error code.
 */
public class StaleManifestErrorMapper implements ini.dcm.mediaplayer.ibis.c.a_2 {

  public static final ini.dcm.mediaplayer.ibis.c.a_2 INSTANCE = new StaleManifestErrorMapper();

  @Override
  public ini.dcm.mediaplayer.ibis.c.b a(Throwable throwable) {
    try {
      // Rethrowing dispatches on the runtime type. A null argument throws NullPointerException,
      // which the second catch turns into a null result.
      throw throwable;
    } catch (DashManifestStaleException e) {
      return new ini.dcm.mediaplayer.ibis.c.b(2, 1, -100553, throwable);
    } catch (Throwable t) {
      // Ignore.
    }
    // Null means this mapper does not recognise the error.
    return null;
  }

  public static ini.dcm.mediaplayer.ibis.c.a_2 getInstance() {
    return INSTANCE;
  }

}
