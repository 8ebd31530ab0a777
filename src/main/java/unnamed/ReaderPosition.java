/*
 * Position contract with a reset, a float offset and span, and an item list.
 */
package unnamed;

import java.util.List;

public interface ReaderPosition {

  void reset();

  float getOffset();

  float getSpan();

  List getItems();

}
