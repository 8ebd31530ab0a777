/*
 * A contract for creating a view from a request and for adding or removing arrays of views.
 */
package unnamed;

import android.view.View;

public interface ViewFactory {

  View createView(ViewRequest request);

  void addViews(View[] views);

  void removeViews(View[] views);
}
