/*
 * Base for SCTE-35 splice command metadata entries; toString names the concrete subclass.
 */
package unnamed;

public abstract class SpliceCommand implements FlacMetadata.Entry
{
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
        return "SCTE-35 splice command: type=" + this.getClass().getSimpleName();
    }
}
