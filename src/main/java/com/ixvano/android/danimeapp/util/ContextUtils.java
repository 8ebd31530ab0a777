/*
 * Gathers static helpers shared by an Android app's screens and services. It builds and cleans the
 * downloaded-content folder under the external Movies files directory, where playable files are
 * named video_<id>.mp4 or audio_<id>.mp4, manifests are named <id>.mpd and in-progress pieces end
 * in .mpd.partN or .mp4.partN. Every delete goes through deleteFiles, which lists getContentsDir
 * and lets a FilenameFilter decide name by name. It also assembles a User-Agent from device,
 * version, locale, network operator and a terminal id, reports notification and version settings,
 * measures the window and orientation, and configures the support ActionBar. The terminal id is
 * generated once and kept in preferences under "tid", so later calls reuse it.
 */
package com.ixvano.android.danimeapp.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.ixvano.android.danimeapp.MyApplication;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.PlayerActivity;
import com.ixvano.android.danimeapp.downloads.Downloads;
import com.ixvano.android.danimeapp.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DummyCharTable;
import unnamed.OperatingModeHolder;
import unnamed.WebViewUserAgent;

public class ContextUtils {

    /**
     * Channel looked up by getDeviceNoticeSetting; if a channel with this id has importance NONE,
     * the reported setting is OFF.
     */
    private static final String DEFAULT_CHANNEL_ID = "default_channel";
    /** 利用端末情報取得用URL用-HTTPS token */
    private static final String URL_SCHEME_HTTPS = "https://";
    /** 利用端末情報ののUser-Agent(固定値) */
    private static final String USER_AGENT_HEADER_NAME = "User-Agent:";
    /** キャリアコード（ドコモ） */
    public static final String CARRIER_CODE_DOCOMO = "44010";

    /**
     * アプリ内ファイルパス取得
     * @param context Context
     * @return アプリ内パス
     */
    private static String getAppPath(Context context) {
        // The parent of getFilesDir() is the app's private data directory, so folders such as
        // files/ and databases/ sit directly below the returned path.
        return context.getFilesDir().getParent();
    }

    /**
     * アプリ内パス取得
     * @param context Context
     * @param subPath サブパス
     * @return 結合後のパス
     */
    public static String getAppPath(Context context, String subPath) {
        // A null or empty subPath returns the base path alone with no trailing slash; "databases"
        // gives the base path plus "/databases".
        return getAppPath(context) + (TextUtils.isEmpty(subPath) ? "" : "/" + subPath);
    }

    /**
     * コンテンツディレクトリの全ファイルを削除する.
     * @param context Context
     */
    public static void deleteAllFiles(Context context) {
        // A null filter makes deleteFiles take every entry of the contents directory, temporary
        // .part files included.
        deleteFiles(context, null);
    }

    /**
     * .partxx以外を削除する.
     * @param context Context
     */
    public static void deleteAllFilesWithoutPart(Context context) {
        // With a null id list, every .mp4 and .mpd is accepted, plus every other name except .part
        // temporary files, so downloads in progress survive.
        deleteContentGroup(context, null);
    }

    /**
     * .ismvの拡張子からなるファイルをすべて削除する.
     * @param context Context
     */
    public static void deleteAllIsmvFiles(Context context) {
        // Matches names that start with ten digits followed by ".ismv", with anything after, e.g.
        // "0123456789.ismv" or "0123456789.ismv.part1"; the pattern is compiled once per call and
        // shared by the filter.
        final Pattern pattern = Pattern.compile("^\\d{10}\\.ismv.*");
        deleteFiles(context, (dir, name) -> {
            Matcher matcher = pattern.matcher(name);
            // find() is enough because the leading ^ already ties the match to the start of the
            // name.
            return (matcher.find());
        });
    }

