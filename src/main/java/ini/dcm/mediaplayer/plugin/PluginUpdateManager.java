/*
 * Downloads, caches and applies plugin scripts over HTTP with ExoPlayer Loaders. prepare fetches
 * an init message, and warn parses it, reuses cached scripts whose versions pass the check and
 * downloads the rest. Once the last loader reports, finishPreparation hands the merged set to the
 * PluginContext, saves new content to the PreferenceCache and tells the PreparationListener.
 * checkForUpdates later downloads newer versions plus the init message again, and debug applies
 * them when all have arrived. Completion and error callbacks drop their entry from activeLoaders,
 * whose emptiness marks the end of a batch, while downloadState tells error which recovery to run.
 */
package ini.dcm.mediaplayer.plugin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugin script update manager
 */
class PluginUpdateManager implements Logger2 {
    /**
     * Persistent cache of script contents keyed by script name, with "init" holding the raw init
     * message. It is read for reuse and fallback, and written after scripts are accepted.
     */
    private final PreferenceCache scriptStore;
    /**
     * Receives script lists and auth info; a PluginException from onScripts makes the manager fall
     * back to the cached scripts.
     */
    private final PluginContext updateCallback;
    private final PreparationListener preparationListener;
    /**
     * Maps script name to ScriptEntry for the scripts currently in effect. finishPreparation and
     * applied updates fill it, and nothing in this class clears it.
     */
    private final Map loadedScripts;
    /**
     * Kept so checkForUpdates can download the init message again together with updated scripts.
     */
    private String initUrl;
    /**
     * Init message of the last preparation whose scripts onScripts accepted. checkForUpdates reads
     * its platform and debug reads its plugin URLs, so both need a successful prepare first.
     */
    private PluginInitializationMessage initMessage;
    /**
     * Per-preparation state; prepare creates it and it is set to null when preparation ends.
     */
    private Session session;
    /**
     * Maps script name to the Loader of a download in flight. An empty map marks the end of a
     * batch, and a non-empty one makes checkForUpdates refuse to start.
     */
    private Map activeLoaders;
    /**
     * Current download phase, which error uses to choose between falling back to the cache and
     * reporting a failed update.
     */
    private DownloadState downloadState;
    /**
     * Collects update downloads until every loader of the batch has reported.
     */
    private PendingScripts pending;
    /**
     * Maps name to offered item for the scripts in the current update batch; debug reads their
     * versions from it.
     */
    private Map pendingUpdates;
    /**
     * Static, so it applies to every instance. When false, every plugin is downloaded and the init
     * message is always queued for saving.
     */
    private static boolean versionCheckEnabled = true;
    private final Handler eventHandler;
    public PluginUpdateManager(PreferenceCache scriptStore,
                               PluginContext updateCallback,
                               PreparationListener preparationListener,
                               Looper looper)
    {
        this.scriptStore = scriptStore;
        this.updateCallback = updateCallback;
        this.preparationListener = preparationListener;
        this.activeLoaders = new HashMap(5);
        this.downloadState = DownloadState.None;

        this.loadedScripts = new HashMap();

        this.eventHandler = new Handler(looper);

    }

    /**
     * Returns true when there is no cached init or it has no content. Otherwise it returns true
     * only if the text differs, so an identical init message is not written again.
     */
    private boolean isInitScriptChanged(String initScript)
    {
        boolean changed = true;
        PreferenceCache.CacheEntry cacheEntry = this.scriptStore.load("init");
        if ((cacheEntry != null) && (cacheEntry.content != null)) {
            changed = !initScript.equals(cacheEntry.content);
        }
        return changed;
    }

    /**
     * Releases every pending download; no listener is notified and downloadState is left
     * unchanged.
     */
    public void cancel() {
        MediaLog.info("UpdateManager", "=== PUM:cancel");
        cancelLoaders();
    }

    /**
     * Builds a fresh list from loadedScripts, marking every entry as a user script, and returns it
     * read-only; its order follows the HashMap.
     */
    public List getLoadedScripts() {
        List scriptList = new ArrayList();
        Iterator keyIterator = this.loadedScripts.keySet().iterator();
        while (keyIterator.hasNext()) {
            String name = (String)keyIterator.next();
            ScriptEntry scriptEntry = (ScriptEntry)this.loadedScripts.get(name);
            scriptList.add(new BaseNativePlugin.ScriptInfo(name, scriptEntry.version, true, scriptEntry.content));
        }
        return Collections.unmodifiableList(scriptList);
    }

