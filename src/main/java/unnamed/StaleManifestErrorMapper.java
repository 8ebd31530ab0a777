/*
 * Turns a DashManifestStaleException into a ParsedException with fixed codes that keeps the
 * original throwable. Any other throwable yields null.
 */
package unnamed;

import com.google.android.exoplayer2.source.dash.DashManifestStaleException;

import ini.dcm.mediaplayer.ibis.ExceptionParser;

/**
 * Maps a stale DASH manifest error to a player error code.
 */
public class StaleManifestErrorMapper implements ExceptionParser.Parser {

  public static final ExceptionParser.Parser INSTANCE = new StaleManifestErrorMapper();

  @Override
  public ExceptionParser.ParsedException parse(Throwable throwable) {
    try {
      // Rethrowing lets the catch clauses match by type. A null argument raises
      // NullPointerException, which the generic catch absorbs, so the method returns null.
      throw throwable;
    } catch (DashManifestStaleException e) {
      return new ExceptionParser.ParsedException(2, 1, -100553, throwable);
    } catch (Throwable t) {
      // Ignore.
    }
    return null;
  }

  public static ExceptionParser.Parser getInstance() {
    return INSTANCE;
  }

}
