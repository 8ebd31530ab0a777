package unnamed;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.e0;
import com.google.android.exoplayer2.util.f0;
import com.google.common.collect.ImmutableList;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;

/** Helpers for reading the FLAC stream marker and FLAC metadata blocks. */
public abstract class FlacUtil {

  /**
   * Holds the {@link FlacStreamHeader} that is built up while metadata blocks are read.
   *
   * <p>{@code streamInfo} must not be null after the first call to {@link
   * #readMetadataBlock(StreamInput, MetadataHolder)}.
   */
  public static final class MetadataHolder {
    // Decoded stream info.
    public FlacStreamHeader streamInfo;

	public MetadataHolder(FlacStreamHeader streamInfo) {
		super();
		this.streamInfo = streamInfo;
	}
  }

  /**
   * Checks if there is a FLAC stream at the current position of the specified {@code input}.
   *
   * @param input The input from which to peek.
   * @return Whether the data at the current position of the specified {@code input} is the start of
   *     a FLAC stream.
   */
  public static boolean isFlacStream(StreamInput input)
      throws EOFException, InterruptedIOException {
    // Only peeks, so the marker is left unconsumed. checkFlacMarker, by contrast, reads it and
    // throws on mismatch.
    f0 scratch = new f0(4);
    input.peekFully(scratch.c(), 0, 4);
    return scratch.x() == 0x664C6143; // fLaC
  }

  /**
   * Peeks metadata and then skips the bytes that were peeked.
   *
   * @param input The input from which to peek.
   * @param parseData Whether to decode all frames instead of skipping them.
   * @return The parsed metadata, or null.
   */
  public static StreamMetadata peekMetadata(StreamInput input, boolean parseData)
      throws EOFException, InterruptedIOException {
    // The skip length is however far the peek position moved during readMetadata, counted from a
    // reset peek position.
    input.resetPeekPosition();
    long initialPeekPosition = input.getPeekPosition();
    StreamMetadata metadata = readMetadata(input, parseData);
    input.skipFully((int) (input.getPeekPosition() - initialPeekPosition));
    return metadata;
  }

  /**
   * Reads metadata from {@code input}.
   *
   * @param input The input from which to peek.
   * @param parseData Whether to decode all frames instead of skipping them.
   * @return The parsed metadata, or null if there is none or it is empty.
   */
  public static StreamMetadata readMetadata(
      StreamInput input, boolean parseData) throws EOFException, InterruptedIOException {
    // Without parseData, the peeker skips every frame.
    StreamMetadata metadata = new MetadataPeeker().peek(input, parseData ? null : FrameDecoder.SKIP_ALL_FRAMES);
    return (metadata == null || metadata.size() == 0) ? null : metadata;
  }

  /**
   * Reads the first frame sync code.
   *
   * @param input The input to read from.
   * @return The first frame sync code.
   * @throws ParserException If the first frame does not start with the sync code.
   */
  public static int readFrameSyncCode(StreamInput input)
      throws ParserException, EOFException, InterruptedIOException {
    input.resetPeekPosition();
    f0 scratch = new f0(2);
    input.peekFully(scratch.c(), 0, 2);
    // Shifting out the two low bits leaves the 14-bit sync pattern to compare. The full 16-bit
    // value is returned.
    int syncCode = scratch.B();
    if (syncCode >> 2 != 16382) { // frame sync code
      // The peek position is reset on both paths, so this method never consumes input.
      input.resetPeekPosition();
      throw ParserException.createForMalformedContainer(
          "First frame does not start with sync code.", null);
    }
    input.resetPeekPosition();
    return syncCode;
  }