    /**
     * Starts a new session, replacing any earlier one, and fetches the init message. Its result
     * arrives in warn, or in error on failure.
     */
    public void prepare(String initUrl) {
        //load script of init message
        this.initUrl = initUrl;
        this.session = new Session();
        this.downloadState = DownloadState.InitMessage;
        InitScriptLoadCallback initCallback = new InitScriptLoadCallback(this, "init");
        startScriptLoad("init", this.initUrl, initCallback);
    }

    /**
     * Needs a completed preparation, because it reads initMessage, and does nothing while any
     * download runs. An item is selected only if its name is already loaded and compareVersions of
     * the loaded version against the offered one is above zero; all other items are ignored.
     */
    public void checkForUpdates(NativePlugin.PluginUpdateInfo updateInfo)
    {
        if (!this.activeLoaders.isEmpty()) {
            return;
        }
        Map updateItems = null;
        NativePlugin.PluginUpdateInfo.Item[] items = updateInfo.items;
        for (NativePlugin.PluginUpdateInfo.Item item : items) {
            if ((this.loadedScripts.containsKey(item.name)) &&
                    (NativePlugin.Util.compareVersions(((ScriptEntry)this.loadedScripts.get(item.name)).version, item.version) > 0))
            {
                if (updateItems == null) {
                    updateItems = new HashMap();
                }
                updateItems.put(item.name, item);
            }
        }

        // With no qualifying item, nothing is downloaded and pendingUpdates keeps its earlier
        // value.
        if (updateItems == null) {
            return;
        }
        for (String name : (Set<String>) updateItems.keySet()) {
            MediaLog.info("UpdateManager", "plugin update: " + name + ": " + ((ScriptEntry)this.loadedScripts.get(name)).version + " -> " + ((NativePlugin.PluginUpdateInfo.Item)updateItems.get(name)).version);
        }
        this.pendingUpdates = updateItems;
        Map scriptUrls = new HashMap();
        for (String name : (Set<String>) updateItems.keySet()) {
            NativePlugin.PluginUpdateInfo.Item requestedUpdatePluginInfo = 
                      (NativePlugin.PluginUpdateInfo.Item)updateItems.get(name);
            // Fills the URL template stored with the loaded script, e.g.
            // "scripts/[platform]/abc-[version].js" with version "1.2.0" and platform "android"
            // gives "scripts/android/abc-1.2.0.js".
            String scriptUrl = buildScriptUrl(((ScriptEntry)this.loadedScripts.get(requestedUpdatePluginInfo.name)).url, name,
                      requestedUpdatePluginInfo.version, this.initMessage.platform);
            scriptUrls.put(name, scriptUrl);
        }
        // The init message is fetched again with every update batch, and debug keeps it apart
        // under "init".
        scriptUrls.put("init", this.initUrl);
        for (String name : (Set<String>) scriptUrls.keySet()) {
            // startScriptLoad registers each load in activeLoaders, and debug waits until that map
            // is empty before applying anything.
            this.downloadState = DownloadState.UserScriptUpdate;
            startScriptLoad(name, (String)scriptUrls.get(name), new ScriptUpdateCallback(this, name));
        }
    }

    /**
     * All-or-nothing fallback to the cache: it needs a cached init message and a cached entry for
     * every plugin that message names. On success the session holds the cached message and records
     * and no downloaded contents, so finishPreparation then saves nothing.
     */
    private boolean restorePreviousPlugins() {
        PreferenceCache.CacheEntry cacheEntry = this.scriptStore.load("init");
        if (cacheEntry == null) {
            MediaLog.info("UpdateManager", "no init script");
            return false;
        }
        PluginInitializationMessage message = PluginInitializationMessage.create(cacheEntry.content);
        Map storedScripts = loadStoredScripts(message.plugins.keySet());
        if (storedScripts == null) {
            return false;
        }
        this.session.message = message;
        this.session.records.putAll(storedScripts);
        // Clearing drops partly downloaded scripts so they are neither applied nor saved.
        this.session.pendingContents.clear();
        return true;
    }

