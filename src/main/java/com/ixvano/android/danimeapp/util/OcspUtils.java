package com.ixvano.android.danimeapp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.http.OcspCertificateVerifier;
import com.ixvano.android.danimeapp.http.URLWrapper;

/**
 * Certificate revocation (OCSP) check of the server of a page, and the texts of its errors.
 * Codes: 0 good, 1 revoked, 2 unknown (the responder's answer); 91, 92, 93 failures of the check.
 */
public final class OcspUtils {

    private static final String TAG = "OcspUtils";

    /** Receives the result of {@link #check} on the main thread. */
    public interface OcspResultListener {
        void onResult(int ocspCode);
    }

    private OcspUtils() {
    }

    /**
     * Checks the certificates of url's server off the main thread.
     */
    public static void check(Context context, final String url, final OcspResultListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                try {
                    OcspCertificateVerifier verifier = new OcspCertificateVerifier();
                    if (verifier.isSslError(new URLWrapper(url))) {
                        code = verifier.getMOcspCode();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "check failed. url=[" + url + "] " + e);
                    code = 91;
                }
                final int result = code;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        }, "OcspUtils").start();
    }

    /**
     * @return the format (with one %d for the code) that names an error of this kind
     */
    public static int getErrorCodePrefix(int status) {
        if (status == 1 || status == 2) {
            return R.string.ocsp_error_code_certificate;
        }
        return R.string.ocsp_error_code_check;
    }

    public static String getErrorCodeWithPrefix(Context context, int status) {
        return context.getString(getErrorCodePrefix(status), status);
    }

    public static String getErrorCodeWithPrefix(Context context, String status) {
        try {
            return getErrorCodeWithPrefix(context, Integer.parseInt(status));
        } catch (NumberFormatException e) {
            return status;
        }
    }

    public static String getDialogMessage(Context context, int status) {
        return context.getString(R.string.ocsp_dialog_message, getErrorCodeWithPrefix(context, status));
    }

    public static String getToastMessage(Context context, int status) {
        return context.getString(R.string.ocsp_toast_message, getErrorCodeWithPrefix(context, status));
    }

    public static String getMessage(Context context, String status, boolean isToast) {
        String code = getErrorCodeWithPrefix(context, status);
        return context.getString(isToast ? R.string.ocsp_toast_message : R.string.ocsp_dialog_message, code);
    }

    /**
     * @return a dialog that tells of the error; listener (may be null) runs on its button
     */
    public static AlertDialog.Builder createSSLErrorDialogBuilder(Context context, int status,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.ocsp_dialog_title)
                .setMessage(getDialogMessage(context, status))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener);
    }
}