    /**
     * 指定されたコンテンツIDのコンテンツファイルを削除する
     * @param context Context
     * @param selectedContentsIds コンテンツID
     */
    public static void deleteContentGroup(Context context, final ArrayList<String> selectedContentsIds) {
        // The filter sorts each name into three cases, and a null selectedContentsIds selects
        // every content id. Any name that is neither a single-dot .mp4/.mpd nor a .part temporary
        // file is always accepted for deletion.
        deleteFiles(context, (dir, name) -> {
            // String.matches must cover the whole name and \w excludes '.', so only single-dot
            // names like "video_123.mp4" reach this branch. For .mp4 the id is read after the
            // six-character "video_" or "audio_" prefix that getMp4FileName writes, so
            // "audio_123.mp4" gives "123". For .mpd the whole stem is the id, so "123.mpd" gives
            // "123".
            if (name.matches("\\w++\\.mp4$")) {
                // 再生用ファイル
                return selectedContentsIds == null || selectedContentsIds.contains(
                        name.substring(6, name.lastIndexOf('.')));
            } else if (name.matches("\\w++\\.mpd$")) {
                // ダウンロード用ファイル
                return selectedContentsIds == null || selectedContentsIds.contains(
                        name.substring(0, name.lastIndexOf('.')));
            } else {
                // 一時ファイル以外は削除対象
                return !name.matches("\\w++\\.(mpd|mp4)\\.part\\d+$");
            }
        });
    }

