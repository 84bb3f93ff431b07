/*
 * Runs a two-stage check on camera preview frames. While decodeMode is on, onFrame passes one
 * frame at a time to a DecodeTask, which converts NV21 to RGBA with RenderScript, rotates the
 * result and reads a JSON verdict from qrDecoder; a passing verdict asks the camera for a still.
 * Every frame also goes through the video-mode face engine for detection, liveness and boxes on
 * faceRectView. pictureCallback re-inits the engine in image mode, and a worker thread compares
 * the still's feature and posts a code to handler, which stores the image or shows a toast and
 * closes. decodeIdle and cameraStarted are shared by the preview callback, the task and the still
 * callback, and they limit how many decodes and captures can be in flight.
 */
package com.example.jy_ewm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.camera.Base64Codec;
import app.camera.CameraPreview;
import app.camera.CameraPreviewListener;
import app.camera.DeviceUtils;
import app.camera.PreviewTransform;
import app.camera.TrackedFace;

import app.material.util.AppUtils;

import app.common.widget.LoadingDialog;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.VersionInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.jy.util.FaceRectView;
import com.jycv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Two-step verification screen. Preview frames first go to QR checking. A QR result of "0"
 * triggers a still capture, which is then compared against DeviceUtils.faceFeature. Only a match
 * stores the image in DeviceUtils.captureImage.
 */
