/*
 * Gives scripts a log(message) function that writes each message at info level under the
 * Neo.JSConsole tag.
 */
package ini.dcm.mediaplayer.ibis.js;

import com.caoccao.javet.annotations.V8Function;

import ini.dcm.mediaplayer.ibis.MediaLog;

class ConsoleWrapper {
    private static final String TAG = "Neo.JSConsole";

    public ConsoleWrapper() {
    }

    @V8Function(name = "log")
    public void log(final String message) {
        MediaLog.info(TAG, message);
    }
}
