/*
 * Runs a back-camera screen that first finds a required QR code inside a fixed square frame, then
 * checks later frames for the secondary tag, and saves the cropped frame. surfaceCreated opens the
 * camera chosen in onCreate. surfaceChanged sets the orientation, preview size and frame
 * rectangle. Each preview frame goes to previewCallback, which starts at most one FrameDecodeTask
 * at a time. Its doInBackground converts and crops the frame and decodes it, and onPostExecute
 * draws overlays or saves the picture and opens ShowPictureActivity. The fields qrScreenRect,
 * captured, frameBitmap and saved carry the state between frames, and the found rectangles are
 * cached in the "qrcode" SharedPreferences, keyed by code.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.material.util.AppUtils;
import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import com.google.gson.Gson;

import com.example.jy_ewm.view.DrawImageView;
import com.jycv;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class CameraExtActivity extends Activity implements SurfaceHolder.Callback{

	public SurfaceView surfaceView;
	public RenderScript renderScript;
	public ScriptIntrinsicYuvToRGB yuvToRgb;
	
	public ImageView captureButton;
	
	public DrawImageView mainView, subView, greenView;
	/**
	 * A null qrScreenRect means the main code is not yet found, so the next frame runs a full
	 * decode; once it is set, frames only look for the tag.
	 */
	public Rect qrScreenRect = null, tagScreenRect = null; //二维码区域, 副码区域
	/**
	 * Rectangles relative to the cropped frame bitmap; the screen rectangles are these shifted by
	 * frameRect's left and top.
	 */
	public Rect qrRelRect = null, tagRelRect = null;
	public Rect frameRect;
	public TextView tipsView;
	public Camera camera = null;
	public Camera.Size previewSize;
	public FrameDecodeTask decodeTask = null;
	public jycv decoder;
	public String requestedCode, decodedCode;
	/**
	 * codeScale divided by blockSize is passed to the decoder as a ratio, for example 10 / 100 =
	 * 0.1.
	 */
	public double codeScale, blockSize;
	/**
	 * Makes sure only one saved frame and one ShowPictureActivity launch happen per capture; it is
	 * reset when that activity is cancelled.
	 */
	public boolean saved;//图片是否已保存
	
	public Bitmap frameBitmap = null;
	public boolean flashOn;
	public Spinner sizeSpinner;
	public ArrayAdapter sizeAdapter;
	public ImageView flashButton;
	/**
	 * 0 accepts three comma-separated codes sharing the requested number; 1, 2 and 3 also require
	 * the code's kind field to equal that digit.
	 */
	public int matchMode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		
		CameraInfo info = new CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		boolean support = false;
		// The loop stops on the first back-facing camera, so cameraId keeps that index for
		// Camera.open in surfaceCreated.
		for (cameraId = 0; cameraId < numCameras; cameraId++) {
            Camera.getCameraInfo(cameraId, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                support = true;
                break;
            }
        }
		if (!support) {
			AppUtils.showToast(this, getString(R.string.unsupported_model));
			finish();
		}
		
		//二维码内容
		//获取选中二维码编号
		requestedCode = getIntent().getStringExtra("qrcode");
		if (requestedCode != null) {
			// A code starting with "X" whose first five characters pass Base64Codec.isAlphabetic
			// gets scale 7, and any other code gets 10; with no code the scale stays 0.
			codeScale = requestedCode.startsWith("X") && Base64Codec.isAlphabetic(requestedCode.substring(0, 5)) ? 7 : 10;
		}
		//构件尺寸
		if ((blockSize = getIntent().getDoubleExtra("size", 0)) == 0) 
			blockSize = getIntent().getIntExtra("size", 0);
		matchMode = getIntent().getIntExtra("index", 0); //配置方式
		if (blockSize == 0) {
			AppUtils.showToast(this, getString(R.string.blocksize_failed));
			finish();
		}
		sizeSpinner = findViewById(R.id.sizespinner);
		sizeAdapter = ArrayAdapter.createFromResource(CameraExtActivity.this, R.array.concretesize, R.layout.spinner_item);
		sizeAdapter.setDropDownViewResource(R.layout.item_dialogspinselect); 
		sizeSpinner.setAdapter(sizeAdapter);
		
		// These exact comparisons map the four sizes in the array resource to spinner positions 0
		// to 3; any other size leaves the default selection.
		if (blockSize == 70.7) {
			sizeSpinner.setSelection(0);
		}
		if (blockSize == 100) {
			sizeSpinner.setSelection(1);
		}
		if (blockSize == 150) {
			sizeSpinner.setSelection(2);
		}
		if (blockSize == 200) {
			sizeSpinner.setSelection(3);
		}
		
		sizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mainView.setVisibility(View.INVISIBLE);
				subView.setVisibility(View.INVISIBLE);
				captureButton.setVisibility(View.INVISIBLE);
				// A new size invalidates the located rectangles and any capture, so a running decode
				// is waited for and the next frame locates the main code again.
				if (decodeTask != null) {
					try {
						decodeTask.get();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				qrScreenRect = null;
				tagScreenRect = null;
				captured = false;
				switch (position) {
				case 0:
					blockSize = 70.7;
					break;
				case 1:
					blockSize = 100;
					break;
				case 2:
					blockSize = 150;
					break;
				case 3:
					blockSize = 200;
					break;
				}
				// The decoder is rebuilt because its ratio depends on blockSize, e.g. 10 / 150 ≈
				// 0.067 after picking position 2.
				decoder = new jycv(3.0, codeScale / blockSize, 0.15, 3.0);
				//移除历史记录
				SharedPreferences sf = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
				Editor editor = sf.edit();
				// An empty string is what doInBackground reads as "no record", so the next
				// successful decode stores fresh rectangles instead of reusing ones measured at
				// the old size.
				editor.putString(requestedCode, "");
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			
		});
		
		
		decoder = new jycv(3.0, codeScale / blockSize, 0.15, 3.0);
		
		//显示
		this.surfaceView = findViewById(R.id.surfaceView);
		this.subView = findViewById(R.id.sub);
		this.mainView = findViewById(R.id.main);
		this.tipsView = findViewById(R.id.tips_view);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		//rs
		renderScript = RenderScript.create(this);
		yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
		
	
		captureButton = findViewById(R.id.capture);
		captureButton.setOnClickListener(new View.OnClickListener() {
			// 拍照，结果在pictureCallback.onPictureTaken()回调
			@Override
			public void onClick(View v) {
				camera.takePicture(null, null, pictureCallback);
			}
		});
		

		//手电筒
		 flashButton = findViewById(R.id.flash);
		 flashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
	}
	
	public int cameraId = -1;
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		int cameraId = this.cameraId;
        Camera camera = this.camera;
        // camera is null when surfaceCreated could not bind the preview, and there is nothing to
        // show then.
        if (camera == null) {
            finish();
            return;
        }

        // 预览方向调整
        Camera.CameraInfo info = new Camera.CameraInfo();
        //传递当前摄像头ID和CameraInfo实例，取出摄像头信息
        Camera.getCameraInfo(cameraId, info);
        System.out.println("info==" + info);
        //访问窗体管理器，然后从Display中获得信息
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        System.out.println("rotation=" + rotation);
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int theta;
        // Front camera example: orientation 270 and ROTATION_0 give 270, mirrored to (360 - 270) %
        // 360 = 90. For a back camera with orientation 90 at ROTATION_0, theta is (90 - 0 + 360) %
        // 360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            theta = (info.orientation + degrees) % 360;
            System.out.println("info.orientation=" + info.orientation + "degree=" + degrees);
            theta = (360 - theta) % 360;  // compensate the mirror
        } else {  // back-facing
            theta = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(theta);


        // 摄像头参数
        try {
            Camera.Parameters parameters = this.camera.getParameters();

            // 预览尺寸
            previewSize = AppUtils.chooseCameraSizeFallback(width, height, parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // 自动连续对焦
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            // 参数生效
            camera.setParameters(parameters);
            camera.startPreview();
        } catch (Exception e) {
            AppUtils.showToast(this, getString(R.string.unsupported_model));
            finish();
            return;
        }
        
        // Width and height are swapped because the display is turned 90 degrees, so the preview
        // appears in portrait.
        holder.setFixedSize(previewSize.height, previewSize.width);

        //计算扫描框区域
        int w = previewSize.width;
        int h = previewSize.height; 
  
        // The frame uses rotated coordinates, where the portrait image is h wide and w tall. With
        // a 1920x1080 preview, topY is 384 and the frame is (50, 384, 1030, 1364), a square of
        // side h - 100 = 980.
        int topY = (int) (0.2*w);
        frameRect = new Rect(50, topY, h-50, topY + h - 100);
        
        this.greenView = findViewById(R.id.green);
        this.greenView.setRect(frameRect);
        
        float textSizeDp = 18;
        // dp to px with rounding: density 3 gives 18 * 3 + 0.5 = 54.5, truncated to 54.
        int textSizePx = (int) (getResources().getDisplayMetrics().density * textSizeDp + 0.5f);
		this.greenView.setTextSize(textSizePx);
		this.greenView.setText("请将\u4e8c\u7ef4\u7801\u548c\u526f\u7801\u7f6e\u5165\u7eff\u8272\u77e9\u5f62\u6846\u5185");
		this.greenView.setFlag(true);
		this.greenView.onDraw(new Canvas());
		
		//提示字符放在扫描框下边
		this.tipsView.setY(this.frameRect.bottom + 5);
        
	}
	
	public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// A running decode makes this frame be dropped; a queued one is cancelled and
			// replaced, so decoding always works on the newest frame.
			if (decodeTask != null) {
		        switch (decodeTask.getStatus()) {
		            case RUNNING:
		                return;
		            case PENDING:
		                decodeTask.cancel(false);
		                break;
		        }
		    }
		    decodeTask = new FrameDecodeTask(data, camera);
		    decodeTask.execute();
		}
		
	};
	
	public boolean captured = false;
	public class FrameDecodeTask extends AsyncTask<Void, Void, String> {

		 
		/**
		 * The preview byte array, expected in the camera's default NV21 layout that the YUV-to-RGB
		 * intrinsic converts.
		 */
		public byte[] frameData;

		public FrameDecodeTask(byte[] data, Camera camera) {
			this.frameData = data;
		}
		
		@Override
		public String doInBackground(Void... params) {
			Map<String, Object> result = null;
			String ret = "OK";
			try {
				Allocation yuvBuffer = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameData.length).create(), Allocation.USAGE_SCRIPT);
		        // The RGBA buffer matches the unrotated preview, previewSize.width by
		        // previewSize.height.
		        Allocation rgbaBuffer = Allocation.createTyped(renderScript, new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(previewSize.width).setY(previewSize.height).create(), Allocation.USAGE_SCRIPT);
		        yuvBuffer.copyFrom(frameData);
		        
				yuvToRgb.setInput(yuvBuffer);
				yuvToRgb.forEach(rgbaBuffer);

		        Bitmap bitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);
		        rgbaBuffer.copyTo(bitmap);	
		        yuvBuffer.destroy();
		        rgbaBuffer.destroy();
		        
		        // Rotating 90 degrees into a height-by-width bitmap puts it in the same coordinate
		        // space as frameRect, so the crop below takes exactly the green frame.
		        bitmap = AppUtils.scaleAndRotateBitmap(bitmap, previewSize.height, previewSize.width, 90);
		        frameBitmap = Bitmap.createBitmap(bitmap, frameRect.left, frameRect.top, frameRect.right-frameRect.left, frameRect.bottom-frameRect.top);
		        
		        //若已识别到主码
				if (qrScreenRect != null) {
					captured = true;
					return decoder.findTagRect1(frameBitmap, decodedCode, qrRelRect, tagRelRect);
				} else {
					result = decoder.decodeQrCode(requestedCode, frameBitmap);
				}
				
				ret = (String) result.get("result");
	            // A "0" result means the QR code was read; any other value is returned unchanged
	            // and shown in red by onPostExecute.
	            if ("0".equals(ret)) {
	            	decodedCode = (String) result.get("qrcode");
	                if (!checkCode(decodedCode, requestedCode, matchMode)){
	                	ret = "CodeErr";
	                	return ret;
	                } 
	                
	                SharedPreferences sf = getSharedPreferences("qrcode", Context.MODE_PRIVATE);
	                String json = sf.getString(decodedCode, "");
	                //如无本条结果记录纪录
	                if ("".equals(json)) {
	                	String resultJson = new Gson().toJson(result);
	                	/* a.存到SharedPreferences对象中 */  
	                	SharedPreferences.Editor editor = sf.edit();  
	                	//识别结果先转化成json格式的字符串再保存  
	                	editor.putString(decodedCode, resultJson);  
	                	editor.commit();  
	                	
	                	qrRelRect = (Rect) result.get("qrrect");
	                	// Relative rect to screen: with frameRect left 50, top 384 and qrRelRect
	                	// (10, 20, 110, 120), the screen rect is (60, 404, 160, 504).
	                	qrScreenRect = new Rect(
				                	frameRect.left + qrRelRect.left,
				            		frameRect.top + qrRelRect.top,
				            		frameRect.left + qrRelRect.right,
				            		frameRect.top + qrRelRect.bottom);
	                	tagRelRect = (Rect) result.get("tagrect");
	                	tagScreenRect = new Rect(
	    				                frameRect.left + tagRelRect.left,
	    				            	frameRect.top + tagRelRect.top,
	    				            	frameRect.left + tagRelRect.right,
	    				            	frameRect.top + tagRelRect.bottom);
	                	
	                
	                } else { //已有结果记录
	                	// A cached record is reused, and the rectangles are read back from the
	                	// left, top, right and bottom fields of Rect as Gson wrote them.
	                	JSONObject object = new JSONObject(json);
	                	String tag = object.getString("tagrect");
	                	JSONObject tagJo = new JSONObject(tag);
	                	String qr = object.getString("qrrect");
	                	JSONObject qrJo = new JSONObject(qr);
	                	qrRelRect = new Rect(qrJo.getInt("left"),qrJo.getInt("top"),qrJo.getInt("right"),qrJo.getInt("bottom"));
	                	qrScreenRect = new Rect(
					                	frameRect.left + qrRelRect.left,
					            		frameRect.top + qrRelRect.top,
					            		frameRect.left + qrRelRect.right,
					            		frameRect.top + qrRelRect.bottom);
	                	
	                	tagRelRect = new Rect(tagJo.getInt("left"),tagJo.getInt("top"),tagJo.getInt("right"),tagJo.getInt("bottom"));
	                	tagScreenRect = new Rect(
			                	frameRect.left + tagRelRect.left,
			            		frameRect.top + tagRelRect.top,
			            		frameRect.left + tagRelRect.right,
			            		frameRect.top + tagRelRect.bottom);
	                	
	                }
	                ret = "OK";
	            }
			} catch (Exception e) {
				e.printStackTrace();
				// A null result falls into the last branch of onPostExecute, which hides the
				// capture button and clears the bitmap.
				return null;
			}
            return ret;
		}
		
		@Override
		public void onPostExecute(String ret) {
			if ("CodeErr".equals(ret)) {//如果二维码编号不是选中的二维码编号
		        frameBitmap = null;
		        captureButton.setVisibility(View.INVISIBLE);
		        tipsView.setTextColor(Color.RED);
		        tipsView.setText("请使用编号为" + requestedCode + "的二维码");
		    } else if ("OK".equals(ret)) {//识别出二维码
		    	// Only reached after a tag search returned "OK". Because saved becomes true, later
		    	// "OK" frames do not save again or open a second ShowPictureActivity.
		    	if (captured) {
		    		if (frameBitmap != null && !saved) {
		    			String fileName = AppUtils.saveBitmapToFile(frameBitmap,CameraExtActivity.this);
		    			saved = true;
		    			Intent intent = new Intent(CameraExtActivity.this, ShowPictureActivity.class);
		    			intent.putExtra("bitmap", fileName);
		    			startActivityForResult(intent, 1);
		    		}
		    	} else {
		    		tipsView.setTextColor(Color.GREEN);
		            tipsView.setText("请保持这个距离");
		            
		            // First success: the main code box is drawn yellow and the tag box red; the
		            // next frame then takes the tag search path.
		            if (qrScreenRect != null) {//正码
			    		mainView.setVisibility(View.VISIBLE);
			    		mainView.setRect(qrScreenRect);
			    		mainView.setColor(Color.YELLOW);
			    		mainView.onDraw(new Canvas());
			    		
			    		if (tagScreenRect != null) {//副码
			    			subView.setVisibility(View.VISIBLE);
			    			subView.setRect(tagScreenRect);
			    			subView.setColor(Color.RED);
			    			subView.onDraw(new Canvas());
			    		} 
		    		} 
		        }
		    } else {
		    	frameBitmap = null;
		        captureButton .setVisibility(View.INVISIBLE);
		        tipsView.setTextColor(Color.RED);
		        tipsView.setText(ret);
		    }
			
		}
	}
	
	
	
	
	/**
	 * 校验二维码内容
	 * code : 实际识别的二维码编号
	 * requestCode : 要求识别的题目编号
	 */
	public boolean checkCode(String code, String requestCode, int matchMode) {
		boolean result = true;
		String requestedNumber = "";
		// With no requested code, requestedNumber stays empty, so only codes whose number part is
		// empty can match.
		if (requestCode != null)
			 requestedNumber = requestCode.split("\\|")[0];
		
		if (matchMode == 0) {
			// Example: requested "A12|x" and code "A12|1,A12|2,A12|3" pass; any count other than
			// three entries, or any entry with another number, fails.
			String[] entries = code.split(",");
			if (entries.length != 3) {
				return false;
			}
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i];
				String number = entry.split("\\|")[0]; 
				// 二维码只校验题号信息
				if (!number.equals(requestedNumber)) {
					result = false;
					break;
				}
			}
			
		} else {
			// In modes 1 to 3 the code needs a "|" separator, as in "A12|2", which has number A12
			// and kind 2; modes above 3 check only the number.
			String number = code.split("\\|")[0];
			String kind = code.split("\\|")[1];
			//主码校验
			if (number.equals(requestedNumber)) {
				if (matchMode == 1) { //正码
					if (!kind.equals("1")) {
						result = false;
					}
				} else if (matchMode == 2) { //反码
					if (!kind.equals("2")) {
						result = false;
					}
				} else if (matchMode == 3) { //中心码
					if (!kind.equals("3")) {
						result = false;
					}
				}
				
			} else {
				result = false;
			}
			
		}
		return result;
	}
	
	/**
	 * 手电筒设置
	 * @param checked true 开
	 */
	public void setFlash(boolean checked) {
		if (camera == null) {
			return;
		}
		Parameters parameters = camera.getParameters();
		// Torch mode keeps the light on during preview; the button's flashOn flag tracks which
		// state was last set.
		String flash = checked ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;
		parameters.setFlashMode(flash);
		camera.setParameters(parameters);
	}
	
	/**
	 * 拍摄图片
	 */
	public PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		    // The result is the last cropped preview frame, not the picture bytes passed to this
		    // callback; it is handed over through the static DeviceUtils.captureImage as Base64.
		    if (frameBitmap == null) {
		        AppUtils.showToast(CameraExtActivity.this, "未获取到有效帧,请重新拍照");
		        return;
		    }
		    DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(frameBitmap);
		    finish();
			
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepting the picture passes RESULT_OK on to this activity's caller and closes the
		// scanner.
		if (resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
			finish();
		}
		if (resultCode == RESULT_CANCELED) {
			// On cancel the frame is dropped and saving is allowed again, so a later "OK" tag
			// result can open the preview once more.
			saved = false;//重新启用拍照保存功能
			frameBitmap = null;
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
		// RenderScript resources are freed only after the wait above, because doInBackground
		// allocates from renderScript.
		renderScript.destroy();
		yuvToRgb.destroy();
		this.surfaceView.getHolder().removeCallback(this);
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
		if (decodeTask != null) {
			// The decode has ended above. Cancelling keeps its result from reaching onPostExecute.
			decodeTask.cancel(true);
		}
		
		AppUtils.cancelToast();
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppUtils.cancelToast();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 打开摄像头
        camera = Camera.open(cameraId);
        try {
            // 绑定接收预览帧的回调
            camera.setPreviewCallback(previewCallback);
            // 绑定SurfaceView
            camera.setPreviewDisplay(holder);
        } catch(IOException e) {
            // 绑定失败,释放资源
            camera.release();
            camera = null;
        }
	}

	

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (null != camera) {
            // The preview callback is removed before stopping and releasing, so no frame is
            // delivered for a released camera.
            camera.setPreviewCallback(null);

            camera.stopPreview();
            camera.release();
            camera = null;
        }
	}

	
}
