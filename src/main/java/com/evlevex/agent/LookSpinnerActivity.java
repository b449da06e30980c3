/*
 * Builds its whole screen in code from a single ImageView, with no layout resource and nothing to
 * tap.
 */
package com.evlevex.agent;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the photo at imgPath as a plain image.
 */
public class LookSpinnerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // decodeFile gives null for a missing or undecodable file, and a null bitmap leaves the
        // view blank.
        imageView.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("imgPath")));
        setContentView(imageView);
    }
}
