/*
 * Opens the back camera and hands preview frames to a background task. The task converts each
 * frame from the camera's default NV21 format to RGBA with a RenderScript intrinsic, rotates it to
 * portrait and crops it to the green guide square. While no QR code is known, the jycv decoder
 * scans for one. Once a code is known, each frame is checked against it, and the returned status
 * string drives the tip text. The first passing check watermarks the frame, saves it and opens
 * ShowPictureActivity; accepting there returns the code to this activity's caller. The bitmap,
 * qrCode and flag fields are written on the worker thread and read on the UI thread.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import app.material.util.AppUtils;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.util.Map;

public class Camera3Activity extends Activity implements SurfaceHolder.Callback{
    public SurfaceView surfaceView;
    /**
     * The latest converted and cropped preview frame, replaced by each DecodeTask; the picture
     * callback and onPostExecute use whatever frame was stored last.
     */
    public Bitmap bitmap=null;
    public DrawImageView subView, mainView;
    public DrawImageView guideView;//绿色框绘制
    public TextView tipsView;
    public ImageView captureButton, flashButton;//拍照按钮
    public Camera camera = null;
    public Camera.Size previewSize;
    public jycv decoder;
    public Spinner sizeSpinner;
    public ArrayAdapter sizeAdapter;
    /**
     * The guide square, in coordinates of the rotated portrait bitmap, whose width is
     * previewSize.height.
     */
    public Rect frameRect;
    public DecodeTask decodeTask = null;
    public RenderScript renderScript;
    public ScriptIntrinsicYuvToRGB yuvToRgb;
    /**
     * An empty string means scanning mode. After a successful scan it holds the decoded code, and
     * later frames are checked against it.
     */
    public String qrCode = ""; // 二维码内容
    /**
     * pictureShown stops ShowPictureActivity from being launched again for every passing frame
     * until that screen is cancelled; tagDetected becomes true once frames are sent to the tag
     * check.
     */
    public boolean pictureShown, tagDetected, flashOn; // 预览屏幕是否显示拍摄照片
    public double blockSize; // 试块尺寸
    /**
     * Left by the loop in onCreate at the index of the first back-facing camera, then used to open
     * and query that camera.
     */
    public int cameraId = -1;
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // At most one decode runs at a time. A frame that arrives while a task is running is
            // dropped, and a task that has not yet started is cancelled and replaced by the newer
            // frame.
            if (decodeTask!=null){
                switch (decodeTask.getStatus()){
                    case RUNNING:
                        return;
                    case PENDING:
                        decodeTask.cancel(false);
                        break;
                    default:
                        break;
                }
            }
            decodeTask = new DecodeTask(data, camera);
            decodeTask.execute();

        }
    };
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The JPEG data from the camera is ignored; the saved image is the last
            // preview-derived bitmap, encoded as Base64 into DeviceUtils.captureImage.
            if (bitmap==null){
                AppUtils.showToast(Camera3Activity.this, "未获取到有效帧,请重新拍照");
                return;
            }
            DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(bitmap);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Camera.CameraInfo info = new Camera.CameraInfo();
        int num = Camera.getNumberOfCameras();
        int targetCameraId = -1;
        for (cameraId=0; cameraId<num; ++cameraId){
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                targetCameraId = cameraId;
                break;
            }
        }
        if (targetCameraId==-1){
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
        }
        // The size may arrive as a double or an int extra. An int stored under "size" makes
        // getDoubleExtra return the default 0, so the int is read next; an int 150 becomes 150.0.
        blockSize = getIntent().getDoubleExtra("size", 0);
        if (blockSize==0) {
            blockSize = getIntent().getIntExtra("size", 0);
        }
        if (blockSize==0){
            AppUtils.showToast(this, getString(R.string.blocksize_failed));
            finish();
        }
        sizeSpinner = findViewById(R.id.sizespinner);
        sizeAdapter=ArrayAdapter.createFromResource(this,R.array.concretesize,R.layout.spinner_item);
        sizeAdapter.setDropDownViewResource(R.layout.item_dialogspinselect);
        sizeSpinner.setAdapter(sizeAdapter);
        // These are exact double comparisons. A value matching none of the four sizes leaves the
        // spinner at its default position.
        if(blockSize==70.7)
        {
            sizeSpinner.setSelection(0);
        }
        if(blockSize==100)
        {
            sizeSpinner.setSelection(1);
        }
        if(blockSize==150)
        {
            sizeSpinner.setSelection(2);
        }
        if(blockSize==200){
            sizeSpinner.setSelection(3);
        }
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A size change restarts detection: the overlays and capture button are hidden,
                // the known code is cleared, and the decoder is rebuilt for the new size.
                mainView.setVisibility(View.INVISIBLE);
                subView.setVisibility(View.INVISIBLE);
                captureButton.setVisibility(View.INVISIBLE);
                tagDetected=false;
                qrCode = "";
                switch (position)
                {
                    case 0:
                        blockSize=70.7;
                        break;
                    case 1:
                        blockSize=100.0;
                        break;
                    case 2:
                        blockSize=150.0;
                        break;
                    case 3:
                        blockSize=200.0;
                        break;
                    default:
                        break;
                }
                // The second argument scales inversely with the block size; for example 100 gives
                // 0.11 and 200 gives 0.055.
                decoder = new jycv(3.0, 11.0/blockSize, 0.15, 3.0);
                SharedPreferences.Editor editor = getSharedPreferences("qrcode",MODE_PRIVATE).edit();
                editor.putString(null, "");
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Builds the decoder from the intent's size, before any spinner selection has been
        // handled.
        decoder = new jycv(3.0, 11.0/blockSize, 0.15, 3.0);
        surfaceView = findViewById(R.id.surfaceView);
        subView = findViewById(R.id.sub);
        mainView = findViewById(R.id.main);

        tipsView = findViewById(R.id.tips_view);
        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        renderScript = RenderScript.create(this);
        // This converter, with four unsigned bytes per pixel, is shared by every DecodeTask, and
        // onDestroy frees it.
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
        captureButton = findViewById(R.id.capture);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                camera.takePicture(null,null,pictureCallback);
            }
        });
        flashButton = findViewById(R.id.flash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles torch mode and swaps the icon; setFlash does nothing while no camera is
                // open.
                if (flashOn) {
                    setFlash(false);
                    flashButton.setImageResource(R.drawable.ic_flash_off_black_24dp);
                    flashOn = false;
                } else {
                    setFlash(true);
                    flashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
                    flashOn = true;
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open(cameraId);
            camera.setPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
        } catch (IOException e){
            camera.release();
            camera = null;
        } catch (RuntimeException e){
            // Camera.open fails while another app holds the camera.
            finish();
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null) {
            return;
        }
        int degree = 0;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        System.out.println("info=="+cameraInfo);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        System.out.println("rotation="+rotation);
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
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
            int frontDegree = (cameraInfo.orientation+degree)%360;
            System.out.println("info.orientation="+cameraInfo.orientation +"degree="+degree);
            degree = 360-frontDegree;
        } else {
            // Example: a back camera with orientation 90 on a display at ROTATION_0 gives (90 - 0
            // + 360) % 360 = 90. A front camera with orientation 270 at rotation 0 gives 360 - 270
            // = 90.
            degree = cameraInfo.orientation-degree+360;
        }
        camera.setDisplayOrientation(degree%360);
        try{
            Camera.Parameters parameters = camera.getParameters();
            // The preview size is picked from the sizes the camera supports, fitted to the
            // surface's width and height.
            previewSize = AppUtils.chooseCameraSizeFallback(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width,previewSize.height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.startPreview();
        }catch (Exception e){
            AppUtils.showToast(this,"该机型不支持预览，请更换推荐机型");
            finish();
        }
        // The size is read back from the camera, so the rectangle and the decode buffers match
        // what the camera actually applied.
        previewSize = camera.getParameters().getPreviewSize();
        // Width and height are swapped because the preview is shown rotated into portrait.
        holder.setFixedSize(previewSize.height, previewSize.width);
        // The square has side previewSize.height - 100 and starts at 20% of the preview width. For
        // a 1920x1080 preview this gives left 50, top 384, right 1030, bottom 1364, a 980-pixel
        // square that must fit inside the rotated 1080x1920 bitmap when cropping.
        frameRect = new Rect(50, (int)(previewSize.width*0.2), previewSize.height-50, previewSize.height+(int)(previewSize.width*0.2)-100);

        guideView = findViewById(R.id.green);
        guideView.setRect(frameRect);
        //将像素与sp值进行转换
        float scale=getResources().getDisplayMetrics().density;
        // Converts 18 scaled units to pixels with rounding: at density 3.0, 18 * 3 + 0.5 gives 54.
        guideView.setTextSize((int)(18*scale+0.5f));
        guideView.setText("请保持试块四周与绿色方框重合");
        //图层重绘
        Canvas canvas=new Canvas();
        guideView.setFlag(true);
        guideView.onDraw(canvas);
        // Places the tip text 5 pixels below the guide square.
        tipsView.setY(frameRect.bottom+5 );
    }

    public void setFlash(boolean flash) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (flash) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK){
            Intent it = new Intent();
            it.putExtra("qrcode", qrCode);
            setResult(RESULT_OK, it);
            finish();
        }
        if (resultCode==RESULT_CANCELED){
            pictureShown = false;
            bitmap = null;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The frame callback is cleared before stopping and releasing, so no frame is delivered to
        // a released camera.
        if (camera!=null){
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroy() {
        // A running decode uses the RenderScript and the bitmap: wait for it before freeing them.
        if (decodeTask!=null) {
            try {
                decodeTask.get();
            } catch (Exception e) {
            }
        }
        renderScript.destroy();
        yuvToRgb.destroy();
        surfaceView.getHolder().removeCallback(this);
        if (bitmap!=null){
            bitmap.recycle();
            bitmap = null;
        }
        if (decodeTask!=null) {
            // By this point the task has already finished, because of the get() above.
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

    /**
     * Returns "OK", "CodeErr" or another status string from the decoder, or null if any step
     * throws.
     */
    public class DecodeTask extends AsyncTask<Void, String, String> {

        public byte[] frameData;

        public DecodeTask(byte[] data, Camera camera){
            this.frameData = data;
        }

        @Override
        public String doInBackground(Void... voids){
            String errcode = "OK";
            try{
                // The input is a flat byte allocation sized to the raw frame. The output is a 2D
                // RGBA allocation in the camera's landscape preview size.
                Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript))
                        .setX(frameData.length);
                Allocation in = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                        .setX(previewSize.width)
                        .setY(previewSize.height);
                Allocation out = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

                in.copyFrom(frameData);

                yuvToRgb.setInput(in);
                yuvToRgb.forEach(out);
                bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
                out.copyTo(bitmap);
                in.destroy();
                out.destroy();
                // Rotating by 90 degrees makes the bitmap portrait, previewSize.height wide, so
                // frameRect's coordinates apply to it.
                bitmap = AppUtils.scaleAndRotateBitmap(bitmap, previewSize.height, previewSize.width, 90);
                // Crops to the guide square. If the square falls outside the bitmap, createBitmap
                // throws, and the catch below returns null.
                bitmap = Bitmap.createBitmap(bitmap, frameRect.left, frameRect.top,
                        frameRect.right - frameRect.left,
                        frameRect.bottom - frameRect.top);
                Map<String, Object> code = null;
                // Scanning mode: the decoder's map carries a "result" status and, when that status
                // is "OK", the decoded "qrcode".
                if("".equals(qrCode))
                {
                    code = decoder.scanQrCode(bitmap);
                    code.toString();
                }
                else
                {
                    // Check mode: the status string from the tag check is returned directly, and
                    // no map is read.
                    tagDetected = true;
                    // check the tag against the known code using the raw ARGB pixels
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    int[] pixels = new int[bitmapWidth * bitmapHeight];
                    bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    return decoder.CheckTagRect3(pixels, bitmapWidth, bitmapHeight, qrCode);
                }
                errcode = (String) code.get("result");
                if ("OK".equals(errcode)) {
                    qrCode = (String) code.get("qrcode");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return errcode;
        }

        @Override
        public void onPostExecute(String detected) {
            // Runs on the UI thread. A null result from a failed decode matches neither string and
            // falls into the last branch.
            if ("CodeErr".equals(detected)) {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.rgb(255,0,0));
                // "CodeErr" means the tag does not match the known code, so the tip names the code
                // the user must use.
                tipsView.setText("请使用编号为" + qrCode + "的二维码");
            } else if ("OK".equals(detected)) {
                // tagDetected is true only in check mode, so "OK" here means the frame passed the
                // check against the known code.
                if (tagDetected) {
                    if (bitmap != null && !pictureShown) {
                        bitmap = AppUtils.addWatermark(Camera3Activity.this, bitmap, qrCode);
                        //给位图添加水印信息
                        String filePath = AppUtils.saveBitmapToFile(bitmap, Camera3Activity.this);
                        pictureShown = true;
                        Intent it = new Intent(Camera3Activity.this, ShowPictureActivity.class);
                        it.putExtra("bitmap", filePath);
                        // Request code 1. The decision made there comes back through
                        // onActivityResult.
                        startActivityForResult(it, 1);
                    }
                } else {
                    // A scan-mode "OK" means a code was just read. The tip asks the user to hold
                    // the distance while the next frames go through the tag check.
                    tipsView.setTextColor(Color.rgb(0,255,0));
                    tipsView.setText("请保持这个距离");
                }
            } else {
                captureButton.setVisibility(View.INVISIBLE);
                tipsView.setTextColor(Color.rgb(255,0,0));
                // The two distance statuses are replaced by the guide-square instruction; any
                // other status is shown as returned.
                if("离得太近".equals(detected) || "离得太远".equals(detected)){
                    tipsView.setText("请保持试块四周与绿色方框重合");
                }
                else
                {
                    tipsView.setText(detected);
                }

            }
        }

    }
}
