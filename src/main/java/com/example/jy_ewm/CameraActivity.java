/*
 * Scans a concrete block's QR code and then its tag through the back camera, and hands one
 * matching frame back to the caller as Base64. Preview frames arrive in previewCallback, which
 * starts at most one DecodeTask at a time. That task converts the YUV frame to RGBA, rotates it
 * and crops it to previewRect. It then either looks for the QR code or, once absoluteQrRect is
 * set, for the tag beside it. onPostExecute turns the result code into tips, overlays and the
 * capture button. Sensor callbacks keep isLevel current, and a frame is decoded only while the
 * phone is held level.
 */
package com.example.jy_ewm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.Display;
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

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import com.google.gson.Gson;
import app.material.util.AppUtils;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class CameraActivity extends Activity implements SurfaceHolder.Callback,SensorEventListener{

	public Sensor magneticSensor;//磁力
	public Sensor accelerometerSensor;//加速度
	//定义float类型数组，一个用来保存加速度传感器的值，一个保存磁场传感器的值
	public float[] accelerometerValues = new float[3];
	public float[] magneticValues = new float[3];

	public RenderScript renderScript;
	public ScriptIntrinsicYuvToRGB yuvToRgbScript;

	public Camera camera = null;

	public int cameraId = -1;

	public SurfaceView surfaceView;
	public DrawImageView mainView;
	public DrawImageView subView;

	public DrawImageView greenOverlayView;
	public Rect previewRect;

	/**
	 * Set true once a decode runs in the tag phase; onPostExecute uses it to choose between the
	 * capture prompt and drawing the QR and tag overlays.
	 */
	public boolean qrDetected = false;
	/**
	 * Preview-coordinate copies of qrRect and tagRect, shifted by previewRect's left and top; a
	 * non-null absoluteQrRect switches DecodeTask from QR search to tag search.
	 */
	public Rect absoluteQrRect = null;
	public Rect absoluteTagRect = null;

	public String qrCodeValue;
	/**
	 * Rects as the decoder reports them, relative to the cropped frame; they are passed back to
	 * findTagRect1str in the tag phase.
	 */
	public Rect qrRect = null;
	public Rect tagRect = null;

	public boolean flashOn;
	public boolean isPreview;

	/**
	 * readyForNextFrame is cleared when a DecodeTask is queued and set again on every exit path of
	 * doInBackground, so only one frame is in flight; isLevel is written from sensor callbacks and
	 * read on the background thread.
	 */
	public volatile boolean   readyForNextFrame = true;
	public volatile boolean isLevel = false;

	/**
	 * frameBitmap is the latest cropped frame; capturedBitmap is the frame on which the tag
	 * matched, and pictureCallback encodes it.
	 */
	public volatile Bitmap frameBitmap = null;
	public volatile Bitmap capturedBitmap = null;

	public Camera.Size previewSize;

	public Button startButton;
	public ImageView captureButton;
	public ImageView flashButton;
	public TextView tipsView;

	public String qrCodeInput;

	/**
	 * blockSize comes from the "size" extra or the spinner, and moduleSize is 7 or 10 depending on
	 * the code's form; moduleSize / blockSize becomes the decoder's tagRatio.
	 */
	public double blockSize;
	public double moduleSize;
	public int targetIndex; 
	public SensorManager sensorManager = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_camera);

		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		int backCameraId = -1;
		// The loop runs on the cameraId field itself, so when a back camera exists the field is
		// left at its index, which surfaceCreated later opens.
		for (cameraId = 0; cameraId < cameraCount; cameraId++) {
			Camera.getCameraInfo(cameraId, camInfo);
			if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = cameraId;
				break;
			} 
		}
		if (backCameraId == -1) {
			AppUtils.showToast(this, getString(R.string.unsupported_model));
			CameraActivity.this.finish();
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		targetIndex = getIntent().getIntExtra("index", 0);
		isPreview = getIntent().getBooleanExtra("ispreview", false);
		// The size extra is read as a double first and then as an int, so either type is accepted;
		// when the extra is absent both reads give 0.
		blockSize = getIntent().getDoubleExtra("size", 0);
		if (blockSize == 0.0) {
			blockSize = getIntent().getIntExtra("size", 0);
		}
		if (blockSize == 0.0) {
			AppUtils.showToast(this, getString(R.string.blocksize_failed));
			finish();
		}

		qrCodeInput = getIntent().getStringExtra("qrcode");
		if (qrCodeInput != null) {
			// Codes starting with "X" whose first five characters pass Base64Codec.isAlphabetic
			// use module 7 and force block 70.7, whatever the size extra said; all other codes use
			// module 10 and keep the given size.
			if (qrCodeInput.startsWith("X") && Base64Codec.isAlphabetic(qrCodeInput.substring(0, 5))){
				moduleSize = 7;
				blockSize  = 70.7;
			} else {
				moduleSize = 10;
			}
		}

		spinner = findViewById(R.id.sizespinner);
		sizeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.concretesize, R.layout.spinner_item);
		sizeSpinnerAdapter.setDropDownViewResource(R.layout.item_dialogspinselect);
		spinner.setAdapter(sizeSpinnerAdapter);

		// Exact double comparisons work because these are the four literals the spinner itself
		// assigns; any other blockSize leaves the spinner's default selection.
		if (blockSize == 70.7) {
			spinner.setSelection(0);
		}
		if (blockSize == 100.0) {
			spinner.setSelection(1);
		}
		if (blockSize == 150.0) {
			spinner.setSelection(2);
		}
		if (blockSize == 200.0) {
			spinner.setSelection(3);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A size change waits for a running decode, then discards any found QR and tag, the
				// rects kept for the code and any kept frame, so scanning starts again from QR
				// search with the new ratio.
				if (decodeTask != null) {
					try {
						decodeTask.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				getSharedPreferences("qrcode", Context.MODE_PRIVATE).edit().remove(qrCodeInput).commit();
				mainView.setVisibility(View.INVISIBLE);
				subView.setVisibility(View.INVISIBLE);
				captureButton.setVisibility(View.INVISIBLE);
				absoluteQrRect = null;
				absoluteTagRect = null;
				qrDetected = false;
				capturedBitmap = null;
				switch (position) {
				case 0:
					blockSize = 70.7;
					break;
				case 1:
					blockSize = 100.0;
					break;
				case 2:
					blockSize = 150.0;
					break;
				case 3:
					blockSize = 200.0;
					break;
				}

				// Decoder ratios are set only here, from the new blockSize; for example module 10
				// on block 150 gives tagRatio 10 / 150 ≈ 0.067, and module 7 on block 70.7 gives
				// about 0.099.
				if (((MyApplication) getApplicationContext()).decoder != null) {
					jycv decoder = ((MyApplication) getApplicationContext()).decoder;
					double qrRatio = 3;
					double tagRatio;
					tagRatio = moduleSize / blockSize;
					double tagDistance = 3;
					double qrThreshold = 0.15;
					decoder.qrRatio = qrRatio;
					decoder.tagRatio = tagRatio;
					decoder.qrThreshold = qrThreshold;
					decoder.tagDistance = tagDistance;
					decoder.setqc(qrRatio, tagRatio, qrThreshold, tagDistance);	
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});


		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		subView = (DrawImageView) this.findViewById(R.id.sub);
		mainView = (DrawImageView) this.findViewById(R.id.main);
		tipsView = (TextView) this.findViewById(R.id.tips_view);
		// Through this callback surfaceCreated opens the camera and surfaceChanged sizes the
		// preview and previewRect, which DecodeTask needs before it can crop.
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// One RenderScript context and YUV-to-RGBA intrinsic are reused by every DecodeTask and
		// destroyed in onDestroy.
		renderScript = RenderScript.create(this);
		yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));


		captureButton = findViewById(R.id.capture);

		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled before takePicture so a second tap cannot start another capture;
				// pictureCallback then finishes the activity.
				captureButton.setEnabled(false);
				camera.takePicture(null, null, pictureCallback);
			}
		});

		flashButton = findViewById(R.id.flash);

		flashButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View view) {
				// flashOn and the icon toggle even when setFlash returns early because no camera
				// is open.
				if (!flashOn) {
					setFlash(true);
					flashButton.setImageResource(R.drawable.ic_flash_on_black_24dp);
					flashOn = true;
				} else {
					setFlash(false);
					flashButton.setImageResource(R.drawable.ic_flash_off_black_24dp);
					flashOn = false;
				}
			}
		});

	  startButton = 	(Button)this.findViewById(R.id.start);
	  startButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Until this tap, previewCallback drops every frame.
				startButton.setVisibility(View.GONE);
				scanEnabled = true;
			}
		});
		
	}



	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(final byte[] frameData, Camera camera) {

			if (!scanEnabled) {
				return;
			}

			// A queued task is cancelled so the newest frame replaces it; while one is running the
			// frame is skipped; a finished task is simply replaced.
			if (decodeTask != null) {
				switch (decodeTask.getStatus()) {
				case PENDING:
					// Cancel waiting task to add the new one
					decodeTask.cancel(false);
					break;
				case RUNNING:
					// DecodeWorkerTask is already trying to decode
					// the current data in frameData, then do nothing
					// and go out to wait the next frame
					return;
				case FINISHED:
					break;
				}
			}

			// The flag still guards here because it stays false until doInBackground returns, even
			// after the previous task's status has changed.
			if (readyForNextFrame) {
				readyForNextFrame = false;
				// Create new AsyncTask to decode
				decodeTask = new DecodeTask(frameData, camera);
				decodeTask.execute();
			}
		}
	};

	public volatile boolean scanEnabled = false;
	public DecodeTask decodeTask = null;

	public class DecodeTask extends AsyncTask<Void, Void, String> {

		public byte[] frameData;
		/**
		 * The camera argument is not kept; the task reads everything else from activity fields.
		 */
		public DecodeTask(byte[] frameData, Camera camera)  {
			this.frameData = frameData;
		}

		@SuppressWarnings("unchecked")
		@Override
		public String doInBackground(Void... params) {

			String result = null;

			// "-13" reports that the phone is not level, and no conversion is done.
			if (!isLevel) {
				result = "-13";
				readyForNextFrame = true;
				return result;
			}

			try {

				final Type.Builder yuvType, rgbaType;
				final Allocation in, out;

				// The input allocation holds one byte per element for the whole frame; the output
				// is an RGBA image of previewSize.
				yuvType = new Type.Builder(renderScript,
						Element.U8(renderScript)).setX(frameData.length);
				in = Allocation.createTyped(renderScript, yuvType.create(),
						Allocation.USAGE_SCRIPT);

				rgbaType = new Type.Builder(renderScript,
						Element.RGBA_8888(renderScript)).setX(previewSize.width)
						.setY(previewSize.height);
				out = Allocation.createTyped(renderScript, rgbaType.create(),
						Allocation.USAGE_SCRIPT);

				in.copyFrom(frameData);
				yuvToRgbScript.setInput(in);
				yuvToRgbScript.forEach(out);

				frameBitmap = Bitmap.createBitmap(previewSize.width,
						previewSize.height, Bitmap.Config.ARGB_8888);
				out.copyTo(frameBitmap);
				in.destroy();
				out.destroy();
				// Rotated by 90 degrees, so the frame's coordinates match the portrait
				// previewRect, whose width is based on previewSize.height.
				frameBitmap = AppUtils.scaleAndRotateBitmap(frameBitmap, previewSize.height, previewSize.width, 90);

				// Cropped to previewRect; for a 1920x1080 preview that is x 50 to 1030 and y 384
				// to 1364, a 980x980 square of the rotated frame.
				frameBitmap = Bitmap.createBitmap(frameBitmap, previewRect.left, previewRect.top, previewRect.right - previewRect.left, previewRect.bottom - previewRect.top);

				// Tag phase: the QR rect is already known, so only the tag is searched near it.
				if (absoluteQrRect != null) {
					qrDetected = true;
					jycv qrCodeReader = ((MyApplication) getApplicationContext()).decoder;
					String tagResult = qrCodeReader.findTagRect1str(frameBitmap,
							qrCodeValue, qrRect,
							tagRect);
					JSONObject jsonObject = new JSONObject(tagResult);
					result = jsonObject.getString("result");
					if ("0".equals(result)) {
						// On a match, the decoder's "minormsg" and this frame are kept for
						// pictureCallback.
						DeviceUtils.captureFeature = jsonObject.getString("minormsg");
						capturedBitmap = frameBitmap;
					}
					readyForNextFrame = true;
					return result;
				} else {
					jycv decoder = ((MyApplication) getApplicationContext()).decoder;
					// QR phase: the map carries "result", and on success "qrcode", "qrrect" and
					// "tagrect".
					Map<String, Object> resultData = decoder.decodeQrCode(qrCodeInput, frameBitmap);
					result = (String)resultData.get("result");
					if ("0".equals(result)) {
						qrCodeValue = (String)resultData.get("qrcode");

						// A decoded code that does not match the expected one for targetIndex is
						// reported as "-103".
						boolean qrCodeMatch = DeviceUtils.checkCodeMatch(qrCodeValue, qrCodeInput, targetIndex);
						if (!qrCodeMatch) {
							result = "-103";
							readyForNextFrame = true;
							return result;
						}

						// The cache is keyed by the decoded value, and the empty-string default
						// means nothing is stored yet.
						String jsonString = getSharedPreferences("qrcode", Context.MODE_PRIVATE).getString(qrCodeValue, "");
						if ("".equals(jsonString)) {
							// On first sight the whole result map is saved as JSON, and the rects
							// are taken straight from the map.
							String val = (new Gson()).toJson(resultData);
							SharedPreferences sp = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(qrCodeValue, val);
							editor.commit();

							qrRect = (Rect)resultData.get("qrrect");
							// Crop coordinates are shifted into preview coordinates; qrRect
							// (100,200,300,400) with previewRect (50,384,…) becomes
							// (150,584,350,784).
							absoluteQrRect = new Rect(
									previewRect.left + qrRect.left,
									previewRect.top + qrRect.top,
									previewRect.left + qrRect.right,
									previewRect.top + qrRect.bottom
									);
							tagRect = (Rect)resultData.get("tagrect");
							absoluteTagRect = new Rect(
									previewRect.left + tagRect.left,
									previewRect.top + tagRect.top,
									previewRect.left + tagRect.right,
									previewRect.top + tagRect.bottom
									);
							readyForNextFrame = true;
							result = "0";
							return result;
						} else {
							String tagrectString;
							String qrrectString;
							// When an entry is already cached, the rects are rebuilt from the
							// stored JSON; the nested rect objects are read back as text and
							// parsed again.
							JSONObject jsonObject = new JSONObject(jsonString);
							tagrectString = jsonObject.getString("tagrect");
							JSONObject tagJsonObject = new JSONObject(tagrectString);

							if (jsonObject.has("qrrect")) {
								qrrectString = jsonObject.getString("qrrect");

								JSONObject qrJsonObject = new JSONObject(qrrectString);
								qrRect = new Rect(
										qrJsonObject.getInt("left"),
										qrJsonObject.getInt("top"),
										qrJsonObject.getInt("right"),
										qrJsonObject.getInt("bottom")
										);
								absoluteQrRect = new Rect(
										previewRect.left + qrRect.left,
										previewRect.top + qrRect.top,
										previewRect.left + qrRect.right,
										previewRect.top + qrRect.bottom
										);

								tagRect = new Rect(
										tagJsonObject.getInt("left"),
										tagJsonObject.getInt("top"),
										tagJsonObject.getInt("right"),
										tagJsonObject.getInt("bottom")
										);
								absoluteTagRect = new Rect(
										previewRect.left + tagRect.left,
										previewRect.top + tagRect.top,
										previewRect.left + tagRect.right,
										previewRect.top + tagRect.bottom
										);
							} else {
								// "-102" is returned when the stored entry has no "qrrect".
								result = "-102";
								readyForNextFrame = true;
								return result;
							}
							readyForNextFrame = true;
							result = "0";
							return result;
						}
					} else {
						readyForNextFrame = true;
						return result;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				readyForNextFrame = true;
				return null;
			}

		}

		@Override
		public void onPostExecute(String result) {
			if (result == null) {
				tipsView.setTextColor(Color.RED);
				tipsView.setText(getString(R.string.unknow_error));
			} else {
				if ("0".equals(result)) {
					if (qrDetected) {
						tipsView.setTextColor(Color.GREEN);
						tipsView.setText(getText(R.string.please_capture));
						captureButton.setVisibility(View.VISIBLE);
					} else {
						tipsView.setTextColor(Color.GREEN);
						tipsView.setText(getText(R.string.keep_distance));
						// For a fresh QR result the QR rect is outlined in yellow, then the tag
						// rect in red.
						if (absoluteQrRect == null) {
							return;
						}
						mainView.setVisibility(View.VISIBLE);
						mainView.setRect(absoluteQrRect);
						mainView.setInscribe(true);
						mainView.setColor(Color.YELLOW);
						mainView.draw(new Canvas());
						if (absoluteTagRect == null) {
							return;
						}
						subView.setVisibility(View.VISIBLE);
						subView.setRect(absoluteTagRect);
						subView.setColor(Color.RED);
						subView.draw(new Canvas());
					}
				} else {
					// On a non-zero code the frame is dropped; if a tag match was captured
					// earlier, capture is still offered.
					frameBitmap = null;
					if (capturedBitmap == null) {
						captureButton.setVisibility(View.INVISIBLE);
						tipsView.setTextColor(Color.RED);
						// The code string is parsed to an int so DeviceUtils can pick its message.
						tipsView.setText(DeviceUtils.getErrorMessage(CameraActivity.this, Integer.parseInt(result), qrCodeInput,false));
					} else {
						captureButton.setVisibility(View.VISIBLE);
						tipsView.setTextColor(Color.GREEN);
						tipsView.setText(getString(R.string.please_capture));
					}
				}
			}
		}
	}






	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK is passed on before finishing. RESULT_CANCELED only drops the current frame.
		if (resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		if (resultCode == RESULT_CANCELED) {
			frameBitmap = null;
		}
	}

	public void onDestroy() {
		// A queued or running decode finishes before the RenderScript and bitmaps it uses are freed.
		if (decodeTask != null) {
			try {
				decodeTask.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		renderScript.destroy();
		yuvToRgbScript.destroy();
		surfaceView.getHolder().removeCallback(this);
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
		if (capturedBitmap != null) {
			capturedBitmap.recycle();
			capturedBitmap = null;
		}
		if (decodeTask != null) {
			decodeTask.cancel(true);
			decodeTask = null;
		}
		// Busy-waits until a task still inside doInBackground sets the flag again.
		while (!readyForNextFrame) {

		}
		AppUtils.cancelToast();
		super.onDestroy();
	}

	/**
	 * Sensor updates stop here, so isLevel keeps its last value until onResume registers the
	 * listeners again.
	 */
	public void onPause() {
		super.onPause();
		AppUtils.cancelToast();
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	public void onResume() {
		super.onResume();
		magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		//注册监听函数
		sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width,
			int height) {

		// camera is null when surfaceCreated failed to attach the preview display.
		int cameraId = this.cameraId;
		Camera camera = this.camera;
		if (camera == null) {
			CameraActivity.this.finish();
			return;
		}
		android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, camInfo);
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		// Example: a back camera with orientation 90 on an unrotated display gives (90 - 0 + 360)
		// % 360 = 90; a front camera with orientation 270 at 90 degrees gives (360 - 360 % 360) %
		// 360 = 0.
		if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// compensate the mirror
			camera.setDisplayOrientation((360 - (camInfo.orientation + degrees) % 360) % 360);
		} else {
			// back-facing
			camera.setDisplayOrientation(
					(camInfo.orientation - degrees + 360) % 360);
		}


		try {
			Camera.Parameters params = this.camera.getParameters();
			// Any failure while choosing or applying the preview size or the focus mode ends the
			// activity with the unsupported-model toast.
			previewSize = AppUtils.chooseCameraSizeFallback(width, height, params.getSupportedPreviewSizes());
			params.setPreviewSize(previewSize.width, previewSize.height);
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			this.camera.setParameters(params);
			this.camera.startPreview();
		} catch (Exception e) {
			AppUtils.showToast(this, getString(R.string.unsupported_model));
			CameraActivity.this.finish();
			return;
		}

		// Width and height are swapped because the preview is shown rotated to portrait.
		surfaceholder.setFixedSize(
				previewSize.height,
				previewSize.width);

		int borderWidth = 50;
		int adjustHeight = 100;
		float textSize = 18.0F;
		// previewRect is always a square of side previewSize.height - 100, starting 50 px from the
		// left and 20% of previewSize.width from the top.
		int paddingY = (int) (previewSize.width * 0.2);
		previewRect = new Rect(
				borderWidth,
				paddingY,
				previewSize.height - borderWidth,
				previewSize.height + paddingY - adjustHeight);

		greenOverlayView = (DrawImageView) CameraActivity.this.findViewById(R.id.green);
		greenOverlayView.setRect(previewRect);
		// Converts 18 dp to pixels with rounding; density 2 gives 36.5, which truncates to 36.
		int fixedSize = (int) (textSize
				* getResources().getDisplayMetrics().density + 0.5f);
		greenOverlayView.setTextSize(fixedSize);
		greenOverlayView.setText(getString(R.string.move_tips));
		greenOverlayView.setFlag(true);
		greenOverlayView.draw(new Canvas());
		// Places the tips 5 px below the scan box.
		tipsView.setY(previewRect.bottom + 5);

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {

		// Opens the camera chosen in onCreate; on IOException it is released and left null for
		// surfaceChanged to detect.
		camera = Camera.open(cameraId);
		try {
			camera.setPreviewCallback(previewCallback);
			camera.setPreviewDisplay(surfaceholder);
		} catch (IOException e) {
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Camera camera = this.camera;
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches previewCallback for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			this.camera = null;
		}
	}

	public void setFlash(boolean on) {
		Camera camera = this.camera;
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		// Torch mode keeps the light on continuously rather than firing it only for the shot.
		parameters.setFlashMode(on
				? Camera.Parameters.FLASH_MODE_TORCH
						: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	// Callback & Listener incvovled

	public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			// The JPEG bytes are ignored; the saved capturedBitmap is what is returned, and the
			// activity finishes either way.
			if (capturedBitmap == null) {
				AppUtils.showToast(CameraActivity.this, getString(R.string.invalid_frame));
			} else {
				DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(capturedBitmap);
			}
			CameraActivity.this.finish();
		}
	};

	public Spinner spinner;
	public ArrayAdapter sizeSpinnerAdapter;

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			magneticValues = values;
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			accelerometerValues = values;
		float[] orientation = new float[3];
		float[] rotationMatrix = new float[9];
		// Each event replaces one of the two arrays, and the rotation matrix is rebuilt from the
		// latest of both.
		SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticValues);//得到rotateMatrix
		SensorManager.getOrientation(rotationMatrix, orientation);
		float degreeYAW = (float) Math.toDegrees(orientation[0]);//绕z轴转过角度
		double degreePITCH = Math.toDegrees(orientation[1]);//绕x轴转过角度
		double degreeROLL = Math.toDegrees(orientation[2]);//绕y轴转过角度
		// After int truncation, the test amounts to pitch and roll both lying strictly between -10
		// and 10 degrees.
		if((int)degreePITCH>-10&&(int)degreePITCH<10&&(int)degreeROLL>-10&&(int)degreeROLL<10){
			isLevel = true;	
		}else{
			isLevel = false;
		}
	}



	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

}
