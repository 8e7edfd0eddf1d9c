package com.ralvavan.dp.reader.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryGroup;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The gallery grid: the images of the document gallery in groups (consecutive images with the same
 * value of the current sort), one header per group, with a button per sort. A tap on an image
 * opens it in the detail view.
 */
public class GalleryActivity extends Activity implements GalleryNavigationBarListener {

    /**
     * Display name of the image to show first; AveActionController.EXTRA_DISPLAYIMAGE is read when
     * this is absent.
     */
    public static final String EXTRA_CURRENT_IMAGE = "ExtraCurrentImage";
    public static final String EXTRA_GALLERY = "ExtraGallery";

    /**
     * Extras of the detail and full-screen activities: the display name of the first image shown
     * and the gallery.
     */
    public static final String EXTRA_DIAPORAMA_INDEX = "ExtraDiaporamaIndex";
    public static final String EXTRA_GALLERY_DESCRIPTION = "ExtraGalleryDescription";

    private static final int CELL_MARGIN_DP = 6;

    private GalleryControler _controler;
    private AVEGallery _gallery;

    private ScrollView _scrollView;
    private LinearLayout _gridLayout;
    private int _cellSize;

    /**
     * Loads the thumbnails of the shown grid; replaced when the grid is rebuilt.
     */
    private ThumbnailLoader _thumbnailLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        _controler = getControler(this, (AVEGallery) getIntent().getSerializableExtra(EXTRA_GALLERY));
        // Nothing below can run without a controler, hence the early return after finish.
        if (_controler == null) {
            finish();
            return;
        }
        _gallery = _controler.getGallery();
        // These run before onResume, which finishes the activity while the controler reports the
        // gallery as quitted.
        _controler.notQuitGallery();
        _controler.galleryActivityRun();

