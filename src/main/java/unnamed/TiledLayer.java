/*
 * Shows a large image as a low-resolution base tile covered by grids of decoded tiles at several
 * sample levels. setSource resets state on the main thread and hands a size request to the
 * scheduler through the executor. Once the size is measured, the executor builds the base tile and
 * one grid per level, then posts readiness to the main thread. Each viewport update then runs on
 * the executor: it picks one level from the scale and queues decode tasks in a spiral from the
 * view centre. Decoded bitmaps are uploaded as textures on the executor, and the listener is told
 * on the main thread. The map of pending tasks and the state field are shared by all of these
 * steps.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * 瓦片化页面布局
 */
public class TiledLayer {
    /**
     * Every listener callback is posted through this handler, so listeners always run on the main
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TileExecutor executor;
    public final DecodeScheduler scheduler;
    public final TileListener listener;
    /**
     * Holds the decode tasks that are queued or running, keyed by tile. An entry is removed when
     * its tile completes, fails or is cancelled, and a tile already present here is never queued
     * twice.
     */
    public final Map<Tile, Task2> tiles;
    /**
     * Holds the latest requested centre. renderCenter is the snapshot that drawTiles actually
     * uses.
     */
    public final PointF viewportCenter;
    public final PointF renderCenter;
    /**
     * A single slot for the base tile's texture id. updateLevels reads 0 as "no texture" and
     * requests the base tile again.
     */
    public final int[] baseTextureIds;
    /**
     * One grid per level, where level i samples by 2^i. Each entry stays null until a source has
     * been sized, and releaseTiles(true) sets it back to null.
     */
    public final TileGrid[] levels;
    /**
     * Ids are taken with a pre-increment, so the first task gets Long.MIN_VALUE + 1.
     */
    public long nextTileId = Long.MIN_VALUE;
    public float scale = 1.0F;
    public float renderScale = 1.0F;
    public String key;
    public boolean ready;
    public TileState state;
    /**
     * Holds the size request of the current source. resetState cancels it, and its callbacks check
     * isCancelled to drop results that belong to a superseded source.
     */
    public NamedAction pendingTask;
    public Tile baseTile;
    /**
     * updateLevels adds this many pixels to each side of the surface and shifts the view point by
     * the same amount.
     */
    public int border;
    public PageSize surfaceSize;
    public PageSize contentSize;

    public TiledLayer(TileExecutor executor, DecodeScheduler scheduler, TileListener listener, int tileDegree) {
        if (executor == null || scheduler == null || listener == null)
            throw new IllegalArgumentException();
        // tileDegree sets how many sample levels exist, so it must be at least one.
        if (tileDegree < 1)
            throw new IllegalArgumentException();

        this.executor = executor;
        this.scheduler = scheduler;
        this.listener = listener;
        tiles = new HashMap<>();
        viewportCenter = new PointF();
        renderCenter = new PointF();
        baseTextureIds = new int[1];
        levels = new TileGrid[tileDegree];
        state = TileState.CLEARED;
    }

    /**
     * 创建瓦片
     */
    public static Tile createTile(String key, PageSize imageSize, int texture) {
        // The image rect covers the whole image. The texture rect comes from clampToBounds, called
        // with the image size and a square bound of texture by texture.
        Rect imageRect = new Rect(0, 0, imageSize.width, imageSize.height);
        Rect textureRect = SampleSizeUtils.clampToBounds(imageSize.width, imageSize.height, texture, texture);
        return new Tile(key, texture, imageRect, textureRect);
    }

    public static void checkMainThread() {
        // resetState calls this check, so setSource and clear must both be called from the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("TiledLayer must be invoked from the main thread.");
    }

    public void refresh() {
        refreshCenter(false);
    }

    public void refreshCenter(boolean reset) {
        updateViewport(viewportCenter.x, viewportCenter.y, reset);
    }

