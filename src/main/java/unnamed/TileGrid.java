package unnamed;

import android.graphics.Rect;

/**
 * Tiles are stored row-major: index = row * columnCount + column.
 */
public class TileGrid {
  public final PageSize imageSize;
  public final int[] tileIds;
  public final Tile[] tiles;
	public final int tileSize;
	public final int rowCount;
	public final int columnCount;
	/**
	 * Requires tileSize > 2 so the step between tiles stays positive.
	 */
	public TileGrid(final String key, final PageSize imageSize, final int tileSize, final int sampleSize) {
	  if (!SampleSizeUtils.isPowerOfTwo(sampleSize))
	    throw new IllegalArgumentException("sampleSize is not a power of 2");
	  this.tileSize = tileSize;
	  this.imageSize = imageSize;
	  this.columnCount = computeTileCount(imageSize.width, tileSize, sampleSize);
	  this.rowCount = computeTileCount(imageSize.height, tileSize, sampleSize);
	  this.tileIds = new int[this.columnCount * this.rowCount];
	  this.tiles = new Tile[this.columnCount * this.rowCount];
	  // Each tile spans tileSize * sampleSize source pixels, and neighbours overlap by 2 *
	  // sampleSize.
	  int i = tileSize * sampleSize;
	  int j = sampleSize * 2;
	  int i2 = 0;
    for (int k = this.tiles.length; i2 < k; ) {
      // column index      row index
      int l = i2 % this.columnCount;
      int l1 = i2 / this.columnCount;
      // Step between tile origins, e.g. 512 - 4 = 508 for tileSize 256, sampleSize 2.
      int i3 = i - j;
      // left bound      top bound
      int i4 = l * i3;
      int i5 = l1 * i3;
      // right bound    bottom bound
      int i6 = i4 + i;
      int i7 = i5 + i;

      // Clamping only shrinks the edge tile, because computeTileCount ensures left + span >= image
      // size. Width 1000 gives column 1 at 508..1020, cut to 508..1000.
      if (i2 % this.columnCount == this.columnCount - 1)
        i6 = imageSize.width;
      if (i2 / this.columnCount == this.rowCount - 1)
        i7 = imageSize.height;

      // full tile bounds
      Rect rect = new Rect(i4, i5, i6, i7);

      //scaled tile bounds
      i6 = Math.max(Math.round((float) rect.width() / sampleSize), 1);
      i7 = Math.max(Math.round((float) rect.height() / sampleSize), 1);
      // Rounded and kept at least 1 pixel, so thin edge tiles stay non-empty; 492 wide at
      // sampleSize 2 gives 246.
      Rect rect2 = new Rect(0, 0, i6, i7);

      // Inner edges shrink by sampleSize in source pixels and by 1 in scaled pixels.
      this.tiles[i2] = new Tile(
              key,
              tileSize,
              rect,
              rect2,
              insetTileBounds(rect, i2, this.columnCount, this.rowCount, sampleSize),
              insetTileBounds(rect2, i2, this.columnCount, this.rowCount, 1),
              false
      );
      i2 += 1;
    }

  }

  /**
   * Always returns at least 1, even for length 0. Length 1000, tileSize 256, sampleSize 2 gives
   * 512, then 1020, so 2 tiles.
   */
  public static int computeTileCount(final int length, final int tileSize, final int sampleSize) {
    final int i = tileSize * sampleSize;
    final int overlap = sampleSize * 2;
    int count = 1;
    int j = i;
    while (j < length) {
      j += i - overlap;
      count += 1;
    }
    return count;
  }

