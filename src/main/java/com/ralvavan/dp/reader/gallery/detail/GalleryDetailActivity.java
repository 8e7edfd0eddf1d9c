package com.ralvavan.dp.reader.gallery.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.gallery.GalleryNavigationBarListener;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Pixels;

/**
 * The gallery detail view: one image per page, with a shadow, its name, the value it is sorted by
 * and its caption; swiping goes through the gallery in the current sort order.
 * Extras: "ExtraDiaporamaIndex" (display name of the first image shown) and
 * "ExtraGalleryDescription" (the AVEGallery).
 */
public class GalleryDetailActivity extends Activity implements GalleryNavigationBarListener {

    private GalleryControler _controler;
    private AVEGallery _gallery;
    private ViewPager _pager;
    private GalleryActivity.ImagePagerAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The gallery comes from EXTRA_GALLERY_DESCRIPTION, as put by GalleryActivity.showImage.
        // Without a controler the activity closes at once.
        _controler = GalleryActivity.getControler(this, (AVEGallery) getIntent().getSerializableExtra(GalleryActivity.EXTRA_GALLERY_DESCRIPTION));
        if (_controler == null) {
            finish();
            return;
        }
        _gallery = _controler.getGallery();
        _controler.notQuitGallery();

        // The position is kept in the controler as well as in the pager, so the other gallery
        // views open on the same image.
        int position = GalleryActivity.getStartPosition(_controler, getIntent().getStringExtra(GalleryActivity.EXTRA_DIAPORAMA_INDEX));
        _controler.setItemPosition(position);
        buildUI();
        // Must follow buildUI, which creates the pager. The jump has no animation.
        _pager.setCurrentItem(position, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_controler != null && _controler.isGalleryQuitted()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_adapter != null) {
            _adapter.release();
        }
    }

    private void buildUI() {
        AVEGalleryDescription description = _gallery.getGalleryDescription();
        // Refreshes the display size
        GalleryControler.measureMaxItemWidth(this);
        // Pages are decoded up to the larger display side, e.g. 1920 px on a 1080 x 1920 screen.
        final int maxImageSize = (int) Math.max(GalleryControler.WIDTH_DISPLAY, GalleryControler.HEIGHT_DISPLAY);
        final int padding = Pixels.convertDipsToPixels(this, GalleryControler.DETAIL_ACTIVITY_PAGER_PADDING);
        final int shadow = Pixels.convertDipsToPixels(this, GalleryControler.DETAIL_ACTIVITY_ITEM_SHADOW);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A color of 0 means "not set", so the background falls back to black.
        root.setBackgroundColor(description != null && description.getBackgroundColor() != 0 ? description.getBackgroundColor() : Color.BLACK);

        View navigationBar = GalleryActivity.buildNavigationBar(this, _gallery, 2, this);
        if (navigationBar != null) {
            root.addView(navigationBar);
        }

        // Page indexes are positions in the image collection, the same ones getStartPosition
        // returns.
        _adapter = new GalleryActivity.ImagePagerAdapter(_gallery.getImageCollection()) {

            @Override
            protected View buildPage(Context context, int position) {
                LEImageDescription image = _images.get(position);

                LinearLayout page = new LinearLayout(context);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setPadding(padding, padding, padding, padding);

                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                page.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
                loadInto(imageView, image.getFilePath(), maxImageSize);

                page.addView(buildText(context, image.getDisplayName(), true));
                String sortValue = _gallery.getDataCompared(image);
                // The sort-value line is left out when getDataCompared returns null.
                if (sortValue != null) {
                    page.addView(buildText(context, sortValue, false));
                }
                if (image.getCaption() != null) {
                    // The caption holds HTML markup.
                    page.addView(buildText(context, Html.fromHtml(image.getCaption()), false));
                }
                return page;
            }

            @Override
            protected Bitmap decorate(Bitmap bitmap) {
                // The decoded bitmap is recycled below, so addShadow must return a different
                // bitmap.
                Bitmap withShadow = BitmapUtils.addShadow(bitmap, shadow, Color.argb(160, 0, 0, 0));
                bitmap.recycle();
                return withShadow;
            }
        };

        _pager = new ViewPager(this);
        _pager.setPageMargin(padding);
        _pager.setAdapter(_adapter);
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the controler on the page shown, so returning to the grid scrolls to it.
                _controler.setItemPosition(position);
            }
        });
        root.addView(_pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(root);
    }

    private TextView buildText(Context context, CharSequence text, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(Color.WHITE);
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT_BOLD);
            textView.setPadding(0, Pixels.convertDipsToPixels(context, 8), 0, 0);
        }
        return textView;
    }

    private String getCurrentDisplayName() {
        return GalleryActivity.getDisplayNameAt(_controler, _pager.getCurrentItem());
    }

    // #region GalleryNavigationBarListener

    @Override
    public void onQuitButtonPressed() {
        _controler.quitGallery();
        finish();
    }

    @Override
    public void onGalleryButtonPressed() {
        // The grid brought back clears this activity anyway; finish also covers the case where a
        // new grid starts.
        GalleryActivity.showGrid(this, _gallery, getCurrentDisplayName());
        finish();
    }

    @Override
    public void onFullscreenButtonPressed() {
        // The detail view closes after opening the full-screen view, so Back skips it.
        GalleryActivity.showImage(this, LEImageListFullScreenActivity.class, _gallery, getCurrentDisplayName());
        finish();
    }

    @Override
    public void onDetailButtonPressed() {
        // Already the detail view
    }

    // #endregion
}
