package app.material.util.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * How the corners of a MaterialShapeDrawable are drawn.
 */
public abstract class CornerTreatment {
    /** Adds the outline of bounds to path, with corners of the given size. */
    public abstract void addOutline(Path path, RectF bounds, float cornerSize);
}
