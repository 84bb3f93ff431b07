// Stand-in for the face SDK's detected face: where FaceEngine.detectFaces found it.
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    private final Rect rect;

    FaceInfo(Rect rect) {
        this.rect = rect;
    }

    /** The face's bounding box in image pixels. */
    public Rect getRect() {
        return rect;
    }

    @Override
    public String toString() {
        return "FaceInfo{rect=" + rect + "}";
    }
}
