/*
 * Builds a clickable, focusable view that stacks a black, centred 12-size caption over an image
 * inside one FrameLayout. After construction, the setters swap the caption text or the image. A
 * separate delete-shown flag is only stored and returned here.
 */
package com.evlevex.agent.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageButtonEx extends LinearLayout {

    private TextView _textView = null;
    private ImageView _imageView = null;
    /**
     * Only stored and read back; nothing in this class draws or reacts to it.
     */
    private boolean isShowDel = false;
    private FrameLayout frame= null;
    /**
     * This constructor creates no child views, so the text and image setters need the
     * three-argument constructor.
     */
    public ImageButtonEx(Context context) {
        super(context);
    }
    public ImageButtonEx(Context context, int resid, String text) {
        super(context);
        frame = new FrameLayout(context);
        ViewGroup.LayoutParams btn_params = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frame.setLayoutParams(btn_params);
        _imageView  = new ImageView(context);
        _imageView.setImageResource(resid);
        _textView = new TextView(context);
        _textView.setText(text);

        _textView.setTextColor(Color.BLACK);
        _textView.setGravity(Gravity.CENTER);
        _textView.setTextSize(12);
        // The 60-pixel top padding pushes the caption down inside the frame rather than over the
        // image's top edge.
        _textView.setPadding(0,60,0,0);
        // Index 0 is drawn before index 1, so the caption is layered on top of the image.
        frame.addView(_imageView,0);
        frame.addView(_textView,1);
        setClickable(true);
        setFocusable(true);
        this.addView(frame);
    }

    public  void setBtnText(CharSequence text) {
        _textView.setText(text);
    }
    public  void setBtnImage(Bitmap bm) {
        _imageView.setImageBitmap(bm);
    }
    public  void setImageResource(int resid) {
        _imageView.setImageResource(resid);
    }
    public void setDelShow(boolean isShow) {
        isShowDel = isShow;
    }

    public boolean getDelShow() {
        return  isShowDel;
    }

}
