/*
 * HolderBase that also reports a Class through getType.
 */
package unnamed;

public interface TypedHolder extends HolderBase {
  Class getType();
}
