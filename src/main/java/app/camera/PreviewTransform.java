/*
 * Converts face rectangles from preview-view coordinates into the camera frame's coordinate space,
 * undoing display rotation, front-camera flipping and optional extra flips. It also hands face
 * lists to a FaceRectView for drawing. The constructor sets every size and flag, and mapRect only
 * reads them, so one instance serves every frame while the sizes stay the same.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import com.jy.util.FaceRectView;

import java.util.List;

public class PreviewTransform {
    public int previewWidth;
    public int previewHeight;
    public int cameraWidth;
    public int cameraHeight;
    public int rotation;
    public int facing;
    public boolean mirrored;
    public boolean mirrorX = false;
    public boolean mirrorY = false;

    /**
     * Empties the view's face list and refills it with the given faces. It schedules a redraw
     * through postInvalidate only when faces is non-empty. A null view is ignored.
     */
    public void drawFaces(FaceRectView faceRectView, List<TrackedFace> faces) {
        if (faceRectView == null) return;

        faceRectView.clearFaceInfo();
        if (faces.size() != 0) {
            faceRectView.faceList.addAll(faces);
            faceRectView.postInvalidate();
        }
    }

    public PreviewTransform(int previewWidth, int previewHeight, int cameraWidth, int cameraHeight, int rotation, int facing, boolean mirrored, boolean mirrorX, boolean mirrorY) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cameraWidth = cameraWidth;
        this.cameraHeight = cameraHeight;
        this.rotation = rotation;
        this.facing = facing;
        this.mirrored = mirrored;
        this.mirrorX = mirrorX;
        this.mirrorY = mirrorY;
    }

    /**
     * Returns null for null input and a new Rect otherwise. The box is first scaled from the
     * preview size to the camera size, with width and height swapped for 90 and 270, and each edge
     * is truncated toward zero. Example: camera 640x480, preview 960x1280, rotation 90, back
     * camera: both ratios are 0.5, so (200,400,600,800) scales to (100,200,300,400), and the
     * switch gives left 240, right 440, top 100, bottom 300.
     */
    public Rect mapRect(Rect r) {
        Rect box = null;
        if (r == null)
            return box;
        else
            box = new Rect(r);

        int scaledWidth = cameraWidth;
        int scaledHeight = cameraHeight;
        if (rotation % 180 != 0) {
            scaledWidth = cameraHeight;
            scaledHeight = cameraWidth;
        }
        float horizontalRatio = scaledWidth / ((float) previewWidth);
        float verticalRatio = scaledHeight / ((float) previewHeight);
        box.left = (int) (box.left * horizontalRatio);
        box.right = (int) (box.right * horizontalRatio);
        box.top = (int) (box.top * verticalRatio);
        box.bottom = (int) (box.bottom * verticalRatio);
        Rect code = new Rect();
        // Each case rotates the scaled box back into the unrotated camera frame, and the front
        // camera flips one more axis. Rotation values other than these four leave code as an empty
        // Rect at the origin.
        switch (rotation) {
            case 0: {
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    code.left = cameraWidth - box.right;
                    code.right = cameraWidth - box.left;
                } else {
                    code.left = box.left;
                    code.right = box.right;
                }
                code.top = box.top;
                code.bottom = box.bottom;
                break;
            }
            case 90:
                code.right = cameraWidth - box.top;
                code.left = cameraWidth - box.bottom;
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    code.top = cameraHeight - box.right;
                    code.bottom = cameraHeight - box.left;
                } else {
                    code.top = box.left;
                    code.bottom = box.right;
                }
                break;
            case 180:
                code.top = cameraHeight - box.bottom;
                code.bottom = cameraHeight - box.top;
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    code.left = box.left;
                    code.right = box.right;
                } else {
                    code.left = cameraWidth - box.right;
                    code.right = cameraWidth - box.left;
                }
                break;
            case 270:
                code.left = box.top;
                code.right = box.bottom;
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    code.top = box.left;
                    code.bottom = box.right;
                } else {
                    code.top = cameraHeight - box.right;
                    code.bottom = cameraHeight - box.left;
                }
                break;
        }
        // XOR lets the two horizontal flags cancel, so the box is not flipped when both are true.
        // Each flip reflects about the camera width or height and swaps the edges so that left
        // stays at or below right.
        if (mirrored ^ mirrorX) {
            int tmp = code.left;
            code.left = cameraWidth - code.right;
            code.right = cameraWidth - tmp;
        }
        if (mirrorY) {
            int tmp = code.top;
            code.top = cameraHeight - code.bottom;
            code.bottom = cameraHeight - tmp;
        }
        return code;
    }
}
