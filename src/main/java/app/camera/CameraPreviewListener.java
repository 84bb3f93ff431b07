/*
 * Callbacks a camera preview source raises: preview start, each raw frame, face boxes with camera
 * id, orientation and mirror flag, and errors.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.Camera;

public interface CameraPreviewListener {
    public void onPreviewStarted();
    public void onFaceDetected(Camera camera, int cameraId, int displayOrientation, boolean mirror, Rect rect);
    public void onFrame(byte[] data, Camera camera);
    public void onError(Exception e);
}
