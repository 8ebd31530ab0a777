/*
 * Returns a new, empty FrequencyCapFilters.Builder from the Android ad services API on each call.
 */
package unnamed;

import android.adservices.common.FrequencyCapFilters;

public abstract class FrequencyCapFiltersFactory {

    public static FrequencyCapFilters.Builder createBuilder() {
        return new FrequencyCapFilters.Builder();
    }

}