    /**
     * 设置缩放比例<br>
     * 控制显示<br>
     */
    public void setScale(float scale) {
        if (scale <= 0F)
            throw new IllegalArgumentException();
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setViewportCenter(float x, float y) {
        viewportCenter.set(x, y);
    }

    public void setBorder(int border) {
        this.border = border;
    }

    public void clear() {
        // The main-thread fields are cleared at once. Texture and task release is deferred to the
        // executor.
        resetState();
        executor.execute(this::resetTiles);
    }

    /**
     * 初始化
     */
    public final void resetState() {
        checkMainThread();
        // Setting ready to false first makes drawTiles and scheduleUpdate stop at once, before the
        // release on the executor has run.
        ready = false;
        key = null;
        contentSize = null;
        if (pendingTask != null) {
            // Cancelling the request makes its applySize and notifySuccess return early. A failure
            // from it still reaches the listener, but it no longer changes the state.
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * 清除瓦片（异步）
     */
    public final void resetTiles() {
        state = TileState.CLEARED;
        releaseTiles(true);
    }

    public final void releaseTiles(boolean all) {
        // Cancels pending work and deletes textures. With all set to false, the base tile and
        // grids are kept so their tiles can be decoded again later.
        cancelTile(baseTile);
        if (all)
            baseTile = null;
        TileUtils.deleteTextures(baseTextureIds);
        for (int level = 0; level < levels.length; level++) {
            TileGrid grid = levels[level];
            if (grid != null) {
                cancelLevelTiles(grid);
                TileUtils.deleteTextures(levels[level].getTileIds());
            }
            if (all)
                levels[level] = null;
        }
    }

    public void stopTiles() {
        executor.execute(this::stopTilesNow);
    }

    /**
     * 停止瓦片（异步）
     */
    public final void stopTilesNow() {
        // Once the base texture is released, a running layer drops back to waiting for its base
        // tile. Every other state is left as it is.
        if (state == TileState.RUNNING && baseTile != null)
            state = TileState.PREPARING_BASE_TILE;
        releaseTiles(false);
    }

    public TileState getState() {
        return state;
    }

    public void setSurfaceSize(int width, int height) {
        // Both sides must be at least 1.
        if (width < 1 || height < 1)
            throw new IllegalArgumentException("width=" + width + ", " + "height=" + height);

        surfaceSize = new PageSize(width, height);
    }

    public PageSize getSurfaceSize() {
        return surfaceSize;
    }

    /**
     * 获取内容尺寸<br>
     * 初始化大小未设置时为NULL
     */
    public PageSize getContentSize() {
        return contentSize;
    }

    public void setSource(String key/*Source Identifier*/, TileSource tileLoader, TileSource imageLoader) {
        // A key is required, together with at least one of the two loaders.
        if (key == null || (tileLoader == null && imageLoader == null))
            throw new IllegalArgumentException();

        resetState();
        // pendingTask is stored before the work is posted, so a later resetState can cancel this
        // request before it runs. The local copy is what the lambda captures.
        final NamedAction task = pendingTask = createSizeCallback(key, tileLoader, imageLoader);
        executor.execute(() -> onSizeReady(task));
    }

    /**
     * 初始化回调
     */
    public final NamedAction createSizeCallback(String key, TileSource tileLoader, TileSource imageLoader) {
        return new NamedAction(key) {
            @Override
            public void measure(PageSize imageSize) {
                // Measure and fail may arrive on a scheduler thread. Each one moves its handling
                // onto the executor.
                executor.execute(() -> applySize(imageLoader, key, imageSize, tileLoader));
            }

            @Override
            public void fail(Throwable e) {
                executor.execute(() -> notifyFailure(key, e));
            }

            /**
             * 处理任务错误回调
             */
            private void notifyFailure(String key, Throwable e) {
                // A cancelled request leaves the state alone, but its error is still posted to the
                // listener.
                if (!isCancelled())
                    state = TileState.PREPARING_SIZE_FAILED;
                mainHandler.post(() -> reportError(key, e));
            }

            /**
             * 上报回调错误（主线程）
             */
            private void reportError(String key, Throwable e) {
                listener.onTileError(key, e);
            }

            /**
             * 处理尺寸测量结果
             */
            private void applySize(TileSource imageLoader, String key, PageSize imageSize, TileSource tileLoader) {
                // A newer setSource or clear has cancelled this request, so nothing is built.
                if (isCancelled())
                    return;

                // 配置基础瓦片
                if (imageLoader != null) {
                    // The base tile takes imageLoader.size as its texture size. requestBaseTile
                    // then moves the state to PREPARING_BASE_TILE.
                    baseTile = createTileOf(key, imageSize, imageLoader.size);
                    requestBaseTileOf(TiledLayer.this);
                } else state = TileState.RUNNING;

                // 配置瓦片
                if (tileLoader != null) {
                    // The grid at level i gets 2^i as its last argument, for example 1, 2 and 4
                    // when there are three levels.
                    for (int i = 0; i < getLevels(TiledLayer.this).length; i++) {
                        getLevels(TiledLayer.this)[i] = new TileGrid(key, imageSize,
                                tileLoader.size, (int) Math.pow(2, i));
                    }
                }

                // 处理初始化成功
                mainHandler.post(() -> notifySuccess(key, imageSize));
            }

            /**
             * 处理初始化大小回调【主线程】
             */
            private void notifySuccess(String key, PageSize imageSize) {
                // resetState may run between the post and this call, so cancellation is checked
                // again on the main thread.
                if (isCancelled())
                    return;

                TiledLayer.this.key = key;
                contentSize = imageSize;
                listener.onSizeComputed(key, imageSize);
                // ready is set last, after key, contentSize and the listener callback.
                ready = true;
            }
        };
    }

    /**
     * These static accessors serve the anonymous inner classes. Each setter returns the value it
     * stored.
     */
    public static TileExecutor getExecutor(TiledLayer tiledLayer) {
        return tiledLayer.executor;
    }

    public static boolean setReady(TiledLayer tiledLayer, boolean ready) {
        tiledLayer.ready = ready;
        return ready;
    }

    public static Map getTiles(TiledLayer tiledLayer) {
        return tiledLayer.tiles;
    }

    public static Handler getMainHandler(TiledLayer tiledLayer) {
        return tiledLayer.mainHandler;
    }

    public static TileListener getListener(TiledLayer tiledLayer) {
        return tiledLayer.listener;
    }

    public static TileGrid[] getLevels(TiledLayer tiledLayer) {
        return tiledLayer.levels;
    }

    public static String setKey(TiledLayer tiledLayer, String key) {
        tiledLayer.key = key;
        return key;
    }

    public static TileState setState(TiledLayer tiledLayer, TileState state) {
        tiledLayer.state = state;
        return state;
    }

    public static PageSize setContentSize(TiledLayer tiledLayer, PageSize contentSize) {
        tiledLayer.contentSize = contentSize;
        return contentSize;
    }

    public static Tile setBaseTile(TiledLayer tiledLayer, Tile tile) {
        tiledLayer.baseTile = tile;
        return tile;
    }

    public static Tile createTileOf(String key, PageSize size, int texture) {
        return createTile(key, size, texture);
    }

    public static void requestBaseTileOf(TiledLayer tiledLayer) {
        tiledLayer.requestBaseTile();
    }

    /**
     * 调度基础瓦片
     */
    public final void requestBaseTile() {
        // Tag 1 marks the base tile; its texture id goes into slot 0 of baseTextureIds.
        final TileTask task = createTileTask(1, baseTile, baseTextureIds, 0);
        // The task goes into the map before it is enqueued, so a later containsKey check in
        // updateLevels sees it and does not queue the tile again.
        tiles.put(baseTile, task);
        state = TileState.PREPARING_BASE_TILE;
        scheduler.enqueue(task);
    }

    /**
     * 准备尺寸（后台线程）
     */
    public final void onSizeReady(NamedAction task) {
        // releaseTiles(true) clears the base tile and grids of any earlier source before the new
        // size is requested.
        state = TileState.PREPARING_SIZE;
        releaseTiles(true);
        scheduler.enqueueRequest(task);
    }

    public float getViewportX() {
        return viewportCenter.x;
    }

    public float getViewportY() {
        return viewportCenter.y;
    }

    /**
     * 将{@link #viewportCenter}复制到{@link #renderCenter}
     */
    public void commitViewport() {
        // drawTiles reads only these snapshots, so the drawn frame uses one position and one scale
        // even while the viewport keeps changing.
        renderCenter.set(viewportCenter);
        renderScale = scale;
    }

    public float getRenderX() {
        return renderCenter.x;
    }

    public float getRenderY() {
        return renderCenter.y;
    }

    public float getRenderScale() {
        return renderScale;
    }

    /**
     * 通知更新配置图层，任务由{@link #executor}分发
     */
    public void scheduleUpdate(float px, float py, float scale, boolean reset) {
        // The update does nothing until notifySuccess has set both key and contentSize.
        if (key == null || contentSize == null)
            return;

        // border is copied on the calling thread, so the background run uses the value that was
        // current when the update was scheduled.
        final int border = this.border;
        executor.execute(() -> updateLevels(border, px, py, scale, reset));
    }

    public void updateViewport(float px, float py, boolean reset) {
        scheduleUpdate(px, py, scale, reset);
    }

    /**
     * 更新配置层（后台线程）
     */
    public final void updateLevels(int border, float px, float py, float scale, boolean reset) {
        // surfaceSize is read once into a local. The update is skipped until setSurfaceSize has
        // been called.
        final PageSize single = surfaceSize;
        if (single == null)
            return;

        // This re-requests the base tile when its slot is empty and no task is pending, for
        // example after stopTilesNow.
        if (baseTile != null && baseTextureIds[0] == 0 && !tiles.containsKey(baseTile))
            requestBaseTile();

        // Example: a 1080x1920 surface with a border of 100 becomes 1280x2120, and px 0 becomes
        // 100.
        final PageSize size = new PageSize(single.width + border * 2, single.height + border * 2);
        px += border;
        py += border;
        final int levelIndex = getLevel(scale);

        for (int index = levels.length - 1; index >= 0; index--) {
            TileGrid grid = levels[index];
            if (grid == null) // Level is not available
                continue;

            // Only the level chosen from the scale is filled, and only while isWithinBounds holds.
            // Every other grid has its pending tasks cancelled.
            if (levelIndex == index && grid.isWithinBounds(px, py, scale, size)) {
                updateLevel(grid, size, px, py, scale, reset);
            } else {
                cancelLevelTiles(grid);
                // A reset keeps the existing textures so they can still be drawn.
                if (!reset)
                    TileUtils.deleteTextures(grid.getTileIds());
            }
        }
    }

    /**
     * 获取指定缩放的层级
     */
    public final int getLevel(float scale) {
        int levelMax = levels.length;
        // The level is the number of halvings until the sample reaches 1, capped at the top level.
        // Scale 0.3 gives 3, so level 1. Scale 0.1 gives 10, then 5, 2, 1, so level 3 if that many
        // levels exist. Any scale of 0.5 or more and below 1 gives level 0 or 1, and a scale of 1
        // or more gives 0.
        int imageSample = (int) (1.0F / scale);

        int level = 0;
        while (imageSample > 1 && level < levelMax - 1) {
            level++;
            imageSample = imageSample >> 1;
        }

        return level;
    }

    /**
     * 添加所有图层瓦片
     */
    public final void updateLevel(TileGrid grid, PageSize size,
                                  float vx, float vy, float zoom, boolean reset) {
        // 可视范围
        final int xFrom = grid.firstColumnAt(vx, vy, zoom, size);
        // The last index is inclusive, and the To values are exclusive bounds.
        final int xLast = grid.lastColumnAt(vx, vy, zoom, size);
        final int xTo = xLast + 1;
        final int yFrom = grid.firstRowAt(vx, vy, zoom, size);
        final int yLast = grid.lastRowAt(vx, vy, zoom, size);
        final int yTo = yLast + 1;

        // -1 means no visible column or row, which is treated as an invalid request.
        if (xFrom == -1 || xLast == -1 || yFrom == -1 || yLast == -1)
            throw new IllegalArgumentException("TextureSize=(" + grid.getImageSize() + ")" +
                    "posX=" + vx + ", posY=" + vy + ", scale=" + zoom + ", surface=(" + size + ")");

        // Example: visible columns 2 to 5 give xTo 6 and a centre column of 4.
        final int xCenter = xFrom + (xTo - xFrom) / 2;
        final int yCenter = yFrom + (yTo - yFrom) / 2;

        final int total = grid.getTileCount();
        final int columns = grid.getColumnCount();
        final int rows = grid.getRowCount();

        int x = xCenter;
        int y = yCenter;
        int loops = 1;
        int turn = 0;

        // 从中心向外螺旋遍历瓦片
        for (int index = 0; index < total; ) {
            if (GeometryUtils.isInside(xFrom, yFrom, xTo, yTo, x, y)) {
                index++;
                // Tiles are stored row-major. With 4 columns, cell (1, 2) is index 9.
                final int i = x + y * columns;
                Tile tile = grid.getTile(i);

                // 重新加载
                if (grid.getTileId(i) == 0 && !tiles.containsKey(tile)) {
                    final TileTask task = createTileTask(2, grid.getTile(i), grid.getTileIds(), i);
                    tiles.put(tile, task);
                    scheduler.enqueue(task);
                }
            } else if (GeometryUtils.isInside(0, 0, columns, rows, x, y)) {
                index++;
                final int i = x + y * columns;
                final boolean cancelled = cancelTile(grid.getTile(i));

                // 删除瓦片
                if (!reset && (grid.getTileId(i) != 0 || cancelled))
                    TileUtils.deleteTexture(grid.getTileIds(), i);
            }

            loops--;
            // Run lengths follow 1, 1, 2, 2, 3, 3 and so on. From the centre the walk goes left,
            // up, right twice, down twice, then left three times, giving a square spiral that
            // meets each cell once.
            if (loops <= 0) {
                loops = turn / 2 + 1;
                turn++;
            }

            // turn is never negative, so only cases 0 to 3 can occur.
            final int direction = turn % 4;
            switch (direction) {
                case 0:
                    y++;
                    break;
                case 1:
                    x--;
                    break;
                case 2:
                    y--;
                    break;
                case 3:
                    x++;
                    break;
                default:
                    throw new RuntimeException();
            }
        }
    }

    public final TileTask createTileTask(int tag, Tile tile, int[] textureIds, int index) {
        // The base tile uses tag 1 and grid tiles use tag 2. index is the slot in textureIds that
        // the decoded texture fills.
        final long id = ++nextTileId;
        return new TileTask(tag, id, tile) {
            @Override
            public void decode(Bitmap bitmap, TileTask.TileTaskCallback callback) {
                // The decoded bitmap is handed to the executor for upload.
                executor.execute(() -> complete(callback, textureIds, index, bitmap, tile));
            }

            @Override
            public void fail(Throwable e) {
                executor.execute(() -> failTile(tile, e));
            }

            /**
             * 处理任务错误回调
             */
            private void failTile(Tile tile, Throwable e) {
                // A cancelled task is already gone from the map, so only a live failure removes
                // its entry. A failed base tile sets PREPARING_BASE_TILE_FAILED.
                if (!isCancelled()) {
                    getTiles(TiledLayer.this).remove(tile);
                    if (tile.isBase)
                        state = TileState.PREPARING_BASE_TILE_FAILED;
                }
                mainHandler.post(() -> reportError(tile, e));
            }

            /**
             * 上报回调错误（主线程）
             */
            private void reportError(Tile tile, Throwable e) {
                getListener(TiledLayer.this).onTileError(tile.key, e);
            }

            /**
             * 处理任务回调
             */
            private void complete(TileTask.TileTaskCallback callback, int[] textureIds, int index, Bitmap bitmap, Tile tile) {
                // A cancelled task still releases the callback but skips the upload.
                if (isCancelled()) {
                    callback.release();
                    return;
                }

                // The texture goes into the slot for this tile before the map entry is removed, so
                // updateLevel then sees a non-zero id and does not queue the tile again.
                TileUtils.uploadTexture(textureIds, index, bitmap);
                callback.release();
                getTiles(TiledLayer.this).remove(tile);
                // The base tile's texture arriving is what moves the layer to RUNNING.
                if (tile.isBase)
                    state = TileState.RUNNING;
                mainHandler.post(() -> notifyReady(tile));
            }

            /**
             * 上报任务回调（主线程）
             */
            private void notifyReady(Tile tile) {
                getListener(TiledLayer.this).onTileReady(tile.key, tile.rect, tile.isBase);
            }
        };
    }

    /**
     * 取消全部瓦片
     */
    public final void cancelLevelTiles(TileGrid grid) {
        for (int i = 0, length = grid.getTileCount(); i < length; i++) {
            final Tile tile = grid.getTile(i);
            cancelTile(tile);
        }
    }

    /**
     * Returns true only when a pending task was found and cancelled. A null tile or a tile with no
     * task returns false, and updateLevel uses this result to decide whether to delete a texture.
     */
    public final boolean cancelTile(Tile tile) {
        if (tile == null)
            return false;

        final Task2 task = tiles.get(tile);
        if (task == null)
            return false;
        // 取消任务
        task.cancel();
        tiles.remove(tile);

        return true;
    }

    /**
     * 绘制瓦片
     */
    public boolean drawTiles(Canvas2 canvas) {
        // Nothing is drawn until notifySuccess has marked the layer ready.
        if (!isReady())
            return false;

        final float pX = renderCenter.x;
        final float pY = renderCenter.y;
        final float scale = renderScale;
        final Tile base = baseTile;
        boolean drawn = false;

        if (base != null) {
            // The base tile is drawn first, and the grids follow from the coarsest level to the
            // finest.
            final int size = base.size;
            drawn = canvas.drawTile(baseTextureIds[0], size, size,
                    base.textureRect, base.displayRect, pX, pY, scale);
        }

        for (int levelIndex = levels.length - 1; levelIndex >= 0; levelIndex--) {
            TileGrid grid = levels[levelIndex];
            if (grid == null)
                continue;

            for (int tileIndex = 0, tileCount = grid.getTileCount();
                 tileIndex < tileCount; tileIndex++) {
                Tile tile = grid.getTile(tileIndex);
                final int size = tile.size;
                // Every tile of every grid is passed to the canvas, including tiles whose id is
                // still 0. The result is true if any single draw reports true.
                drawn |= canvas.drawTile(grid.getTileId(tileIndex), size, size,
                        tile.textureRect, tile.displayRect, pX, pY, scale);
            }
        }

        return drawn;
    }

    /**
     * The lifecycle runs from CLEARED through size measurement and base tile preparation to
     * RUNNING. Each preparing step also has a failed state.
     */
    public static enum TileState {
        CLEARED,
        PREPARING_SIZE,
        PREPARING_SIZE_FAILED,
        PREPARING_BASE_TILE,
        PREPARING_BASE_TILE_FAILED,
        RUNNING;

        private TileState() {
        }

        public static TileState[] getAll() {
            // Returns a new array in declaration order.
            return new TileState[]{CLEARED, PREPARING_SIZE, PREPARING_SIZE_FAILED,
                    PREPARING_BASE_TILE, PREPARING_BASE_TILE_FAILED, RUNNING};
        }
    }

    /**
     * The layer calls each of these methods through mainHandler, so they always run on the main
     * thread.
     */
    public interface TileListener {
        /**
         * 初始化大小计算完成
         */
        void onSizeComputed(String key, PageSize imageSize);

        /**
         * 瓦片准备完成
         */
        /**
         * @param tileRect 瓦片在图片中的可视区域
         */
        void onTileReady(String key, Rect tileRect, boolean baseTile);

        void onTileError(String key, Throwable e);
    }
}
