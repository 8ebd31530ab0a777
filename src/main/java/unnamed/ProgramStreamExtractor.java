/*
 * Parses an MPEG program stream one packet per read call. sniff checks for a pack header. While
 * the input length is known, read first lets ProgramHeaderReader find the duration; it then
 * publishes a seek map once, services pending seeks through ProgramSeekMap, and otherwise peeks
 * four bytes to choose the next start code. Pack and system headers are skipped, PES packets go to
 * a PesReader created for each stream id when it is first seen, and other bytes are skipped one at
 * a time. PesReader reads each packet's flags and timestamps and passes them with the payload to
 * its TrackOutput; seek resets every reader.
 */
package unnamed;

import android.util.SparseArray;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.EOFException;
import java.io.InterruptedIOException;

/**
 * Extracts data from a program stream.
 */
public final class ProgramStreamExtractor implements Extractor {

    /**
     * Factory for program stream extractors.
     */
    public static final ExtractorsFactory FACTORY = () -> new Extractor[] {
            new ProgramStreamExtractor()
    };
    private static final int RESULT_CONTINUE = 0;
    private static final int RESULT_END_OF_INPUT = -1;
    /**
     * Marks a missing time; the value is Long.MIN_VALUE + 1.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final long LENGTH_UNSET = -1L;
    /**
     * Start codes are compared with the full 32-bit value of four bytes, so these three include
     * the 0x000001 prefix: 0x000001B9, 0x000001BA and 0x000001BB.
     */
    private static final int MPEG_PROGRAM_END_CODE = 441;
    private static final int PACK_START_CODE = 442;
    private static final int SYSTEM_HEADER_START_CODE = 443;
    private static final int PES_START_CODE_PREFIX = 1;
    /**
     * Until both audio and video are found, track discovery ends once the position passes 1048576
     * bytes. With both found, it ends 8192 bytes after the position where the latest new stream
     * appeared.
     */
    private static final int MAX_SEARCH_LENGTH = 1048576;
    /**
     * (code & 0xF0) == 0xE0 matches stream ids 0xE0 to 0xEF.
     */
    private static final int VIDEO_TRACK_MASK = 240;
    private static final int SEARCH_TIMESTAMP_LENGTH = 8192;
    public final TimestampAdjuster timestampAdjuster;
    /**
     * A single 4096-byte buffer is reused for start codes, length fields and whole PES packets.
     */
    public final ParsableByteArray scratch;
    /**
     * Keyed by the low byte of the start code; entries are added only while tracksEnded is false.
     */
    public final SparseArray<PesReader> pesReaders;
    public final ProgramHeaderReader headerReader;
    public ExtractorOutput output;
    /**
     * Makes sure maybeOutputSeekMap publishes at most one seek map.
     */
    public boolean seekMapSent;
    public boolean tracksEnded;
    public boolean foundAudio;
    public boolean foundVideo;
    /**
     * Updated for every newly found audio or video stream and used as the base of the 8192-byte
     * window.
     */
    public long firstPosition;

    /**
     * Stays null when the duration is unknown, so seek and read then skip all seek handling.
     */
    public ProgramSeekMap seekMap;

    /**
     * Constructor.
     */
    public ProgramStreamExtractor() {
        this(new TimestampAdjuster(0L));
    }

    /**
     * Constructor.
     *
     * @param timestampAdjuster timestamp adjuster.
     */
    public ProgramStreamExtractor(TimestampAdjuster timestampAdjuster) {
        this.timestampAdjuster = timestampAdjuster;
        scratch = new ParsableByteArray(4096);
        pesReaders = new SparseArray<>();
        headerReader = new ProgramHeaderReader();
    }

