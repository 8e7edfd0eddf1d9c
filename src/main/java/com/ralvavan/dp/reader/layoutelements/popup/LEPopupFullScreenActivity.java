package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.Pixels;

/**
 * Full-screen popup (action 805 with popup type 2): the element of "LESerializableContent"
 * enlarged to the screen (keeping its ratio) on black. It slides in from the bottom (asked by the
 * reader view) and slides out to the bottom; its close button or back closes it.
 */
public class LEPopupFullScreenActivity extends Activity {

    public static final String EXTRA_CONTENT = "LESerializableContent";

    private PopupContentHost _host;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutElementDescription content = (LayoutElementDescription) getIntent().getSerializableExtra(EXTRA_CONTENT);
        if (content == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int[] size = PopupContentHost.computeSize(content, 1.0, metrics.widthPixels, metrics.heightPixels, true);
        _host = new PopupContentHost(this, content);
        _host.setSize(size[0], size[1]);
        root.addView(_host.getView(), new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));

        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.afdpreadermodel_button_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int closeSize = Pixels.convertDipsToPixels(this, 48);
        root.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT));

        setContentView(root);
        _host.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_host != null) {
            _host.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_host != null) {
            _host.onActivityPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_host != null) {
            _host.onActivityResume();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.afdpreader_none, R.anim.afdpreader_slide_top_to_bottom);
    }

    @Override
    protected void onDestroy() {
        if (_host != null) {
            _host.release();
        }
        super.onDestroy();
    }
}
