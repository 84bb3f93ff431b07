/*
 * Opens the back camera, turns each preview frame into an RGBA bitmap with RenderScript, rotates
 * it and crops it to a detection rectangle, and scores it with the application's decoder in an
 * AsyncTask. The score is taken against a reference bitmap (decoded from Base64 text or downloaded
 * by a thread) or against a feature string. Accelerometer and magnetic readings set the steady
 * flag, and frames are scored only while the device lies flat. The idle flag keeps checks one at a
 * time: the preview callback clears it before starting a task, and the task sets it back on every
 * return path. The surface callbacks own the camera: surfaceCreated opens it, surfaceChanged
 * configures it, starts the preview and builds frameRect, and surfaceDestroyed releases it.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import app.material.util.AppUtils;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans camera preview frames and checks each one with the application decoder, either against a
 * reference image or against a feature string. Every exit that finishes with RESULT_OK puts
 * "qrcode", "result" and "percent" in the result Intent and the watermarked image's Base64 in
 * DeviceUtils.captureImage.
 */
public class CheckActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener {

    // camera
    public SurfaceView surfaceView;
    /**
     * Opened in surfaceCreated and released and nulled in surfaceDestroyed; setFlash, the capture
     * button and the surface callbacks all go through this field.
     */
    public Camera camera = null;
    // preview frame
    public Bitmap frame = null;
    // check task
    public QrVerifyTask verifyTask = null;
    // qr code content
    public String qrCode = "";
    // reference image url
    public String urlImageUrl;
    // reference image feature string
    public String referenceFeature;
    // reference image
    public Bitmap referenceBitmap = null;
    // frame used as result
    public Bitmap resultBitmap = null;
    // frame saved temporarily
    public Bitmap savedBitmap = null;
    // result percent
    public volatile int percent = -10000;
    // saved percent
    public int resultPercent = -10000;
    // result message
    public volatile String resultText;
    // list storing recent checking results between 70 and 80
    public List<Integer> recentScores = new ArrayList<Integer>();
    // reference image download failed
    public volatile boolean downloadFailed = false;
    // image type <base64|url|feature>
    public String imageType;
    // device is held horizontally
    public volatile boolean steady = false;
    /**
     * Both sensors are looked up again and re-registered in each onResume, and the listener is
     * unregistered in onPause.
     */
    public Sensor magneticSensor;
    public Sensor accelerometer;
    public SensorManager sensorManager = null;
    /**
     * Both arrays start as zeros and are replaced by the reference to the latest event's values
     * array; onSensorChanged reads them together to build the rotation matrix.
     */
    public float[] gravity = new float[3];
    public float[] geomagnetic = new float[3];
    // idle camera preview task
    public volatile boolean idle = true;
    // 预览标志，记录checkactivity已经发送结果
    public boolean resultSent;
    // 打开闪光灯
    public boolean flashOn;
    // 容错允许最多预览帧数
    public int failCount = 0;
    public TextView tipsView;
    public ImageView captureButton;
    public ImageView flashButton;
    /**
     * Created once in onCreate and destroyed in onDestroy only after any running check has
     * finished, because doInBackground builds its allocations from it.
     */
    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvToRgb;
    // parameters
    public double weight;
    /**
     * Along with weight, these come from intent extras and are compared in onCreate with the
     * decoder's tolerance, minScale, maxScale and level, in that order.
     */
    public double length;
    public double angle;
    public int inclination;
    /**
     * Number of negative-score frames tolerated before the capture button appears; failCount must
     * exceed it, so with the default 6 the seventh such frame shows the button.
     */
    public int delay;
    /**
     * Overlay that draws frameRect and the move tip; it is configured in surfaceChanged.
     */
    public DrawImageView greenView;
    /**
     * The preview size the camera reports after configuration; check tasks size the RGBA
     * allocation and bitmap from it.
     */
    public Camera.Size prevSize;
    /**
     * Detection square in the coordinates of the frame after its 90 degree rotation, whose width
     * is prevSize.height; each check crops to it.
     */
    public Rect frameRect;

