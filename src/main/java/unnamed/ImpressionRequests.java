package unnamed;

import android.adservices.adselection.ReportImpressionRequest;

/** Ad impression requests helper class. */
public abstract class ImpressionRequests {

  /** Creates a report impression request for the given ad selection. **/
  public static ReportImpressionRequest createRequest(long adSelectionId) {

      // Only the ad selection id is set on the request.
      return new ReportImpressionRequest(adSelectionId);
  }
}
