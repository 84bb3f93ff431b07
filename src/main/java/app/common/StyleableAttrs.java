package app.common;

import com.example.jy_ewm.R;

/**
 * Attribute arrays of the app's own custom views.
 */
public final class StyleableAttrs {
    /** 0 height, 1 auto-open camera, 2 max time, 3 width */
    public static final int[] movieRecorderView = R.styleable.MovieRecorderView;
}
