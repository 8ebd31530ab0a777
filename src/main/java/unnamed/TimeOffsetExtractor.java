/*
 * Sits in front of another sink, passing track creation and endTracks straight through. It wraps
 * the seek map so that each seek point's position moves by a fixed offset, while times,
 * seekability and duration stay unchanged.
 */
package unnamed;

public final class TimeOffsetExtractor implements ExtractorSink {
    public final long offset;
    public final ExtractorSink delegate;

    public TimeOffsetExtractor(long offset, ExtractorSink delegate) {
        this.offset = offset;
        this.delegate = delegate;
    }

    @Override
    public TrackOutput2 track(int id, int type) {
        return this.delegate.track(id, type);
    }

    @Override
    public void endTracks() {
        this.delegate.endTracks();
    }

    @Override
    public void wrapSeekMap(SeekMapping seekMap) {
        // Shifts the second value of every seek point by the offset.
        this.delegate.wrapSeekMap(new SeekMapping() {
            @Override
            public boolean isSeekable() {
                return seekMap.isSeekable();
            }

            @Override
            public SeekMapping.SeekPoints getSeekPoints(long timeUs) {
                SeekMapping.SeekPoints seekPoints = seekMap.getSeekPoints(timeUs);
                // With offset 1000, points at positions 0 and 4096 come back as 1000 and 5096.
                // Both points are rebuilt even when they are the same point.
                return new SeekMapping.SeekPoints(new SeekPosition(seekPoints.first.timeUs, seekPoints.first.position + TimeOffsetExtractor.this.offset), new SeekPosition(seekPoints.second.timeUs, seekPoints.second.position + TimeOffsetExtractor.this.offset));
            }

            @Override
            public long getDurationUs() {
                return seekMap.getDurationUs();
            }
        });
    }
}
