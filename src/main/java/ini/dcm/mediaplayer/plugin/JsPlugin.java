/*
 * Bridges the player's adaptive-streaming, network, DRM and QoE plugin interfaces to JavaScript
 * run by two ScriptHandler engines, "base" and "qoe", each on its own thread, and falls back to a
 * JavaPlugin whenever a script call raises a PluginException. Preparation starts in prepare, which
 * runs the update manager on the "JsPlugin" handler thread under a timeout. Script loading
 * (onPrepared) and authentication (onAuthSuccess) each set a flag, and maybeAllDone reports
 * success once both are set. openSession and closeSession post their work to that same thread and
 * block on a shared mutex until it finishes. The inner plugin classes turn arguments into JSON
 * with Gson, call global _mp_* functions defined by the header script, and parse what comes back.
 */
package ini.dcm.mediaplayer.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.caoccao.javet.annotations.V8Function;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import ini.dcm.mediaplayer.MediaLog;
import ini.dcm.mediaplayer.ibis.AuthenticationSession;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.js.PluginMethodInvocation;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageTextHelper;

/**
 * One object plays three roles. It is passed twice to PluginUpdateManager, as its PluginContext
 * and as its PreparationListener. It is also passed to AuthenticationSession.authenticate as the
 * AuthCallback. Script, update and auth events therefore all funnel into the methods below.
 */
