/*
 * Calls onStart on content when it is attached; detaching does nothing.
 */
package unnamed;

public class LifecycleListener2 implements Listener2
{
    @Override
    public void onAttach(final ContentBase obj) {
        obj.onStart();
    }
    
    @Override
    public void onDetach(final ContentBase contentBase) {
    }
}