  /**
   * Only edges shared with a neighbour move inward; image borders stay put. With inset 2, column 0
   * ends at 510 and column 1 starts at 510, so the overlap splits evenly.
   */
  public static Rect insetTileBounds(final Rect rect, final int index, final int columnCount, final int rowCount, final int inset) {
    final int i = rect.left;
    final int j = rect.top;
    int k = rect.right;
    int l = rect.bottom;
    int i3 = index % columnCount;
    int i2=i;
    if (i3 != 0) i2 = i + inset;
    int i1=k;
    if (i3 != columnCount - 1) {
      i1 = k - inset;
    }
    int i4=j;
    if (index / columnCount != 0) {
      i4 = j + inset;
    }
    int i5=l;
    if (index / columnCount != rowCount - 1) {
      i5 = l - inset;
    }
    return new Rect(i2, i4, i1, i5);
  }

  /**
   * Linear scan from the left; -1 when no column meets the view.
   */
  public int firstColumnAt(final float x, final float y, final float scale, final PageSize viewSize) {
    for (int i = 0; i < getColumnCount(); i++) {
      if (isColumnVisible(i, x, y, scale, viewSize))
        return i;
    }
    return -1;
  }

  public int firstRowAt(final float x, final float y, final float scale, final PageSize viewSize) {
    for (int i = 0; i < getRowCount(); i++) {
      if (isRowVisible(i, x, y, scale, viewSize))
        return i;
    }
    return -1;
  }

  public int getColumnCount() {
    return this.columnCount;
  }

  public int getTileCount() {
    return this.tileIds.length;
  }

  /**
   * Returns the grid's own array, so writes through it change the stored ids.
   */
  public int getTileId(final int index) {
    return this.tileIds[index];
  }

  public int[] getTileIds() {
    return this.tileIds;
  }

  public int getRowCount() {
    return this.rowCount;
  }

  public PageSize getImageSize() { return this.imageSize; }

  public Tile getTile(final int index) {
    return this.tiles[index];
  }

  public boolean isColumnVisible(final int index, final float x, final float y, final float scale, final PageSize viewSize) {
    //check params
    StringBuilder message;
    if ((index < 0) || (index >= getColumnCount())) {
      message = new StringBuilder();
      message.append("columnCount=");
      message.append(getColumnCount());
      message.append(", columnIndex=");
      message.append(index);
      throw new IllegalArgumentException(message.toString());
    }

    // Columns are tested through their first-row tile, whose index equals the column index.
    Rect bounds = getTile(index).bounds;
    return GeometryUtils.intersects(viewSize, bounds.left * scale + x, y, x + bounds.right * scale, bounds.bottom * getRowCount() * scale + y);
  }

  public boolean isRowVisible(final int index, final float x, final float y, final float scale, final PageSize viewSize) {
    //check params
    StringBuilder message;
    if ((index < 0) || (index >= getRowCount())) {
      message = new StringBuilder();
      message.append("rowCount=");
      message.append(getRowCount());
      message.append(", rowIndex=");
      message.append(index);
      throw new IllegalArgumentException(message.toString());
    }

    //per row first tile
    Tile tile = getTile(index * getColumnCount());
    int i = this.columnCount;
    return GeometryUtils.intersects(viewSize, x, tile.bounds.top * scale + y, tile.bounds.right * i * scale + x, y + tile.bounds.bottom * scale);
  }

  /**
   * Scans from the right; -1 when nothing is visible.
   */
  public int lastColumnAt(final float x, final float y, final float scale, final PageSize viewSize) {
    for (int i = getColumnCount() - 1; i >= 0; i--) {
      if (isColumnVisible(i, x, y, scale, viewSize))
        return i;
    }
    return -1;
  }

  public int lastRowAt(final float x, final float y, final float scale, final PageSize viewSize) {
    for (int i = getRowCount() - 1; i >= 0; i--) {
      if (isRowVisible(i, x, y, scale, viewSize))
        return i;
    }
    return -1;
  }

  public boolean isWithinBounds(final float x, final float y, final float scale, final PageSize viewSize) {
    boolean bool = true;
    // the scaled image has to overlap the view on both axes
    if (!(x < viewSize.width
            && 0.0F < x + this.imageSize.width * scale
            && y < viewSize.height
            && 0.0F < y + this.imageSize.height * scale)) bool = false;
    return bool;
  }
}