    /**
     * Releases over a copy of the keys, so the loop does not depend on changes made to
     * activeLoaders while loaders release, and then empties the map.
     */
    private void cancelLoaders() {
        ArrayList<String> loaderKeys = new ArrayList<String>(this.activeLoaders.keySet());
        for (String key : loaderKeys) {
            ((Loader)this.activeLoaders.get(key)).release();
        }
        this.activeLoaders.clear();
    }

    /**
     * Removing the entry before releasing keeps the map right for the emptiness checks that
     * follow; an unknown key is ignored.
     */
    private void releaseLoader(String key) {
        Loader loader = (Loader)this.activeLoaders.remove(key);
        if (loader != null) {
            loader.release();
        }
    }

    /**
     * Handles the downloaded init message, which InitScriptLoadCallback delivers. Plugins are
     * split into reused cache entries (session.records) and downloads (scriptMap). Any exception,
     * including a parse failure, goes to error("init") while downloadState is still InitMessage,
     * which leads to the cache fallback.
     */
    @Override
    public void warn(String initScript) {
        DownloadState downloadStateNew = DownloadState.None;
        releaseLoader("init");
        try {

            PluginInitializationMessage message = PluginInitializationMessage.create(initScript);

            // With checking on, the init text is queued for saving only when it differs from the
            // cached copy.
            if (versionCheckEnabled) {
                if (isInitScriptChanged(initScript)) {
                    this.session.pendingContents.put("init", initScript);
                }
            }
            else {
                this.session.pendingContents.put("init", initScript);
            }

            Map scriptMap = new HashMap();

            for (String pluginName : message.plugins.keySet()) {
                PluginInitializationMessage.Plugin initMsgPlugin = message.plugins.get(pluginName);
                if (versionCheckEnabled)
                {
                    // A cached copy is reused when compareVersions of the cached version against
                    // the offered one is zero or less. A missing copy or a result above zero
                    // queues a download.
                    PreferenceCache.CacheEntry cacheEntry = this.scriptStore.load(pluginName);
                    //if already download this plugin
                    if ((cacheEntry != null) && (NativePlugin.Util.compareVersions(cacheEntry.version, initMsgPlugin.version) <= 0))
                    {
                        MediaLog.debug("UpdateManager", "no need to update " + initMsgPlugin.name);
                        this.session.records.put(pluginName, cacheEntry);
                    }
                    else {
                          MediaLog.debug("UpdateManager", "need to update " + initMsgPlugin.name);
                          scriptMap.put(pluginName, buildScriptUrl(initMsgPlugin.url, pluginName,
                                  initMsgPlugin.version, message.platform));
                    }
                }
                else {
                    String scriptUrl = buildScriptUrl(initMsgPlugin.url, pluginName, initMsgPlugin.version, message.platform);
                    scriptMap.put(pluginName, scriptUrl);
                }
            }

            // Set before any download starts so finishPreparation can look up the version and URL
            // of every name.
            this.session.message = message;
            if (!scriptMap.isEmpty()) {
                downloadStateNew = DownloadState.UserScriptLoad;
                for (Iterator entryIterator = scriptMap.entrySet().iterator(); entryIterator.hasNext();) {
                    Map.Entry scriptEntry = (Map.Entry)entryIterator.next();
                    startScriptLoad((String)scriptEntry.getKey(), (String)scriptEntry.getValue(), new UserScriptLoadCallback(this, (String)scriptEntry.getKey()));
                }
            }
            else {
                // With nothing to download, preparation completes at once with the reused entries
                // and possibly new init text, and the session ends there.
                finishPreparation(true);
            }

            // Auth info is reported after preparation has started or finished. The local message
            // is used because finishPreparation may already have cleared the session.
            String service = message.service;
            String tokenUrl = message.tokenUrl;
            if ((service != null) && (tokenUrl != null)) {
                this.updateCallback.onAuthenticationInfo(service, tokenUrl);
            }
            else {
                MediaLog.warn("UpdateManager", "auth unavailable: no service or tokenUrl in the init message");
                this.updateCallback.onAuthenticationInfoFailure(new PluginException("no service or token URL in the init.json", 2));
            }
        }
        catch (Exception exception) {
            error("init", exception);
        }
        finally {
            // Also runs after error handling. The state becomes UserScriptLoad only when downloads
            // were started, and None otherwise.
            this.downloadState = downloadStateNew;
        }
    }