        // Measured before buildUI, which reads GalleryControler.WIDTH_DISPLAY and HEIGHT_DISPLAY.
        // Two cells fit the measured width, e.g. 600 px gives 300 px cells.
        _cellSize = (int) (GalleryControler.measureMaxItemWidth(this) / 2);
        buildUI();
        // Needs the scroll view and grid layout that buildUI creates.
        showImage(getCurrentImageExtra(getIntent()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Back from the detail or full-screen view (CLEAR_TOP): show the image seen there
        showImage(getCurrentImageExtra(intent));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another gallery activity quit the gallery, so this one closes too when it comes back to
        // the front.
        if (_controler != null && _controler.isGalleryQuitted()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the worker at its next image so it posts nothing more into this activity.
        if (_thumbnailLoader != null) {
            _thumbnailLoader.cancel();
        }
        // The controler is null when onCreate returned early, and galleryActivityRun was never
        // called then.
        if (_controler != null) {
            _controler.galleryActivityFinish();
        }
    }

    private String getCurrentImageExtra(Intent intent) {
        String name = intent.getStringExtra(EXTRA_CURRENT_IMAGE);
        if (name == null) {
            // When neither extra is set, showImage falls back to position 0.
            name = intent.getStringExtra(AveActionController.EXTRA_DISPLAYIMAGE);
        }
        return name;
    }

    private void buildUI() {
        AVEGalleryDescription description = _gallery.getGalleryDescription();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        if (description != null) {
            // A color of 0 means "not set", so the black background stays.
            if (description.getBackgroundColor() != 0) {
                root.setBackgroundColor(description.getBackgroundColor());
            }
            // Decoded no larger than the larger display side; it replaces the background color
            // when it loads.
            Bitmap background = loadImage(description.getBackgroundImage(), Math.max((int) GalleryControler.WIDTH_DISPLAY, (int) GalleryControler.HEIGHT_DISPLAY));
            if (background != null) {
                root.setBackgroundDrawable(new BitmapDrawable(getResources(), background));
            }
        }

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View navigationBar = buildNavigationBar(this, _gallery, 0, this);
        if (navigationBar != null) {
            content.addView(navigationBar);
        }

        View sortBar = buildSortBar(description);
        if (sortBar != null) {
            content.addView(sortBar);
        }

        _scrollView = new ScrollView(this);
        _gridLayout = new LinearLayout(this);
        _gridLayout.setOrientation(LinearLayout.VERTICAL);
        _scrollView.addView(_gridLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the grid all the height left under the bars.
        content.addView(_scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    /**
     * One button per sort of the gallery; none when there is only one way to sort.
     */
    private View buildSortBar(AVEGalleryDescription description) {
        String[] sorts = _controler.getSortType();
        // A null array or a single sort leaves nothing to choose, so no bar is shown.
        if (sorts == null || sorts.length < 2) {
            return null;
        }
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int padding = Pixels.convertDipsToPixels(this, CELL_MARGIN_DP);
        buttons.setPadding(padding, padding, padding, padding);

        // Decoded once at full size and shared by every button.
        Bitmap buttonImage = description != null ? loadImage(description.getImageSortButton(), 0) : null;
        for (final String sort : sorts) {
            Button button = new Button(this);
            button.setText(sort);
            if (description != null && description.getTextColorSortButton() != 0) {
                button.setTextColor(description.getTextColorSortButton());
            }
            if (buttonImage != null) {
                button.setBackgroundDrawable(new BitmapDrawable(getResources(), buttonImage));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions follow the sort order, so the current image is taken by name
                    // before sorting and found again after.
                    String current = getCurrentDisplayName();
                    _controler.sortBy(sort);
                    showImage(current);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = padding;
            buttons.addView(button, lp);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(buttons);
        return scroll;
    }

    /**
     * Rebuilds the grid in the current sort order and scrolls to the image with that display name
     * (the first one when there is none).
     */
    private void showImage(String displayName) {
        int position = getStartPosition(_controler, displayName);
        // Stored before the grid is built, so later taps and buttons start from this image.
        _controler.setItemPosition(position);
        final View row = buildGrid(position);
        if (row != null) {
            // Deferred so the scroll runs after the new rows are laid out, since getTop() returns
            // 0 until then.
            _scrollView.post(new Runnable() {
                @Override
                public void run() {
                    _scrollView.scrollTo(0, row.getTop());
                }
            });
        }
    }

    /**
     * @return the row holding the image at that position
     */
    private View buildGrid(int currentPosition) {
        // The old loader would otherwise keep setting bitmaps on the views removed below.
        if (_thumbnailLoader != null) {
            _thumbnailLoader.cancel();
        }
        // A Thread can be started only once, so every rebuild needs a new loader.
        _thumbnailLoader = new ThumbnailLoader(_cellSize);
        _gridLayout.removeAllViews();

        List<String> keys = _controler.getGroups();
        View currentRow = null;
        // With no groups, the whole collection forms a single headerless group.
        if (keys.isEmpty()) {
            // No sort: every image in one group, without header
            currentRow = addGroup(null, _gallery.getImageCollection(), currentPosition);
        } else {
            for (String key : keys) {
                View row = addGroup(key, _controler.getLEOfKey(key), currentPosition);
                // A group without the current image returns null, so it does not reset the row
                // found earlier.
                if (row != null) {
                    currentRow = row;
                }
            }
        }
        // Started only after every cell has been added, because add() is not synchronized with the
        // worker.
        _thumbnailLoader.start();
        return currentRow;
    }

    /**
     * Adds the header and the rows of one group.
     *
     * @return the row holding the image at currentPosition, null when it is not in this group
     */
    private View addGroup(String key, List<LEImageDescription> images, int currentPosition) {
        // A key with no image list adds neither a header nor rows.
        if (images == null) {
            return null;
        }
        AVEGalleryDescription description = _gallery.getGalleryDescription();
        AVEGalleryGroup group = null;
        // The group skin is looked up only when the description defines groups. The header is
        // still shown without one.
        if (key != null && description != null && !description.getGroups().isEmpty()) {
            group = _controler.getGroupOfKey(key);
        }
        if (key != null) {
            _gridLayout.addView(buildGroupHeader(key, group, description));
        }

        int margin = Pixels.convertDipsToPixels(this, CELL_MARGIN_DP);
        int width = (int) GalleryControler.WIDTH_DISPLAY;
        // Each cell takes its size plus a margin on both sides. For example 1080 / (300 + 2 * 18)
        // = 3 columns. At least 1, so the modulo below never divides by zero.
        int columns = Math.max(1, width / (_cellSize + 2 * margin));

        View currentRow = null;
        LinearLayout row = null;
        for (int i = 0; i < images.size(); i++) {
            // A new row is started every "columns" images, and the last row may hold fewer.
            if (i % columns == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                _gridLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LEImageDescription image = images.get(i);
            // This is the image's position in the gallery, not in this group. It is compared with
            // currentPosition and handed to the detail view.
            int position = _gallery.getPositionOf(image.getDisplayName());
            if (position == currentPosition) {
                currentRow = row;
            }
            row.addView(buildCell(image, position, margin));
        }

        // A separator is shown only for a skinned group whose separator image loads.
        if (group != null) {
            ImageView separator = new ImageView(this);
            Bitmap separatorImage = loadImage(group.getSeparator(), width);
            if (separatorImage != null) {
                separator.setImageBitmap(separatorImage);
                separator.setScaleType(ImageView.ScaleType.FIT_XY);
                _gridLayout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        return currentRow;
    }

    /**
     * The header shows the value the group's images share; the group skin, when there is one,
     * gives its colors and background image.
     */
    private View buildGroupHeader(String key, AVEGalleryGroup group, AVEGalleryDescription description) {
        TextView header = new TextView(this);
        int padding = Pixels.convertDipsToPixels(this, 10);
        header.setPadding(padding, 0, padding, 0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setTextSize(18);
        header.setTextColor(Color.WHITE);
        header.setText(key);
        if (group != null) {
            if (group.getTextColor() != 0) {
                header.setTextColor(group.getTextColor());
            }
            // Applied even when 0, unlike the text color. A group image replaces it.
            header.setBackgroundColor(group.getColor());
            Bitmap image = loadImage(group.getImage(), (int) GalleryControler.WIDTH_DISPLAY);
            if (image != null) {
                header.setBackgroundDrawable(new BitmapDrawable(getResources(), image));
            }
        }
        // The group height is in dp. A value of 0 or less lets the header wrap its text.
        int height = description != null && description.getGroupsHeight() > 0 ? Pixels.convertDipsToPixels(this, description.getGroupsHeight())
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        header.setMinHeight(Pixels.convertDipsToPixels(this, 32));
        return header;
    }

    private View buildCell(LEImageDescription image, final int position, int margin) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cellLP = new LinearLayout.LayoutParams(_cellSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        cellLP.setMargins(margin, margin, margin, margin);
        cell.setLayoutParams(cellLP);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setBackgroundColor(image.getCellBackgroundColor());
        cell.addView(imageView, new LinearLayout.LayoutParams(_cellSize, _cellSize));
        // Only queued here; the loader decodes it later at _cellSize once the grid is complete.
        _thumbnailLoader.add(imageView, image.getFilePath());

        TextView name = new TextView(this);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setTextColor(Color.WHITE);
        name.setText(image.getDisplayName());
        cell.addView(name);

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first because startImageActivity takes the name from the controler's
                // position.
                _controler.setItemPosition(position);
                startImageActivity(GalleryDetailActivity.class);
            }
        });
        return cell;
    }

    private String getCurrentDisplayName() {
        return getDisplayNameAt(_controler, _controler.getItemPosition());
    }

    private void startImageActivity(Class<? extends Activity> activityClass) {
        showImage(this, activityClass, _gallery, getCurrentDisplayName());
    }

    // #region GalleryNavigationBarListener

    @Override
    public void onQuitButtonPressed() {
        // Marks the gallery as quitted so the other gallery activities finish in onResume.
        _controler.quitGallery();
        finish();
    }

    @Override
    public void onGalleryButtonPressed() {
        // Already the grid
    }

    @Override
    public void onFullscreenButtonPressed() {
        startImageActivity(LEImageListFullScreenActivity.class);
    }

    @Override
    public void onDetailButtonPressed() {
        startImageActivity(GalleryDetailActivity.class);
    }

    // #endregion

    // #region Shared by the gallery activities

    /**
     * @return the shared controler, built on the given gallery when there is none yet (e.g. after
     *         the process was restarted); null when no gallery is known
     */
    public static GalleryControler getControler(Context context, AVEGallery gallery) {
        GalleryControler controler = GalleryControler.getInstance();
        // A controler is rebuilt only when none holds a gallery and the caller brought one. The
        // old instance is released first.
        if ((controler == null || controler.getGallery() == null) && gallery != null) {
            GalleryControler.release();
            controler = GalleryControler.getInstance(context.getApplicationContext(), gallery);
        }
        // Null when no gallery is known either way. Callers then finish.
        return controler != null && controler.getGallery() != null ? controler : null;
    }

    /**
     * @return the position of the image with that display name, 0 when there is none (e.g. "first
     *         Image")
     */
    public static int getStartPosition(GalleryControler controler, String displayName) {
        int position = displayName != null ? controler.getPositionOf(displayName) : -1;
        // Negative results, i.e. names not found, start at the first image.
        return position >= 0 ? position : 0;
    }

    /**
     * @return the display name of the image at that position, null when out of range
     */
    public static String getDisplayNameAt(GalleryControler controler, int position) {
        List<LEImageDescription> images = controler.getGallery().getImageCollection();
        // Returns null for -1 and for positions past the end.
        return position >= 0 && position < images.size() ? images.get(position).getDisplayName() : null;
    }

    /**
     * Opens the grid on the image with that display name: the grid already under the calling
     * activity is brought back (the activities above it are closed), else a new one starts.
     */
    public static void showGrid(Activity from, AVEGallery gallery, String displayName) {
        Intent intent = new Intent(from, GalleryActivity.class);
        intent.putExtra(EXTRA_CURRENT_IMAGE, displayName);
        intent.putExtra(EXTRA_GALLERY, gallery);
        // An existing grid below the caller is brought to the front and gets the name through
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivity(intent);
    }

    /**
     * Opens the detail or full-screen view of the gallery on the named image.
     */
    public static void showImage(Activity from, Class<? extends Activity> activityClass, AVEGallery gallery, String displayName) {
        Intent intent = new Intent(from, activityClass);
        // The detail and full-screen views read the name and the gallery under these keys, not the
        // grid's.
        intent.putExtra(EXTRA_DIAPORAMA_INDEX, displayName);
        intent.putExtra(EXTRA_GALLERY_DESCRIPTION, gallery);
        from.startActivity(intent);
    }

    /**
     * @return the navigation bar of that type (0 grid, 1 full screen, 2 detail), or null when the
     *         gallery has no skin for its buttons
     */
    public static View buildNavigationBar(Context context, AVEGallery gallery, int typeDisplay, GalleryNavigationBarListener listener) {
        AVEGalleryDescription description = gallery.getGalleryDescription();
        // The bar opens every button image and fails on a missing path
        if (description == null || description.getImageQuitButton() == null || description.getImageDetailButton() == null
                || description.getFullScreenButtonImage() == null || description.getImageGalleryButton() == null) {
            return null;
        }
        GalleryNavigationBar bar = new GalleryNavigationBar(context, gallery, typeDisplay);
        bar.setListener(listener);
        return bar;
    }

    /**
     * Decodes an image of the document (decrypted when the document is), its larger side reduced
     * to at most maxSize (0: full size).
     *
     * @return the bitmap, or null when the file is missing or unreadable
     */
    public static Bitmap loadImage(String path, int maxSize) {
        // A missing path returns null without trying to open a stream.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            InputStreamFactory factory = InputStreamFactory.getInstance();
            return BitmapUtils.getOptimizedBitmap(path, factory != null ? factory.createImageInputStream(path) : null, maxSize);
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Pager adapter of the detail and full-screen views: one page per image, built by
     * {@link #buildPage}; images are decoded one at a time on a worker thread.
     */
    public abstract static class ImagePagerAdapter extends PagerAdapter {

        protected final List<LEImageDescription> _images;
        /**
         * A single thread decodes the images one at a time, in request order.
         */
        private final ExecutorService _executor = Executors.newSingleThreadExecutor();

        public ImagePagerAdapter(List<LEImageDescription> images) {
            _images = images;
        }

        /**
         * @return the page of the image at that position
         */
        protected abstract View buildPage(Context context, int position);

        /**
         * Called on the worker thread on every decoded image; returns the bitmap to show.
         */
        protected Bitmap decorate(Bitmap bitmap) {
            return bitmap;
        }

        /**
         * Decodes the image in the background and shows it in the view.
         */
        protected void loadInto(final ImageView view, final String path, final int maxSize) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = loadImage(path, maxSize);
                    if (bitmap == null) {
                        return;
                    }
                    // Runs on the worker thread, like decorate itself.
                    final Bitmap shown = decorate(bitmap);
                    // The bitmap is set on the UI thread, through the view's queue.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(shown);
                        }
                    });
                }
            });
        }

        /**
         * Stops the pending loads (when the activity ends).
         */
        public void release() {
            // Drops queued loads. The executor then rejects every later loadInto.
            _executor.shutdownNow();
        }

        @Override
        public int getCount() {
            return _images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = buildPage(container.getContext(), position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    // #endregion

    /**
     * Loads thumbnails one after the other on a worker thread and sets them on their views.
     */
    private static class ThumbnailLoader extends Thread {

        /**
         * Filled on the UI thread before start(). Thread.start makes these entries visible to the
         * worker.
         */
        private final List<ImageView> _views = new ArrayList<ImageView>();
        private final List<String> _paths = new ArrayList<String>();
        private final int _size;
        /**
         * Volatile so the worker sees a cancel made on the UI thread.
         */
        private volatile boolean _cancelled;

        ThumbnailLoader(int size) {
            _size = size;
        }

        void add(ImageView view, String path) {
            _views.add(view);
            _paths.add(path);
        }

        void cancel() {
            _cancelled = true;
        }

        @Override
        public void run() {
            // Checked before each decode; a decode already running still completes.
            for (int i = 0; i < _views.size() && !_cancelled; i++) {
                final ImageView view = _views.get(i);
                final Bitmap bitmap = loadImage(_paths.get(i), _size);
                // Checked again after the decode, so a loader cancelled meanwhile posts nothing
                // more.
                if (bitmap != null && !_cancelled) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }
    }
}
