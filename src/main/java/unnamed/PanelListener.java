/*
 * Callbacks to enable or show a panel, ask whether it is active, give it a series or items, and
 * refresh it.
 */
package unnamed;

import java.util.List;

public interface PanelListener {
   void setState(boolean enabled, boolean animate);

   void setVisible(boolean visible);

   boolean isActive();

   void setAdapter(BookSeries series);

   void setItems(List items);

   void refresh();
}
