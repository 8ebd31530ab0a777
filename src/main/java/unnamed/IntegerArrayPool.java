/*
 * Supplies the int-array operations an ArrayPool needs, so generic pool code can measure and
 * allocate integer arrays.
 */
package unnamed;

public final class IntegerArrayPool implements ArrayPool<int[]> {
  @Override
  public String getTag() {
    return "IntegerArrayPool";
  }

  @Override
  public int getElementSize() {
    // Integer.SIZE / Byte.SIZE = 32 / 8 = 4 bytes per element.
    return Integer.SIZE / Byte.SIZE;
  }

  @Override
  public int lengthOf(int[] array) {
    return array.length;
  }

  @Override
  public int[] newArray(int length) {
    return new int[length];
  }
}
