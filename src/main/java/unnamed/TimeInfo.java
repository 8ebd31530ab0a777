/*
 * Abstract base holding mutable start, end, position and duration times.
 */
package unnamed;

public abstract class TimeInfo {
    public long startUs;
 
    public long endUs;
 
    public long positionUs;

    public long durationUs;
 
    public TimeInfo() {
    }
}