    /**
     * Receives each update download from ScriptUpdateCallback. Results gather in pending until
     * activeLoaders is empty; then each script is applied through onUpdatedScript and saved, and
     * the listener hears one result per script.
     */
    @Override
    public void debug(String scriptName, String content) {
        releaseLoader(scriptName);
        if (this.pending == null) {
            this.pending = new PendingScripts();
        }
        MediaLog.debug("UpdateManager", "script [" + scriptName + "] updated");
        if (TextUtils.equals(scriptName, "init")) {
            this.pending.initContent = content;
        }
        else {
            this.pending.scripts.put(scriptName, content);
        }

        if (this.activeLoaders.isEmpty()) {
            Map pendingScripts = new HashMap();

            String date = new Date().toString();

            //first put init script
            if (this.pending.initContent != null) {
                // The init message is stored with version "0.0.0", and every entry of the batch
                // shares one date string.
                pendingScripts.put("init", new PreferenceCache.CacheEntry("0.0.0", date, this.pending.initContent));
            }

            Set<Map.Entry> scriptEntries = this.pending.scripts.entrySet();
            for (Map.Entry entry : scriptEntries) {
                String script_name = (String)entry.getKey();
                String script_content = (String)entry.getValue();

                // The version comes from the offered update item; a script no longer named in the
                // current init message is skipped and not applied.
                String version = ((NativePlugin.PluginUpdateInfo.Item)this.pendingUpdates.get(script_name)).version;
                PluginInitializationMessage.Plugin plugin = this.initMessage.plugins.get(script_name);
                if(plugin == null)
                    continue;

                // loadedScripts takes the new version here, before onUpdatedScript runs.
                this.loadedScripts.put(script_name, new ScriptEntry(script_name, version, this.initMessage.plugins.get(script_name).url, script_content));
                pendingScripts.put(script_name, new PreferenceCache.CacheEntry(version, date, script_content));
            }
            this.pendingUpdates = null;
            try {
                MediaLog.info("UpdateManager", "applying user scripts");

                Set<Map.Entry> entrySet = pendingScripts.entrySet();
                for (Map.Entry entry : entrySet) {
                    // A script is saved only when onUpdatedScript returns without throwing,
                    // whatever boolean it returns. The finally block reports an outcome for every
                    // entry, "init" included.
                    boolean applied = false;
                    try {
                        applied = this.updateCallback.onUpdatedScript((String)entry.getKey(), ((PreferenceCache.CacheEntry)entry.getValue()).content);
                        this.scriptStore.save((String)entry.getKey(), (PreferenceCache.CacheEntry)entry.getValue());
                    }
                    catch ( PluginException pluginException) {
                        applied = false;
                        MediaLog.warn("UpdateManager", "script update error: " + pluginException, pluginException);
                    }
                    finally {
                        this.preparationListener.onScriptUpdateResult((String)entry.getKey(), applied);
                    }
                }
                // Receives every name in the batch, including any that failed to apply.
                this.updateCallback.onScriptUpdateDone(pendingScripts.keySet());
            } catch (PluginException pluginException) {
                MediaLog.warn("UpdateManager", "opUpdateScript error " + pluginException, pluginException);
            }
            // Reset so the next batch starts empty.
            this.pending = null;
        }
    }

    /**
     * Receives each plugin download during preparation. The content waits in the session until the
     * last loader reports, and then finishPreparation(true) applies and saves the whole set.
     */
    @Override
    public void verbose(String scriptName, String content) {
        releaseLoader(scriptName);
        this.session.pendingContents.put(scriptName, content);
        MediaLog.debug("UpdateManager", "script [" + scriptName + "] loaded");
        if (this.activeLoaders.isEmpty()) {
            finishPreparation(true);
        }
    }

