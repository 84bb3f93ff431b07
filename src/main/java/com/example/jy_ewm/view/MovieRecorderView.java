/*
 * Compound layout that previews the camera on a SurfaceView and records it with MediaRecorder. The
 * camera and mediarecorder fields are shared by all the methods. When autoPreview is set, the
 * surface callback starts the preview once the surface exists and releases the camera when it is
 * destroyed. startPreview opens and unlocks the camera, and startRecording hands that camera to a
 * new recorder writing into videoFile. Together they need the order startPreview, then
 * startRecording with videoFile already set, then stopRecording, which frees both the recorder and
 * the camera.
 */
package com.example.jy_ewm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import app.common.StyleableAttrs;

import com.example.jy_ewm.R;

import java.io.File;
import java.io.IOException;

//拍摄视频的层
public class MovieRecorderView extends LinearLayout implements MediaRecorder.OnErrorListener {

    public MediaRecorder mediarecorder;             //录制视频的类
    public Camera camera;                              //相机
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    public File videoFile = null;
    public int videoWidth;
    public int videoHeight;
    public boolean autoPreview;


    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // 按下标读取自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.movieRecorderView, 0, 0);
        // Attributes are read by position in StyleableAttrs.movieRecorderView: index 3 gives width
        // (default 640), 0 gives height (default 480), 1 gives autoPreview (default true).
        videoWidth = a.getInteger(3, 640);
        videoHeight = a.getInteger(0, 480);
        autoPreview = a.getBoolean(1, true);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.movie_recorder_view, this);
        surfaceView = findViewById(R.id.surfaceview);
        surfaceHolder = surfaceView.getHolder();// 取得holder
        surfaceHolder.addCallback(new SurfaceCallback());
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // The TypedArray is recycled only after all three values have been read.
        a.recycle();
    }


    public final void startPreview() throws IOException {
        // A camera still held from an earlier preview is released first, so Camera.open does not
        // find it busy.
        if (camera != null)
            releaseCamera();
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // An open failure is logged and swallowed; the null check below then ends the method
            // without a preview.
            e.printStackTrace();
            releaseCamera();
        }
        if (camera == null) {
            return;
        }
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("orientation", "portrait");
            camera.setParameters(parameters);
        }
        // Rotates the preview by 90 degrees; startRecording uses the same 90 as its orientation
        // hint.
        camera.setDisplayOrientation(90);//控制图像的正确显示方向
        //预览类
        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();
        // Unlocking lets MediaRecorder take the camera in startRecording; releaseCamera locks it
        // again before releasing.
        camera.unlock();
    }

    //停止录制视频
    public void stopRecording() {
        if (mediarecorder != null) {
            //如果是停止录制  那么需要清空录制监听器
            mediarecorder.setOnErrorListener(null);
            mediarecorder.setPreviewDisplay(null);
            try {
                // Stop can throw when nothing usable was recorded; the exception is logged, and
                // the release below still runs.
                mediarecorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //停止视频录制后释放该类
        if (mediarecorder != null) {
            mediarecorder.setOnErrorListener(null);
            try {
                mediarecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mediarecorder = null;
        // The camera is released too, so another recording needs a fresh startPreview.
        releaseCamera();
    }

    /**
     * 释放Camera
     */
    public final void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            // Taking the lock back from the recorder comes before release.
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    @SuppressLint("NewApi")
    public final void startRecording() throws IOException {
        mediarecorder = new MediaRecorder();// 创建mediarecorder对象
        // MediaRecorder enforces a state order. Camera and sources must be set before the output
        // format, and encoders and size after it. The output file must be set before prepare.
        mediarecorder.reset();
        //MediaRecorder与Camera一起工作
        if (camera != null) {
            mediarecorder.setCamera(camera);
        }
        mediarecorder.setOnErrorListener(this);
        mediarecorder.setPreviewDisplay(surfaceHolder.getSurface());
        // 设置录制视频源为Camera(相机)
        mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        //实现录音的方法
        mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // 设置录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4
        //所以这里是选择的是MPEG_4
        mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        //实现录音的方法
        mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 设置视频录制的分辨率
        mediarecorder.setVideoSize(videoWidth, videoHeight);
        // 设置视频编码比特率
        mediarecorder.setVideoEncodingBitRate(1024 * 1024 * 100);
        mediarecorder.setOrientationHint(90);//控制图像的正确显示
        // 设置视频编码格式
        mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        //设置视频录制的输出文件
        mediarecorder.setOutputFile(videoFile.getAbsolutePath());
        // A prepare failure propagates as IOException, and the new recorder stays in the field.
        mediarecorder.prepare();
        // 准备、开始
        boolean started = false;
        try {
            mediarecorder.start();
            started = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A recorder that could not start is released, and the caller learns nothing is recorded.
        if (!started) {
            // Releasing and clearing the field means a later stopRecording finds no recorder to
            // stop.
            mediarecorder.release();
            mediarecorder = null;
            throw new IOException("MediaRecorder start failed");
        }
    }

    public File getVideoFile() {
        // Returns null until videoFile has been assigned.
        return videoFile;
    }

    public int getTimeCount() {
        return 0;
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        if (mr != null) {
            try {
                // reset returns the recorder to its idle state. The field still refers to it, so
                // stopRecording will still try stop (caught) and release.
                mr.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class SurfaceCallback implements SurfaceHolder.Callback {


        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // With autoPreview off, the owner has to call startPreview and releaseCamera itself.
            if (!autoPreview) {
                return;
            }
            try {
                //开始预览
                startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (!autoPreview) {
                return;
            }
            releaseCamera();
        }

    }

}
