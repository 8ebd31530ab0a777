package unnamed;

import com.ixvano.android.openidconnectsdk.auth.RpCookieAuthenticationResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RP cookie sign-in state: the refresh token that the last RP cookie authentication returned.
 * It is stored as JSON (RpCookieAuthManager.AuthStateStore, MultiCookieStore).
 */
public class RpState {
    private String refreshToken;

    public String getRefreshToken() {
        return refreshToken;
    }

    /** Takes the token of a successful RP cookie authentication. */
    public void update(RpCookieAuthenticationResponse response) {
        refreshToken = response.getToken();
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        JsonHelper.putOptionalString(json, "refreshToken", refreshToken);
        return json.toString();
    }

    public static RpState fromJson(String json) throws JSONException {
        RpState state = new RpState();
        state.refreshToken = JsonHelper.getOptionalString(new JSONObject(json), "refreshToken");
        return state;
    }
}
