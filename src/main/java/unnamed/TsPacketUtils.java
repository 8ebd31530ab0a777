/*
 * Static helpers for MPEG transport streams of 188-byte packets: finding the 71 (0x47) sync byte,
 * confirming alignment from neighbouring sync bytes, and reading a program clock reference from a
 * packet's adaptation field. readPcrAt rejects a packet at the first failed header check and
 * returns the sentinel -9223372036854775807L; otherwise parsePcr decodes the six PCR bytes.
 */
package unnamed;

public abstract class TsPacketUtils {
    public static int findSyncByte(byte[] data, int startIndex, int endIndex) {
        int index = startIndex;
        // Returns endIndex when no byte equal to 71 lies in [startIndex, endIndex).
        while (index < endIndex && data[index] != 71) {
            index++;
        }
        return index;
    }

    public static long readPcrAt(com.google.android.exoplayer2.util.f0 packetData, int startOffset, int programId) {
        packetData.f(startOffset);
        if (packetData.a() < 5) {
            return -9223372036854775807L;
        }

        int headerInfo = packetData.i();

        // Masks read the TS header bits after the sync byte: 0x800000 is the transport error
        // indicator, so a flagged packet yields no PCR.
        if ((headerInfo & 0x800000) != 0) {
            return -9223372036854775807L;
        }

        // Bits 8 to 20 hold the 13-bit PID, e.g. headerInfo 0x010020 gives PID 0x0100 = 256 with
        // adaptation bit 0x20 set.
        int packetPid = (headerInfo & 0x1FFF00) >> 8;

        if (packetPid != programId) {
            return -9223372036854775807L;
        }

        boolean hasAdaptationField = (headerInfo & 0x20) != 0;

        // An adaptation field shorter than 7 bytes cannot hold the flags byte plus the 6-byte PCR.
        if (!hasAdaptationField || packetData.v() < 7 || packetData.a() < 7) {
            return -9223372036854775807L;
        }

        int flags = packetData.v();
        // 0x10 in the adaptation field flags marks a PCR as present.
        boolean hasPcr = (flags & 0x10) == 0x10;

        if (!hasPcr) {
            return -9223372036854775807L;
        }

        byte[] pcrBuffer = new byte[6];
        packetData.a(pcrBuffer, 0, pcrBuffer.length);
        return parsePcr(pcrBuffer);
    }

    /**
     * Returns the 33-bit PCR base: bytes 0 to 3 shifted left by one plus the top bit of byte 4;
     * e.g. 00 00 00 01 80 gives (1 << 1) | 1 = 3. The low bits of byte 4 and byte 5 are not used.
     */
    public static long parsePcr(byte[] pcrBuffer) {
        return (long) (pcrBuffer[0] & 255) << 25
                | (long) (pcrBuffer[1] & 255) << 17
                | (long) (pcrBuffer[2] & 255) << 9
                | (long) (pcrBuffer[3] & 255) << 1
                | (long) (pcrBuffer[4] & 255) >> 7;
    }

    /**
     * Tests the nine positions syncBytePosition + k*188 for k from -4 to 4 and returns true as
     * soon as five in a row lie inside [startOffset, endOffset) and hold 71; any miss resets the
     * run. E.g. sync bytes only at k = 0 to 4 reach five at k = 4.
     */
    public static boolean hasConsecutiveSyncBytes(byte[] packetData, int startOffset, int endOffset, int syncBytePosition) {

        int validSyncCount = 0;

        for (int consecutiveCount = -4; consecutiveCount <= 4; ++consecutiveCount) {
            int absolutePosition = syncBytePosition + consecutiveCount * 188;
            if (absolutePosition < startOffset || absolutePosition >= endOffset || packetData[absolutePosition] != 71) {
                validSyncCount = 0;
            } else {
                ++validSyncCount;
                if (validSyncCount == 5) {
                    return true;
                }
            }
        }

        return false;
    }
}
