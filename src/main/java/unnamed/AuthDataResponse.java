package unnamed;

/**
 * Reply of the licence server to an auth-URL request: where to authenticate the user.
 */
public class AuthDataResponse extends ResponseStatus implements Response {
    public String authData;

    public String getAuthData() {
        return authData;
    }

    public void setAuthData(String authData) {
        this.authData = authData;
    }

}
