/*
 * Exposes a plugin configuration to JavaScript as a global object named Configuration, whose
 * get(name) returns the configuration value for that name.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.caoccao.javet.annotations.V8Function;
import com.caoccao.javet.exceptions.JavetException;
import com.caoccao.javet.interop.V8Runtime;
import com.caoccao.javet.values.reference.V8ValueObject;

import ini.dcm.mediaplayer.plugin.NativePlugin;

class ConfigurationWrapper {
    private NativePlugin.Configuration conf;

    /**
     * Binds a new wrapper to a fresh V8 object and installs it as a global. The local handle is
     * closed afterwards, and the global keeps its own reference.
     */
    public static void register(V8Runtime rt, NativePlugin.Configuration conf) throws JavetException {
        ConfigurationWrapper context = new ConfigurationWrapper(conf);
        V8ValueObject obj = rt.createV8ValueObject();
        obj.bind(context);
        rt.getGlobalObject().set("Configuration", obj);
        obj.close();
    }

    public ConfigurationWrapper(NativePlugin.Configuration conf) {
        this.conf = conf;
    }

    @V8Function(name = "get")
    public String get(String name) { return conf.get(name); }
}
