/*
 * Launches a security-code screen in another app by explicit class name, passing the service key,
 * ID and an optional integer option, and returns its outcome to the caller. Input comes from the
 * intent on a fresh start or from the saved bundle after recreation, and requestStarted makes
 * onResume launch at most once per instance. The other screen's result code is mapped by
 * mapErrorCode and returned with its ID, while local failures return a raw negative code. Both
 * finish paths set RESULT_OK, so callers read the result extra, and back presses are disabled.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.AppLogger;
import unnamed.BrowserUtils;

public class StartAuthSecurityCodeActivity extends Activity {

    private static final String EXTRA_REQUEST_CODE = "REQUEST_CODE";
    private static final String EXTRA_ID = "ID";
    private static final String EXTRA_SERVICE_KEY = "SERVICE_KEY";
    private static final String EXTRA_OPTION = "OPTION";
    private static final String EXTRA_IS_REQUESTED = "REQUEST_STARTED";

    public int requestCode;
    public String id;
    public String serviceKey;
    public String option;
    public boolean requestStarted = false;

    /**
     * Local failures: the code is returned unmapped with a null id.
     */
    public void finishWithError(int errorCode) {
        AppLogger.logMessage("error finished: " + errorCode);
        setResult(Activity.RESULT_OK, new Intent(){{
            putExtra("result", errorCode);
            putExtra("id", (String) null);
        }});
        finish();
    }

    /**
     * Maps the other screen's result code into this activity's range: -3 gives -10003 and 0 stays
     * 0, while any unlisted code, such as -6 or 1, gives -10001.
     */
    public int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 0:
                return 0;
            case -2:
                return -10002;
            case -3:
                return -10003;
            case -4:
                return -10004;
            case -5:
                return -10005;
            case -10:
                return -10010;
            case -11:
                return -10011;
            case -12:
                return -10012;
            case -14:
                return -10014;
            default:
                return -10001;
        }
    }

    public final void finishWithResult(int result, String id) {
        AppLogger.logMessage("startAuthSecurityCode result: " + result);

        final int errorCode = mapErrorCode(result);

        setResult(Activity.RESULT_OK, new Intent(){{
            putExtra("result", errorCode);
            putExtra("id", id);
        }});
        finish();
    }

    /**
     * Returns false on any exception, such as no matching activity or a non-numeric option, which
     * checkInstallAndStart turns into -10999.
     */
    public final boolean startSecurityCodeActivity(){

        AppLogger.logMessage("StartAuthSecurityCodeActivity mRequestCode: " + requestCode
            + ", mId: " + id
            + ", mServiceKey: " + serviceKey
            + ", mOption: " + option);

        boolean result = false;

        try {
            Intent intent = new Intent() {{
                putExtra("SERVICE_KEY", serviceKey);
                putExtra("ID", id);
                setClassName("com.ixvano.android.idmanager",
                        "com.ixvano.android.idmanager.activity.SecurityCodeAuthActivity");
            }};

            if (!TextUtils.isEmpty(option)) {
               intent.putExtra("OPTION", Integer.parseInt(option));
            }

            // A negative requestCode would make this behave like startActivity, so no result would
            // come back.
            startActivityForResult(intent, requestCode);

            result = true;

        } catch (Exception e) {
            AppLogger.logException(e, "Failed to startApp");
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that arrives after the activity is already finishing is ignored; a null data
        // intent gives a null id.
        if (!isFinishing()) {
            String id = data != null ? data.getStringExtra("ID") : null;

            AppLogger.logMessageDetail("onCompleteStartAuthSecurityCode requestCode: ", requestCode + ", resultCode: " + resultCode + ", id: " + id);
            finishWithResult(resultCode, id);
        }
    }

    @Override
    public void onBackPressed() {
        // バックキーを無効にする
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the unregister call in onDestroy.
        BrowserUtils.registerBackDisableCallback(this);

        if (savedInstanceState == null) {
            final Intent intent = getIntent();

            requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
            this.id = intent.getStringExtra(EXTRA_ID);
            serviceKey = intent.getStringExtra(EXTRA_SERVICE_KEY);
            option = intent.getStringExtra(EXTRA_OPTION);
        } else {
            requestCode = savedInstanceState.getInt(EXTRA_REQUEST_CODE, 0);
            this.id = savedInstanceState.getString(EXTRA_ID, null);
            serviceKey = savedInstanceState.getString(EXTRA_SERVICE_KEY, null);
            option = savedInstanceState.getString(EXTRA_OPTION, null);
            // requestStarted is read only from saved state, so a recreated activity does not
            // launch the other screen a second time.
            requestStarted = savedInstanceState.getBoolean(EXTRA_IS_REQUESTED, false);
        }

        if (TextUtils.isEmpty(serviceKey)) {
            finishWithError(-10998);
        }

        // option may be absent, "0" or "1"; any other value, such as "2", fails with -10998, the
        // same code as an empty service key.
        if (!TextUtils.isEmpty(option) && !option.equals(String.valueOf(0)) &&
                !option.equals(String.valueOf(1))) {
            finishWithError(-10998);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BrowserUtils.unregisterBackDisableCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!requestStarted) {
            requestStarted = true;
            checkInstallAndStart();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_REQUEST_CODE, requestCode);
        outState.putString(EXTRA_ID, id);
        outState.putString(EXTRA_SERVICE_KEY, serviceKey);
        outState.putString(EXTRA_OPTION, option);
        outState.putBoolean(EXTRA_IS_REQUESTED, requestStarted);
    }

    public final void checkInstallAndStart() {
        // Launches only when the other app is reported as installed; otherwise the result is
        // -10997.
        if (IdManagerInstallChecker.getInstallStateSimple(this) == IdManagerInstallChecker.InstallState.INSTALLED) {
            if(!startSecurityCodeActivity()) {
                finishWithError(-10999);
            }
        } else {
            finishWithError(-10997);
        }
    }
}
