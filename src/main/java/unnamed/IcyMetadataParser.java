/*
 * Parses a metadata buffer of key='value'; pairs into one IcyMetadata entry that holds the raw
 * bytes plus any StreamTitle and StreamUrl values found. The text is decoded as UTF-8 first, then
 * as ISO-8859-1. If both fail, the entry carries only the raw bytes.
 */
package unnamed;

import com.google.common.base.Ascii;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataParser extends MetadataDecoder {
  /**
   * The lazy key runs up to =' and the value up to the first '; so
   * "StreamTitle='A';StreamUrl='B';" yields two matches. DOTALL lets values span line breaks.
   */
  public static final Pattern titlePattern = Pattern.compile("(.+?)='(.*?)';", Pattern.DOTALL);

  public final CharsetDecoder utf8Decoder = Charsets.UTF_8.newDecoder();
  public final CharsetDecoder latin1Decoder = Charsets.ISO_8859_1.newDecoder();

  @Override
  public Metadata parse(DecoderInput info, ByteBuffer buffer) {
    String infoString = decodeText(buffer);
    // decodeText rewinds the buffer, so this copy reads every byte from position zero up to the
    // limit.
    byte[] rawMetadata = new byte[buffer.limit()];
    buffer.get(rawMetadata);

    String title = null;
    String url = null;
    if (infoString == null) {
      return
          new Metadata(new Metadata.Entry[] {
            new IcyMetadata(rawMetadata, /* title= */ null, /* url= */ null)});
    }
    Matcher matcher = titlePattern.matcher(infoString);

    int matchStartIndex = 0;
    while (matcher.find(matchStartIndex)) {
      String key = matcher.group(1);
      String value = matcher.group(2);
      if (key != null) {
        // Keys match case-insensitively, and a repeated key keeps its last value.
        switch (Ascii.toLowerCase(key)) {
          case "streamtitle":
            title = value;
            break;
          case "streamurl":
            url = value;
            break;
          default:
            break;
        }
      }
      matchStartIndex = matcher.end();
    }

    return
        new Metadata(new Metadata.Entry[] {new IcyMetadata(rawMetadata, title, url)});
  }

  /** Decodes the buffer as UTF-8, falling back to ISO-8859-1; returns null if both fail. */
  public final String decodeText(ByteBuffer buffer) {
    try {
      return utf8Decoder.decode(buffer).toString();
    } catch (CharacterCodingException e) {
      // Intentional no-op.
    } finally {
      // Resetting the decoder and rewinding the buffer lets the fallback decode, and the raw copy
      // in parse, start again from the first byte.
      utf8Decoder.reset();
      buffer.rewind();
    }
    try {
      return latin1Decoder.decode(buffer).toString();
    } catch (CharacterCodingException e) {
      // Intentional no-op.
    } finally {
      latin1Decoder.reset();
      buffer.rewind();
    }
    return null;
  }
}
