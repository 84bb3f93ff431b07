/*
 * Adds the bounds as a plain clockwise rectangle, so interpolation in MaterialShapeDrawable has no
 * visible effect.
 */
package app.material.util.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Sharp corners; the corner size is ignored.
 */
public class SquareCornerTreatment extends CornerTreatment {
    @Override
    public void addOutline(Path path, RectF bounds, float cornerSize) {
        path.addRect(bounds, Path.Direction.CW);
    }
}
