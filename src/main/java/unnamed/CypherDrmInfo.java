/*
 * Collects app, OS and device details once in init and publishes them as static fields, monitor
 * data and a user-agent string. init first sets placeholders, then fills them from the package
 * manager and pushes the raw values to MonitorData. It then builds osInfo and the URL-encoded user
 * agent, and finally rewraps appName, appVersion, osInfo and modelInfo in CDATA. Until init runs,
 * the getters return null or 0. After it runs, the string getters other than getUserAgent return
 * CDATA-wrapped text.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;

public abstract class CypherDrmInfo {
    /**
     * Separator for joined device fields. replaceTabs turns tabs inside each field into spaces, so
     * a tab appears only in this separator.
     */
    private static final String DELIMITER = " \t ";
    public static volatile String appName;
    public static volatile int appVersionCode;
    public static volatile String appVersion;
    public static volatile String libraryVersion;
    public static volatile String osInfo;
    public static volatile String modelInfo;
    public static volatile String userAgent;

    public static String getAppName() {
        return appName;
    }

    public static int getAppVersionCode() {
        return appVersionCode;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getModelInfo() {
        return modelInfo;
    }

    public static String getOsInfo() {
        return osInfo;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static void init(Context aContext) {
        libraryVersion = CypherDrmManager.getVersion();
        // These placeholders remain if loadPackageInfo throws, but fields it set before failing
        // keep their new values.
        appName = "-";
        appVersion = "-";
        appVersionCode = 0;
        targetSdk = 0;
        hardware = "-";
        try {
            loadPackageInfo(aContext);
        } catch (Exception exc) {
        }
        // Runs before the CDATA wrapping below, so MonitorData receives the unwrapped values.
        pushMonitorData();
        // For example, release 13, SDK 33, target 34 and ABI arm64-v8a give "13 33~34 arm64-v8a".
        osInfo = String.format(Locale.ENGLISH, "%s %s~%s %s", Build.VERSION.RELEASE, Integer.valueOf(Build.VERSION.SDK_INT), Integer.valueOf(targetSdk), Build.CPU_ABI);
        String osinfo2 = urlEncode(osInfo);
        String modelinfo2 = urlEncode(joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));
        String language = Locale.getDefault().getLanguage();
        String appname2 = urlEncode(appName);
        int versioncode = appVersionCode;
        String appversion2 = urlEncode(appVersion);
        // Built from the encoded values before wrapping; the app part has the form
        // name/code=version.
        userAgent = String.format(Locale.ENGLISH, "CypherGuard/%s (Android; %s; %s; %s; %s/%s=%s)", libraryVersion, osinfo2, modelinfo2, language, appname2, Integer.valueOf(versioncode), appversion2);
        appName = wrapCdata(appName);
        appVersion = wrapCdata(appVersion);
        osInfo = wrapCdata(osInfo);
        modelInfo = wrapCdata(joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));
    }

    public static String urlEncode(String originalString) {
        try {
            String converted = URLEncoder.encode(originalString, "UTF-8");
            // After form encoding, '+' goes back to a space, '*' becomes %2A and %7E returns to
            // '~'; for example "a b*~" becomes "a b%2A~".
            return converted.replace('+', ' ').replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException error) {
            throw new RuntimeException(error);
        }
    }

    public static String replaceTabs(String str) {
        if (str == null) {
            return null;
        }
        char delim = "\t".charAt(0);
        char realDelim = " ".charAt(0);
        return str.replace(delim, realDelim);
    }

    public static String joinFields(String first, String... others) {
        StringBuilder builder = new StringBuilder(replaceTabs(first));
        for (String str2 : others) {
            builder.append(DELIMITER);
            builder.append(replaceTabs(str2));
        }
        return builder.toString();
    }

    public static String wrapCdata(String origin) {
        // Each "]]>" is split across two CDATA sections so it cannot end the section early.
        // Example: "a]]>b" becomes "<![CDATA[a]]>]]&gt;<![CDATA[b]]>".
        return ("<![CDATA[" + origin.replace("]]>", "]]>]]&gt;<![CDATA[")) + "]]>";
    }

    public static volatile int targetSdk;
    public static volatile String hardware;

    public static void loadPackageInfo(Context aContext) throws PackageManager.NameNotFoundException {
        appName = aContext.getPackageName();
        if (appName == null) {
            appName = "";
        }
        PackageInfo packageInfo = aContext.getPackageManager().getPackageInfo(appName, 0);
        appVersion = packageInfo.versionName;
        if (appVersion == null) {
            appVersion = "";
        }
        appVersionCode = packageInfo.versionCode;
        // A negative version code is clamped to 0.
        if (appVersionCode < 0) {
            appVersionCode = 0;
        }
        targetSdk = packageInfo.applicationInfo.targetSdkVersion;
        try {
            // Reads Build.HARDWARE by reflection. If the lookup fails, the value becomes "sdk_"
            // plus the SDK level, e.g. "sdk_19".
            hardware = (String) Build.class.getField("HARDWARE").get(null);
        } catch (Exception exc) {
            hardware = "sdk_" + Build.VERSION.SDK_INT;
        }
    }

    public static void pushMonitorData() {
        // Any failure while filling monitor data is swallowed so that init continues.
        try {
            MonitorData.setAppName(appName);
            MonitorData.setAppVersion(appVersion);
            MonitorData.setAppVersionNumber(Integer.toString(appVersionCode));
            MonitorData.setLibraryVersion(libraryVersion);
            MonitorData.setModelName(joinFields(Build.MODEL, Build.PRODUCT, Build.MANUFACTURER, hardware));
            MonitorData.setCpuArch(Build.CPU_ABI);
            MonitorData.setOsVersion("Android " + Build.VERSION.RELEASE);
            MonitorData.setOsVersionNumber(Integer.toString(Build.VERSION.SDK_INT));
        } catch (Exception e) {
        }
    }
}
