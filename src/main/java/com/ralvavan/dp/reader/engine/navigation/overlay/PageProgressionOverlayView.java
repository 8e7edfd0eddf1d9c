/*
 * Shows a dimmed overlay with a centered 45dp cycle progress bar over a page while that page's
 * resources are unavailable. setModel resets the bar, detaches the listeners from the previous
 * page, and then updateUI either hides the overlay or shows it. When it shows the overlay,
 * updateUI seeds the bar with any known progress and attaches two property listeners to the page
 * status. From then on, status events drive the view: progress events switch the bar to
 * determinate and set its value, and availability events hide or show the overlay.
 */
package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.spinner.CycleProgressBar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

@SuppressLint("ViewConstructor")
public class PageProgressionOverlayView extends FrameLayout
{
    private CycleProgressBar _resourcesProgressBar;

    private Page _model;

    public PageProgressionOverlayView(Context context)
    {
        super(context);
        buildUI();
    }

    private void buildUI()
    {
        // Black at alpha 100 of 255 dims the page underneath rather than hiding it.
        setBackgroundColor(Color.argb(100, 0, 0, 0));

        // Init the progress bar
        _resourcesProgressBar = new CycleProgressBar(getContext());
        _resourcesProgressBar.setLayoutParams(new FrameLayout.LayoutParams(Pixels.convertDipsToPixels(getContext(), 45), Pixels
                .convertDipsToPixels(getContext(), 45), Gravity.CENTER));

        addView(_resourcesProgressBar);
    }

    /*****************************************************************************
     * Properties listener
     *****************************************************************************/

    PropertyChangeListener _resourcesProgressListener = new PropertyChangeListener()
    {

        // The event's new value must be an Integer; the first progress event ends the
        // indeterminate spin and shows real progress.
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            final int progress = ((Integer)event.getNewValue()).intValue();

            _resourcesProgressBar.setIndeterminateEnabled(false);
            _resourcesProgressBar.setProgress(progress);
        }
    };

    PropertyChangeListener _resourcesAvailableListener = new PropertyChangeListener()
    {

        // The new value must be a Boolean; true hides the overlay and false shows it again.
        @Override
        public void propertyChange(PropertyChangeEvent event)
        {
            final boolean isAvailable = ((Boolean)event.getNewValue()).booleanValue();
            if (isAvailable)
                hideView();
            else
                showView();
        }
    };

    /**
     * Registers each listener under its own property name on the current model's status, and does
     * nothing while there is no model or status. The listeners are held in fields so that
     * unbindPagePropertiesListener can pass the very same instances to remove.
     */
    public void bindPagePropertiesListener()
    {
        if (_model != null && _model.getStatus() != null)
        {
            _model.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), _resourcesProgressListener);
            _model.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesAvailableListener);
        }
    }

    public void unbindPagePropertiesListener()
    {
        if (_model != null && _model.getStatus() != null)
        {
            _model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESPROGRESS.toString(), _resourcesProgressListener);
            _model.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesAvailableListener);
        }
    }

    /******************************************************************************
     * Overlay methods
     ******************************************************************************/

    @SuppressLint("NewApi")
    private void hideView()
    {
        // From API 11 only alpha changes, so the visibility state is untouched; older releases use
        // INVISIBLE, which still keeps the view's layout space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setAlpha(0f);
        else
            setVisibility(View.INVISIBLE);
    }

    @SuppressLint("NewApi")
    private void showView()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setAlpha(1f);
        else
            setVisibility(View.VISIBLE);
    }

    public void updateUI(Page newModel)
    {
        _model = newModel;

        // A null model or a page whose resources are already available hides the overlay.
        if (_model == null || _model.getStatus().isResourcesAvailable())
        {
            hideView();
        }
        else
        {
            // Update content
            if (_model.getStatus().getResourcesProgress() > 0)
            {
                // Only positive progress is pushed to the bar; at zero the bar keeps its current
                // indeterminate state.
                _resourcesProgressBar.setVisibility(View.VISIBLE);
                _resourcesProgressBar.setIndeterminateEnabled(false);
                _resourcesProgressBar.setProgress(_model.getStatus().getResourcesProgress());
            }

            showView();
            // Binding happens only on the unavailable path, so a page that is already available
            // gets no listeners.
            bindPagePropertiesListener();
        }
    }

    public void resetProgressBar()
    {
        if (_resourcesProgressBar != null)
        {
            // Back to zero and spinning, the state the bar shows until a progress event arrives.
            _resourcesProgressBar.setProgress(0);
            _resourcesProgressBar.setIndeterminateEnabled(true);
        }
    }

    public void setModel(Page model)
    {
        if (model != null)
        {
            // Order matters here: unbind runs while _model still holds the previous page, so that
            // page's listeners are removed before updateUI replaces it. A null model is ignored
            // and leaves the current binding in place.
            resetProgressBar();
            unbindPagePropertiesListener();

            updateUI(model);
        }
    }

    public void removeIndeterminateState()
    {
        _resourcesProgressBar.removeIndeterminateState();
    }

}
