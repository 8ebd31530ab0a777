package ini.dcm.mediaplayer.ibis.js;

/**
 * Host calls for an alert, a QoE response and a key response. The alert timeout is passed as a
 * string.
 */
public interface PluginMethodInvocation {
    void invokeRequestShowAlertMethod(String title, String message, String timeout);
    void invokeProvideQOEResponseMethod(String qoeResponse);
    void invokeSetKeyResponseMethod(int responseCode, String keyResponse);
}
