package unnamed;

import java.util.EventListener;

public interface StateListener2 extends EventListener {
    void onEnabledChanged(boolean enabled);

    void onVisibilityChanged(boolean visible);
}
