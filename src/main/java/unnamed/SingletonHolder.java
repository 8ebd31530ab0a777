/*
 * Holds a single SingletonHolder instance, created eagerly at class initialization.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

public final class SingletonHolder {
  @NotNull public static final SingletonHolder INSTANCE = new SingletonHolder();
}
