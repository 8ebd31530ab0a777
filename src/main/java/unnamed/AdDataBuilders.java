/*
 * Returns a new AdData.Builder on each call, with no fields set.
 */
package unnamed;

import android.adservices.common.AdData;

public abstract class AdDataBuilders {
    public static AdData.Builder createBuilder() {
        return new AdData.Builder();
    }
}
