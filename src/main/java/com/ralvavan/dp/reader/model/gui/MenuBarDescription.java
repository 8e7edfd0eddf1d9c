/*
 * Describes the menu bar as plain settings (type, height, position, color, translucency,
 * background image) and an ordered item list, and builds the two default bars. Field initializers
 * give a normal bar at the top that is translucent and 44 dips high. getDefaultPDFMenubar and
 * getDefaultMAGMenubar only add items to a fresh bar. The magazine bar also fills each item's
 * title from the string resource of its type, so it needs a Context.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar: its look and its items, in display order.
 */
public class MenuBarDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Default height of the menu bar, in dips. */
    public static int sMenuBarHeight = 44;

    public static final int BAR_TYPE_DEFAULT = 0;
    public static final int BAR_TYPE_NONE = 2;

    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;

    private int _barType = BAR_TYPE_DEFAULT;
    /**
     * The value is copied from sMenuBarHeight when the object is built. Changing the static field
     * later affects only bars created afterwards.
     */
    private int _height = sMenuBarHeight;
    private int _position = POSITION_TOP;
    private int _color = 0xFF222222;
    private boolean _translucent = true;
    private String _backgroundImageFilePath;
    private List<MenuBarItemDescription> _items = new ArrayList<MenuBarItemDescription>();

    /**
     * Default bar of PDF documents: close, the page label, settings and help.
     */
    public static MenuBarDescription getDefaultPDFMenubar() {
        MenuBarDescription menuBar = new MenuBarDescription();
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_CLOSE));
        // Space items are ordinary entries in the list. They count in getItems, and
        // containsItem(TYPE_SPACE) returns true for this bar.
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_SPACE));
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_PAGE_LABEL));
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_SPACE));
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_SETTINGS));
        menuBar.addItem(new MenuBarItemDescription(MenuBarItemDescription.TYPE_HELP));
        return menuBar;
    }

    /**
     * Default bar of magazine documents: close, summary, the article strip, settings and help,
     * titled with the localized default titles.
     */
    public static MenuBarDescription getDefaultMAGMenubar(Context context) {
        MenuBarDescription menuBar = new MenuBarDescription();
        // The array order is the display order of the items.
        int[] types = {
                MenuBarItemDescription.TYPE_CLOSE, MenuBarItemDescription.TYPE_SUMMARY, MenuBarItemDescription.TYPE_SPACE,
                MenuBarItemDescription.TYPE_STACKBAR, MenuBarItemDescription.TYPE_SETTINGS, MenuBarItemDescription.TYPE_HELP
        };
        for (int type : types) {
            MenuBarItemDescription item = new MenuBarItemDescription(type);
            // TYPE_SPACE has no default title, so its title is null. TYPE_STACKBAR gets the
            // browser title. With a null context, every title is null.
            item.setTitle(item.getDefaultTitle(context));
            menuBar.addItem(item);
        }
        return menuBar;
    }

    /**
     * @return 0 for a normal bar, 2 for no bar
     */
    public int getBarType() {
        return _barType;
    }

    public void setBarType(int barType) {
        _barType = barType;
    }

    /** @return the items, in display order, never null */
    public List<MenuBarItemDescription> getItems() {
        return _items;
    }

    /**
     * Null items are ignored. Duplicate types are kept, and each one gets its own entry.
     */
    public void addItem(MenuBarItemDescription item) {
        if (item != null) {
            _items.add(item);
        }
    }

    /**
     * This is a linear scan that stops at the first item of that type. It returns false on an
     * empty bar.
     */
    public boolean containsItem(int type) {
        for (MenuBarItemDescription item : _items) {
            if (item.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** @return the height in dips */
    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }

    /**
     * @return 0 bottom, 1 top
     */
    public int getPosition() {
        return _position;
    }

    public void setPosition(int position) {
        _position = position;
    }

    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        _color = color;
    }

    public boolean isTranslucent() {
        return _translucent;
    }

    public void setTranslucent(boolean translucent) {
        _translucent = translucent;
    }

    public String getBackgroundImageFilePath() {
        return _backgroundImageFilePath;
    }

    public void setBackgroundImageFilePath(String backgroundImageFilePath) {
        _backgroundImageFilePath = backgroundImageFilePath;
    }
}
