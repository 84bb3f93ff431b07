// Stand-in for the camera's takePicture under Robolectric: the JPEG callback gets a JPEG of the last
// preview frame fed through invokePreviewCallback (NV21 at the current preview size). As a real
// camera, it refuses a picture while the preview is stopped, which each picture does.
package shadows;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraWithJpeg extends ShadowCamera {
    @RealObject Camera camera;
    byte[] lastFrame;

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data;
        super.invokePreviewCallback(data);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        stopPreview();
        super.takePicture(shutter, raw, null);
        if (jpeg == null) return;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a fed preview frame, the JPEG callback gets an empty array, whereas a real
        // camera delivers a picture.
        if (lastFrame != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Bitmap.createBitmap(ShadowScriptIntrinsicYuvToRGB.nv21ToArgb(lastFrame, size.width, size.height),
                    size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Called before takePicture returns, whereas a real camera calls back later.
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