    /**
     * Forgets a cancelled load without releasing it.
     */
    @Override
    public void info(String scriptName) {
        MediaLog.info("UpdateManager", "onScriptCancel");
        this.activeLoaders.remove(scriptName);
    }

    /**
     * Shared failure path for downloads and init parsing. During preparation, all other loads are
     * cancelled and the cached scripts are tried; if they cannot be restored, onPreparationFailed
     * is called and the method returns with the state unchanged. During an update, only the
     * failing script is reported as unsuccessful, and other states just log.
     */
    @Override
    public void error(String scriptName, Exception exception) {
        releaseLoader(scriptName);
        MediaLog.warn("UpdateManager", "onScriptError: " + scriptName + " state=" + this.downloadState + " exception:" + exception);
        switch(this.downloadState) {
            case InitMessage:
            case UserScriptLoad:
                cancelLoaders();
                if (restorePreviousPlugins()) {
                    // Auth failure is reported only when the init message itself failed; a failed
                    // plugin download leaves the auth info already sent from warn.
                    if (this.downloadState == DownloadState.InitMessage) {
                        MediaLog.warn("UpdateManager", "auth unavailable: failed to download init script");
                        this.updateCallback.onAuthenticationInfoFailure(new PluginException("failed to download init.json", 2, exception));
                    }
                    MediaLog.debug("UpdateManager", "successfully recovered the previous plugins");
                    finishPreparation(false);
                }
                else {
                    this.preparationListener.onPreparationFailed(exception);
                    return;
                }
                break;

            case UserScriptUpdate:
                cancelLoaders();
                MediaLog.info("UpdateManager", "script update error: " + exception.toString(), exception);
                this.preparationListener.onScriptUpdateResult(scriptName, false);
                break;

            default:
                MediaLog.warn("UpdateManager", "exception " + exception.toString() + " has not been handled. state=" + this.downloadState);
        }
        // After cancelLoaders the map is empty, so the state returns to None, except in the
        // default case while loads still run.
        if (this.activeLoaders.isEmpty())
            this.downloadState = DownloadState.None;
    }

    /**
     * Merges reused cache entries and, when updated is true, the downloaded scripts other than
     * init into loadedScripts, taking versions and URLs from the session message. It then offers
     * the list to onScripts. If that throws after downloads, it falls back to the cache and calls
     * itself with false; a failure without downloads, or a failed restore, ends in
     * onPreparationFailed. On success, downloaded contents are saved and onPrepared is called.
     */
    private void finishPreparation(boolean updated) {
        MediaLog.info("UpdateManager", "onScriptLoadFinish: plugin updated=" + updated);
        this.downloadState = DownloadState.None;

        for (String scriptName : (Set<String>) this.session.records.keySet()) {
            // Every name in records must appear in session.message.plugins, because the version is
            // read straight from that lookup.
            String version = this.session.message.plugins.get(scriptName).version;
            String url = this.session.message.plugins.get(scriptName).url;
            String content = ((PreferenceCache.CacheEntry)this.session.records.get(scriptName)).content;

            this.loadedScripts.put(scriptName, new ScriptEntry(scriptName, version, url, content));
        }
        if (updated) {
            // Downloaded content overrides a cached entry with the same name.
            for (Object scriptEntry : this.session.pendingContents.entrySet()) {

                String scriptName = (String)((Map.Entry)scriptEntry).getKey();
                if (scriptName.equals("init")) {
                    continue;
                }
                String content = (String)((Map.Entry)scriptEntry).getValue();
                String version = this.session.message.plugins.get(scriptName).version;
                String url = this.session.message.plugins.get(scriptName).url;
                this.loadedScripts.put(scriptName, new ScriptEntry(scriptName, version, url, content));
            }
        }
        MediaLog.debug("UpdateManager", "user script: ");
        for (Object loadedScript : this.loadedScripts.entrySet())
            MediaLog.debug("UpdateManager", "  " + (String)((Map.Entry)loadedScript).getKey() + ": " + ((ScriptEntry)((Map.Entry)loadedScript).getValue()).version);

        try {
            this.updateCallback.onScripts(getLoadedScripts());
        }
        catch ( PluginException pluginException) {

            if (updated) {
                // The restore replaces the session's message and records and clears
                // pendingContents, so the recursive call with false applies only cached scripts
                // and saves nothing.
                boolean restored = restorePreviousPlugins();
                MediaLog.info("UpdateManager", "script recovery: " + restored);
                if (!restored) {
                    this.preparationListener.onPreparationFailed(pluginException);
                }
                else {
                    MediaLog.info("UpdateManager", "call finishPreparation: " + updated);
                    finishPreparation(false);
                }
            }
            else {
                this.preparationListener.onPreparationFailed(pluginException);
                // The session ends here; when updated is true, the recursive call ends it instead.
                this.session = null;
            }
            return;
        }
        // Becomes the reference for later checkForUpdates calls only once onScripts has accepted
        // the scripts.
        this.initMessage = this.session.message;
        MediaLog.info("UpdateManager", "initMessage: " + this.initMessage);
        String date = new Date().toString();

        for (Iterator entryIterator = this.session.pendingContents.entrySet().iterator(); entryIterator.hasNext();) {

            Map.Entry scriptEntry = (Map.Entry)entryIterator.next();

            String scriptName = (String)scriptEntry.getKey();
            String scriptContent = (String)scriptEntry.getValue();
            // The init message has no plugin version, so it is stored as "0.0.0". For example,
            // pendingContents {init, abc} with abc at "1.2.0" saves init as "0.0.0" and abc as
            // "1.2.0", both under the same date.
            String version = "0.0.0";
            if (!scriptName.equals("init")) {
                version = this.session.message.plugins.get(scriptName).version;
            }
            MediaLog.info("UpdateManager", " store script: " + scriptName + " " + version);
            this.scriptStore.save(scriptName, new PreferenceCache.CacheEntry(version, date, scriptContent));
        }
        this.preparationListener.onPrepared(updated, this.initMessage);
        this.session = null;
    }

