/*
 * Implements LifecycleHooks with onStart, onStop and onDestroy all doing nothing.
 */
package unnamed;

public class EmptyLifecycleListener implements LifecycleHooks {
    public void onDestroy() {
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
