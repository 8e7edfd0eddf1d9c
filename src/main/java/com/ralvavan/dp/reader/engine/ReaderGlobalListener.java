package com.ralvavan.dp.reader.engine;

import android.content.res.Configuration;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

import java.util.ArrayList;

/**
 * Hub of reader-wide listeners. Listeners may remove themselves while being notified, so every
 * perform method walks a copy of its list.
 */
public class ReaderGlobalListener {

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    public interface OnGoToPageInArticleListener {
        void onGoToPageInArticle(LayoutContainer layoutContainer, int articleIndex, int pageIndex);
    }

    public interface OnGoToWebListener {
        void onGoToWeb(LayoutElement<?> sender, String url);
    }

    private final ArrayList<OnConfigurationChangedListener> _configurationListeners = new ArrayList<OnConfigurationChangedListener>();
    private final ArrayList<OnGoToPageInArticleListener> _goToPageListeners = new ArrayList<OnGoToPageInArticleListener>();
    private final ArrayList<OnGoToWebListener> _goToWebListeners = new ArrayList<OnGoToWebListener>();
    private final ArrayList<LESubLayout.SubLayoutEventListener> _subLayoutListeners = new ArrayList<LESubLayout.SubLayoutEventListener>();
    private final ArrayList<LayoutElementMedia.MediaEventListener> _mediaListeners = new ArrayList<LayoutElementMedia.MediaEventListener>();

    public ReaderGlobalListener() {
    }

    public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        if (listener != null && !_configurationListeners.contains(listener)) {
            _configurationListeners.add(listener);
        }
    }

    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        _configurationListeners.remove(listener);
    }

    public void performConfigurationChanged(Configuration newConfig) {
        for (OnConfigurationChangedListener listener : new ArrayList<OnConfigurationChangedListener>(_configurationListeners)) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void addOnGoToPageInArticleListener(OnGoToPageInArticleListener listener) {
        if (listener != null && !_goToPageListeners.contains(listener)) {
            _goToPageListeners.add(listener);
        }
    }

    public void performGoToPageInArticle(LayoutContainer layoutContainer, int articleIndex, int pageIndex) {
        for (OnGoToPageInArticleListener listener : new ArrayList<OnGoToPageInArticleListener>(_goToPageListeners)) {
            listener.onGoToPageInArticle(layoutContainer, articleIndex, pageIndex);
        }
    }

    public void addOnGoToWebListener(OnGoToWebListener listener) {
        if (listener != null && !_goToWebListeners.contains(listener)) {
            _goToWebListeners.add(listener);
        }
    }

    public void performGoToWeb(LayoutElement<?> sender, String url) {
        for (OnGoToWebListener listener : new ArrayList<OnGoToWebListener>(_goToWebListeners)) {
            listener.onGoToWeb(sender, url);
        }
    }

    /**
     * The reader view is gone: every listener is dropped so the hub keeps no controller alive.
     */
    public void performOnReleased(ReaderView readerView) {
        _configurationListeners.clear();
        _goToPageListeners.clear();
        _goToWebListeners.clear();
        _subLayoutListeners.clear();
        _mediaListeners.clear();
    }

    /**
     * The reader view hands these to every sub-layout element it loads.
     */
    public void addSubLayoutListener(LESubLayout.SubLayoutEventListener listener) {
        if (listener != null && !_subLayoutListeners.contains(listener)) {
            _subLayoutListeners.add(listener);
        }
    }

    public ArrayList<LESubLayout.SubLayoutEventListener> getSubLayoutListeners() {
        return new ArrayList<LESubLayout.SubLayoutEventListener>(_subLayoutListeners);
    }

    /**
     * The reader view hands these to every media element it loads.
     */
    public void addMediaListener(LayoutElementMedia.MediaEventListener listener) {
        if (listener != null && !_mediaListeners.contains(listener)) {
            _mediaListeners.add(listener);
        }
    }

    public ArrayList<LayoutElementMedia.MediaEventListener> getMediaListeners() {
        return new ArrayList<LayoutElementMedia.MediaEventListener>(_mediaListeners);
    }
}
