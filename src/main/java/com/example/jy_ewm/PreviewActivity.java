/*
 * Captures a face photo from a live camera preview. Each preview frame goes through face detection
 * and a liveness check, and the first frame showing a live face triggers a still picture. That
 * picture is then compared with DeviceUtils.faceFeature on a worker thread, shown in
 * ShowPictureActivity for approval, or Base64-encoded into DeviceUtils.captureImage. Setup waits
 * for the preview view's first layout and for the camera and phone-state permissions. The engine,
 * camera helper, bitmap and pictureRequested flag are shared by the frame callback, the picture
 * callback, the worker thread and a main-thread handler, which turns worker results into
 * navigation or toasts.
 */
package com.example.jy_ewm;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.List;

public class PreviewActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Requested together in onGlobalLayout with request code 1; onRequestPermissionsResult starts
     * the engine only if every entry is granted.
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Created fresh by initEngine and set to null after unInitEngine in onPause and
     * onActivityResult; the picture callback re-initializes this same instance in image mode for
     * the comparison.
     */
    public FaceEngine faceEngine;
    /**
     * Result code of the last init or unInit call on faceEngine, where ErrorInfo.MOK means that
     * call succeeded; onPause and onActivityResult release the engine only in that case.
     */
    public int initCode = -1;
    public FaceRectView faceRectView;
    /**
     * Built in onFaceDetected from the camera preview size and the view size; until it exists,
     * onFrame neither draws face boxes nor updates isLive.
     */
    public PreviewTransform frameConverter;
    public View previewView;
    public CameraPreview cameraHelper;
    /**
     * Camera handed to CameraPreview; startPreview falls back to the front-facing camera only when
     * this is null.
     */
    public Integer cameraId = 1;
    /**
     * Passed to faceEngine.process on every frame, before liveness is read.
     */
    public int livenessThreshold = 184;
    public LoadingDialog progressDialog;
    /**
     * From the ispreview extra: true sends the picture to ShowPictureActivity for approval, false
     * returns it straight away through DeviceUtils.captureImage.
     */
    public boolean isPreview;
    /**
     * Holds the liveness of the last face checked in onFrame; a picture is taken only while it is
     * true.
     */
    public volatile boolean isLive;
    /**
     * Gate for taking a picture. startPreview sets it, onFrame clears it as it calls takePicture
     * so no second shot is requested before the callback runs, and onPictureTaken sets it again.
     */
    public boolean pictureRequested = false;
    /**
     * From the threshold extra and only compared with 0: any non-zero value turns on face
     * comparison in onPictureTaken, whose match cutoff is the fixed score 0.7.
     */
    public double threshold = 0;
    /**
     * Preview size recorded in onFaceDetected; the comparison thread scales the picture to it.
     */
    public Camera.Size previewSize;
    public TextView qrText;
    /**
     * The comparison thread started by pictureCallback; onPause waits for it before releasing the
     * engine it uses.
     */
    public Thread compareThread;

    /**
     * Bound to the main looper, since the activity is created on the main thread. The comparison
     * thread posts codes 0 to 5 here: 0 is a match and 1 to 5 each name the step that failed.
     * Codes 6 and 7 set or clear qrText. Every message first dismisses the progress dialog.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.dismiss();
            switch (msg.what) {
                case 0:
                    // Same branching as the no-comparison path in onPictureTaken, applied after a
                    // successful match.
                    if (isPreview) {
                        String filePath = AppUtils.saveBitmapToFile(bitmap, PreviewActivity.this);
                        Intent intent = new Intent(PreviewActivity.this, ShowPictureActivity.class);
                        intent.putExtra("bitmap", filePath);
                        // Request code 1; onActivityResult acts on the returned result code.
                        startActivityForResult(intent, 1);
                    } else {
                        DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(bitmap);
                        finish();
                    }
                    break;
                case 1:
                    // Each failure code closes the activity and shows a toast naming the failed
                    // step, without storing a picture in DeviceUtils.captureImage.
                    finish();
                    Toast.makeText(PreviewActivity.this, getString(R.string.score_low), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    finish();
                    Toast.makeText(PreviewActivity.this, getString(R.string.compare_failed), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    finish();
                    Toast.makeText(PreviewActivity.this, getString(R.string.extract_failed), Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    finish();
                    Toast.makeText(PreviewActivity.this, getString(R.string.detect_failed), Toast.LENGTH_LONG).show();
                    break;
                case 5:
                    finish();
                    Toast.makeText(PreviewActivity.this, getString(R.string.capture_failed), Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    // msg.obj must be a String for this code.
                    qrText.setText((String)msg.obj);
                    break;
                case 7:
                    qrText.setText("");
                    break;
            }
        }
    };

    /**
     * Last decoded picture; the comparison thread replaces it with its scaled and rotated version,
     * and onDestroy recycles it.
     */
    public Bitmap bitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().setAttributes(lp);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        previewView = findViewById(R.id.texture_preview);
        faceRectView = findViewById(R.id.face_rect_view);
        //返回的二维码信息
        qrText = findViewById(R.id.qr_text);
        // Camera setup needs the measured size of previewView, so it waits for the first layout
        // pass in onGlobalLayout.
        previewView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        progressDialog = new LoadingDialog(this);
        progressDialog.builder();
        // Both extras have defaults when absent: no approval screen, and threshold 0, which skips
        // comparison.
        isPreview = getIntent().getBooleanExtra("ispreview", false);
        threshold = getIntent().getDoubleExtra("threshold", 0);
    }

    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }

    /**
     * Callbacks that CameraPreview invokes; onFrame drives detection and the picture trigger.
     */
    private CameraPreviewListener cameraPreviewListener() {
        return new CameraPreviewListener() {
            @Override
            public void onPreviewStarted() {
            }

            @Override
            public void onFaceDetected(Camera camera, int cameraId, int displayOrientation, boolean isMirror, Rect rect) {
                previewSize = camera.getParameters().getPreviewSize();
                // Rebuilt on each call from the camera id, display orientation and mirroring
                // reported by CameraPreview, so the face boxes follow the current preview.
                frameConverter = new PreviewTransform(previewSize.width, previewSize.height,
                        previewView.getWidth(), previewView.getHeight(), displayOrientation, cameraId,
                        isMirror, false, false);
            }

            @Override
            public void onFrame(byte[] nv21, Camera camera) {
                // Boxes from the previous frame are cleared first, so a frame that returns early
                // leaves the overlay empty.
                if (faceRectView != null) {
                    faceRectView.clearFaceInfo();
                }
                List<FaceInfo> faceInfoList = new ArrayList<>();
                Camera.Size frameSize = camera.getParameters().getPreviewSize();
                //活体检测
                int code = faceEngine.detectFaces(nv21, frameSize.width, frameSize.height,
                        FaceEngine.CP_PAF_NV21, faceInfoList);
                // Liveness is read only when at least one face is detected and process succeeds;
                // any failure drops the frame without taking a picture.
                if (code == ErrorInfo.MOK && faceInfoList.size() > 0) {
                    code = faceEngine.process(nv21, frameSize.width, frameSize.height,
                            FaceEngine.CP_PAF_NV21, faceInfoList, livenessThreshold);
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

                // Each LivenessInfo is read at the same index as its FaceInfo. Because isLive is
                // overwritten for each face, two faces read live then not live leave it false.
                if (faceRectView != null && frameConverter != null) {
                    List<TrackedFace> trackedFaceList = new ArrayList<>();
                    for (int i = 0; i < faceInfoList.size(); i++) {
                        isLive = livenessInfoList.get(i).getLiveness() == LivenessInfo.ALIVE;
                        // Each rectangle is mapped from frame to view coordinates before drawing;
                        // only the rectangle and the liveness are filled in.
                        trackedFaceList.add(new TrackedFace(frameConverter.mapRect(faceInfoList.get(i).getRect()), 0,
                                0.0F, livenessInfoList.get(i).getLiveness(), null));
                    }
                    frameConverter.drawFaces(faceRectView, trackedFaceList);
                }
                // takePicture returns before the picture arrives, so the flag is cleared at once
                // to stop later frames from asking for another shot.
                if (isLive && pictureRequested) {
                    camera.takePicture(null, null, pictureCallback);
                    pictureRequested = false;
                }
            }

            @Override
            public void onError(Exception e) {
                // The caller tells the user that no picture came back.
                finish();
            }
        };
    }

    /**
     * Each call builds a new CameraPreview and sets pictureRequested again, so every restart
     * captures on the next live face.
     */
    public final void startPreview() {
        CameraPreview.CameraPreviewBuilder builder = new CameraPreview.CameraPreviewBuilder();
        builder.previewViewSize = new Point(previewView.getMeasuredWidth(), previewView.getMeasuredHeight());
        builder.rotation = getWindowManager().getDefaultDisplay().getRotation();
        builder.specificCameraId = cameraId != null ? cameraId : Camera.CameraInfo.CAMERA_FACING_FRONT;
        builder.flipHorizontal = false;
        builder.setPreviewView(previewView);
        builder.listener = cameraPreviewListener();
        cameraHelper = builder.build();
        cameraHelper.start();
        cameraHelper.resume();
        pictureRequested = true;
    }

    /**
     * 在{@link #previewView}第一次布局完成后，去除该监听，并且进行引擎和相机的初始化
     */
    @Override
    public void onGlobalLayout() {
        // Removed first, so later layout passes do not set up the engine and camera again.
        previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!DeviceUtils.hasPermissions(this, permissions)) {
            // The answer arrives in onRequestPermissionsResult with code 1, which starts the
            // engine and the preview if everything is granted.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            initEngine();
            startPreview();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK comes from the Done path of ShowPictureActivity and is passed back to this
        // activity's caller; both branches go by resultCode alone.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        // RESULT_CANCELED, from Close or Back in ShowPictureActivity, restarts capture. The old
        // engine is released if its last call succeeded, then a new engine and a new preview are
        // built, which sets pictureRequested again.
        if (resultCode == RESULT_CANCELED) {
            bitmap = null;
            if (initCode == ErrorInfo.MOK && faceEngine != null) {
                unInitEngine();
                faceEngine = null;
            }
            initEngine();
            startPreview();
        }
    }

    /**
     * Receives the still picture from takePicture as encoded JPEG bytes and decodes them into
     * bitmap.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Set again here, so frames can trigger another picture once a preview runs again.
            pictureRequested = true;
            if (data != null) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Stopping the preview stops frames, so no further picture is triggered while this
                // one is handled.
                camera.stopPreview();
            }
            int imgWidth = camera.getParameters().getPictureSize().width;
            int imgHeight = camera.getParameters().getPictureSize().height;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            int previewWidth = bitmap.getWidth();
            int previewHeight = bitmap.getHeight();
            // With a non-zero threshold the same FaceEngine is released and re-initialized in
            // image mode for the still picture; if that init fails, the activity just closes.
            if (threshold != 0) {
                unInitEngine();
                initCode = faceEngine.init(PreviewActivity.this, DetectMode.ASF_DETECT_MODE_IMAGE,
                        DetectFaceOrientPriority.ASF_OP_0_ONLY, 16, 10, 165);
                if (initCode != ErrorInfo.MOK) {
                    finish();
                    return;
                }
                progressDialog.setTitle(getString(R.string.notice));
                progressDialog.setMessage(getString(R.string.comparing));
                // Shown and not cancelable until the handler dismisses it on the thread's result
                // message.
                progressDialog.show();
//				设置不在点击外部时候dismiss
                progressDialog.dialog.setCancelable(false);
                // Detection, feature extraction and comparison run off the main thread, and each
                // outcome goes to handler as a code in msg.what. onPause joins this thread before
                // releasing faceEngine.
                compareThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The preview height and width are passed in swapped order along with 270;
                        // the result replaces bitmap, so handler code 0 saves or encodes this
                        // version.
                        bitmap = AppUtils.scaleAndRotateBitmap(bitmap, previewSize.height, previewSize.width, 270);
                        Message msg = new Message();
                        FaceFeature faceFeature = new FaceFeature();
                        int errorCode;
                        // Works on a mutable ARGB_8888 copy, so bitmap stays the picture that the
                        // handler later saves or encodes.
                        Bitmap bitmapForDetect = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        if (bitmapForDetect != null && faceEngine != null) {
                            // Width and height are read after alignment so they match the BGR24
                            // bytes given to the engine.
                            bitmapForDetect = ImageUtils.alignBitmapForBgr24(bitmapForDetect);
                            int w = bitmapForDetect.getWidth();
                            int h = bitmapForDetect.getHeight();
                            byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmapForDetect);
                            List<FaceInfo> faceInfoList = new ArrayList<>();
                            errorCode = faceEngine.detectFaces(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList);
                            // Exactly one face is required: zero faces, or two or more, both end
                            // as code 4.
                            if (errorCode == ErrorInfo.MOK && faceInfoList.size() == 1) {
                                errorCode = faceEngine.extractFaceFeature(bgr24, w, h, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), faceFeature);
                                if (errorCode != ErrorInfo.MOK) {
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                    return;
                                }
                                FaceSimilar faceSimilar = new FaceSimilar();
                                errorCode = faceEngine.compareFaceFeature(faceFeature, DeviceUtils.faceFeature, faceSimilar);
                                if (errorCode == ErrorInfo.MOK) {
                                    // Strict comparison: a score of exactly 0.7 gives code 1,
                                    // while 0.71 gives code 0.
                                    if (faceSimilar.getScore() > 0.7) {
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                    } else {
                                        msg.what = 1;
                                        handler.sendMessage(msg);
                                    }
                                } else {
                                    msg.what = 2;
                                    handler.sendMessage(msg);
                                }
                            } else {
                                msg.what = 4;
                                handler.sendMessage(msg);
                            }
                        } else {
                            msg.what = 5;
                            handler.sendMessage(msg);
                        }
                    }
                });
                compareThread.start();
            } else {
                if (isPreview) {
                    String filePath = AppUtils.saveBitmapToFile(bitmap, PreviewActivity.this);
                    Intent intent = new Intent(PreviewActivity.this, ShowPictureActivity.class);
                    intent.putExtra("bitmap", filePath);
                    startActivityForResult(intent, 1);
                } else {
                    DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(bitmap);
                    finish();
                }
            }

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (cameraHelper != null) {
            cameraHelper.release();
            cameraHelper = null;
        }
        // Drops messages already queued, so the handler does not act on them after the pause.
        handler.removeCallbacksAndMessages(null);
        if (initCode == ErrorInfo.MOK && faceEngine != null) {
            // The comparison thread calls faceEngine, so it is joined before unInit releases the
            // engine; join returns at once if the thread has already ended.
            if (compareThread != null) {
                try {
                    compareThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            unInitEngine();
            faceEngine = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // What onPause released starts again, as after the permission check. Before the first
        // layout initCode is still -1, and onGlobalLayout starts them.
        if (cameraHelper == null && initCode != -1) {
            initEngine();
            startPreview();
        }
    }

    /**
     * 初始化引擎
     */
    public final void initEngine() {
        // A new FaceEngine in video mode for preview frames on each call, with the orientation
        // priority taken from DeviceUtils.
        faceEngine = new FaceEngine();
        initCode = faceEngine.init(this, DetectMode.ASF_DETECT_MODE_VIDEO, DeviceUtils.getOrientPriority(this),
                16, 20, 189);

        VersionInfo versionInfo = new VersionInfo();
        FaceEngine.getVersion(versionInfo);

        // A failed init only shows a toast; initCode keeps the error code, so onPause and
        // onActivityResult skip unInit for this engine.
        if (initCode != ErrorInfo.MOK) {
            Toast.makeText(this, getString(R.string.init_failed, initCode), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 销毁引擎
     */
    private void unInitEngine() {
        // initCode takes unInit's return value, so after this call it reflects the release, not
        // the earlier init.
        initCode = faceEngine.unInit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty grantResults, which is delivered when the request is interrupted,
                // counts as refused.
                boolean isAllGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
                }
                // The request is made from onGlobalLayout, so previewView has already been
                // measured by the time startPreview runs here.
                if (isAllGranted) {
                    initEngine();
                    startPreview();
                    if (cameraHelper != null) {
                        cameraHelper.resume();
                    }
                } else {
                    // On refusal nothing is started, and the activity stays open without a camera.
                    Toast.makeText(getApplicationContext(), "没有权限", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
