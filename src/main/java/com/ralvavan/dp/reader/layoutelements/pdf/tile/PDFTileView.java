package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.layoutelements.image.tile.TileLoader;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.os.Task;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Draws the part of a PDF page given by an {@link LEPDFDescription} (file, page index, source
 * rect), rendered by {@link PdfContainer} on the {@link TileLoader} thread.
 * <p>
 * Two layers: a base bitmap of the whole element at its fit size (the zoom 1 display, at most
 * {@link #MAX_BASE_SIDE} pixels on its longer side), and, once the element is displayed larger
 * than the base, tiles of {@link #TILE_SIZE} pixels at the current scale over the visible rect
 * (all the element with {@link #forceRenderOutside(boolean)}). The base also goes to the
 * {@link BitmapCache} under the key AbsLEPDF reads its preview from.
 * <p>
 * Sizes: the original size is the element size at scale 1 (page units); the current scale turns it
 * into pixels. Rects given to the view are in its own pixel coordinates.
 */
public class PDFTileView extends View {

    /**
     * Told, on the main thread, when the visible part is rendered (once per load) and when every
     * requested render is done.
     */
    public interface TileViewLoadListener {

        public void onTilesLoaded(PDFTileView host);

        public void onAllTilesLoaded(PDFTileView host);
    }

    /**
     * Edge tiles are narrower or shorter where the page does not fill a whole tile.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Page 595x842 at current scale 3, zoom 1: the fit scale is 3, but 2048/842 ≈ 2.43 caps it,
     * giving a 1446x2048 base.
     */
    private static final int MAX_BASE_SIDE = 2048;
    /** The display must exceed the base (or zoom 1) by this much before tiles are rendered. */
    private static final float SCALED_THRESHOLD = 1.05f;
    /** Delay grouping the visible rect and scale updates of a scroll or a pinch. */
    private static final int RENDER_DELAY = 100;

    /**
     * Main looper, so updateRendering and result handling run on the main thread whichever thread
     * schedules.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Guards the content fields and the visible and preload rects, set from callers and read while
     * rendering and drawing.
     */
    private final Object _lock = new Object();
    private final Paint _bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _drawRect = new Rect();

    private TileViewLoadListener _tilesLoadedListener;
    private AbsLEPDF<?> _leListener;
    private int _tileBackgroundColor = Color.TRANSPARENT;

    private volatile String _pdfPath;
    private volatile int _pageIndex;
    /**
     * Volatile because setters may run on any thread and RenderTask copies these values when it is
     * built.
     */
    private volatile Constants.Rect _srcRect = new Constants.Rect(0, 0, 1, 1);

    private volatile float _originalWidth;
    private volatile float _originalHeight;
    private volatile float _currentScale = 1f;
    private final Rect _visibleRect = new Rect();
    private boolean _hasVisibleRect = false;
    private Rect _preloadRect;

    private volatile boolean _loadRequested = false;
    private volatile boolean _renderOutside = false;
    private volatile boolean _onlyWhenScaled = false;
    private volatile boolean _fastRender = false;
    private volatile boolean _paused = false;

    // Content, guarded by _lock.
    private Bitmap _baseBitmap;
    private boolean _baseFailed = false;
    private RenderTask _baseTask;
    /**
     * Keyed by tileKey(col, row).
     */
    private final Map<Long, Tile> _tiles = new HashMap<Long, Tile>();
    /**
     * Scale the current tiles were rendered at; 0 until the first tiles.
     */
    private float _tilesScale = 0f;
    /**
     * Raised whenever content is dropped or renders are cancelled. onRendered discards results of
     * tasks built under an older value.
     */
    private int _generation = 0;
    /**
     * onTilesLoaded fires once per load, until unload or unbindAllRessources resets this.
     */
    private boolean _visibleNotified = false;
    /**
     * Set when a render is queued, cleared when all are done, so onAllTilesLoaded fires once per
     * batch.
     */
    private boolean _hasRendered = false;

    private static class Tile {
        int col;
        int row;
        Bitmap bitmap;
        boolean failed;
        RenderTask task;
    }

    private final Runnable _renderRunnable = new Runnable() {
        @Override
        public void run() {
            updateRendering();
        }
    };

    public PDFTileView(Context context) {
        super(context);
        // PdfBox reads its fonts and cmaps from the assets.
        if (!PDFBoxResourceLoader.isReady()) {
            // Initialised once per process; later views skip it.
            PDFBoxResourceLoader.init(context);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Settings
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Color shown where the page is not rendered yet.
     */
    public void setTileBackroundColor(int color) {
        _tileBackgroundColor = color;
        postInvalidate();
    }

    public void setOnTilesLoadedListener(TileViewLoadListener listener) {
        _tilesLoadedListener = listener;
    }

    /**
     * The element shown: its zoom scale is read, and it is told when all renders are done.
     */
    public void setListenerLEPdf(AbsLEPDF<?> lePdf) {
        _leListener = lePdf;
    }

    public void setDataSource(LEPDFDescription description) {
        String path = null;
        int pageIndex = 0;
        Constants.Rect srcRect = new Constants.Rect(0, 0, 1, 1);
        if (description != null) {
            if (description.getFileSource() != null) {
                path = description.getFileSource().getAbsoluteFilePath();
            }
            pageIndex = description.getPageIndex();
            // A missing or empty source rect means the whole page (0, 0, 1, 1).
            if (description.getSrcRect() != null && !description.getSrcRect().isEmpty()) {
                srcRect = new Constants.Rect(description.getSrcRect());
            }
        }
        // Setting the same file, page and rect again keeps what is rendered.
        boolean changed = (path == null ? _pdfPath != null : !path.equals(_pdfPath)) || pageIndex != _pageIndex
                || !sameRect(srcRect, _srcRect);
        _pdfPath = path;
        _pageIndex = pageIndex;
        _srcRect = srcRect;
        if (changed) {
            dropContent(true);
            scheduleRender(0);
        }
    }

    private static boolean sameRect(Constants.Rect a, Constants.Rect b) {
        return a.origin.x == b.origin.x && a.origin.y == b.origin.y
                && a.size.width == b.size.width && a.size.height == b.size.height;
    }

    /**
     * Size of the element at scale 1.
     */
    public void setOriginalSize(float width, float height) {
        // An element without size yet gives 0 / 0.
        width = Float.isNaN(width) || Float.isInfinite(width) ? 0 : width;
        height = Float.isNaN(height) || Float.isInfinite(height) ? 0 : height;
        if (width != _originalWidth || height != _originalHeight) {
            _originalWidth = width;
            _originalHeight = height;
            dropContent(true);
            scheduleRender(0);
        }
    }

    /**
     * Scale from the original size to the displayed pixels.
     */
    public void setCurrentScale(float scale) {
        // Zero, negative, infinite and NaN scales (NaN > 0 is false) are ignored.
        if (scale > 0 && !Float.isInfinite(scale) && scale != _currentScale) {
            _currentScale = scale;
            scheduleRender(RENDER_DELAY);
        }
    }

    /**
     * Visible part of the view (left, top, right, bottom in view pixels; empty when off screen).
     */
    public void setVisibleRect(Rect visibleRect) {
        synchronized (_lock) {
            // Copied, so later changes to the caller's Rect do not reach it.
            _visibleRect.set(visibleRect);
            _hasVisibleRect = true;
        }
        scheduleRender(RENDER_DELAY);
    }

    /**
     * Renders tiles outside the visible rect too (elements that move).
     */
    public void forceRenderOutside(boolean renderOutside) {
        _renderOutside = renderOutside;
    }

    /**
     * With true, nothing is rendered while the element is at zoom 1 (a preview is shown instead).
     */
    public void setOnlyWhenScaled(boolean onlyWhenScaled) {
        _onlyWhenScaled = onlyWhenScaled;
    }

    /**
     * While enabled (animations), no tile is rendered: the base is stretched.
     */
    public void enableFastRender(boolean enable) {
        _fastRender = enable;
        if (!enable) {
            scheduleRender(RENDER_DELAY);
        }
    }

    /**
     * Also renders the tiles of this rect (view pixels; null clears) ahead of a move.
     */
    public void preloadRect(Constants.Rect destinationZone) {
        synchronized (_lock) {
            if (destinationZone == null) {
                _preloadRect = null;
            } else {
                // Origin truncated, far edge rounded up, so partly covered pixels are included.
                _preloadRect = new Rect((int) destinationZone.origin.x, (int) destinationZone.origin.y,
                        (int) Math.ceil(destinationZone.origin.x + destinationZone.size.width),
                        (int) Math.ceil(destinationZone.origin.y + destinationZone.size.height));
            }
        }
        scheduleRender(0);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Loading
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Starts rendering (any thread).
     */
    public void forceLoad() {
        _loadRequested = true;
        scheduleRender(0);
    }

    public void pauseTileLoading() {
        _paused = true;
    }

    public void resumeTileWithoutDelay() {
        _paused = false;
        scheduleRender(0);
    }

    /**
     * Stops the renders in progress; their results are dropped.
     */
    public void cancelAllLoadings() {
        // Removed first, so an update already queued cannot request the renders again right after.
        _handler.removeCallbacks(_renderRunnable);
        synchronized (_lock) {
            // Renders already running cannot be stopped; their results arrive with an older
            // generation and are dropped.
            _generation++;
            if (_baseTask != null) {
                _baseTask.cancel();
                _baseTask = null;
            }
            Iterator<Tile> it = _tiles.values().iterator();
            while (it.hasNext()) {
                Tile tile = it.next();
                if (tile.task != null) {
                    tile.task.cancel();
                    tile.task = null;
                }
                // Rendered tiles stay drawable. Empty ones, failed ones included, are removed, so
                // the next update requests them again.
                if (tile.bitmap == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Stops the renders in progress and frees the tiles; the base stays (a page left behind is
     * loaded again without a new preload, and shows meanwhile as a neighbour).
     */
    public void unload() {
        cancelAllLoadings();
        // Generation goes up again and the tiles are freed; the base bitmap and its failure flag
        // stay.
        dropContent(false);
        synchronized (_lock) {
            _visibleNotified = false;
        }
    }

    /**
     * Stops rendering and frees the rendered bitmaps; {@link #forceLoad()} starts again.
     */
    public void unbindAllRessources() {
        _loadRequested = false;
        cancelAllLoadings();
        dropContent(true);
        synchronized (_lock) {
            _visibleNotified = false;
            _preloadRect = null;
        }
    }

    /**
     * Redraws when something is rendered (after a state restore).
     */
    public void invalidateIfNeeded() {
        synchronized (_lock) {
            if (_baseBitmap == null && _tiles.isEmpty()) {
                return;
            }
        }
        postInvalidate();
    }

    /**
     * @return the bytes of the rendered bitmaps.
     */
    public long computeMemorySize() {
        long size = 0;
        synchronized (_lock) {
            if (_baseBitmap != null) {
                size += _baseBitmap.getByteCount();
            }
            for (Tile tile : _tiles.values()) {
                if (tile.bitmap != null) {
                    size += tile.bitmap.getByteCount();
                }
            }
        }
        return size;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Rendering
    // /////////////////////////////////////////////////////////////////////////

    private void scheduleRender(int delay) {
        _handler.removeCallbacks(_renderRunnable);
        if (delay <= 0) {
            _handler.post(_renderRunnable);
        } else {
            _handler.postDelayed(_renderRunnable, delay);
        }
    }

    /** Zoom of the element (1 when not zoomed). */
    private double getZoom() {
        // A scale of zero or less from the element counts as zoom 1.
        return _leListener != null && _leListener.getScale() > 0 ? _leListener.getScale() : 1.0;
    }

    /** Scale of the base bitmap. */
    private float getBaseScale() {
        // currentScale / zoom is the scale at zoom 1: current 6 at zoom 2 gives 3, before the
        // MAX_BASE_SIDE cap.
        double fitScale = _currentScale / getZoom();
        double maxScale = MAX_BASE_SIDE / Math.max(_originalWidth, _originalHeight);
        return (float) Math.min(fitScale, maxScale);
    }

    private boolean needsTiles() {
        if (_onlyWhenScaled) {
            // No base exists in this mode, so only the element's zoom decides.
            return getZoom() > SCALED_THRESHOLD;
        }
        return _currentScale > getBaseScale() * SCALED_THRESHOLD;
    }

    /**
     * Main thread: queues the base and the missing tiles, drops the tiles no longer useful.
     */
    private void updateRendering() {
        if (!_loadRequested) {
            return;
        }
        String path = _pdfPath;
        // Counted as loaded, so a listener waiting for onTilesLoaded is not held forever. Before
        // forceLoad, nothing is told.
        if (path == null || _originalWidth <= 0 || _originalHeight <= 0 || _currentScale <= 0) {
            // Nothing can be rendered: the element counts as loaded.
            notifyVisibleLoaded();
            return;
        }
        synchronized (_lock) {
            // A failed base is not tried again until dropContent resets _baseFailed.
            if (!_onlyWhenScaled && _baseBitmap == null && !_baseFailed && !isPending(_baseTask)) {
                float baseScale = getBaseScale();
                // At least 1 pixel each way, since a zero-sized bitmap cannot be created. 595 x
                // 2.43 ≈ 1446.
                int width = Math.max(1, Math.round(_originalWidth * baseScale));
                int height = Math.max(1, Math.round(_originalHeight * baseScale));
                // The base is one window covering the whole element at base size, with no tile.
                _baseTask = new RenderTask(null, path, width, height, 0, 0, width, height);
                _hasRendered = true;
                TileLoader.getInstance().load(_baseTask);
            }

            if (needsTiles() && !_paused && !_fastRender) {
                // Tiles at another scale are dropped together without a generation change;
                // onRendered drops their late results by checking the tile is still in the map.
                if (_tilesScale != _currentScale) {
                    dropTiles();
                    _tilesScale = _currentScale;
                }
                Rect area = getTileArea(false);
                if (area != null) {
                    for (int row = area.top; row < area.bottom; row++) {
                        for (int col = area.left; col < area.right; col++) {
                            requestTile(path, col, row);
                        }
                    }
                }
                // Frees only outside the area grown by one tile, so a small scroll back does not
                // render again. A null area frees all.
                releaseTilesOutside(getTileArea(true));
            } else if (!needsTiles() && !_tiles.isEmpty()) {
                dropTiles();
            }
        }
        // Nothing may have been queued, in which case the listeners are told now.
        checkLoaded();
        invalidate();
    }

    /**
     * @return the tiles (columns left..right, rows top..bottom, exclusive) covering the visible
     *         rect, the preload rect, or all with render outside; one more tile around each side
     *         when extended; null when none.
     */
    private Rect getTileArea(boolean extended) {
        float width = _originalWidth * _tilesScale;
        float height = _originalHeight * _tilesScale;
        // 595 x 3 = 1785 pixels, 1785/256 = 6.97, so 7 columns.
        int cols = (int) Math.ceil(width / TILE_SIZE);
        int rows = (int) Math.ceil(height / TILE_SIZE);
        if (cols <= 0 || rows <= 0) {
            return null;
        }
        if (_renderOutside) {
            return new Rect(0, 0, cols, rows);
        }
        // View pixels to tile-grid pixels (the view may not be laid out at the new size yet).
        float factorX = getWidth() > 0 ? width / getWidth() : 1f;
        float factorY = getHeight() > 0 ? height / getHeight() : 1f;
        Rect area = null;
        List<Rect> rects = new ArrayList<Rect>();
        if (_hasVisibleRect) {
            rects.add(_visibleRect);
        } else {
            // With no visible rect given yet, the whole view counts as visible.
            rects.add(new Rect(0, 0, getWidth(), getHeight()));
        }
        if (_preloadRect != null) {
            rects.add(_preloadRect);
        }
        for (Rect rect : rects) {
            if (rect.right <= rect.left || rect.bottom <= rect.top) {
                continue;
            }
            int margin = extended ? 1 : 0;
            // Left and top round down, right and bottom up, clamped to the grid, so partly visible
            // tiles are included.
            Rect cells = new Rect(Math.max(0, (int) Math.floor(rect.left * factorX / TILE_SIZE) - margin),
                    Math.max(0, (int) Math.floor(rect.top * factorY / TILE_SIZE) - margin),
                    Math.min(cols, (int) Math.ceil(rect.right * factorX / TILE_SIZE) + margin),
                    Math.min(rows, (int) Math.ceil(rect.bottom * factorY / TILE_SIZE) + margin));
            if (cells.right <= cells.left || cells.bottom <= cells.top) {
                continue;
            }
            if (area == null) {
                area = cells;
            } else {
                // The union is a bounding box, so tiles between the visible and preload rects are
                // rendered too.
                area.union(cells);
            }
        }
        return area;
    }

    private void requestTile(String path, int col, int row) {
        long key = tileKey(col, row);
        Tile tile = _tiles.get(key);
        // A tile with a bitmap, a failure or a pending task is not asked again. A failed tile is
        // retried only once removed.
        if (tile != null && (tile.bitmap != null || tile.failed || isPending(tile.task))) {
            return;
        }
        if (tile == null) {
            tile = new Tile();
            tile.col = col;
            tile.row = row;
            _tiles.put(key, tile);
        }
        int pageWidth = Math.round(_originalWidth * _tilesScale);
        int pageHeight = Math.round(_originalHeight * _tilesScale);
        int x = col * TILE_SIZE;
        int y = row * TILE_SIZE;
        // The last column is narrower: with 1785 pixels, column 6 starts at 1536 and is 249 wide.
        int width = Math.min(TILE_SIZE, pageWidth - x);
        int height = Math.min(TILE_SIZE, pageHeight - y);
        if (width <= 0 || height <= 0) {
            // Ceil and round can leave a cell past the page; marking it failed stops it being
            // asked again.
            tile.failed = true;
            return;
        }
        tile.task = new RenderTask(tile, path, pageWidth, pageHeight, x, y, width, height);
        _hasRendered = true;
        TileLoader.getInstance().load(tile.task);
    }

    /**
     * @return true for a task queued or running (TileLoader.stopAnyTask cancels queued ones).
     */
    private static boolean isPending(RenderTask task) {
        return task != null && !task.isCancelled();
    }

    private static long tileKey(int col, int row) {
        // The row is masked so a negative row cannot spill into the column's high 32 bits.
        return ((long) col << 32) | (row & 0xffffffffL);
    }

    /** Frees the tiles outside the area (all when null). Under _lock. */
    private void releaseTilesOutside(Rect area) {
        Iterator<Tile> it = _tiles.values().iterator();
        while (it.hasNext()) {
            Tile tile = it.next();
            if (area == null || !area.contains(tile.col, tile.row)) {
                releaseTile(tile);
                it.remove();
            }
        }
    }

    /** Under _lock. */
    private void dropTiles() {
        for (Tile tile : _tiles.values()) {
            releaseTile(tile);
        }
        _tiles.clear();
    }

    private static void releaseTile(Tile tile) {
        if (tile.task != null) {
            tile.task.cancel();
            tile.task = null;
        }
        if (tile.bitmap != null) {
            // The bitmap goes to the reuse cache, where later tiles of the same size take it; this
            // view must not touch it again.
            ReusedBitmapCache.getInstance().add(tile.bitmap);
            tile.bitmap = null;
        }
    }

    /**
     * Forgets the tiles and, with base, the base bitmap (which stays in the BitmapCache).
     */
    private void dropContent(boolean base) {
        synchronized (_lock) {
            // Raised, so renders already running are dropped when they finish.
            _generation++;
            dropTiles();
            if (base) {
                if (_baseTask != null) {
                    _baseTask.cancel();
                    _baseTask = null;
                }
                // Not given to the reuse cache: the BitmapCache still holds it as the preview.
                _baseBitmap = null;
                _baseFailed = false;
            }
        }
        postInvalidate();
    }

    /**
     * Main thread: stores a render result.
     */
    private void onRendered(RenderTask task, Bitmap bitmap) {
        synchronized (_lock) {
            if (task.generation != _generation) {
                // Only tile bitmaps go back for reuse; base bitmaps are never taken from that
                // cache.
                if (task.tile != null) {
                    ReusedBitmapCache.getInstance().add(bitmap);
                }
                return;
            }
            if (task.tile == null) {
                _baseTask = null;
                if (bitmap != null) {
                    _baseBitmap = bitmap;
                    // Same key AbsLEPDF reads its preview from: MD5 of the path followed by the
                    // page index.
                    BitmapCache.getInstance(getContext()).put(MD5.getHashString(task.path + task.pageIndex), bitmap);
                } else {
                    _baseFailed = true;
                }
            } else {
                Tile tile = task.tile;
                tile.task = null;
                // The tile may have been dropped by a scale change since its task was built,
                // without a generation change.
                if (_tiles.get(tileKey(tile.col, tile.row)) == tile && bitmap != null) {
                    tile.bitmap = bitmap;
                } else {
                    tile.failed = bitmap == null;
                    ReusedBitmapCache.getInstance().add(bitmap);
                }
            }
        }
        invalidate();
        checkLoaded();
    }

    /**
     * Main thread: tells the listeners what is ready.
     */
    private void checkLoaded() {
        boolean pending;
        boolean visibleReady;
        synchronized (_lock) {
            pending = isPending(_baseTask);
            for (Tile tile : _tiles.values()) {
                pending |= isPending(tile.task);
            }
            // Visible content is ready when the base exists or failed (or none is used) and no
            // render is pending.
            visibleReady = (_onlyWhenScaled || _baseBitmap != null || _baseFailed) && !pending;
        }
        if (visibleReady) {
            notifyVisibleLoaded();
        }
        // Only after renders were queued, so a check with nothing queued since the last report
        // calls no one.
        if (!pending && _hasRendered) {
            _hasRendered = false;
            if (_leListener != null) {
                _leListener.onAllTilesLoaded(this);
            }
        }
    }

    private void notifyVisibleLoaded() {
        synchronized (_lock) {
            if (_visibleNotified) {
                return;
            }
            _visibleNotified = true;
        }
        TileViewLoadListener listener = _tilesLoadedListener;
        if (listener != null) {
            listener.onTilesLoaded(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        synchronized (_lock) {
            // The background colour is only painted where content is expected. In only-when-scaled
            // mode with no tiles, the preview beneath shows.
            boolean expectsContent = _loadRequested && !(_onlyWhenScaled && _tiles.isEmpty());
            if (_baseBitmap != null) {
                _drawRect.set(0, 0, viewWidth, viewHeight);
                // The base is stretched over the whole view; tiles are drawn over it.
                canvas.drawBitmap(_baseBitmap, null, _drawRect, _bitmapPaint);
            } else if (expectsContent && _tileBackgroundColor != Color.TRANSPARENT) {
                canvas.drawColor(_tileBackgroundColor);
            }
            if (_tiles.isEmpty() || _tilesScale <= 0) {
                return;
            }
            // Tile-grid pixels to view pixels. Each tile is drawn at its bitmap size, so narrower
            // edge tiles keep their proportions.
            float factorX = viewWidth / (_originalWidth * _tilesScale);
            float factorY = viewHeight / (_originalHeight * _tilesScale);
            Paint background = null;
            for (Tile tile : _tiles.values()) {
                int left = tile.col * TILE_SIZE;
                int top = tile.row * TILE_SIZE;
                if (tile.bitmap != null) {
                    _drawRect.set(Math.round(left * factorX), Math.round(top * factorY),
                            Math.round((left + tile.bitmap.getWidth()) * factorX), Math.round((top + tile.bitmap.getHeight()) * factorY));
                    canvas.drawBitmap(tile.bitmap, null, _drawRect, _bitmapPaint);
                } else if (_baseBitmap == null && _tileBackgroundColor != Color.TRANSPARENT) {
                    if (background == null) {
                        background = new Paint();
                        background.setColor(_tileBackgroundColor);
                    }
                    canvas.drawRect(left * factorX, top * factorY, (left + TILE_SIZE) * factorX, (top + TILE_SIZE) * factorY, background);
                }
            }
        }
    }

    /**
     * Renders the window (x, y, width, height) of the element scaled to pageWidth x pageHeight.
     */
    private class RenderTask extends Task<Tile, Bitmap> {

        final Tile tile;
        final int generation;
        final String path;
        final int pageIndex;
        final Constants.Rect srcRect;
        final int pageWidth;
        final int pageHeight;
        final int x;
        final int y;
        final int width;
        final int height;

        RenderTask(Tile tile, String path, int pageWidth, int pageHeight, int x, int y, int width, int height) {
            super(tile);
            this.tile = tile;
            // Built under _lock in updateRendering, so the generation matches the content it was
            // asked for.
            this.generation = _generation;
            this.path = path;
            this.pageIndex = _pageIndex;
            this.srcRect = _srcRect;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public Bitmap doInBackground() {
            // The element shows srcRect of the PDF page: the whole page is larger by 1 / srcRect.
            int fullWidth = (int) Math.round(pageWidth / srcRect.size.width);
            int fullHeight = (int) Math.round(pageHeight / srcRect.size.height);
            int offsetX = (int) Math.round(srcRect.origin.x * fullWidth) + x;
            int offsetY = (int) Math.round(srcRect.origin.y * fullHeight) + y;
            // Only tiles reuse bitmaps of their exact size; the base is always new, since it goes
            // into the BitmapCache.
            Bitmap target = tile != null ? ReusedBitmapCache.getInstance().remove(width, height) : null;
            try {
                if (target == null) {
                    target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory returns null, which onRendered records as a failed render.
                return null;
            }
            PdfContainer pdf = PdfContainer.getInstance();
            // PdfContainer is shared, with one open document. Opening and rendering under its lock
            // stops another view switching the file in between.
            synchronized (pdf) {
                pdf.open(path);
                return pdf.getPageBitmap(target, pageIndex, offsetX, offsetY, fullWidth, fullHeight);
            }
        }

        @Override
        public void postExecute(Bitmap result) {
            // Runs on the main thread, as onRendered requires.
            onRendered(this, result);
        }
    }
}
