/*
 * Writes tag-length-value bytes to an OutputStream: writeTag emits the identifier, writeLength the
 * length, and the raw methods the content. writeObject encodes through a SkipFirstWriter over the
 * same stream, while writeMessage encodes through this writer unchanged. sizeOnly and
 * deferredWriter return other writer types built on the same stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class CodedWriter {
    public OutputStream out;

    public CodedWriter(OutputStream out) {
        this.out = out;
    }

    public CodedWriter sizeOnly() {
        return new SizeOnlyWriter(out);
    }

    public CodedWriter deferredWriter() {
        return new DeferredCodedWriter(out);
    }
    public void writeRawByte(int tag) throws IOException {
        out.write(tag);
    }

    public void writeRawBytes(byte[] b) throws IOException {
        out.write(b);
    }

    public void writeRawBytesRange(byte[] b, int range, int size) throws IOException {
        out.write(b, range, size);
    }

    public void writeBytesWithTag(int classTag, int tagNo, byte[] b) throws IOException {
        writeTag(classTag, tagNo);
        writeLength(b.length);
        writeRawBytes(b);
    }

    public void writeBytes(int classTag, byte[] b) throws IOException {
        writeRawByte(classTag);
        writeLength(b.length);
        writeRawBytes(b);
    }

    public void writeObject(EncodedValue obj) throws IOException {
        if (obj == null) {
            throw new IOException("null object detected");
        }
        obj.encode(new SkipFirstWriter(out));
    }

    public void writeLength(int length) throws IOException {
        // Lengths up to 127 take one byte; longer ones write 0x80 plus a byte count, then the
        // value big-endian. For 300 the loop counts 2 bytes, giving 0x82 0x01 0x2C.
        if (length > 127) {
            int size = 1;
            int val = length;

            while ((val >>>= 8) != 0) {
                size++;
            }

            writeRawByte((byte) (size | 0x80));

            for (int i = (size - 1) * 8; i >= 0; i -= 8) {
                writeRawByte((byte) (length >> i));
            }
        } else {
            writeRawByte((byte) length);
        }
    }

    public void writeMessage(Encodable encodable) throws IOException {
        if (encodable == null) {
            throw new IOException("null object detected");
        }
        encodable.toEncodedValue().encode(this);
    }

    public void writeTag(int flags, int tagNo) throws IOException {
        // Tags below 31 fit in the low bits of the first byte; larger ones put 0x1f there and
        // follow it with the tag number.
        if (tagNo < 31) {
            writeRawByte(flags | tagNo);
        } else {
            writeRawByte(flags | 0x1f);
            if (tagNo < 128) {
                writeRawByte(tagNo);
            } else {
                // Five 7-bit groups cover any non-negative int. Groups fill from the end, and all
                // but the last carry 0x80, so 200 is written as 0x81 0x48.
                byte[] stack = new byte[5];

                int pos = stack.length;

                stack[--pos] = (byte) (tagNo & 0x7F);

                do {
                    tagNo >>= 7;
                    stack[--pos] = (byte) (tagNo & 0x7F | 0x80);
                }
                while (tagNo > 127);

                writeRawBytesRange(stack, pos, stack.length - pos);
            }
        }
    }

    /**
     * Writer that drops the first byte written to it.
     */
    public class SkipFirstWriter extends CodedWriter {
        public boolean skipNext = true;

        public SkipFirstWriter(OutputStream outputStream) {
            super(outputStream);
        }

        @Override
        public void writeRawByte(int tag) throws IOException {
            // Only writeRawByte consumes the skip flag; bytes sent through writeRawBytes or
            // writeRawBytesRange are always written.
            if (skipNext) {
                skipNext = false;
                return;
            }
            super.writeRawByte(tag);
        }
    }
}
