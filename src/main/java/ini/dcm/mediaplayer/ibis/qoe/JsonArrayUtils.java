/*
 * Converts an array of JsonConvertible objects into an org.json JSONArray by calling toJsonObject
 * on each element in array order; a null array gives null instead of an empty array.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonArrayUtils {

    public static JSONArray toJsonArray(JsonConvertible[] jsonConvertibles) throws JSONException {
        if (jsonConvertibles == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (JsonConvertible jc : jsonConvertibles) {
            jsonArray.put(jc.toJsonObject());
        }
        return jsonArray;
    }


}
