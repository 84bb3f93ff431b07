/*
 * The fill outline is cached in path. invalidateShape rebuilds it from drawableState and the
 * current bounds, and draw only paints that cached path. Because the public state fields are read
 * only there, a caller who changes cornerSize, interpolation, the shadow or parentElevation must
 * call invalidateShape for the change to show; a bounds change rebuilds it automatically.
 */
package app.material.util.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a colour, shaped by a corner treatment. Interpolation scales the corner
 * size from 0 (square) to 1 (full size); with the shadow enabled, the parents' elevation sets the
 * shadow under the shape.
 */
public class MaterialShapeDrawable extends Drawable {

    public static final class DrawableState {
        public CornerTreatment cornerTreatment;
        public float cornerSize;
        public float interpolation = 1.0F;
        public ShadowConfig shadowConfig = new ShadowConfig();
        public float parentElevation;
    }

    public static final class ShadowConfig {
        public boolean enabled;
    }

    public final DrawableState drawableState = new DrawableState();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * The path stays empty until the first bounds change or invalidateShape call, so nothing is
     * drawn before then.
     */
    public MaterialShapeDrawable(CornerTreatment cornerTreatment, float cornerSize, int fillColor) {
        drawableState.cornerTreatment = cornerTreatment;
        drawableState.cornerSize = cornerSize;
        paint.setColor(fillColor);
    }

    /** Rebuilds the outline and shadow from the state and redraws. */
    public void invalidateShape() {
        path.reset();
        // The effective corner size is cornerSize times interpolation: 16 at 0.5 gives 8, and
        // interpolation 0 gives square corners even with the rounded treatment.
        drawableState.cornerTreatment.addOutline(path, new RectF(getBounds()), drawableState.cornerSize * drawableState.interpolation);
        // A null shadowConfig counts as disabled.
        float elevation = drawableState.shadowConfig != null && drawableState.shadowConfig.enabled ? drawableState.parentElevation : 0.0F;
        if (elevation > 0.0F) {
            // The shadow blurs by the elevation and drops by half of it; for example, 8 gives blur
            // 8 and offset 4, in black at alpha 0x44.
            paint.setShadowLayer(elevation, 0.0F, elevation / 2, Color.argb(0x44, 0, 0, 0));
        } else {
            paint.clearShadowLayer();
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        invalidateShape();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the corners and the shadow leave pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
