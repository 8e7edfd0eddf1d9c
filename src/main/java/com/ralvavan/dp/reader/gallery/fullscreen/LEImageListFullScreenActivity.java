/*
 * Shows a gallery's images full screen in a swipeable pager, one page per image, with a caption at
 * the bottom and the gallery navigation bar at the top. onCreate gets the shared gallery
 * controller from the intent, picks and clamps the start image, then builds the views; if there is
 * no controller or no image, the activity finishes at once. Each page change refreshes the caption
 * and writes the position back to the controller. The navigation buttons open the grid or detail
 * screen at the current image's display name and then finish this one. onResume closes this screen
 * once the controller reports the gallery as quit.
 */
package com.ralvavan.dp.reader.gallery.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.Pixels;

import java.util.List;

/**
 * Full-screen list of a gallery's images (mode 1 of the gallery action), swiped one by one; a tap
 * shows or hides the bars and the caption. Extras "ExtraDiaporamaIndex" (display name of the
 * first image) and "ExtraGalleryDescription" (the AVEGallery), with the gallery navigation bar.
 */
public class LEImageListFullScreenActivity extends Activity implements GalleryNavigationBarListener {

    private GalleryControler _controler;
    private AVEGallery _gallery;

    private ViewPager _pager;
    private GalleryActivity.ImagePagerAdapter _adapter;
    private List<LEImageDescription> _images;
    private View _navigationBar;
    private TextView _captionView;
    /**
     * Starts true and is flipped by a tap on any page; it decides whether the navigation bar and
     * the caption are shown.
     */
    private boolean _overlaysShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both window settings must come before setContentView, which buildUI calls, or Android
        // rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        int position;
        int backgroundColor = Color.BLACK;
        int captionColor = Color.argb(160, 0, 0, 0);

        // When the controller is null the activity returns before any field is set, which is why
        // onResume and onDestroy check for null.
        _controler = GalleryActivity.getControler(this, (AVEGallery) intent.getSerializableExtra(GalleryActivity.EXTRA_GALLERY_DESCRIPTION));
        if (_controler == null) {
            finish();
            return;
        }
        _gallery = _controler.getGallery();
        // Works with the isGalleryQuitted check in onResume and with quitGallery in
        // onQuitButtonPressed.
        _controler.notQuitGallery();
        _images = _gallery.getImageCollection();
        position = GalleryActivity.getStartPosition(_controler, intent.getStringExtra(GalleryActivity.EXTRA_DIAPORAMA_INDEX));
        // This stores the position before it is clamped; onImageShown later stores the clamped
        // one.
        _controler.setItemPosition(position);

        AVEGalleryDescription description = _gallery.getGalleryDescription();
        if (description != null) {
            // A colour value of 0 counts as unset, so the defaults are kept; fully transparent
            // black therefore cannot be chosen.
            if (description.getFullScreenBackgroundColor() != 0) {
                backgroundColor = description.getFullScreenBackgroundColor();
            }
            if (description.getFullScreenCaptionColor() != 0) {
                captionColor = description.getFullScreenCaptionColor();
            }
        }
        // This finish comes before buildUI, so the pager and caption stay null and onImageShown
        // never runs on an empty list.
        if (_images == null || _images.isEmpty()) {
            finish();
            return;
        }
        // Keeps the start position in range, e.g. 7 with 5 images becomes 4, and -1 becomes 0.
        position = Math.max(0, Math.min(position, _images.size() - 1));

        buildUI(backgroundColor, captionColor);
        // The pager sends no page-selected callback when it is already on that item (position 0),
        // so the caption is set directly.
        _pager.setCurrentItem(position, false);
        onImageShown(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another gallery screen may have quit the gallery while this one was in the background.
        if (_controler != null && _controler.isGalleryQuitted()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when onCreate finished early.
        if (_adapter != null) {
            _adapter.release();
        }
    }

    private void buildUI(int backgroundColor, int captionColor) {
        // Refreshes the display size
        GalleryControler.measureMaxItemWidth(this);
        // Using the larger screen side gives one decode bound that fits the display in either
        // orientation.
        final int maxImageSize = (int) Math.max(GalleryControler.WIDTH_DISPLAY, GalleryControler.HEIGHT_DISPLAY);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(backgroundColor);

        _adapter = new GalleryActivity.ImagePagerAdapter(_images) {
            @Override
            protected View buildPage(Context context, int position) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOverlays(!_overlaysShown);
                    }
                });
                // Each image is decoded to at most maxImageSize when its page is built.
                loadInto(imageView, _images.get(position).getFilePath(), maxImageSize);
                return imageView;
            }
        };

        _pager = new ViewPager(this);
        _pager.setAdapter(_adapter);
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onImageShown(position);
            }
        });
        root.addView(_pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = Pixels.convertDipsToPixels(this, 10);
        _captionView = new TextView(this);
        _captionView.setTextColor(Color.WHITE);
        _captionView.setBackgroundColor(captionColor);
        _captionView.setPadding(padding, padding, padding, padding);
        // It is added after the pager, so the frame draws it over the image.
        root.addView(_captionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        if (_gallery != null) {
            // Mode 1 marks the full-screen mode on the bar; the bar may be null, and when present
            // its own layout height is reused.
            _navigationBar = GalleryActivity.buildNavigationBar(this, _gallery, 1, this);
            if (_navigationBar != null) {
                root.addView(_navigationBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _navigationBar.getLayoutParams().height, Gravity.TOP));
            }
        }

        setContentView(root);
    }

    /**
     * Updates the caption and the shared gallery position for the image now shown.
     */
    private void onImageShown(int position) {
        String caption = _images.get(position).getCaption();
        _captionView.setText(caption != null ? Html.fromHtml(caption) : "");
        // The caption is visible only when overlays are on and it is non-empty.
        _captionView.setVisibility(_overlaysShown && caption != null && caption.length() > 0 ? View.VISIBLE : View.GONE);

        if (_controler != null) {
            _controler.setItemPosition(position);
        }
    }

    private void showOverlays(boolean show) {
        _overlaysShown = show;
        if (_navigationBar != null) {
            _navigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // Reapplies the caption visibility for the image now shown.
        onImageShown(_pager.getCurrentItem());
    }

    private String getCurrentDisplayName() {
        return _images.get(_pager.getCurrentItem()).getDisplayName();
    }

    // #region GalleryNavigationBarListener (gallery only)

    @Override
    public void onQuitButtonPressed() {
        // Marks the shared controller as quit, so other gallery screens close on their next
        // onResume.
        _controler.quitGallery();
        finish();
    }

    @Override
    public void onGalleryButtonPressed() {
        // Opens the grid at the current image, then finishes so this screen does not stay under
        // the new one.
        GalleryActivity.showGrid(this, _gallery, getCurrentDisplayName());
        finish();
    }

    @Override
    public void onFullscreenButtonPressed() {
        // Already full screen
    }

    @Override
    public void onDetailButtonPressed() {
        GalleryActivity.showImage(this, GalleryDetailActivity.class, _gallery, getCurrentDisplayName());
        finish();
    }

    // #endregion
}
