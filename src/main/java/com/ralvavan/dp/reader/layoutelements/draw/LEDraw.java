package com.ralvavan.dp.reader.layoutelements.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.OnColorChannelModified;
import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.togglebutton.BitmapWrapper;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.DrawAction;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DialogUtils;
import com.squareup.seismic.ShakeDetector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * LayoutElement in charge of "draw".
 * 
 * <br>
 * This LayoutElement is used to draw on the top of an overlay if provided or freely on the whole canvas. When
 * performing a draw you can add some brushes on the canvas or fill an area (the fill is bounded by the transparent
 * parts of the overlay).<br>
 * 
 * Params of LayoutElement are :
 * <ul>
 * <li>color : The color of the brush at the beginning,</li>
 * <li>canvas : The canvas zone where the brush can be used.</li>
 * <li>overlay(s) : Overlay(s) of the LEDraw which contains an alpha channel for known the zone where the brush can be
 * draw (if not present, the brush could be draw over all the canvas area).</li>
 * </ul>
 * <br>
 * Draws can be persisted per overlay until the user calls a resetAll.
 */
public class LEDraw extends LayoutElement<LEDrawDescription>
        implements
        BitmapWrapper.BitmapWrapperListener,
        OnColorChannelModified,
        IGenActionExecutor<DrawAction>,
        Animation.AnimationListener,
        ShakeDetector.Listener {

    private static final String LOG_TAG = "LEDraw";

    /**
     * Common prefix for snapshots in external storage
     */
    private static final String DRAW_PREFIX = "Drawing.";

    /**
     * Filename filter for snapshots in external storage
     */
    private final static FilenameFilter _drawFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(DRAW_PREFIX) && filename.endsWith(".png");
        }
    };

    /**
     * Default matrix for easy calculations
     */
    private final static Matrix _defaultMatrix = new Matrix();

    /**
     * A simple lock able to be locked/unlocked by multiple threads
     */
    public class SimpleLock implements Lock {

        AtomicBoolean _lock;

        /**
         * Build a new SimpleLock
         * 
         * @param defaultState State of the lock by default
         */
        SimpleLock(boolean defaultState) {
            _lock = new AtomicBoolean(defaultState);
        }

        @Override
        public void lock() {
            synchronized (_lock) {
                while (!_lock.compareAndSet(false, true)) {
                    try {
                        _lock.wait();
                    } catch (InterruptedException e) {
                        Log.d(LOG_TAG, "Trying to interrupt a lock(), use lockInteruptibly() instead, continuing to wait..");
                    }
                }
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            // A single wait with no loop, so a spurious or unrelated wakeup can take the lock
            // while it is still held.
            if (_lock.get()) {
                synchronized (_lock) {
                    _lock.wait();
                }
            }
            _lock.set(true);

        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryLock() {
            return _lock.compareAndSet(false, true);
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            // Waits once for up to the timeout, and then reports failure if the lock is still
            // held.
            if (_lock.get()) {
                synchronized (_lock) {
                    _lock.wait(unit.toMillis(time));
                }

                if (_lock.get())
                    return false;
            }
            _lock.set(true);
            return true;
        }

        @Override
        public void unlock() {
            _lock.set(false);
            synchronized (_lock) {
                _lock.notifyAll();
            }
        }

    }

    /**
     * Class responsible for saving snapshots in background
     */
    private class SnapshotSaver extends AsyncTask<Void, Void, Void> {

        /**
         * ProgressDialog in charge of notifying user that a snapshot is in progress
         */
        protected ProgressDialog _progressDialog;

        /**
         * Exception thrown while saving, if any
         */
        protected Exception _catchedException = null;

        /**
         * Action which trigger this snapshot
         */
        protected DrawAction _action;

        /**
         * Build new SnapshotSaver, will take picture from off-screen canvas buffer with overlay if present and save it to
         * the next available {@link #DRAW_PREFIX}number.png, also show a ProgressDialog until snapshot is saved (or saving
         * has raised an exception).
         * 
         * @param action {@link DrawAction} this action contains the title/message which will be used for the finishing
         *        dialog.
         */
        public SnapshotSaver(DrawAction action) {
            _action = action;
        }

        @Override
        protected void onPreExecute() {
            _progressDialog = new ProgressDialog(getContext());
            _progressDialog.setTitle(getContext().getString(R.string.afdpreaderengine_ledraw_wait));
            _progressDialog.setMessage(getContext().getString(R.string.afdpreaderengine_ledraw_saving));
            _progressDialog.setCancelable(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.show(); // "Wait" progress dialog
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Composites the canvas on white, with the overlay above it, into a new bitmap,
                // because the canvas itself has transparent areas.
                File file = getNextFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                /* Create a bitmap exactly like the canvas */
                Bitmap bitmap = Bitmap.createBitmap(_canvasBitmap.getWidth(), _canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                /* Set background */
                bitmap.eraseColor(Color.WHITE);
                /* Created a canvas with this bitmap and draw the current canvas on top of it */
                Canvas canvas = new Canvas(bitmap);
                canvas.drawBitmap(_canvasBitmap, _defaultMatrix, null);
                /* If draw has overlays, draw them over all */
                if (hasOverlay() && _overlayWrapper.loaded()) {
                    canvas.drawBitmap(_overlayWrapper.get(), _defaultMatrix, null);
                }

                /* Save to external storage and close stream */
                final OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();

                /* Notify system that a new image is available in some folder in external storage */
                final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                final Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                getContext().sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                /* In case of error save the exception */
                _catchedException = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. _snapSaver is cleared at the end, which allows one snapshot
            // at a time.
            _ignoreNextResume = true;
            _progressDialog.dismiss(); // Dismiss the "Wait" progress dialog
            if (_catchedException == null) {
                DialogUtils.showSimpleDialog(getContext(), -1, _action.getTitle(), _action.getMessage(), null);
                _ignoreNextResume = true;
            } else {
                DialogUtils.showSimpleDialog(getContext(), android.R.drawable.ic_dialog_alert, getContext().getString(R.string.afdpreaderengine_dialog_title_error),
                        getContext().getString(R.string.afdpreaderengine_ledraw_error), null);
                _ignoreNextResume = true;
                Log.d(LOG_TAG, "Error while saving snapshot: " + _catchedException.getMessage());
                _catchedException.printStackTrace();
            }
            _snapSaver = null;
        }
    }

    private LEDrawEventWell _eventWell;

    /**
     * Return next available {@link #DRAW_PREFIX}number.png filename in directory
     * 
     * @param path Directory path
     * @return Next available {@link #DRAW_PREFIX}number.png
     */
    public static File getNextFile(File path) {
        // If directory doesn't exists
        if (!path.exists()) {
            path.mkdirs();
        }

        int maxIndex = 0;
        String[] filenames = path.list(_drawFilter);
        if (filenames != null) {
            for (final String filename : path.list(_drawFilter)) {
                maxIndex = Math.max(maxIndex, Integer.parseInt(filename.substring(DRAW_PREFIX.length(), filename.length() - ".png".length())));
            }
        }

        return new File(path, DRAW_PREFIX + String.format("%03d", ++maxIndex) + ".png");
    }

    /**
     * Overlay's wrapper
     */
    private BitmapWrapper _overlayWrapper = null;

    /**
     * Brush's wrapper
     */
    private BitmapWrapper _brushWrapper = null;

    /**
     * Persisted draw wrapper
     */
    private BitmapWrapper _persistanceWrapper = null;

    /**
     * The index of the overlay in use
     */
    private int _overlayIndex = 0;

    /**
     * Alpha tolerance for the current overlay
     */
    private float _overlayAlphaTolerance;

    /**
     * Width x height array telling which pixels of the overlay are transparent
     */
    private boolean[][] _overlayTransparentPixels;

    /**
     * View displaying the current canvas (current drawings under overlay).
     */
    private ImageView _canvasView;

    /**
     * View for displaying current overlay in layoutelement, always over {@link #_canvasView}
     */
    private ImageView _overlayView;

    /**
     * Container of the canvas and overlay views
     */
    private FrameLayout _drawView;

    /**
     * Set once a snapshot has been saved and its dialog shown
     */
    private boolean _ignoreNextResume = false;

    /**
     * Define the color of the brush
     */
    private int _color;

    /**
     * Current tool (see {@link LEDrawDescription.Tool})
     */
    private LEDrawDescription.Tool _tool;

    /**
     * Current brush of the LEDraw, this one is used each time draw actions are called
     */
    private LEDrawDescription.Brush _brush;

    /**
     * Store in memory the persisted draw for each overlays, this map contains only the paths to the persisted draws
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> _persistedDraws;

    /**
     * True if current draw was modified since last persistance save
     */
    private boolean _modified = false;

    /**
     * Temporary buffer for calculations, avoids allocations
     */
    private float[] _tmpBuffer = new float[2];

    /**
     * Temporary point for calculations, avoids allocations
     */
    private Constants.Point _bitmapPixel = new Constants.Point();

    /**
     * Temporary rect for calculating the dirty zone, avoids allocations
     */
    private RectF _dirtyZone = new RectF();

    /**
     * Sensor manager in charge of the accelerometer (used for shake)
     */
    private SensorManager _sensorManager;

    /**
     * Shake detector
     */
    private ShakeDetector _shakeDetector;

    /**
     * Temporary array for getting pixels from overlay when filling canvas, avoids allocations
     */
    private int[] _tmpPixels = null;

    /**
     * Bitmap in which drawings (brushes and fill) will be put
     */
    private Bitmap _canvasBitmap = null;

    /**
     * Canvas in which drawings (brushes and fill) will be put
     */
    private Canvas _canvas = null;

    private Matrix _canvasMatrixInverse = new Matrix();

    /**
     * Paint used for drawing the brush in the canvas
     */
    private Paint _brushPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Transform matrix for the brush
     */
    private Matrix _brushMatrix = new Matrix();

    /**
     * Transform matrix for the brush but after computing scatter effect (temp pre-allocated to avoid allocations)
     */
    private Matrix _scatteredBrushMatrix = new Matrix();

    /**
     * Stencil bitmap for limiting brush drawing
     */
    private Bitmap _stencilBitmap = null;

    /**
     * Paint used for drawing over the stencil bitmap before using it to limit brush
     */
    private Paint _stencilPaint = new Paint();

    /**
     * Paint used for backup then restore the drawings made in {@link #_canvas}
     */
    private Paint _backupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * {@link Animation} which hides overlay and canvas
     */
    private Animation _fadeOut = new AlphaAnimation(1, 0);

    /**
     * {@link Animation} which shows overlay and canvas
     */
    private Animation _fadeIn = new AlphaAnimation(0, 1);

    /**
     * {@link SnapshotSaver} which is currently performing the {@link View} snapshot. There could be only one snapshot
     * saver at time
     */
    private SnapshotSaver _snapSaver = null;

    /**
     * This is unlocked when fade out is over
     */
    private Lock _syncFadeOut = new SimpleLock(true);

    /**
     * This is only unlocked when persist save is over (in an other thread)
     */
    private Lock _syncPersistSave = new SimpleLock(true);

    /**
     * This is unlocked when persisted image is loaded or failed to load
     */
    private Lock _syncPersistLoad = new SimpleLock(true);

    /**
     * This is unlocked when overlay image is loaded or failed to load
     */
    private Lock _syncOverlayLoad = new SimpleLock(true);

    /**
     * This is unlocked when canvas with overlay is ready for drawing
     */
    private Lock _syncCanvasReady = new SimpleLock(true);

    /**
     * Held while a loading or saving job is running, so only one runs at a time
     */
    private Lock _mutexBusy = new SimpleLock(false);

    /**
     * PooledQueue in charge of handling filling queues, all fill tasks share the exact same queue, which will be
     * recycled if needed to avoid allocations, this queue is cleared before usage
     */
    private PooledQueue<Point, Integer> _pointsToTreat = new PooledQueue<Point, Integer>(new PooledQueue.Recycler<Point, Integer>() {
        public int recycled = 0;
        public int created = 0;

        @Override
        public Point recycle(Point recyclabe, Integer... params) {
            if (recyclabe != null) {
                recycled++;
                recyclabe.set(params[0], params[1]);
            } else {
                created++;
                recyclabe = new Point(params[0], params[1]);
            }
            return recyclabe;
        }

        @Override
        public void debugStats() {
            Log.d("PooledQueue", "Operations since last debug created " + created + "  and recycled " + recycled + " objects");
            recycled = created = 0;
        }

    });

    /**
     * Build LEDraw UI and Event Well.
     * 
     * @param context Application's context needed for {@link View}
     */
    public LEDraw(final Context context) {
        super(context);
        buildUI();
        _eventWell = new LEDrawEventWell(this);
    }

    /**
     * Prepare animations and execute rest of inflating
     */
    private void buildUI() {
        /* Prepare fade out animation and fill-in it */
        _fadeOut.setInterpolator(new LinearInterpolator());
        _fadeOut.setAnimationListener(this);
        _fadeOut.setDuration(250);
        _fadeOut.setFillAfter(true);
        _fadeOut.setFillEnabled(true);

        /* Prepare fade in animation */
        _fadeIn.setInterpolator(new LinearInterpolator());
        _fadeIn.setAnimationListener(this);
        _fadeIn.setDuration(250);

        /* Prepare container */
        _drawView = new FrameLayout(getContext());
        _drawView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        /* Initialize canvas */
        _canvasView = new ImageView(getContext());
        _canvasView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _canvasView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        /* Initialize overlay */
        _overlayView = new ImageView(getContext());
        _overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _overlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        /* Place :-) */
        _drawView.addView(_canvasView);
        _drawView.addView(_overlayView);
        addView(_drawView);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWell;
    }

    @Override
    public void onPreload() {
        /* Read initial values from description */
        if (!_layoutElementDescription.getOverlays().isEmpty()) {
            _overlayAlphaTolerance = _layoutElementDescription.getOverlay(_overlayIndex).getAlphaTolerance();
        }
        _color = _layoutElementDescription.getDefaultColor();
        _tool = _layoutElementDescription.getTool();
        _brush = _layoutElementDescription.getBrush();
        /* Setup paints */
        _brushPaint.setColorFilter(new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
        _stencilPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        /* Mark content as loading */
        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

        /* If there is a brush as an image, setup its wrapper */
        if (_layoutElementDescription.getBrush().getImage() != null) {
            _brushWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getBrush().getImage().getAbsoluteFilePath(), this);
            _brushWrapper.preload();
        }

        if (_layoutElementDescription.isPersistent()) {
            _persistedDraws = ReaderPersistance.getInstance().getDraws(_layoutElementDescription.getID());
        }

        // _mutexBusy serializes loading and saving. If it is held, for example by an earlier save,
        // loading waits on a background thread. The fade-in end, or the save finishing, releases
        // it.
        if (_mutexBusy.tryLock()) {
            startLoading();
        } else {
            Thread startLoadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // lock() ignores interrupts and keeps waiting until another thread calls
                    // unlock().
                    _mutexBusy.lock(); // Wait...
                    startLoading();
                }
            });
            startLoadingThread.setPriority(4);
            startLoadingThread.start();
        }

        /* If there is a brush as an image, preload it */
        if (_brushWrapper != null) {
            _brushWrapper.preload();
        }
    }

    @Override
    public void onLoad() {
        /* Load images asynchronously */
        if (hasOverlay()) {
            _overlayWrapper.load();
        }

        /* If there is a brush as an image, load it */
        if (_brushWrapper != null) {
            _brushWrapper.load();
        }
    }

    @Override
    public void onStart() {
        /* Register for color changes (as a brush!) */
        DispatchListenersManager.getInstance().addListener(OnColorChannelModified.class, this);

        if (_layoutElementDescription.eraseWhenShaked()) {
            // Get sensor manager
            _sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            // Start
            _shakeDetector = new ShakeDetector(this);
            _shakeDetector.start(_sensorManager);
        }

        // Redraw
        _canvasView.postInvalidate();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onUnload() {
        if (_layoutElementDescription.eraseWhenShaked() && _shakeDetector != null) {
            // If shake detector available stop it
            _shakeDetector.stop();
        }

        /* Don't need color changes anymore */
        DispatchListenersManager.getInstance().removeListener(OnColorChannelModified.class, this);

    }

    @Override
    public void onDestroy() {
        /* Free overlay wrapper */
        if (hasOverlay() && _overlayWrapper != null) {
            _overlayWrapper.unload();
        }

        /* Free brush wrapper */
        if (_brushWrapper != null) {
            _brushWrapper.unload();
        }

        freeStencil();

        // Unsaved drawings are saved and then the canvas is freed. When a load or save is still
        // running, the save waits on another thread.
        if (_modified) {
            if (_mutexBusy.tryLock()) {
                savePersistance(true);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        _mutexBusy.lock(); // Wait...
                        savePersistance(true);
                    }
                }).start();
            }
        }

        /* Free overlay wrapper */
        if (hasOverlay() && _overlayWrapper != null) {
            _overlayWrapper.destroy();
        }

        /* Free brush wrapper */
        if (_brushWrapper != null) {
            _brushWrapper.destroy();
        }

        _overlayTransparentPixels = null;
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
        if (wrapper == _overlayWrapper) {
            // Overlay load is done
            _syncOverlayLoad.unlock();
        } else if (wrapper == _persistanceWrapper) {
            // Persisted image is loaded!
            _syncPersistLoad.unlock();
        } else if (wrapper == _brushWrapper) {
            /*
             * General brush values will be compute with reloadBrushParams(), these values includes size/opacity, also
             * based on image size.
             */
            reloadBrushParams();
        }
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
        if (wrapper == _overlayWrapper) {
            // Overlay could not be loaded
            if (!(error instanceof BitmapWrapper.BitmapUnloadedException)) {
                Log.d(LOG_TAG, "Unable to load overlay!");
                _syncOverlayLoad.unlock();
            }
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _overlayView.setImageResource(android.R.color.transparent);
                }
            });
            freeCanvas();
        }
        if (wrapper == _persistanceWrapper && !(error instanceof BitmapWrapper.BitmapUnloadedException)) {
            Log.d(LOG_TAG, "Unable to load persistence!");
            /* Release the lock so waiting threads don't block */
            _syncPersistLoad.unlock();
        }

        if (wrapper == _brushWrapper && !(error instanceof BitmapWrapper.BitmapUnloadedException)) {
            Log.d(LOG_TAG, "Unable to load brush!");
        }
    }

    @Override
    public void onColorChannelModified(int channel, int color) {
        if (_layoutElementDescription.getColorChannel() == channel) {
            /* Save color and apply a filter with it */
            _color = color;
            _brushPaint.setColorFilter(new PorterDuffColorFilter(_color, PorterDuff.Mode.SRC_IN));
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == _fadeIn) {
            _drawView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The end of the fade-out releases the overlay-change worker. The end of the fade-in
        // resets both animations so they can run again, and releases _mutexBusy, which the loading
        // flow took.
        if (animation == _fadeOut) {
            _drawView.setVisibility(View.INVISIBLE);
            _syncFadeOut.unlock();
        } else if (animation == _fadeIn) {
            _drawView.clearAnimation();
            _fadeIn.reset();
            _fadeIn.setStartTime(-1);
            _fadeOut.reset();
            _fadeOut.setStartTime(-1);
            _mutexBusy.unlock();
        }
    }

    @Override
    public void hearShake() {
        execReset();
    }

    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        // Configure and execute
        final Runnable parserRunnable = new Runnable() {
            @Override
            public void run() {
                final LEDrawGenActionParser parser = new LEDrawGenActionParser(LEDraw.this, genericAction);
                parser.setIGenActionExecutor(LEDraw.this);
                parser.execute();
            }
        };
        _handler.post(parserRunnable);
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<DrawAction> brushs) {

        // Only the first parsed action is executed.
        if (brushs.size() == 0) {
            // No result to process
            Log.d(LOG_TAG, "Received invalid action, ignoring.");
        } else {
            // Get first brush
            DrawAction action = brushs.iterator().next();
            // Execute it
            switch (action.getType()) {
                case CHANGE_BRUSH:
                    execActionChangeBrush(action.getBrush());
                    break;
                case ERASER:
                    execActionEraser(action.getBrush());
                    break;
                case FILL:
                    execActionFill();
                    break;
                case NEXT:
                    execActionNext();
                    break;
                case PREVIOUS:
                    execActionPrev();
                    break;
                case SNAPSHOT:
                    execActionSnapshot(action);
                    break;
                case RESET:
                    execReset();
                    break;
                case RESET_ALL:
                    execResetAll();
                    break;
                // CHOOSE_OVERLAY falls through into default, which only breaks.
                case CHOOSE_OVERLAY:
                    execChooseOverlay(action.getOverlayIndex());
                default:
                    break;
            }
        }

    }

    /**
     * Show the previous overlay
     */
    private void execActionPrev() {
        changeOverlay(-1);

    }

    /**
     * Show the next overlay
     */
    private void execActionNext() {
        changeOverlay(+1);
    }

    /**
     * Switch to the fill tool
     */
    private void execActionFill() {
        _tool = LEDrawDescription.Tool.FILL;
    }

    /**
     * Switch to the eraser tool with the given brush
     */
    private void execActionEraser(LEDrawDescription.Brush brush) {
        _tool = LEDrawDescription.Tool.ERASER;
        changeBrush(brush);
    }

    /**
     * Switch to the brush tool with the given brush
     */
    private void execActionChangeBrush(LEDrawDescription.Brush brush) {
        _tool = LEDrawDescription.Tool.BRUSH;
        /* Reconfigure brush */
        changeBrush(brush);
    }

    /**
     * Take a snapshot
     * 
     * @param action {@link DrawAction} action containing meta information about the snapshot
     */
    private void execActionSnapshot(final DrawAction action) {
        if (_snapSaver == null) {
            _snapSaver = new SnapshotSaver(action);
            _snapSaver.execute();
        }
    }

    /**
     * Execute reset of draw : clear whole canvas
     */
    private void execReset() {
        if (_canvasBitmap != null) {
            _canvasBitmap.eraseColor(Color.TRANSPARENT);
            canvasModified(null);
        }
    }

    /**
     * Execute resetAll of draw : clear whole canvas and persisted draws
     */
    private void execResetAll() {
        /* Reset current canvas */
        execReset();
        ReaderPersistance.getInstance().resetDraw(_layoutElementDescription.getID());
        if (hasPersistence()) {
            _persistedDraws.clear();
        }
    }

    /**
     * Switch to the overlay at the given index
     */
    private void execChooseOverlay(int overlayIndex) {

        // Converted to an offset so it goes through the same modulo path, and an index out of
        // range wraps around.
        if (overlayIndex != _overlayIndex) {
            changeOverlay(overlayIndex - _overlayIndex);
        }
    }

    /**
     * Force the brush texture resource to be used, this method will create a new wrapper and destroy the current one
     * if any.<br>
     * <i>WARNING!</i> : The resource id must be provided by R.drawable folder. Valid example of use :
     * 
     * <pre>
     * layoutElement.forceBrushRes(R.drawable.myBrush);
     * </pre>
     * 
     * @param resId resource to be used in this LayoutElement, without resource these methods won't work correctly.
     */
    public void forceBrushRes(final int resId) {
        /* In case of there is an ancient wrapper, free it! */
        if (_brushWrapper != null) {
            _brushWrapper.destroy();
        }
        _brushWrapper = new BitmapWrapper(getContext(), resId, this);
        _brushWrapper.load();
    }

    /**
     * Return the current tool used by layout element
     * 
     * @return Current used tool
     */
    public LEDrawDescription.Tool getTool() {
        return _tool;
    }

    /**
     * Fill canvas with an equivalent of a "fill" tool
     * 
     * @param layoutElementPos Point of layout element which trigered the fill (example: an UP motion event)
     */
    public void fill(Constants.Point layoutElementPos) {
        enrichmentPointToBitmapPixel(layoutElementPos);

        if (!hasOverlay() || !_overlayWrapper.loaded() || !((_bitmapPixel.x < 0) || (_bitmapPixel.x >= _overlayWrapper.get().getWidth()) || (_bitmapPixel.y < 0) || (_bitmapPixel.y >= _overlayWrapper
                .get().getHeight()))) {
            if (hasOverlay()) {
                if (_overlayWrapper.loaded() && _canvasBitmap != null) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            doFill(_canvasBitmap, _color, (int) _bitmapPixel.x, (int) _bitmapPixel.y);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            /* Invalidate canvas */
                            canvasModified(null);
                        }
                    }.execute();
                }
            } else {
                /* If there is no overlay the canvas can be cleared by color */
                _canvasBitmap.eraseColor(_color);
                /* Invalidate canvas */
                canvasModified(null);
            }
        }
    }

    /**
     * To be called when starting a new stroke by touch down on the layout element, this will reset the brush
     * parameters and place the brush at the beginning of stroke.
     * 
     * @param layoutElementPos Initial position of stroke
     * @return <b>true</b> if brush parameters could be reloaded, <b>false</b> otherwise
     */
    public boolean brushInit(Constants.Point layoutElementPos) {
        boolean withModifications = false;
        if (_canvas != null) {
            enrichmentPointToBitmapPixel(layoutElementPos);

            if (!hasOverlay() || (_overlayWrapper.loaded() && _bitmapPixel.x >= 0 && _bitmapPixel.x < _overlayWrapper.get().getWidth() && _bitmapPixel.y > 0 && _bitmapPixel.y < _overlayWrapper
                    .get().getHeight())) {
                withModifications = reloadBrushParams();
                _brushMatrix.postTranslate((float) _bitmapPixel.x, (float) _bitmapPixel.y);
            }

            /* Build a new stencil unless the touched pixel is already inside the current one */
            if (_brush.isAssisted() && _overlayWrapper != null
                    && _bitmapPixel.x >= 0 && _bitmapPixel.y >= 0 && _bitmapPixel.x < _canvasBitmap.getWidth() && _bitmapPixel.y < _canvasBitmap.getHeight()
                    && (_stencilBitmap == null || (_bitmapPixel.x < _stencilBitmap.getWidth() && _bitmapPixel.y < _stencilBitmap.getHeight() && Color.alpha(_stencilBitmap.getPixel(
                            (int) _bitmapPixel.x, (int) _bitmapPixel.y)) == 0))) {
                initStencil((int) _bitmapPixel.x, (int) _bitmapPixel.y);
            }
        }
        return withModifications;
    }

    /**
     * Update {@link #_canvas} with next stroke point, this method will draw a point from previous point with
     * configuration defined in {@link #_brush}
     * 
     * @param layoutElementPos Current position of stroke
     */
    public void brushUpdate(Constants.Point layoutElementPos) {
        if (_canvas != null) {
            enrichmentPointToBitmapPixel(layoutElementPos);

            doBrush(_canvas, (int) _bitmapPixel.x, (int) _bitmapPixel.y, true);
            canvasModified(_dirtyZone);
        }
    }

    /**
     * Finish the current stroke and invalidate the whole canvas
     */
    public void brushStop() {
        /* Finish brushing */
        canvasModified(null);
    }

    /**
     * Draw a single 'dot' on the {@link #_canvas}
     * 
     * @param layoutElementPos [Required] Place where 'dot' will be put
     */
    public void brushStampAt(Constants.Point layoutElementPos) {
        if (_canvas != null) {
            enrichmentPointToBitmapPixel(layoutElementPos);

            reloadBrushParams();
            _brushMatrix.postTranslate((float) _bitmapPixel.x, (float) _bitmapPixel.y);
            doBrush(_canvas, (int) _bitmapPixel.x, (int) _bitmapPixel.y, false);
            canvasModified(_dirtyZone);
        }
    }

    /**
     * Run a Runnable on UI thread, the method is just for introducing shorter and simpler syntax into the code
     * 
     * @param job [Required] The job to be run
     */
    private void runOnUIThread(final Runnable job) {
        ((Activity) getContext()).runOnUiThread(job);
    }

    /**
     * Notify this class that {@link #_canvas} was modified with a specified dirty rect which will be invalidate
     * 
     * @param dirty Dirty rect in bitmap coordinates system which will be invalidated, can be <code>null</code> and thus
     *        the whole {@link View} will be invalidated
     */
    private void canvasModified(final RectF dirty) {
        _modified = true;
        if (dirty == null) {
            _canvasView.postInvalidate();
        } else {
            /* Map rect with the imageMatrix of the ImageView (to have screen rect instead of bitmap rect) */
            _canvasView.getImageMatrix().mapRect(dirty);
            _canvasView.postInvalidate((int) dirty.left, (int) dirty.top, (int) dirty.right, (int) dirty.bottom);
        }
    }

    /**
     * Start loading the right stuff when we lock access
     */
    private void startLoading() {
        if (hasOverlay()) {
            loadOverlay();
        } else {
            initCanvasWithoutOverlay();
        }

        if (hasPersistence()) {
            loadPersistance();
        }

        /* If there is a brush as an image, load it */
        if (_brushWrapper != null) {
            _brushWrapper.load();
        }
    }

    /**
     * Take a point in LE pos system and store (in {@link #_bitmapPixel}) its counterpart in bitmap system.
     * 
     * @param enrichmentPoint [Required] point in screen coordinates information
     */
    private void enrichmentPointToBitmapPixel(Constants.Point enrichmentPoint) {
        /* Invert! */
        _canvasView.getImageMatrix().invert(_canvasMatrixInverse);

        _tmpBuffer[0] = (float) enrichmentPoint.x;
        _tmpBuffer[1] = (float) enrichmentPoint.y;
        _canvasMatrixInverse.mapPoints(_tmpBuffer);
        _bitmapPixel.x = _tmpBuffer[0];
        _bitmapPixel.y = _tmpBuffer[1];
    }

    /**
     * Negative modulo, always positive for <b>right > 0</b>.
     * 
     * @param left Numerator [LEFT]
     * @param right Denominator [RIGHT]
     * @return Remainder of <b>left/right</b> division to the interval <b>[0;right)</b>
     */
    private int modulo(int left, int right) {
        return (left % right + right) % right;
    }

    /**
     * @return <b>true</b> if there is at least one overlay and the current one has an image, <b>false</b> otherwise
     */
    private boolean hasOverlay() {
        return _layoutElementDescription.getOverlays().size() > 0 && _layoutElementDescription.getOverlay(_overlayIndex).getImage() != null;
    }

    /**
     * Change currently displayed overlay by the given offset, fading out the current one before loading the next.<br>
     * 
     * <b>Note:</b> We have to check if there are several overlays, if there is only one, we don't do anything.
     * 
     * @param offset Offset to apply to the current overlay index
     */
    private void changeOverlay(final int offset) {
        // Arms the fade-out and save locks before the worker can wait on them. onAnimationEnd and
        // savePersistance release them.
        _syncFadeOut.tryLock();
        _syncPersistSave.tryLock();

        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

        // The modified flag is captured before savePersistance can reset it on another thread. The
        // worker uses it to decide whether to wait for the save.
        final boolean prevModified = _modified;

        if (_layoutElementDescription.getOverlays().size() > 1 && !_fadeOut.hasStarted()) {
            // If there is more than one overlay
            Thread waitForOverlayReadyToBeLoaded = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        /* Wait fade out before starting changing overlay */
                        _syncFadeOut.lock();

                        if (prevModified) {
                            /*
                             * Important because the canvas is replaced or drawn on next, which must only happen once
                             * the previous persistance save is over
                             */
                            _syncPersistSave.lock();
                        }

                        if (hasPersistence()) {
                            /* Load persistance for next overlay */
                            loadPersistance();
                        }
                        /* Finally load overlay bitmap */
                        loadOverlay();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            if (prevModified) {
                /* Save persistance of the current overlay to its dedicated slot, keeping the canvas */
                savePersistance(false);
            }
            /* Change overlay */
            _overlayIndex = modulo((_overlayIndex + offset), _layoutElementDescription.getOverlays().size());
            /* Save next alpha tolerance */
            _overlayAlphaTolerance = _layoutElementDescription.getOverlay(_overlayIndex).getAlphaTolerance();
            waitForOverlayReadyToBeLoaded.start();
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // Start fade out animation
                    _drawView.clearAnimation();
                    _drawView.startAnimation(_fadeOut);
                }
            });
        }
    }

    /**
     * Load current overlay as a {@link Bitmap} for getting alpha channel
     */
    private void loadOverlay() {
        _syncOverlayLoad.tryLock();
        _syncCanvasReady.tryLock();
        _syncPersistLoad.tryLock();

        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

        Thread waitForOverlayToBeLoaded = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            _drawView.setVisibility(View.INVISIBLE);
                        }
                    });

                    if (hasOverlay()) {
                        /* When the overlay is loaded or failed, unlock! */
                        _syncOverlayLoad.lock();
                    }

                    /* Load overlay and init canvas */
                    useOverlay();

                    if (hasPersistence()) {
                        _syncCanvasReady.lock();
                        /* Wait if needed */
                        _syncPersistLoad.lock();
                        /* Load persisted drawings */
                        usePersistance();
                    }

                    /* Done! */
                    setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);

                    runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            _drawView.setVisibility(View.VISIBLE);
                            _drawView.clearAnimation();
                            _drawView.startAnimation(_fadeIn);

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

        // The waiter is started before the new wrapper is created, and it only reads
        // _overlayWrapper after the overlay load lock is released.
        waitForOverlayToBeLoaded.start();

        /* If overlay wrapper exists, destroy it now */
        if (_overlayWrapper != null) {
            _overlayWrapper.destroy();
            _overlayWrapper = null;
        }

        if (hasOverlay()) {
            _overlayWrapper = new BitmapWrapper(getContext(), _layoutElementDescription.getOverlay(_overlayIndex).getImage().getAbsoluteFilePath(), this);
            _overlayWrapper.setMaxSize((int) Math.max(getBounds().size.width, getBounds().size.height));
            _overlayWrapper.load();
        } else {
            // If there is no overlay we have to make the overlay view transparent
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _overlayView.setImageResource(android.R.color.transparent);
                }
            });
        }
    }

    /**
     * Called when the overlay {@link Bitmap} is loaded: prepares the canvas, computes the transparent pixels of the
     * overlay and displays it
     */
    private void useOverlay() {
        if (!hasOverlay()) {
            initCanvas();
            _syncCanvasReady.unlock();
            return;
        }
        Bitmap bitmap = _overlayWrapper.get();
        if (bitmap != null) {
            freeCanvas();
            initCanvas();
            // The canvas is ready before the mask is built, so a waiter blocked on persistence can
            // proceed.
            _syncCanvasReady.unlock();

            _overlayTransparentPixels = (boolean[][]) Array.newInstance(boolean.class, bitmap.getWidth(), bitmap.getHeight());

            getPixels(bitmap);
            int width = bitmap.getWidth();
            // The mask is width x height in x-major order.
            int height = bitmap.getHeight();

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    _overlayTransparentPixels[x][y] = ((_tmpPixels[y * width + x] >>> 24) < _overlayAlphaTolerance);
                }
            }

            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    _overlayView.setImageBitmap(bitmap);
                }
            });
        }
    }

    /**
     * Declaring a new brush will disable previous and consider the new one.
     * 
     * @param newBrush New brush parameters (a wrapper for a brush image to load, opacity, size, and various scatter
     *        parameters)
     */
    private void changeBrush(LEDrawDescription.Brush newBrush) {
        /* If the brush has no image, fall back to default brush */
        if (newBrush.getImage() == null) {
            Log.d(LOG_TAG, "changeBrush action: image's brush was null, falling back to default one");
            forceBrushRes(R.drawable.afdpreaderengine_simpledraw_brush);
        } else {
            if (_brushWrapper != null) {
                _brushWrapper.destroy();
            }
            _brushWrapper = new BitmapWrapper(getContext(), newBrush.getImage().getAbsoluteFilePath(), this);
            _brushWrapper.load();
        }

        _backupPaint.setXfermode(null);
        _brushPaint.setXfermode(null);
        // An assisted eraser erases through the layer paint, so that the stencil limits it. A
        // plain eraser erases directly with its brush paint.
        if (_tool == LEDrawDescription.Tool.ERASER) {
            if (newBrush.isAssisted()) {
                _backupPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            } else {
                _brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }
        }
        /* Keep new brush */
        _brush = newBrush;
    }

    /**
     * Reconfigure matrices of brush (base case, no modifiers)
     */
    private boolean reloadBrushParams() {
        boolean paramsValid = true;
        if (_brushMatrix == null || _brush == null || _brushWrapper == null || !_brushWrapper.loaded()) {
            // Reached when the wrapper is missing or not loaded. It reloads if the bitmap was
            // recycled.
            if (_brushWrapper != null && _brushWrapper.get() != null && _brushWrapper.get().isRecycled()) {
                _brushWrapper.load();
            }
            paramsValid = false;
        } else {
            int width = _brushWrapper.get().getWidth();
            int height = _brushWrapper.get().getHeight();

            _brushMatrix.setScale((float) _brush.getSize() / (float) width, (float) _brush.getSize() / (float) height);

            _brushPaint.setAlpha((int) (_brush.getOpacity() * 255));
        }
        return paramsValid;
    }

    /**
     * Reconfigure matrices of brush (with modifiers: rotation, translation, resize, opacity) based on some random
     * values and the current rotation (angle tracking uses it for having the brush following tangent and normal of the
     * curve)
     * 
     * @param angleTracking Rotation angles
     */
    private void scatterBrushParams(final float angleTracking) {
        /* For all transformation between [-1, 1) */
        final float scatter = (float) (Math.random() * 2 - 1);

        /* Rotation */
        _scatteredBrushMatrix.set(_brushMatrix);
        // Rotates around the center of the brush bitmap in its own pixel units, before the scale
        // to brush size is applied. angleScatter is taken as a fraction of a full turn, so 0.1
        // with a factor of 0.5 adds 18 degrees.
        _scatteredBrushMatrix.preRotate((_brush.getAngle() + angleTracking) + (_brush.getAngleScatter() * scatter) * 360, _brushWrapper.get().getWidth() / 2, _brushWrapper.get()
                .getHeight() / 2);

        /* Resize */
        if (_brush.getSizeScatter() != 0) {
            // With size 40 and a scale of 1.25 the offset is -10, so the stamp moves by -5 on each
            // axis and stays centered as it grows.
            float scale = 1 + _brush.getSizeScatter() * scatter;
            float offset = _brush.getSize() - (_brush.getSize() * scale);
            _scatteredBrushMatrix.preScale(scale, scale);
            _scatteredBrushMatrix.postTranslate(offset / 2, offset / 2);
        }

        /* To center translation on center of bitmap */
        _scatteredBrushMatrix.postTranslate(-_brush.getSize() / 2, -_brush.getSize() / 2);

        /* Opacity */
        float opacity = Math.min(1, _brush.getOpacityScatter() * scatter * _brush.getOpacity() + _brush.getOpacity());
        _brushPaint.setAlpha((int) (opacity * 255));
    }

    /**
     * Make {@link #_canvasBitmap} and {@link #_canvas} ready for drawing, this method will destroy previous bitmap (a
     * freeCanvas() will be called at first). The size of the canvas depends on the overlay size if overlay was already
     * loaded, or otherwise on LE size.
     */
    private void initCanvas() {
        freeCanvas();
        /* Make the draw bitmap the same size as the overlay so fill and overlay pixels match */

        final int width, height;
        if (_overlayWrapper == null || !_overlayWrapper.loaded()) {
            width = (int) getBounds().size.width;
            height = (int) getBounds().size.height;
        } else {
            width = _overlayWrapper.get().getWidth();
            height = _overlayWrapper.get().getHeight();
        }

        _canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        _canvas = new Canvas(_canvasBitmap);

        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                _canvasView.setImageBitmap(_canvasBitmap);
            }
        });
    }

    /**
     * Create the canvas at LE size (no overlay so no ratio problem) and apply persistance
     */
    private void initCanvasWithoutOverlay() {
        _syncCanvasReady.tryLock();
        _syncPersistLoad.tryLock();

        setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loading);

        Thread waitForCanvasAndPersist = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (hasPersistence()) {
                        _syncCanvasReady.lock();
                        /* Wait if needed */
                        _syncPersistLoad.lock();
                        /* Load persisted drawings */
                        usePersistance();
                    }

                    /* Done! */
                    setLoadContentState(com.ralvavan.dp.reader.model.Status.LoadState.Loaded);

                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            _drawView.clearAnimation();
                            _drawView.startAnimation(_fadeIn);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        waitForCanvasAndPersist.start();
        initCanvas();
        _syncCanvasReady.unlock();
    }

    /**
     * Free current {@link #_canvasBitmap}, {@link #_canvas}, temporary pixels and stencil, and clear the canvas
     * {@link ImageView}.
     */
    private void freeCanvas() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                _canvasView.setImageResource(android.R.color.transparent);
            }
        });

        if (_canvasBitmap != null) {
            _canvasBitmap.recycle();
            _canvasBitmap = null;
            _canvas = null;
        }

        if (_tmpPixels != null) {
            _tmpPixels = null;
        }
        if (_stencilBitmap != null) {
            _stencilBitmap.recycle();
            _stencilBitmap = null;
        }
    }

    /**
     * @return <b>true</b> if the LE is persistent and a persisted draw exists for the current overlay, <b>false</b>
     *         otherwise
     */
    private boolean hasPersistence() {
        return _layoutElementDescription.isPersistent() && _persistedDraws.get(_overlayIndex) != null;
    }

    /**
     * Start loading the persisted draw of the current overlay, if any.
     */
    private void loadPersistance() {
        String persistance = null;
        if (_layoutElementDescription.isPersistent()) {
            persistance = _persistedDraws.get(_overlayIndex);
            if (persistance != null) {
                _persistanceWrapper = new BitmapWrapper(getContext(), persistance, this);
                _persistanceWrapper.load();
            }
        }
    }

    /**
     * Draw the loaded persisted draw on the current canvas
     */
    private void usePersistance() {
        // The persisted bitmap is drawn at the origin unscaled, so it assumes the same pixel size
        // as the current canvas. The wrapper is dropped after one use.
        if (_canvas != null && _persistanceWrapper != null && _persistanceWrapper.loaded()) {
            _canvas.drawBitmap(_persistanceWrapper.get(), _defaultMatrix, null);
            _canvasView.postInvalidateDelayed(50);
            _persistanceWrapper.destroy();
            _persistanceWrapper = null;
        }
    }

    /**
     * Save persistance to storage
     * 
     * @param freeCanvas <b>true</b> if we want to free the drawings to reset canvas, <b>false</b> otherwise
     */
    private void savePersistance(final boolean freeCanvas) {
        final int overlayIndex = _overlayIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (_layoutElementDescription.isPersistent() && _canvasBitmap != null) {
                    ReaderPersistance _persistor = ReaderPersistance.getInstance();
                    if (_persistor != null) {
                        String path = _persistor.setDraw(_layoutElementDescription.getID(), overlayIndex, _canvasBitmap);
                        _persistedDraws.put(overlayIndex, path);
                    }
                }
                if (freeCanvas)
                    freeCanvas();
                _syncPersistSave.unlock();
                _mutexBusy.unlock();

                _modified = false;
            }
        }).start();
    }

    /**
     * Builds a stencil the size of the canvas, opaque white over the region a fill from (left,
     * top) would reach and transparent elsewhere. It reuses the previous stencil bitmap after
     * clearing it.
     */
    private void initStencil(int left, int top) {

        if (_stencilBitmap == null) {
            _stencilBitmap = Bitmap.createBitmap(_canvasBitmap.getWidth(), _canvasBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            _stencilBitmap.eraseColor(Color.TRANSPARENT);
        }

        doFill(_stencilBitmap, Color.WHITE, left, top);
    }

    private void freeStencil() {
        if (_stencilBitmap != null) {
            _stencilBitmap.recycle();
            _stencilBitmap = null;
        }
    }

    /**
     * Get the pixels of a bitmap into the {@link #_tmpPixels} array
     * 
     * @param bmp Pixels of this bitmap will be used in {@link #_tmpPixels}
     */
    private void getPixels(Bitmap bmp) {
        /* If _tmpPixels is null create a new one for matching */
        if (_tmpPixels == null)
            _tmpPixels = new int[bmp.getWidth() * bmp.getHeight()];

        bmp.getPixels(_tmpPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Set pixels from {@link #_tmpPixels} into a bitmap
     * 
     * @param bmp Pixels from _tmpPixels will be used in this bitmap
     */
    private void setPixels(Bitmap bmp) {
        bmp.setPixels(_tmpPixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Fill a bitmap with color, bounded by the opaque parts of the overlay
     * 
     * @param dst Target bitmap
     * @param dstColor Fill color
     * @param left Starting point of fill zone
     * @param top Starting point of fill zone
     */
    private void doFill(final Bitmap dst, final int dstColor, int left, final int top) {
        assert (_overlayWrapper != null);
        long startTime = System.currentTimeMillis();
        int realWidth = dst.getWidth();
        int realHeight = dst.getHeight();

        // Fills _tmpPixels with the pixels of dst. The buffer is allocated only when it is null,
        // so it must still match dst's size, and freeCanvas() nulls it for that reason.
        getPixels(dst); // And storing pixels in "_tmpPixels"
        int nextLine;
        int prevLine;
        int currentPixel;

        // All fills share one pooled queue, so it must be emptied before seeding. Two fills
        // running at the same time would corrupt each other's queue and _tmpPixels.
        _pointsToTreat.clear();
        _pointsToTreat.implace(left, top);

        while (!_pointsToTreat.isEmpty()) {
            // recycle() takes the next queued point. The Point object can be reused by later
            // implace() calls, so its coordinates are copied into locals here.
            final Point N = _pointsToTreat.recycle();
            left = N.x;
            int right = left;

            /* To identify a "filled" pixel we check the pixel of the canvas not the overlay. */
            /* Offset for current position in array of pixel */
            currentPixel = N.y * realWidth + left;

            /* Adjacent lines */
            nextLine = N.y + 1;
            prevLine = N.y - 1;

            /* If this point is transparent in overlay, and is of another color than the new one, fill it ! */
            if (_overlayTransparentPixels[left][N.y] && (_tmpPixels[currentPixel] != dstColor)) {
                /* Find boundaries of new line */
                while ((left > 0) && _overlayTransparentPixels[left][N.y]) {
                    left--;
                }
                while ((right < realWidth) && _overlayTransparentPixels[right][N.y]) {
                    right++;
                }
                // Widens the span by one past the last transparent pixel when that pixel is inside
                // the bitmap, so the bordering opaque pixel is painted as well. This covers the
                // anti-aliased edge under the overlay.
                if (right < realWidth) { // Protect pixel scope
                    right++;
                }

                /* Last valid pixels for this line */
                boolean overlayOpaqueTop = true;
                boolean overlayOpaqueBot = true;

                /* Fill the current line and queue the adjacent lines */
                while (left != right) {
                    _tmpPixels[N.y * realWidth + left] = dstColor;
                    if (nextLine < realHeight) {
                        if (_overlayTransparentPixels[left][nextLine]) {
                            // Queue the next line
                            if (overlayOpaqueTop && (_tmpPixels[nextLine * realWidth + left] != dstColor)) {
                                overlayOpaqueTop = false;
                                _pointsToTreat.implace(left, nextLine);
                            }
                        } else {
                            // Opaque pixels of the overlay on the adjacent lines are painted too,
                            // without being queued, so the fill bleeds one pixel under the overlay
                            // lines.
                            overlayOpaqueTop = true;
                            _tmpPixels[nextLine * realWidth + left] = dstColor;
                        }
                    }
                    if (prevLine >= 0) {
                        if (_overlayTransparentPixels[left][prevLine]) {
                            // Queue the previous line
                            if (overlayOpaqueBot && (_tmpPixels[prevLine * realWidth + left] != dstColor)) {
                                overlayOpaqueBot = false;
                                _pointsToTreat.implace(left, prevLine);
                            }
                        } else {
                            overlayOpaqueBot = true;
                            _tmpPixels[prevLine * realWidth + left] = dstColor;
                        }
                    }
                    left++;
                }
            }
        }

        // Writes the whole buffer back in one call, so nothing is visible in dst until the fill
        // has finished.
        setPixels(dst);

        long endTime = System.currentTimeMillis();
        Log.d(LOG_TAG, "Fill time: " + (endTime - startTime) + "ms, ");
        _pointsToTreat.getRecycler().debugStats();
    }

    /**
     * Stamps the brush texture into dst. When scroll is true it interpolates stamps from the
     * previous brush position, which is where _brushMatrix maps the origin, to (left, top), one
     * stamp every getStep() pixels. Otherwise it draws a single stamp. It also sets _dirtyZone in
     * bitmap coordinates, and does nothing until the brush bitmap is loaded.
     */
    private void doBrush(Canvas dst, int left, int top, boolean scroll) {
        if (_brushWrapper != null && _brushWrapper.loaded()) {
            if (_brush.isAssisted() && _overlayWrapper != null) {
                // Assisted brushes draw into an offscreen layer that is later masked with the
                // stencil through DST_IN. For an assisted eraser, _backupPaint carries DST_OUT, so
                // the masked layer erases the canvas when restore() composites it.
                dst.saveLayer(null, _backupPaint, 12);
            }

            if (scroll) {
                _tmpBuffer[0] = 0;
                _tmpBuffer[1] = 0;
                _brushMatrix.mapPoints(_tmpBuffer); // Retrieve the previous brush location

                float diffX = left - _tmpBuffer[0];
                float diffY = top - _tmpBuffer[1];
                float length = (float) Math.sqrt(diffX * diffX + diffY * diffY);
                // With step 5 and a 23-pixel move, increments is 4 and each stamp advances by
                // diff*5/23, so the 3 leftover pixels are carried into the next update because the
                // matrix stays where the last stamp was. A zero-length move gives an infinite
                // scale and zero increments, so nothing is drawn.
                float scale = _brush.getStep() / length;
                int increments = (int) (length / _brush.getStep());

                /*
                 * In case of angle tracking option is active the tangent of rotation of the stroke needs to be taken in
                 * acount...
                 */
                float angleTrackingRotation = 0;
                if (_brush.isAngleTracked()) {
                    // atan gives only the first-quadrant angle of |dy/dx|, so the signs of dx and
                    // dy pick the quadrant. For example dx=-1, dy=1 gives 180-45 = 135 degrees. A
                    // vertical move is handled separately to avoid dividing by zero.
                    if (diffX == 0) { // Limit
                        angleTrackingRotation = (diffY > 0) ? 90 : -90;
                    } else {
                        angleTrackingRotation = (float) (180 / Math.PI * Math.atan(Math.abs(diffY / diffX)));

                        if ((diffX < 0) && (diffY >= 0)) { // II quadrant
                            angleTrackingRotation = 180 - angleTrackingRotation;
                        } else if ((diffX < 0) && (diffY < 0)) { // III quadrant
                            angleTrackingRotation += 180;
                        } else if ((diffX > 0) && (diffY < 0)) { // IV quadrant
                            angleTrackingRotation = -angleTrackingRotation;
                        }
                    }
                }

                // The dirty rect covers both endpoints, padded by twice the brush size, so rotated
                // and scaled stamps stay inside it.
                _dirtyZone.left = Math.min(_tmpBuffer[0], left) - _brush.getSize() * 2;
                _dirtyZone.top = Math.min(_tmpBuffer[1], top) - _brush.getSize() * 2;
                _dirtyZone.right = Math.max(_tmpBuffer[0], left) + _brush.getSize() * 2;
                _dirtyZone.bottom = Math.max(_tmpBuffer[1], top) + _brush.getSize() * 2;
                for (int i = 0; i < increments; i++) {
                    _brushMatrix.postTranslate(diffX * scale, diffY * scale);
                    scatterBrushParams(angleTrackingRotation);
                    dst.drawBitmap(_brushWrapper.get(), _scatteredBrushMatrix, _brushPaint);
                }
            } else {
                _dirtyZone.left = left - _brush.getSize();
                _dirtyZone.top = top - _brush.getSize();
                _dirtyZone.right = _brush.getSize() + left;
                _dirtyZone.bottom = _brush.getSize() + top;
                scatterBrushParams(0);
                dst.drawBitmap(_brushWrapper.get(), _scatteredBrushMatrix, _brushPaint);
            }

            // Masks the layer with the stencil, keeping only pixels where the stencil is opaque,
            // then composites it back. _stencilBitmap must not be null here, and brushInit builds
            // it.
            if (_brush.isAssisted() && _overlayWrapper != null) {
                dst.drawBitmap(_stencilBitmap, _defaultMatrix, _stencilPaint);
                dst.restore();
            }
        }
    }
}
