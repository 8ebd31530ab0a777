/*
 * Contract with five operations: init takes an ExtractorSink, read takes a DataReader and a
 * SeekPosition and returns an int, seek takes a position and a time, sniff tests a DataReader, and
 * release ends use.
 */
package unnamed;

import com.google.android.exoplayer2.ParserException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

public interface Extractor {

  public void init(final ExtractorSink output);

  public int read(DataReader input, final SeekPosition seekPosition, final com.google.android.exoplayer2.t t) throws IOException;

  public void seek(final long position, final long timeUs);

  public boolean sniff(final DataReader input) throws ParserException, EOFException, InterruptedIOException;

  public void release();
}
