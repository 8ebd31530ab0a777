package unnamed;

/**
 * What the user last entered to obtain a content licence (user id, password or licence id), and
 * the store's certificate session id; the licence dialogs refill their fields from it.
 */
public class CertificateSession {
    public static final CertificateSession INSTANCE = new CertificateSession();

    public enum Status {
        NONE,
        LICENSE_ID,
        OFFLINE
    }

    public enum AuthType {
        NONE,
        USER_ID,
        USER_ID_AND_PASS
    }

    public volatile String sessionId;
    public volatile Status status = Status.NONE;
    public volatile AuthType authType = AuthType.NONE;
    public volatile String userId;
    public volatile String password;
    public volatile String licenseId;

    public static CertificateSession getInstance() {
        return INSTANCE;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** A session exists once the store gave a certificate session id. */
    public boolean isEnabled() {
        return sessionId != null && sessionId.length() > 0;
    }

    public Status getStatus() {
        return status;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public synchronized void setUser(String userId, String password) {
        this.userId = userId;
        this.password = password;
        this.authType = password == null ? AuthType.USER_ID : AuthType.USER_ID_AND_PASS;
    }

    public synchronized void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
        this.status = Status.LICENSE_ID;
    }

    public synchronized void setOfflinePassword(String password) {
        this.password = password;
        this.status = Status.OFFLINE;
    }
}
