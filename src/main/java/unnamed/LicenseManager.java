/*
 * Handles the licences of one capsule's content against local licence files and the licence
 * server. The constructor sets the server URL. initialize must then supply the capsule's data
 * before requestLicense or requestPassword, which read serviceInfo and config. Stored licences are
 * found by listing the content's files and skipping "info". New licences come from
 * authorizeLicenseId, which sends an issue request and saves each issued licence that has no error
 * and a matching policy.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.auth.error.CodedException;
import auth.dialog.AuthDialogActivity;
import auth.dialog.LicenseIdDialog;
import auth.dialog.PasswordDialog;
import auth.dialog.UserIdDialog;
import auth.dialog.UserIdPasswordDialog;
import auth.error.AuthException;
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.cypherdrm.license.manager.PublicKeyManager;
import jp.co.ralbedor.android.cypherdrm.license.model.License;
import jp.co.ralbedor.android.cypherdrm.license.model.Policy;

/**
 * Licence handling for one capsule: finds the stored licence of its content, asks the user (user
 * id, user id and password, or licence id) and the licence server for a new one, and asks for the
 * password of embedded content. The capsule's service information 4 names the licence server.
 */
public class LicenseManager {
    /**
     * Values of config.getAuthType that choose the dialog in requestLicense. Any other value makes
     * it throw code 613.
     */
    public static final int AUTH_TYPE_USER_ID = 1;
    public static final int AUTH_TYPE_USER_ID_AND_PASSWORD = 2;
    public static final int AUTH_TYPE_LICENSE_ID = 8;

    /**
     * Fixed for each manager; it scopes every file lookup and every licence and policy built here.
     */
    public final String serviceId;
    public final LicenseContext context;
    public String contentId;
    public CapsuleServiceInfo serviceInfo;
    public CapsuleConfig config;
    public Flags flags;
    public String contentName;

    /**
     * Sets the URL on the client that LicenseServerClient.getInstance returns, which later issue
     * requests go through.
     */
    public LicenseManager(String serviceId, String licenseServerUrl) {
        this.serviceId = serviceId;
        this.context = new LicenseContext(serviceId);
        LicenseServerClient.getInstance().setServerUrl(licenseServerUrl);
    }

    /**
     * separatorLength and licenseLength go into the LicenseContext that the dialogs read for the
     * licence id layout.
     */
    public void initialize(String contentId, CapsuleServiceInfo serviceInfo, CapsuleConfig config, Flags flags,
                           int separatorLength, int licenseLength, String contentName) {
        this.contentId = contentId;
        this.serviceInfo = serviceInfo;
        this.config = config;
        this.flags = flags;
        this.contentName = contentName;
        this.context.hyphenInterval = separatorLength;
        this.context.licenseIdLength = licenseLength;
    }

    /**
     * Only serviceInfo and flags are cleared. After this, requestLicense and requestPassword build
     * their strings from a null serviceInfo until initialize runs again.
     */
    public void release() {
        this.serviceInfo = null;
        this.flags = null;
    }

