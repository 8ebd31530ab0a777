/*
 * Plugin error for a script function that does not exist; for example, the name "init" gives the
 * message "Function init is not defined.".
 */
package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.plugin.PluginException;

public class FunctionNotDefinedException extends PluginException {
    final String functionName;

    public FunctionNotDefinedException(String functionName, Throwable ex) {
        super("Function " + functionName + " is not defined.", ex);
        this.functionName = functionName;
    }

    public String getFunctionName() { return functionName; }
}
