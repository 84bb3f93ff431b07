/*
 * Holds one face's rectangle, tracking id and optional label; the constructor keeps only those
 * three arguments.
 */
package app.camera;

import android.graphics.Rect;

public class TrackedFace {
    public Rect rect;
    public int trackId;
    public String label = null;

    public TrackedFace(Rect rect, int faceOrient, float faceDegree, int trackId, String label) {
        this.rect = rect;
        this.trackId = trackId;
        this.label = label;
    }
}
