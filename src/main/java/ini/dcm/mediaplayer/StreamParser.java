package ini.dcm.mediaplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.InputStream;

class StreamParser {

    public StreamParser() {
    }

    /**
     * Factory for the ParsingLoadable.Parser interface; both the URI and the input stream are ignored.
     */
    public static class ParserFactory implements ParsingLoadable.Parser<StreamParser> {

        public ParserFactory() {
        }

        @Override
        public StreamParser parse(Uri pUri, InputStream pInputStream) {
            // Each call returns a new, stateless parser.
            return new StreamParser();
        }
    }
}
