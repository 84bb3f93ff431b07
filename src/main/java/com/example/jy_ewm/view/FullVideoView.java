/*
 * Video view that fills whatever size its parent offers instead of keeping the video's own aspect
 * ratio.
 */
package com.example.jy_ewm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

//用于全屏展示视频
public class FullVideoView extends VideoView {

    public FullVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //设置宽和高
        int width=getDefaultSize(0, widthMeasureSpec);
        int height=getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

}
