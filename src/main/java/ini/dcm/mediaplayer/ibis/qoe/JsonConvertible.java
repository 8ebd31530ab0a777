/*
 * Contract for QoE records that render themselves as a JSON object.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
  JSONObject toJsonObject() throws JSONException;
}
