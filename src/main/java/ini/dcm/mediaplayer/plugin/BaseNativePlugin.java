/*
 * Provides shared plumbing for native plugins: it keeps the configuration and shared data given at
 * construction, a QoE manager registered later, and one listener of each kind. Each notify method
 * posts its listener call onto the event Handler. It drops the event silently when that handler or
 * that listener is not set, so setEventHandler and the setters must run before any event can be
 * seen. Registering a QoE manager pushes the subclass's initial report config into it. The script
 * evaluation callbacks only log here, and subclasses override them to react.
 */
package ini.dcm.mediaplayer.plugin;

import android.os.Handler;

import androidx.annotation.NonNull;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.QoEManager;
import ini.dcm.mediaplayer.ibis.js.ScriptHandler;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;

import java.util.UUID;

import unnamed.MessageTextHelper;

/**
 * Base class for native plugins
 */
public abstract class BaseNativePlugin implements NativePlugin, ScriptHandler.SessionListener {
    /**
     * Log tag
     */
    public static final String TAG = "BaseNativePlugin";

    private final Configuration configuration;
    private QoEManager qoeManager;
    @NonNull
    public UUID[] protectionSystemPriorities;
    private final NativePlugin.SharedData sharedData;
    private Handler eventHandler;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnPreAlertListener preAlertListener;
    private OnAlertListener alertListener;
    private NativePlugin.ScriptUpdateRequestListener scriptUpdateRequestListener;

    public BaseNativePlugin(SharedData sharedData, Configuration configuration) {
        this.sharedData = sharedData;
        this.configuration = configuration;
        this.protectionSystemPriorities = new UUID[0];
    }

    @Override
    public final Configuration getConfiguration() {
        return this.configuration;
    }

    /**
     * Returning null means registerQoeManager pushes no report config; subclasses override this to
     * supply one.
     */
    public Plugin.Settings2 getInitialQoeConfig() {
        return null;
    }

    public final QoEManager getQoeManager() {
        return this.qoeManager;
    }

    @Override
    public final SharedData getSharedData() {
        return this.sharedData;
    }

    /**
     * Posting moves the listener call onto the handler's thread, so the caller returns before the
     * listener runs. The listener field is read when the Runnable runs, not when it is posted. An
     * event raised before both the handler and the error listener are set is dropped, not queued.
     */
    public final void notifyError(final PluginException exception) {
        if ((this.eventHandler == null) || (this.errorListener == null)) {
            return;
        }
        this.eventHandler.post(new Runnable() {
            public void run() {
                BaseNativePlugin.this.errorListener.onError(exception);
            }
        });
    }

    public final void notifyInfo(final String info, final boolean flag) {
        if ((this.eventHandler == null) || (this.infoListener == null)) {
            return;
        }
        this.eventHandler.post(new Runnable() {
            public void run() {
                BaseNativePlugin.this.infoListener.onInfo(info, flag);
            }
        });
    }

    /**
     * Routes into notifyError, so the same handler and listener rules apply.
     */
    @Override
    public void notifyPluginError(PluginException exception)
    {
        notifyError(exception);
    }

    /**
     * Follows the same posting rule as notifyError; the three values are passed through unchanged.
     */
    public final void notifyPreAlert(final QOEHighlyCriticalInfo criticalInfo, final QOEViewInfo viewInfo, final String message) {
        if ((this.eventHandler == null) || (this.preAlertListener == null)) {
            return;
        }
        this.eventHandler.post(new Runnable() {
            public void run() {
                BaseNativePlugin.this.preAlertListener.onPreAlert(criticalInfo, viewInfo, message);
            }
        });
    }

    public final void notifyQoEAlert(final String message) {

        if ((this.eventHandler == null) || (this.alertListener == null)) {
            return;
        }
        this.eventHandler.post(new Runnable() {
            public void run() {
                BaseNativePlugin.this.alertListener.onAlert(message);
            }
        });
    }

    public final void notifyScriptUpdateRequest(final PluginUpdateInfo updateInfo) {
        if ((this.eventHandler == null) || (this.scriptUpdateRequestListener == null)) {
            return;
        }
        this.eventHandler.post(new Runnable() {
            public void run() {
                BaseNativePlugin.this.scriptUpdateRequestListener.onScriptUpdateRequest(updateInfo);
            }
        });
    }

    /**
     * Only logs; no listener is notified, unlike notifyPluginError.
     */
    @Override
    public void onAsynchronousExecutionError(PluginException exception) {
        MediaLog.warn("BaseNativePlugin", "asynchronous error " + exception);
    }

    /**
     * Logs the script name and the exception without notifying any listener.
     */
    @Override
    public void onScriptEvaluationFailure(BaseNativePlugin.ScriptInfo scriptInfo, Exception exception) {

        MediaLog.warn("BaseNativePlugin", "script " + scriptInfo.name + " is not valid: " + exception.toString());
    }

    @Override
    public void onScriptEvaluationSuccess(BaseNativePlugin.ScriptInfo scriptInfo) {
    }

    /**
     * Stores the manager even when it is null, replacing any earlier one. The initial config is
     * applied only when both the manager and getInitialQoeConfig's result are non-null.
     */
    @Override
    public void registerQoeManager(QoEManager qoeManager) {
        this.qoeManager = qoeManager;
        Plugin.Settings2 initialConfig = getInitialQoeConfig();
        if ((qoeManager == null) || (initialConfig == null)) {
            return;
        }
        qoeManager.setReportConfig(initialConfig);
    }

    /**
     * Downloads nothing here. Each item becomes an info message built from its name and is posted
     * with flag false, so nothing is reported without an info listener and handler.
     */
    @Override
    public void requestPluginScriptUpdate(PluginUpdateInfo updateInfo)
    {
        for (PluginUpdateInfo.Item item : updateInfo.items) {
            notifyInfo(MessageTextHelper.buildUpdateMessage(item.name), false);
        }
    }

    @Override
    public final void setEventHandler(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public final void setOnAlertListener(OnAlertListener alertListener) {
        this.alertListener = alertListener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener infoListener) {
        this.infoListener = infoListener;
    }

    @Override
    public final void setOnPreAlertListener(OnPreAlertListener preAlertListener) {
        this.preAlertListener = preAlertListener;
    }

    @Override
    public void setScriptUpdateRequestListener(ScriptUpdateRequestListener scriptUpdateRequestListener) {
        this.scriptUpdateRequestListener = scriptUpdateRequestListener;
    }

    /**
     * Negative values are ignored, and zero or more is passed on to scheduleIntervalUpdate. This
     * expects a QoE manager to have been registered first.
     */
    public final void updateQoEEnvironment(int environment) {
        if (environment < 0) {
            return;
        }
        this.qoeManager.scheduleIntervalUpdate(environment);
    }


    /**
     * Immutable description of one script handed to the script handler; user separates user
     * scripts from system ones.
     */
    public static class ScriptInfo {
        public final String name;
        public final String version;
        public final boolean user;
        public final String content;

        public ScriptInfo(String name, String version, boolean user, String content) {
            this.name = name;
            this.version = version;
            this.user = user;
            this.content = content;
        }

        @Override
        public String toString() {
            // Shows the content as the hex form of its hashCode rather than the text, so logs stay
            // short; content must be non-null here.
            return "Script(" + this.name + ", " + this.version + ", " + (this.user ? "user" : "system") + ", " + Integer.toHexString(this.content.hashCode()) + ")";
        }
    }
}
