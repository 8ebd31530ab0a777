/*
 * Reads a whole input stream into memory and decodes it as one UTF-8 string.
 */
package ini.dcm.mediaplayer.plugin;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a loaded plugin script or init message as UTF-8 text. */
class ScriptParser implements ParsingLoadable.Parser<String> {

    @Override
    public String parse(Uri uri, InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding once at the end keeps a multibyte character intact when it spans two chunks;
        // malformed bytes become replacement characters.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
