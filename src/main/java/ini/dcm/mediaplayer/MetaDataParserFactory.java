/*
 * Builds a MediaParser for the given URL and configuration, logging the arguments before and the
 * parser after, and turns any construction exception into a null return.
 */
package ini.dcm.mediaplayer;

import android.content.Context;

import ini.dcm.mediaplayer.metadata.MediaParser;

import java.util.Locale;

public class MetaDataParserFactory {

    public static MetaDataParser create(Context context, String url, PlayerConfiguration playerConfiguration) {
        MediaLog.logExit(String.format(Locale.US, "context: %s, path: %s, configuration: %s",
                context, url, playerConfiguration));

        try {
            MetaDataParser parser = new MediaParser(context, url, playerConfiguration);
            MediaLog.logEnter(String.format(Locale.US, "%s", parser));
            return parser;
        }
        catch (Exception e) {
            // The exception is not logged or rethrown, so callers must null-check the result.
            MediaLog.logEnter(String.format(Locale.US, "null"));
            return null;
        }
    }
}
