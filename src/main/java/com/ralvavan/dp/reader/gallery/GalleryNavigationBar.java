/*
 * Builds a 40dp transparent bar with a quit button on the left and gallery, fullscreen and detail
 * buttons aligned right, each showing an image read from a file path in the gallery description.
 * The display type passed to the constructor (0 gallery, 1 fullscreen, 2 detail) decides which
 * right-hand button is dimmed gray and left without listeners, so only the other two modes and
 * quit respond. Clicks are routed by each button's enum tag to a GalleryNavigationBarListener
 * supplied through setListener. A shared touch listener tints the active mode buttons while they
 * are pressed.
 */
package com.ralvavan.dp.reader.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gallery.AVEGalleryDescription;
import com.ralvavan.utils.Pixels;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Navigation bar for gallery
 *
 */
public class GalleryNavigationBar extends FrameLayout {

    private ImageView _fullscreenButton;
    private ImageView _quitButton;
    private ImageView _detailButton;
    private ImageView _galleryButton;

    private AVEGalleryDescription _galleryDescription;

    private GalleryNavigationBarListener _galleryNavigationBarListener;

    private int _typeDisplay = 0;

    /**
     * The attribute-based constructors create no buttons; only the gallery constructor calls
     * buildUI and buildListeners.
     */
    public GalleryNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public GalleryNavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor
     *
     * @param typeDisplay
     */
    public GalleryNavigationBar(Context context, AVEGallery gallery, int typeDisplay) {
        super(context);

        // Only the description is kept from the gallery. buildUI reads the button image paths from
        // it, so it must be set before buildUI runs.
        this._galleryDescription = gallery.getGalleryDescription();
        this._typeDisplay = typeDisplay;

        buildUI();
        buildListeners();
    }

