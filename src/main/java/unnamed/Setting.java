package unnamed;

/**
 * One identification setting: its parameter key and current value.
 */
public interface Setting {
    String getKey();

    String getValue();
}
