/*
 * Listener with two callbacks, one for enabled changes and one for visibility changes.
 */
package unnamed;

import java.util.EventListener;

public interface StateListener extends EventListener {

    void onEnabledChanged(boolean enabled);

    void onVisibilityChanged(boolean visible);
}
