/*
 * Runs a standalone drawing screen from a serialized AveActionSimpleDraw passed in the intent
 * extra EXTRA_ACTION: an LEDraw canvas inside an EventWellLayout, with a column of color cells
 * beside it. onCreate reads the action, then builds the cell list, the LEDraw description and the
 * views in that order, because each step reads what the step before it made. Picking a cell marks
 * it selected and sends its color to the LEDraw on INTERNAL_CHANNEL, the same channel the
 * description is built with. An optional model image loads through a BitmapWrapper, whose
 * callbacks enable or disable the button that opens the model in a popup.
 */
package com.ralvavan.dp.reader.layoutelements.draw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.layoutelements.togglebutton.BitmapWrapper;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.ArrowPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent-based drawing activity.
 * 
 */
public class SimpleDrawActivity extends Activity implements BitmapWrapper.BitmapWrapperListener {
    /** intent extra key */
    public static final String EXTRA_ACTION = "leDescription";
    /** the internal color channel */
    public static final int INTERNAL_CHANNEL = -1337;
    /** the picker size in dips */
    public static int PICKER_SIZE = 80;
    /** log tag */
    private static final String TAG = SimpleDrawActivity.class.getSimpleName();
    /** the action instantiated from the intent */
    private AveActionSimpleDraw _action;
    /** the list of colors to display */
    private List<ColorPickerCell> _colors;
    /** the color picker listview */
    private ListView _colorPicker;
    /** the color picker listview adapter */
    private AFGenAdapter<ColorPickerCell> _colorAdapter;
    /** the LEDraw */
    private LEDraw _leDraw;
    /** whether LEDraw have started */
    private boolean _leStarted = false;
    /** the LEDraw description */
    private LEDrawDescription _leDescription;
    /**
     * index of the currently selected color in the color picker listview
     */
    private int _curColor = 0;

    /**
     * The eventwell that manages event between the LEDraw and the rest of the UI. 
     */
    private EventWellLayout _eventWell;
    /**
     * The drawing model given in {@link #_action}
     */
    private ImageView _model;
    /**
     * The model bitmap
     */
    private BitmapWrapper _modelWrapper = null;
    /**
     * Shows the model bitmap.
     */
    private ImageView _showModel;
    /**
     * The model popup.
     */
    private ArrowPopup _modelPopup;
    /**
     * The whole layout.
     */
    private LinearLayout _contents;

    /**
     * Build the list of colors from {@link #_action} and instantiate color cells.
     */
    private void buildColors() {
        // Each action color is wrapped in a cell in list order, so cell positions match indexes
        // into _action.getColors().
        _colors = new ArrayList<ColorPickerCell>();

        for (Integer color : _action.getColors()) {
            _colors.add(new ColorPickerCell(color));
        }
    }

