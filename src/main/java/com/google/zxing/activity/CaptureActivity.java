/*
 * Scans a QR code from the camera preview. The camera opens only once the surface exists, and each
 * preview frame reaches onPreviewFrame, where the QRCodeReader tries the whole frame. The hints
 * carry a ViewfinderResultSink, so the points the decoder finds feed the overlay; the overlay's
 * list is cleared before each decode and redrawn after it. The first successful decode releases
 * the camera and finishes with the decoded text. releaseCamera does nothing when the camera is
 * already released, so the surface callback, the error path and onDestroy can all call it.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.scan.viewfinder.ViewfinderResultSink;

import com.example.jy_ewm.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.view.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;

/**
 * QR scanner: shows the back camera and decodes every preview frame until a code is read, then
 * returns RESULT_OK with the text in extra "code".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private ViewfinderView viewfinderView;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        viewfinderView = findViewById(R.id.viewfinder_view);
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderResultSink(viewfinderView));
        SurfaceView surfaceView = findViewById(R.id.preview_view);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // id stays 0 when no back-facing camera is listed, so the first camera is used
            // instead.
            int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            Camera.getCameraInfo(id, info);
            camera = Camera.open(id);
            // getRotation gives 0 to 3 quarter turns. The display orientation is the sensor
            // orientation minus the screen rotation, kept within 0 to 359. Example: a sensor
            // mounted at 90 with the screen turned once (90) gives (90 - 90 + 360) % 360 = 0; with
            // no turn it gives 90.
            int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // No camera or no permission: nothing can be scanned.
            releaseCamera();
            // Finishing without setResult hands the caller RESULT_CANCELED.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Decodes one NV21 frame; its luminance plane is the first width × height bytes.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame, offset 0,0 at full size, and false means the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        viewfinderView.possibleResultPoints.clear();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // The camera is released before finishing, so no more frames call back while the
            // activity closes.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("code", result.getText()));
            finish();
        } catch (ReaderException e) {
            // No code in this frame; wait for the next one.
        } finally {
            // The reader is reset after every frame, whether or not the decode succeeded.
            reader.reset();
            viewfinderView.invalidate();
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }
}
