/*
 * Returns a new LeaveCustomAudienceRequest.Builder on each call, with nothing set yet.
 */
package unnamed;

import android.adservices.customaudience.LeaveCustomAudienceRequest;

public abstract class LeaveAudienceBuilders {
    public static LeaveCustomAudienceRequest.Builder createLeaveBuilder() {
        return new LeaveCustomAudienceRequest.Builder();
    }
}
