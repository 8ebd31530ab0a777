/*
 * Callbacks for attaching to and detaching from a ContentBase instance.
 */
package unnamed;

public interface Listener2 {
    void onAttach(ContentBase adController);

    void onDetach(ContentBase adController);
}
