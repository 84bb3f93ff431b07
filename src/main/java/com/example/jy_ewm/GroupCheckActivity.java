/*
 * Shows a back-camera preview, converts each preview frame from YUV to an RGBA bitmap with
 * RenderScript on a background task, and passes it to a jycv decoder whose JSON result decides
 * whether the capture button appears. onCreate picks the camera id and sets up RenderScript.
 * surfaceCreated opens the camera, surfaceChanged sets orientation and sizes and starts the
 * preview, and surfaceDestroyed releases it. The previewSize chosen in surfaceChanged is shared by
 * the decode task and the picture callback. A tapped photo is rotated, then either shown in
 * ShowPictureActivity for confirmation or stored as Base64 in DeviceUtils.captureImage before the
 * activity finishes.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import app.material.util.AppUtils;

import com.jycv;

import java.io.IOException;

import org.json.JSONObject;

public class GroupCheckActivity extends Activity implements SurfaceHolder.Callback {
    public ScriptIntrinsicYuvToRGB yuvToRgb;
    public RenderScript renderScript;

    public SurfaceView surfaceView;
    public Camera camera = null;
    /**
     * Set in surfaceChanged before startPreview. DecodeTask uses it as the RGBA frame size and
     * pictureCallback as the target size, so both rely on the preview having been configured
     * first.
     */
    public Camera.Size previewSize;
    public boolean showPreview;
    public Bitmap capturedBitmap = null;
    /**
     * At most one decode runs at a time: onPreviewFrame skips frames while this task is RUNNING,
     * and onDestroy waits on it before freeing RenderScript.
     */
    public DecodeTask decodeTask = null;
    public TextView tipsView;
    public jycv decoder;
    public ImageView captureButton;

    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // 开启异步任务线程解码二维码
            if (decodeTask != null) {
                // A PENDING task is cancelled and replaced by one for the newer frame, and a
                // RUNNING one makes this frame be skipped. A FINISHED task has no case here, so it
                // falls through to a new task.
                switch (decodeTask.getStatus()) {
                    case PENDING:
                        decodeTask.cancel(false);
                        break;
                    case RUNNING:
                        return;
                }
            }
            decodeTask = new DecodeTask(data, camera);
            decodeTask.execute();
        }
    };

    public class DecodeTask extends AsyncTask<Void, Void, String> {
        public byte[] frameData;

        public DecodeTask(byte[] frameData, Camera camera) {
            this.frameData = frameData;
        }

        @Override
        public String doInBackground(Void... params) {
            String ret = null;
            int requiredSize = frameData.length;
            try {
                // The input is a flat byte allocation as long as the raw frame, which the
                // intrinsic reads as YUV. The output is a 2D RGBA allocation of preview width by
                // height, for example 1280 by 720.
                Type.Builder yuv =
                        new Type.Builder(renderScript, Element.U8(renderScript)).setX(requiredSize);
                Allocation in = Allocation.createTyped(renderScript, yuv.create(),
                        Allocation.USAGE_SCRIPT);

                Type.Builder argb = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                        .setX(previewSize.width).setY(previewSize.height);
                Allocation out = Allocation.createTyped(renderScript, argb.create(),
                        Allocation.USAGE_SCRIPT);

                in.copyFrom(frameData);

                yuvToRgb.setInput(in);
                yuvToRgb.forEach(out);

                Bitmap frame = Bitmap.createBitmap(previewSize.width, previewSize.height,
                        Bitmap.Config.ARGB_8888);
                out.copyTo(frame);
                // Both allocations are created for every frame and freed here once the pixels are
                // in the bitmap.
                in.destroy();
                out.destroy();

                // Height and width are passed swapped together with 90 degrees, so a 1280 by 720
                // frame is requested as 720 by 1280, matching the quarter-turn.
                frame = AppUtils.scaleAndRotateBitmap(frame, previewSize.height,
                        previewSize.width, 90);

                String result = decoder.checkQrGroup(frame);
                JSONObject jo = new JSONObject(result);
                String resultCode = jo.getString("result");
                String codes = jo.getString("codes");
                // A result code of "0" maps to the "OK" sentinel. Any other code must parse as an
                // int and is turned into a message by DeviceUtils. If the JSON access, parsing or
                // conversion throws, ret stays null.
                if ("0".equals(resultCode)) {
                    ret = "OK";
                } else {
                    ret = DeviceUtils.getErrorMessage(GroupCheckActivity.this, Integer.parseInt(resultCode), "", false);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return ret;
        }

        @Override
        public void onPostExecute(String result) {
            // A null result from a failed decode also takes the else branch, so the button is
            // hidden whenever the check did not return "OK".
            if ("OK".equals(result)) {
                tipsView.setTextColor(Color.GREEN);
                tipsView.setText("请拍照");
                captureButton.setVisibility(View.VISIBLE);
            } else {
                tipsView.setTextColor(Color.RED);
                tipsView.setText(result);
                captureButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // cameraId is the back-camera index found in onCreate. If setting the preview display
            // fails, the camera is released and left null, so surfaceChanged returns early.
            camera = Camera.open(cameraId);
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            camera.release();
            camera = null;
        } catch (RuntimeException e) {
            // Camera.open fails while another app holds the camera.
            finish();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview callback is cleared before stopping so that no frame reaches previewCallback
        // after release.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Holds the index left by the search loop in onCreate, and surfaceCreated and surfaceChanged
     * read it.
     */
    public int cameraId = -1;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        int cameraId = this.cameraId;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        {
            System.out.println("info==" + info);
            WindowManager wm = getWindowManager();
            Display defaultDisplay = wm.getDefaultDisplay();
            // The display rotation in degrees is combined with the sensor orientation so that the
            // preview appears upright.
            int rotation = defaultDisplay.getRotation();
            System.out.println("rotation=" + rotation);
            int degree = 0;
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
                default:
                    break;
            }
            int result = 0;
            // For the front camera the sum is negated to undo mirroring: a sensor at 270 with
            // rotation 0 gives 270, then (360-270)%360 = 90. For the back camera, a sensor at 90
            // with rotation 90 gives (90-90+360)%360 = 0.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degree) % 360;
                System.out.println("info.orientation=" + info.orientation + "degree=" + degree);
                result = (360 - result) % 360; //镜像显示
            } else {  // back-facing
                result = (info.orientation - degree + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }
        // Any exception while configuring or starting the preview shows the unsupported-model
        // toast and closes the activity.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

            // The preview size is chosen from the supported sizes to fit the surface. The picture
            // size is then chosen for the swapped preview dimensions.
            previewSize = AppUtils.chooseCameraSizeFallback(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            Camera.Size pictureSize = AppUtils.chooseCameraSize(previewSize.height, previewSize.width, parameters.getSupportedPictureSizes());

            parameters.setPictureSize(pictureSize.width, pictureSize.height);
            camera.setParameters(parameters);
            camera.startPreview();
        }
        catch (Exception ex) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from ShowPictureActivity is passed on to this activity's caller and ends it.
        // RESULT_CANCELED drops the captured bitmap and enables the capture button for another
        // try.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            capturedBitmap = null;
            captureButton.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        // A running decode uses the RenderScript: wait for it before freeing it.
        if (decodeTask != null) {
            try {
                // get() blocks the main thread until the task ends. Its result and any exception,
                // including cancellation, are ignored.
                decodeTask.get();
            } catch (Exception e) {
            }
        }
        renderScript.destroy();
        yuvToRgb.destroy();

        surfaceView.getHolder().removeCallback(this);
        // The captured bitmap is recycled only while it is still held, since onActivityResult
        // clears it on cancel.
        if (capturedBitmap != null) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        if (decodeTask != null) {
            decodeTask.cancel(true);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_check);

        // Built with the same arguments as the decoder in MyApplication, but it is a separate
        // instance.
        decoder = new jycv(3, (double) 11 / 150, 0.15, 3);

        // renderScript
        renderScript = RenderScript.create(this);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        // camera
        int backCameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop counter is the field itself, so after the break cameraId holds the index of the
        // first back-facing camera.
        for (this.cameraId = 0; this.cameraId < numberOfCameras; this.cameraId++) {
            Camera.getCameraInfo(this.cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = this.cameraId;
                break;
            }
        }

        // With no back camera the activity shows a toast and finishes, and onCreate still goes on
        // to set up the views below.
        if (backCameraId == -1) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
        }

        // components
        tipsView = findViewById(R.id.tips_view);

        surfaceView = findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // The "ispreview" extra, false by default, decides in pictureCallback whether the photo
        // goes to ShowPictureActivity or straight back through DeviceUtils.
        showPreview = getIntent().getBooleanExtra("ispreview", false);

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot call takePicture before the preview runs again.
                // Only a RESULT_CANCELED from ShowPictureActivity enables it again.
                captureButton.setEnabled(false);
                camera.takePicture(null, null, pictureCallback);
            }
        });
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // The JPEG bytes are decoded and rotated to the preview's swapped dimensions, the same
            // transform DecodeTask applies to preview frames.
            capturedBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            int width = capturedBitmap.getWidth();
            int height = capturedBitmap.getHeight();

            // The size surfaceChanged set: the camera may have been released since the tap.
            Camera.Size size = previewSize;
            capturedBitmap = AppUtils.scaleAndRotateBitmap(capturedBitmap, size.height, size.width, 90);

            // With preview on, the bitmap is saved and its file path is sent under the "bitmap"
            // extra with request code 1, which onActivityResult handles. Otherwise the Base64
            // image is left in the static DeviceUtils.captureImage for the caller, and the
            // activity ends.
            if (showPreview) {
                String savedFile = AppUtils.saveBitmapToFile(capturedBitmap, GroupCheckActivity.this);
                Intent intent = new Intent(GroupCheckActivity.this, ShowPictureActivity.class);
                intent.putExtra("bitmap", savedFile);
                startActivityForResult(intent, 1);
            } else {
                DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(capturedBitmap);
                finish();
            }
        }
    };
}
