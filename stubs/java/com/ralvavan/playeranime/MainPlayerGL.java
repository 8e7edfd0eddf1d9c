/*
 * Stand-in: the animated (OpenGL) comic player is not rebuilt. This activity accepts the intent
 * ReaderFactory sends for animated comics and only says which comic folder it was asked to play.
 */
package com.ralvavan.playeranime;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class MainPlayerGL extends Activity {

    public static final String EXTRA_AVE_PATH = "AvePath";
    public static final String EXTRA_USER_ID = "UserID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String comicPath = getIntent().getStringExtra(EXTRA_AVE_PATH);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText("The animated comic player is not available.\nComic folder: " + comicPath);
        setContentView(textView);
    }
}
