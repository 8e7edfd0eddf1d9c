/*
 * Loads every bitmap, icon and animated loader the player screen uses and keeps them in public
 * fields that callers read directly. getInstance creates the single instance on its first call;
 * the constructor runs load, which picks icon sizes from the screen density, then loads the
 * density-independent images and the two GIF loaders from class-path resources through
 * ResourceUtils. The first Context passed must be an Activity, because load casts it to read
 * display metrics. Later calls ignore their argument and return the cached instance, so every
 * resource comes from that first context.
 */
package com.ralvavan.playerscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralvavan.utils.ResourceUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AFPlayerRessources
{
    /**
     * Images shared by all callers; only load sets them, so they never change after the first
     * getInstance.
     */
    public Bitmap               no_thumb;
    public Bitmap               right_arrow;
    public Bitmap               left_arrow;
    public Bitmap               info_background;
    public Bitmap               zone_lecture;
    public BitmapDrawable       pages_background;

    /**
     * Icons whose source file depends on screen density; one of the loadFor...DensityScreen
     * methods sets them.
     */
    public Drawable             ic_menu_pages;
    public Drawable             ic_menu_settings;
    public Drawable             ic_menu_instructions;
    public Drawable             ic_menu_backplayer;
    public Drawable             ic_dialog_instructions;
    public Drawable             ic_dialog_settings;

    /**
     * Animated loaders; each stays null if its GIF fails to load.
     */
    public AFGifView            loading_changepage;
    public AFGifView            loading_changepage_freenavigation;

    private static AFPlayerRessources _instance = null;

    private AFPlayerRessources(Context c)
    {
        this.load(c, this.getClass());
    }

    /**
     * synchronized so two threads racing on the first call cannot build two instances.
     */
    public synchronized static AFPlayerRessources getInstance(Context c)
    {
        if (_instance == null)
            _instance = new AFPlayerRessources(c);
        return _instance;
    }

    private void load(Context c, Class<?> clazz)
    {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Low, medium and high density pick the 36/24, 48/32 and 72/48 px menu/dialog icon sets;
        // any other value, such as a density above high, falls back to the medium set.
        switch (dm.densityDpi)
        {
            case DisplayMetrics.DENSITY_HIGH:
                loadForHighDensityScreen(c, clazz);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                loadForMediumDensityScreen(c, clazz);
                break;
            case DisplayMetrics.DENSITY_LOW:
                loadForLowDensityScreen(c, clazz);
                break;
            default:
                loadForMediumDensityScreen(c, clazz);
                break;
        }

        // These images have a single file loaded whatever the density.
        zone_lecture = ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_zone_lecture_2.png");

        Bitmap tempBitmap = ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_no_thumb.png");
        // The thumbnail placeholder gets a half-transparent black shadow (alpha 128 of 255).
        no_thumb = AFImageUtilities.addShadow(tempBitmap, 8, Color.argb(128, 0, 0, 0));
        // Recycling the source relies on addShadow returning a separate bitmap; if it returned the
        // same object, no_thumb would be recycled too.
        tempBitmap.recycle();

        right_arrow = ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_right_arrow.png");
        left_arrow = ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_left_arrow.png");
        info_background = ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_info_background.png");
        pages_background = new BitmapDrawable(c.getResources(), ResourceUtils.getBitmap(c, clazz, "com/ralvavan/playerscreen/ressources/af_background_pages.png"));
        // Repeat tiling on both axes fills any area with the pattern instead of stretching one
        // copy.
        pages_background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        try {
            InputStream stream = ResourceUtils.getInputStream(c, getClass(), "com/ralvavan/playerscreen/ressources/af_loader.gif");
            BufferedInputStream bstream = new BufferedInputStream(stream);
            // Marks the start with a read limit equal to the bytes available now, so a later
            // reset() can rewind to it as long as no more than that many bytes are read past the
            // mark.
            bstream.mark(stream.available());
            loading_changepage = new AFGifView();
            loading_changepage.setGif(bstream);
            loading_changepage.setInterval(64);
        } catch (IOException e) {
            Log.e("PlayerRessource", "Error when loading af_loader.gif :" + e.getMessage());
        }
        
        try {
            InputStream stream = ResourceUtils.getInputStream(c, getClass(), "com/ralvavan/playerscreen/ressources/loading_page_free_navigation.gif");
            BufferedInputStream bstream = new BufferedInputStream(stream);
            bstream.mark(stream.available());
            loading_changepage_freenavigation = new AFGifView();
            loading_changepage_freenavigation.setGif(bstream);
            loading_changepage_freenavigation.setInterval(64);
        } catch (IOException e) {
            Log.e("PlayerRessource", "Error when loading loading_page_free_navigation.gif :" + e.getMessage());
        }
    }

    /**
     * Sets only the menu and dialog icons; load fills in the remaining fields after this returns.
     */
    private void loadForLowDensityScreen(Context c, Class<?> clazz)
    {
        /*
         * Default icons [36x36]px
         */
        ic_menu_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_36.png", 0);
        ic_menu_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_36.png", 0);
        ic_menu_pages = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_36.png", 0);
        ic_menu_backplayer = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_36.png", 0);

        /*
         * Dialog icons [24x24]px
         */
        ic_dialog_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_24.png", 0);
        ic_dialog_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_24.png", 0);

    }

    private void loadForMediumDensityScreen(Context c, Class<?> clazz)
    {
        /*
         * Default icons [48x48]px
         */
        ic_menu_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_48.png", 0);
        ic_menu_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_48.png", 0);
        ic_menu_pages = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_48.png", 0);
        ic_menu_backplayer = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_48.png", 0);
        /*
         * Dialog icons [32x32]px
         */
        ic_dialog_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_32.png", 0);
        ic_dialog_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_32.png", 0);

    }

    private void loadForHighDensityScreen(Context c, Class<?> clazz)
    {
        /*
         * Default icons [72x72]px
         */
        ic_menu_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_instructions_72.png", 0);
        ic_menu_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_settings_72.png", 0);
        ic_menu_pages = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_pages_72.png", 0);
        ic_menu_backplayer = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_menu_backplayer_72.png", 0);
        /*
         * Dialog icons [48x48]px
         */
        ic_dialog_instructions = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_instructions_48.png", 0);
        ic_dialog_settings = ResourceUtils.getDrawable(c, clazz, "com/ralvavan/playerscreen/ressources/ic_dialog_settings_48.png", 0);
    }

}
