/*
 * Converts bytes to lowercase hexadecimal text and back, writing results to an OutputStream.
 * encode emits two digits per byte from hexDigits; decode maps characters through decodeTable,
 * which the constructor builds to accept both letter cases.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class HexCodec implements ByteEncoder {
    public final byte[] hexDigits = new byte[]{
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };
    public final byte[] decodeTable = new byte[128];

    public HexCodec() {
        initDecodeTable();
    }

    @Override
    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        for (int i = off; i < off + length; i++) {
            // Example: byte 0xA7 gives v = 167, writing 'a' then '7'; the return counts characters
            // written.
            int v = data[i] & 0xff;
            out.write(hexDigits[v >>> 4]);
            out.write(hexDigits[v & 0xf]);
        }
        return length * 2;
    }

    @Override
    public int decode(String data, OutputStream out) throws IOException {
        int start = data.length();
        while (start > 0 && isWhite(data.charAt(start - 1))) start--;   // Ignore trailing whitespace
        int outLen = 0;
        int i = 0;
        while (i < start) {
            while (i < start && isWhite(data.charAt(i))) i++;   // Ignore leading whitespace
            // Whitespace may sit anywhere between digits. Example: " 1f\n" yields one byte, 0x1F.
            byte b1 = decodeTable[data.charAt(i++)];
            while (i < start && isWhite(data.charAt(i))) i++;   // Ignore whitespace between the two digits
            byte b2 = decodeTable[data.charAt(i++)];
            // Non-hex characters map to -1, so OR-ing both values is negative if either digit is
            // invalid.
            if ((b1 | b2) < 0) throw new IOException("invalid characters encountered in Hex string");
            out.write((b1 << 4) | b2);
            outLen++;
        }
        return outLen;
    }

    public void initDecodeTable() {
        // Every entry starts at -1; uppercase letters then copy the lowercase value, so 'B'
        // decodes to 11.
        Arrays.fill(decodeTable, (byte) -1);
        for (int i = 0; i < hexDigits.length; i++)
            decodeTable[hexDigits[i]] = (byte) i;
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    public static boolean isWhite(char c) {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }
}
