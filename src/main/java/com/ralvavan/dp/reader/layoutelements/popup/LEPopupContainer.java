package com.ralvavan.dp.reader.layoutelements.popup;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.widgets.ArrowPopup;

/**
 * In-page popup (action 805, popup type 0): a layout element shown in an arrow popup next to the
 * element that asked for it, at the size it would have in the page (its frame times the page's
 * screen-fit scale, within the screen). The element runs while the popup shows and is destroyed
 * when it is dismissed. Its actions go to the reader's action controller.
 */
public class LEPopupContainer extends ArrowPopup {

    private final PopupContentHost _host;
    private final int _width;
    private final int _height;

    public LEPopupContainer(Context context, LayoutElementDescription content, double initialScale) {
        super(context);
        _host = new PopupContentHost(context, content);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The room is 90% of the screen width and 70% of its height. There is no upscale, so the
        // element is never larger than its page size.
        int[] size = PopupContentHost.computeSize(content, initialScale, (int) (metrics.widthPixels * 0.9),
                (int) (metrics.heightPixels * 0.7), false);
        _width = size[0];
        _height = size[1];
        _host.setSize(_width, _height);
        // The host view has the element's size, as setSize requires.
        _host.getView().setLayoutParams(new FrameLayout.LayoutParams(_width, _height));
        setContentView(_host.getView());
    }

    /**
     * Shows the popup pointing at the anchor and starts its element.
     */
    @Override
    public void show(View anchor) {
        if (anchor == null) {
            // Nothing to point at (an action without sender view).
            return;
        }
        // Wired before it starts, so the element's first actions already reach the reader.
        connectToReader(anchor);
        super.show(anchor);
        _host.start();
    }

    /**
     * Gives the element the reader's action controller and global listeners, found among the
     * anchor's parents.
     */
    private void connectToReader(View anchor) {
        LayoutElement<?> element = _host.getElement();
        if (element == null || anchor == null) {
            return;
        }
        ViewParent parent = anchor.getParent();
        // Climbs to the nearest ReaderView. An anchor outside a reader leaves the element with no
        // action controller or global listeners.
        while (parent != null && !(parent instanceof ReaderView)) {
            parent = parent.getParent();
        }
        if (!(parent instanceof ReaderView)) {
            return;
        }
        ReaderView readerView = (ReaderView) parent;
        element.setOnActionListener(readerView.getAveActionController());
        if (element instanceof LayoutElementMedia) {
            for (LayoutElementMedia.MediaEventListener listener : readerView.getGlobalListener().getMediaListeners()) {
                ((LayoutElementMedia<?>) element).addMediaEventListener(listener);
            }
        }
        if (element instanceof LESubLayout) {
            for (LESubLayout.SubLayoutEventListener listener : readerView.getGlobalListener().getSubLayoutListeners()) {
                ((LESubLayout) element).addSubLayoutListener(listener);
            }
        }
    }

    /**
     * Stops and destroys the element once the popup is gone.
     */
    @Override
    public void onFinishedDisappear(View sender) {
        super.onFinishedDisappear(sender);
        // Release first: it takes the element out of its event well and destroys it. The now-empty
        // well is then detached from the popup.
        _host.release();
        if (_host.getView().getParent() instanceof ViewGroup) {
            ((ViewGroup) _host.getView().getParent()).removeView(_host.getView());
        }
    }
}