  /**
   * Reads a single FLAC metadata block from {@code input}, populating {@code metadataHolder}, and
   * returns whether it was the last metadata block.
   *
   * @param input The input to read from.
   * @param metadataHolder The {@link MetadataHolder} to populate.
   * @return Whether this block was the last metadata block.
   */
  public static boolean readMetadataBlock(StreamInput input, MetadataHolder metadataHolder)
      throws ParserException, EOFException, InterruptedIOException {
    input.resetPeekPosition();
    // Read metadata block header.
    e0 scratch = new e0(new byte[4]);
    input.peekFully(scratch.a, 0, 4);
    // Header layout: a 1-bit last-block flag, 7 bits of type, then 24 bits of body length.
    boolean lastMetadataBlock = scratch.f();
    int type = scratch.a(7);
    // The length counts the 4 header bytes too, since the header was only peeked. A body length of
    // 100 means 104 bytes are read or skipped.
    int length = 4 + scratch.a(24);
    if (type == 0) { // stream info
      // A later type 0 block replaces the stream info already held, dropping any seek points,
      // comments and pictures added to it.
      metadataHolder.streamInfo = readStreamInfo(input);
    } else {
      // Throws IllegalArgumentException, not ParserException.
      if (metadataHolder.streamInfo == null) {
        // The first metadata block must be the stream info block.
        throw new IllegalArgumentException();
      }

      if (type == 3) { // seek table
        FlacStreamHeader.SeekPoints seekTable = readSeekTable(input, length);
        metadataHolder.streamInfo = metadataHolder.streamInfo.withSeekPoints(seekTable);
      } else if (type == 4) { // vorbis comments
        List vorbisComments = readVorbisComments(input, length);
        metadataHolder.streamInfo = metadataHolder.streamInfo.withVorbisComments(vorbisComments);
      } else if (type == 6) { // picture
        f0 picture = new f0(length);
        input.readFully(picture.c(), 0, length);
        picture.g(4); // Skip the block header.
        metadataHolder.streamInfo =
            metadataHolder.streamInfo.withPictures(
                ImmutableList.of(FlacPicture.parse(picture)));
      } else {
        // Unknown block types are skipped whole, header included.
        input.skipFully(length);
      }
    }
    return lastMetadataBlock;
  }

  /**
   * Reads {@link FlacStreamHeader} data in {@code input}.
   *
   * @param input The input to read from.
   * @return The parsed data.
   */
  public static FlacStreamHeader readStreamInfo(StreamInput input) {
    // 4 header bytes plus a 34-byte stream info body; the constructor is told to start at offset
    // 4.
    byte[] scratchData = new byte[38];
    input.readFully(scratchData, 0, 38);
    return new FlacStreamHeader(scratchData, 4);
  }

  /**
   * Reads {@link FlacStreamHeader.SeekPoints} data in {@code input}.
   *
   * @param input The input to read from.
   * @param length The length of the seek table metadata block including its header, in bytes.
   * @return The parsed data.
   */
  public static FlacStreamHeader.SeekPoints readSeekTable(StreamInput input, int length) {
    f0 scratch = new f0(length);
    input.readFully(scratch.c(), 0, length);
    return parseSeekTable(scratch);
  }

  public static FlacStreamHeader.SeekPoints parseSeekTable(f0 scratch) {
    scratch.g(1); // Skip the block type byte.
    int length = scratch.y();
    long endPosition = (long) scratch.d() + length;
    // Each seek point is 18 bytes: two 8-byte values and a 2-byte sample count. A 54-byte body
    // holds 3 points. A remainder under 18 bytes is skipped after the loop.
    long numberOfSeekPoints = length / 18;
    long[] pointSampleNumbers = new long[(int) numberOfSeekPoints];
    long[] pointOffsets = new long[(int) numberOfSeekPoints];
    for (int i = 0; i < numberOfSeekPoints; i++) {
      pointSampleNumbers[i] = scratch.r();
      // The arrays are cut to the points read so far, and later points in the block are not
      // parsed.
      if (pointSampleNumbers[i] == -1L) { // placeholder point ends the table
        pointSampleNumbers = Arrays.copyOf(pointSampleNumbers, i);
        pointOffsets = Arrays.copyOf(pointOffsets, i);
        break;
      }
      pointOffsets[i] = scratch.r();
      scratch.g(2); // Skip number of samples in the target frame.
    }
    // Moves to the block end whether the loop ran to completion or stopped at a placeholder.
    scratch.g((int) (endPosition - scratch.d()));
    return new FlacStreamHeader.SeekPoints(pointSampleNumbers, pointOffsets);
  }

  public static List readVorbisComments(StreamInput input, int length)
      throws ParserException {
    f0 scratch = new f0(length);
    input.readFully(scratch.c(), 0, length);
    scratch.g(4); // Skip the block header.
    return Arrays.asList(VorbisCommentParser.readCommentHeader(scratch, false, false).comments);
  }

  /**
   * Consumes the four marker bytes, unlike isFlacStream, and throws ParserException on mismatch.
   */
  public static void checkFlacMarker(StreamInput input)
      throws ParserException {
    f0 scratch = new f0(4);
    input.readFully(scratch.c(), 0, 4);
    if (scratch.x() != 0x664C6143) { // fLaC
      throw ParserException.createForMalformedContainer("Failed to read FLAC stream marker.", null);
    }
  }

}
