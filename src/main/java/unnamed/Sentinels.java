/*
 * Three distinct Label instances used as marker values for internal states, each carrying its name
 * as text.
 */
package unnamed;

/**
 * Sentinel symbols for internal states.
 */
public abstract class Sentinels {
    public static final Label NULL_STATE = new Label("NULL");

    public static final Label UNINITIALIZED_STATE = new Label("UNINITIALIZED");

    public static final Label DONE_STATE = new Label("DONE");
}
