package com.ralvavan.playerscreen.globalization;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the comic player, by key (English). An unknown key is returned as is.
 */
public class AFLocalizedStrings {

    private static AFLocalizedStrings _instance;

    private final Map<String, String> _texts = new HashMap<String, String>();

    public static synchronized AFLocalizedStrings getInstance() {
        if (_instance == null) {
            _instance = new AFLocalizedStrings();
        }
        return _instance;
    }

    private AFLocalizedStrings() {
        text("mode_guided_navigation", "Guided navigation");
        text("mode_free_navigation", "Free navigation");
        text("loading_player", "Loading");
        text("dialog_error_title", "Error");
        text("error_messages_outofmemory", "There is not enough memory to show this page.");
        text("error_messages_comic", "This comic cannot be read.");
        text("dialog_settings_title", "Settings");
        text("settings_mask", "Hide the rest of the page");
        text("settings_keypad", "Turn with the keypad");
        text("dialog_button_ok", "OK");
        text("dialog_instructions_title", "Instructions");
        text("dialog_pages_title", "Pages");
        text("instructions_title", "The screen has three zones:");
        text("instructions_zone1_title", "1. Left edge");
        text("instructions_zone1_content", "Tap to go back one scene (one page in free navigation).");
        text("instructions_zone2_title", "2. Right edge");
        text("instructions_zone2_content", "Tap to go forward one scene (one page in free navigation).");
        text("instructions_zone3_title", "3. Centre");
        text("instructions_zone3_content_part1", "Double tap to switch between guided and free navigation.");
        text("instructions_zone3_content_part2", "Pinch to zoom; the page then moves freely under your finger.");
        text("instructions_zone3_content_part3", "Tap once to open the menu.");
        text("instructions_footer_part1", "In guided navigation, swipe left or right to change scene.");
        text("instructions_footer_part2", "In free navigation, drag the page past its edge to turn it.");
        text("instructions_footer_part3", "The menu lists the pages and the settings.");
        text("instructions_footer_part4", "Enjoy your reading!");
        text("menu_pages", "Pages");
        text("menu_settings", "Settings");
        text("menu_instructions", "Instructions");
        text("menu_close", "Close");
        text("page_number", "Page %d");
    }

    private void text(String key, String text) {
        _texts.put(key, text);
    }

    public String getString(String key) {
        String text = _texts.get(key);
        return text != null ? text : key;
    }
}