    /**
     * The loop in onCreate assigns this field directly, so after its break it holds the back
     * camera's index for surfaceCreated and surfaceChanged.
     */
    public int cameraId = -1;


    /**
     * {@inheritDoc}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check);

        // 手机拥有的摄像头数量
        int cameraCount;
        // camera info
        Camera.CameraInfo info = new Camera.CameraInfo();
        // 后置摄像头id 默认为-1
        int backCameraId = -1;

        // Example: with cameras 0 (back) and 1 (front), the loop stops at 0 and backCameraId
        // becomes 0.
        cameraCount = Camera.getNumberOfCameras();

        // 遍历所有摄像头找出后置摄像头
        for (cameraId = 0; cameraId < cameraCount; cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = cameraId;
                break;
            }
        }

        if (backCameraId == -1) {
            AppUtils.showToast(CheckActivity.this, getString(R.string.unsupported_model));
            this.finish();
        }

        // Defaults apply when the caller omits an extra: tolerance 0.30, 1.5, 5 degrees,
        // inclination 20 and a delay of 6 frames.
        weight = getIntent().getDoubleExtra("weight", 0.30);
        length = getIntent().getDoubleExtra("length", 1.5);
        angle = getIntent().getDoubleExtra("angle", 5d);
        inclination = getIntent().getIntExtra("inclination", 20);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        imageType = getIntent().getStringExtra("imagetype");
        qrCode = getIntent().getStringExtra("qrcode");
        delay = getIntent().getIntExtra("delay", 6);

        // The decoder lives in the application object and is shared by every check task; without
        // it the activity cannot score frames, so it toasts and finishes.
        jycv qrdecode = ((MyApplication) getApplicationContext()).decoder;

        if (qrdecode == null) {
            AppUtils.showToast(CheckActivity.this, getString(R.string.unsupported_model));
            this.finish();
            return;
        }

        // reconfigure the decoder when any parameter has changed
        if (qrdecode.tolerance != weight || qrdecode.minScale != length || qrdecode.maxScale != angle || qrdecode.level != inclination) {
            // Only changed values cause setParams, so an unchanged configuration is reused across
            // launches.
            qrdecode.setParams(weight, length, angle, inclination, DeviceUtils.packageName);
        }

        surfaceView = findViewById(R.id.surfaceView);
        tipsView = findViewById(R.id.tips_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The intrinsic's output element is four unsigned bytes per pixel, matching the RGBA_8888
        // allocation that each check task copies into an ARGB_8888 bitmap.
        renderScript = RenderScript.create(this);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For percent -3 or -7 no picture is taken; the current frame and percent are
                // frozen in savedBitmap and resultPercent and AlertActivity is opened with request
                // code 1, whose answer onActivityResult handles. Otherwise the button is disabled
                // until pictureCallback runs, so repeated taps cannot start overlapping captures.
                if (percent != -3 && percent != -7) {
                    captureButton.setEnabled(false);
                    camera.takePicture(null, null, pictureCallback);
                } else {
                    // 记录最近一次拍摄结果
                    savedBitmap = resultBitmap;
                    resultPercent = percent;
                    Intent intent = new Intent(CheckActivity.this, AlertActivity.class);
                    intent.putExtra("percent", percent);
                    startActivityForResult(intent, 1);
                }
            }
        });
        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flashOn and the icon follow each tap; setFlash does nothing while no camera is
                // open, but flashOn still changes.
                if (!flashOn) {
                    flashOn = true;
                    setFlash(true);
                    flashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
                } else {
                    flashOn = false;
                    setFlash(false);
                    flashButton.setImageResource(R.drawable.ic_flash_off_black_24dp);
                }
            }
        });

        // Chooses where the reference comes from: the Base64 text fills referenceBitmap at once,
        // the url path fills it later from a thread, and the feature path stores only a string and
        // leaves referenceBitmap null.
        switch (imageType) {
            case "base64":
                // The reference image is the Base64 text held in DeviceUtils.checkImage.
                byte[] imageBytes = Base64.decode(DeviceUtils.checkImage, Base64.DEFAULT);
                referenceBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                break;
            case "url":
                urlImageUrl = getIntent().getStringExtra("imageurl");
                // Until the download completes, referenceBitmap stays null and each check returns
                // -1002; once the download has failed, -1003.
                new ImageFetchThread().start();
                break;
            case "feature":
                // The feature string is read from the same "imageurl" extra that the url path uses
                // for its address.
                referenceFeature = getIntent().getStringExtra("imageurl");
                break;
            default:
                break;
        }
    }

    // 下载大图
    public class ImageFetchThread extends Thread {
        /**
         * Runs off the main thread; a GET with a 5 second connect timeout is decoded only on HTTP
         * 200, and any other status or exception leaves referenceBitmap null.
         */
        @Override
        public void run() {
            // 子线程中运行耗时任务
            String path = urlImageUrl;
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                URL url = new URL(path);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = connection.getInputStream();
                    referenceBitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Written after referenceBitmap, so a check that still sees a null bitmap reports
            // -1002 until this becomes true; it is also true when the body could not be decoded as
            // an image.
            downloadFailed = referenceBitmap == null;
        }
    }

    /**
     * 判断手机是否处于水平位置。
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event replaces only the array for its own sensor, and the orientation is recomputed
        // from the newest values of both.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }
        float[] values = new float[3];
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
        SensorManager.getOrientation(rotationMatrix, values);

        // getOrientation puts pitch at index 1 and roll at index 2, in radians.
        double pitch = Math.toDegrees(values[1]);
        double roll = Math.toDegrees(values[2]);
        // 手机是否水平向上 true 为水平
        if ((int) pitch > -10 && (int) pitch < 10 && ((int) roll > -10 && (int) roll < 10)) {
            steady = true;
        } else {
            steady = false;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Converts the display rotation constant into degrees for the orientation formula below.
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        int rotation;
        switch (displayRotation) {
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

        // Example: a back camera with orientation 90 gives 90 at ROTATION_0 and 0 at ROTATION_90;
        // a front camera with orientation 270 at ROTATION_0 gives 270, mirrored to (360 - 270) %
        // 360 = 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degree) % 360;
            rotation = (360 - rotation) % 360;
        } else {
            rotation = (info.orientation - degree + 360) % 360;
        }
        // 设置屏幕预览角度
        camera.setDisplayOrientation(rotation);

        // Any failure while applying the preview size or focus mode, or while starting the
        // preview, toasts and finishes the activity.
        try {
            Camera.Parameters params = camera.getParameters();
            // 获取相机支持的预览尺寸
            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
            // 获取合适的相机预览尺寸
            prevSize = AppUtils.chooseCameraSizeFallback(width, height, previewSizes);
            // 设置相机的预览尺寸
            params.setPreviewSize(prevSize.width, prevSize.height);
            // Set continuous focus
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
            camera.startPreview();
        } catch (Exception e) {
            AppUtils.showToast(CheckActivity.this, getString(R.string.unsupported_model));
            this.finish();
        }

        // 获取当前相机的预览尺寸
        prevSize = camera.getParameters().getPreviewSize();
        // 设置预览方向
        holder.setFixedSize(prevSize.height, prevSize.width);

        // 检测区域大小
        frameRect = new Rect(50, (int) (prevSize.width * 0.2), prevSize.height - 50, (int) (prevSize.width * 0.2) + prevSize.height - 100);
        greenView = findViewById(R.id.green);
        greenView.setRect(frameRect);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 18 density-independent units to pixels with rounding: at density 2.75, 18 *
        // 2.75 + 0.5 = 50.
        int fontSize = (int) (18 * scale + 0.5f);
        greenView.setTextSize(fontSize);
        greenView.setText(getString(R.string.move_tips));
        greenView.setFlag(true);
        Canvas canvas = new Canvas();
        greenView.draw(canvas);

        // Places the tips text 5 px below the detection square.
        tipsView.setY(frameRect.bottom + 5);
    }

    /**
     * preview callback.
     */
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        // Runs for every preview frame: a running task makes the frame be dropped, and a task
        // still pending is cancelled so that the newest frame replaces it. A new task starts only
        // when idle is true, and idle is cleared first so the next frame cannot start a second
        // one.
        public void onPreviewFrame(byte[] frameData, Camera camera) {
            if (verifyTask != null) {
                AsyncTask.Status status = verifyTask.getStatus();
                switch (status) {
                    case RUNNING:
                        return;
                    // 如果正在准备则取消
                    case PENDING:
                        verifyTask.cancel(false);
                        break;
                    // 必须是已完成才执行此段
                    case FINISHED:
                        break;
                }
            }
            if (idle) {
                idle = false;
                verifyTask = new QrVerifyTask(frameData, camera);
                verifyTask.execute();
            }
        }
    };

    /**
     * camera picture callback.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // The JPEG bytes are not used; the result is the last scored frame held in resultBitmap,
        // together with percent and resultText from the same check.
        public void onPictureTaken(byte[] imageData, Camera camera) {
            // resultBitmap is null after onResume or after the alert was cancelled, until a new
            // frame has been scored.
            if (resultBitmap != null) {
                // 保存拍照结果
                resultBitmap = AppUtils.addWatermark(CheckActivity.this, resultBitmap, "percent:" + percent);
                // 全局变量存放最终结果的base64编码
                DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(resultBitmap);
                Intent intent = new Intent();
                intent.putExtra("qrcode", qrCode);
                intent.putExtra("result", resultText);
                intent.putExtra("percent", percent);
                setResult(Activity.RESULT_OK, intent);
                CheckActivity.this.finish();
            } else {
                AppUtils.showToast(CheckActivity.this, getString(R.string.invalid_frame));
                // Taking the picture stopped the preview; scanning goes on.
                captureButton.setEnabled(true);
                camera.startPreview();
            }
        }
    };

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the reply from AlertActivity, opened by the capture button for percent -3 or -7.
        super.onActivityResult(requestCode, resultCode, data);
        // 用户确认，退出check界面
        if (resultCode == Activity.RESULT_OK) {
            // Uses the values frozen when the alert opened, so frames scored while it was showing
            // do not change what is returned; the result text is rebuilt from resultPercent.
            savedBitmap = AppUtils.addWatermark(this, savedBitmap, "percent:" + resultPercent);
            // 全局变量存放最终结果的base64编码
            DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(savedBitmap);

            Intent result = new Intent();
            result.putExtra("qrcode", qrCode);
            result.putExtra("percent", resultPercent);
            result.putExtra("result", DeviceUtils.getErrorMessage(this, resultPercent, "", true));
            setResult(Activity.RESULT_OK, result);

            CheckActivity.this.finish();
        }
        // 用户取消，恢复camera继续预览
        if (resultCode == Activity.RESULT_CANCELED) {
            // Clearing resultSent lets a later score of 80 or more finish the activity again, and
            // clearing the bitmaps means the next capture needs a freshly scored frame.
            resultSent = false;
            frame = null;
            savedBitmap = null;
            resultBitmap = null;
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onDestroy() {
        failCount=0;
        // Cancelling and waiting come before the RenderScript objects and bitmaps are destroyed
        // below, because a running doInBackground is still using them.
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
        // Spins until a check that is in progress sets idle back to true; a check cancelled before
        // it started never runs, so it is not waited for.
        while (!idle && verifyTask.started) {
        }
        // release renderscript components
        if (renderScript != null) renderScript.destroy();
        if (yuvToRgb != null) yuvToRgb.destroy();
        if (surfaceView != null) surfaceView.getHolder().removeCallback(this);
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
        if (referenceBitmap != null) {
            referenceBitmap.recycle();
            referenceBitmap = null;
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (savedBitmap != null) {
            savedBitmap.recycle();
            savedBitmap = null;
        }
        // The list is cleared and then dropped.
        if (recentScores != null) {
            recentScores.clear();
            recentScores = null;
        }
        AppUtils.cancelToast();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registrations in onResume, so no sensor events arrive while the activity
        // is paused.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Resetting percent and resultBitmap means a capture after resuming needs a freshly scored
        // frame.
        percent = -10000;
        resultBitmap = null;
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Returns -1001 when the device is not level, -1002 when the reference is not loaded, -1003
     * when its download failed and -1000 on any exception; otherwise it returns the decoder's score.
     */
    public class QrVerifyTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The raw preview bytes from the callback; they are read only in doInBackground.
         */
        public byte[] frameData;
        // Set when doInBackground begins; onDestroy waits only for a task that has begun.
        public volatile boolean started;

        public QrVerifyTask(byte[] frameData, Camera camera) {
            this.frameData = frameData;
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            // 转换为RGB格式
            Allocation yuv_allocation;
            Allocation rgb_allocation;
            // Set before the cancellation check, so onDestroy waits for this task even when it
            // returns at once.
            started = true;
            if (isCancelled()) {
                idle = true;
                return -1000;
            }
            // A frame taken while the device is not level is rejected before any conversion work.
            if (!steady) {
                idle = true;
                return -1001;
            }
            try {
                // Construct yuv allocation
                Type.Builder yuv_builder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameData.length);
                yuv_allocation = Allocation.createTyped(renderScript, yuv_builder.create(), Allocation.USAGE_SCRIPT);
                // Convert yuv to rgb
                Type.Builder rgb_builder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(prevSize.width).setY(prevSize.height);
                rgb_allocation = Allocation.createTyped(renderScript, rgb_builder.create(), Allocation.USAGE_SCRIPT);
                yuv_allocation.copyFrom(frameData);
                yuvToRgb.setInput(yuv_allocation);
                yuvToRgb.forEach(rgb_allocation);

                // 转换成bitmap
                frame = Bitmap.createBitmap(prevSize.width, prevSize.height, Bitmap.Config.ARGB_8888);
                rgb_allocation.copyTo(frame);
                yuv_allocation.destroy();
                rgb_allocation.destroy();

                // 摄像头在手机上放置时是有旋转过的，所以
                // 旋转frame并裁剪检测区域图片
                frame = AppUtils.scaleAndRotateBitmap(frame, prevSize.height, prevSize.width, 90f);
                // With a 1280x720 preview this takes the 620x620 region starting at (50, 256).
                frame = Bitmap.createBitmap(frame, frameRect.left, frameRect.top, frameRect.right - frameRect.left, frameRect.bottom - frameRect.top);

                int score;
                // 特征字检测
                if ("feature".equals(imageType)) {
                    jycv decoder = ((MyApplication) getApplicationContext()).decoder;
                    int width = frame.getWidth();
                    int height = frame.getHeight();
                    int[] pixels = new int[width * height];
                    frame.getPixels(pixels, 0, width, 0, 0, width, height);
                    score = decoder.qrverifystr(pixels, width, height, referenceFeature);
                    idle = true;
                    return score;
                }

                // 参考图是否已加载
                if (referenceBitmap == null) {
                    idle = true;
                    return downloadFailed ? -1003 : -1002;
                }

                // 二维码比对检测
                jycv decoder = ((MyApplication) getApplicationContext()).decoder;
                // The field is read once into a local, and both images are passed to the decoder
                // as packed ARGB int arrays with their sizes.
                Bitmap reference = referenceBitmap;
                int width = frame.getWidth();
                int height = frame.getHeight();
                int[] pixels = new int[width * height];
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                int refWidth = reference.getWidth();
                int refHeight = reference.getHeight();
                int[] refPixels = new int[refWidth * refHeight];
                reference.getPixels(refPixels, 0, refWidth, 0, 0, refWidth, refHeight);
                score = decoder.qrverify(pixels, width, height, refPixels, refWidth, refHeight);

                // reset idle status
                idle = true;

                return score;
            } catch (Exception e) {
                // Any failure in conversion, cropping or decoding still sets idle back to true and
                // returns -1000.
                e.printStackTrace();
                idle = true;
            }
            return -1000;
        }

        @Override
        protected void onPostExecute(Integer retVal) {
            // Runs on the main thread once the check has finished, and turns the score into UI
            // state or a finished result.
            Intent result;
            // The four codes from this task only show their message and hide the capture button;
            // recentScores, percent and resultBitmap keep their earlier values.
            if (retVal == -1000 || retVal == -1001 || retVal == -1002 || retVal == -1003) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(DeviceUtils.getErrorMessage(CheckActivity.this, retVal, "", true));
                return;
            }

            // resultSent stops a second send once a result has gone out; it is cleared only when
            // the alert is cancelled.
            if (retVal >= 80) {
                if (frame == null || resultSent) return;
                percent = retVal;
                frame = AppUtils.addWatermark(CheckActivity.this, frame, "percent:" + percent);
                resultSent = true;
                DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(frame);

                result = new Intent();
                result.putExtra("qrcode", qrCode);
                result.putExtra("result", getString(R.string.pass));
                result.putExtra("percent", retVal);
                setResult(Activity.RESULT_OK, result);
                CheckActivity.this.finish();
                return;
            }

            // 检验结果大于等于70，小于80时，多次检测避免抖动
            if (retVal >= 70 && retVal < 80) {
                // Scores from 70 to 79 are collected, and the seventh one in a row finishes with a
                // pass: scores 72, 75, 71, 78, 70 and 74 fill the list to six, and the next score
                // in range finishes. Any non-sentinel score outside 70 to 79 clears the list.
                if (recentScores.size() > 5) {
                    percent = retVal;
                    frame = AppUtils.addWatermark(CheckActivity.this, frame, "percent:" + percent);
                    // 全局变量存放base64编码结果后进行跳转
                    DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(frame);
                    result = new Intent();
                    result.putExtra("qrcode", qrCode);
                    result.putExtra("result", getString(R.string.pass));
                    result.putExtra("percent", retVal);
                    setResult(Activity.RESULT_OK, result);
                    CheckActivity.this.finish();
                    return;
                }

                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.RED);
                tipsView.setText(getString(R.string.checking));
                recentScores.add(retVal);
                return;
            }

            // A score from 0 to 69 clears the streak, keeps the frame for manual capture and shows
            // the capture button at once.
            if (retVal >= 0) {
                recentScores.clear();
                percent = retVal;
                // 拍摄按钮显示
                resultBitmap = frame;
                resultText = DeviceUtils.getErrorMessage(CheckActivity.this, retVal, "", true);
                captureButton.setVisibility(View.VISIBLE);
            } else {
                // Other negative codes count toward failCount, which is reset only in onDestroy,
                // so the button appears once more than delay such frames have been seen.
                failCount ++;
                recentScores.clear();
                percent = retVal;
                // 拍摄按钮显示
                resultBitmap = frame;
                resultText = DeviceUtils.getErrorMessage(CheckActivity.this, retVal, "", true);
                // 容错圈数后拍摄才显示
                if(failCount > delay){
                    captureButton.setVisibility(View.VISIBLE);
                }
            }
            // Both of the branches above show the decoder's message for this score in red.
            tipsView.setTextColor(Color.RED);
            tipsView.setText(resultText);
        }
    }

    public void setFlash(boolean on) {
        // Without an open camera there are no parameters to change, so the call returns and the
        // torch state is not applied.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (on) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
    }

    /**
     * @param holder holder
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // Opens the camera found in onCreate and attaches the preview callback and surface; the
        // preview itself starts in surfaceChanged. If attaching the surface fails, the camera is
        // released and the field is nulled.
        camera = Camera.open(cameraId);
        try {
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            camera.release();
            camera = null;
        }
    }

    /**
     * @param holder holder
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is detached before stopping and releasing, so no new preview frames are
            // delivered to previewCallback after the camera is gone.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
