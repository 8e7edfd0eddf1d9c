/*
 * Describes one menu bar item: its type code, title, text color, image and background paths, and
 * the AveActionDescription used by action items. The type drives two lookups. getDefaultTitle maps
 * it to a localized string resource, and getDefautImageResourceId maps it to a bundled drawable.
 * Each lookup uses -1 for types that have no resource. MenuBarDescription's default bars build
 * items from types alone and, for magazines, fill titles through getDefaultTitle.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.model.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.io.Serializable;

/**
 * One item of the menu bar. The type is both the kind of view MenuBar builds and the action code
 * the reader runs when it is tapped.
 */
public class MenuBarItemDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * setType accepts any int. Codes outside these constants get no default title and no default
     * image.
     */
    public static final int TYPE_SPACE = 0;
    public static final int TYPE_CLOSE = 1;
    public static final int TYPE_SETTINGS = 2;
    public static final int TYPE_HELP = 3;
    public static final int TYPE_BROWSER = 4;
    public static final int TYPE_ABIG = 5;
    public static final int TYPE_ASMALL = 6;
    public static final int TYPE_SUMMARY = 7;
    public static final int TYPE_TITLE = 8;
    public static final int TYPE_PAGE_LABEL = 9;
    public static final int TYPE_ACTION = 10;
    public static final int TYPE_ADD_BOOKMARK = 11;
    public static final int TYPE_ADD_NOTE = 12;
    public static final int TYPE_SHOW_BOOKMARKS = 13;
    public static final int TYPE_STACKBAR = 14;
    public static final int TYPE_GALLERY = 19;

    private int _type;
    private String _title;
    /**
     * Items are white unless a text color is set.
     */
    private int _textColor = Color.WHITE;
    private String _imageFilePath;
    private String _backgroundFilePath;
    private AveActionDescription _aveAction;

    /**
     * This leaves the type at 0, which is TYPE_SPACE, until setType is called.
     */
    public MenuBarItemDescription() {
    }

    public MenuBarItemDescription(int type) {
        _type = type;
    }

    public MenuBarItemDescription(int type, String title) {
        _type = type;
        _title = title;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * @return the localized title of the item's type, or null for types without one
     */
    public String getDefaultTitle(Context context) {
        int resId = getDefaultTitleResourceId(_type);
        // -1 means the type has no title resource. Example: TYPE_PAGE_LABEL (9) falls to the
        // default case, gets -1 and returns null. A null context also gives null, without touching
        // resources.
        return resId == -1 || context == null ? null : context.getString(resId);
    }

    /**
     * The method is static, so it maps a type without an item instance. TYPE_BROWSER and
     * TYPE_STACKBAR share one string. TYPE_SPACE, TYPE_TITLE, TYPE_PAGE_LABEL and TYPE_ACTION have
     * no title.
     */
    static int getDefaultTitleResourceId(int type) {
        switch (type) {
        case TYPE_CLOSE:
            return R.string.afdpreadermodel_menubar_item_close;
        case TYPE_SETTINGS:
            return R.string.afdpreadermodel_menubar_item_settings;
        case TYPE_HELP:
            return R.string.afdpreadermodel_menubar_item_help;
        case TYPE_BROWSER:
        case TYPE_STACKBAR:
            return R.string.afdpreadermodel_menubar_item_browser;
        case TYPE_ABIG:
            return R.string.afdpreadermodel_menubar_item_abig;
        case TYPE_ASMALL:
            return R.string.afdpreadermodel_menubar_item_asmall;
        case TYPE_SUMMARY:
            return R.string.afdpreadermodel_menubar_item_summary;
        case TYPE_ADD_BOOKMARK:
            return R.string.afdpreadermodel_menubar_item_addbookmark;
        case TYPE_ADD_NOTE:
            return R.string.afdpreadermodel_menubar_item_addnote;
        case TYPE_SHOW_BOOKMARKS:
            return R.string.afdpreadermodel_menubar_item_showbookmarks;
        case TYPE_GALLERY:
            return R.string.afdpreadermodel_menubar_item_gallery;
        default:
            return -1;
        }
    }

    public int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor) {
        _textColor = textColor;
    }

    /**
     * @return the bundled image of the item's type, -1 when there is none
     */
    public int getDefautImageResourceId() {
        // Only close, settings and help have a bundled image. Any other type, such as
        // TYPE_SUMMARY, gives -1.
        switch (_type) {
        case TYPE_CLOSE:
            return R.drawable.afdpreadermodel_button_close;
        case TYPE_SETTINGS:
            return R.drawable.afdpreadermodel_button_settings;
        case TYPE_HELP:
            return R.drawable.afdpreadermodel_button_help;
        default:
            return -1;
        }
    }

    public String getImageFilePath() {
        return _imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        _imageFilePath = imageFilePath;
    }

    /**
     * @return the background image path; a name containing ".9." is drawn as a nine-patch
     */
    public String getBackgroundFilePath() {
        return _backgroundFilePath;
    }

    public void setBackgroundFilePath(String backgroundFilePath) {
        _backgroundFilePath = backgroundFilePath;
    }

    /** @return the action run by TYPE_ACTION items */
    public AveActionDescription getAveAction() {
        return _aveAction;
    }

    /**
     * Items of other types keep null here unless it is set.
     */
    public void setAveAction(AveActionDescription aveAction) {
        _aveAction = aveAction;
    }
}
