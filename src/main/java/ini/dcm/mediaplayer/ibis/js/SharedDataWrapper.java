/*
 * Exposes a plugin's shared data to JavaScript as a global object named SharedData, with contains,
 * get, remove and set calls that go straight to it. register binds a new wrapper to a fresh V8
 * object, installs it on the global object, and closes the local handle afterwards. Values pass
 * through as strings, with no conversion.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.caoccao.javet.annotations.V8Function;
import com.caoccao.javet.exceptions.JavetException;
import com.caoccao.javet.interop.V8Runtime;
import com.caoccao.javet.values.reference.V8ValueObject;

import ini.dcm.mediaplayer.plugin.NativePlugin;

class SharedDataWrapper {
    NativePlugin.SharedData sharedData;

    public static void register(V8Runtime rt, NativePlugin.SharedData sharedData) throws JavetException {
        SharedDataWrapper context = new SharedDataWrapper(sharedData);
        V8ValueObject obj = rt.createV8ValueObject();
        obj.bind(context);
        rt.getGlobalObject().set("SharedData", obj);
        obj.close();
    }

    public SharedDataWrapper(NativePlugin.SharedData sharedData) {
        this.sharedData = sharedData;
    }

    @V8Function(name = "contains")
    public boolean contains(String name) { return sharedData.contains(name); }

    @V8Function(name = "get")
    public String get(String name) { return sharedData.get(name); }

    @V8Function(name = "remove")
    public void remove(String name) { sharedData.remove(name); }

    @V8Function(name = "set")
    public void set(String name, String value) { sharedData.set(name, value); }
}
