/*
 * Contract for a component that is started and stopped, shown or hidden, enabled or disabled,
 * given handlers and fed a list of items.
 */
package unnamed;

import java.util.List;

public interface Controller {
  void setHandler(ContentInfo2 handler);
  void updateState(boolean visible, boolean enabled);
  void setEnabled(boolean enabled);
  boolean isActive();

  void addHandler(ContentInfo2 callback);

  void setItems(List items);

  void onStop();

  void onStart();

  void setVisible(boolean visible);
}
