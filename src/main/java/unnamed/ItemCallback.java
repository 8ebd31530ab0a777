/*
 * Callback handed one segment along with its integer position.
 */
package unnamed;

public interface ItemCallback {
  void onItem(Segment item, int position);
}
