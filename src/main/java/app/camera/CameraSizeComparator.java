/*
 * Orders camera sizes by pixel area, so sorting puts the smallest resolution first and equal areas
 * tie.
 */
package app.camera;

import android.hardware.Camera;

import java.util.Comparator;

public class CameraSizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        return Integer.compare(lhs.width * lhs.height, rhs.width * rhs.height);
    }
}
