/*
 * A media chunk that adds clipped start and end times in microseconds, plus per-track-output flags
 * taken from a ChunkHolder. init sets both the holder and the flags. getFlag and getEncryptionInfo
 * read those fields, so init has to run before either of them.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.l;

public abstract class TrackChunk extends MediaChunkBase {
    public final long clippedStartTimeUs;
    public final long clippedEndTimeUs;
    public int[] flags;
    public ChunkHolder encryptionInfo;

    public TrackChunk(com.google.android.exoplayer2.upstream.i_2 dataSource, l dataSpec, com.google.android.exoplayer2.t trackFormat, int trackSelectionReason, Object trackSelectionData, long startTimeUs, long endTimeUs, long clippedStartTimeUs, long clippedEndTimeUs, long chunkIndex) {
        super(dataSource, dataSpec, trackFormat, trackSelectionReason, trackSelectionData, startTimeUs, endTimeUs, chunkIndex);
        this.clippedStartTimeUs = clippedStartTimeUs;
        this.clippedEndTimeUs = clippedEndTimeUs;
    }

    public final int getFlag(int trackOutputIndex) {
        // Looks up the flag at the given track output index, so an index outside the flags array
        // throws.
        return ((int[]) com.google.android.exoplayer2.util.b.b(this.flags))[trackOutputIndex];
    }

    public void init(ChunkHolder encryptionInfo) {
        this.encryptionInfo = encryptionInfo;
        // flags always comes from the same holder stored just above, so the two fields are set
        // together.
        this.flags = encryptionInfo.getFlags();
    }

    public final ChunkHolder getEncryptionInfo() {
        return (ChunkHolder) com.google.android.exoplayer2.util.b.b(this.encryptionInfo);
    }
}
