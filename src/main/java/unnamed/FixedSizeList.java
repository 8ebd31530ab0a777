package unnamed;

import java.util.AbstractList;
import java.util.List;

/**
 * Skeletal combination of {@link Sized} and {@link List}.
 * The subclass is meant to implement:
 * - {@link #computeSize()}
 * - {@link #getItem(int)}
 *
 * @param <T> the type of list element
 */
public abstract class FixedSizeList<T> extends AbstractList<T> implements List<T>, Sized {
  public abstract int computeSize();
  public abstract T getItem(int index);

  @Override
  public final T get(int index) {
    return getItem(index);
  }

  @Override
  public final int size() {
    // The size is recomputed on every call, never cached, so it follows whatever computeSize
    // reports.
    return computeSize();
  }
}
