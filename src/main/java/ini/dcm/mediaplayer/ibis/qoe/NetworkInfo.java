/*
 * Describes the current network as an optional carrier and a type that Types.toWireName converts
 * to a string at construction. toJsonObject nests the carrier's own JSON when there is one and
 * always writes the type.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfo implements JsonConvertible {
    @Nullable
    final Carrier carrier;
    final String type;

    public NetworkInfo(Carrier carrier, Types.NetworkType type) {
        this.carrier = carrier;
        this.type = Types.toWireName(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject out = new JSONObject();

        if (carrier != null) {
            out.put("carrier", carrier.toJsonObject());
        }

        out.put("type", type);

        return out;
    }
}
