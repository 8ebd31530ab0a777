package ini.dcm.mediaplayer;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.x;

import java.io.InputStream;

class StreamParser {

    public StreamParser() {
    }

    /**
     * Factory for the x.a_2 interface; both the URI and the input stream are ignored.
     */
    public static class ParserFactory implements x.a_2 {

        public ParserFactory() {
        }

        @Override
        public StreamParser a(Uri pUri, InputStream pInputStream) {
            // Each call returns a new, stateless parser.
            return new StreamParser();
        }
    }
}