    @Override
    public boolean sniff(DataReader input) throws EOFException, InterruptedIOException {
        // Reads the four-byte pack start code plus ten header bytes, whose fixed marker bits are
        // checked below.
        byte[] buffer = new byte[14];
        input.readFully(buffer, 0, 14);
        if (PACK_START_CODE != (((buffer[0] & 0xff) << 24) | ((buffer[1] & 0xff) << 16) | ((buffer[2] & 0xff) << 8) | ((buffer[3] & 0xff)))) {
            return false;
        } else if ((buffer[4] & 0xC4) != 0x44 || (buffer[6] & 0x04) != 0x04 || (buffer[8] & 0x04) != 0x04 || (buffer[9] & 0x01) != 0x01 || (buffer[12] & 0x03) != 0x03) {
            return false;
        }

        // The low three bits of byte 13 count the stuffing bytes; after them, the next start code
        // must begin with the 0x000001 prefix.
        input.advancePeekPosition(buffer[13] & 0x07);
        input.readFully(buffer, 0, 3);
        return 0x01 == ((buffer[0] & 0xFF) << 16 | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff));
    }

    @Override
    public void release() {
        // do nothing.
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public void seek(long position, long timeUs) {
        // The adjuster is reset to timeUs when its first check returns TIME_UNSET, or when
        // lastAdjustedTimestampUs is set, nonzero and not timeUs. For example, 5000000 with timeUs
        // 0 forces a reset.
        boolean resetTimestampAdjuster = timestampAdjuster.c() == TIME_UNSET;
        if (!resetTimestampAdjuster) {
            long lastAdjustedTimestampUs = timestampAdjuster.a();
            resetTimestampAdjuster = lastAdjustedTimestampUs != TIME_UNSET && lastAdjustedTimestampUs != 0 && lastAdjustedTimestampUs != timeUs;
        }

        if (resetTimestampAdjuster) {
            timestampAdjuster.d(timeUs);
        }

        if (seekMap != null) {
            seekMap.setSeekTargetUs(timeUs);
        }

        // Each reader clears its DTS flag and calls release on its payload reader, so timestamps
        // are read afresh after the jump.
        for (int i = 0; i < pesReaders.size(); i++) {
            pesReaders.valueAt(i).seek();
        }
    }

    @Override
    public int read(DataReader input, PositionHolder seekPosition, com.google.android.exoplayer2.t oldFormat) throws ParserException, EOFException, InterruptedIOException {
        com.google.android.exoplayer2.util.b.b(output);

        long inputLength = input.getLength();
        // While the length is known and the duration search is unfinished, every call goes to the
        // header reader with seekPosition; normal parsing waits until it finishes.
        if (inputLength != LENGTH_UNSET && !headerReader.isDurationReadFinished()) {
            return headerReader.readDuration(input, seekPosition);
        }

        // Runs on every pass but publishes only the first time.
        maybeOutputSeekMap(inputLength);

        if (seekMap != null && seekMap.isSeekInProgress()) {
            return seekMap.handlePendingSeek(input, seekPosition);
        }

        input.resetPeekPosition();
        // With fewer than four bytes left no start code fits, so input ends; when the length is
        // unknown, the peek below decides instead.
        long availableBytes = inputLength != LENGTH_UNSET ? inputLength - input.getPeekPosition() : LENGTH_UNSET;
        if (availableBytes != LENGTH_UNSET && availableBytes < 4) {
            return RESULT_END_OF_INPUT;
        }

        if (!input.peekFully(scratch.c(), 0, 4, /* allowEndOfInput= */ true)) {
            return RESULT_END_OF_INPUT;
        }
        scratch.f(0);

        int nextStartCode = scratch.i();
        if (nextStartCode == MPEG_PROGRAM_END_CODE) {
            return RESULT_END_OF_INPUT;
        } else if (nextStartCode == PACK_START_CODE) {
            // Pack header: skips 14 bytes plus the stuffing count in the low three bits of the
            // byte at index 9; a count of 2 skips 16.
            input.readFully(scratch.c(), 0, 10);
            scratch.f(9);
            input.skipFully((scratch.v() & 0x07) + 14);
            return RESULT_CONTINUE;
        } else if (nextStartCode == SYSTEM_HEADER_START_CODE) {
            // System header: a two-byte length plus 6 is skipped; a length of 12 skips 18.
            input.readFully(scratch.c(), 0, 2);
            scratch.f(0);
            input.skipFully(scratch.B() + 6);
            return RESULT_CONTINUE;
        } else if (((nextStartCode & 0xFFFFFF00) >> 8) != PES_START_CODE_PREFIX) {
            input.skipFully(1);
            return RESULT_CONTINUE;
        }

        // The stream id is the last byte of the start code; 0x000001C0 gives 0xC0.
        int packetId = nextStartCode & 0xff;
        PesReader pesReader = pesReaders.get(packetId);

        if (!tracksEnded) {
            if (pesReader == null) {
                TrackOutput output;

                // 0xBD is private stream 1, ids 0xC0 to 0xDF are audio (mask 0xE0) and 0xE0 to
                // 0xEF are video; any other id gets no reader and its packets are skipped.
                if (packetId == 0xBD) {
                    output = new PrivateStreamReader();
                    foundAudio = true;
                    firstPosition = input.getPosition();
                } else if ((nextStartCode & 0xE0) == 0xC0) {
                    output = new AudioStreamReader();
                    foundAudio = true;
                    firstPosition = input.getPosition();
                } else if ((nextStartCode & VIDEO_TRACK_MASK) == 0xE0) {
                    output = new VideoStreamReader();
                    foundVideo = true;
                    firstPosition = input.getPosition();
                } else {
                    output = null;
                }

                if (output != null) {
                    // The new reader receives the extractor output and a TrackIdGenerator built
                    // from packetId and 256 before it is wrapped and stored.
                    id3Data.TrackIdGenerator idGenerator = new id3Data.TrackIdGenerator(packetId, 256);
                    output.readData(this.output, idGenerator);
                    pesReader = new PesReader(output, timestampAdjuster);
                    pesReaders.put(packetId, pesReader);
                }
            }

            // For example, firstPosition 20000 with both kinds found ends discovery past 28192.
            // After that, tracksEnded blocks new readers and endTracks is called on the extractor
            // output once.
            long maxSearchLength = foundAudio && foundVideo ? firstPosition + SEARCH_TIMESTAMP_LENGTH : MAX_SEARCH_LENGTH;
            if (input.getPosition() > maxSearchLength) {
                tracksEnded = true;
                output.endTracks();
            }
        }

        input.readFully(scratch.c(), 0, 2);
        scratch.f(0);
        // The length field plus 6 bytes for the start code and the field itself; a field of 1000
        // gives 1006.
        int packetLength = scratch.B() + 6;

        // Packets whose id has no reader are skipped whole.
        if (pesReader == null) {
            input.skipFully(packetLength);
        } else {
            // The whole packet goes into scratch and parsing starts at offset 6, past the start
            // code and length, so PesReader meets the header flags first.
            scratch.d(packetLength);
            input.consumeFully(scratch.c(), 0, packetLength);
            scratch.f(6);
            pesReader.consume(scratch);
            scratch.e(scratch.b());
        }

        return RESULT_CONTINUE;
    }

    /**
     * A known duration yields a ProgramSeekMap built from the header reader's adjuster, the
     * duration and the input length; otherwise an Unseekable map is sent.
     */
    private void maybeOutputSeekMap(long inputLength) {
        if (!seekMapSent) {
            seekMapSent = true;
            if (headerReader.getDurationUs() != TIME_UNSET) {
                seekMap = new ProgramSeekMap(headerReader.getTimestampAdjuster(), headerReader.getDurationUs(), inputLength);
                output.seekMap(seekMap.getSeekMap());
            } else {
                output.seekMap(new SeekMap.Unseekable(headerReader.getDurationUs()));
            }
        }
    }

    /**
     * Parses out the timestamps of a PESPacket.
     */
    public static final class PesReader {
        public final TrackOutput payloadReader;
        public final TimestampAdjuster timestampAdjuster;
        /**
         * Holds the 64-byte copy of the PES header that readHeader and parseTimestamps read from.
         */
        public final ParsableBitArray pesScratch;
        public boolean hasPts;
        public boolean hasDts;
        /**
         * Set once the first DTS has reached the adjuster and cleared by seek, so only one DTS per
         * seek is passed to it.
         */
        public boolean dtsRead;
        public long pts;
        public int headerLength;

        /**
         * Constructor
         */
        public PesReader(TrackOutput payloadReader, TimestampAdjuster timestampAdjuster) {
            this.payloadReader = payloadReader;
            this.timestampAdjuster = timestampAdjuster;
            pesScratch = new ParsableBitArray(new byte[64]);
        }

        /**
         * Fills hasPts, hasDts and headerLength from the three header bytes that consume copied
         * into pesScratch.
         */
        public final void readHeader() {
            pesScratch.d(8);
            hasPts = pesScratch.f();
            hasDts = pesScratch.f();
            pesScratch.d(6);
            headerLength = pesScratch.a(8);
        }

        /**
         * Consumes packet data and extracts its timestamps.
         */
        public void consume(ParsableByteArray data) throws ParserException {
            data.a(pesScratch.a, 0, 3);
            pesScratch.c(0);
            readHeader();
            // Header bytes are capped at the 64-byte buffer; with headerLength 70, 64 bytes are
            // copied and 6 go to a throwaway array, so data is left at the payload.
            int headerBytesToRead = Math.min(headerLength, pesScratch.a.length);
            data.a(pesScratch.a, 0, headerBytesToRead);
            if (headerLength > headerBytesToRead) {
                int remainingHeaderBytes = headerLength - headerBytesToRead;
                data.a(new byte[remainingHeaderBytes], 0, remainingHeaderBytes);
            }
            pesScratch.c(0);
            parseTimestamps();

            // For each packet, the PTS is passed to queueSample with 4, the rest of data to
            // onFormat, then disable is called, in that order.
            payloadReader.queueSample(pts, 4);
            payloadReader.onFormat(data);

            payloadReader.disable();
        }

        /**
         * pts stays 0 without the PTS flag. Otherwise three pieces are joined, the first shifted
         * left by 30 and the second by 15; pieces 1, 0, 5 give 1073741829 before adjustment. A DTS
         * is built the same way and goes to the adjuster before the PTS.
         */
        public final void parseTimestamps() {
            pts = 0;

            if (hasPts) {
                pesScratch.d(4);
                long firstPart = pesScratch.a(3);
                firstPart <<= 30;
                pesScratch.d(1);
                long secondPart = pesScratch.a(15) << 15;
                pesScratch.d(1);
                long thirdPart = pesScratch.a(15);
                pesScratch.d(1);
                if (!dtsRead && hasDts) {
                    pesScratch.d(4);
                    long firstDtsPart = pesScratch.a(3);
                    firstDtsPart <<= 30;
                    pesScratch.d(1);
                    long secondDtsPart = pesScratch.a(15) << 15;
                    pesScratch.d(1);
                    long thirdDtsPart = pesScratch.a(15);
                    pesScratch.d(1);
                    timestampAdjuster.b(firstDtsPart | secondDtsPart | thirdDtsPart);
                    dtsRead = true;
                }

                pts = timestampAdjuster.b(firstPart | secondPart | thirdPart);
            }
        }

        /**
         * Notifies the reader that a seek has occurred.
         */
        public void seek() {
            dtsRead = false;
            payloadReader.release();
        }
    }
}
