package com.ralvavan.dp.reader.layoutelements.popup;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Full-screen popup (action 805 with popup type 2): the element of "LESerializableContent"
 * enlarged to the screen (keeping its ratio) on black. It slides in from the bottom (asked by the
 * reader view) and slides out to the bottom; its close button or back closes it.
 */
public class LEPopupFullScreenActivity extends PopupHostActivity {

    public static final String EXTRA_CONTENT = "LESerializableContent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutElementDescription content = setUpWindow(EXTRA_CONTENT);
        if (content == null) {
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With scale 1 and upscale, the frame only sets the ratio. The element is enlarged until
        // it meets the screen's width or height.
        int[] size = PopupContentHost.computeSize(content, 1.0, metrics.widthPixels, metrics.heightPixels, true);
        _host = new PopupContentHost(this, content);
        _host.setSize(size[0], size[1]);
        root.addView(_host.getView(), new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));

        addCloseButton(root, 48);

        setContentView(root);
        _host.start();
    }

    @Override
    public void finish() {
        super.finish();
        // The activity brought back does not animate; this one slides out to the bottom.
        overridePendingTransition(R.anim.afdpreader_none, R.anim.afdpreader_slide_top_to_bottom);
    }
}
