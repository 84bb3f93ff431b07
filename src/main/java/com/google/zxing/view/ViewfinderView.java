/*
 * Draws the scanner overlay: a white square frame centred in the view, with each possible result
 * point in yellow on top. possibleResultPoints is filled from outside, so changes to it appear
 * only at the next invalidate. The points are drawn at their coordinates exactly as given, without
 * any mapping from frame to view.
 */
package com.google.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay of the QR scanner: a square frame in the middle and the possible result points the
 * decoder reported for the latest frame.
 */
public final class ViewfinderView extends View {
    /**
     * Possible result points of the latest frame, filled by ViewfinderResultSink.
     */
    public final List<ResultPoint> possibleResultPoints = new ArrayList<>();
    private final Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(6);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The side is three fifths of the shorter edge. For example, a 1080x1920 view gives a side
        // of 648, left 216 and top 636.
        int side = Math.min(getWidth(), getHeight()) * 3 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + side, top + side, paint);
        paint.setColor(Color.YELLOW);
        for (ResultPoint point : possibleResultPoints) {
            canvas.drawPoint(point.getX(), point.getY(), paint);
        }
    }
}
