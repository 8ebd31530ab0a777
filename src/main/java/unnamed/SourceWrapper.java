/*
 * A base class for event streams that wrap another stream, rejecting a null source at construction
 * with the message "source is null".
 */
package unnamed;

public abstract class SourceWrapper extends EventStream {
    public final EventStream source;

    public SourceWrapper(EventStream source) {
        this.source = (EventStream) (ObjectChecks.requireNonNull(source, "source is null"));
    }

}