    public void buildUI() {
        LinearLayout quitButtonLayout = new LinearLayout(getContext());
        LinearLayout navigationButton = new LinearLayout(getContext());

        // The bar is 40dp high
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, Pixels.convertDipsToPixels(getContext(),
                40)));
        quitButtonLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        navigationButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        setBackgroundColor(Color.TRANSPARENT);
        quitButtonLayout.setBackgroundColor(Color.TRANSPARENT);
        navigationButton.setBackgroundColor(Color.TRANSPARENT);

        _quitButton = new ImageView(getContext());
        _galleryButton = new ImageView(getContext());

        _fullscreenButton = new ImageView(getContext());
        _detailButton = new ImageView(getContext());

        // A single 40 by 40 dp layout params object is applied to all four buttons.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(),
                40), Pixels.convertDipsToPixels(getContext(), 40));

        _quitButton.setLayoutParams(buttonLayoutParams);
        _quitButton.setBackgroundColor(0x00000000);

        _galleryButton.setLayoutParams(buttonLayoutParams);
        _galleryButton.setBackgroundColor(0x00000000);

        _fullscreenButton.setLayoutParams(buttonLayoutParams);
        _fullscreenButton.setBackgroundColor(0x00000000);

        _detailButton.setLayoutParams(buttonLayoutParams);
        _detailButton.setBackgroundColor(0x00000000);

        _quitButton.setTag(buttonAction.QUIT);
        _galleryButton.setTag(buttonAction.OPEN_GALLERY);
        _fullscreenButton.setTag(buttonAction.OPEN_FULL_SCREEN);
        _detailButton.setTag(buttonAction.OPEN_DETAILS);

        // All four images load in one try block, in the order quit, detail, fullscreen, gallery.
        // If a file is missing, the buttons after it in that order get no image, but the bar is
        // still built.
        try {
            _quitButton.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(_galleryDescription.getImageQuitButton())));
            _detailButton.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(_galleryDescription.getImageDetailButton())));
            _fullscreenButton.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(_galleryDescription
                    .getFullScreenButtonImage())));
            _galleryButton.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(_galleryDescription.getImageGalleryButton())));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        int paddingSize = Pixels.convertDipsToPixels(getContext(), 5);
        // Padding is 5dp; only the detail button, last in the right-hand row, keeps right padding.
        _quitButton.setPadding(paddingSize, paddingSize, 0, paddingSize);
        _detailButton.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        _fullscreenButton.setPadding(paddingSize, paddingSize, 0, paddingSize);
        _galleryButton.setPadding(paddingSize, paddingSize, 0, paddingSize);

        setForegroundGravity(Gravity.LEFT);
        quitButtonLayout.setGravity(Gravity.LEFT);
        navigationButton.setGravity(Gravity.RIGHT);

        quitButtonLayout.addView(_quitButton);

        navigationButton.addView(_galleryButton);
        navigationButton.addView(_fullscreenButton);
        navigationButton.addView(_detailButton);

        // Dim the button of the current display type
        getButtonOfTypeDisplay(_typeDisplay).setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        // Fullscreen mode also gets a faint black background, alpha 50 of 255.
        if (_typeDisplay == 1) {
            setBackgroundColor(Color.argb(50, 0, 0, 0));
        }

        // Add quitButtonLayout and navigationButton into a view
        addView(quitButtonLayout);
        addView(navigationButton);
    }

    private void buildListeners() {
        // Quit always gets a click listener but no press tint.
        _quitButton.setOnClickListener(new ButtonListener());

        // Each mode button is wired only when it is not the current type, which matches the button
        // dimmed in buildUI.
        if (_typeDisplay != 2) {
            _detailButton.setOnClickListener(new ButtonListener());
            _detailButton.setOnTouchListener(_buttonListener);
        }

        if (_typeDisplay != 1) {
            _fullscreenButton.setOnClickListener(new ButtonListener());
            _fullscreenButton.setOnTouchListener(_buttonListener);
        }

        if (_typeDisplay != 0) {
            _galleryButton.setOnClickListener(new ButtonListener());
            _galleryButton.setOnTouchListener(_buttonListener);
        }

    }

    public void setListener(GalleryNavigationBarListener listener) {
        // Must be set before any button is clicked, because ButtonListener calls it without a null
        // check.
        this._galleryNavigationBarListener = listener;

    }

    class ButtonListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag set in buildUI selects the callback; a clicked view whose tag is not a
            // buttonAction would fail this cast.
            switch ((buttonAction)v.getTag()) {
            case QUIT:
                _galleryNavigationBarListener.onQuitButtonPressed();
                break;

            case OPEN_GALLERY:
                _galleryNavigationBarListener.onGalleryButtonPressed();
                break;

            case OPEN_FULL_SCREEN:
                _galleryNavigationBarListener.onFullscreenButtonPressed();
                break;

            case OPEN_DETAILS:
                _galleryNavigationBarListener.onDetailButtonPressed();
                break;

            default:
                break;
            }
        }

    }

    OnTouchListener _buttonListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View button, MotionEvent event) {
            // Down applies a light gray tint and up clears it. Returning false lets the click
            // listener still receive the event.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((ImageView)button).setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                break;
            case MotionEvent.ACTION_UP:
                ((ImageView)button).setColorFilter(null);
                break;
            default:
                break;
            }
            return false;
        }
    };

    // tag ref for the button view
    enum buttonAction {
        QUIT, OPEN_GALLERY, OPEN_FULL_SCREEN, OPEN_DETAILS
    };

    public ImageView getButtonOfTypeDisplay(int typeDisplay) {
        ImageView button;

        // Maps the bar's display type to its button (0 gallery, 1 fullscreen, 2 detail); any other
        // value gives null.
        switch (_typeDisplay) {
        case 0: // galery
            button = _galleryButton;
            break;

        case 1: // fullscreen
            button = _fullscreenButton;
            break;

        case 2: // detail
            button = _detailButton;
            break;

        default:
            button = null;
            break;
        }
        return button;
    }
}
