package unnamed;

/** A callback which accepts a value. */
public interface ValueCallback {
    void accept(Object value);
}
