/*
 * Parses the fixed fields of a 64-bit ELF file header through the given reader. It hands out
 * readers for program headers, section headers and sections, each bound to this header. The
 * constructor reads every field at once into the inherited fields, using one scratch buffer whose
 * byte order follows the file's declared endianness.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ElfHeader64 extends EndianSpec
{
    public final ByteReader reader;
    
    public ElfHeader64(final boolean bigEndian, final ByteReader reader) throws IOException {
        this.bigEndian = bigEndian;
        this.reader = reader;
        // Eight bytes fit the widest field read, a 64-bit offset. The buffer's order is set before
        // any read so that multi-byte values decode in the file's byte order.
        final ByteBuffer allocate = ByteBuffer.allocate(8);
        allocate.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        // Header fields are read from their fixed offsets in the 64-bit layout
        this.type = reader.readShort(allocate, 16L);
        this.programHeaderOffset = reader.readLong(allocate, 32L);
        this.sectionHeaderOffset = reader.readLong(allocate, 40L);
        this.programHeaderEntrySize = reader.readShort(allocate, 54L);
        this.programHeaderCount = reader.readShort(allocate, 56L);
        this.sectionHeaderEntrySize = reader.readShort(allocate, 58L);
        this.sectionHeaderCount = reader.readShort(allocate, 60L);
        this.sectionNameIndex = reader.readShort(allocate, 62L);
    }
    
    @Override
    public IndexEntryBase readProgramHeader(final long n, final int n2) throws IOException {
        return new SegmentIndexEntry(this.reader, this, n, n2);
    }
    
    @Override
    public TimeInfo readSectionHeader(final long n) throws IOException {
        return new BoxHeaderReader(this.reader, this, n);
    }
    
    @Override
    public SectionHeader readSection(final int n) throws IOException {
        return new SectionHeader64(this.reader, this, n);
    }
}
