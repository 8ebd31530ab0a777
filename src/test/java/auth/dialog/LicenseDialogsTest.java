/*
 * Drives LicenseManager's input dialogs through Robolectric. Each test initializes the manager for
 * capsule C1 and opens a dialog through requestLicense or requestPassword. It then types into the
 * dialog's EditText, presses its buttons, and checks the message dialog that comes next. Licence
 * requests go to a RefusingLicenseServer that setUp starts, so an ID that passes the local checks
 * is expected to end in the refusal message. The body that server captured is then decrypted to
 * check what the request carried. After each click the main looper is idled, so dialog work posted
 * by the click runs before anything is checked.
 */
package auth.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import licenseserver.RefusingLicenseServer;
import unnamed.CapsuleConfig;
import unnamed.ErrorMessages;
import unnamed.LicenseManager;
import unnamed.LicenseUiCallback;
import unnamed.PasswordCallback;

/**
 * The capsule's licence dialogs, as LicenseManager shows them for a capsule. The native
 * calls run on their stand-ins (ShadowCryptoJni, ShadowLicenseRequestBody); a licence request
 * goes to the licence server stand-in, which refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseDialogsTest {
    /**
     * Counts the requests it receives in requestCount and keeps the last body in lastBody, which
     * confirmIsRefused and sent read.
     */
    private final RefusingLicenseServer server = new RefusingLicenseServer();
    /**
     * Callback events in the order they fire; for example, cancelling the password dialog leaves
     * exactly ["failed"].
     */
    private final List<String> outcome = new ArrayList<>();
    private LicenseManager manager;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // start() returns the address the manager sends licence requests to, so the server must be
        // up before the manager is built.
        manager = new LicenseManager("SVC1", server.start());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server from this test's setUp; each test instance makes its own server through
        // the field initializer.
        server.stop();
    }

    /**
     * Only authType and licenseIdLength vary between calls. The dialog returned is the newest one
     * Robolectric recorded, which is the input dialog opened by requestLicense.
     */
    private AlertDialog show(int authType, int licenseIdLength) throws Exception {
        manager.initialize("C1", new CapsuleServiceInfo(), new CapsuleConfig(authType), null, 6, licenseIdLength, "Book");
        // A mutable copy, since List.of returns an immutable list.
        ArrayList<String> policies = new ArrayList<>(List.of("P1"));
        manager.requestLicense("C1", policies, new LicenseUiCallback() {
            @Override public void onFailed() { outcome.add("failed"); }
            @Override public void onError(int code, String message) { outcome.add("error " + code); }
            @Override public void onSuccess() { outcome.add("success"); }
            @Override public void onCancel() { outcome.add("cancel"); }
        }, activity);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the input dialog and presses OK; returns the message shown, if any. */
    private String confirm(AlertDialog input, String text) {
        // The field is found by walking the dialog's decor view rather than by an id.
        field((ViewGroup) input.getWindow().getDecorView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
        // Returns null when no newer dialog replaced the input; otherwise it returns the text of
        // the new dialog's standard message view.
        return latest == input ? null : ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText below group, or null if there is none.
     */
    private static EditText field(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? field((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Types the ID and presses OK: one issue request, carrying {@code carried}, reaches the licence
     * server stand-in, which refuses it; the user sees why, and OK brings the input back.
     */
    private void confirmIsRefused(AlertDialog input, String text, String carried) throws Exception {
        assertEquals(ErrorMessages.getMessage("LI_AUTHSVR_NOT_PURCHASE"), confirm(input, text));
        // The server is new for each test, so exactly one request means one confirmation sent one
        // request.
        assertEquals(1, server.requestCount);
        // The whole decrypted body is the failure message, so a mismatch shows what was sent.
        assertTrue(sent(), sent().contains(carried));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the refusal dialog must bring back the same input dialog, still showing, so the
        // user can retry.
        assertTrue(ShadowDialog.getLatestDialog() == input && input.isShowing());
    }

    /** The issue request's body as the licence server stand-in got it, decrypted with the key and iv it carried. */
    private String sent() throws Exception {
        // The body is form-encoded as data= followed by URL-encoded XML. Stripping the prefix and
        // decoding leaves XML whose sessionkey, iv and encrypteddata elements are each Base64.
        String message = URLDecoder.decode(new String(server.lastBody, StandardCharsets.UTF_8).substring("data=".length()), StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(element(message, "sessionkey"), "AES"), new IvParameterSpec(element(message, "iv")));
        return new String(cipher.doFinal(element(message, "encrypteddata")), StandardCharsets.UTF_8);
    }

    private static byte[] element(String xml, String name) {
        // Reads the text between the first <name> and </name>; the opening tag is name.length() +
        // 2 characters long because of the angle brackets.
        return Base64.getDecoder().decode(xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">")));
    }

    @Test
    public void userIdIsCheckedThenTheLicenceServerRefusesTheRequest() throws Exception {
        AlertDialog input = show(LicenseManager.AUTH_TYPE_USER_ID, 42);
        // An empty user ID is rejected locally with the check-error text, before any request is
        // sent.
        assertEquals(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_USERID_STR"), confirm(input, ""));

        confirmIsRefused(input, "reader01", "<serviceinfo><url>reader01</url></serviceinfo><reqtype>issue</reqtype>");
    }

    @Test
    public void shortLicenceIdIsPaddedWithItsDigestThenTheLicenceServerRefusesTheRequest() throws Exception {
        AlertDialog input = show(LicenseManager.AUTH_TYPE_LICENSE_ID, 36);
        // Twelve letters without hyphens fail the hyphen check locally.
        assertEquals(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_LICENSE_ID_HYPHEN"), confirm(input, "ABCDEFGHIJKL"));

        String id = "aaaaaa-bbbbbb-cccccc-dddddd-eeeeee-ffffff";
        // With the hyphens removed and the letters upper-cased, the six groups of six give 36
        // characters.
        String plain = id.replace("-", "").toUpperCase();
        String digest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)));
        // Worked example: the 36 plain characters are followed by their own Base64 SHA-256 digest
        // with '0', '+' and '/' removed and upper-cased, and the result is cut to 42. Six digest
        // characters therefore pad the ID.
        String padded = (plain + digest.replace("0", "").replace("+", "").replace("/", "").toUpperCase()).substring(0, 42);
        confirmIsRefused(input, id, "<deviceidrevision>" + padded + "</deviceidrevision>");
    }

    @Test
    public void wrongPasswordAsksAgainAndCancelFails() throws Exception {
        manager.initialize("C1", new CapsuleServiceInfo(), new CapsuleConfig(CapsuleConfig.EMBEDDED | CapsuleConfig.PASSWORD), null, 6, 42, "Book");
        List<String> entered = new ArrayList<>();
        manager.requestPassword("C1", new PasswordCallback() {
            // What the capsule answers for a password that does not open it.
            @Override public int onPasswordEntered(String password) { entered.add(password); return 10032; }
            @Override public int onNoPassword() { return 0; }
            @Override public void onFailed() { outcome.add("failed"); }
        }, activity);
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ErrorMessages.getString("LI_DIALOG_STRING_CHECK_ERROR_PASSWORD_STR"), confirm(input, "secret"));
        // The typed password reaches the capsule callback exactly once, and its 10032 answer
        // produces the password check-error text.
        assertEquals(List.of("secret"), entered);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the error dialog brings back the same input dialog, not a new one.
        assertEquals(input, again);
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel on the input ends the request with onFailed only; no cancel or error event is
        // recorded.
        assertEquals(List.of("failed"), outcome);
    }
}
