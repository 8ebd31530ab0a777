package unnamed;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;

public abstract class AdImpressionRequests {

    /**
     * Creates a {@link ReportImpressionRequest}.
     *
     * @param adSelectionId the id of the ad selection
     */
    public static ReportImpressionRequest createReportImpressionRequest(
            long adSelectionId,
            AdSelectionConfig adSelectionConfig) {
       // The id and config are passed through unchanged, with no checks of their own here.
       return new ReportImpressionRequest(adSelectionId, adSelectionConfig);
    }
}
