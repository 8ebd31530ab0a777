/*
 * Static helper that creates a KeyedFrequencyCap builder from an ad counter key, a maximum count
 * and an interval.
 */
package unnamed;

import android.adservices.common.KeyedFrequencyCap;

import java.time.Duration;

public abstract class FrequencyCapFactory {
  public static KeyedFrequencyCap.Builder createFrequencyCapBuilder(
      int adCounterKey, int maxCount, Duration interval) {
    return new KeyedFrequencyCap.Builder(adCounterKey, maxCount, interval);
  }
}