public class JsPlugin extends BaseNativePlugin
        implements PluginUpdateManager.PluginContext,
                PluginUpdateManager.PreparationListener,
                AuthenticationSession.AuthCallback {
    public static final String TAG = "Neo.JsPlugin";

    /**
     * Engine names. "base" hosts the adaptivestreaming, network and drm scripts. "qoe" hosts the
     * script named "qoe", and the same string is the QoE plugin name checked in checkPluginByName
     * and the cache key removed by QoePluginImpl.
     */
    static final String base = "base";
    static final String qoe = "qoe";

    /**
     * Used by prepare when the caller passes a timeout of zero or less, so a timeoutMs of 0 or -1
     * becomes 2000 ms.
     */
    private static final long DEFAULT_PREPARATION_TIMEOUT = 2000L;

    /**
     * Pairs an engine name with a ScriptHandler bound to a dedicated looper thread named
     * "ScriptHandler_" plus that name. The thread is started before getLooper is called so that a
     * looper exists for the handler. onCloseSession quits the thread after closing the handler.
     */
    public static class ScriptEngineEntry {
        final String name;
        final ScriptHandler handler;
        final HandlerThread thread;
        public ScriptEngineEntry(Context context, String engineName) {
            name = engineName;
            thread = new HandlerThread("ScriptHandler_" + name);
            thread.start();
            handler = new ScriptHandler(thread.getLooper(), context);
        }
    }

    /**
     * Holds the base entry first and the qoe entry second while a session is open, and is empty
     * otherwise. scriptHandler searches it by name, so every script call made outside an open
     * session throws PluginException and takes the Java fallback path.
     */
    private final List<ScriptEngineEntry> engines = new ArrayList<>(2);

    /**
     * Read and written only inside onOpenSession and onCloseSession, which both run on the
     * JsPlugin handler thread, so opening or closing twice is detected there and reported as
     * IllegalStateException.
     */
    private boolean isOpen;

    /**
     * The two flags gate maybeAllDone: neither script loading nor authentication alone completes
     * preparation. pluginInitMessage is stored by onPrepared and consumed by
     * applyScriptSpecificConfigs.
     */
    private boolean authenticationDone;
    private boolean scriptLoadDone;
    private boolean scriptLoadDoneWithPluginUpdate;
    private PluginInitializationMessage pluginInitMessage;

    /**
     * The JsPlugin thread runs session open/close, updateManager.prepare and the preparation
     * timeout. Its looper is also handed to PluginUpdateManager.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;

    /**
     * Monitor for the blocking open/close handshake. The two exception fields below carry a
     * failure from the posted runnable back to the waiting caller thread.
     */
    private final Object mutex = new Object();
    /**
     * Set by prepare from the caller's arguments. Preparation results are posted to
     * preparationHandler, and the listener is cleared after a successful onPrepared so that
     * success is reported at most once.
     */
    private NativePlugin.PreparationListener preparationListener;
    private Handler preparationHandler;
    private PluginException pluginException;
    private IllegalStateException illegalStateException;
    private final @NonNull Context context;
    /**
     * JavaPlugin that shares this plugin's SharedData and Configuration. Each inner implementation
     * takes its fallback object from it at construction time.
     */
    private final JavaPlugin fallbackPlugin;
    /**
     * Posted with a delay by prepare and removed by both notify methods, so whichever preparation
     * outcome comes first cancels the timeout.
     */
    private final Runnable preparationTimeoutAction;
    /**
     * Script cache given to the update manager. The deleteCachedScript methods remove entries
     * keyed by plugin name ("qoe", "adaptivestreaming", "network", "drm").
     */
    private final PreferenceCache scriptStore;
    private final PluginUpdateManager updateManager;
    private final AuthenticationSession authenticationSession;
    /**
     * Each implementation stays null until applyScriptSpecificConfigs meets a matching parameter
     * type in the init message. The public getters and checkPluginByName report that absence
     * directly.
     */
    private AdaptivePluginImpl adaptivePlugin = null;
    private NetworkPluginImpl networkPlugin = null;
    private DrmPluginImpl drmPlugin = null;
    private QoePluginImpl qoePlugin = null;
    /**
     * QoE settings taken from the init message. getInitialQoeConfig returns them, and the field
     * stays null if no QoE entry was seen.
     */
    private Plugin.Settings2 qoeConfigFromInitData;


    /**
     * The SharedData and Configuration instances are created for the base class first, so the
     * fallback JavaPlugin built below shares them through getSharedData and getConfiguration. No
     * script engine exists until openSession.
     */
    public JsPlugin(@NonNull Context context) {
        super(new SharedData(), new Configuration());

        MediaLog.logExit(String.format(Locale.US, "context: %s", context));

        this.context = context;

        isOpen = false;

        // The thread must be started before getLooper is called, or there would be no looper for
        // the Handler and the update manager.
        handlerThread = new HandlerThread("JsPlugin");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        fallbackPlugin = new JavaPlugin(context, getSharedData(), getConfiguration());
        adaptivePlugin = null;
        networkPlugin = null;
        drmPlugin = null;
        qoePlugin = null;

        scriptStore = new PreferenceCache(context, "NEO_SCRIPT_STABLE_1");
        // The update manager runs on the JsPlugin looper and calls back into this object for both
        // the context and the preparation events.
        updateManager = new PluginUpdateManager(scriptStore, this, this, handlerThread.getLooper());
        authenticationSession = new AuthenticationSession(context);

        // Wrapped in a field so the same Runnable instance can later be removed with
        // handler.removeCallbacks.
        preparationTimeoutAction = new Runnable() {
            @Override
            public void run() {
                handlePreparationTimeout();
            }
        };

        MediaLog.logEnter("<void>");
    }
    /**
     * Returns true only for the four known plugin names whose implementation has been created. Any
     * other name returns false, including a different-case spelling, because the switch is
     * case-sensitive. For example, "drm" returns false until an init message with DrmParams has
     * been applied.
     */
    private boolean checkPluginByName(String name) {
        switch (name) {
            case "adaptivestreaming":
                if (adaptivePlugin == null) return false;
                break;
            case "network":
                if (networkPlugin == null) return false;
                break;
            case "drm":
                if (drmPlugin == null) return false;
                break;
            case "qoe":
                if (qoePlugin == null) return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Turns a Gson syntax error into a PluginException, so callers need a single catch that leads
     * to the fallback path. A null json string yields null from Gson, and each caller handles that
     * separately.
     */
    private static <T> T fromJsonWrapper(Gson gson, String json, Class<T> clazz) throws PluginException {
        try {
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            throw new PluginException("invalid json: " + json);
        }
    }

    /**
     * Runs on the JsPlugin thread when the delayed action fires. It stops the update manager and
     * any pending auth load before reporting, so neither can complete preparation later.
     */
    private void handlePreparationTimeout() {
        updateManager.cancel();
        authenticationSession.cancelLoading();
        PluginException preparationError =
                new PluginException("Preparation timed out: ", 3);
        notifyPreparationError(preparationError);
    }

    /**
     * Called after each script or auth result. It proceeds only when both flags are true, so the
     * second of the two results to arrive is the one that completes preparation.
     */
    private void maybeAllDone() {
        MediaLog.i(TAG, "maybeAllDone: script=" + scriptLoadDone +
                                " auth=" + authenticationDone);
        if (!scriptLoadDone || !authenticationDone) {
            return;
        }

        // Plugin objects are created before the success notification is posted, so the getters
        // already return them when the listener's onPrepared runs.
        applyScriptSpecificConfigs(pluginInitMessage);

        notifyPreparationDone();
    }

    /**
     * The timeout is removed even when no listener is registered. Inside the posted runnable the
     * listener is checked again and then cleared, so a repeated call reports nothing further.
     */
    private void notifyPreparationDone() {
        handler.removeCallbacks(preparationTimeoutAction);
        if (preparationHandler == null || preparationListener == null) {
            return;
        }
        preparationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (preparationListener != null) {
                    preparationListener.onPrepared("plugin.init.updated", scriptLoadDoneWithPluginUpdate);
                    preparationListener = null;
                }
            }
        });
    }

    /**
     * Removes the pending timeout and posts onPreparationError to the caller's handler. The
     * listener field is left as it is.
     */
    private void notifyPreparationError(final Exception e) {
        handler.removeCallbacks(preparationTimeoutAction);
        if (preparationHandler == null || preparationListener == null) {
            return;
        }
        preparationHandler.post(new Runnable() {
            @Override
            public void run() {
                if (preparationListener != null) {
                    preparationListener.onPreparationError(e);
                }
            }
        });
    }

    /**
     * Runs on the JsPlugin thread through closeSession. Each ScriptHandler is closed before its
     * looper thread quits. Clearing the list makes later scriptHandler lookups throw, which sends
     * plugin calls to the Java fallback.
     */
    private void onCloseSession() {
        MediaLog.d(TAG, "closeSession");

        if (!isOpen) {
            throw new IllegalStateException("plugin session is already closed");
        }

        isOpen = false;
        for (ScriptEngineEntry entry : engines) {
            entry.handler.closeSession();
            entry.thread.quit();
        }
        engines.clear();
    }

    /**
     * Runs on the JsPlugin thread through openSession. It creates base then qoe, and then feeds
     * the update manager's currently loaded scripts to onScripts, which opens every engine. isOpen
     * is set only after onScripts returns.
     */
    private void onOpenSession() throws PluginException {
        MediaLog.d(TAG, "openSession");

        if (isOpen) {
            throw new IllegalStateException("plugin session is already open");
        }

        engines.add(new ScriptEngineEntry(context, base));
        engines.add(new ScriptEngineEntry(context, qoe));

        onScripts(updateManager.getLoadedScripts());

        isOpen = true;
    }

    /**
     * Linear search over the engine list. The PluginException thrown when no engine has that name
     * is what the inner plugin classes catch in order to fall back to JavaPlugin.
     */
    private ScriptHandler scriptHandler(String engineName) throws PluginException {
        for (ScriptEngineEntry entry : engines) {
            if (entry.name.equals(engineName)) {
                return entry.handler;
            }
        }
        throw new PluginException("script handler may be destroyed");
    }

    /**
     * Returns the systems in descending priority without reordering the caller's list. Priorities
     * 1, 5, 3 come back as 5, 3, 1. Collections.sort is stable, so equal priorities keep their
     * input order. A null or empty list gives an empty array.
     */
    private static PluginInitializationMessage.Plugin.DrmParams.DrmSystem[] sortProtectionSystemsByPriority(
            List<PluginInitializationMessage.Plugin.DrmParams.DrmSystem> systems) {
        if (systems == null || systems.size() <= 0)
            return new PluginInitializationMessage.Plugin.DrmParams.DrmSystem[0];

        List<PluginInitializationMessage.Plugin.DrmParams.DrmSystem> copy = new ArrayList<>(systems);
        Collections.sort(copy, new Comparator<PluginInitializationMessage.Plugin.DrmParams.DrmSystem>() {
            @Override
            public int compare(PluginInitializationMessage.Plugin.DrmParams.DrmSystem lhs,
                               PluginInitializationMessage.Plugin.DrmParams.DrmSystem rhs) {
                return - (lhs.priority - rhs.priority);
            }
        });

        return copy.toArray(new PluginInitializationMessage.Plugin.DrmParams.DrmSystem[copy.size()]);
    }

    /**
     * Walks every plugin entry in the init message and creates the implementation that matches the
     * entry's parameter type. Each call replaces any implementation created earlier. init and its
     * plugins map must be non-null. Entries whose param is null are logged and skipped.
     */
    public void applyScriptSpecificConfigs(PluginInitializationMessage init) {
        for (Map.Entry<String, PluginInitializationMessage.Plugin> entry : init.plugins.entrySet()) {
            PluginInitializationMessage.Plugin plugin = entry.getValue();
            if (plugin.param == null) {
                MediaLog.w(TAG, "unsupported configuration type " + plugin.name + " " + plugin.version);
                continue;
            }

            if (plugin.param instanceof PluginInitializationMessage.Plugin.QoeParams) {
                qoePlugin = new QoePluginImpl();
                PluginInitializationMessage.Plugin.QoeParams params =
                        (PluginInitializationMessage.Plugin.QoeParams)plugin.param;
                // The server URL is written under both configuration keys only when present, so an
                // absent URL leaves any earlier value in place.
                if (params.serverUrl != null) {
                    getConfiguration().set("plugin.qoe.serverURL", params.serverUrl);
                    getConfiguration().set(".plugin.qoe.serverURL.original", params.serverUrl);
                }
                // Built from the init parameters and kept for getInitialQoeConfig. It is not
                // passed to the QoE plugin here.
                Plugin.Settings2 qoeConfig = new Plugin.Settings2();
                qoeConfig.enabled = params.isDownloadOnly;
                qoeConfig.retryCount = params.interval;

                qoeConfigFromInitData = qoeConfig;

            } else if (plugin.param instanceof PluginInitializationMessage.Plugin.DrmParams) {
                drmPlugin = new DrmPluginImpl();
                // Any failure while building the UUID list resets the priorities to an empty array
                // rather than keeping a partial list. For example, one malformed uuid string makes
                // UUID.fromString throw, which empties the whole list.
                try {
                    PluginInitializationMessage.Plugin.DrmParams.DrmSystem[] systems =
                            sortProtectionSystemsByPriority(
                                    ((PluginInitializationMessage.Plugin.DrmParams) plugin.param).systems);
                    protectionSystemPriorities = new UUID[systems.length];
                    for (int i = 0 ; i < systems.length; i++) {
                        protectionSystemPriorities[i] = UUID.fromString(systems[i].uuid);
                    }
                } catch (Exception e) {
                    MediaLog.w(TAG, "invalid drm element", e);
                    protectionSystemPriorities = new UUID[0];
                }

            } else if (plugin.param instanceof PluginInitializationMessage.Plugin.AdaptiveStreamingParams) {
                // The adaptive plugin starts with a freshly constructed default configuration,
                // which replaces the one its constructor made.
                adaptivePlugin = new AdaptivePluginImpl();
                AdaptivePlugin.AdaptiveStreamingConfiguration adaptiveStreamingConfiguration = new AdaptivePlugin.AdaptiveStreamingConfiguration();
                adaptivePlugin.setConfiguration(adaptiveStreamingConfiguration);
            } else if (plugin.param instanceof PluginInitializationMessage.Plugin.NetworkParams) {
                networkPlugin = new NetworkPluginImpl();
            }
        }
    }

    /**
     * The runnable is posted while the mutex is held, and its notify also needs the mutex. The
     * notify therefore cannot run before mutex.wait releases the monitor, so no wake-up is lost.
     * Because the call waits on work queued to the JsPlugin thread, it must not be made from that
     * thread.
     */
    @Override
    public void closeSession() {
        synchronized (mutex) {
            illegalStateException = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onCloseSession();
                    } catch (IllegalStateException e) {
                        illegalStateException = e;
                    } finally {
                        synchronized (mutex) {
                            mutex.notify();
                        }
                    }
                }
            });
            try {
                mutex.wait();
            } catch (InterruptedException ignored) {
            }
            // Rethrows the "already closed" state error on the caller's thread.
            if (illegalStateException != null) {
                throw illegalStateException;
            }
        }
    }

    /**
     * These getters return null until the init message has produced the matching implementation.
     */
    @Override
    public AdaptivePlugin getAdaptivePlugin() {
        return adaptivePlugin;
    }

    @Override
    public DRMPlugin getDrmPlugin() {
        return drmPlugin;
    }

    @Override
    public Plugin.Settings2 getInitialQoeConfig() {
        return qoeConfigFromInitData;
    }

    @Override
    public NetworkPlugin getNetworkPlugin() {
        return networkPlugin;
    }

    @Override
    public QOEPlugin getQOEPlugin() {
        return qoePlugin;
    }

    /**
     * Forwards script errors raised outside a direct call to the base class error reporting.
     */
    @Override
    public void onAsynchronousExecutionError(PluginException pluginException) {
        notifyError(pluginException);
    }

    /**
     * The error is reported first. authenticationDone is then cleared, so the maybeAllDone call
     * that follows returns early and preparation never reports success.
     */
    @Override
    public void onAuthFailure(IOException e) {
        MediaLog.i(TAG, "authentication failed " + e);
        notifyPreparationError(e);
        authenticationDone = false;
        maybeAllDone();
    }

    /**
     * Only logged; the QoE manager keeps whatever token it already holds.
     */
    @Override
    public void onAuthRenewFailure(IOException e) {
        MediaLog.i(TAG, "authentication renew failed " + e);
    }

    /**
     * Hands the renewed token to the QoE manager, if one is registered, so later reports carry it.
     */
    @Override
    public void onAuthRenewSuccess() {
        MediaLog.i(TAG, "authentication renew succeeded");
        QoEManager qoeManager = getQoeManager();
        if (qoeManager != null && authenticationSession != null) {
            qoeManager.setAuthToken(authenticationSession.getToken());
        }
    }

    /**
     * If scripts have already loaded, this completes preparation. Otherwise onPrepared will
     * complete it later.
     */
    @Override
    public void onAuthSuccess() {
        MediaLog.i(TAG, "authentication succeeded");
        authenticationDone = true;
        maybeAllDone();
    }

    /**
     * Passes the content first and the scheme second, with this object as callback, so the outcome
     * returns through onAuthSuccess or onAuthFailure.
     */
    @Override
    public void onAuthenticationInfo(String scheme, String authContent) {
        // request to authentication session
        authenticationSession.authenticate(authContent, scheme, this);
    }

    /**
     * Only reports the error. authenticationDone stays false, so maybeAllDone cannot complete
     * preparation afterwards.
     */
    @Override
    public void onAuthenticationInfoFailure(PluginException e) {

        MediaLog.d(TAG, "auth failed..");

        notifyPreparationError(e);
    }

    @Override
    public void onPreparationFailed(Exception exception) {
        MediaLog.logExit(String.format(Locale.US, "e: %s", exception));
        notifyPreparationError(exception);
        MediaLog.logEnter("<void>");
    }

    /**
     * The flag and init message are stored before maybeAllDone, because applyScriptSpecificConfigs
     * reads pluginInitMessage and notifyPreparationDone reads scriptLoadDoneWithPluginUpdate.
     */
    @Override
    public void onPrepared(boolean scriptUpdated, PluginInitializationMessage init) {
        MediaLog.logExit(String.format(Locale.US, "updated: %s, initMessage: %s", scriptUpdated, init));

        scriptLoadDoneWithPluginUpdate = scriptUpdated;
        pluginInitMessage = init;
        scriptLoadDone = true;
        maybeAllDone();

        MediaLog.logEnter("<void>");
    }

    /**
     * Re-runs only the footer script in the engines affected by the updated scripts. The footer
     * attaches setKeyResponse, provideQOEResponse and requestShowAlert to whichever DRMPlugin and
     * QOEPlugin objects the updated scripts now define.
     */
    @Override
    public void onScriptUpdateDone(@NonNull Set<String> updatedScriptNames) throws PluginException {
        String pluginFooterScript;
        pluginFooterScript =
                "\n" +
                        "if (typeof DRMPlugin !== 'undefined') {\n" +
                        "\n" +
                        "  DRMPlugin.setKeyResponse = function(\n" +
                        "      sessionId /* number */,\n" +
                        "      keyResponse /* KeyResponse */) {\n" +
                        "\n" +
                        "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
                        "\n" +
                        "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
                        "  }\n" +
                        "}\n" +
                        "\n" +
                        "if (typeof QOEPlugin !== 'undefined') {\n" +
                        "  QOEPlugin.provideQOEResponse = function(response) {\n" +
                        "    __plugin_callbacks.provideQOEResponse(response);\n" +
                        "  }\n" +
                        "\n" +
                        "  QOEPlugin.requestShowAlert = function(\n" +
                        "      alertInfo /* AlertInfo */,\n" +
                        "      viewInfo /* ViewInfo */,\n" +
                        "      charset /* string */) {\n" +
                        "    var alert = JSON.stringify(alertInfo);\n" +
                        "    var view = JSON.stringify(viewInfo);\n" +
                        "    if (!alert)\n" +
                        "      alert = null;\n" +
                        "    if (!view)\n" +
                        "      view = null;\n" +
                        "    if (!charset)\n" +
                        "      charset = null;\n" +
                        "\n" +
                        "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
                        "  }\n" +
                        "}\n" +
                        "\n" +
                        "\n" +
                        "";
        List<Pair<String, String>> scripts;
        scripts = new ArrayList<>(0);
        scripts.add(new Pair<String, String>("plugin_footer", pluginFooterScript));
        boolean baseScriptFound = false;
        boolean qoeScriptFound = false;
        // Names that fail checkPluginByName are skipped. "qoe" updates the qoe engine and any
        // other accepted name updates base, each engine at most once. For {"drm", "network",
        // "qoe"}, base gets the footer once and qoe gets it once.
        for (String pluginName: updatedScriptNames) {
            if (!checkPluginByName(pluginName)) continue;
            if (pluginName.equalsIgnoreCase(qoe) && !qoeScriptFound) {
                scriptHandler(qoe).updateScripts(scripts);
                qoeScriptFound = true;
            } else if (!baseScriptFound) {
                scriptHandler(base).updateScripts(scripts);
                baseScriptFound = true;
            }
        }
    }

    @Override
    public void onScriptUpdateResult(String pluginName, boolean isSuccess) {
        notifyInfo(MessageTextHelper.toMessage(pluginName), isSuccess);
    }

    /**
     * Builds each engine's script list in a fixed order: the httprequest stub, the header, that
     * engine's plugin scripts, then the footer. The header replaces methods on
     * HTTPRequest.prototype, so the stub must load first. The footer tests whether DRMPlugin and
     * QOEPlugin exist, so it must come after the plugin scripts.
     */
    @Override
    public void onScripts(List<ScriptInfo> scripts) {
        MediaLog.d(TAG, "onScripts");
        for (ScriptEngineEntry entry : engines) {
            List<ScriptInfo> selectedScripts = new ArrayList<>();
            // Minimal HTTPRequest: ReadyState and ResponseType constants, request and response
            // fields, and methods that only record state. Its send only calls onload. The header
            // loaded next replaces open and send.
            selectedScripts.add(new ScriptInfo("httprequest", "0.0.0", false,
                    "\n" +
                    "const ReadyState = {\n" +
                    "  UNSENT : 0,\n" +
                    "  OPENED : 1,\n" +
                    "  HEADERS_RECEIVED : 2,\n" +
                    "  LOADING : 3,\n" +
                    "  DONE : 4\n" +
                    "};\n" +
                    "const ResponseType = {\n" +
                    "  arraybuffer : 'arraybuffer',\n" +
                    "  text : 'text'\n" +
                    "};\n" +
                    "let HTTPRequest = function() {\n" +
                    "  this.readyState = ReadyState.UNSENT;\n" +
                    "  // event handlers\n" +
                    "  // addEventListener?\n" +
                    "  this.onloadstart;\n" +
                    "  this.onprogress;\n" +
                    "  this.onabort;\n" +
                    "  this.onerror;\n" +
                    "  this.onload;\n" +
                    "  this.ontimeout;\n" +
                    "  this.onloadend;\n" +
                    "\n" +
                    "  // Request\n" +
                    "  this.method;\n" +
                    "  this.url;\n" +
                    "  this.timeout;\n" +
                    "  this.async;\n" +
                    "  this.requestHeaders = [];\n" +
                    "\n" +
                    "  // response\n" +
                    "  this.responseURL;\n" +
                    "  this.status;\n" +
                    "  this.responseType;\n" +
                    "  this.responseHeaders = [];\n" +
                    "\n" +
                    "  this.response; // array buffer\n" +
                    "  this.responseText;\n" +
                    "}\n" +
                    "\n" +
                    "HTTPRequest.prototype = {\n" +
                    "// open = function(method, url, async = true, username = null, password = null) {\n" +
                    "  open: function(method, url, async, username, password) {\n" +
                    "    this.readyState = ReadyState.OPENED;\n" +
                    "  },\n" +
                    "\n" +
                    "  setRequestHeader: function(name, value) {\n" +
                    "    var pair = [name, value];\n" +
                    "    this.requestHeaders.push(pair);\n" +
                    "  },\n" +
                    "\n" +
                    "  send: function(body) {\n" +
                    "    console.log('send ' + body);\n" +
                    "    if (typeof this.onload !== 'undefined') {\n" +
                    "      this.onload();\n" +
                    "    }\n" +
                    "  },\n" +
                    "\n" +
                    "  abort: function() {\n" +
                    "  },\n" +
                    "\n" +
                    "  getResponseHeader: function(name) {\n" +
                    "    return '';\n" +
                    "  },\n" +
                    "\n" +
                    "  getAllResponseHeaders: function() {\n" +
                    "    return '';\n" +
                    "  },\n" +
                    "}\n"));

            // The header defines helpers on __mp_global and replaces HTTPRequest open and send,
            // with send delegating to __http_request_send, which these scripts do not define. It
            // adds __finish, which runs ontimeout, then onerror when errorCode is non-zero, else
            // onload. It also defines the _mp_* functions that the Java classes call by name; each
            // parses its JSON arguments, calls the plugin object, and returns the result as JSON
            // or a number.
            String headerScript = "\n" +
                    "// returns the global object of the JavaScript engine\n" +
                    "function _getGlobal() {\n" +
                    "  return (function() {\n" +
                    "    return this;\n" +
                    "  }).call(null);\n" +
                    "}\n" +
                    "\n" +
                    "// a class that contains global variables for internal use\n" +
                    "var __mp_global = new function() {\n" +
                    "\n" +
                    "  this.showLog = true;\n" +
                    "\n" +
                    "  this.printLog = function(message) {\n" +
                    "    if (this.showLog == true) {\n" +
                    "      console.log('JSPlugin: ' + message);\n" +
                    "    }\n" +
                    "  }\n" +
                    "\n" +
                    "  this.throwFunctionNotDefinedException = function(functionName) {\n" +
                    "    if (functionName === undefined) // function name\n" +
                    "      functionName = '??';\n" +
                    "\n" +
                    "    // the player will handle this string\n" +
                    "    throw '__FUNCTION_NOT_DEFINED_EXCEPTION__' + functionName;\n" +
                    "  }\n" +
                    "\n" +
                    "  this.checkFunction = function(functionName) {\n" +
                    "    this.printLog('calling ' + functionName);\n" +
                    "\n" +
                    "    if (functionName === undefined) {\n" +
                    "      this.throwFunctionNotDefinedException(functionName);\n" +
                    "    }\n" +
                    "\n" +
                    "    var names = functionName.split('.');\n" +
                    "\n" +
                    "    var cur;\n" +
                    "    for (var index in names) {\n" +
                    "      var containingObject;\n" +
                    "      if (index == 0) {\n" +
                    "        containingObject = _getGlobal();\n" +
                    "      } else {\n" +
                    "        containingObject = cur;\n" +
                    "      }\n" +
                    "\n" +
                    "      objectName = names[index];\n" +
                    "\n" +
                    "      cur = containingObject[objectName];\n" +
                    "      if (cur === undefined) {\n" +
                    "        this.throwFunctionNotDefinedException(functionName);\n" +
                    "      }\n" +
                    "      if (!(cur && cur.constructor && cur.call && cur.apply)) {\n" +
                    "        this.throwFunctionNotDefinedException(functionName);\n" +
                    "      }\n" +
                    "    }\n" +
                    "    return;\n" +
                    "  }\n" +
                    "}\n" +
                    "\n" + "///////////////////////////////////////\n" +
                    "// HTTPRequest\n" +
                    "///////////////////////////////////////\n" +
                    "\n" +
                    "HTTPRequest.prototype.open = function(method, url, async, username, password) {\n" +
                    "  this.readyState = ReadyState.OPENED;\n" +
                    "  if (typeof async === 'undefined') {\n" +
                    "    this.async = true;\n" +
                    "  } else {\n" +
                    "    this.async = async;\n" +
                    "  }\n" +
                    "\n" +
                    "  this.method = method || 'GET';\n" +
                    "  this.url = url;\n" +
                    "\n" +
                    "  // this.onreadystatechange();\n" +
                    "}\n" +
                    "\n" +
                    "HTTPRequest.prototype.send = function(data) {\n" +
                    "  var self = this;\n" +
                    "  __http_request_send.call(self, data);\n" +
                    "}\n" +
                    "\n" +
                    "HTTPRequest.prototype.__finish = function() {\n" +
                    "  var self = this;\n" +
                    "  var statusText = self.__statusText;\n" +
                    "  var errorCode = self.__errorCode;\n" +
                    "  var errorMessage = self.__errorMessage;\n" +
                    "  var timedout = self.__timedout;\n" +
                    "  var aborted = self.__aborted;\n" +
                    "  delete self.__statusText;\n" +
                    "  delete self.__errorCode;\n" +
                    "  delete self.__timedout;\n" +
                    "  delete self.__errorMessage;\n" +
                    "  delete self.__aborted;\n" +
                    "\n" +
                    "  // onabort is not implemented yet\n" +
                    "  if (timedout) {\n" +
                    "    if (self.ontimeout) {\n" +
                    "      self.ontimeout();\n" +
                    "    } else {\n" +
                    "      console.log('HTTPRequest: ontimeout is not registered');\n" +
                    "    }\n" +
                    "  } else if (errorCode != 0) {\n" +
                    "    // for now, this class don't have any way to notify an error code.\n" +
                    "    if (self.onerror !== undefined) {\n" +
                    "      self.onerror();\n" +
                    "    } else {\n" +
                    "      console.log('HTTPRequest: onerror is not registered: ' + errorCode + \", \" + errorMessage);\n" +
                    "    }\n" +
                    "  } else {\n" +
                    "    if (self.onload != undefined) {\n" +
                    "      self.onload();\n" +
                    "    } else {\n" +
                    "      console.log('HTTPRequest: onload is not registered');\n" +
                    "    }\n" +
                    "  }\n" +
                    "}\n" +
                    "\n" +
                    "HTTPRequest.getResponseHeader = function(header) {\n" +
                    "  if (this.readyState < ReadyState.OPENED) {\n" +
                    "    throw new Error('INVALID_STATE_ERR');\n" +
                    "  } else {\n" +
                    "    var returnedHeaders = [];\n" +
                    "\n" +
                    "    for (var index in this.responseHeaders) {\n" +
                    "      returnedHeaders.push(this.responseHeaders[index].name + ': ' + this.responseHeaders[index].value);\n" +
                    "    }\n" +
                    "\n" +
                    "    return returnedHeaders;\n" +
                    "  }\n" +
                    "}\n" +
                    "\n" +
                    "\n" +
                    "\n" +
                    "///////////////////////////////////////\n" +
                    "// Network Plugin\n" +
                    "///////////////////////////////////////\n" +
                    "\n" +
                    "\n" +
                    "function _mp_networkplugin_onManifestRequest(jsonRequest) {\n" +
                    "\n" +
                    "  var req = JSON.parse(jsonRequest);\n" +
                    "\n" +
                    "  NetworkPlugin.onManifestRequest(req);\n" +
                    "\n" +
                    "  var jsonRet = JSON.stringify(req);\n" +
                    "\n" +
                    "  return jsonRet;\n" +
                    "}\n" +
                    "\n" +
                    "\n" +
                    "function _mp_networkplugin_onManifestResponse(jsonResponse) {\n" +
                    "\n" +
                    "  var resp = JSON.parse(jsonResponse);\n" +
                    "\n" +
                    "  NetworkPlugin.onManifestResponse(resp);\n" +
                    "}\n" +
                    "\n" +
                    "\n" +
                    "function _mp_networkplugin_onFragmentRequest(jsonRequest, mediaType /* string */) {\n" +
                    "\n" +
                    "  var req = JSON.parse(jsonRequest);\n" +
                    "\n" +
                    "  NetworkPlugin.onFragmentRequest(req, mediaType)\n" +
                    "\n" +
                    "  var jsonRet = JSON.stringify(req);\n" +
                    "\n" +
                    "  return jsonRet;\n" +
                    "}\n" +
                    "\n" +
                    "function _mp_networkplugin_onFragmentResponse(jsonResponse, mediaType /* string */) {\n" +
                    "\n" +
                    "  var resp = JSON.parse(jsonResponse);\n" +
                    "\n" +
                    "  NetworkPlugin.onFragmentResponse(resp, mediaType);\n" +
                    "}\n" +
                    "\n" +
                    "///////////////////////////////////////\n" +
                    "// DRM Plugin\n" +
                    "///////////////////////////////////////\n" +
                    "\n" +
                    "function _mp_drmplugin_onKeyRequired(jsonParam) {\n" +
                    "\n" +
                    "  var contentProtections = JSON.parse(jsonParam);\n" +
                    "\n" +
                    "  var ret = DRMPlugin.onKeyRequired(contentProtections)\n" +
                    "\n" +
                    "  var jsonRet = JSON.stringify(ret);\n" +
                    "\n" +
                    "  return jsonRet;\n" +
                    "}\n" +
                    "\n" +
                    "function _mp_drmplugin_onKeyRequest(sessionId, jsonKeyRequest, jsonContentProtection) {\n" +
                    "\n" +
                    "  var keyRequest = JSON.parse(jsonKeyRequest);\n" +
                    "  var contentProtection = JSON.parse(jsonContentProtection);\n" +
                    "\n" +
                    "  DRMPlugin.onKeyRequest(sessionId, keyRequest, contentProtection);\n" +
                    "};\n" +
                    "\n" +
                    "function _mp_drmplugin_onKeyResult(sessionId, jsonKeyResult) {\n" +
                    "  var keyResult = JSON.parse(jsonKeyResult);\n" +
                    "  DRMPlugin.onKeyResult(sessionId, keyResult);\n" +
                    "}\n" +
                    "\n" +
                    "///////////////////////////////////////\n" +
                    "// Adaptive Streaming Plugin\n" +
                    "///////////////////////////////////////\n" +
                    "\n" +
                    "\n" +
                    "function _mp_adaptivestreamingplugin_onConfiguration(jsonConfiguration) {\n" +
                    "\n" +
                    "  var conf = JSON.parse(jsonConfiguration);\n" +
                    "\n" +
                    "  AdaptivePlugin.onConfiguration(conf);\n" +
                    "\n" +
                    "  var jsonRet = JSON.stringify(conf);\n" +
                    "\n" +
                    "  return jsonRet;\n" +
                    "}\n" +
                    "\n" +
                    "function _mp_adaptivestreamingplugin_estimateBandwidth(jsonEstimationSamples, totalBytesTransferred) {\n" +
                    "  console.log(\"samples: \" + jsonEstimationSamples);\n" +
                    "\n" +
                    "  var samples = JSON.parse(jsonEstimationSamples);\n" +
                    "\n" +
                    "  var bw = AdaptivePlugin.estimateBandwidth(samples, Number(totalBytesTransferred));\n" +
                    "  return bw;\n" +
                    "}\n" +
                    "\n" +
                    "function _mp_adaptivestreamingplugin_determineNextRepresentation(\n" +
                    "    jsonStream, jsonRepresentations, lastRepresentationIndex, estimatedBandwidth, cachedDuration) {\n" +
                    "\n" +
                    "  var stream = JSON.parse(jsonStream);\n" +
                    "  var representations = JSON.parse(jsonRepresentations);\n" +
                    "\n" +
                    "  var nextRepresentation = AdaptivePlugin.determineNextRepresentation(\n" +
                    "      stream, representations, lastRepresentationIndex, Number(estimatedBandwidth), Number(cachedDuration));\n" +
                    "\n" +
                    "  return nextRepresentation;\n" +
                    "}\n" +
                    "\n" +
                    "///////////////////////////////////////\n" +
                    "// QOE Plugin\n" +
                    "///////////////////////////////////////\n" +
                    "\n" +
                    "function _mp_qoeplugin_onConfiguration(jsonConfig) {\n" +
                    "  var conf = JSON.parse(jsonConfig);\n" +
                    "\n" +
                    "  QOEPlugin.onConfiguration(conf);\n" +
                    "\n" +
                    "  jsonConfig = JSON.stringify(conf);\n" +
                    "  console.log('result: ' + jsonConfig);\n" +
                    "  return jsonConfig;\n" +
                    "}\n" +
                    "\n" +
                    "function _mp_qoeplugin_onQOEEvent(downloadReportMessage, properties) {\n" +
                    "var props = JSON.parse(properties);\n" +
                    "\n" +
                    "  QOEPlugin.onQOEEvent(downloadReportMessage, props);\n" +
                    "}\n" +
                    "";
            selectedScripts.add(new ScriptInfo("plugin_header", "0.0.0", false,
                    headerScript));

            // The qoe engine receives only scripts named "qoe". The base engine receives
            // adaptivestreaming, network and drm. A script with any other name goes to neither,
            // and input order is kept.
            if (entry.name.equals(qoe)) {
                for (ScriptInfo script : scripts) {
                    if (script.name.equals(qoe)) {
                        selectedScripts.add(script);
                    }
                }
            } else {
                for (ScriptInfo script : scripts) {
                    if (script.name.equals("adaptivestreaming") ||
                            script.name.equals("network") ||
                            script.name.equals("drm")) {
                        selectedScripts.add(script);
                    }
                }
            }
            // Same footer text as in onScriptUpdateDone; it routes script calls to
            // __plugin_callbacks, whose method names match the @V8Function names in
            // PluginCallback.
            String pluginFooterScript =
                    "\n" +
                            "if (typeof DRMPlugin !== 'undefined') {\n" +
                            "\n" +
                            "  DRMPlugin.setKeyResponse = function(\n" +
                            "      sessionId /* number */,\n" +
                            "      keyResponse /* KeyResponse */) {\n" +
                            "\n" +
                            "    var jsonKeyResponse = JSON.stringify(keyResponse);\n" +
                            "\n" +
                            "    __plugin_callbacks.setKeyResponse(sessionId, jsonKeyResponse);\n" +
                            "  }\n" +
                            "}\n" +
                            "\n" +
                            "if (typeof QOEPlugin !== 'undefined') {\n" +
                            "  QOEPlugin.provideQOEResponse = function(response) {\n" +
                            "    __plugin_callbacks.provideQOEResponse(response);\n" +
                            "  }\n" +
                            "\n" +
                            "  QOEPlugin.requestShowAlert = function(\n" +
                            "      alertInfo /* AlertInfo */,\n" +
                            "      viewInfo /* ViewInfo */,\n" +
                            "      charset /* string */) {\n" +
                            "    var alert = JSON.stringify(alertInfo);\n" +
                            "    var view = JSON.stringify(viewInfo);\n" +
                            "    if (!alert)\n" +
                            "      alert = null;\n" +
                            "    if (!view)\n" +
                            "      view = null;\n" +
                            "    if (!charset)\n" +
                            "      charset = null;\n" +
                            "\n" +
                            "    __plugin_callbacks.requestShowAlert (alert, view, charset);\n" +
                            "  }\n" +
                            "}\n" +
                            "\n" +
                            "\n" +
                            "";
            selectedScripts.add(new ScriptInfo("plugin_footer", "0.0.0", false, pluginFooterScript));
            // Looper.myLooper() is the JsPlugin looper when reached through onOpenSession. Each
            // engine gets its own PluginCallback, and both engines share this plugin's SharedData
            // and Configuration.
            entry.handler.openSession(selectedScripts, this, new Handler(Looper.myLooper()),
                    getSharedData(), getConfiguration(), new PluginCallback());
        }
    }

    /**
     * Sends one updated script to the engine that hosts it: "qoe" to the qoe engine, anything else
     * to base. It returns false without touching any engine when the plugin has no implementation.
     * Outside an open session, scriptHandler throws PluginException.
     */
    @Override
    public boolean onUpdatedScript(String pluginName, String scriptCode)
            throws PluginException {
        List<Pair<String, String>> scripts = new ArrayList<>();
        if (checkPluginByName(pluginName)) {
            scripts.add(new Pair<>(pluginName, scriptCode));
            if (pluginName.equals(qoe)) {
                scriptHandler(qoe).updateScripts(scripts);
            } else {
                scriptHandler(base).updateScripts(scripts);
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the same lock-then-post handshake as closeSession. A PluginException from onOpenSession
     * is rethrown through sneakyThrow, because this override does not declare it.
     */
    @Override
    public void openSession() {
        synchronized (mutex) {
            pluginException = null;
            illegalStateException = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onOpenSession();
                    } catch (PluginException e) {
                        pluginException = e;
                    } catch (IllegalStateException e) {
                        illegalStateException = e;
                    } finally {
                        synchronized (mutex) {
                            mutex.notify();
                        }
                    }
                }
            });
            try {
                mutex.wait();
            } catch (InterruptedException ignored) {
            }
            if (pluginException != null) {
                throw sneakyThrow(pluginException);
            }
            if (illegalStateException != null) {
                throw illegalStateException;
            }
        }
    }

    /**
     * The listener and handler are stored on the caller's thread. The timeout is scheduled on the
     * JsPlugin thread only after updateManager.prepare returns. A timeoutMs of 0 schedules 2000
     * ms, and 5000 schedules 5000 ms.
     */
    @Override
    public void prepare(final String url, Handler handler, NativePlugin.PreparationListener listener, long timeoutMs) {
        MediaLog.logExit(String.format(Locale.US,
                        "initialURL: %s, eventHandler: %s, listener: %s, timeoutMs: %s",
                        url, handler, listener, timeoutMs));
        MediaLog.d(TAG, "preparation start");

        preparationHandler = handler;
        preparationListener = listener;
        final long timeout = timeoutMs <= 0 ? DEFAULT_PREPARATION_TIMEOUT : timeoutMs;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                updateManager.prepare(url);
                JsPlugin.this.handler.postDelayed(preparationTimeoutAction, timeout);
            }
        });

        MediaLog.logEnter("<void>");
    }

    /**
     * Gives a newly registered QoE manager the current token right away instead of waiting for a
     * renewal.
     */
    @Override
    public void registerQoeManager(QoEManager qoeManager) {
        super.registerQoeManager(qoeManager);
        if (qoeManager != null && authenticationSession != null) {
            qoeManager.setAuthToken(authenticationSession.getToken());
        }
    }

    /**
     * Renews only when the session reports that authentication is needed; otherwise it does
     * nothing.
     */
    @Override
    public void renewAuthentication() {
        if (authenticationSession.needsAuthentication()) {
            authenticationSession.renewToken();
        }
    }

    @Override
    public void requestPluginScriptUpdate(final PluginUpdateInfo updateInfo) {
        updateManager.checkForUpdates(updateInfo);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler needs no throws
        // clause. The cast is erased at runtime, so the original checked exception propagates. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * QOEPlugin backed by the qoe engine. Its fallback is the JavaPlugin's QOE plugin, taken when
     * this object is constructed.
     */
    public class QoePluginImpl implements QOEPlugin {

        private final QOEPlugin fallbackPlugin;

        public QoePluginImpl() {
            fallbackPlugin = JsPlugin.this.fallbackPlugin.getQOEPlugin();
        }

        @Override
        public void deleteCachedScript() {
            scriptStore.remove(qoe);
        }

        /**
         * Only interval is copied back from the script's result; every other field of cfg keeps
         * its caller value. A PluginException is reported and then the Java fallback configures
         * cfg instead.
         */
        @Override
        public void onConfiguration(QOEConfig cfg) {
            QOEConfig config;
            try {
                Gson gson = new Gson();
                config = fromJsonWrapper(gson,
                        scriptHandler(qoe).callStringMethod("_mp_qoeplugin_onConfiguration",
                                gson.toJson(cfg)), QOEConfig.class);

                cfg.interval = config.interval;
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }

            // Fall back to the Java plugin.
            fallbackPlugin.onConfiguration(cfg);
        }

        /**
         * Copies the map into a JSONObject before calling the script. Values that JSONObject.put
         * rejects, such as a NaN double, are dropped individually, so one bad value does not stop
         * the report.
         */
        @Override
        public void onQOEEvent(String event, Map configuration) {
            MediaLog.v(TAG, "QOE Report: " + event);
            try {
                JSONObject config = new JSONObject();
                for (Object object : configuration.keySet()) {
                    String key = (String) object;
                    try {
                        config.put(key, configuration.get(key));
                    } catch (Exception e) {
                        // values that cannot be stored are skipped
                    }
                }
                scriptHandler(qoe).callVoidMethod("_mp_qoeplugin_onQOEEvent", event, config.toString());
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }

            // Fall back to the Java plugin.
            fallbackPlugin.onQOEEvent(event, configuration);
        }

        /**
         * Handles three optional sections independently: alert, reportInterval and plugins. JSON
         * or plugin errors are reported, but unlike the other methods there is no fallback.
         */
        @Override
        public void provideQOEResponse(String qoeResponseDocument) {
            MediaLog.v(TAG, "QOE response: " + qoeResponseDocument);
            try {
                JSONObject qoeResponse = new JSONObject(qoeResponseDocument);
                // Alert
				if (! qoeResponse.isNull("alert")) {
					JSONObject alertObject = (JSONObject)qoeResponse.get("alert");
					notifyQoEAlert(alertObject.toString());
				}
				// Interval
                if (! qoeResponse.isNull("reportInterval")) {
                    // optInt also accepts numeric strings, so "30" yields 30. A non-numeric value
                    // yields -1, which is still passed on.
                    int reportInterval = qoeResponse.optInt("reportInterval", -1);

                    MediaLog.i(TAG, "updating reportInterval=" + reportInterval);

                    updateQoEEnvironment(reportInterval);
                }
                // Plugins
                if (! qoeResponse.isNull("plugins")) {
                    JSONArray plugins = qoeResponse.getJSONArray("plugins");
                    // Each array element is re-serialized and parsed by Gson into an update item.
                    // An empty array requests nothing.
                    if (plugins.length() > 0) {
                        Gson gson = new Gson();
                        PluginUpdateInfo.Item[] items =
                                new PluginUpdateInfo.Item[plugins.length()];
                        for (int i = 0; i < plugins.length(); i++) {
                            JSONObject plugin = plugins.getJSONObject(i);
                            items[i] = fromJsonWrapper(gson, plugin.toString(), PluginUpdateInfo.Item.class);
                        }
                        PluginUpdateInfo updateInfo = new PluginUpdateInfo(items);
                        notifyScriptUpdateRequest(updateInfo);
                    }
                } else {
                    MediaLog.d(TAG, "No items in the plugins element");
                }
                return;
            } catch (JSONException e) {
                MediaLog.e(TAG, "error in provideQOEResponse", e);
                notifyPluginError(new PluginException("json error " + e, e));
            } catch (PluginException e) {
                notifyPluginError(e);
            }
        }

        @Override
        public void requestShowAlert(QOEHighlyCriticalInfo info, QOEViewInfo view, String charset) {
            MediaLog.v(TAG, "QOE highly critical information");
            notifyPreAlert(info, view, charset);
        }

    }
    public class AdaptivePluginImpl implements AdaptivePlugin {

        public AdaptiveStreamingConfiguration adaptiveStreamingConfiguration;
        private final AdaptivePlugin fallback;

        public AdaptivePluginImpl() {
            adaptiveStreamingConfiguration = new AdaptiveStreamingConfiguration();
            fallback = fallbackPlugin.getAdaptivePlugin();
        }

        @V8Function(name="deleteCachedScript")
        @Override
        public void deleteCachedScript() {
            scriptStore.remove("adaptivestreaming");
        }

        /**
         * The stream and representations are sent as JSON. The index, bandwidth and buffer
         * duration are passed as plain values, and the script converts the last two with Number().
         */
        @V8Function(name="determineNextRepresentation")
        @Override
        public int determineNextRepresentation(
                Stream stream,
                Representation[] representations,
                int lastSelectedRepresentationIndex,
                int estimatedBandwidth, long currentBufferDuration) {
            try {
                Gson gson = new Gson();
                return scriptHandler(base).callIntMethod("_mp_adaptivestreamingplugin_determineNextRepresentation",
                        gson.toJson(stream),
                        gson.toJson(representations),
                        lastSelectedRepresentationIndex, estimatedBandwidth, currentBufferDuration);
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            return fallback.determineNextRepresentation(stream, representations,
                    lastSelectedRepresentationIndex, estimatedBandwidth, currentBufferDuration);
        }

        @V8Function(name="estimateBandwidth")
        @Override
        public int estimateBandwidth(BandwidthEstimationSample[] samples, long totalBytesTransferred) {
            try {
                return scriptHandler(base).callIntMethod(
                        "_mp_adaptivestreamingplugin_estimateBandwidth",
                        new Gson().toJson(samples), totalBytesTransferred);
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            return fallback.estimateBandwidth(samples, totalBytesTransferred);
        }

        @V8Function(name="getConfiguration")
        @Override
        public AdaptiveStreamingConfiguration getConfiguration() {
            return adaptiveStreamingConfiguration;
        }

        /**
         * Returns the script's parsed configuration instead of the argument. On failure the
         * fallback adjusts config in place and that same object is returned.
         */
        @V8Function(name="onConfiguration")
        @Override
        public AdaptiveStreamingConfiguration onConfiguration(AdaptiveStreamingConfiguration config) {
            try {
                Gson gson = new Gson();
                return fromJsonWrapper(gson,
                        scriptHandler(base).callStringMethod("_mp_adaptivestreamingplugin_onConfiguration",
                                gson.toJson(config)), AdaptiveStreamingConfiguration.class);
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            fallback.onConfiguration(config);
            return config;
        }

        @V8Function(name="setConfiguration")
        @Override
        public void setConfiguration(AdaptiveStreamingConfiguration config) {
            adaptiveStreamingConfiguration = config;
        }
    }

    /**
     * Network bridge to the base engine. Each request hook treats a null result from the script as
     * an error, so the same catch reports it and falls back.
     */
    public class NetworkPluginImpl implements NetworkPlugin {
        final NetworkPlugin fallbackPlugin;

        public NetworkPluginImpl() {
            fallbackPlugin = JsPlugin.this.fallbackPlugin.getNetworkPlugin();
        }

        @Override
        public void deleteCachedScript() {
            scriptStore.remove("network");
        }

        @Override
        public void onFragmentResponse(Response response, String mediaType) {
            try {
                scriptHandler(base).callVoidMethod("_mp_networkplugin_onFragmentResponse",
                        new Gson().toJson(response), mediaType);
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            fallbackPlugin.onFragmentResponse(response, mediaType);
        }

        /**
         * Throwing inside the try sends a null parse result through the same catch as a script
         * failure. The caller then receives the fallback's request rather than null.
         */
        @Override
        public Request onFragmentRequest(Request request, String mediaType) {
            Request modifiedRequest;
            try {
                Gson gson = new Gson();
                modifiedRequest = fromJsonWrapper(gson,
                        scriptHandler(base).callStringMethod("_mp_networkplugin_onFragmentRequest", gson.toJson(request), mediaType),
                            Request.class);
                if (modifiedRequest != null) return modifiedRequest;

                throw new PluginException("response is null");
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            // fallback
            return fallbackPlugin.onFragmentRequest(request, mediaType);
        }

        @Override
        public void onManifestResponse(Response response) {
            try {
                scriptHandler(base).callVoidMethod("_mp_networkplugin_onManifestResponse",
                        new Gson().toJson(response));
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            fallbackPlugin.onManifestResponse(response);
        }

        @Override
        public Request onManifestRequest(Request request) {
            Request modifiedRequest;
            try {
                Gson gson = new Gson();
                modifiedRequest = fromJsonWrapper(gson,
                        scriptHandler(base).callStringMethod("_mp_networkplugin_onManifestRequest",
                            gson.toJson(request)), Request.class);
                if (modifiedRequest != null) return modifiedRequest;

                throw new PluginException("response is null");
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            // fallback
            return fallbackPlugin.onManifestRequest(request);
        }
    }

    /**
     * DRM bridge to the base engine. Key responses come back asynchronously through
     * PluginCallback.invokeSetKeyResponseMethod into setKeyResponse, which uses the callback
     * stored by setCallback.
     */
    public class DrmPluginImpl implements DRMPlugin {

        private Callback callback = null;

        private final DRMPlugin fallbackPlugin;

        public DrmPluginImpl() {
            fallbackPlugin = JsPlugin.this.fallbackPlugin.getDrmPlugin();
        }

        @Override
        public void deleteCachedScript() {
            scriptStore.remove("drm");
        }

        /**
         * serializeNulls keeps null fields in the JSON as explicit nulls rather than omitting
         * them, so the script sees every key of the request.
         */
        private String serializeKeyRequest(DRMPlugin.KeyRequest keyRequest) {
            return new GsonBuilder().serializeNulls().create().toJson(keyRequest);
        }

        @Override
        public void onKeyRequest(int sessionId, DRMPlugin.KeyRequest request,
                DRMPlugin.ContentProtection contentProtection) {
            try {
                Gson gson = new Gson();

                String jsonKeyRequest = serializeKeyRequest(request);

                String jsonContentProtection = gson.toJson(contentProtection);
                scriptHandler(base).
                        callVoidMethod("_mp_drmplugin_onKeyRequest",
                                sessionId, jsonKeyRequest, jsonContentProtection);
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            //fallback
            fallbackPlugin.onKeyRequest(sessionId, request, contentProtection);
        }

        /**
         * A null result from the script is returned as null and is not treated as an error, so the
         * fallback is not consulted. Only a PluginException leads to the fallback's choice.
         */
        @Override
        public DRMPlugin.ContentProtection onKeyRequired(
                DRMPlugin.ContentProtection[] contentProtections) {
            try {
                Gson gson = new Gson();
                String jsonContentProtections = gson.toJson(contentProtections);
                String jsonContentProtection = scriptHandler(base).
                                                    callStringMethod("_mp_drmplugin_onKeyRequired",
                                                            jsonContentProtections);

                /* The script returned null; pass null on. */
                if (jsonContentProtection == null) {
                    MediaLog.w(TAG, "onKeyRequired returned null");
                    return null;
                }

                DRMPlugin.ContentProtection contentProtection =
                        fromJsonWrapper(gson, jsonContentProtection, DRMPlugin.ContentProtection.class);

                return contentProtection;
            } catch (PluginException e) {
                notifyPluginError(e);
            }

            //fallback
            return fallbackPlugin.onKeyRequired(contentProtections);
        }

        @Override
        public void onKeyResult(int sessionId, DRMPlugin.KeyResult result) {
            try {
                Gson gson = new Gson();
                String jsonKeyResult = gson.toJson(result);

                scriptHandler(base).
                        callVoidMethod("_mp_drmplugin_onKeyResult", sessionId, jsonKeyResult);
                return;
            } catch (PluginException e) {
                notifyPluginError(e);
            }
            //fallback
            fallbackPlugin.onKeyResult(sessionId, result);
        }

        /**
         * The callback is given to both this object and the fallback, so key results reach the
         * same receiver whichever path handled the request.
         */
        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
            fallbackPlugin.setCallback(callback);
        }

        /**
         * setCallback must have been called first. A non-zero errorCode goes to onKeyError, for
         * example 1 with its message, while 0 delivers the response message through onKeyResponse.
         */
        @Override
        public void setKeyResponse(int sessionId, DRMPlugin.KeyResponse response) {
            if (response.errorCode != 0) {
                callback.onKeyError(sessionId, response.errorCode, response.errorMessage);
            } else {
                callback.onKeyResponse(sessionId, response.message);
            }
        }
    }

    public class PluginCallback
            implements PluginMethodInvocation {

        /**
         * Parses the footer's JSON string and passes it to the DRM implementation, which must
         * already exist from the init message. A parse error is reported and the response is
         * dropped.
         */
        @V8Function(name="setKeyResponse")
        @Override
        public void invokeSetKeyResponseMethod(int sessionId, String keyResponse) {
            Gson gson = new Gson();
            try {
                DRMPlugin.KeyResponse keyResponseObject =
                        fromJsonWrapper(gson, keyResponse, DRMPlugin.KeyResponse.class);

                drmPlugin.setKeyResponse(sessionId, keyResponseObject);
            } catch (PluginException e) {
                notifyPluginError(e);
            }
        }

        @V8Function(name="provideQOEResponse")
        @Override
        public void invokeProvideQOEResponseMethod(String response) {
            qoePlugin.provideQOEResponse(response);
        }

        /**
         * The footer turns falsy strings into null. A null viewInfo therefore parses to null and
         * is replaced by DEFAULT_VIEW_INFO, while view data goes through its own registered
         * deserializer.
         */
        @V8Function(name="requestShowAlert")
        @Override
        public void invokeRequestShowAlertMethod(String alertInfo, String viewInfo, String charset) {
            try {
                Gson gson = new Gson();
                QOEHighlyCriticalInfo alertInfoObject =
                        fromJsonWrapper(gson, alertInfo, QOEHighlyCriticalInfo.class);
                QOEViewInfo viewInfoObject =
                        fromJsonWrapper(new GsonBuilder().
                                registerTypeAdapter(QOEViewInfo.class, new QOEViewInfo.QOEViewInfoDeserializer()).
                                create(), viewInfo, QOEViewInfo.class);
                qoePlugin.requestShowAlert(alertInfoObject,
                        (viewInfoObject != null ? viewInfoObject : QOEViewInfo.DEFAULT_VIEW_INFO),
                        charset);
            } catch (PluginException e) {
                notifyPluginError(e);
            }
        }

    }
}