    /**
     * Returns null as soon as any name has no cache entry, so a partial set is never returned; an
     * empty set of names gives an empty map.
     */
    private Map loadStoredScripts(Set<String> scriptNames) {
        Map storedScripts = new HashMap();
        for (String script_name : scriptNames)
        {
            PreferenceCache.CacheEntry storeScript = this.scriptStore.load(script_name);
            if (storeScript == null) {
                MediaLog.info("UpdateManager", "no script: " + script_name);

                return null;
            }
            storedScripts.put(script_name, storeScript);
        }
        return storedScripts;
    }

    /**
     * Replaces every "[version]" and "[platform]" placeholder in the template; a template without
     * them is returned unchanged.
     */
    private static String buildScriptUrl(String url, String script_name, String script_version, String platform)
    {
        url = url.replace("[version]", script_version);
        url = url.replace("[platform]", platform);

        MediaLog.debug("UpdateManager", "user script [" + script_name + "] platform=" + platform + " version=" + script_version);
        return url;
    }

    /**
     * Registers the Loader under key before starting it, so completion callbacks can find and
     * release it; a second load with the same key replaces the map entry. The last argument is the
     * Loader's default minimum retry count, which the init callback overrides by returning
     * DONT_RETRY.
     */
    private void startScriptLoad(String key, String scriptUrl, Loader.Callback callback) {
        Uri uri = Uri.parse(scriptUrl);
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource("exampleplayer");
        ScriptParser scriptParser = new ScriptParser();

        ParsingLoadable loadable = new ParsingLoadable(dataSource, uri, 0, scriptParser);
        Loader loader = new Loader("ScriptLoader[" + key + "]");

        this.activeLoaders.put(key, loader);
        MediaLog.debug("UpdateManager", "loading script [" + key + "]");
        loader.startLoading(loadable, callback, 2);
    }

    /**
     * Download phase that error consults: InitMessage from prepare, UserScriptLoad while plugins
     * download during preparation, UserScriptUpdate while an update batch runs, and None
     * otherwise.
     */
    public enum DownloadState {
        None, InitMessage, UserScriptLoad, UserScriptUpdate;
    }

    /**
     * Receives script lists and auth info. A throw from onScripts triggers the cache fallback, and
     * the result of onUpdatedScript is forwarded as that script's update result.
     */
    public static abstract interface PluginContext {
        public abstract void onScripts(List<BaseNativePlugin.ScriptInfo> scripts)
                throws PluginException;

