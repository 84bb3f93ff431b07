/*
 * Wraps the android.hardware.Camera API behind a builder. start opens and configures the camera
 * and reports it to the listener. resume attaches the preview to the TextureView, waiting through
 * the SurfaceTextureListener callbacks if the surface is not ready. release stops and frees the
 * camera. The camera field is the shared state and every public method checks it, so start opens
 * at most once until release clears it, and resume before start does nothing.
 */
package app.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

/**
 * Opens one camera, shows its preview on a TextureView and reports the opened camera, every
 * NV21 frame and any error to a CameraPreviewListener.
 */
public class CameraPreview implements TextureView.SurfaceTextureListener {
    private Camera camera;
    private int cameraId;
    private int displayOrientation;
    private final CameraPreviewBuilder builder;

    private CameraPreview(CameraPreviewBuilder builder) {
        this.builder = builder;
    }

    /**
     * Opens the camera whose facing equals specificCameraId (the first camera if none does),
     * sets preview size and orientation, and hooks the frame callback.
     */
    public void start() {
        // The camera is already open, so a second start does nothing; release must run first to
        // reopen.
        if (camera != null) return;
        try {
            int count = Camera.getNumberOfCameras();
            if (count == 0) throw new RuntimeException("no camera");
            Camera.CameraInfo info = new Camera.CameraInfo();
            // If no camera matches, or specificCameraId is null, camera 0 is used.
            cameraId = 0;
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                // specificCameraId is compared with the camera's facing constant, not with its
                // index.
                if (builder.specificCameraId != null && info.facing == builder.specificCameraId) {
                    cameraId = i;
                    break;
                }
            }
            // info is read again for the chosen camera, because when nothing matched the loop left
            // it holding the last camera it read.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);

            // rotation counts quarter turns, so 1 means 90 degrees.
            int degrees = builder.rotation * 90;
            // Front cameras are mirrored, so the angle is negated: orientation 270 with rotation 0
            // gives (360 - 270) % 360 = 90. A back camera with orientation 90 and rotation 1 gives
            // (90 - 90 + 360) % 360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
            } else {
                displayOrientation = (info.orientation - degrees + 360) % 360;
            }
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = camera.getParameters();
            // closestSize reads displayOrientation, so it must run after the orientation is
            // computed.
            Camera.Size size = closestSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Each frame is passed on together with the camera that produced it.
                    builder.listener.onFrame(data, camera);
                }
            });
            if (builder.flipHorizontal) builder.previewView.setScaleX(-1);

            // The preview bounds as they lie on the display.
            Rect bounds = displayOrientation % 180 == 0
                    ? new Rect(0, 0, size.width, size.height) : new Rect(0, 0, size.height, size.width);
            // Reports the open camera with its id, orientation, mirroring and bounds; with
            // orientation 90, a 1920x1080 preview gives bounds of 1080x1920.
            builder.listener.onFaceDetected(camera, cameraId, displayOrientation, builder.flipHorizontal, bounds);
        } catch (Exception e) {
            // A camera that opened before the failure is freed and the field cleared, so a later
            // start can try again.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            builder.listener.onError(e);
        }
    }

    /**
     * The supported preview size nearest to the preview view, measured in the sensor's
     * orientation (width and height swap when the display is turned by 90 or 270 degrees).
     */
    private Camera.Size closestSize(Camera.Parameters parameters) {
        // Example: a 1080x1920 view with displayOrientation 90 is matched as 1920x1080, so a
        // supported 1920x1080 size scores 0.
        int w = builder.previewViewSize.x;
        int h = builder.previewViewSize.y;
        if (displayOrientation % 180 != 0) {
            w = builder.previewViewSize.y;
            h = builder.previewViewSize.x;
        }
        // Starts from the current preview size, which is what is returned if no supported size is
        // listed.
        Camera.Size best = parameters.getPreviewSize();
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            // The distance is the width gap plus the height gap; only a strictly smaller diff
            // wins, so on a tie the earlier size is kept.
            int diff = Math.abs(s.width - w) + Math.abs(s.height - h);
            if (diff < bestDiff) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Shows the preview on the view's SurfaceTexture, now or as soon as the texture is available.
     */
    public void resume() {
        if (camera == null) return;
        // previewView must be a TextureView, or this cast throws.
        TextureView textureView = (TextureView) builder.previewView;
        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        } else {
            // The surface is not ready yet; onSurfaceTextureAvailable starts the preview once it
            // is.
            textureView.setSurfaceTextureListener(this);
        }
    }

    private void startPreview(SurfaceTexture texture) {
        try {
            // A failure while attaching or starting goes to onError, and the camera stays open.
            camera.setPreviewTexture(texture);
            camera.startPreview();
            builder.listener.onPreviewStarted();
        } catch (Exception e) {
            builder.listener.onError(e);
        }
    }

    public void release() {
        if (camera == null) return;
        // The callback is removed first so that no frame reaches the listener while the camera is
        // stopping.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        // Clearing the field lets start open a camera again.
        camera = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Skipped when release ran before the surface appeared.
        if (camera != null) startPreview(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Fields are set directly. start uses listener and previewViewSize, and previewView is needed
     * by resume and whenever flipHorizontal is set.
     */
    public static class CameraPreviewBuilder {
        public Point previewViewSize;
        public int rotation;
        public Integer specificCameraId;
        public boolean flipHorizontal;
        public CameraPreviewListener listener;
        private View previewView;

        public CameraPreviewBuilder setPreviewView(View previewView) {
            this.previewView = previewView;
            return this;
        }

        public CameraPreview build() {
            return new CameraPreview(this);
        }
    }
}
