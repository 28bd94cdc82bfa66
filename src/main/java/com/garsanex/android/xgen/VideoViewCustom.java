/*
 * Overrides measurement so the video view takes a fixed size set from code.
 */
package com.garsanex.android.xgen;

import android.content.Context;
import android.widget.VideoView;

/**
 * A VideoView that measures to the size setDimensions gives it, whatever the layout offers.
 */
public class VideoViewCustom extends VideoView {
    /**
     * Both start at 0, so the view measures 0 by 0 until setDimensions is called.
     */
    private int mForceWidth = 0;
    private int mForceHeight = 0;

    public VideoViewCustom(Context context) {
        super(context);
    }

    public void setDimensions(int width, int height) {
        // The new size takes effect at the next measure pass, which this method does not request.
        mForceWidth = width;
        mForceHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mForceWidth, mForceHeight);
    }
}
