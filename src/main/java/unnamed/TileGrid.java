/*
 * Splits an image into a row-major grid of overlapping tiles and answers which columns and rows
 * fall inside a view at a given offset and scale. The constructor sizes the grid with
 * computeTileCount, then builds each Tile's bounds in image pixels, its bounds scaled down by
 * sampleSize, and inset versions of both from insetTileBounds. The column and row queries read
 * tiles of the first row or first column, so they rely on the grid being fully built.
 */
package unnamed;

import android.graphics.Rect;

public class TileGrid {
  public final PageSize imageSize;
  public final int[] tileIds;
  public final Tile[] tiles;
	public final int tileSize;
	public final int rowCount;
	public final int columnCount;
	public TileGrid(final String key, final PageSize imageSize, final int tileSize, final int sampleSize) {
	  // sampleSize must be a power of two; otherwise the constructor throws
	  // IllegalArgumentException before any field is set.
	  if (!SampleSizeUtils.isPowerOfTwo(sampleSize))
	    throw new IllegalArgumentException("sampleSize is not a power of 2");
	  this.tileSize = tileSize;
	  this.imageSize = imageSize;
	  this.columnCount = computeTileCount(imageSize.width, tileSize, sampleSize);
	  this.rowCount = computeTileCount(imageSize.height, tileSize, sampleSize);
	  this.tileIds = new int[this.columnCount * this.rowCount];
	  this.tiles = new Tile[this.columnCount * this.rowCount];
	  // span is one tile's extent in image pixels, and neighbours overlap by two sample steps, so
	  // each tile starts span - overlap after the previous one. Example: tileSize 256 and
	  // sampleSize 2 give span 512, overlap 4 and step 508.
	  int span = tileSize * sampleSize;
	  int overlap = sampleSize * 2;
	  int index = 0;
    for (int count = this.tiles.length; index < count; ) {
      // column index      row index
      int column = index % this.columnCount;
      int row = index / this.columnCount;
      int step = span - overlap;
      // left bound      top bound
      int left = column * step;
      int top = row * step;
      // right bound    bottom bound
      int right = left + span;
      int bottom = top + span;

      // The last column and last row are clamped to the image edge, so the final tile is often
      // narrower than span: with width 1000 and step 508, column 1 covers 508 to 1000 instead of
      // 508 to 1016.
      if (index % this.columnCount == this.columnCount - 1)
        right = imageSize.width;
      if (index / this.columnCount == this.rowCount - 1)
        bottom = imageSize.height;

      // full tile bounds
      Rect rect = new Rect(left, top, right, bottom);

      //scaled tile bounds
      right = Math.max(Math.round((float) rect.width() / sampleSize), 1);
      bottom = Math.max(Math.round((float) rect.height() / sampleSize), 1);
      Rect rect2 = new Rect(0, 0, right, bottom);

      // Full bounds are inset by sampleSize image pixels and scaled bounds by 1 pixel, so both
      // insets cover the same distance at their own scale.
      this.tiles[index] = new Tile(
              key,
              tileSize,
              rect,
              rect2,
              insetTileBounds(rect, index, this.columnCount, this.rowCount, sampleSize),
              insetTileBounds(rect2, index, this.columnCount, this.rowCount, 1),
              false
      );
      index += 1;
    }

  }

  /**
   * The first tile covers span pixels and each further tile adds span - overlap until the length
   * is reached. Example: length 1000, tileSize 256 and sampleSize 2 give extents 512 then 1020, so
   * the count is 2. Any length up to span, including 0, yields 1.
   */
  public static int computeTileCount(final int length, final int tileSize, final int sampleSize) {
    final int span = tileSize * sampleSize;
    final int overlap = sampleSize * 2;
    int count = 1;
    int extent = span;
    while (extent < length) {
      extent += span - overlap;
      count += 1;
    }
    return count;
  }

  /**
   * Pulls each edge in by inset except edges on the grid's outer border: the first column keeps
   * its left, the last column its right, the first row its top and the last row its bottom.
   * Example: column 1 of 2 with bounds 508 to 1000 and inset 2 becomes 510 to 1000.
   */
  public static Rect insetTileBounds(final Rect rect, final int index, final int columnCount, final int rowCount, final int inset) {
    final int left = rect.left;
    final int top = rect.top;
    int right = rect.right;
    int bottom = rect.bottom;
    int column = index % columnCount;
    int insetLeft=left;
    if (column != 0) insetLeft = left + inset;
    int insetRight=right;
    if (column != columnCount - 1) {
      insetRight = right - inset;
    }
    int insetTop=top;
    if (index / columnCount != 0) {
      insetTop = top + inset;
    }
    int insetBottom=bottom;
    if (index / columnCount != rowCount - 1) {
      insetBottom = bottom - inset;
    }
    return new Rect(insetLeft, insetTop, insetRight, insetBottom);
  }

  /**
   * Scans from the left and returns the first visible column, or -1 when none is visible;
   * lastColumnAt scans from the right, so together they bracket the visible columns.
   */
  public int firstColumnAt(final float x, final float y, final float scale, final PageSize viewSize) {
    for (int i = 0; i < getColumnCount(); i++) {
      if (isColumnVisible(i, x, y, scale, viewSize))
        return i;
    }
    return -1;
  }

  /**
   * Works like firstColumnAt but over rows, returning -1 when no row is visible.
   */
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

  public int getTileId(final int index) {
    return this.tileIds[index];
  }

  /**
   * Returns the grid's own array, so writes by callers change the stored ids.
   */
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

  /**
   * Maps the column's first-row tile to screen space as left*scale + x through right*scale + x,
   * and takes the column's height as that tile's bottom times rowCount; an index outside 0 to
   * columnCount-1 throws IllegalArgumentException.
   */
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

    Rect bounds = getTile(index).bounds;
    return GeometryUtils.intersects(viewSize, bounds.left * scale + x, y, x + bounds.right * scale, bounds.bottom * getRowCount() * scale + y);
  }

  /**
   * Uses the row's first tile for the top and bottom edges and takes the row's width as that
   * tile's right times columnCount, starting at x; an index outside 0 to rowCount-1 throws
   * IllegalArgumentException.
   */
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
    int columns = this.columnCount;
    return GeometryUtils.intersects(viewSize, x, tile.bounds.top * scale + y, tile.bounds.right * columns * scale + x, y + tile.bounds.bottom * scale);
  }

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

  /**
   * Tests the whole scaled image rather than single tiles: with x -600, scale 1 and image width
   * 500, the right edge lands at -100, so the result is false.
   */
  public boolean isWithinBounds(final float x, final float y, final float scale, final PageSize viewSize) {
    boolean withinBounds = true;
    // the scaled image has to overlap the view on both axes
    if (!(x < viewSize.width
            && 0.0F < x + this.imageSize.width * scale
            && y < viewSize.height
            && 0.0F < y + this.imageSize.height * scale)) withinBounds = false;
    return withinBounds;
  }
}
