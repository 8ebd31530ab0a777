/*
 * Gates event sending by random sampling against a configuration that is downloaded, reduced to
 * this app's entries and kept in SharedPreferences. fetch starts a FetchTask only when none is
 * running. That task loads the stored JSON into flowControlConfig once, then either stops because
 * nextTime is still ahead or runs FetchConnectionTask. The callback, onFetchResult, stores the new
 * config and the next fetch time and finally clears fetchInProgress. canSendEvent compares cached
 * random draws in [0, 1) with the User and per-API fractions of flowControlConfig. The state is
 * held in static fields shared by all callers; stateLock guards the config, the enabled flag and
 * the draws, and fetchLock guards the in-progress flag.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventSenderFlowControl {
    public static SharedPreferences preferences;
    /**
     * JSON text of the last adjusted configuration, persisted as fetch_value. It is null until a
     * fetch or the stored value supplies one, and a non-null value makes a failed fetch keep the
     * old config.
     */
    public static String fetchValue;
    /**
     * Epoch milliseconds before which fetchConfig skips the network; 0 means no time has been
     * stored, which forces a download.
     */
    public static long nextTime;
    /**
     * Set true only after a download parses; apart from reading stored preferences, no path here
     * sets it back to false.
     */
    public static boolean enabled;
    public static FlowControlConfig flowControlConfig;
    /**
     * Lets only the first FetchTask load stored preferences into memory; later runs rely on the
     * in-memory state.
     */
    public static boolean needsConfigRead = true;
    /**
     * Guards flowControlConfig, enabled, randomNumber and apiRandomNumbers between the fetch
     * callback, canSendEvent and isEnabled.
     */
    public static final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Per-user draw compared with the User fraction; null means a new draw on next use, and each
     * completed fetch resets it to null.
     */
    public static Double randomNumber;
    /**
     * Per-API draws keyed by API name, kept until the next completed fetch clears them, so an API
     * gets a stable decision between fetches.
     */
    public static final Map apiRandomNumbers = new HashMap();
    /**
     * True from fetch until finishFetch; while it is set, further fetch calls do nothing.
     */
    public static boolean fetchInProgress;
    public static final ReentrantLock fetchLock = new ReentrantLock();
    /**
     * Cached fetch address built once by getUri; later changes to select_fetch_value do not affect
     * it.
     */
    public static Uri uri = null;
    /**
     * Package name read from the stored app_table_package_name, preferred by getPackageName over
     * the Context's own name.
     */
    public static String appTablePackageName;
    /**
     * Cached result of getPackageName; once non-null it is returned without looking at the other
     * sources.
     */
    public static String packageName;

    /**
     * Runs the fetch sequence on AsyncTask's default serial executor and is started only by fetch.
     */
    public static class FetchTask extends AsyncTask {
        public final Context context;

        public FetchTask(Context context) {
            Logger2.logConstructor("EventSenderFlowControl", "FetchTaskExecutor", this, context);
            this.context = context;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // fetch calls execute with a Void[] array, so the cast holds for tasks started that
            // way.
            return fetchConfig((Void[]) params);
        }

        /**
         * Loads stored state once, then either ends early because nextTime lies ahead or hands the
         * download to FetchConnectionTask. In the second case fetchInProgress stays set until
         * onFetchResult runs.
         */
        public Void fetchConfig(Void... params) {
            Logger2.enter("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", this);
            // Preferences are opened here because this is where a Context is first at hand;
            // readPreferences and writePreferences skip their work while the instance is null.
            if (EventSenderFlowControl.getPreferences() == null) {
                EventSenderFlowControl.setPreferences(this.context.getSharedPreferences("event_sender_flow_control_inf", Context.MODE_PRIVATE));
            }
            if (EventSenderFlowControl.getNeedsConfigRead()) {
                // The flag is cleared before loading, so even a failed parse below is not retried
                // by later fetches.
                EventSenderFlowControl.setNeedsConfigRead(false);
                EventSenderFlowControl.getStateLock().lock();
                try {
                    EventSenderFlowControl.loadPreferences();
                    // Rebuilds the config from the stored JSON so canSendEvent works from the last
                    // known values before any download; a corrupt string is logged and leaves
                    // flowControlConfig unchanged.
                    if (!TextUtils.isEmpty(EventSenderFlowControl.getFetchValue())) {
                        try {
                            FlowControlConfig flowControlConfig = new FlowControlConfig(new JSONObject(EventSenderFlowControl.getFetchValue()));
                            Logger2.debug("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", flowControlConfig.toString());
                            EventSenderFlowControl.setFlowControlConfig(flowControlConfig);
                        } catch (Exception e) {
                            Logger2.exception("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", this, e);
                        }
                    }
                } finally {
                    EventSenderFlowControl.getStateLock().unlock();
                }
            }
            Logger2.debug("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", BrowserUtils.formatDate(new Date(EventSenderFlowControl.getNextTime())));
            // Example: a nextTime one hour ahead skips the download and only clears
            // fetchInProgress; a nextTime of 0 or in the past downloads.
            if (EventSenderFlowControl.getNextTime() != 0 && EventSenderFlowControl.getNextTime() > System.currentTimeMillis()) {
                EventSenderFlowControl.finishFetchAndReschedule();
            } else {
                // On the pool: its retries (up to 91 s) would otherwise hold every sign-in request
                // queued behind it on AsyncTask's serial executor.
                new FetchConnectionTask(EventSenderFlowControl.uriForFetch(), (success, body) -> {
                    onFetchResult(success, body);
                }, this.context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            Logger2.exit("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", this);
            return null;
        }

        /**
         * Called from FetchConnectionTask on the main thread through onPostExecute. A parsed
         * download replaces the config, enables sending and schedules by its Interval. A failed
         * download with a stored value keeps everything and retries in one day. A failed download
         * with nothing stored installs an empty config whose Interval and User default to 1.0. In
         * every case the state is persisted and the draws are cleared.
         */
        public final void onFetchResult(boolean success, String body) {
            JSONObject config;
            FlowControlConfig flowControlConfig;
            boolean parsed = false;
            if (success) {
                try {
                    // Reduces the download to this app's entries and clamps the values; a body
                    // that is not a JSON object lands in the catch and counts as a failure.
                    config = EventSenderFlowControl.adjustJsonForPackage(new JSONObject(body), EventSenderFlowControl.resolvePackageName(this.context));
                    parsed = true;
                } catch (Exception e) {
                    Logger2.exception("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", this, e);
                    config = new JSONObject();
                }
            } else {
                config = new JSONObject();
            }
            // Keep the stored configuration on failure and retry after one day
            if (!parsed && EventSenderFlowControl.getFetchValue() != null) {
                EventSenderFlowControl.setNextTime(EventSenderFlowControl.nextTimeFromDays(1.0d));
                flowControlConfig = null;
            } else {
                // Reached when parsed, or when nothing is stored yet; in the latter case config is
                // empty and FlowControlConfig falls back to 1.0 for Interval and User.
                flowControlConfig = new FlowControlConfig(config);
                Logger2.debug("EventSenderFlowControl", "FetchTaskExecutor.doInBackground", flowControlConfig.toString());
                // Example: an Interval of 0.5 schedules the next download twelve hours from now.
                EventSenderFlowControl.setNextTime(EventSenderFlowControl.nextTimeFromDays(FlowControlConfig.getInterval(flowControlConfig)));
                EventSenderFlowControl.setFetchValue(config.toString());
            }
            // The config swap, persistence and draw reset share one lock hold, so canSendEvent,
            // which holds the same lock, never pairs new fractions with old draws.
            EventSenderFlowControl.getStateLock().lock();
            try {
                if (flowControlConfig != null) {
                    EventSenderFlowControl.setFlowControlConfig(flowControlConfig);
                    if (parsed) {
                        EventSenderFlowControl.setEnabled(true);
                    }
                }
                // Writes fetch_value, next_time and is_enabled even when the config was kept, so
                // the one-day retry time survives a restart.
                EventSenderFlowControl.persistState();
                // Clearing the draws makes every user and API sample afresh against the new
                // fractions.
                EventSenderFlowControl.setRandomNumber(null);
                EventSenderFlowControl.getApiRandomNumbers().clear();
            } finally {
                EventSenderFlowControl.getStateLock().unlock();
            }
            // Only now may a new fetch start; clearing the flag earlier would let a second
            // download overlap this one.
            EventSenderFlowControl.finishFetchAndReschedule();
        }
    }

    /**
     * Performs the HTTP GET on a background thread and reports success and body to a FetchCallback
     * on the main thread.
     */
    public static class FetchConnectionTask extends AsyncTask {
        public final FetchCallback callback;
        public final Context context;
        /**
         * Stays empty unless a 200 response is read, so a failed fetch passes an empty string to
         * the callback.
         */
        public String responseBody = "";
        public final Uri uri;
        /**
         * Wait in milliseconds before each of the six attempts, indexed by attempt number; the
         * first attempt starts at once.
         */
        public static final long[] retryDelays = {0, 1000, 5000, 10000, 30000, 45000};

        public FetchConnectionTask(Uri uri, FetchCallback fetchCallback, Context context) {
            Logger2.logConstructor("EventSenderFlowControl", "FetchConnectionTaskExecutor", this, uri, fetchCallback, context);
            this.uri = uri;
            this.callback = fetchCallback;
            this.context = context;
        }

        /**
         * Returns true only when a 200 response body was read. A non-200 status closes that
         * connection and moves on. Exceptions on attempts 0 to 4 are swallowed; one on attempt 5
         * is rethrown to the outer catch and reported as a failure.
         */
        public Boolean fetchWithRetries(Void... params) {
            Logger2.enter("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", this);
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            boolean fetched = false;
            try {
                try {
                    // The address is checked once before any attempt; if the check fails, nothing
                    // is requested.
                    if (BrowserUtils.checkRevokedSsl(this.context, this.uri.toString())) {
                        int attempt = 0;
                        int responseCode = HttpURLConnection.HTTP_OK;
                        HttpURLConnection httpURLConnection;
                        while (true) {
                            // Six non-200 answers end here with a null connection, which the code
                            // below treats as failure.
                            if (attempt > 5) {
                                httpURLConnection = null;
                                break;
                            }
                            long delay = retryDelays[attempt];
                            if (delay > 0) {
                                Logger2.debug("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", "Retry interval:" + delay);
                                try {
                                    // An interrupted sleep is ignored and the attempt proceeds at
                                    // once.
                                    Thread.sleep(delay);
                                } catch (Exception ignored) {
                                }
                            }
                            try {
                                httpURLConnection = ConnectionBuilder.DEFAULT.openConnection(this.uri);
                                connection = httpURLConnection;
                                httpURLConnection.setRequestMethod("GET");
                                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                                httpURLConnection.setDoOutput(false);
                                httpURLConnection.setDoInput(true);
                                // getResponseCode performs the request; responseCode keeps the
                                // last status for the failure log.
                                responseCode = httpURLConnection.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    // Leaves connection set so the finally block can disconnect it
                                    // after the body is read.
                                    break;
                                }
                                // Releases this attempt's error stream and connection before the
                                // next try.
                                BrowserUtils.closeQuietly(httpURLConnection.getErrorStream());
                                httpURLConnection.disconnect();
                                connection = null;
                            } catch (Exception e) {
                                // connection is non-null only if openConnection returned, so a
                                // failure while opening has nothing to release.
                                if (connection != null) {
                                    connection.disconnect();
                                    connection = null;
                                }
                                // Only the last attempt's failure is reported
                                if (attempt == 5) {
                                    throw e;
                                }
                            }
                            attempt++;
                        }
                        if (httpURLConnection != null) {
                            inputStream = httpURLConnection.getInputStream();
                            // Reads the whole body as text; an exception here is logged and the
                            // result stays false.
                            this.responseBody = BrowserUtils.readStreamToString(inputStream);
                            fetched = true;
                        } else {
                            Logger2.debug("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", "responseCode=" + responseCode);
                        }
                    } else {
                        Logger2.debug("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", "SSL revoked chekck error");
                    }
                } catch (Exception e) {
                    Logger2.exception("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", this, e);
                }
            } finally {
                // Runs on every path, releasing the stream of a successful read and the connection
                // kept after a 200.
                BrowserUtils.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Logger2.exitWithResult("EventSenderFlowControl", "FetchConnectionTaskExecutor.doInBackground", this, Boolean.valueOf(fetched));
            return Boolean.valueOf(fetched);
        }

        public void notifyCallback(Boolean fetched) {
            Logger2.enterWithArgs("EventSenderFlowControl", "FetchConnectionTaskExecutor.onPostExecute", this, fetched);
            // AsyncTask calls this on the main thread; the body is empty when fetched is false.
            this.callback.onResult(fetched, this.responseBody);
            Logger2.exit("EventSenderFlowControl", "FetchConnectionTaskExecutor.onPostExecute", this);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchWithRetries((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            notifyCallback((Boolean) result);
        }
    }

    /**
     * Parsed form of the adjusted JSON: Interval in days, the User fraction, and per-API fractions
     * gathered from the category objects into one map.
     */
    public static class FlowControlConfig {
        public final Map apiControlValues;
        public final double interval;
        public final double userControl;

        public FlowControlConfig(JSONObject json) {
            Map values = new HashMap();
            this.apiControlValues = values;
            // Missing or non-numeric values fall back to 1.0, which means a daily fetch and no
            // user sampling.
            this.interval = json.optDouble("Interval", 1.0d);
            this.userControl = json.optDouble("User", 1.0d);
            // Categories share one map, so an API name found in several keeps the value from the
            // last category in dac, rpc, common order.
            for (String category : ApiCategories.getCategories()) {
                JSONObject categoryJson = json.optJSONObject(category);
                if (categoryJson != null) {
                    Iterator<String> keys = categoryJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        values.put(key, Double.valueOf(categoryJson.optDouble(key, 1.0d)));
                    }
                }
            }
        }

        public static double getInterval(FlowControlConfig flowControlConfig) {
            return flowControlConfig.interval;
        }

        public static double getUserControl(FlowControlConfig flowControlConfig) {
            return flowControlConfig.userControl;
        }

        public static Map getApiControlValues(FlowControlConfig flowControlConfig) {
            return flowControlConfig.apiControlValues;
        }

        @Override
        public String toString() {
            // The output starts with Object's class name and hash, followed by the values in
            // braces.
            StringBuilder sb = new StringBuilder(super.toString());
            sb.append("{");
            sb.append("Interval");
            sb.append("=");
            sb.append(this.interval);
            sb.append(",");
            sb.append("User");
            sb.append("=");
            sb.append(this.userControl);
            for (Map.Entry<String, Double> entry : (Set<Map.Entry<String, Double>>) this.apiControlValues.entrySet()) {
                sb.append(",");
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Receives the fetch outcome and body; each FetchConnectionTask calls it once.
     */
    public interface FetchCallback {
        void onResult(boolean success, String body);
    }

    public static void persistState() {
        writePreferences();
    }

    public static ReentrantLock getStateLock() {
        return stateLock;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Map getApiRandomNumbers() {
        return apiRandomNumbers;
    }

    public static boolean getNeedsConfigRead() {
        return needsConfigRead;
    }

    public static void finishFetchAndReschedule() {
        finishFetch();
    }

    public static FlowControlConfig setFlowControlConfig(FlowControlConfig config) {
        flowControlConfig = config;
        return config;
    }

    public static boolean setEnabled(boolean value) {
        enabled = value;
        return value;
    }

    public static SharedPreferences setPreferences(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
        return sharedPreferences;
    }

    public static Double setRandomNumber(Double value) {
        randomNumber = value;
        return value;
    }

    public static boolean setNeedsConfigRead(boolean value) {
        needsConfigRead = value;
        return value;
    }

    public static String setFetchValue(String value) {
        fetchValue = value;
        return value;
    }

    public static long setNextTime(long value) {
        nextTime = value;
        return value;
    }

    public static String getFetchValue() {
        return fetchValue;
    }

    public static long getNextTime() {
        return nextTime;
    }

    public static void loadPreferences() {
        readPreferences();
    }

    /**
     * Starts a FetchTask unless one is already running; fetchInProgress is checked and set under
     * fetchLock, so two callers cannot both start one.
     */
    public static void fetch(Context context) {
        Logger2.enterWithArgs("EventSenderFlowControl", "fetch", null, context);
        fetchLock.lock();
        try {
            Logger2.debug("EventSenderFlowControl", "fetch", fetchInProgress);
            if (!fetchInProgress) {
                fetchInProgress = true;
                new FetchTask(context).execute(new Void[0]);
            }
        } catch (Throwable th) {
            // Unlocking in the catch and again after the try has the same effect as a finally
            // block.
            fetchLock.unlock();
            throw th;
        }
        fetchLock.unlock();
        Logger2.exit("EventSenderFlowControl", "fetch", null);
    }

    /**
     * Clears the in-progress flag so the next fetch call can start a new task.
     */
    public static void finishFetch() {
        Logger2.enter("EventSenderFlowControl", "fetchDone", null);
        fetchLock.lock();
        try {
            fetchInProgress = false;
        } catch (Throwable th) {
            fetchLock.unlock();
            throw th;
        }
        fetchLock.unlock();
        Logger2.exit("EventSenderFlowControl", "fetchDone", null);
    }

    /**
     * Returns the cached name, else the stored app table name, else the Context's package. The
     * choice is cached unless every source yields null.
     */
    public static String getPackageName(Context context) {
        String tableName;
        Logger2.enter("EventSenderFlowControl", "getPackageName", context);
        String name = packageName;
        if (name == null && (tableName = appTablePackageName) != null) {
            name = tableName;
        } else if (name == null && context != null) {
            name = context.getPackageName();
        }
        packageName = name;
        Logger2.exitWithResult("EventSenderFlowControl", "getPackageName", null, name);
        return name;
    }

    /**
     * Builds the address once from a base chosen by select_fetch_value plus getJsonFileName, then
     * returns the cached Uri. A value of 1 or 2 picks an alternative base, and any other value
     * keeps the first.
     */
    public static Uri getUri() {
        Logger2.enter("EventSenderFlowControl", "getUri", null);
        if (uri == null) {
            String baseUrl = "https://cache.flow-control.example/aif/pub/static/authsdk/";
            SharedPreferences sharedPreferences = preferences;
            // With no preferences yet, the default base is used and then cached.
            if (sharedPreferences != null) {
                int selected = sharedPreferences.getInt("select_fetch_value", 0);
                if (selected == 1) {
                    baseUrl = "https://cache2.flow-control.example/aif/pub/static/authsdk/";
                } else if (selected == 2) {
                    baseUrl = "https://flow-control-bucket.example/";
                }
            }
            uri = Uri.parse(baseUrl + getJsonFileName());
        }
        Logger2.exitWithResult("EventSenderFlowControl", "getUri", null, uri);
        return uri;
    }

    public static String getJsonFileName() {
        String fileName;
        Logger2.enter("EventSenderFlowControl", "getJsonFileName", null);
        // When called from getUri, the file name depends on BrowserUtils.isAvailable at the moment
        // the address is first built.
        if (BrowserUtils.isAvailable()) {
            fileName = "Android_DCMService_v24_48.json";
        } else {
            fileName = "Android_3rdParty_v24_48.json";
        }
        Logger2.exitWithResult("EventSenderFlowControl", "getJsonFileName", null, fileName);
        return fileName;
    }

    public static Uri uriForFetch() {
        return getUri();
    }

    /**
     * Reads the enabled flag under stateLock so an onFetchResult update in progress is seen whole.
     */
    public static boolean isEnabled() {
        boolean result;
        Logger2.enter("EventSenderFlowControl", "isEnabled", null);
        getStateLock().lock();
        try {
            result = enabled;
        } catch (Throwable th) {
            getStateLock().unlock();
            throw th;
        }
        getStateLock().unlock();
        Logger2.exitWithResult("EventSenderFlowControl", "isEnabled", null, Boolean.valueOf(result));
        return result;
    }

    /**
     * Builds a reduced object from the top-level Interval plus the category objects and User of
     * this app's entry merged over Default, then clamps all numbers. Example with app name pkg:
     * {Interval:2, Default:{User:0.5, rpc:{a:1}}, pkg:{rpc:{b:0}}} gives {Interval:2.0,
     * rpc:{a:1.0, b:0.0}, User:0.5}. Other top-level keys are dropped, and on an exception the
     * partly built result is returned.
     */
    public static JSONObject adjustJson(JSONObject json, String appPackageName) {
        Logger2.enterWithArgs("EventSenderFlowControl", "adjustJson", null, json, appPackageName);
        JSONObject result = new JSONObject();
        try {
            if (json.has("Interval")) {
                result.put("Interval", json.opt("Interval"));
            }
            JSONObject packageJson = json.optJSONObject(appPackageName);
            JSONObject defaultJson = json.optJSONObject("Default");
            // Package-specific values override the defaults
            if (defaultJson != null) {
                if (packageJson != null) {
                    Logger2.debug("EventSenderFlowControl", "adjustJson", "Default JSON:" + defaultJson);
                    Logger2.debug("EventSenderFlowControl", "adjustJson", "PackageName JSON:" + packageJson);
                    // mergeJson writes into defaultJson itself, so the Default object inside json
                    // is changed by this call.
                    mergeJson(defaultJson, packageJson);
                    Logger2.debug("EventSenderFlowControl", "adjustJson", "Merge JSON:" + defaultJson);
                    packageJson = defaultJson;
                } else {
                    packageJson = defaultJson;
                }
            }
            // Holds the merged object, Default alone, the app entry alone, or null when neither
            // exists; null leaves only Interval in result.
            if (packageJson != null) {
                for (String category : ApiCategories.getCategories()) {
                    if (packageJson.has(category)) {
                        result.put(category, packageJson.optJSONObject(category));
                    }
                }
                if (packageJson.has("User")) {
                    result.put("User", packageJson.opt("User"));
                }
            }
            Logger2.debug("EventSenderFlowControl", "adjustJson", "Parse Json:" + result);
            normalizeValues(result);
        } catch (Exception e) {
            Logger2.exception("EventSenderFlowControl", "adjustJson", null, e);
        }
        Logger2.exitWithResult("EventSenderFlowControl", "adjustJson", null, result);
        return result;
    }

    // Clamps numbers to [0, 1] ("Interval" has no upper bound) and drops non-numeric values
    public static void normalizeValues(JSONObject json) throws JSONException {
        Object value;
        // Keys to drop are collected and removed after the loop so the key iterator is not
        // disturbed by removal.
        List keysToRemove = new ArrayList();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object raw = json.opt(key);
            // Nested objects such as category maps are normalized recursively, so an Interval key
            // at any depth keeps values above 1.
            if (raw instanceof JSONObject) {
                normalizeValues((JSONObject) raw);
            } else if ((raw instanceof Integer) || (raw instanceof Double)) {
                try {
                    if (raw instanceof Double) {
                        value = raw;
                    } else {
                        value = Double.valueOf(((Integer) raw).doubleValue());
                    }
                    double doubleValue = ((Double) value).doubleValue();
                    if (doubleValue < 0.0d) {
                        value = Double.valueOf(0.0d);
                    } else if (doubleValue > 1.0d && !"Interval".equals(key)) {
                        value = Double.valueOf(1.0d);
                    }
                } catch (Exception e) {
                    Logger2.exception("EventSenderFlowControl", "adjustJsonMain", null, e);
                    value = Double.valueOf(1.0d);
                }
                // Each numeric value is written back as a Double, so later readers see one type.
                json.put(key, value);
            } else {
                keysToRemove.add(key);
            }
        }
        Iterator it = keysToRemove.iterator();
        while (it.hasNext()) {
            json.remove((String) it.next());
        }
    }

    public static long calcNextTime(double days) {
        // Returns epoch milliseconds the given number of days from now. 0 days gives the current
        // time and negative days a time in the past. The int cast caps the added seconds at
        // Integer.MAX_VALUE, about 24855 days.
        Logger2.enterWithArgs("EventSenderFlowControl", "calcNextTime", null, Double.valueOf(days));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The int cast drops fractional seconds. Example: 1.0 day adds 86400 seconds and 0.25 adds
        // 21600.
        calendar.add(Calendar.SECOND, (int) ((((days * 24.0d) * 60.0d) * 60.0d) + 0.0d));
        Logger2.exitWithResult("EventSenderFlowControl", "calcNextTime", null, BrowserUtils.formatDate(calendar.getTime()));
        return calendar.getTimeInMillis();
    }

    // Sampling: a value of 1 always allows, 0 never allows, otherwise a cached random number decides
    public static boolean canSendEvent(String apiName) {
        Logger2.enterWithArgs("EventSenderFlowControl", "canSendEvent", null, apiName);
        boolean allowed;
        getStateLock().lock();
        try {
            // Without any config, every event is allowed. The user check runs first, and the API
            // check only if the user passed; an API missing from the map keeps the user decision.
            // Fractions are matched to 0 and 1 within a 1e-6 tolerance.
            if (flowControlConfig != null) {
                Logger2.debug("EventSenderFlowControl", "canSendEvent", "User control value:" + FlowControlConfig.getUserControl(flowControlConfig));
                if (Math.abs(FlowControlConfig.getUserControl(flowControlConfig) - 1.0d) < 1.0E-6f) {
                    allowed = true;
                } else if (Math.abs(FlowControlConfig.getUserControl(flowControlConfig) - 0.0d) < 1.0E-6f) {
                    allowed = false;
                } else {
                    if (randomNumber == null) {
                        Logger2.debug("EventSenderFlowControl", "canSendEvent", "Create a random number for the user.");
                        randomNumber = createRandomNumber();
                    }
                    // Allows when the draw is at most the fraction. Example: User 0.3 with a draw
                    // of 0.25 allows, and the draw is reused until the next fetch completes, so
                    // this user keeps passing.
                    allowed = !(randomNumber > FlowControlConfig.getUserControl(flowControlConfig));
                }
                if (allowed && FlowControlConfig.getApiControlValues(flowControlConfig).containsKey(apiName)) {
                    double apiControl = ((Double) FlowControlConfig.getApiControlValues(flowControlConfig).get(apiName)).doubleValue();
                    Logger2.debug("EventSenderFlowControl", "canSendEvent", "API control value:" + apiControl);
                    if (Math.abs(apiControl - 1.0d) < 1.0E-6f) {
                        allowed = true;
                    } else if (Math.abs(apiControl - 0.0d) < 1.0E-6f) {
                        allowed = false;
                    } else {
                        Map map = apiRandomNumbers;
                        double apiRandom;
                        if (map.containsKey(apiName)) {
                            apiRandom = ((Double) map.get(apiName)).doubleValue();
                        } else {
                            apiRandom = createRandomNumber();
                            map.put(apiName, apiRandom);
                        }
                        // Example: an API fraction of 0.5 with a stored draw of 0.7 blocks that
                        // API for this user until the draws are cleared.
                        allowed = !(apiRandom > apiControl);
                    }
                }
            } else {
                allowed = true;
            }
        } catch (Throwable th) {
            getStateLock().unlock();
            throw th;
        }
        getStateLock().unlock();
        Logger2.exitWithResult("EventSenderFlowControl", "canSendEvent", null, Boolean.valueOf(allowed));
        return allowed;
    }

    public static double createRandomNumber() {
        Logger2.enter("EventSenderFlowControl", "createRandomNumber", null);
        // SecureRandom.nextDouble gives a value in [0, 1); a new generator is created for each
        // draw.
        double nextDouble = new SecureRandom().nextDouble();
        Logger2.exitWithResult("EventSenderFlowControl", "createRandomNumber", null, Double.valueOf(nextDouble));
        return nextDouble;
    }

    public static void readPreferences() {
        Logger2.enter("EventSenderFlowControl", "readPreferences", null);
        // Loads fetch_value, next_time, is_enabled and app_table_package_name; missing keys give
        // null, 0, false and null. A null preferences object leaves the fields as they are.
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            fetchValue = sharedPreferences.getString("fetch_value", null);
            nextTime = preferences.getLong("next_time", 0L);
            enabled = preferences.getBoolean("is_enabled", false);
            appTablePackageName = preferences.getString("app_table_package_name", null);
            Logger2.debug("EventSenderFlowControl", "readPreferences", fetchValue);
            Logger2.debug("EventSenderFlowControl", "readPreferences", BrowserUtils.formatDate(new Date(nextTime)));
            Logger2.debug("EventSenderFlowControl", "readPreferences", Boolean.valueOf(enabled));
            Logger2.debug("EventSenderFlowControl", "readPreferences", appTablePackageName);
        }
        Logger2.exit("EventSenderFlowControl", "readPreferences", null);
    }

    public static void writePreferences() {
        Logger2.enter("EventSenderFlowControl", "writePreferences", null);
        // Saves three fields synchronously through commit; app_table_package_name is read
        // elsewhere but not written here.
        SharedPreferences sharedPreferences = preferences;
        if (sharedPreferences != null) {
            Logger2.debug("EventSenderFlowControl", "writePreferences", fetchValue);
            Logger2.debug("EventSenderFlowControl", "writePreferences", BrowserUtils.formatDate(new Date(nextTime)));
            Logger2.debug("EventSenderFlowControl", "writePreferences", Boolean.valueOf(enabled));
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("fetch_value", fetchValue);
            edit.putLong("next_time", nextTime);
            edit.putBoolean("is_enabled", enabled);
            edit.commit();
        }
        Logger2.exit("EventSenderFlowControl", "writePreferences", null);
    }

    public static JSONObject adjustJsonForPackage(JSONObject json, String appPackageName) {
        return adjustJson(json, appPackageName);
    }

    public static long nextTimeFromDays(double days) {
        return calcNextTime(days);
    }

    public static String resolvePackageName(Context context) {
        return getPackageName(context);
    }

    // Recursively copies the entries of source into target
    public static void mergeJson(JSONObject target, JSONObject source) {
        // Nested objects present on both sides are merged key by key; any other value from source,
        // including an object replacing a non-object, overwrites target. Example: target
        // {rpc:{a:1}, User:1} and source {rpc:{b:0}, User:0.2} give {rpc:{a:1, b:0}, User:0.2}.
        try {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = source.opt(key);
                if (value instanceof JSONObject) {
                    JSONObject child = target.optJSONObject(key);
                    if (child == null) {
                        target.put(key, value);
                    } else {
                        mergeJson(child, (JSONObject) value);
                    }
                } else {
                    target.put(key, value);
                }
            }
        } catch (Exception e) {
            // An exception stops the merge partway and leaves target partly updated.
            Logger2.exception("EventSenderFlowControl", "mergeJson", null, e);
        }
    }

    /**
     * Category names used both when reducing the JSON and when building FlowControlConfig.
     */
    public abstract static class ApiCategories {
        public static final String[] categories = {"dac", "rpc", "common"};

        public static String[] getCategories() {
            // Returns the shared array itself, so changing an element changes the categories for
            // every caller.
            return categories;
        }
    }
}
