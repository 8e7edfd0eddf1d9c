package com.ralvavan.dp.reader.reflow;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderBarManager;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.ReflowSettings;
import com.ralvavan.utils.DisplayStateType;

/**
 * Owns the reflow popup, title bar and button menu bar built on the reader view, and forwards
 * show, hide and text calls to them.
 */
public class ReflowManager
{
    private ReaderActivity _controller;
    private ReaderView _readerView;
    private AVEDocument _aveDoc;

    private ReflowPopup _reflowPopup;
    private ReflowTitleBar _reflowTitleBar;
    private ReflowButtonMenuBar _reflowButtonMenuBar;
    private ReaderBarManager _readerBarManager;

    public ReflowManager(ReaderActivity controller, ReaderView readerView, AVEDocument aveDoc, ReaderBarManager readerBarManager)
    {
        _controller = controller;
        _readerView = readerView;
        _readerBarManager = readerBarManager;
        _aveDoc = aveDoc;

        // Each widget adds itself to the reader view on construction, so one manager per reader
        // view.
        _reflowPopup = new ReflowPopup(_controller, _readerView);
        _reflowTitleBar = new ReflowTitleBar(_controller, _readerView);
        _reflowButtonMenuBar = new ReflowButtonMenuBar(_controller, _readerView, this);
    }

    /**
     * Set the OnReflowPopupListener when the reflow mode is set
     *
     * @param reflowPopupListener
     * @param reflowTitleBarListener
     */
    public void setReflowManagerListener(OnReflowPopupListener reflowPopupListener, OnReflowTitleBarListener reflowTitleBarListener)
    {
        if(_aveDoc.getReflowSettings().getReadingMode() == ReflowSettings.REFLOW_MODE)
        {
            _reflowPopup.setOnReflowPopupListener(reflowPopupListener);
        }
    }

    /**
     * Returns the ReflowPopup
     *
     * @return _reflowPopup
     */
    public ReflowPopup getReflowPopup()
    {
        return _reflowPopup;
    }

    /**
     * Removes the reflow popup from the view hierarchy
     */
    public void removeReflowPopup()
    {
        _reflowPopup.removeReflowPopup();
    }

    /**
     * Enable or disable the spinner inside the reflow popup
     *
     * @param enable
     */
    public void enablePopupSpinner(boolean enable)
    {
        _reflowPopup.enableSpinner(enable);
    }

    /**
     * Set the title inside the Reflow popup
     *
     * @param articleTitle
     */
    public void setPopupTitle(String articleTitle)
    {
        _reflowPopup.setTitle(articleTitle);
    }

    /**
     * Set the article title in the title bar text
     *
     * @param articleTitle
     */
    public void setTitleBarText(String articleTitle)
    {
        _reflowTitleBar.setText(articleTitle);
    }

    /**
     * Returns the reflowTitleBar
     *
     * @return _reflowTitleBar
     */
    public ReflowTitleBar getReflowTitleBar()
    {
        return _reflowTitleBar;
    }

    /**
     * Set the reflowTitleBar
     *
     * @param reflowTitleBar
     */
    public void setReflowTitleBar(ReflowTitleBar reflowTitleBar)
    {
        _reflowTitleBar = reflowTitleBar;
    }

    /**
     * Show or hide the title bar
     *
     * @param enable define if the titleBar should be shown
     */
    public void enableTitleBar(boolean enable)
    {
        _reflowTitleBar.enableTitleBar(enable);
    }

    /**
     * Gets ReaderBarManager
     *
     * @return readerBarManager
     */
    public ReaderBarManager getReaderBarManager()
    {
        return _readerBarManager;
    }

    /**
     * Set the ReaderBarManager
     *
     * @param readerBarManager
     */
    public void setReaderBarManager(ReaderBarManager readerBarManager)
    {
        _readerBarManager = readerBarManager;
    }

    /**
     * Enable or disable the buttonMenuBar
     *
     * @param enable
     */
    public void enableButtonMenuBar(boolean enable)
    {
        _reflowButtonMenuBar.enableButton(enable);
    }

    /**
     * Hide the browser bar
     *
     * @param displayStateType
     */
    public void hideBrowserBar(DisplayStateType displayStateType)
    {
        _reflowButtonMenuBar.hideBrowserBar(displayStateType);
    }

    /**
     * Show the browser bar
     *
     * @param displayStateType
     */
    public void showBrowserBar(DisplayStateType displayStateType)
    {
        _reflowButtonMenuBar.showBrowserBar(displayStateType);
    }
}