public class DoubleVerifyActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Both permissions are checked in onGlobalLayout and requested together under request code 1,
     * which onRequestPermissionsResult matches.
     */
    public static final String[] requiredPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE};
    public View previewView;
    /**
     * Passed to the preview builder as specificCameraId; startPreview falls back to the
     * front-facing id only when this is null.
     */
    public Integer cameraId = 1;
    public FaceEngine faceEngine;
    /**
     * Holds the last init or unInit return; onDestroy releases the engine only while it equals
     * ErrorInfo.MOK, so a failed init leaves nothing to undo.
     */
    public int engineInitCode = -1;
    /**
     * Written for each face processed in onFrame, so it ends up holding the liveness of the last
     * face in the list.
     */
    public volatile boolean isLive;
    public CameraPreview cameraPreview;
    public jycv qrDecoder;// qr decoder
    /**
     * Set to true in onCreate; onFrame starts a DecodeTask only while it is true.
     */
    public boolean decodeMode = false;// checkmode: false->face true->qr
    public FaceRectView faceRectView;
    /**
     * Feature mask for process on every preview frame; it includes liveness, which onFrame reads
     * right after through getLiveness.
     */
    public int processMask = FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS;
    /**
     * Built in onFaceDetected; until then onFrame skips drawing boxes.
     */
    public PreviewTransform faceRectMapper;
    /**
     * Set in onFaceDetected and read by DecodeTask for the RGBA allocation and by the still path
     * for scaling, so both need that callback to have run first.
     */
    public Camera.Size previewSize;
    /**
     * Created in onCreate and destroyed in onDestroy only after any running decode has finished,
     * since DecodeTask allocates from it.
     */
    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvToRgb;
    /**
     * The most recent decode task; onDestroy cancels it and reads its started flag.
     */
    public DecodeTask decodeTask = null;
    /**
     * True once startPreview has run; cleared as soon as a picture is requested, so the decode
     * path and onFrame together issue takePicture at most once.
     */
    public boolean cameraStarted = false;
    /**
     * Gate for decoding: onFrame clears it before starting a task and every exit from
     * doInBackground sets it back, so one frame is decoded at a time.
     */
    public volatile boolean decodeIdle = true;
    public TextView resultText;
    public LoadingDialog loadingDialog;
    /**
     * Runs on the thread that built the activity; codes 0 to 5 come from the comparison thread in
     * pictureCallback. Every message first dismisses the loading dialog, and codes 0 to 5 close
     * the screen.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadingDialog.dismiss();
            switch (msg.what) {
                case 0:
                    // Code 0 means a score above 0.7; the rotated still is stored as Base64 before
                    // the screen closes.
                    DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(capturedBitmap);
                    finish();
                    break;
                case 1:
                    finish();
                    showToast(DoubleVerifyActivity.this, getString(R.string.score_low));
                    break;
                case 2:
                    finish();
                    showToast(DoubleVerifyActivity.this, getString(R.string.compare_failed));
                    break;
                case 3:
                    finish();
                    showToast(DoubleVerifyActivity.this, getString(R.string.extract_failed));
                    break;
                case 4:
                    finish();
                    showToast(DoubleVerifyActivity.this, getString(R.string.detect_failed));
                    break;
                case 5:
                    finish();
                    showToast(DoubleVerifyActivity.this, getString(R.string.capture_failed));
                    break;
                case 6:
                    // Codes 6 and 7 only change the text and leave the screen open.
                    resultText.setText((String) msg.obj);
                    break;
                case 7:
                    resultText.setText("");
                    break;
            }
        }
    };
    /**
     * Holds the decoded still; the comparison thread replaces it with the rotated copy that
     * handler code 0 encodes.
     */
    public Bitmap capturedBitmap = null;
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] p, Camera camera) {
            // Cleared here as well, so a trigger that arrives while this still is being handled
            // does not request another capture.
            cameraStarted = false;
            if (p != null) {
                capturedBitmap = BitmapFactory.decodeByteArray(p, 0, p.length);
                camera.stopPreview();
            }

            int tmpWCap = camera.getParameters().getPictureSize().width;
            int tmpHCap = camera.getParameters().getPictureSize().height;
            int tmpw = capturedBitmap.getWidth();
            int tmph = capturedBitmap.getHeight();
            int width = capturedBitmap.getWidth();
            int height = capturedBitmap.getHeight();
            // The still is analysed as a single image, so the video-mode engine from initEngine is
            // replaced by an image-mode one. If this init fails, the screen closes with no picture.
            faceEngine.unInit();
            engineInitCode = faceEngine.init(DoubleVerifyActivity.this, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16, 10, 165);

            if (engineInitCode != ErrorInfo.MOK) {
                finish();
                return;
            }
            loadingDialog.setTitle(getString(R.string.notice));
            loadingDialog.setMessage(getString(R.string.comparing));
            loadingDialog.show();
            loadingDialog.dialog.setCancelable(false);
            // The feature work runs off the main thread, and its only output is the code in
            // message.what, delivered through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Target size takes the preview height and then the width, so a 640x480
                    // preview gives a 480 by 640 still with a 270-degree turn.
                    capturedBitmap = AppUtils.scaleAndRotateBitmap(capturedBitmap, previewSize.height, previewSize.width, 270f);
                    Message message = new Message();
                    FaceFeature faceFeature = new FaceFeature();
                    int result;
                    // A mutable ARGB_8888 copy is what the alignment and BGR24 conversion below
                    // work on, leaving capturedBitmap itself for storage.
                    Bitmap bmp = capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    if (bmp != null && faceEngine != null) {
                        bmp = ImageUtils.alignBitmapForBgr24(bmp);
                        // The aligned bitmap's own width and height are passed with the BGR bytes,
                        // not those of the still.
                        int width = bmp.getWidth();
                        int height = bmp.getHeight();
                        byte[] bgr = ImageUtils.bitmapToBgr24(bmp);
                        List<FaceInfo> faces = new ArrayList<FaceInfo>();
                        // Exactly one face is required; no face and several faces both end as code
                        // 4.
                        if (faceEngine.detectFaces(bgr, width, height,
                                FaceEngine.CP_PAF_BGR24, faces) == 0 &&
                                faces.size() == 1) {
                            result = faceEngine.extractFaceFeature(bgr, width, height,
                                    FaceEngine.CP_PAF_BGR24, faces.get(0), faceFeature);
                            if (result == ErrorInfo.MOK) {
                                FaceSimilar faceSimilar = new FaceSimilar();
                                result = faceEngine.compareFaceFeature(faceFeature,
                                        DeviceUtils.faceFeature, faceSimilar);
                                if (result == ErrorInfo.MOK) {
                                    // Strictly above 0.7, so a score of exactly 0.7 gives code 1.
                                    if (faceSimilar.getScore() > 0.7)
                                        message.what = 0;
                                    else
                                        message.what = 1;
                                } else {
                                    message.what = 2;
                                }
                            } else {
                                message.what = 3;
                            }
                        } else {
                            message.what = 4;
                        }
                    } else {
                        // Code 5 is reached only when the copy returned null or onDestroy had
                        // already cleared the engine.
                        message.what = 5;
                    }
                    handler.sendMessage(message);
                }
            }).start();
        }
    };

    public static void showToast(DoubleVerifyActivity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(lp);
        // Keeps the current orientation, so the display rotation read in startPreview stays valid
        // for the whole check.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        qrDecoder = new jycv(3.0, 0.07333333333333333, 0.15, 3.0);
        renderScript = RenderScript.create(this);
        // The intrinsic writes 4-byte pixels, matching the RGBA_8888 output allocation in
        // DecodeTask.
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        // QR checking is on from the start, so the first frames go to DecodeTask.
        decodeMode = true;
        previewView = findViewById(R.id.texture_preview);
        faceRectView = findViewById(R.id.face_rect_view);
        resultText = findViewById(R.id.qr_text);
        // The camera start waits for the first layout so that previewView has a measured width and
        // height for the builder.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        loadingDialog = new LoadingDialog(DoubleVerifyActivity.this);
        // Set up once here; pictureCallback only sets its texts and shows it.
        loadingDialog.builder();
    }

    @Override
    public void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }
        // 清理人脸识别资源
        if (capturedBitmap != null) {
            capturedBitmap.recycle();
            capturedBitmap = null;
        }
        if (decodeTask != null) {
            decodeTask.cancel(true);
        }
        // A task cancelled before it started never runs, so only a started one is waited for.
        while (!decodeIdle && decodeTask.started) ;
        // Destroyed only after the wait above, since a running DecodeTask allocates from
        // renderScript and calls yuvToRgb.
        renderScript.destroy();
        yuvToRgb.destroy();
        // Drops pending result messages so handleMessage cannot run after this point, when
        // loadingDialog is already null.
        handler.removeCallbacksAndMessages(null);
        if (engineInitCode == ErrorInfo.MOK) {
            engineInitCode = faceEngine.unInit();
            faceEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once so the permission check and camera start happen on the first layout
        // only.
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!DeviceUtils.hasPermissions(this, requiredPermissions)) {
            // On a grant, onRequestPermissionsResult does the same engine init and preview start.
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        } else {
            initEngine();
            startPreview();
        }
    }

    public final void startPreview() {
        CameraPreviewListener listener = new CameraPreviewListener() {
            @Override
            public void onPreviewStarted() {

            }

            @Override
            public void onFaceDetected(Camera camera, int cameraId, int videoOrientation,
                                       boolean viewMirrored, Rect displayRotatedCameraBounds) {
                // The preview size and the mapper depend on the opened camera, so they are set in
                // this callback and not in onCreate.
                previewSize = camera.getParameters().getPreviewSize();
                faceRectMapper = new PreviewTransform(previewSize.width, previewSize.height, previewView.getWidth(), previewView.getHeight(), videoOrientation, cameraId, viewMirrored, false, false);
            }

            @Override
            public void onFrame(byte[] data, Camera camera) {

                // Frames that arrive while a decode is running are not queued; they skip QR
                // checking but still go through face detection below.
                if (decodeMode && decodeIdle) {  // decode mode
                    decodeIdle = false;
                    decodeTask = new DecodeTask(data, camera);
                    decodeTask.execute();
                }
                if (faceRectView != null) {
                    // Boxes from the previous frame are cleared even when this frame then returns
                    // early with no face.
                    faceRectView.clearFaceInfo();
                }
                List<FaceInfo> faceInfoList = new ArrayList<>();
                // The frame size is read from the camera on each frame instead of from
                // previewSize, so detection works before onFaceDetected has run.
                Camera.Size frameSize = camera.getParameters().getPreviewSize();
                int code = faceEngine.detectFaces(data, frameSize.width, frameSize.height, FaceEngine.CP_PAF_NV21, faceInfoList);
                // A failure or an empty face list ends the frame here and leaves isLive unchanged.
                if (code == ErrorInfo.MOK && faceInfoList.size() > 0) {
                    code = faceEngine.process(data, frameSize.width, frameSize.height, FaceEngine.CP_PAF_NV21, faceInfoList, processMask);
                    if (code != ErrorInfo.MOK) {
                        return;
                    }
                } else {
                    return;
                }
                List<LivenessInfo> livenessInfoList = new ArrayList<>();
                code = faceEngine.getLiveness(livenessInfoList);
                if (code != ErrorInfo.MOK) {
                    return;
                }
                if (faceRectView != null && faceRectMapper != null) {
                    List<TrackedFace> trackedFaceList = new ArrayList<>();
                    // livenessInfoList is read at the same index as faceInfoList, one liveness
                    // entry per processed face.
                    for (int i = 0; i < faceInfoList.size(); i++) {
                        int liveness = livenessInfoList.get(i).getLiveness();
                        isLive = (liveness == LivenessInfo.ALIVE);
                        trackedFaceList.add(new TrackedFace(faceRectMapper.mapRect(faceInfoList.get(i).getRect()),
                                0, 0.0f, livenessInfoList.get(i).getLiveness(), null));
                    }
                    faceRectMapper.drawFaces(faceRectView, trackedFaceList);
                }
                // This route to a capture needs decodeMode off and a live last face; cameraStarted
                // prevents a second request.
                if (!decodeMode && isLive) {
                    if (cameraStarted) {
                        camera.takePicture(null, null, pictureCallback);
                        cameraStarted = false;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // The caller tells the user that no picture came back.
                finish();
            }
        };
        CameraPreview.CameraPreviewBuilder cameraPreviewBuilder = new CameraPreview.CameraPreviewBuilder();
        // The measured size is valid because startPreview runs only after the first layout or
        // after a permission grant.
        cameraPreviewBuilder.previewViewSize = new Point(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
        cameraPreviewBuilder.rotation = getWindowManager().getDefaultDisplay().getRotation();
        cameraPreviewBuilder.specificCameraId = cameraId != null ? cameraId : Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraPreviewBuilder.flipHorizontal = false;
        cameraPreviewBuilder.setPreviewView(previewView);
        cameraPreviewBuilder.listener = listener;
        cameraPreview = cameraPreviewBuilder.build();
        cameraPreview.start();
        cameraPreview.resume();
        // Set only after start and resume, which allows the single capture that the decode path or
        // onFrame may request.
        cameraStarted = true;
    }

    /**
     * Video mode is used for tracking preview frames; pictureCallback later swaps it for image
     * mode.
     */
    public final void initEngine() {
        faceEngine = new FaceEngine();
        engineInitCode = faceEngine.init(this, DetectMode.ASF_DETECT_MODE_VIDEO, DeviceUtils.getOrientPriority(this),
                16, 20, 189);
        VersionInfo version = new VersionInfo();
        FaceEngine.getVersion(version);
        // A failed init only shows a toast with the code; the preview still starts, and the
        // failing code in engineInitCode keeps onDestroy from calling unInit.
        if (engineInitCode != ErrorInfo.MOK) {
            Toast.makeText(this, getString(R.string.init_failed, engineInitCode), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, delivered when the request is interrupted, counts as refused.
        if (requestCode == 1) {
            boolean granted = grantResults.length > 0;
            // One refused permission is enough to make granted false.
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                initEngine();
                startPreview();
                if (cameraPreview != null) cameraPreview.resume();
            } else {
                Toast.makeText(getApplicationContext(), "没有权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Converts one preview frame to a rotated bitmap and runs the QR check off the main thread;
     * onPostExecute then shows the text and asks for a still when the check passed.
     */
    public class DecodeTask extends AsyncTask<Void, Void, String> {

        /**
         * The array passed in from onFrame, kept by reference for the background conversion.
         */
        public byte[] frameData;
        public Camera camera;
        // Set when doInBackground begins; onDestroy waits only for a task that has begun.
        public volatile boolean started;

        public DecodeTask(byte[] frameData, Camera camera) {
            this.frameData = frameData;
            this.camera = camera;
        }

        @Override
        public String doInBackground(Void... params) {
            String result = null;
            started = true;
            // A task cancelled before this point sets decodeIdle back itself, so onFrame can start
            // the next one.
            if (isCancelled()) {
                decodeIdle = true;
                return null;
            }
            try {
                // A one-dimensional byte allocation sized to the whole NV21 buffer; the intrinsic
                // reads it as YUV and writes previewSize width by height RGBA pixels.
                Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameData.length);
                Allocation in = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(previewSize.width).setY(previewSize.height);
                Allocation out = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

                in.copyFrom(frameData);
                yuvToRgb.setInput(in);
                yuvToRgb.forEach(out);

                // A bitmap of its own, so the still in capturedBitmap is never replaced by a frame.
                Bitmap frame = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
                out.copyTo(frame);
                in.destroy();
                out.destroy();

                // Width and height swap here, so a 640x480 frame becomes 480 by 640 with a
                // 90-degree turn.
                frame = AppUtils.scaleAndRotateBitmap(frame, previewSize.height, previewSize.width, 90f);
                String res = qrDecoder.checkQrGroup(frame);
                // The checker's reply is JSON with "result" and "codes"; a missing key throws into
                // the catch, which leaves result null.
                JSONObject resultObj = new JSONObject(res);
                String codeRet = resultObj.getString("result");
                String codes = resultObj.getString("codes");

                // "0" is the passing value, and "OK" is the string that onPostExecute checks for.
                if ("0".equals(codeRet)) {
                    result = "OK";
                    decodeIdle = true;
                } else {
                    // Any other code becomes a message for resultText; a code that is not numeric
                    // throws NumberFormatException into the catch.
                    result = DeviceUtils.getErrorMessage(DoubleVerifyActivity.this, Integer.parseInt(codeRet), "", false);
                    decodeIdle = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                decodeIdle = true;
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            resultText.setText(result);
            if ("OK".equals(result)) {
                // The cameraStarted check keeps an "OK" that arrives after a capture was already
                // requested from issuing takePicture again.
                if (cameraStarted) {
                    camera.takePicture(null, null, pictureCallback);
                    cameraStarted = false;
                }
            }
        }
    }
}
