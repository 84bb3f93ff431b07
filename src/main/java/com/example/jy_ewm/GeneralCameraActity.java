/*
 * Opens the first camera whose facing equals the "index" extra, shows its preview on a SurfaceView
 * and takes a still when the button is tapped. surfaceCreated opens the camera, and surfaceChanged
 * sets the display orientation, the preview and picture sizes and starts the preview.
 * surfaceDestroyed releases the camera, so it is held only while the surface exists.
 * pictureCallback rotates the still by facing, then either sends it to ShowPictureActivity for a
 * result or stores a JPEG-compressed Base64 copy in DeviceUtils.captureImage and closes the
 * screen.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;

import app.material.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plain photo screen for the camera whose facing matches the "index" extra. With "ispreview" the
 * photo goes to ShowPictureActivity. Otherwise it is compressed, stored in
 * DeviceUtils.captureImage, and the screen closes.
 */
public class GeneralCameraActity extends Activity implements SurfaceHolder.Callback {
    public SurfaceView surfaceView;
    public Camera camera = null;
    public ImageView captureButton;
    public Bitmap photo = null;
    /**
     * From the "ispreview" extra; it selects between the review screen and direct storage.
     */
    public boolean previewMode;
    public Camera.Size previewSize;
    /**
     * Set by the search loop to the matched camera id, or to the camera count when none matched;
     * surfaceCreated opens this id.
     */
    public int cameraIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_camera);
        Intent intent = getIntent();
        // Holds a Camera.CameraInfo facing value, such as CAMERA_FACING_BACK (0) or
        // CAMERA_FACING_FRONT (1), not a camera id.
        int facing = intent.getIntExtra("index", -1);
        previewMode = getIntent().getBooleanExtra("ispreview", false);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        int matchedCameraId = -1;
        // The loop variable is the field itself, so after the break it equals the id of the first
        // camera with that facing.
        for (cameraIndex = 0; cameraIndex < numberOfCameras; cameraIndex += 1) {
            Camera.getCameraInfo(cameraIndex, cameraInfo);
            if (cameraInfo.facing == facing) {
                matchedCameraId = cameraIndex;
                break;
            }
        }
        // finish only schedules the close; the rest of onCreate still runs.
        if (matchedCameraId == -1) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
        }
        surfaceView = findViewById(R.id.surfaceView);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled until ShowPictureActivity comes back cancelled, so a second tap cannot
                // request another picture while one is pending.
                captureButton.setEnabled(false);
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    @Override
    public void onDestroy() {
        surfaceView.getHolder().removeCallback(this);
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        AppUtils.cancelToast();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Runs each time the surface is created, paired with the release in surfaceDestroyed.
            camera = Camera.open(cameraIndex);
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException exception) {
            camera.release();
            camera = null;
        } catch (RuntimeException exception) {
            // Camera.open fails while another app holds the camera.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // camera is null when surfaceCreated failed to open or attach it, and then nothing is
        // configured.
        if (camera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        System.out.println("info==" + info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        System.out.println("rotation=" + rotation);
        int degree = 0;
        // Maps the display rotation constant to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        int result;
        // 前置为逆时针,后置为顺时针
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 0 gives 270, then (360 - 270) %
            // 360 = 90.
            result = (info.orientation + degree) % 360;
            System.out.println("info.orientation=" + info.orientation + "degree=" + degree);
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Example: a back sensor at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0.
            result = (info.orientation - degree + 360) % 360;
        }
        camera.setDisplayOrientation(result);
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is chosen for the surface size; the picture size is then chosen
            // with that size's height and width swapped.
            previewSize = AppUtils.chooseCameraSizeFallback(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Continuous focus and auto flash are set only for a back camera.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
            //set picture size
            Camera.Size pictureSize = AppUtils.chooseCameraSize(previewSize.height, previewSize.width, parameters.getSupportedPictureSizes());
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            // An unsupported value that throws here or during size selection closes the screen
            // with a toast.
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception exception) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from ShowPictureActivity is passed on to this screen's caller, and the screen
        // closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        if (resultCode == RESULT_CANCELED) {
            // On cancel the photo is dropped and the button is enabled again for another shot.
            photo = null;
            captureButton.setEnabled(true);
        }
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            int w = photo.getWidth();
            int h = photo.getHeight();
            // The size surfaceChanged set: the camera may have been released since the tap.
            Camera.Size previewSize = GeneralCameraActity.this.previewSize;
            // A back camera's photo is rotated 90 degrees and a front camera's 270 degrees. Both
            // are scaled to preview height by width.
            if (getIntent().getIntExtra("index", -1) == Camera.CameraInfo.CAMERA_FACING_BACK)
                photo = AppUtils.scaleAndRotateBitmap(photo, previewSize.height, previewSize.width, 90f);
            else
                photo = AppUtils.scaleAndRotateBitmap(photo, previewSize.height, previewSize.width, 270f);
            if (previewMode) {
                // The photo is written to a file whose path goes in the "bitmap" extra; the result
                // for request code 1 arrives in onActivityResult.
                String file = AppUtils.saveBitmapToFile(photo, GeneralCameraActity.this);
                Intent intent = new Intent(GeneralCameraActity.this, ShowPictureActivity.class);
                intent.putExtra("bitmap", file);
                startActivityForResult(intent, 1);
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compressed as JPEG at quality 20 and decoded back, so the Base64 stored below is
                // encoded from the compressed pixels.
                photo.compress(Bitmap.CompressFormat.JPEG, 20, stream);
                Bitmap compressed;
                try {
                    byte[] bytes = stream.toByteArray();
                    compressed = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    compressed = null;
                }
                photo = compressed;
                DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(photo);
                String ret = DeviceUtils.captureImage;
                int len = ret.length();
                int height = photo.getHeight();
                int width = photo.getWidth();
                finish();
            }
        }
    };
}