        public abstract boolean onUpdatedScript(String name, String content) throws PluginException;

        public abstract void onScriptUpdateDone(Set<String> names)  throws PluginException;
        public abstract void onAuthenticationInfo(String service, String tokenUrl);

        public abstract void onAuthenticationInfoFailure(PluginException exception);
    }

    /**
     * Reports outcomes: onPrepared once per successful preparation, onScriptUpdateResult once per
     * script, and onPreparationFailed when no usable scripts remain.
     */
    public static abstract interface PreparationListener {
        public abstract void onPrepared(boolean updated, PluginInitializationMessage message);

        public abstract void onScriptUpdateResult(String name, boolean success);

        public abstract void onPreparationFailed(final Exception exception);
    }

    /**
     * Routes the init download to warn on success, and on failure to error with its tag and
     * without retrying.
     */
    public class InitScriptLoadCallback extends LoadEventHandler {
         private InitScriptLoadCallback(Logger2 logger, String tag) {
            super(logger, tag);
        }

        public Loader.LoadErrorAction onLoadError(ParsingLoadable dataSource, long elapsedRealtimeMs, long loadDurationMs, IOException e, int errorCount) {
            this.logger.error(this.tag, e);
            return Loader.DONT_RETRY;
        }

        public void onInitLoaded(ParsingLoadable dataSource, long elapsedRealtimeMs, long loadDurationMs) {
            String json = (String)dataSource.getResult();
            this.logger.warn(json);
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            onInitLoaded((ParsingLoadable)loadable, elapsedRealtimeMs, loadDurationMs);
        }

        @Override
        public Loader.LoadErrorAction onLoadError(Loader.Loadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException e, int errorCount) {
            return onLoadError((ParsingLoadable)loadable, elapsedRealtimeMs, loadDurationMs, e, errorCount);
        }
    }

    /**
     * One script in effect; url is the template with placeholders, kept so updates can build new
     * URLs from it.
     */
    public static class ScriptEntry
    {
        public final String name;
        public final String version;
        public final String url;
        public final String content;
        public ScriptEntry(String name, String version, String url, String content)
        {
            this.name = name;
            this.version = version;
            this.url = url;
            this.content = content;
        }
    }

    /**
     * Routes each update download to debug together with its script name.
     */
    public class ScriptUpdateCallback extends LoadEventHandler {
        private ScriptUpdateCallback(Logger2 logger, String tag)
        {
            super(logger, tag);
        }

        public void onScriptLoaded(ParsingLoadable dataSource, long elapsedRealtimeMs, long deltaMs) {
             String json = (String)dataSource.getResult();
             this.logger.debug(this.tag, json);
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long deltaMs) {
            onScriptLoaded((ParsingLoadable)loadable, elapsedRealtimeMs, deltaMs);
        }
    }

    /**
     * Routes each plugin download made during preparation to verbose.
     */
    public class UserScriptLoadCallback extends LoadEventHandler {
        private UserScriptLoadCallback(Logger2 logger, String tag)
        {
            super(logger, tag);
        }

        public void onUserScriptLoaded(ParsingLoadable dataSource, long elapsedRealtimeMs, long deltaMs) {
            String json = (String)dataSource.getResult();
            this.logger.verbose(this.tag, json);
        }

        @Override
        public void onLoadCompleted(Loader.Loadable loadable, long elapsedRealtimeMs, long deltaMs) {
            onUserScriptLoaded((ParsingLoadable)loadable, elapsedRealtimeMs, deltaMs);
        }
    }

    /**
     * Holds update results until a batch completes, keeping the init content apart from plugin
     * scripts.
     */
    public class PendingScripts
    {
        Map scripts;
        String initContent;

        private PendingScripts() {
            this.scripts = new HashMap();
            this.initContent = null;
        }
    }

    /**
     * records holds cache entries reused as they are; pendingContents holds downloaded text by
     * name, including "init", which is saved once the scripts are accepted.
     */
    public class Session
    {
        PluginInitializationMessage message;
        final Map records = new HashMap(5);
        final Map pendingContents = new HashMap(5);
    }

}
