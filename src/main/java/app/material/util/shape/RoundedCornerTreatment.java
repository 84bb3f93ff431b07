/*
 * Both radii of the rounded rectangle equal cornerSize, so 8 gives circular corners of radius 8,
 * and 0 gives a plain rectangle.
 */
package app.material.util.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * Round corners whose radius is the corner size.
 */
public class RoundedCornerTreatment extends CornerTreatment {
    @Override
    public void addOutline(Path path, RectF bounds, float cornerSize) {
        path.addRoundRect(bounds, cornerSize, cornerSize, Path.Direction.CW);
    }
}
