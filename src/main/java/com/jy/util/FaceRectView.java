/*
 * Draws green outlines over the camera preview for tracked faces. Callers put TrackedFace entries
 * into faceList and invalidate the view, and onDraw strokes each face that has a rect; faces
 * without one are skipped. The CopyOnWriteArrayList lets another thread add or clear faces while
 * onDraw walks a snapshot, and clearFaceInfo uses postInvalidate, which may be called off the UI
 * thread.
 */
package com.jy.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.camera.TrackedFace;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transparent overlay above the camera preview that outlines every face in faceList.
 */
public class FaceRectView extends View {
    public final List<TrackedFace> faceList = new CopyOnWriteArrayList<>();
    private final Paint paint = new Paint();

    public FaceRectView(Context context) {
        this(context, null);
    }

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    /**
     * Empties faceList and redraws, so no rectangle of an earlier frame stays on screen.
     */
    public void clearFaceInfo() {
        faceList.clear();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (TrackedFace face : faceList) {
            if (face.rect != null) canvas.drawRect(face.rect, paint);
        }
    }
}
