package unnamed;

/**
 * An immutable representation of a seek point in the source.
 */
public final class SeekPoint {

	/**
	 * A seek point at time zero and position zero.
	 */
	public static final SeekPoint START = new SeekPoint(0L, 0L);

	/**
	 * The time of the seek point, in microseconds.
	 */
	public final long timeUs;
	/**
	 * The position of the seek point.
	 */
	public final long position;

	/**
	 * @param timeUs    The time of the seek point, in microseconds.
	 * @param position The position of the seek point.
	 */
	public SeekPoint(long timeUs, long position) {
		this.timeUs = timeUs;
		this.position = position;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Requires the exact class, so only another SeekPoint can be equal.
		if (other == null || SeekPoint.class != other.getClass()) {
			return false;
		}
		final SeekPoint seekPoint = (SeekPoint) other;
		return timeUs == seekPoint.timeUs && position == seekPoint.position;
	}

	@Override
	public int hashCode() {
		// Uses only the low 32 bits of each field, e.g. timeUs 1 and position 2 give 33.
		return (((int) timeUs) * 31) + (int) position;
	}

	@Override
	public String toString() {
		return "[timeUs=" + timeUs + ", position=" + position + "]";
	}

}
