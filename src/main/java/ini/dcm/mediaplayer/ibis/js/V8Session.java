/*
 * Runs plugin scripts in a V8 runtime and lets the host call the functions they define. evaluate
 * must come first: it creates the runtime, binds the host objects as globals, then runs each
 * script through loadScripts. The invoke methods look up a global function by name, call it and
 * turn any failure into a PluginException. HTTP clients register in a shared list that dispose
 * cancels before it closes the runtime.
 */
package ini.dcm.mediaplayer.ibis.js;

import android.content.Context;

import com.caoccao.javet.annotations.V8Function;
import com.caoccao.javet.exceptions.JavetException;
import com.caoccao.javet.interop.V8Host;
import com.caoccao.javet.interop.V8Runtime;
import com.caoccao.javet.values.V8Value;
import com.caoccao.javet.values.reference.V8ValueFunction;
import com.caoccao.javet.values.reference.V8ValueObject;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.plugin.BaseNativePlugin.ScriptInfo;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link ScriptEngine} on a Javet V8 runtime. The plugin scripts see the globals console,
 * Configuration, SharedData, __http_request_send (the HTTPRequest transport) and
 * __plugin_callbacks (key response, QoE response and alert calls back to the host).
 */
class V8Session implements ScriptEngine {
    private static final String TAG = "Neo.JSV8Session";

    /**
     * Raw list; loadScripts casts each item to ScriptInfo.
     */
    private final List scripts;
    private final NativePlugin.SharedData sharedData;
    private final NativePlugin.Configuration configuration;
    private final PluginMethodInvocation invocation;
    /**
     * Every access synchronizes on the list itself.
     */
    private final List<V8HttpClient> httpClients = new ArrayList<>();
    /**
     * Null until evaluate creates it and again after dispose.
     */
    private V8Runtime runtime;
    private EvaluationListener evaluationListener;

    V8Session(Context context, List scripts, NativePlugin.SharedData sharedData,
              NativePlugin.Configuration configuration, PluginMethodInvocation invocation) {
        this.scripts = scripts;
        this.sharedData = sharedData;
        this.configuration = configuration;
        this.invocation = invocation;
    }

    /** Host functions behind __plugin_callbacks. */
    public class PluginCallbacks {
        /**
         * Scripts call this by the name given here, on the __plugin_callbacks global.
         */
        @V8Function(name = "setKeyResponse")
        public void setKeyResponse(int sessionId, String jsonKeyResponse) {
            invocation.invokeSetKeyResponseMethod(sessionId, jsonKeyResponse);
        }

        @V8Function(name = "provideQOEResponse")
        public void provideQOEResponse(String response) {
            invocation.invokeProvideQOEResponseMethod(response);
        }

        @V8Function(name = "requestShowAlert")
        public void requestShowAlert(String alert, String view, String charset) {
            invocation.invokeRequestShowAlertMethod(alert, view, charset);
        }
    }

    /**
     * Creates the runtime, binds the host objects and evaluates the session's scripts. A script
     * that fails is reported to the listener and the others still run.
     */
    @Override
    public boolean evaluate(EvaluationListener evL, ErrorListener errL) throws PluginException {
        // Kept in a field so later loadScripts calls report to the same listener.
        evaluationListener = evL;
        try {
            runtime = V8Host.getV8Instance().createV8Runtime();
            bindGlobal("console", new ConsoleWrapper());
            ConfigurationWrapper.register(runtime, configuration);
            SharedDataWrapper.register(runtime, sharedData);
            bindGlobal("__http_request_send", new HttpRequestCallback(errL, this));
            // Without an invocation target the __plugin_callbacks global is never defined.
            if (invocation != null) {
                bindGlobal("__plugin_callbacks", new PluginCallbacks());
            }
        } catch (JavetException | RuntimeException | UnsatisfiedLinkError e) {
            throw new PluginException("failed to start the script engine", e);
        }
        loadScripts(null, scripts);
        return true;
    }

    /**
     * Binds the annotated methods of host onto a fresh V8 object and stores that object as a
     * global property.
     */
    private void bindGlobal(String name, Object host) throws JavetException {
        V8ValueObject object = runtime.createV8ValueObject();
        object.bind(host);
        runtime.getGlobalObject().set(name, object);
        // Only the Java handle is closed; the global property keeps the object alive inside V8.
        object.close();
    }