    /**
     * 指定された条件を満たすファイルの削除処理を実行
     * @param context Context
     * @param fileFilter 指定条件フィルター
     */
    private static void deleteFiles(Context context, FilenameFilter fileFilter) {
        // getContentsDir creates the folder when it is missing; listFiles still returns null if
        // the path is not a readable directory, and that case is handled below.
        File baseDir = getContentsDir(context);
        File[] fileList = (fileFilter == null)
                ? baseDir.listFiles()
                : baseDir.listFiles(fileFilter);
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            // Skips entries that vanished between listing and deleting, and the base directory
            // itself.
            if (!file.exists() || file.equals(baseDir))
                continue;
            // Failures are logged, not thrown, so one file that cannot be deleted does not stop
            // the rest of the loop.
            if (file.delete()) {
                Log.v("deleteFiles. deleted. file=" + file.getAbsolutePath());
            } else {
                Log.w("deleteFiles. delete failed. file=" + file.getAbsolutePath());
            }
        }
    }

    /**
     * 指定されたコンテンツID以外のコンテンツファイルを削除する
     * @param context Context
     * @param completedContentIds コンテンツIDリスト
     */
    public static void deleteOtherFiles(Context context, final ArrayList<String> completedContentIds) {
        // completedContentIds is dereferenced for every .mp4 and .mpd name, so callers must pass a
        // non-null list. Media for listed ids is kept, while media for other ids and every stray
        // non-part file is deleted. With ["123"], "video_123.mp4" stays, "456.mpd" is deleted and
        // "456.mpd.part0" stays.
        deleteFiles(context, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.matches("\\w++\\.mp4$")) {
                    // 再生用ファイル
                    return !completedContentIds.contains(name.substring(6, name.lastIndexOf('.')));
                } else if (name.matches("\\w++\\.mpd$")) {
                    // ダウンロード用ファイル
                    return !completedContentIds.contains(name.substring(0, name.lastIndexOf('.')));
                } else {
                    // 一時ファイル以外は削除対象
                    return !name.matches("\\w++\\.(mpd|mp4)\\.part\\d+$");
                }
            }
        });
    }

    /**
     * 一時ファイルを削除する.
     * @param context Context
     * @param contentId コンテンツID
     */
    public static void deletePartFile(Context context, String contentId) {
        // With an empty id, the pattern below would reduce to \w* and match the part files of
        // every content, so null and empty ids are refused up front.
        if (TextUtils.isEmpty(contentId)) {
            Log.w("deletePartFile. contentId is empty.");
            return;
        }

        // Any word-character prefix is allowed before the id, so "123" matches both
        // "123.mpd.part0" and "video_123.mp4.part2".
        deleteFiles(context, (dir, name) -> name.matches("\\w*" + contentId +
                "\\.(mpd|mp4)\\.part\\d+$"));
    }

    /**
     * ダイアログがキャンセルされた時の処理
     * @param activity 画面
     * @return DialogInterface.OnCancelListener
     */
    public static DialogInterface.OnCancelListener finishCancelListener(Activity activity) {
        // The returned listener finishes the whole activity whenever the dialog is cancelled.
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity instanceof PlayerActivity) {
                    // The flag on the application singleton is raised only for PlayerActivity, and
                    // before finish(), so it is already set when teardown begins.
                    MyApplication.getInstance().mPlayerActivityIsStopping = true;
                }
                activity.finish();
            }
        };
    }

    /**
     * ダイアログをクリックした時の処理（終了処理）
     * @param activity 画面
     * @return DialogInterface.OnClickListener
     */
    public static DialogInterface.OnClickListener finishListener(Activity activity) {
        // Same steps as finishCancelListener but fired by a click; the button id is ignored, so
        // any button wired to this listener ends the activity.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (activity instanceof PlayerActivity) {
                    MyApplication.getInstance().mPlayerActivityIsStopping = true;
                }
                activity.finish();
            }
        };
    }

    /**
     * imeiを生成します.
     * <p>※replaceAll("-","")はハイフンを削除する処理なので消さないで下さい。</p>
     * @return 生成したimei
     */
    @SuppressWarnings("RedundantArrayCreation")
    private static String generateImei() {
        // Builds 40 decimal digits from a random UUID, which insertDummy then pads.
        StringBuilder sbString = new StringBuilder();
        // Removing the hyphens leaves exactly 32 hex digits, which the four-way split below relies
        // on.
        String uuid = UUID.randomUUID().toString().replaceAll("-","");
        // 32 / 4 = 8, so each of the four slices is eight hex digits.
        int base = uuid.length() / 4;
        for(int i=0; i<4; i++) {
            // Eight hex digits are at most 0xFFFFFFFF = 4294967295, and shifted left by one that
            // is at most 8589934590, which still fits in ten digits. %010d zero-pads smaller
            // values, so each slice adds exactly ten characters; slice "00000001" becomes 2 and
            // then "0000000002".
            sbString.append(String.format(
                    Locale.getDefault(),
                    "%010d",
                    new Object[] { Long.parseLong(uuid.substring(i*base, (i+1)*base),16) << 1 }
            ));
        }

        // The 40-digit string comes back from insertDummy as 82 characters.
        return insertDummy(sbString.toString());
    }

    /**
     * アプリのお知らせが設定されているかを取得する.
     * @return ON/OFF/-
     */
    public static String getAppNoticeSetting() {
        // "-" means the preference was never written, which is distinct from an explicit "OFF".
        String status = "-";
        PreferenceHelper preferenceHelper = new PreferenceHelper(MyApplication.getInstance());
        if (preferenceHelper.contains("push_accept")) {
            status = preferenceHelper.loadBoolean("push_accept") ? "ON" : "OFF";
        }
        return status;
    }

    /**
     * Android release string, passed as one of the User-Agent format arguments.
     */
    private static String getBuildVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCarrierCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // getSimOperator returns the SIM's MCC and MNC as digits, the same form as the carrier
        // code constant above; null is returned only when the telephony service is unavailable.
        return (telephonyManager == null ? null : telephonyManager.getSimOperator());
    }

    /**
     * ファイルの保存先となるディレクトリを返します。存在しない場合は作成されます。
     * @return ファイルの保存先となるディレクトリ
     */
    public static File getContentsDir(Context context) {
        // The folder is app-specific external storage, and the leading dot follows the hidden-file
        // convention.
        File contentsDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                ".contents");

        if (contentsDir.exists()) {
            // A plain file sitting at this path is deleted so that a directory can be created in
            // its place.
            if (!contentsDir.isDirectory()) {
                if (!contentsDir.delete()) {
                    Log.w("getContentsDir. delete failed. dir=" + contentsDir.getAbsolutePath());
                }
            }
        }
        // Checked again after the possible delete; a mkdirs failure is only logged, so callers can
        // receive a path that does not exist.
        if (!contentsDir.exists()) {
            if (!contentsDir.mkdirs()) {
                Log.w("getContentsDir. create failed. dir=" + contentsDir.getAbsolutePath());
            }
        }

        return contentsDir;
    }

    /**
     * プッシュ通知が設定されているかを取得する.
     * @return ON/OFF
     */
    public static String getDeviceNoticeSetting() {
        // The result is "OFF" when app notifications are disabled, and "ON" when they are enabled
        // and the default channel is either missing or has any importance above NONE.
        String status = "OFF";

        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(MyApplication.getInstance());
        boolean enabled = managerCompat.areNotificationsEnabled();

        if (!enabled) {
            status = "OFF";
        } else {
            // チャンネル取得
            NotificationChannel notificationChannel = managerCompat.getNotificationChannel(DEFAULT_CHANNEL_ID);
            if (notificationChannel != null) {
                status = (notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) ? "ON" : "OFF";
            } else {
                // A missing channel is reported as ON, so only the app-wide switch decides in that
                // case.
                status = "ON";
            }
        }

        return status;
    }

    /**
     * ディスプレイのサイズを取得します。 API 30以上ではシステムバーとカットアウトを除いたサイズを返します。
     * @param activity アクティビティ
     * @return ディスプレイのサイズ(横幅, 縦幅)
     */
    public static Point getDisplaySize(@NonNull final Activity activity) {
        // On API 30+ the window bounds are reduced by the system-bar and cutout insets, taken
        // ignoring visibility so hidden bars are still subtracted. Older versions use getSize on
        // the default display.
        Point point = new Point();
        WindowManager wm = activity.getWindowManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
            Insets insets =windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int pwidth = windowMetrics.getBounds().width();
            int pheight = windowMetrics.getBounds().height();

            // Width loses the left and right insets, height only the bottom one: bounds of
            // 1080x2400 with side insets 0 and a bottom inset of 126 give 1080x2274.
            point.set(pwidth - insets.left - insets.right, pheight - insets.bottom);
        } else {
            // API 30未満
            wm.getDefaultDisplay().getSize(point);
        }

        return point;
    }

    /**
     * 筐体サイズを取得します。
     * @param activity アクティビティ
     * @return 筐体サイズ
     */
    public static Point getHardwareSize(@NonNull final Activity activity) {
        // Unlike getDisplaySize, nothing is subtracted: API 30+ uses the full window bounds, and
        // older versions use the display's real size including system bars.
        Point point = new Point();
        WindowManager wm = activity.getWindowManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+
            WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();

            point.set(windowMetrics.getBounds().width(), windowMetrics.getBounds().height());
        } else {
            // API 30未満
            wm.getDefaultDisplay().getRealSize(point);
        }

        return point;
    }

    /**
     * 画像キャッシュの保存先となるディレクトリを返します。存在しない場合は作成されます。
     * @return 画像キャッシュの保存先となるディレクトリ
     */
    public static File getImageCacheDir(Context context) {
        // Same create-or-repair steps as getContentsDir, for a sibling ".image" folder in the same
        // Movies directory.
        File imageCacheDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                ".image");

        if (imageCacheDir.exists()) {
            if (!imageCacheDir.isDirectory()) {
                if (!imageCacheDir.delete()) {
                    Log.w("getContentsDir. delete failed. dir=" + imageCacheDir.getAbsolutePath());
                }
            }
        }
        if (!imageCacheDir.exists()) {
            if (!imageCacheDir.mkdirs()) {
                Log.w("getContentsDir. create failed. dir=" + imageCacheDir.getAbsolutePath());
            }
        }

        return imageCacheDir;
    }

    /**
     * imeiを取得します.
     * <p>保存されている場合はそれを使用する。 それ以外の場合は新規にimeiを発行する。</p>
     * @param context Context
     * @return imei
     */
    public static String getImei(Context context) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(context);
        // Once saved under "tid", the value is returned unchanged on later calls, so HTTPS
        // User-Agents from getUserAgent keep the same id across launches.
        String imei = preferenceHelper.loadString("tid");
        if (imei == null) {
            // Generated only when nothing is stored, and saved before returning, so the next call
            // finds it.
            imei = generateImei();
            preferenceHelper.save("tid", imei);
        }
        return imei;
    }

    /**
     * ロケールを取得してstringでリターンする。
     * @return Locale代入したString
     * 日本語: ja 英語-アメリカ: en-us 英語-イギリス: en-gb 英語-オーストラリア: en-au 英語-カナダ: en-ca
     */
    private static String getLocaleString() {
        // Formats the default locale as lower-case language-country: en_US gives "en-us", and a
        // locale with only a language gives just "en". An empty language falls back to "ja" and
        // ignores the country.
        StringBuilder locales = new StringBuilder();
        Locale tmpLocale = Locale.getDefault();

        // language には言語を特定する ISO 639 alpha-2 もしくは alpha-3 コードが入ります
        String language = tmpLocale.getLanguage();

        if (!language.isEmpty()) {
            locales.append(language.toLowerCase(Locale.getDefault()));
            // country には国や地域を特定する ISO 3166 alpha-2 または UN M.49 数字コードに見合う大文字の 2 文字か、3 文字のコードが入ります
            String country = tmpLocale.getCountry();
            if (!country.isEmpty()) {
                locales.append("-");
                locales.append(country.toLowerCase(Locale.getDefault()));
            }
        } else {
            locales.append(Locale.JAPAN.getLanguage());
        }
        return locales.toString();
    }

    public static String getMp4FileName(int mediaType, String contentId) {
        // Any mediaType other than 0 is treated as audio, so (1, "42") gives "audio_42.mp4". Both
        // prefixes are six characters, which the substring(6, …) id extraction in the delete
        // filters depends on.
        return (mediaType == 0 ? "video_" : "audio_")
                + contentId + ".mp4";
    }

    public static File getMp4FilePath(Context context, int mediaType, String contentId) {
        // Goes through getContentsDir, which creates the folder as a side effect.
        return new File(getContentsDir(context) + "/" + getMp4FileName(mediaType, contentId));
    }

    public static String getMpdFileName(String contentId) {
        // The .mpd name is the bare content id, which the delete filters read back with
        // substring(0, lastIndexOf('.')).
        return contentId + ".mpd";
    }

    public static File getMpdFilePath(Context context, String contentId) {
        return new File(getContentsDir(context) + "/" + getMpdFileName(contentId));
    }

    /**
     * mpd urlの取得.
     * @param context Context
     * @param contentId コンテンツID
     * @return mpd url
     */
    public static String getMpdUrl(Context context, String contentId) {
        // Queries the downloads provider for the mpd_url of rows whose content_id equals
        // contentId, passed as a bound selection argument.
        Cursor cursor = context.getContentResolver().query(
                Downloads.CONTENT_URI, new String[] {"mpd_url"},
                "content_id = ?", new String[] {contentId}, null);

        String mpdUrl = null;
        int index;
        // Only the first row is read, and the index is assigned only after the earlier checks
        // pass. Null is returned when the cursor is null, is empty or lacks the column.
        if (cursor != null && cursor.moveToFirst() &&
                ((index = cursor.getColumnIndex("mpd_url")) >= 0)) {
            // contentId が一致する場合はコンテンツを取得
            mpdUrl = cursor.getString(index);
        }
        // closeQuietly(Cursor) accepts null, so cleanup runs on every path.
        IOUtils.closeQuietly(cursor);
        return mpdUrl;
    }

    /**
     * UserAgentを取得する
     * @param url アクセス先URL
     * @return String webView UserAgent
     */
    public static String getUserAgent(String url) {
        // Takes the application singleton so no caller context is needed; without a
        // TelephonyManager the method returns null.
        Context context = MyApplication.getInstance();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String ua;
            if ((url != null) && url.startsWith(URL_SCHEME_HTTPS)) {
                // Argument order must match the placeholders of https_web_user_agent: model,
                // version name, OS release, SDK int, locale, terminal id, network operator,
                // display build and build id. The operating-mode suffix and the WebView suffix are
                // appended after formatting.
                ua = context.getString(R.string.https_web_user_agent,
                        Build.MODEL, getVersionName(context), getBuildVersion(), Build.VERSION.SDK_INT,
                        getLocaleString(), getImei(context), telephonyManager.getNetworkOperator(),
                        Build.DISPLAY, Build.ID)
                        + OperatingModeHolder.Companion.getCurrentMode().getUserAgentSuffix()
                        + getWebViewVersion();
            } else {
                // Same as the HTTPS form but without the terminal id, so http_web_user_agent takes
                // one argument fewer.
                ua = context.getString(R.string.http_web_user_agent,
                        Build.MODEL, getVersionName(context), getBuildVersion(), Build.VERSION.SDK_INT,
                        getLocaleString(), telephonyManager.getNetworkOperator(),
                        Build.DISPLAY, Build.ID)
                        + OperatingModeHolder.Companion.getCurrentMode().getUserAgentSuffix()
                        + getWebViewVersion();
            }

            Log.v("dAnimeStore UserAgent : " + ua);
            return ua;
        }

        return null;
    }

    /**
     * 利用端末情報取得用のUser-Agentを取得する（HTTPS専用）
     * @return String userAgent
     */
    public static String getUserAgentForHttpsWithHeaderName() {
        return USER_AGENT_HEADER_NAME + getUserAgent(URL_SCHEME_HTTPS);
    }

    /**
     * Returns the version code as a long, or -1 when the package lookup fails.
     */
    public static long getVersionCode(Context context) {
        long code;
        try {
            PackageManager packageManager = context.getPackageManager();
            // API 33+ needs the PackageInfoFlags overload, API 28+ exposes the long code, and
            // older versions only have the int versionCode, which is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                code = packageManager.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0)).getLongVersionCode();
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    code = packageInfo.getLongVersionCode();
                } else {
                    code = packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("getVersionCode package not found. [" + context.getPackageName() + "]");
            code = -1L;
        }
        return code;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            // Same API 33 split as getVersionCode; older versions pass GET_META_DATA, although
            // only versionName is read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0)).versionName;
            } else {
                versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("getVersionName package not found. [" + context.getPackageName() + "]");
            // The lookup-failure fallback is an empty string rather than null.
            versionName = "";
        }
        return versionName;
    }

    private static String getWebViewVersion() {
        // The suffix comes from a singleton and is appended last in both User-Agent forms.
        return WebViewUserAgent.INSTANCE.getUserAgentSuffix();
    }

    /**
     * 引数で渡されたimeiを加工します.
     * <p>１文字目に「1」を挿入し、以降は一文字ごとにダミー文字を挿入し、末尾にもダミー文字を付加している</p>
     *
     * @param imei 発行済みのimei
     * @return 加工後のimei
     */
    private static String insertDummy(String imei) {
        // The output length is twice the input plus two: a leading '1', each input character
        // followed by one table pick, and one more pick at the end. 40 digits become 82
        // characters.
        StringBuilder sbString = new StringBuilder();
        sbString.append('1');
        // A new Random per call makes the padding differ each time, but getImei stores the first
        // result, so later calls never reach this.
        Random rand = new Random();
        for (char tmp : imei.toCharArray()) {
            sbString.append(tmp);
            // nextInt(16) yields indexes 0 to 15 of the table.
            sbString.append(DummyCharTable.getDummyCharTable()[rand.nextInt(16)]);
        }
        sbString.append(DummyCharTable.getDummyCharTable()[rand.nextInt(16)]);

        return sbString.toString();
    }

    /**
     * マルチウィンドウの場合、または縦表示の場合にtrueを返す
     * @param activity 画面
     * @return 結果
     */
    public static boolean isPortraitFixPortraitIfMultiWindow(Activity activity) {
        // Multi-window always counts as portrait whatever the real orientation; otherwise only
        // ORIENTATION_PORTRAIT gives true.
        if (activity.isInMultiWindowMode()) {
            // マルチウィンドウの場合
            return true;
        } else {
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 画面表示が縦表示の場合
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns a value representing whether activity is displayed in portrait
     * @param activity 画面
     * @return 結果
     */
    public static boolean isPortraitWindow(Activity activity) {
        // In multi-window the display rotation decides instead of the configuration: any rotation
        // other than ROTATION_0 returns true.
        if (activity.isInMultiWindowMode()) {
            // マルチウィンドウの場合
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // API 30未満
                return activity.getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0;
            } else {
                // On API 30+ a null display skips the rotation check and falls through to the
                // configuration test below.
                if (activity.getDisplay() != null) {
                    return activity.getDisplay().getRotation() != Surface.ROTATION_0;
                }
            }
        }
        // Outside multi-window, or when no display is available, only a portrait configuration
        // returns true.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 画面表示が縦表示の場合
            return true;
        } else {
            return false;
        }
    }

    /**
     * サムネイル横幅判定
     * @param activity 画面
     * @return 結果
     */
    public static boolean isTablet(Activity activity) {
        // smallestScreenWidthDp does not change with rotation, so neither does the result; 600 dp
        // is the boundary, where 600 gives true and 599 gives false.
        final int sw = activity.getResources().getConfiguration().smallestScreenWidthDp;
        return (sw >= 600);
    }

    /**
     * .ismvの拡張子からなるファイルが存在するかを返します.
     * @param context Context
     * @return .ismvの拡張子を持つファイルがある場合にTrue
     */
    public static boolean ismvFileExists(Context context) {
        // Same ten-digit ".ismv" pattern as deleteAllIsmvFiles, so this counts exactly the files
        // that method would delete.
        final Pattern pattern = Pattern.compile("^\\d{10}\\.ismv.*");

        FilenameFilter filenameFilter = (dir, name) ->  {
            Matcher matcher = pattern.matcher(name);
            return (matcher.find());
        };

        File path = getContentsDir(context);
        // getContentsDir creates the folder if needed; a null listing and zero matches both give
        // false.
        File[] files = path.listFiles(filenameFilter);
        return ((files != null) && (files.length > 0));
    }

    /**
     * ActionBarのテキスト変更　※独自ActionBar用
     * @param activity 画面
     * @param text グループ名
     */
    private static void setActionBarTitle(AppCompatActivity activity, String text) {
        if (activity.getSupportActionBar() == null) {
            return;
        }

        // setDisplayOptions(int) replaces every option flag, so title and home display are
        // switched off and only the custom view shows; callers restore the home flags afterwards.
        activity.getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM);

        // Sets the custom view from the layout on every call, replacing any previous custom view.
        activity.getSupportActionBar().setCustomView(R.layout.custom_actionbar_titleview);

        if(activity.getSupportActionBar().getCustomView() != null){
            TextView titleText = (TextView) activity.getSupportActionBar().getCustomView().
                    findViewById(R.id.title);
            // The layout must contain a TextView with id title; if it is absent, the text is not
            // shown and nothing is reported.
            if(titleText != null){
                titleText.setText(text);
            }
        }
    }

    /**
     * actionBar の表示/非表示設定
     * @param activity 画面
     * @param showActionBar ActionBarを表示する場合はTrue
     */
    public static void setActionBarVisibility(AppCompatActivity activity, boolean showActionBar) {
        if (activity.getSupportActionBar() == null) {
            return;
        }
        if (showActionBar) {
            activity.getSupportActionBar().show();
        } else {
            activity.getSupportActionBar().hide();
        }
    }

    /**
     * ActionBarを矢印付きに変更
     * @param activity 画面
     * @param groupName グループ名
     */
    public static void showActionBarArrow(AppCompatActivity activity, String groupName) {
        //ActionBarにタイトルを設定
        setActionBarTitle(activity, groupName);

        //ActionBarに矢印を設定
        if (activity.getSupportActionBar() != null) {
            // Runs after setActionBarTitle has cleared all display options, so the up-arrow flags
            // are switched back on here.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            // A null indicator restores the theme's default up arrow, undoing a close icon set
            // earlier by showActionBarClose.
            activity.getSupportActionBar().setHomeAsUpIndicator(null);
        }
    }

    /**
     * ActionBarを閉じるボタン付きに変更
     * @param activity 画面
     * @param groupName グループ名
     */
    public static void showActionBarClose(AppCompatActivity activity, String groupName) {
        //ActionBarにタイトルを設定
        showActionBarArrow(activity, groupName);

        //ActionBarに閉じるボタンを設定
        if (activity.getSupportActionBar() != null) {
            // Runs after showActionBarArrow has reset the indicator to the default, so the close
            // icon replaces it; reversing the two steps would leave the arrow.
            activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_black);
        }
    }

    /**
     * ActionBarを矢印表示させない
     * @param activity 画面
     * @param groupName グループ名
     */
    public static void showActionBarNoIcon(AppCompatActivity activity, String groupName) {
        //ActionBarにタイトルを設定
        setActionBarTitle(activity, groupName);

        //ActionBarの矢印を解除
        if (activity.getSupportActionBar() != null) {
            // Clears the home flags explicitly, since the same ActionBar may earlier have been
            // shown with an arrow.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Service起動
     * @param context context
     * @param intent Intent
     */
    public static void startService(Context context, Intent intent) {
        // When the operating mode is reserved, the intent is dropped and no service starts.
        if (OperatingModeHolder.Companion.isModeReserved()) {
            return;
        }

        // A service started as a foreground service must call startForeground shortly after it
        // starts, as the platform requires.
        context.startForegroundService(intent);
    }
}
