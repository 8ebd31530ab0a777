/*
 * Static helper that creates a web trigger registration request builder from a list of trigger
 * parameters and a destination Uri.
 */
package unnamed;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

public abstract class WebTriggerRequestFactory {
  public static WebTriggerRegistrationRequest.Builder createWebTriggerBuilder(
      List triggerParams, Uri destination) {
    return new WebTriggerRegistrationRequest.Builder(triggerParams, destination);
  }
}
