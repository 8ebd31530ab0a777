package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewAssetLoader;

import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;
import com.ixvano.android.openidconnectsdk.auth.OIDCGetOneTimeTokenActivity;
import com.ixvano.android.openidconnectsdk.auth.RedirectActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The class provide various utility functions for this SDK.
 *
 */
public abstract class BrowserUtils {
    public static final String TAG = "Uv0";
    /** Embedded strings for URLs to be directed to RedirectActivity */
    public static final String[] redirectUrls = new String[] {
            "https://redirect.login.example",
            "https://redirect-m2.login.example"
    };
    /** Callback to disable the back operation */
    public static OnBackInvokedCallback backDisableCallback;

    /**
     * Formats the date as "yyyy-MM-dd HH:mm:ss.SSS".
     *
     * @param date Date to format
     * @return Formatted date string
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        return format.format(date);
    }

    /**
     * Gets the version name of this app.
     *
     * @param context Context
     * @return App version string
     */
    public static String getAppVersionName(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        PackageInfo packageInfo = getPackageInfo(context, context.getPackageName());
        String retStr = getVersionName(packageInfo);
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retStr);
        return retStr;
    }

    /**
     * Gets a handle class representing the given package name information.
     *
     * @param context Context
     * @param packageNameInfo Package name
     * @return Successfully returns the instance of PackageInfo, otherwise the null is returned with null input, etc.
     */
    public static PackageInfo getPackageInfo(Context context, String packageNameInfo) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context, packageNameInfo);

        PackageInfo packageInfo = null;
        if (context != null && packageNameInfo != null) {
            PackageManager packageManager = context.getPackageManager();

            if (packageManager != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageInfo = packageManager.getPackageInfo(packageNameInfo,
                                PackageManager.PackageInfoFlags.of(0));
                    } else {
                        packageInfo = packageManager.getPackageInfo(packageNameInfo, 0);
                    }
                } catch (Exception e) {
                    AppLogger.methodException(TAG, getCurrentMethodName(), null, e);
                }
            }
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, packageInfo);
        return packageInfo;
    }

    /**
     * Returns the version name of the application.
     *
     * @param packageInfo Package information
     * @return App versions string
     */
    public static String getVersionName(PackageInfo packageInfo) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, packageInfo);
        String retStr = null;
        if (packageInfo != null) {
            retStr = packageInfo.versionName;
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retStr);
        return retStr;
    }

    /**
     * Gets a Serializable extra from the Intent if it is an instance of the given class.
     *
     * @param intent Instance of Intent
     * @param name Key value of data to be obtained
     * @param type Class of data to be obtained
     * @return Extra cast to the given class, or null if it is missing or of another type
     */
    public static Serializable getSerializableExtra(Intent intent, String name, Class type) {
        AppLogger.methodStart(TAG, "getSerializableExtraWrapper", null, intent, name, type);

        Serializable extra = intent.getSerializableExtra(name);
        Serializable result = null;
        if (extra != null && type.isInstance(extra)) {
            result = (Serializable) type.cast(extra);
        }
        AppLogger.methodEnd(TAG, "getSerializableExtraWrapper", null, result);
        return result;
    }

    /**
     * Generates a file asset loading handler.
     * <p>
     * The handler serves the application assets under the "/assets/" path, so that
     * WebView can read them via http scheme / https scheme instead of file scheme.
     * </p>
     *
     * @param context Context
     * @return WebViewAssetLoader instance
     */
    public static WebViewAssetLoader createAssetLoader(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();

        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, assetLoader);
        return assetLoader;
    }

    /**
     * Returns the WebView version.
     *
     * @param context Context
     * @return WebView version
     */
    public static String getWebViewVersionName(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        String webView = "com.google.android.webview";
        PackageInfo packageInfo = getPackageInfo(context, webView);
        String retStr = getVersionName(packageInfo);
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retStr);
        return retStr;
    }

    /**
     * Checks whether the file asset loading handler can be created on the device.
     *
     * @param context Context
     * @return true if it can be created, false otherwise
     */
    public static boolean isAssetLoaderSupported(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        boolean retFlg = false;
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            // 30 is API Level 30. This API Level is R.
            if (sdkInt >= 30) {
                createAssetLoader(context);
            }
            retFlg = true;
        } catch (Throwable e) {
            // AssetLoader is not supported.
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retFlg);
        return retFlg;
    }

    /**
     * Reads the whole stream into a string using the default charset.
     *
     * @param inStream Stream to operate
     * @return Instance of the string converted from stream
     * @throws IOException if the stream is null or cannot be read
     */
    public static String readStreamToString(InputStream inStream) throws IOException {
        String str;
        if (inStream == null) {
            throw new IOException("Input stream must not be null");
        } else {
            BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
            char chs[] = new char[1024];
            StringBuilder readString = new StringBuilder();
            while (true) {
                int len = br.read(chs);
                if (len == -1) {
                    break;
                }
                readString.append(chs, 0, len);
            }
            str = readString.toString();
        }
        return str;
    }

    /**
     * Checks if there is a connection to the network.
     *
     * @param context Context
     * @return true if connected, false otherwise
     */
    public static boolean isNetworkConnected(Context context) {
        AppLogger.methodStart(TAG, "isConnected", null, context);
        boolean connected = true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (cm == null) {
                connected = false;
            } else {
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if ((capabilities == null) ||
                        !(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))) {
                    connected = false;
                }
            }
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if ((networkInfo == null) || !(networkInfo.isConnected())) {
                connected = false;
            }
        }
        AppLogger.methodEnd(TAG, "isConnected", null, connected);
        return connected;
    }

    /**
     * Returns whether the application of the given package is enabled.
     *
     * @param packageInfo Package information
     * @return boolean true when usable, false when unusable
     */
    public static boolean isPackageEnabled(PackageInfo packageInfo) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, packageInfo);
        boolean retFlg = false;
        if (packageInfo != null) {
            if (packageInfo.applicationInfo != null) {
                retFlg = packageInfo.applicationInfo.enabled;
            }
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retFlg);
        return retFlg;
    }

    /**
     * Always reports availability.
     *
     * @return always true
     */
    public static boolean isAvailable() {
        AppLogger.methodStartNoArgs(TAG, getCurrentMethodName(), null);
        boolean retFlg = true;
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retFlg);
        return retFlg;
    }

    /**
     * Checks whether the WebView package is installed or the CookieManager can be obtained.
     *
     * @param context Context
     * @return True if WebView can run
     */
    public static boolean isWebViewInstalled(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        boolean installed = false;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm.getPackageInfo("com.google.android.webview", PackageManager.PackageInfoFlags.of(0));
                    } else {
                        pm.getPackageInfo("com.google.android.webview", 0);
                    }
                    installed = true;
                } catch (Exception e) {
                    AppLogger.methodException(TAG, getCurrentMethodName(), null, e);
                    try {
                        // Fall back to checking whether the CookieManager is available.
                        CookieManager.getInstance();
                        installed = true;
                    } catch (Exception ex) {
                        AppLogger.methodException(TAG, getCurrentMethodName(), null, ex);
                    }
                }
            }
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, installed);
        return installed;
    }

    /**
     * Check if the redirection handler is installed.
     *
     * @param context Context
     * @return true if the handler is installed
     */
    public static boolean isRedirectHandlerInstalled(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        boolean installed = false;
        for (String urlString : redirectUrls) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            ResolveInfo resolveInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Newer API is supported in API Level 33 or higher
                resolveInfo = context.getPackageManager().resolveActivity(intent,
                        PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
            } else {
                // Deprecated API is used for older API Levels
                resolveInfo = context.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
            }
            if (resolveInfo != null && resolveInfo.activityInfo != null &&
                    RedirectActivity.class.getName().equals(resolveInfo.activityInfo.name)) {
                installed = true;
                break;
            }
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, installed);
        return installed;
    }

    /**
     * Returns whether the browser versions are high enough.
     *
     * @param context Context
     * @return boolean true when high enough version, false when not
     */
    public static boolean isBrowserUpdateRequired(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        boolean versionEnable;
        boolean chromeSdkVersionEnable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        PackageInfo chromePackage = getPackageInfo(context,"com.android.chrome");
        boolean chromeEnable = isPackageEnabled(chromePackage);
        int chrVersion = getMajorVersion(chromePackage);
        boolean chromeVersionEnable;
        chromeVersionEnable = (chrVersion < 72);
        PackageInfo webviewPackage = getPackageInfo(context,"com.google.android.webview");
        boolean webviewEnable = isPackageEnabled(webviewPackage);
        int webviewVersion = getMajorVersion(webviewPackage);
        boolean webviewVersionEnable;
        webviewVersionEnable = (webviewVersion < 72);
        if (!chromeSdkVersionEnable) {
            if (chromeEnable) {
                versionEnable = !chromeVersionEnable;
            } else {
                versionEnable = !webviewVersionEnable;
            }
        } else if (chromeEnable && !webviewEnable) {
            versionEnable = !chromeVersionEnable;
        } else if (!chromeEnable && webviewEnable) {
            versionEnable = !webviewVersionEnable;
        } else {
            versionEnable = !chromeVersionEnable && !webviewVersionEnable;
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, versionEnable);
        return versionEnable;
    }

    /**
     * Returns the major version.
     *
     * @param packageInfo Package information
     * @return Major version.
     */
    public static int getMajorVersion(PackageInfo packageInfo) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, packageInfo);
        int retMajorVersion = -1;
        if (packageInfo != null) {
            String versionStr = packageInfo.versionName;
            if (versionStr != null) {
                retMajorVersion = Integer.parseInt(versionStr.substring(0, versionStr.indexOf(".")));
            }
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retMajorVersion);
        return retMajorVersion;
    }

    /**
     * Checks whether the WebView understands the cookie attribute "SameSite" (WebView 51 or later).
     *
     * @param context Context
     * @return true if the attribute can be kept in cookies set into the WebView
     */
    public static boolean isSameSiteSupported(Context context) {
        return getMajorVersion(getPackageInfo(context, "com.google.android.webview")) >= 51;
    }

    /**
     * Gets a method name from caller.
     *
     * @return Caller method name
     */
    public static String getCurrentMethodName() {
        return Thread.currentThread().getStackTrace()[3].getMethodName();
    }

    /**
     * Check if Chrome Custom Tabs are available.
     *
     * @param context Context
     * @return true if Chrome 52 or later is installed and enabled, false otherwise
     */
    public static boolean isChromeCustomTabsUsable(Context context) {
        AppLogger.methodStart(TAG, "isUseChromeCustomTabs", null, context);
        boolean isChromeUseFlg = false;
        final String chromePackageNameInfo = "com.android.chrome";
        if (context != null) {
            PackageManager pkgManager = context.getPackageManager();
            if (pkgManager != null) {
                try {
                    PackageInfo packageInfo;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        packageInfo = pkgManager.getPackageInfo(chromePackageNameInfo,
                                PackageManager.PackageInfoFlags.of(0));
                    } else {
                        packageInfo = pkgManager.getPackageInfo(chromePackageNameInfo, 0);
                    }
                    if (packageInfo != null) {
                        String versionStr = packageInfo.versionName;
                        // Require major version 52 or later and an enabled application
                        if ((versionStr != null) &&
                                (Integer.parseInt(versionStr.substring(0, versionStr.indexOf(".")))) >= 52 &&
                                (packageInfo.applicationInfo != null) &&
                                (packageInfo.applicationInfo.enabled)) {
                            isChromeUseFlg = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.methodException(TAG, "isUseChromeCustomTabs", null, e);
                } catch (Exception e) {
                    AppLogger.methodException(TAG, "isUseChromeCustomTabs", null, e);
                }
            }
        }
        AppLogger.methodEnd(TAG, "isUseChromeCustomTabs", null, isChromeUseFlg);
        return isChromeUseFlg;
    }

    /**
     * Gets whether WebViews can be created.
     *
     * @param context Context
     * @return true if a view can be created, false otherwise
     */
    public static boolean isWebViewCreatable(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        boolean retFlg = false;
        try {
            new WebView(context);
            retFlg = true;
        } catch (Exception e) {
            // Set false at occurrence of any exception.
        }
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retFlg);
        return retFlg;
    }

    /**
     * Returns the Chrome version name.
     *
     * @param context Context
     * @return Chrome version name
     */
    public static String getChromeVersionName(Context context) {
        AppLogger.methodStart(TAG, getCurrentMethodName(), null, context);
        String chrome = "com.android.chrome";
        PackageInfo packageInfo = getPackageInfo(context, chrome);
        String retStr = getVersionName(packageInfo);
        AppLogger.methodEnd(TAG, getCurrentMethodName(), null, retStr);
        return retStr;
    }

    /**
     * Registers a callback to disable the back operation.
     *
     * @param activity Currently active activity
     */
    public static void registerBackDisableCallback(Activity activity) {
        AppLogger.methodStart(TAG, "registerBackDisableCallback", null, activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backDisableCallback == null) {
                backDisableCallback = BrowserUtils::onBackDisabled;
            }
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backDisableCallback);
        }
        AppLogger.methodEndNoResult(TAG, "registerBackDisableCallback", null);
    }

    /**
     * Callback method to disable the back operation.
     */
    public static void onBackDisabled() {
        // Back is disabled, so do nothing
    }

    /**
     * Unregisters the callback that disables the back operation.
     *
     * @param activity Currently active activity
     */
    public static void unregisterBackDisableCallback(Activity activity) {
        AppLogger.methodStart(TAG, "unregisterOnBackInvokedCallback", null, activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backDisableCallback != null) {
                activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backDisableCallback);
            }
        }
        AppLogger.methodEndNoResult(TAG, "unregisterOnBackInvokedCallback", null);
    }

    /**
     * Converts the result code depending on the calling activity.
     */
    public static int convertResultCode(Activity activity, int resultCode) {
        int afterResultCode;
        switch (resultCode) {
            case -6004:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8004;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -6000:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8000;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -4003:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8003;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -4001:
            case -999:
                afterResultCode = resultCode;
                break;
            case -12:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8008;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -7:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8002;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -4006:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8006;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            case -4005:
                if (activity instanceof OIDCGetOneTimeTokenActivity) {
                    afterResultCode = -8005;
                } else {
                    AppLogger.debug("Unexpected Activity");
                    afterResultCode = -1;
                }
                break;
            default:
                afterResultCode = -999;
                break;
        }
        AppLogger.debug("changeResultcodeActivity before resultCode:" + resultCode + " ,afterResultCode:" + afterResultCode);

        return afterResultCode;
    }

    /**
     * Checks the SSL certificate of the given URL via OCSP.
     *
     * @return true if the certificate is not reported as revoked or unknown
     */
    public static boolean checkRevokedSsl(Context context, String checkUrl) {
        if (context == null) {
            AppLogger.debug("Failed to checkRevokedSsl:context is null");
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            AppLogger.debug("Failed to checkRevokedSsl:appContext is null");
            return false;
        }
        boolean isSslRevoked = false;
        try {
            OcspUtil.init(appContext);
            int error = OcspUtil.verifyUrl(checkUrl, true);
            switch (error) {
                case 0:
                    isSslRevoked = true;
                    break;
                case 1:
                    AppLogger.debug("Failed to checkRevokedSsl:STATUS_REVOKED");
                    break;
                case 2:
                    AppLogger.debug("Failed to checkRevokedSsl:STATUS_UNKNOWN");
                    break;
                default:
                    AppLogger.debug("Failed to checkRevokedSsl:default");
                    break;
            }
        } catch (OcspResponseException e) {
            AppLogger.error(e, "Failed to checkRevokedSsl");
        } catch (OcspRequestException e) {
            // A request error is treated as success
            AppLogger.error(e, "checkRevokedSsl:success");
            isSslRevoked = true;
        } catch (OcspParameterException e) {
            AppLogger.error(e, "Failed to checkRevokedSsl");
        }
        return isSslRevoked;
    }

    /**
     * Closes the stream, ignoring any IOException.
     */
    public static void closeQuietly(final InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
    }
}
