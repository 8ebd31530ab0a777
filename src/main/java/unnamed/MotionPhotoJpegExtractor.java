/*
 * Reads a marker-segmented stream that may carry an embedded MP4 after its image. read is a state
 * machine. State 0 reads a marker, 1 a segment length, and 2 reads or skips the segment; state 4
 * seeks to the video offset and starts the MP4 extractor, 5 delegates to it through an
 * OffsetDataReader, and 6 ends. The offset comes from metadata parsed by XmpParser from a 65505
 * segment. Without it, or if the MP4 extractor rejects the data, finish emits only the image/jpeg
 * track with no seeking.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class MotionPhotoJpegExtractor implements ContainerExtractor {
    public int marker;
    public int bytesToNextMarker;
    public com.google.android.exoplayer2.extractor.mp4.f mp4Extractor;
    public MotionPhotoInfo metadata;
    public int state;
    public long mp4Offset = -1;
    public final com.google.android.exoplayer2.util.f0 scratch = new com.google.android.exoplayer2.util.f0(6);
    public OutputSink output;
    public DataReader lastInput;
    public OffsetDataReader sizeReaderInput;

    @Override
    public boolean sniff(DataReader dataReader) throws EOFException, InterruptedIOException {
        // Only peeks, so the read position is untouched. Accepts a stream that starts with 65496,
        // optionally skips one 65504 segment, and then has a 65505 segment whose six bytes after
        // the length field equal the expected values.
        if (readUnsignedShort(dataReader) != 65496) {
            return false;
        }
        int unsignedShort = readUnsignedShort(dataReader);
        this.marker = unsignedShort;
        if (unsignedShort == 65504) {
            skipSegment(dataReader);
            this.marker = readUnsignedShort(dataReader);
        }
        int i = this.marker;
        if (i != 65505) {
            return false;
        }
        dataReader.advancePeek(2);
        this.scratch.d(6);
        dataReader.peek(this.scratch.c(), 0, 6);
        return this.scratch.x() == 1165519206L && this.scratch.B() == 0;
    }

    @Override
    public void init(OutputSink output) {
        this.output = output;
    }

    @Override
    public int read(DataReader dataReader, SeekPosition seekPosition, com.google.android.exoplayer2.t format) throws IOException {
        int i = this.state;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 4) {
                        if (i == 5) {
                            // A fresh OffsetDataReader is built whenever a different reader is
                            // passed, so positions stay relative to mp4Offset for the current
                            // input.
                            if (this.sizeReaderInput == null || dataReader != this.lastInput) {
                                this.lastInput = dataReader;
                                this.sizeReaderInput = new OffsetDataReader(dataReader, this.mp4Offset);
                            }
                            int result = ((com.google.android.exoplayer2.extractor.mp4.f) com.google.android.exoplayer2.util.b.a(this.mp4Extractor)).a(this.sizeReaderInput, seekPosition, format);
                            if (result == 1) {
                                // Result 1 is a seek request relative to the embedded video, so
                                // mp4Offset is added to make it absolute; inner 1000 with offset
                                // 50000 gives 51000.
                                seekPosition.position += this.mp4Offset;
                            }
                            return result;
                        } else if (i != 6) {
                            throw new IllegalStateException();
                        } else {
                            return -1;
                        }
                    } else if (dataReader.getPosition() != this.mp4Offset) {
                        seekPosition.position = this.mp4Offset;
                        return 1;
                    } else {
                        processMp4(dataReader);
                        return 0;
                    }
                } else {
                    readApp1(dataReader);
                    return 0;
                }
            } else {
                readSegmentLength(dataReader);
                return 0;
            }
        } else {
            readMarker(dataReader);
            return 0;
        }
    }

    @Override
    public void seek(long position, long timeUs) {
        // Seeking to 0 restarts from the first marker and drops the inner extractor; other seeks
        // are forwarded only while the inner extractor is active.
        if (position == 0) {
            this.state = 0;
            this.mp4Extractor = null;
        } else if (this.state == 5) {
            ((com.google.android.exoplayer2.extractor.mp4.f) com.google.android.exoplayer2.util.b.a(this.mp4Extractor)).a(position, timeUs);
        }
    }

    private void finish() {
        outputFormat();
        ((OutputSink) com.google.android.exoplayer2.util.b.a(this.output)).endTracks();
        this.output.seekMap(new SeekIndex.Unseekable(-9223372036854775807L));
        this.state = 6;
    }

    private void readSegmentLength(DataReader dataReader) {
        this.scratch.d(2);
        dataReader.readFully(this.scratch.c(), 0, 2);
        // The length field counts its own two bytes, so a field of 18 leaves 16 bytes to read or
        // skip.
        this.bytesToNextMarker = this.scratch.B() - 2;
        this.state = 2;
    }

    private void readMarker(DataReader dataReader) {
        this.scratch.d(2);
        dataReader.readFully(this.scratch.c(), 0, 2);
        int markerValue = this.scratch.B();
        this.marker = markerValue;
        // Marker 65498 ends marker parsing: go to the video if an offset was found, otherwise
        // finish as image-only.
        if (markerValue == 65498) {
            if (this.mp4Offset != -1) {
                this.state = 4;
            } else {
                finish();
            }
        } else if ((markerValue < 65488 || markerValue > 65497) && markerValue != 65281) {
            this.state = 1;
        }
    }

    private void skipSegment(DataReader dataReader) throws EOFException, InterruptedIOException {
        this.scratch.d(2);
        dataReader.peek(this.scratch.c(), 0, 2);
        dataReader.advancePeek(this.scratch.B() - 2);
    }

    private int readUnsignedShort(DataReader dataReader) throws EOFException, InterruptedIOException {
        this.scratch.d(2);
        dataReader.peek(this.scratch.c(), 0, 2);
        return this.scratch.B();
    }

    private void readApp1(DataReader dataReader) throws IOException {
        // Only 65505 segments are read into memory, and metadata is taken from the first one whose
        // leading string matches the namespace identifier and yields a MotionPhotoInfo.
        if (this.marker == 65505) {
            com.google.android.exoplayer2.util.f0 segment = new com.google.android.exoplayer2.util.f0(this.bytesToNextMarker);
            dataReader.readFully(segment.c(), 0, this.bytesToNextMarker);
            if (this.metadata == null && "http://ns.adobe.com/xap/1.0/".equals(segment.s())) {
                String s = segment.s();
                if (s != null) {
                    this.metadata = loadMetadata(s, dataReader.getLength());
                    MotionPhotoInfo info = this.metadata;
                    if (info != null) {
                        this.mp4Offset = info.videoStartPosition;
                    }
                }
            }
        } else {
            dataReader.skip(this.bytesToNextMarker);
        }
        this.state = 0;
    }

    private void emitXmpTrack() {
        outputFormat((MetadataBundle.Entry) com.google.android.exoplayer2.util.b.a(this.metadata));
        this.state = 5;
    }

    public final void outputFormat(MetadataBundle.Entry... entries) {
        ((OutputSink) com.google.android.exoplayer2.util.b.a(this.output)).track(1024, 4).format(new com.google.android.exoplayer2.t.b().b("image/jpeg").a(new MetadataBundle(entries)).a());
    }

    public final void processMp4(DataReader dataReader) throws EOFException, InterruptedIOException {
        // If no byte remains at the offset there is no video to parse, so only the image track is
        // emitted.
        if (!dataReader.tryPeek(this.scratch.c(), 0, 1, true)) {
            finish();
            return;
        }
        dataReader.resetPeek();
        if (this.mp4Extractor == null) {
            this.mp4Extractor = new com.google.android.exoplayer2.extractor.mp4.f();
        }
        OffsetDataReader input = new OffsetDataReader(dataReader, this.mp4Offset);
        this.sizeReaderInput = input;
        // When the inner extractor accepts the data, its output goes through a TimeOffsetExtractor
        // built with mp4Offset; the image track with metadata is then emitted and state 5 takes
        // over.
        if (this.mp4Extractor.a(input)) {
            this.mp4Extractor.a(new TimeOffsetExtractor(this.mp4Offset, (OutputSink) com.google.android.exoplayer2.util.b.a(this.output)));
            emitXmpTrack();
            return;
        }
        finish();
    }

    public static MotionPhotoInfo loadMetadata(String xmp, long length) throws IOException {
        // Without a known stream length, -1, no MotionPhotoInfo is built, so null is returned and
        // the file is handled as image-only.
        if (length == -1) {
            return null;
        }
        XmpDescription description = XmpParser.parse(xmp);
        if (description == null) {
            return null;
        }
        return description.toMotionPhotoInfo(length);
    }

    @Override
    public void release() {
        com.google.android.exoplayer2.extractor.mp4.f extractor = this.mp4Extractor;
        if (extractor != null) {
            extractor.release();
        }
    }
}
