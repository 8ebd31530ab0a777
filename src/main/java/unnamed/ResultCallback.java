package unnamed;

/**
 * A callback which is passed a result.
 */
public interface ResultCallback extends ParentContext {
    void onResult(Result3 result);
}
