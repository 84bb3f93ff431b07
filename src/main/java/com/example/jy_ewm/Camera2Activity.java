/*
 * Runs a portrait preview from the back camera and, frame by frame, finds a center block and then
 * a sub block inside a fixed square frame, so the user can capture a matching frame as Base64.
 * surfaceCreated opens the camera and installs previewCallback. surfaceChanged sizes the preview
 * and derives frameRect. Each preview frame starts a DecodeTask unless one is still running.
 * DecodeTask moves through stages chosen by the shared mainRect and subRect fields, and
 * onPostExecute turns its result string into tips and overlay rectangles. pictureCallback hands
 * the last good bitmap to DeviceUtils and closes the activity.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.material.util.AppUtils;
import com.google.gson.Gson;
import app.camera.Base64Codec;
import app.camera.DeviceUtils;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 动态码图像识别窗体类
 */
public class Camera2Activity extends Activity implements SurfaceHolder.Callback {

	// 捕获图片
	public Bitmap capturedBitmap = null;
	// 当前摄像头引用
	public Camera camera = null;
	// 色块窗体实例
	public DrawImageView mainView, subView;
	// 提示窗体实例
	public TextView tipsView;
	// 预览尺寸
	public Camera.Size previewSize;
	// 捕获图标实例
	public ImageView captureView, flashView;
	// 实时预览窗口
	public SurfaceView surfaceView;
	// 是否开闪光灯
	public boolean flashOn;
	// 开始按钮
	public Button startButton;
	// 色块窗体框式区域特征信息
	public Rect mainRect = null;
	// 子色块窗体框式区域特征信息
	public Rect subRect = null;
	// 中心色块裁切区域特征信息
	public Rect cropRect = null;
	// 子色块裁切区域特征信息（基于frameRect窗体）
	public Rect tagRect = null;
	// RenderScript 实例
	public RenderScript renderScript;
	// YUV 转 RGB 脚本实例
	public ScriptIntrinsicYuvToRGB yuvToRgb;
	// 解码线程实例
	public DecodeTask decodeTask = null;
	// 二维码识别实例引用
	public jycv qrDecoder;
	// 二维码标签
	public String qrCode;
	// 二维码角度
	public double qrAngle = 0;
	// 子色块角度值
	public double tagAngle = 0;
	// 距离值
	public double distance = 0;
	// 窗体框式区域特征信息
	public Rect frameRect;
	// 区块下拉框框
	public Spinner sizeSpinner;
	// 下拉选择数组
	public ArrayAdapter sizeAdapter;
	// 当前区块大小
	public double cardSize;
	// 二维码尺寸
	public double qrSize;
	/**
	 * After onCreate this holds the index of the first back-facing camera, because the search loop
	 * breaks on it; surfaceCreated and surfaceChanged both use it.
	 */
	public int cameraId = -1;
	// 实时预览回调函数
	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// 回调函数
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// 缓冲方式执行实时图像识别
			if (decodeTask != null) {
				// Only one decode runs at a time. A task that was never started is cancelled and
				// replaced, a running one makes this frame be dropped, and a finished one falls
				// through so a new task takes the current frame.
				switch (decodeTask.getStatus()) {
				case PENDING:
					decodeTask.cancel(false);
					break;
				case RUNNING:
					return;
				}
			}
			// The task keeps a reference to the preview byte array itself, so each frame is read
			// by exactly one task.
			decodeTask = new DecodeTask(data, camera);
			decodeTask.execute();
		}
	};
	// 拍照完成后回调函数
	public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		// 回调函数
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The JPEG bytes from takePicture are ignored; the result is the last bitmap that
			// DecodeTask stored after a tracking pass returned "0".
			if (capturedBitmap == null) {
				AppUtils.showToast(Camera2Activity.this,
						getString(R.string.invalid_frame));
				return;
			} else {
				// Publishes the capture through the static DeviceUtils field, then finishes so the
				// caller can read it.
				DeviceUtils.captureImage = Base64Codec
						.encodeBitmapToBase64(capturedBitmap);
				finish();
			}

		}
	};
	/**
	 * Copied from the intent extra "index" (default 0).
	 */
	public int index;
	/**
	 * Becomes true once DecodeTask reaches the tracking stage and false again when the block size
	 * changes; onPostExecute uses it to choose between the capture prompt and the distance prompt.
	 */
	public boolean captureMode = false;

	// 窗体传递参数
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		// Find the back-facing camera
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Scans the cameras in order and keeps the first back-facing one; if there is none, the
		// activity shows a toast and finishes.
		int numberOfCameras = Camera.getNumberOfCameras();
		int cameraIndex = -1;
		for (cameraId = 0; cameraId < numberOfCameras; cameraId++) {
			Camera.getCameraInfo(cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraIndex = cameraId;
				break;
			}
		}
		if (cameraIndex == -1) {
			AppUtils.showToast(this, getString(R.string.unsupported_model));
			finish();
		}
		// 静态参数传入
		index = getIntent().getIntExtra("index", 0);
		// The size extra may have been put as a double or as an int. getDoubleExtra returns the
		// 0.0 default when the stored value is an int, so the int read covers that case. If both
		// reads give zero, the activity stops, because cardSize is a divisor below.
		cardSize = getIntent().getDoubleExtra("size", 0.0d);
		if (cardSize == 0d) {
			cardSize = getIntent().getIntExtra("size", 0);
		}
		if (cardSize == 0d) {
			AppUtils.showToast(this, getString(R.string.blocksize_failed));
			finish();
		}
		qrCode = getIntent().getStringExtra("qrcode");
		if (qrCode != null) {
			// A code that starts with "X" and whose first five characters pass isAlphabetic gets
			// qrSize 7 and a fixed cardSize of 70.7. Any other code gets qrSize 10. With no code,
			// qrSize stays 0.
			if (qrCode.startsWith("X")
					&& Base64Codec.isAlphabetic(qrCode.substring(0, 5))) {
				qrSize = 7d;
				cardSize = 70.7d;
			} else {
				qrSize = 10d;
			}

		}
		// 下拉选择区块大小
		sizeSpinner = findViewById(R.id.sizespinner);
		sizeAdapter = ArrayAdapter.createFromResource(this,
				R.array.concretesize, R.layout.spinner_item);
		sizeAdapter.setDropDownViewResource(R.layout.item_dialogspinselect);
		sizeSpinner.setAdapter(sizeAdapter);
		// Exact double comparisons work here because cardSize only ever holds these literals or
		// the value read from the intent. Any other size leaves the spinner at its default
		// position.
		if (cardSize == 70.7d) {
			// 第一次进入页面初始化
			sizeSpinner.setSelection(0);
		}
		if (cardSize == 100d) {
			// 第一次进入页面初始化
			sizeSpinner.setSelection(1);
		}
		if (cardSize == 150d) {
			// 第一次进入页面初始化
			sizeSpinner.setSelection(2);
		}
		if (cardSize == 200d) {
			// 第一次进入页面初始化
			sizeSpinner.setSelection(3);
		}
		// The spinner also reports its first selection once it is laid out, so this listener runs
		// at startup as well and maps the position back onto cardSize.
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// 注：选择监听事件
				mainView.setVisibility(View.INVISIBLE);
				subView.setVisibility(View.INVISIBLE);
				captureView.setVisibility(View.INVISIBLE);
				// A new block size makes the found rectangles meaningless, so a running decode is
				// waited for, both are discarded and detection restarts from the center block.
				if (decodeTask != null) {
					try {
						decodeTask.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mainRect = null;
				subRect = null;
				captureMode = false;
				// Positions 0 to 3 map to 70.7, 100, 150 and 200. Any other position keeps the
				// current cardSize.
				switch (position) {
				case 0:
					cardSize = 70.7d;
					break;
				case 1:
					cardSize = 100d;
					break;
				case 2:
					cardSize = 150d;
					break;
				case 3:
					cardSize = 200d;
					break;
				default:
					break;
				}
				// The decoder is rebuilt so it uses the new ratio of code size to block size. For
				// example, qrSize 10 and cardSize 100 give 0.1.
				qrDecoder = new jycv(3, qrSize / cardSize, 0.15d, 3);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Initial decoder with the same ratio. For an "X" code it is 7 / 70.7, about 0.099.
		qrDecoder = new jycv(3, qrSize / cardSize, 0.15d, 3);
		// Init views
		surfaceView = findViewById(R.id.surfaceView);
		subView = findViewById(R.id.sub);
		mainView = findViewById(R.id.main);
		tipsView = findViewById(R.id.tips_view);
		// Init drawing surface
		SurfaceHolder holder = surfaceView.getHolder();
		// Registers this activity for surface events; the camera is opened and configured only
		// from those callbacks.
		holder.addCallback(Camera2Activity.this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Init renderscript for images processing
		renderScript = RenderScript.create(Camera2Activity.this);
		yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript,
				Element.U8_4(renderScript));
		// image capture button
		captureView = findViewById(R.id.capture);
		captureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled before takePicture, so a second tap cannot start another capture while
				// one is pending.
				captureView.setEnabled(false);
				camera.takePicture(null, null, pictureCallback);
			}
		});
		// 闪光灯控制
		flashView = findViewById(R.id.flash);
		flashView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!flashOn) {
					setFlash(true);
					flashOn = true;
					flashView.setImageResource(R.drawable.ic_flash_on_black_24dp);
				} else {
					setFlash(false);
					flashOn = false;
					flashView.setImageResource(R.drawable.ic_flash_off_black_24dp);
				}
			}
		});
		// 开始按钮
		startButton = findViewById(R.id.start);
		startButton.setVisibility(View.GONE);

	}

	//界面改变
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// 更改显示方向
		if (camera == null) {
			// surfaceCreated sets camera to null when it cannot attach the preview display, so
			// nothing can be configured here.
			finish();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		System.out.println("info==" + info);
		int rotation = this.getWindowManager().getDefaultDisplay()
				.getRotation();
		int screenDegree = 0;
		System.out.println("rotation=" + rotation);
		// Converts the Surface rotation constant into degrees for the orientation formulas below.
		switch (rotation) {
		case Surface.ROTATION_0:
			screenDegree = 0;
			break;
		case Surface.ROTATION_90:
			screenDegree = 90;
			break;
		case Surface.ROTATION_180:
			screenDegree = 180;
			break;
		case Surface.ROTATION_270:
			screenDegree = 270;
			break;
		}
		// Back camera example: sensor orientation 90 and screen 0 give (90 - 0 + 360) % 360 = 90.
		// Front camera example: orientation 270 and screen 90 give (270 + 90) % 360 = 0, then (360
		// - 0) % 360 = 0, which mirrors the turn for the front lens.
		int displayOrientation;
		// 处理方向信息
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// 前置传感器
			displayOrientation = (info.orientation + screenDegree) % 360;
			System.out.println("info.orientation=" + info.orientation
					+ "degree=" + screenDegree);
			// 补偿模式
			displayOrientation = (360 - displayOrientation) % 360;
		} else {
			// 后置传感器
			displayOrientation = (info.orientation - screenDegree + 360) % 360;
		}
		camera.setDisplayOrientation(displayOrientation);
		// Camera settings
		try {
			// Any failure while picking a size, setting focus mode or starting the preview ends
			// the activity with the unsupported-model toast.
			Camera.Parameters parameters = camera.getParameters();
			// get supported preview sizes and calculate appropriate preview
			List<Camera.Size> previewSizes = parameters
					.getSupportedPreviewSizes();
			// 选择合适的预览尺寸
			previewSize = AppUtils.chooseCameraSizeFallback(width, height,
					previewSizes);
			parameters.setPreviewSize(previewSize.width, previewSize.height);
			// 设置为连续自动对焦
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			// set parameters
			camera.setParameters(parameters);
			// Preview frames begin to reach previewCallback once the preview starts, because the
			// callback was installed in surfaceCreated.
			camera.startPreview();
		} catch (Exception ignored) {
			AppUtils.showToast(Camera2Activity.this,
					getString(R.string.unsupported_model));
			finish();
			return;
		}
		// 读取实际预览尺寸
		Camera.Parameters parameters = camera.getParameters();
		// The size is read back from the camera, so every later calculation uses the size the
		// camera reports rather than the one chosen above.
		previewSize = parameters.getPreviewSize();
		// 配置surface预览大小
		holder.setFixedSize(previewSize.height, previewSize.width);
		// 注： 坐标相对以原点的偏移量
		frameRect = new Rect(50, (int) (this.previewSize.width * 0.2),
				this.previewSize.height - 50,
				this.previewSize.height + (int) (this.previewSize.width * 0.2) - 100);
		frameView = findViewById(R.id.green);
		frameView.setRect(frameRect);
		// 注：默认字体大小
		int fontSize = (int) (18 * this.getResources().getDisplayMetrics().density + 0.5f);
		frameView.setTextSize(fontSize);
		frameView.setText("请将二维码置入黄色方框内");
		frameView.setFlag(true);
		frameView.onDraw(new Canvas());
		// Puts the tip text 5 pixels below the frame.
		tipsView.setY(frameRect.bottom + 5);

	}

	// 图片窗体
	public DrawImageView frameView;

	/**
	 * These static accessors each read or write one field of the given activity, and every setter
	 * returns the value it stored.
	 */
	public static Bitmap setCapturedBitmap(Camera2Activity camera2Activity,
			Bitmap bitmap) {
		camera2Activity.capturedBitmap = bitmap;
		return camera2Activity.capturedBitmap;
	}

	public static RenderScript getRenderScript(Camera2Activity camera2Activity) {
		return camera2Activity.renderScript;
	}

	public static Camera.Size getPreviewSize2(Camera2Activity camera2Activity) {
		return camera2Activity.previewSize;
	}

	public static ScriptIntrinsicYuvToRGB getYuvToRgb(
			Camera2Activity camera2Activity) {
		return camera2Activity.yuvToRgb;
	}

	public static Rect getFrameRect(Camera2Activity camera2Activity) {
		return camera2Activity.frameRect;
	}

	public static Rect getCropRect(Camera2Activity camera2Activity) {
		return camera2Activity.cropRect;
	}

	public static Rect setCropRect(Camera2Activity camera2Activity, Rect rect) {
		camera2Activity.cropRect = rect;
		return camera2Activity.cropRect;
	}

	public static String getQrcode(Camera2Activity camera2Activity) {
		return camera2Activity.qrCode;
	}

	public static Rect getTagRect(Camera2Activity camera2Activity) {
		return camera2Activity.tagRect;
	}

	public static Rect setTagRect(Camera2Activity camera2Activity, Rect rect) {
		camera2Activity.tagRect = rect;
		return camera2Activity.tagRect;
	}

	public static double getQrAngle(Camera2Activity camera2Activity) {
		return camera2Activity.qrAngle;
	}

	public static double setQrAngle(Camera2Activity camera2Activity,
			double angle) {
		camera2Activity.qrAngle = angle;
		return camera2Activity.qrAngle;
	}

	public static double getTagAngle(Camera2Activity camera2Activity) {
		return camera2Activity.tagAngle;
	}

	public static double setTagAngle(Camera2Activity camera2Activity,
			double angle) {
		camera2Activity.tagAngle = angle;
		return camera2Activity.tagAngle;
	}

	public static double getDistance(Camera2Activity camera2Activity) {
		return camera2Activity.distance;
	}

	public static double setDistance(Camera2Activity camera2Activity,
			double distance) {
		camera2Activity.distance = distance;
		return camera2Activity.distance;
	}

	public static Rect getMainRect(Camera2Activity camera2Activity) {
		return camera2Activity.mainRect;
	}

	public static Rect setMainRect(Camera2Activity camera2Activity, Rect rect) {
		camera2Activity.mainRect = rect;
		return camera2Activity.mainRect;
	}

	public static Rect getSubRect(Camera2Activity camera2Activity) {
		return camera2Activity.subRect;
	}

	public static Rect setSubRect(Camera2Activity camera2Activity, Rect rect) {
		camera2Activity.subRect = rect;
		return camera2Activity.subRect;
	}

	public static boolean setCaptureMode(Camera2Activity camera2Activity,
			boolean mode) {
		camera2Activity.captureMode = mode;
		return camera2Activity.captureMode;
	}

	public static jycv getQrDecoder(Camera2Activity camera2Activity) {
		return camera2Activity.qrDecoder;
	}

	// 内部线程实现类
	public class DecodeTask extends AsyncTask<Void, Void, String> {
		// 预览帧数据
		public byte[] frameData;

		/**
		 * Only the frame bytes are kept; the camera argument is not stored.
		 */
		public DecodeTask(byte[] data, Camera camera) {
			frameData = data;
		}

		/**
		 * Returns "0" on success, a decoder result code on failure, "out", "-102" or "-150" from
		 * the checks below, or null if any exception is thrown.
		 */
		@Override
		public String doInBackground(Void... params) {
			try {
				// 传输一帧图片画面
				Type.Builder yuvType = new Type.Builder(renderScript,
						Element.U8(renderScript)).setX(frameData.length);
				// The input allocation is a flat byte array of the full frame; the intrinsic
				// writes width x height RGBA pixels into aOut.
				Allocation aIn = Allocation.createTyped(
						Camera2Activity.this.renderScript, yuvType.create(),
						Allocation.USAGE_SCRIPT);
				// 注：输出尺寸为预览尺寸
				Type.Builder rgbaType = new Type.Builder(
						Camera2Activity.this.renderScript,
						Element
								.RGBA_8888(Camera2Activity.this.renderScript))
						.setX(Camera2Activity.this.previewSize.width).setY(
								Camera2Activity.this.previewSize.height);

				Allocation aOut = Allocation.createTyped(
						Camera2Activity.this.renderScript, rgbaType.create(),
						Allocation.USAGE_SCRIPT);

				aIn.copyFrom(frameData);
				Camera2Activity.this.yuvToRgb.setInput(aIn);
				Camera2Activity.this.yuvToRgb.forEach(aOut);
				// 生成裁剪图片（注：***  处于硬编码状态的区域裁剪）
				Bitmap bitmap = Bitmap.createBitmap(
						Camera2Activity.this.previewSize.width,
						Camera2Activity.this.previewSize.height,
						Bitmap.Config.ARGB_8888);
				aOut.copyTo(bitmap);
				aIn.destroy();
				aOut.destroy();
				// Turns the frame 90 degrees into portrait as height x width, which matches the
				// coordinate space of frameRect.
				bitmap = AppUtils.scaleAndRotateBitmap(bitmap,
						Camera2Activity.this.previewSize.height,
						Camera2Activity.this.previewSize.width, 90);
				// 裁切二维码框区域
				bitmap = Bitmap.createBitmap(
						bitmap,
						Camera2Activity.this.frameRect.left,
						Camera2Activity.this.frameRect.top,
						Camera2Activity.this.frameRect.right
								- Camera2Activity.this.frameRect.left,
						Camera2Activity.this.frameRect.bottom
								- Camera2Activity.this.frameRect.top);
				// 首次匹配（注：单独解析阶段）
				if (Camera2Activity.this.mainRect == null) {
					// 中心色块特征区域识别（注：必须有效）
					Map<String, Object> dec = Camera2Activity.this.qrDecoder
							.findCenterRect(bitmap);
					// In stage one, "0" means the center block was found. Any other code is
					// returned for onPostExecute to show, and mainRect stays null, so the next
					// frame retries.
					String result = (String) dec.get("result");
					// 解码失败或异常
					if (!"0".equals(result)) {
						return result;
					} else {
						// 裁切矩形框
						cropRect = (Rect) dec.get("crect");
						// Shifts crect into frame coordinates. With frameRect left 50 and top 384,
						// a crect of (100, 200, 300, 400) becomes (150, 584, 350, 784).
						mainRect = new Rect(frameRect.left + cropRect.left,
								frameRect.top + cropRect.top, frameRect.left
										+ cropRect.right, frameRect.top
										+ cropRect.bottom);
					}
				} else if (Camera2Activity.this.subRect != null) {
					// 角度循环方式
					Camera2Activity.this.captureMode = true;
					// Stage three runs once subRect is known. It tracks the sub block using the
					// angle, distance and rectangles from earlier stages, and the decoder replies
					// with a JSON string.
					String tagResult = Camera2Activity.this.qrDecoder
							.findTagRect2str(bitmap,
									Camera2Activity.this.qrCode,
									Camera2Activity.this.qrAngle,
									Camera2Activity.this.tagAngle,
									Camera2Activity.this.distance,
									Camera2Activity.this.cropRect,
									Camera2Activity.this.tagRect);
					JSONObject resultJson = new JSONObject(tagResult);
					String result = resultJson.getString("result");
					// The code angle is refreshed whenever the reply includes it, even when the
					// result is a failure.
					if (resultJson.has("qrangle")) {
						Camera2Activity.this.qrAngle = resultJson.getDouble("qrangle");
					}
					// On success the feature text and this cropped bitmap are kept;
					// pictureCallback later encodes the bitmap.
					if ("0".equals(result)) {
						DeviceUtils.captureFeature = resultJson
								.getString("minormsg");
						Camera2Activity.this.capturedBitmap = bitmap;
					}
					// A "-15" reply either says the block is out, or carries a new tagrect as
					// "[x,y,w,h]". For example "[10,20,30,40]" gives tagRect (10, 20, 40, 60), and
					// subRect is that rectangle shifted by frameRect. A malformed tagrect gives
					// "-150".
					if ("-15".equals(result)) {
						boolean out = resultJson.getBoolean("out");
						if (out) {
							return "out";
						}
						String tagrect = resultJson.getString("tagrect");
						if (tagrect.startsWith("[") && tagrect.endsWith("]")) {
							String[] xy = tagrect.replace("[", "")
									.replace("]", "").split(",");
							if (xy.length == 4) {
								int right = Integer.parseInt(xy[0])
										+ Integer.parseInt(xy[2]);
								int bottom = Integer.parseInt(xy[1])
										+ Integer.parseInt(xy[3]);
								Camera2Activity.this.tagRect = new Rect(
										Integer.parseInt(xy[0]),
										Integer.parseInt(xy[1]), right, bottom);
								Camera2Activity.this.subRect = new Rect(
										frameRect.left + tagRect.left, frameRect.top
												+ tagRect.top, frameRect.left
												+ tagRect.right, frameRect.top
												+ tagRect.bottom);
							} else {
								return "-150";
							}
						} else {
							return "-150";
						}
					}
					return result;
				} else {
					// 二级缓存方式
					String result = "";
					// Stage two keys a private SharedPreferences file by qrCode. An empty string
					// means no earlier result was saved for this code.
					SharedPreferences pref = Camera2Activity.this
							.getSharedPreferences("qrcode", Context.MODE_PRIVATE);
					String cachedJson = pref.getString(
							Camera2Activity.this.qrCode, "");
					if ("".equals(cachedJson)) {
						// 首次记录
						Map<String, Object> dec = Camera2Activity.this.qrDecoder
								.decodeTag(Camera2Activity.this.qrCode, bitmap,
										Camera2Activity.this.cropRect);
						result = (String) dec.get("result");
						if (!"0".equals(result)) {
							return result;
						} else
							// 写入缓存数据
							Camera2Activity.this.saveResult(
									Camera2Activity.this.qrCode, dec);
						// These lines run only when result is "0", since every other result has
						// already returned.
						Camera2Activity.this.tagRect = (Rect) dec.get("tagrect");
						Camera2Activity.this.qrAngle = (Double) dec
								.get("qrangle");
						Camera2Activity.this.tagAngle = (Double) dec
								.get("tagangle");
						Camera2Activity.this.distance = (Double) dec
								.get("distance");
						// Setting subRect moves later frames to the tracking stage.
						Camera2Activity.this.subRect = new Rect(
								frameRect.left + tagRect.left, frameRect.top
										+ tagRect.top, frameRect.left
										+ tagRect.right, frameRect.top
										+ tagRect.bottom);
					} else {
						// 读出历史数据
						JSONObject resultJson = new JSONObject(cachedJson);
						// saveResult wrote the map with Gson, so the Rect under "tagrect" was
						// stored as an object with left, top, right and bottom fields.
						JSONObject rect = new JSONObject(
								resultJson.getString("tagrect"));
						Rect tag = new Rect(rect.getInt("left"),
								rect.getInt("top"), rect.getInt("right"),
								rect.getInt("bottom"));
						// A cached entry without "tagangle" or "distance" yields "-102", and
						// subRect stays null, so every later frame reads the same entry again.
						if (resultJson.has("tagangle")) {
							Camera2Activity.this.tagAngle = (Double) resultJson
									.get("tagangle");
						} else
							return "-102";
						if (resultJson.has("distance")) {
							Camera2Activity.this.distance = (Double) resultJson
									.get("distance");
						} else
							return "-102";
						// 二维码识别工作实例
						Map<String, Object> obj = Camera2Activity.this.qrDecoder
								.decodeTagWithAngle(Camera2Activity.this.qrCode,
										bitmap, Camera2Activity.this.cropRect,
										Camera2Activity.this.tagAngle,
										Camera2Activity.this.distance);
						result = (String) obj.get("result");
						// Only on success are tagRect, qrAngle and subRect replaced; any other
						// code is returned unchanged.
						if ("0".equals(result)) {
							// 更新子色块区域
							Camera2Activity.this.tagRect = (Rect) obj
									.get("tagrect");
							Camera2Activity.this.qrAngle = (Double) obj
									.get("qrangle");
							Camera2Activity.this.subRect = new Rect(
									frameRect.left
											+ Camera2Activity.this.tagRect.left,
									frameRect.top
											+ Camera2Activity.this.tagRect.top,
									frameRect.left
											+ Camera2Activity.this.tagRect.right,
									frameRect.top
											+ Camera2Activity.this.tagRect.bottom);
						} else
							return result;
					}
				}
				return "0";
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(String result) {
			// Null means the background step threw an exception.
			if (result == null) {
				Camera2Activity.this.tipsView.setTextColor(Color.RED);
				Camera2Activity.this.tipsView
						.setText(getString(R.string.unknow_error));

			} else if ("out".equals(result)) {
				Camera2Activity.this.tipsView.setTextColor(Color.RED);
				Camera2Activity.this.tipsView
						.setText(getString(R.string.out_error));
			} else if ("0".equals(result)) {
				// In the tracking stage, success only offers the capture icon; earlier stages draw
				// the found rectangles instead.
				if (Camera2Activity.this.captureMode) {
					Camera2Activity.this.tipsView.setTextColor(Color.GREEN);
					Camera2Activity.this.tipsView
							.setText(getText(R.string.please_capture));
					captureView.setVisibility(View.VISIBLE);
				} else {
					Camera2Activity.this.tipsView.setTextColor(Color.GREEN);
					Camera2Activity.this.tipsView
							.setText(getText(R.string.keep_distance));
					// Returning early when mainRect or subRect is missing draws only the overlays
					// found so far.
					if (Camera2Activity.this.mainRect == null)
						return;
					Camera2Activity.this.mainView.setVisibility(View.VISIBLE);
					// 设置矩形区域及颜色，内框模式
					Camera2Activity.this.mainView.setRect(mainRect);
					// The center block is drawn yellow in inscribed mode, and the sub block is
					// drawn red.
					Camera2Activity.this.mainView.setInscribe(true);
					Camera2Activity.this.mainView.setColor(Color.YELLOW);
					Camera2Activity.this.mainView.draw(new Canvas());
					if (Camera2Activity.this.subRect == null)
						return;
					Camera2Activity.this.subView.setVisibility(View.VISIBLE);
					Camera2Activity.this.subView.setRect(subRect);
					Camera2Activity.this.subView.setColor(Color.RED);
					Camera2Activity.this.subView.draw(new Canvas());
				}
			} else if ("-15".equals(result)) {
				// On "-15" the tip asks for the sub block update, and the red overlay is redrawn
				// at the parsed subRect if there is one.
				Camera2Activity.this.tipsView.setTextColor(Color.RED);
				Camera2Activity.this.tipsView
						.setText(getText(R.string.subcode_update));
				if (Camera2Activity.this.subRect == null)
					return;
				Camera2Activity.this.subView.setVisibility(View.VISIBLE);
				Camera2Activity.this.subView.setRect(subRect);
				Camera2Activity.this.subView.setColor(Color.RED);
				Camera2Activity.this.subView.invalidate();
			} else {
				// Any other result is a numeric code. If a good bitmap was already kept by an
				// earlier tracking pass, capture is still offered; otherwise the code is turned
				// into an error message.
				if (Camera2Activity.this.capturedBitmap == null) {
					captureView.setVisibility(View.INVISIBLE);
					Camera2Activity.this.tipsView.setTextColor(Color.RED);
					Camera2Activity.this.tipsView.setText(DeviceUtils
							.getErrorMessage(Camera2Activity.this,
									Integer.parseInt(result),
									Camera2Activity.this.qrCode, false));
				} else {
					captureView.setVisibility(View.VISIBLE);
					Camera2Activity.this.tipsView.setTextColor(Color.GREEN);
					Camera2Activity.this.tipsView
							.setText(getString(R.string.please_capture));
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// A queued or running decode finishes before the RenderScript and bitmap it uses are freed.
		if (decodeTask != null) {
			try {
				decodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Freed only after the wait above, so no decode is still using these RenderScript objects.
		if (renderScript != null) {
			renderScript.destroy();
		}
		if (yuvToRgb != null) {
			yuvToRgb.destroy();
		}
		surfaceView.getHolder().removeCallback(Camera2Activity.this);
		// Recycling frees the kept bitmap's pixels, and nulling the field stops later code from
		// reaching the recycled bitmap.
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
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera found in onCreate and attaches the preview callback and display. The
		// preview starts only in surfaceChanged, once the size is known.
		camera = Camera.open(cameraId);
		try {
			camera.setPreviewCallback(previewCallback);
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// On failure the camera is released and nulled, which makes surfaceChanged finish the
			// activity.
			camera.release();
			camera = null;

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is removed before the preview stops and the camera is released, so no
			// more frames start decode tasks.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// 闪光灯开关
	public void setFlash(boolean stateFlashOn) {
		// Does nothing without an open camera. The click handler still flips flashOn and the icon
		// either way.
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		// Torch mode keeps the light on during the preview, not only while a picture is taken.
		params.setFlashMode(stateFlashOn ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}

	// 将识别结果序列化后保存到本地缓存
	public <K, V> void saveResult(String key, Map<K, V> map) {
		// Writes to the same private "qrcode" store that DecodeTask reads, with one JSON string
		// per code.
		SharedPreferences pref = this.getSharedPreferences("qrcode",
				Context.MODE_PRIVATE);
		Gson mapSer = new Gson();
		String savedString = mapSer.toJson(map);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, savedString);
		// commit writes synchronously and is called here from the decode thread, so the entry
		// exists before the next frame looks it up.
		editor.commit();
	}
}