    @Override
    public void loadScripts(Object targetScope, List scripts) {
        // A null list is a no-op.
        if (scripts == null) {
            return;
        }
        for (Object item : scripts) {
            ScriptInfo info = (ScriptInfo) item;
            try {
                // Runs in the global scope, so the functions a script declares become globals,
                // which functionOwner relies on; the resource name labels the script in V8 error
                // messages.
                runtime.getExecutor(info.content).setResourceName(info.name).executeVoid();
                if (evaluationListener != null) {
                    evaluationListener.onScriptEvaluationSuccess(info);
                }
            } catch (JavetException e) {
                MediaLog.warn(TAG, "script " + info.name + " failed: " + e);
                if (evaluationListener != null) {
                    evaluationListener.onScriptEvaluationFailure(info, e);
                }
            }
        }
    }

    /** Cancels the HTTP requests still open and closes the runtime. */
    @Override
    public void dispose(Object scope) {
        // Copies and clears under the lock, then cancels outside it, so a client that removes
        // itself while cancelling does not change the list being walked.
        List<V8HttpClient> clients;
        synchronized (httpClients) {
            clients = new ArrayList<>(httpClients);
            httpClients.clear();
        }
        for (V8HttpClient client : clients) {
            client.cancel();
        }
        // Makes dispose before evaluate, or a second dispose, leave the runtime alone.
        if (runtime != null) {
            try {
                runtime.close();
            } catch (JavetException e) {
                MediaLog.warn(TAG, "runtime close error: " + e);
            }
            // Cleared even when close failed.
            runtime = null;
        }
    }

    void addHttpClient(V8HttpClient client) {
        synchronized (httpClients) {
            httpClients.add(client);
        }
    }

    void removeHttpClient(V8HttpClient client) {
        synchronized (httpClients) {
            httpClients.remove(client);
        }
    }

    /** Throws FunctionNotDefinedException when the scripts define no function of that name. */
    private V8ValueObject functionOwner(String functionName) throws JavetException, PluginException {
        // Functions are looked up on the global object only; the scope arguments of the invoke
        // methods are ignored.
        V8ValueObject global = runtime.getGlobalObject();
        // The fetched value is closed at once; it is used only for the type check.
        try (V8Value value = global.get(functionName)) {
            if (!(value instanceof V8ValueFunction)) {
                // Undefined names and values that are not functions end up here alike.
                throw new FunctionNotDefinedException(functionName, null);
            }
        }
        return global;
    }

    @Override
    public void invokeVoid(Object scope, String functionName, Object[] args) {
        try {
            // A null runtime after dispose throws inside this try, so it also surfaces as a
            // wrapped exception.
            functionOwner(functionName).invokeVoid(functionName, args);
        } catch (Exception e) {
            // sneakyThrow never returns; the throw only satisfies the compiler while the checked
            // exception escapes undeclared.
            throw sneakyThrow(toPluginException(functionName, e));
        }
    }

    @Override
    public int invokeInt(Object scope, String functionName, Object[] args) {
        try {
            return functionOwner(functionName).invokeInteger(functionName, args);
        } catch (Exception e) {
            throw sneakyThrow(toPluginException(functionName, e));
        }
    }

    @Override
    public long invokeLong(Object scope, String functionName, Object[] args) {
        try {
            return functionOwner(functionName).invokeLong(functionName, args);
        } catch (Exception e) {
            throw sneakyThrow(toPluginException(functionName, e));
        }
    }

    @Override
    public String invokeString(Object scope, String functionName, Object[] args) {
        try {
            return functionOwner(functionName).invokeString(functionName, args);
        } catch (Exception e) {
            throw sneakyThrow(toPluginException(functionName, e));
        }
    }

    /**
     * A PluginException passes through unchanged; anything else is wrapped, e.g. a failure in
     * onKey becomes "error in onKey: " followed by the cause.
     */
    private static Exception toPluginException(String functionName, Exception e) {
        return e instanceof PluginException ? e : new PluginException("error in " + functionName + ": " + e, e);
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the checked
     * throwable is thrown as it is.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