    /**
     * Fill the layout with DPReader's components.
     */
    private void buildUI() {
        _contents = new LinearLayout(this);
        _contents.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _contents.setBackgroundColor(Color.WHITE);

        _eventWell = new EventWellLayout(this);
        LinearLayout.LayoutParams ewLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 gives the canvas all the width not taken by the fixed-width tool column added
        // after it.
        ewLParams.weight = 1.f;
        _eventWell.setLayoutParams(ewLParams);

        _leDraw = new LEDraw(this);
        _leDraw.setLayoutElementDescription(_leDescription);
        _leDraw.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _leDraw.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // On every layout pass, this copies the view's current left, top, width and height
                // into the Rect returned by getBounds.
                Constants.Rect posInDP = _leDraw.getBounds();
                posInDP.origin.x = _leDraw.getLeft();
                posInDP.origin.y = _leDraw.getTop();
                posInDP.size.width = _leDraw.getWidth();
                posInDP.size.height = _leDraw.getHeight();

                // Preload, load and start run once, after the first layout has measured the
                // canvas; _leStarted stops later layout passes from starting it again, and the
                // brush image is forced before the preload.
                if (!_leStarted) {
                    _leDraw.forceBrushRes(R.drawable.afdpreaderengine_simpledraw_brush);
                    
                    _leDraw.onPreload();
                    _leDraw.onLoad();
                    _leDraw.onStart();

                    _leStarted = true;
                }
            }
        });

        // Registers the canvas's event well listener so that gestures received by the
        // EventWellLayout reach the LEDraw.
        _eventWell.addViewToReceiveEvents(_leDraw.getEventWellListener());

        LinearLayout tools = new LinearLayout(this);
        // The tool column width comes from PICKER_SIZE, which onCreate lowers from 80 to 60 dips
        // on phones before this runs.
        tools.setLayoutParams(new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(this, PICKER_SIZE), ViewGroup.LayoutParams.MATCH_PARENT));
        tools.setOrientation(LinearLayout.VERTICAL);

        _showModel = new ImageView(this);
        FrameLayout.LayoutParams lpShowModel = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Pixels.convertDipsToPixels(this, 60));
        lpShowModel.gravity = Gravity.TOP | Gravity.RIGHT;
        lpShowModel.rightMargin = Pixels.convertDipsToPixels(this, 20);
        lpShowModel.topMargin = Pixels.convertDipsToPixels(this, 20);
        _showModel.setLayoutParams(lpShowModel);
        _showModel.setImageResource(R.drawable.afdpreaderengine_simpledraw_showmodel);
        
        _model = new ImageView(this);
        _modelPopup = new ArrowPopup(this);
        _modelPopup.setContentView(_model);

        _colorPicker = new ListView(this);
        _colorPicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The adapter is given the cells in _colors and ColorPickerCellItem as the row class, so
        // buildColors must have run first.
        _colorAdapter = new AFGenAdapter<ColorPickerCell>(this, _colors, ColorPickerCellItem.class);
        _colorPicker.setAdapter(_colorAdapter);
        // A transparent selector hides the list's own highlight; the selected cell is shown by its
        // frame color instead.
        _colorPicker.setSelector(android.R.color.transparent);
        _colorPicker.setDivider(null);
        _colorPicker.setDividerHeight(0);
        // vertical fading
        _colorPicker.setFadingEdgeLength(25);
        _colorPicker.setVerticalFadingEdgeEnabled(true);
        _colorPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both _colors and _action.getColors(), because buildColors
                // copied the colors in the same order.
                selectColorPickerCell(position);
                _leDraw.onColorChannelModified(INTERNAL_CHANNEL, _action.getColors().get(position));
            }
        });

        // The show-model button is added after the canvas, so it is drawn over it.
        _eventWell.addView(_leDraw);
        _eventWell.addView(_showModel);
        tools.addView(_colorPicker);
        _contents.addView(_eventWell);
        _contents.addView(tools);
        setContentView(_contents);
    }

    /**
     * Build the simple description instance.
     */
    private void buildDescription() {
        // The description uses INTERNAL_CHANNEL, the channel the list click sends colors on,
        // starts with the brush tool, and takes the first action color as its default, so the
        // action must supply at least one color.
        _leDescription = new LEDrawDescription(INTERNAL_CHANNEL, true, false, LEDrawDescription.Tool.BRUSH.getRawValue());
        _leDescription.setDefaultColor(_action.getColors().get(0));
        _leDescription.setPersistent(false);
        _leDescription.setUserInteractionEnable(true);

        // An overlay is added only when the action provides one.
        if (_action.getOverlay() != null) {
            LEDrawDescription.Overlay overlay = _leDescription.new Overlay("__HI__", 50);
            overlay.setImage(_action.getOverlay());

            _leDescription.addOverlay(overlay);
        }

        // The brush is fixed: size 32, step 5, full opacity, with no scatter, no angle tracking
        // and no assistance.
        LEDrawDescription.Brush brush = _leDescription.new Brush();
        brush.setAngle(0);
        brush.setAngleScatter(0.f);
        brush.setAngleTracked(false);
        brush.setAssisted(false);
        brush.setOpacity(1.f);
        brush.setOpacityScatter(0.f);
        brush.setScatteringRadius(0);
        brush.setSize(32);
        brush.setSizeScatter(0.f);
        brush.setStep(5);
        _leDescription.setBrush(brush);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtils.getDeviceType(this) == DeviceUtils.DeviceType.PHONE) {
            // This changes the static PICKER_SIZE before buildUI reads it.
            PICKER_SIZE = 60;
        }

        // getExtras is used without a check, so the intent must carry the extras holding
        // EXTRA_ACTION.
        _action = (AveActionSimpleDraw)getIntent().getExtras().getSerializable(EXTRA_ACTION);

        buildColors();
        buildDescription();
        buildUI();

        // Marks the first cell as selected, to match the description's default color; since
        // _curColor is still 0, the unselect and the select both hit the same cell.
        selectColorPickerCell(0);

        // Without a model, the show-model button never gets a click listener, so tapping it does
        // nothing.
        if (_action.getModel() != null) {
            _modelWrapper = new BitmapWrapper(this, _action.getModel().getAbsoluteFilePath(), this);
            _modelWrapper.load();
        }
    }

    @Override
    public void onDestroy() {
        // Unload comes before destroy, reversing the preload and load done in onGlobalLayout.
        _leDraw.onUnload();
        _leDraw.onDestroy();

        if (_modelWrapper != null) {
            _modelWrapper.destroy();
        }

        super.onDestroy();
    }

    /**
     * Unselect current color, select <code>newColor</code> instead.
     */
    private void selectColorPickerCell(int newColor) {
        ((ColorPickerCell) _colorAdapter.getItem(_curColor)).setSelected(false);
        ((ColorPickerCell) _colorAdapter.getItem(newColor)).setSelected(true);

        // Storing the index lets the next call clear this cell's flag; notifyDataSetChanged makes
        // the list rebind its rows so the frame colors change.
        _curColor = newColor;

        _colorAdapter.notifyDataSetChanged();
    }

    @Override
    public void onValidBitmap(BitmapWrapper wrapper, final Bitmap result) {
        // The bitmap is set on the UI thread because the thread that runs the callback is not
        // fixed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _model.setImageBitmap(result);
            }
        });

        // Only a successfully loaded model makes the show-model button open the popup anchored on
        // it.
        _showModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _modelPopup.show(_showModel);
            }
        });
    }

    @Override
    public void onInvalidBitmap(BitmapWrapper wrapper, final Throwable error) {
        Log.d(TAG, "Unable to load/unloaded model, showModel is disabled");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _model.setImageResource(android.R.color.transparent);
            }
        });

        // Removing the listener disables the button after the model fails to load or is unloaded.
        _showModel.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Uses no enter animation for the screen being returned to and a fade-out for this one.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

}