    /** The licence server's public key, which the capsule's file information is opened with. */
    public byte[] createFileInfoBytes() throws AuthException {
        try {
            // A CodedException is rethrown as an AuthException with the same code and message, so
            // callers handle one exception type. A null key becomes code 603.
            byte[] key = PublicKeyManager.getInstance().getPublicKey();
            if (key == null) {
                throw new AuthException(603, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"));
            }
            return key;
        } catch (CodedException e) {
            throw new AuthException(e.getErrorCode(), e.getMessage(), e);
        }
    }

    /**
     * Only checks that a licence file exists for the content; the policy list is not used.
     */
    public boolean isLicenseValid(String contentId, ArrayList<String> policies) throws AuthException {
        return FileManager.getInstance().hasLicense(serviceId, contentId);
    }

    /** The stored licence of the content, which the capsule checks before it opens. */
    public byte[] buildRequest(String contentId, ArrayList<String> policies) throws AuthException {
        // Names are tried in list order and the first non-null data wins. A null list, a list
        // holding only "info", or no readable data all end in code 1209.
        List names = FileManager.getInstance().listContentFiles(serviceId, contentId);
        if (names != null) {
            for (Object name : names) {
                if ("info".equals(name)) {
                    continue;
                }
                byte[] data = FileManager.getInstance().readFileAt((String) name, serviceId, contentId, FileType.LICENSE_FILE);
                if (data != null) {
                    return data;
                }
            }
        }
        throw new AuthException(1209, ErrorMessages.getMessage("LI_AUTH_ERROR_NOT_FOUND"));
    }

    public void fetchLicense(String contentId, LicenseFetchCallback callback, Activity activity) {
        // Reads local files only; no server request or dialog is involved.
        License license = readLicense(contentId);
        if (license != null) {
            callback.onLicense(license);
        } else {
            callback.onFailed();
        }
    }

    /** Reads the first licence file of the content; file names are licenceId[-deviceId]. */
    public License readLicense(String contentId) {
        List names = FileManager.getInstance().listContentFiles(serviceId, contentId);
        if (names == null) {
            return null;
        }
        for (Object name : names) {
            if ("info".equals(name)) {
                continue;
            }
            // The split limit of 2 keeps further hyphens in the device id: "L1-D-2" gives licence
            // id "L1" and device id "D-2". A name without a hyphen gives a null device id.
            String[] parts = ((String) name).split("-", 2);
            License license = new License();
            license.setServiceId(serviceId);
            license.setContentId(contentId);
            license.setLicenseId(parts[0]);
            license.setDeviceId(parts.length > 1 ? parts[1] : null);
            // The License with its ids set is the data source that readFile works on, and the
            // first file that reads successfully is returned.
            CypherFile file = new CypherFile(FileType.LICENSE_FILE);
            file.setDataSource(license);
            try {
                if (file.readFile()) {
                    return (License) file.getDataSource();
                }
            } catch (Exception e) {
                // An exception from one file is logged and the next name is tried.
                DrmLog.logThrowable(e);
            }
        }
        return null;
    }

    /**
     * Shows the dialog that the capsule's authentication type asks for. The callback hears the
     * outcome: onSuccess once a licence was issued and stored.
     */
    public void requestLicense(String contentId, ArrayList<String> policies, LicenseUiCallback callback, Activity activity)
            throws AuthException {
        CapsuleStrings strings = new CapsuleStrings(serviceInfo, config);
        AuthDialogActivity dialog;
        switch (config.getAuthType()) {
            case AUTH_TYPE_USER_ID:
                dialog = new UserIdDialog(strings, contentId, activity, contentId);
                break;
            case AUTH_TYPE_USER_ID_AND_PASSWORD:
                dialog = new UserIdPasswordDialog(strings, contentId, activity, contentId);
                break;
            case AUTH_TYPE_LICENSE_ID:
                dialog = new LicenseIdDialog(strings, contentId, activity, contentId);
                break;
            default:
                dialog = null;
                break;
        }
        // An unknown auth type or a missing activity throws code 613, and no dialog is shown.
        if (dialog == null || activity == null) {
            throw new AuthException(613, ErrorMessages.getMessage("LI_AUTH_ERROR_NOT_AVAILABLE"));
        }
        // Builds one License2 per policy, holding only the content and policy ids, for the dialog
        // to request. An empty policy list gives an empty list.
        List<License2> items = new ArrayList<License2>();
        for (String policyId : policies) {
            License2 item = new License2();
            item.setContentId(contentId);
            item.setPolicyId(policyId);
            items.add(item);
        }
        dialog.setManager(this);
        // The dialog gets a main-looper handler whichever thread calls this method.
        dialog.setHandler(new Handler(Looper.getMainLooper()));
        dialog.setItems(items);
        dialog.setCallback(callback);
        dialog.showDialog(0);
    }

    /**
     * Asks the licence server to issue the licences of items to this user (user id and password)
     * or for this licence id, and stores what it issues. False when it issued none.
     */
    public boolean authorizeLicenseId(String productId, String licenseId, List items, String userId, String password)
            throws AuthException {
        // Licence id and user go into CertificateSession only when given, so a null argument
        // leaves any earlier value there.
        if (licenseId != null) {
            CertificateSession.getInstance().setLicenseId(licenseId);
        }
        if (userId != null) {
            CertificateSession.getInstance().setUser(userId, password);
        }
        LicenseParser response;
        try {
            // Each request carries a new 16-byte random challenge.
            byte[] challenge = new CryptoJni().createRandomBytes(16);
            response = LicenseServerClient.getInstance().sendIssueRequest(userId, challenge, password, licenseId,
                    items, new Date(), false, null);
        } catch (CodedException e) {
            throw new AuthException(e.getErrorCode(), e.getMessage(), e);
        }
        // A null reply counts as nothing issued.
        if (response == null) {
            return false;
        }
        boolean stored = false;
        for (License2 issued : response.getLicenses()) {
            if (issued.getError() != 0) {
                continue;
            }
            License license = new License(serviceId, issued);
            // The licence takes the policy whose id equals its own. If several match, the last one
            // is kept. A licence with no match is not stored.
            for (Policy2 policy : response.getPolicies()) {
                if (policy.getPolicyId() != null && policy.getPolicyId().equals(issued.getPolicyId())) {
                    license.setPolicy(new Policy(serviceId, policy));
                }
            }
            if (license.getPolicy() == null) {
                continue;
            }
            CypherFile file = new CypherFile(FileType.LICENSE_FILE);
            file.setNewFile();
            file.setDataSource(license);
            // |= keeps the result true once any save succeeded: two saves returning false and then
            // true give true.
            stored |= file.saveFile();
        }
        return stored;
    }

    /** Asks for the password of embedded content; the capsule checks each entry. */
    public void requestPassword(String contentId, final PasswordCallback callback, Activity activity) {
        // No dialog can be shown without an activity, so the callback fails at once.
        if (activity == null) {
            callback.onFailed();
            return;
        }
        PasswordDialog dialog = new PasswordDialog(new CapsuleStrings(serviceInfo, config), activity);
        dialog.setManager(this);
        dialog.setHandler(new Handler(Looper.getMainLooper()));
        dialog.setChecker(new PasswordChecker() {
            @Override
            public int check(String password) {
                // Each entry is set as the offline password before the callback checks it, and the
                // callback's int goes back to the dialog.
                CertificateSession.getInstance().setOfflinePassword(password);
                return callback.onPasswordEntered(password);
            }

            @Override
            public void cancel() {
                // Cancelling the dialog is reported as a failure.
                callback.onFailed();
            }
        });
        dialog.showDialog(0);
    }
}
