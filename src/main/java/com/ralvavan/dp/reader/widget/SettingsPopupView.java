/*
 * Builds a popup of three checkboxes and a row of radio buttons bound to a shared ReaderSettings
 * object. The constructor lays out the controls and then calls refresh, and show calls refresh
 * again, so the controls match the settings each time the popup appears. User changes reach the
 * settings through two listeners, one shared by the checkboxes and one on the radio group. Both
 * return early while _isRefreshing is set.
 */
package com.ralvavan.dp.reader.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.ArrowPopup;

/**
 * Popup editing the document's reader settings: zoom, snap, reading-zone detection and page
 * display. Each control writes its setting at once, so the views listening to
 * the settings follow; the controls are refreshed from the settings each time the popup shows.
 */
public class SettingsPopupView extends ArrowPopup {

    /**
     * Page display modes offered, in the order of the radio buttons.
     */
    private static final Constants.PageDisplay[] PAGE_DISPLAYS = {
            Constants.PageDisplay.PageDisplayDefault, Constants.PageDisplay.PageDisplayFit, Constants.PageDisplay.PageDisplayFill };
    /**
     * String ids parallel to PAGE_DISPLAYS: index i labels mode i, so both arrays must keep the
     * same length and order, because the constructor and refresh index them with the same i.
     */
    private static final int[] PAGE_DISPLAY_LABELS = {
            R.string.afdpreader_settings_page_display_default, R.string.afdpreader_settings_page_display_fit, R.string.afdpreader_settings_page_display_fill };

    protected ReaderSettings _readerSettings;

    private CheckBox _zoomCheckBox;
    private CheckBox _snapCheckBox;
    private CheckBox _rmDetectorCheckBox;
    private RadioGroup _pageDisplayGroup;
    /**
     * Parallel to PAGE_DISPLAYS; the radio group reports a button's generated id, and the index of
     * the matching button picks the mode.
     */
    private RadioButton[] _pageDisplayButtons;
    /**
     * Set while the controls are refreshed, so their listeners don't write back.
     */
    private boolean _isRefreshing;

    public SettingsPopupView(Context context, ReaderSettings readerSettings) {
        super(context);
        _readerSettings = readerSettings;

        int padding = Pixels.convertDipsToPixels(context, 10);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        content.addView(createLabel(R.string.afdpreader_settings_title, 16));

        _zoomCheckBox = createCheckBox(content, R.string.afdpreader_settings_zoom);
        _snapCheckBox = createCheckBox(content, R.string.afdpreader_settings_snap);
        _rmDetectorCheckBox = createCheckBox(content, R.string.afdpreader_settings_rm_detector);

        TextView pageDisplayLabel = createLabel(R.string.afdpreader_settings_page_display, 14);
        pageDisplayLabel.setPadding(0, padding, 0, 0);
        content.addView(pageDisplayLabel);

        _pageDisplayGroup = new RadioGroup(context);
        _pageDisplayGroup.setOrientation(RadioGroup.HORIZONTAL);
        _pageDisplayButtons = new RadioButton[PAGE_DISPLAYS.length];
        for (int i = 0; i < PAGE_DISPLAYS.length; i++) {
            RadioButton button = new RadioButton(context);
            // RadioGroup identifies the checked button by view id, so each button needs its own
            // id; generateViewId supplies one that does not clash with generated resource ids.
            button.setId(View.generateViewId());
            button.setText(PAGE_DISPLAY_LABELS[i]);
            button.setTextColor(Color.WHITE);
            _pageDisplayButtons[i] = button;
            _pageDisplayGroup.addView(button);
        }
        // Maps the checked id back to an index by scanning the buttons; an id that matches no
        // button, such as the -1 reported by clearCheck, writes nothing.
        _pageDisplayGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (_isRefreshing) {
                    return;
                }
                for (int i = 0; i < _pageDisplayButtons.length; i++) {
                    if (_pageDisplayButtons[i].getId() == checkedId) {
                        _readerSettings.setPageDisplay(PAGE_DISPLAYS[i]);
                    }
                }
            }
        });
        content.addView(_pageDisplayGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        // Called only after every control exists, because refresh touches all of them; the flag it
        // sets keeps construction from writing to the settings.
        refresh();
    }

    private TextView createLabel(int textId, int textSize) {
        TextView label = new TextView(getContext());
        label.setText(textId);
        label.setTextColor(Color.WHITE);
        label.setTextSize(textSize);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.LEFT);
        return label;
    }

    /**
     * The shared listener field is already assigned here, because instance initializers run right
     * after super(context) and before the rest of the constructor body.
     */
    private CheckBox createCheckBox(LinearLayout parent, int textId) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(textId);
        checkBox.setTextColor(Color.WHITE);
        checkBox.setOnCheckedChangeListener(_onCheckedChangeListener);
        parent.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return checkBox;
    }

    /**
     * One listener serves all three checkboxes and tells them apart by identity against the
     * fields, so a new checkbox needs its own branch here.
     */
    private final CompoundButton.OnCheckedChangeListener _onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (_isRefreshing) {
                return;
            }
            if (buttonView == _zoomCheckBox) {
                _readerSettings.setCanZoom(isChecked);
            } else if (buttonView == _snapCheckBox) {
                _readerSettings.setSnapActivated(isChecked);
            } else if (buttonView == _rmDetectorCheckBox) {
                _readerSettings.setRMDetectorActivated(isChecked);
            }
        }
    };

    /**
     * Sets the controls from the settings.
     */
    public void refresh() {
        _isRefreshing = true;
        _zoomCheckBox.setChecked(_readerSettings.canZoom());
        _snapCheckBox.setChecked(_readerSettings.isSnapActivated());
        _rmDetectorCheckBox.setChecked(_readerSettings.isRMDetectorActivated());
        // Clearing first leaves no button checked when the settings hold a mode missing from
        // PAGE_DISPLAYS; otherwise check selects the one matching button.
        _pageDisplayGroup.clearCheck();
        for (int i = 0; i < PAGE_DISPLAYS.length; i++) {
            if (PAGE_DISPLAYS[i] == _readerSettings.getPageDisplay()) {
                _pageDisplayGroup.check(_pageDisplayButtons[i].getId());
            }
        }
        // The flag is reset only after every control is set, so none of the callbacks fired above
        // writes back.
        _isRefreshing = false;
    }

    @Override
    public void show(View anchor) {
        // Refreshing before showing makes changes made to the settings elsewhere while the popup
        // was hidden appear in the controls.
        refresh();
        super.show(anchor);
    }
}
