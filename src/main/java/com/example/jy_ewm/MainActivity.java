/*
 * Hosts a web page in a WebView and gives it native features through a JavaScript bridge: settings
 * storage, QR and camera capture, face registration and checks, recording, location, map
 * navigation and app updates. The page sends JSON commands to JsBridge.callCapture. Most commands
 * start another activity with a request code, and onActivityResult reads the captured data, mostly
 * from static DeviceUtils fields, then returns JSON to the page's BackMessage function. Background
 * threads for registration, the update check and the download never touch views; they post
 * numbered messages to handler, which acts on the main thread. The FaceEngine built in onCreate is
 * shared with loadFaceFeature, and location fixes are kept both in fields and in the "config"
 * preferences.
 */
package com.example.jy_ewm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;
import app.camera.util.update.UpdateXmlParser;
import app.material.util.AppUtils;
import app.ui.main.AppWebViewClient;
import app.ui.main.UpdateClickListener;
import app.ui.main.dialog.ActionDialog;
import app.common.widget.LoadingDialog;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.google.zxing.activity.CaptureActivity;
import com.jycv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Set in onCreate and nulled in onDestroy; every reply to the page goes through it, so nothing
	 * may call back into the page after destruction.
	 */
	public WebView webView;
	/**
	 * Created and initialised once in onCreate in image detect mode; loadFaceFeature runs
	 * detection and feature extraction on this same instance.
	 */
	public FaceEngine faceEngine;

	/**
	 * Stays -1 until onCreate stores the engine's init result, so -1 means init never ran.
	 */
	public int engineInitCode = -1;

	/**
	 * Polled by DownloadTask after each chunk; once true, the loop stops writing and no install
	 * message is sent.
	 */
	public boolean cancelDownload = false;
	/**
	 * Parsed update descriptor: UpdateCheckTask reads "version", DownloadTask reads "url" and
	 * "name", and installApk reads "name". It is null when fetching or parsing failed.
	 */
	public HashMap<String, String> updateInfo;
	public String downloadDir;
	/**
	 * Percentage from 0 to 100, written by the download thread and applied to progressBar when
	 * handler receives message 1.
	 */
	public int downloadProgress;
	public LoadingDialog downloadDialog;
	public ProgressBar progressBar;
	public LoadingDialog gpsDialog;

	/**
	 * Null whenever no location session is active; startLocation creates it, and stoplocation or
	 * onDestroy stop it, unregister the listener and null it again.
	 */
	public LocationClient locationClient = null;// 声明LocationClient类

	/**
	 * Double.MIN_VALUE is the "no fix yet" sentinel; stoplocation persists the pair only when both
	 * differ from it.
	 */
	public double latitude = Double.MIN_VALUE;
	public double longitude = Double.MIN_VALUE;
	public float radius = 0;
	/**
	 * Ensures only the first valid fix of a session is written to preferences; stoplocation resets
	 * it so the next session saves again.
	 */
	public boolean locationSaved = false;

	/**
	 * Filled by the "scan" command with prj "30" and read by handler message 6. When several are
	 * set, the feature wins over base64, which wins over the URL.
	 */
	public String imageUrl = null;
	public String imageBase64 = null;
	public String imageFeature = null;
	public String qrCode = null;
	/**
	 * Forwarded unchanged as extras to CheckActivity; "scan" prj "30" sets them with defaults 6,
	 * 0, 0.5, 1.5 and 4.
	 */
	public int delay;
	public double weight;
	public double length;
	public double angle;
	public int inclination;

	public String providersChangedAction = LocationManager.PROVIDERS_CHANGED_ACTION;

	/**
	 * Used together by onKeyDown to count back presses that fall within a 3 second window.
	 */
	public int backPressCount;
	public long lastBackTime;

	public GpsStateReceiver gpsReceiver;

	/**
	 * Runs on the main thread and turns worker-thread results into UI. 0 shows the update dialog,
	 * 1 updates the progress bar, 2 installs the download, 4 shows the error text carried in obj,
	 * 5 and 7 show fixed notices, and 6 starts the image check. Any other code, such as the 3 sent
	 * by UpdateCheckTask, matches no case and does nothing.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			switch(message.what) {
			case 0:
				showUpdateDialog();
				break;
			case 1:
				progressBar.setProgress(downloadProgress);
				break;
			case 2:
				installApk();
				break;
			case 4:
				showNotice(getString(R.string.notice), (String) message.obj);
				break;
			case 5:
				showNotice(getString(R.string.notice), getString(R.string.authon_error));
				break;
			case 6:
				// The decoder may be absent; when present, it is configured with the secret that
				// RegisterTask just stored in DeviceUtils.packageName, so message 6 must only be
				// sent after that store.
				MyApplication application = (MyApplication) getApplicationContext();
				jycv decoder = application.decoder;
				if(decoder != null) {
					decoder.setParams(0.3, 1.5, 5, 20, DeviceUtils.packageName);
				}
				
				String feature = null;
				// Only the first non-empty source is used. Each branch opens CheckActivity with
				// request code 5 and sets "imagetype", so the receiver knows how to read the
				// image.
				if(imageFeature != null && !"".equals(imageFeature)) {
					// decodeBase64 returns null for malformed text; the user then sees a notice
					// and no activity starts.
					byte[] decoded = decodeBase64(imageFeature);
					if(decoded == null) {
						showNotice(getString(R.string.notice), getString(R.string.simple_error));
						break;
					}
					Intent intent = new Intent(MainActivity.this, CheckActivity.class);
					intent.putExtra("imagetype", "feature");
					// The decoded bytes become a String in the platform default charset and travel
					// under the "imageurl" key, even though they hold the feature.
					feature = new String(decoded);
					intent.putExtra("imageurl", feature);
					intent.putExtra("qrcode", qrCode);
					intent.putExtra("delay", delay);
					intent.putExtra("weight", weight);
					intent.putExtra("length", length);
					intent.putExtra("angle", angle);
					intent.putExtra("inclination", inclination);
					startActivityForResult(intent, 5);
				} else if(imageBase64 != null && !"".equals(imageBase64)) {
					// The base64 image goes through the static DeviceUtils.checkImage rather than
					// an extra; onActivityResult clears it when request 5 returns.
					DeviceUtils.checkImage = imageBase64;
					Intent intent = new Intent(MainActivity.this, CheckActivity.class);
					intent.putExtra("imagetype", "base64");
					intent.putExtra("qrcode", qrCode);
					intent.putExtra("delay", delay);
					intent.putExtra("weight", weight);
					intent.putExtra("length", length);
					intent.putExtra("angle", angle);
					intent.putExtra("inclination", inclination);
					startActivityForResult(intent, 5);
				} else if(imageUrl != null && !"".equals(imageUrl)) {
					Intent intent = new Intent(MainActivity.this, CheckActivity.class);
					intent.putExtra("imagetype", "url");
					intent.putExtra("qrcode", qrCode);
					intent.putExtra("delay", delay);
					intent.putExtra("weight", weight);
					intent.putExtra("length", length);
					intent.putExtra("angle", angle);
					intent.putExtra("inclination", inclination);
					intent.putExtra("imageurl", imageUrl);
					startActivityForResult(intent, 5);
				} else {
					showNotice(getString(R.string.notice), getString(R.string.no_simple));
				}
				break;

			case 7:
				showNotice(getString(R.string.notice), getString(R.string.authon_failer));
				break;
			}
		}
	};

	/**
	 * The dialog cannot be cancelled, so the only way out is the update button, whose
	 * UpdateClickListener takes over from here.
	 */
	protected void showUpdateDialog() {
		LoadingDialog dialog = new LoadingDialog(this);
		dialog.builder();
		dialog.setTitle(getString(R.string.update_tips));
		dialog.setMessage(getString(R.string.new_version));
		dialog.dialog.setCancelable(false);
		dialog.setPositiveButton(getString(R.string.update), new UpdateClickListener(MainActivity.this));
		dialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Runs before the page loads, so a device with GPS off sees the settings prompt at once.
		checkGpsEnabled();

		SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
		// An empty string means no id has been stored yet, so a new one is generated once per
		// install and kept afterwards.
		if("".equals(sp.getString("UUID", ""))) {
			String guid = UUID.randomUUID().toString();
			// Keeps the first 8 characters and the 4 after the first hyphen, for example
			// "123e4567-e89b-..." becomes "123e4567e89b", giving 12 hex characters.
			String uuid = guid.substring(0,8) + guid.substring(9,13);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("UUID", uuid);
			editor.commit();
		}
		
		SharedPreferences qrcodeSP = getSharedPreferences("qrcode", MODE_PRIVATE);
		SharedPreferences.Editor editor = qrcodeSP.edit();
		// The "qrcode" store is wiped completely once it holds more than 50 entries; at 50 or
		// fewer it is left alone.
		int length = qrcodeSP.getAll().size();
		if(length > 50) {
			editor.clear();
			editor.commit();
		}

		// 同意定位SDK隐私政策
		LocationClient.setAgreePrivacy(true);

		faceEngine = new FaceEngine();
		// The image-mode engine with orientation 0 only matches how loadFaceFeature feeds it
		// single still bitmaps.
		engineInitCode = faceEngine.init(this, DetectMode.ASF_DETECT_MODE_IMAGE,
				DetectFaceOrientPriority.ASF_OP_0_ONLY, 16, 10, 0xA5);
		// One specific init code finishes the activity outright; any other failure only shows a
		// toast with the code, leaving the engine unusable for face work.
		if (engineInitCode != ErrorInfo.MOK) {
			if (engineInitCode == 90122) {
				AppUtils.showToast(MainActivity.this, getString(R.string.unsupported_model));
				finish();
			} else {
				AppUtils.showToast(MainActivity.this, getString(R.string.init_failed, engineInitCode));
			}
		}

		webView = findViewById(R.id.webView);
		// AppWebViewClient controls page navigation, and DownloadStarter hands any download link
		// to an external app.
		webView.setWebViewClient(new AppWebViewClient(MainActivity.this));
		webView.setDownloadListener(new DownloadStarter(MainActivity.this));


		WebSettings settings = webView.getSettings();
		// JavaScript must be on for the page to call the "Android" bridge and for BackMessage
		// replies to run.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		webView.loadUrl("http://app.portal.example/");
		// The page reaches JsBridge as window.Android, for example
		// Android.callCapture(JSON.stringify({function: "scan", params: "..."})).
		webView.addJavascriptInterface(new JsBridge(), "Android");

		//注册定位状态监听
		gpsReceiver = new GpsStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(providersChangedAction);
		registerReceiver(gpsReceiver, filter);
	}

	// Bridge exposed to the page as "Android"
	public class JsBridge {

		/**
		 * Exposed to the page but does nothing.
		 */
		@JavascriptInterface
		public void callScan(String jsonstring) {
		}

		@JavascriptInterface
		public void callCapture(String jsonstring) {
			ActionDialog.ColorStyle Blue = ActionDialog.ColorStyle.Blue;
			try {
				JSONObject json = new JSONObject(jsonstring);
				// Any parse error or missing key throws to the outer catch, which swallows it, so
				// a malformed command has no effect and sends no reply.
				String javafun = json.getString("function");
				switch(javafun) {
				case "setconfig" : {
					// Stores any key with any value, including keys that other code reads back,
					// such as "image" for face registration or "Latitude" for the fallback
					// position.
					String jsonparam = json.getString("params");
					JSONObject param = new JSONObject(jsonparam);
					String key = param.getString("key");
					String value = param.getString("value");
					SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(key, value);
					editor.commit();
				};break;
				case "getconfig" : {
					// WebView calls bridge methods on a background thread, so anything that calls
					// webView.loadUrl is posted to the UI thread first.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String versionName = "";
								String jsonparam = json.getString("params");
								JSONObject param = new JSONObject(jsonparam);
								String key = param.getString("key");
								JSONObject result = new JSONObject();
								result.put("func", "getconfig");
								SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
								String value = sp.getString(key, "");
								// "Version" is answered with the installed versionName instead of
								// a stored value; if the package lookup fails, the reply is an
								// empty string.
								if("Version".equals(key)) {
									try {
										versionName = getPackageManager()
												.getPackageInfo("com.example.jy_ewm", 0).versionName;
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									value = versionName;
								}
								// Every getconfig call also loads the registered face feature if
								// none is cached yet, so the page can warm it up through any
								// config read.
								if(DeviceUtils.faceFeature == null) {
									loadFaceFeature(MainActivity.this);
								}
								result.put("result", value);
								String resultstring = result.toString();
								// The JSON reply is delivered by loading a javascript: URL that
								// calls the page's BackMessage.
								resultstring = "javascript:BackMessage('" + resultstring + "')";
								webView.loadUrl(resultstring);
							} catch (Exception e) {
							}
						}
					});
				};break;
				case "facereg" : {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String jsonparam = json.getString("params");
								JSONObject param = new JSONObject(jsonparam);
								// The image is saved before loadFaceFeature runs, because that
								// method reads it back from preferences rather than taking it as a
								// parameter.
								String imageb64 = param.getString("image");
								SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("image", imageb64);
								editor.commit();

								// 注册人脸
								String result = "Err";
								// "OK" only when exactly one face was found and its feature was
								// extracted; every other outcome replies "Err", but the image
								// stays stored.
								if(loadFaceFeature(MainActivity.this)) result = "OK";

								JSONObject jresult = new JSONObject();
								jresult.put("func", "facereg");
								jresult.put("result", result);
								String resultstring = jresult.toString();
								resultstring = "javascript:BackMessage('" + resultstring + "')";
								webView.loadUrl(resultstring);
							} catch (Exception e) {
							}
						}
					});
				};break;
				case "scan" : {
					String jsonparam = json.getString("params");
					JSONObject param = new JSONObject(jsonparam);
					String prj = param.getString("prj");
					// prj selects the capture screen. Its request code decides how
					// onActivityResult answers: 1 returns a QR string, 2 an image, and 3 an image
					// plus feature.
					switch(prj) {
					case "0" :
						Intent intent0 = new Intent(MainActivity.this,
								CaptureActivity.class);
						startActivityForResult(intent0, 1);
						break;
					case "1" : {
						String qrcode = param.getString("qrcode");
						int index = param.getInt("index");
						// optInt widens to double, so CameraActivity receives "size" as a double
						// extra, 150.0 by default.
						double size = param.optInt("size", 150);
						boolean ispreview = param.optBoolean("ispreview", false);
						Intent intent = new Intent(MainActivity.this,
								CameraActivity.class);
						intent.putExtra("ispreview", ispreview);
						intent.putExtra("qrcode", qrcode);
						intent.putExtra("index", index);
						intent.putExtra("size", size);
						startActivityForResult(intent, 3);
					};break; 
					case "11" : {
						String qrcode = param.getString("qrcode");
						int index = param.getInt("index");
						double size = param.optInt("size", 150);
						Intent intent = new Intent(MainActivity.this,
								CameraExtActivity.class);
						intent.putExtra("qrcode", qrcode);
						intent.putExtra("index", index);
						intent.putExtra("size", size);
						startActivityForResult(intent, 2);
					};break;
					case "2" : {
						String qrcode = param.getString("qrcode");
						int index = param.getInt("index");
						double size = param.optInt("size", 150);
						Intent intent = new Intent(MainActivity.this,
								Camera2Activity.class);
						intent.putExtra("qrcode", qrcode);
						intent.putExtra("index", index);
						intent.putExtra("size", size);
						startActivityForResult(intent, 3);
					};break;
					case "3" : {
						double size = param.optInt("size", 150);
						Intent intent = new Intent(MainActivity.this,
								Camera3Activity.class);
						intent.putExtra("size", size);
						startActivityForResult(intent, 2);
					};break;
					case "4" : {
						Intent intent = new Intent(MainActivity.this,
								GeneralCameraActity.class);
						intent.putExtra("index", 0);
						startActivityForResult(intent, 2);
					};break;
					case "10" : {
						boolean ispreview = param.optBoolean("ispreview", false);
						Intent intent = new Intent(MainActivity.this,
								GroupCheckActivity.class);
						intent.putExtra("ispreview", ispreview);
						startActivityForResult(intent, 2);
					};break;
					case "12" : {
						Intent intent = new Intent(MainActivity.this,
								DoubleVerifyActivity.class);
						startActivityForResult(intent, 2);
					};break;
					case "20" : {
						boolean ispreview = param.optBoolean("ispreview", false);
						Intent intent = new Intent(MainActivity.this,
								GeneralCameraActity.class);
						intent.putExtra("index", 0);
						intent.putExtra("ispreview", ispreview);
						startActivityForResult(intent, 2);
					};break;
					case "21" : {
						boolean ispreview = param.optBoolean("ispreview", false);
						Intent intent = new Intent(MainActivity.this,
								GeneralCameraActity.class);
						intent.putExtra("index", 1);
						intent.putExtra("ispreview", ispreview);
						startActivityForResult(intent, 2);
					};break;
					// Keys missing from params leave the values from the previous call in place,
					// because the fields are not reset first.
					case "30" :
						if(param.has("imageurl")) {
							imageUrl = param.getString("imageurl");
						}
						if(param.has("imagebase64")) {
							imageBase64 = param.getString("imagebase64");
						}
						if(param.has("imagefeature")) {
							imageFeature = param.getString("imagefeature");
						}
						if(param.has("qrcode")) {
							qrCode = param.getString("qrcode");
						}
						if(param.has("delayshow")) {
							delay =  param.getInt("delayshow");
						} else {
							delay = 6;
						}
						weight = param.optDouble("weight", 0);
						length = param.optDouble("length", 0.5);
						angle = param.optDouble("angle", 1.5);
						inclination = param.optInt("inclination", 4);
						// CheckActivity opens only after the server accepts the registration and
						// sends message 6; otherwise a notice appears.
						startRegister(MainActivity.this);
						break;
					}
				};break;
				case "takephoto" : {
					// Offers two choices: camera capture returns through request 2, and a gallery
					// pick returns through request 7.
					ActionDialog dialog = new ActionDialog(MainActivity.this);
					dialog.builder();
					dialog.dialog.setCancelable(true);
					dialog.dialog.setCanceledOnTouchOutside(true);
					dialog.addSheetItem("拍照", Blue, new ActionDialog.ItemClickListener() {
						@Override
						public void onClick(int i) {
							Intent intent =
									new Intent(MainActivity.this, GeneralCameraActity.class);
							intent.putExtra("index", 0);
							intent.putExtra("ispreview", false);
							startActivityForResult(intent, 2);
						}
					});
					dialog.addSheetItem("从相册选择", Blue, new ActionDialog.ItemClickListener() {
						@Override
						public void onClick(int i) {
							Intent intent = new Intent();  
							intent.setAction(Intent.ACTION_PICK);
							intent.setType("image/*");//选择图片  
							startActivityForResult(intent, 7);  
						}
					});
					dialog.show();
				};break;
				case "checkupdate" :
					new UpdateCheckTask(MainActivity.this).start();
					break;
				case "startlocation" :
					startLocation(MainActivity.this);
					break;
				case "stoplocation" : {
					// Saves the last known fix only if a real one arrived, then shuts the client
					// down so later startlocation calls build a fresh one.
					locationSaved = false;
					if(latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
						SharedPreferences sp = getSharedPreferences("config",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("Latitude", String.valueOf(latitude));
						editor.putString("Longitude", String.valueOf(longitude));
						editor.putFloat("Radius", radius);
						editor.commit();
					}
					if(null != locationClient){
						locationClient.stop();
						locationClient.unRegisterLocationListener(locationListener);
						locationClient = null;
					}			
				};break;
				case "record" : {
					Intent intent = new Intent(MainActivity.this, RecordActivity.class);
					startActivityForResult(intent, 4);
				};break;
				case "facecheck" : {
					String jsonparam = json.getString("params");
					JSONObject param = new JSONObject(jsonparam);
					boolean ispreview = param.optBoolean("ispreview", false);
					// A threshold of 0.0 is passed when the page gives none; PreviewActivity's
					// answer comes back through request 0.
					double threshold = param.optDouble("threshold", 0.0);
					Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
					intent.putExtra("ispreview", ispreview);
					intent.putExtra("threshold", threshold);
					startActivityForResult(intent, 0);
				};break;
				case "navigate" : {
					String jsonparam = json.getString("params");
					JSONObject param = new JSONObject(jsonparam);
					String destination = param.getString("destination");
					// These locals shadow the fields of the same names, so the map intents use the
					// page's destination and not the device's current fix.
					double longitude = param.optDouble("longitude", 0);
					double latitude = param.optDouble("latitude", 0);
					String type = param.getString("type");
					ActionDialog dialog = new ActionDialog(MainActivity.this);
					dialog.builder();
					dialog.dialog.setCancelable(true);
					dialog.dialog.setCanceledOnTouchOutside(true);
					int mapCount = 0;
					// Each installed map app, checked by package name, adds one sheet item;
					// mapCount tracks how many were added.
					if(DeviceUtils.isPackageInstalled(MainActivity.this, "com.baidu.BaiduMap")) {
						dialog.addSheetItem("百度地图", Blue, new ActionDialog.ItemClickListener() {
							@Override
							public void onClick(int i) {
								try {
									// This app takes the coordinates exactly as the page gave
									// them.
									Uri uri = Uri.parse("baidumap://map/direction?destination=latlng:"
											+ latitude + "," + longitude + "|name:" + Uri.encode(destination) + "&mode=driving");
									startActivity(new Intent(Intent.ACTION_VIEW, uri));
								} catch (Exception e) {
									AppUtils.showToast(MainActivity.this, "请安装百度地图");
								}
							}
						});
						mapCount++;
					}
					if(DeviceUtils.isPackageInstalled(MainActivity.this, "com.autonavi.minimap")) {
						dialog.addSheetItem("高德地图", Blue, new ActionDialog.ItemClickListener() {
							@Override
							public void onClick(int i) {
								try {
									// 百度坐标转换后再传给高德
									LatLng amap = AppUtils.convertCoordinate(new LatLng(latitude, longitude));
									Uri uri = Uri.parse("amapuri://route/plan/?dlat=" + amap.latitude + 
											"&dlon=" + amap.longitude + "&dname=" + Uri.encode(destination) + "&dev=0&t=0");
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									startActivity(intent);
								} catch (Exception e) {
									AppUtils.showToast(MainActivity.this, "请安装高德地图");
								}
							}
						});
						mapCount++;
					}
					if(DeviceUtils.isPackageInstalled(MainActivity.this, "com.tencent.map")) {
						dialog.addSheetItem("腾讯地图", Blue, new ActionDialog.ItemClickListener() {
							@Override
							public void onClick(int i) {
								try {
									LatLng dest_llbd = new LatLng(latitude, longitude);
									// The destination is converted with AppUtils.convertCoordinate
									// before it goes into the URI, as in the previous item.
									dest_llbd = AppUtils.convertCoordinate(dest_llbd);

									Uri uri = Uri.parse("qqmap://map/routeplan?type=drive&" 
												+ "to=" + Uri.encode(destination) + "&tocoord=" + dest_llbd.latitude +"," + dest_llbd.longitude
												+ "&referer=test");
									Intent intent = new Intent();
									intent.setData(uri);
									startActivity(intent);
								} catch (Exception e) {
									AppUtils.showToast(MainActivity.this, "请安装腾讯地图");
								}
							}
						});mapCount++;
					}
					// With no map app installed, only a toast appears; with exactly one, the sheet
					// shows without a title, and with two or three it gets the choice title.
					if(mapCount == 0) {
						AppUtils.showToast(MainActivity.this, getString(R.string.no_map));
						return;
					} else if(mapCount != 1) {
						dialog.setTitle(getString(R.string.choice_map));
					}
					dialog.show();
				};break;
				}
			} catch(Exception e) {  }
		}

	}

	/**
	 * Static entry point that starts a new registration thread bound to the given activity.
	 */
	public static void startRegister(MainActivity activity) {
		activity.new RegisterTask().start();
	}

	public class RegisterTask extends Thread {
		@Override
		public void run() {
			// Sends a GET request carrying the app package and device identity as headers, then
			// reports the result to handler. 6 means accepted, 7 means rejected, and 5 covers any
			// network, status or parse failure.
			String location = "http://api.service.example:33596/QRCodeVerify/Register";

			try {

				URL url = new URL(location);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5 * 1000);
				connection.setRequestMethod("GET");
				connection.addRequestProperty("REG_ID", DeviceUtils.getAppPackageName(MainActivity.this));
				connection.addRequestProperty("DEV_ID", DeviceUtils.getDeviceModel() + "_" + DeviceUtils.getDeviceId());
				if(connection.getResponseCode() == 200) {
					InputStream inputStream = connection.getInputStream();
					String jsonData = DeviceUtils.readStream(inputStream);
					try {
						JSONObject jo = new JSONObject(jsonData);
						String success = jo.getString("success");
						// The success flag is compared as the text "true"; the returned secret is
						// kept in DeviceUtils.packageName for the decoder setup done by message 6.
						if("true".equals(success)) {
							String secret = jo.getString("secret");
							DeviceUtils.packageName = secret;
							handler.sendEmptyMessage(6);
						} else {
							DeviceUtils.packageName = null;
							handler.sendEmptyMessage(7);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(5);
					}
				} else {
					handler.sendEmptyMessage(5);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			} catch (ProtocolException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(5);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tears down the WebView first, then stops location, unregisters the GPS receiver and
		// closes any GPS dialog, so no callback can reach a destroyed view.
		webView.stopLoading();
		webView.removeAllViews();
		webView.destroy();
		webView = null;
		if(locationClient != null) {
			locationClient.stop();
			locationClient.unRegisterLocationListener(locationListener);
			locationClient = null;
		}

		if(gpsReceiver != null) {
			unregisterReceiver(gpsReceiver);
		}
		if(gpsDialog != null){
			gpsDialog.dismiss();
			gpsDialog = null;
		}
		AppUtils.cancelToast();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			long currentTime = System.currentTimeMillis();
			// Example: a press at 0 ms shows the toast, and a second at 2000 ms finishes. A second
			// press at 5000 ms resets the count and shows the toast again.
			if((currentTime - lastBackTime) > 3000){//如果与上次按下间隔大于3秒，清除点击次数，重新开始计数
				backPressCount = 0;
			}
			lastBackTime = currentTime;
			backPressCount++;
			if (backPressCount == 1) {
				AppUtils.showToast(MainActivity.this , getString(R.string.again_exit));
			} else if(backPressCount == 2) {
				this.finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {

			try {
				// Double.MIN_VALUE in either coordinate marks an invalid fix, and then the stored
				// position is used instead.
				if(location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
					latitude = location.getLatitude();
					longitude = location.getLongitude();
					radius = location.getRadius();
					if(!locationSaved) {
						locationSaved = true;
						SharedPreferences sp = getSharedPreferences("config",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("Latitude", String.valueOf(latitude));
						editor.putString("Longitude", String.valueOf(longitude));
						editor.putFloat("Radius", radius);
						editor.commit();
					}
				} else {
					// 定位无效时使用上次保存的位置
					SharedPreferences sp = getSharedPreferences("config",Context.MODE_PRIVATE);
					// With nothing saved, the defaults "0" give 0,0 and radius 0, which is still
					// reported to the page as "OK".
					latitude = Double.parseDouble(sp.getString("Latitude", "0"));
					longitude = Double.parseDouble(sp.getString("Longitude", "0"));
					radius = sp.getFloat("Radius", 0);
				}
				JSONObject result = new JSONObject();
				result.put("func", "startlocation");
				result.put("result", "OK");
				result.put("longitude", longitude);
				result.put("latitude", latitude);
				result.put("accuracy", radius);
				String resultString = result.toString();
				resultString =  "javascript:BackMessage('" + resultString + "')";
				// Each fix, real or fallback, is pushed to the page's BackMessage with func
				// "startlocation".
				webView.loadUrl(resultString);
			} catch(Exception e) {
			}
		}
	};

	public static void startLocation(MainActivity activity) {
		// The client is reused if one exists; options are applied and the listener registered on
		// every call.
		if(null == activity.locationClient) {
			try {
				activity.locationClient = new LocationClient(activity);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		LocationClientOption option = new LocationClientOption();
		// Requests bd09ll coordinates, high accuracy and a fix every 3000 ms, so the page gets
		// roughly one update every 3 seconds until stoplocation.
		option.setCoorType("bd09ll");
		option.setScanSpan(3000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setFirstLocType(LocationClientOption.FirstLocType.SPEED_IN_FIRST_LOC);
		activity.locationClient.setLocOption(option);
		activity.locationClient.registerLocationListener(activity.locationListener);
		activity.locationClient.start();

	}
	

	/**
	 * Reads the installed versionCode when constructed, then on its thread fetches and parses the
	 * update descriptor from the R.string.http_xml address.
	 */
	public class UpdateCheckTask extends Thread {
		public Context context;
		public int versionCode;
		public UpdateCheckTask(Context context) {
			this.context = context;
			try {
				// If the lookup fails, versionCode stays 0, so any published version counts as
				// newer.
				versionCode = context.getPackageManager().getPackageInfo("com.example.jy_ewm", 0).versionCode;
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			Resources resources = context.getResources();
			UpdateXmlParser updateInfoParser=new UpdateXmlParser();
			updateInfo = null;
			try {
				InputStream inputStream = new URL(resources.getString(R.string.http_xml)).openStream();
				updateInfo = updateInfoParser.parse(inputStream);
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Example: a published "version" of 12 against an installed 11 sends message 0, which
			// shows the update dialog. 11 or lower, or a failed fetch, sends 3.
			if(updateInfo == null || Integer.valueOf(updateInfo.get("version")) <= versionCode) {
				handler.sendEmptyMessage(3);
			} else {
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Streams updateInfo's "url" into downloadDir under updateInfo's "name". updateInfo,
	 * downloadDir, progressBar and downloadDialog must all be set before start.
	 */
	public class DownloadTask extends Thread {
		@Override
		public void run() {
			Message message;
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				// Without mounted external storage, nothing is downloaded and the code skips
				// straight to dismissing the dialog.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					URL url = new URL(updateInfo.get("url"));
					// create the new connection
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					int fileSize = urlConnection.getContentLength();
					inputStream = urlConnection.getInputStream();
					File downFile = new File(downloadDir);
					if (!downFile.exists()) {
						downFile.mkdirs();
					}
					File file = new File(downloadDir, updateInfo.get("name"));
					fileOutputStream = new FileOutputStream(file);

					byte[] buffer = new byte[1024];
					int bufferLength;
					int fileReadSize = 0;
					do {
						bufferLength = inputStream.read(buffer);
						fileReadSize += bufferLength;
						// Example: 512000 of 1024000 bytes read gives (512000 / 1024000) * 100 =
						// 50.
						downloadProgress = (int) (((float) fileReadSize / fileSize) * 100);
						handler.sendEmptyMessage(1);
						// read returns -1 at end of stream; that triggers message 2 to install and
						// leaves the loop without writing.
						if (bufferLength <= 0) {
							// 下载完成，开始安装
							handler.sendEmptyMessage(2);
							break;
						}
						fileOutputStream.write(buffer, 0, bufferLength);
					} while (!cancelDownload);

					fileOutputStream.close();
					inputStream.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				message = handler.obtainMessage();
				message.what = 4;
				message.obj = e.getMessage();
				handler.sendMessage(message);
			} catch (IOException e) {
				e.printStackTrace();
				message = handler.obtainMessage();
				message.what = 4;
				message.obj = e.getMessage();
				handler.sendMessage(message);
			} finally {
				try {
					if (fileOutputStream != null) fileOutputStream.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConnection != null) urlConnection.disconnect();
			}
			// Runs on every path, including errors reported through message 4, so the progress
			// dialog never stays open.
			downloadDialog.dismiss();
		}
	}

	/**
	 * Opens the system installer on the downloaded APK. An IllegalArgumentException from
	 * FileProvider is swallowed, so nothing happens in that case.
	 */
	private void installApk() {
		try {
			File file = new File(downloadDir, updateInfo.get("name"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Uri data;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				// From Android 7 on, a file URI cannot be shared, so a content URI is issued
				// through the provider with this authority, plus a read grant.
				data = FileProvider.getUriForFile(MainActivity.this, "com.example.jy_ewm.myprovider", file);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				data = Uri.fromFile(file);
			}
			intent.setDataAndType(data, "application/vnd.android.package-archive");

			 startActivity(intent);
		} catch(IllegalArgumentException e) {
		}

	}

	public class DownloadStarter implements DownloadListener {
		public Context context;
		public DownloadStarter(Context context) {
			this.context = context;
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			// The download is not done here; the URL is handed to whichever app handles
			// ACTION_VIEW.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		}
	}

	public class GpsStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a provider change triggers a recheck, which shows or removes the GPS dialog.
			if(action.matches(providersChangedAction)){
				checkGpsEnabled();
			}
		}
	}

	public final void checkGpsEnabled(){
		// Any existing dialog is dismissed first, so at most one GPS prompt is ever on screen.
		// When GPS comes back on, the dialog is removed.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			if(gpsDialog != null){
				gpsDialog.dismiss();
				gpsDialog = null;
			}
			gpsDialog = new LoadingDialog(this);
			gpsDialog.builder();
			gpsDialog.setTitle(getString(R.string.notice));
			gpsDialog.setMessage(getString(R.string.no_gps));
			gpsDialog.dialog.setCancelable(false);
			gpsDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// The settings screen returns through request 6, and onActivityResult then
					// runs this check again.
					startActivityForResult(intent, 6);
				}
			});
			gpsDialog.show();
		}else{
			if(gpsDialog != null){
				gpsDialog.dismiss();
				gpsDialog = null;
			}
		}
	}

	public final void showNotice(String title, String message) {
		// Shows a non-cancellable notice whose single button has an empty listener.
		LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.builder();
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		loadingDialog.dialog.setCancelable(false);
		loadingDialog.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View view) { }
		});
		loadingDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 comes from facecheck: the captured image arrives through the static
		// DeviceUtils.captureImage, not through data.
		if (requestCode == 0) {
			try {
				String imageb64 = DeviceUtils.captureImage;
				if(imageb64 == null || "".equals(imageb64)) {
					AppUtils.showToast(MainActivity.this , getString(R.string.capture_failed));
					return;
				}
				JSONObject jresult = new JSONObject();
				jresult.put("func", "facecheck");
				jresult.put("imageb64", DeviceUtils.captureImage);
				String result = jresult.toString();
				callJs(result);
				// The shared field is cleared after sending, so a later capture that fails cannot
				// resend this image.
				DeviceUtils.captureImage = "";
			} catch (Exception e) {
				AppUtils.showToast(MainActivity.this , e.toString());
			}
		}
		if (requestCode == 1) {
			try {
				String result = "";
				// data is null when the scan is cancelled; an empty qrcode is then sent rather
				// than nothing.
				if (data != null) {
					result = data.getStringExtra("code");
				}
				// 回传数据到html
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("func", "scan");
				jsonObj.put("qrcode", result);
				result = jsonObj.toString();
				callJs(result);
			} catch (Exception e) {
			}
		}
		if (requestCode == 2) {
			try {
				String imageb64 = DeviceUtils.captureImage;
				if(imageb64 == null || "".equals(imageb64)) {
					AppUtils.showToast(MainActivity.this , getString(R.string.capture_failed));
					return;
				}
				JSONObject jresult = new JSONObject();
				jresult.put("func", "scan");
				jresult.put("imageb64", DeviceUtils.captureImage);
				String result = jresult.toString();
				callJs(result);
				DeviceUtils.captureImage = "";
			} catch (Exception e) {
				AppUtils.showToast(MainActivity.this , e.toString());
			}
		}
		if (requestCode == 3) {
			try {
				String imageb64 = DeviceUtils.captureImage;
				if(imageb64 == null || "".equals(imageb64)) {
					AppUtils.showToast(MainActivity.this , getString(R.string.capture_failed));
					return;
				}
				// Request 3 needs both the image and its extracted feature; if either is empty,
				// the failure toast appears and the page gets no reply.
				imageb64 = DeviceUtils.captureFeature;
				if(imageb64 == null || "".equals(imageb64)) {
					AppUtils.showToast(MainActivity.this , getString(R.string.capture_failed));
					return;
				}
				// 回传数据到html
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("func", "scan");
				jsonObj.put("imagefeature", DeviceUtils.captureFeature);
				jsonObj.put("imageb64", DeviceUtils.captureImage);
				String result = jsonObj.toString();
				callJs(result);
				DeviceUtils.captureImage = "";
				DeviceUtils.captureFeature = "";
			} catch (Exception e) {
				AppUtils.showToast(MainActivity.this , e.toString());
			}
		}
		if (requestCode == 5) {
			try {
				String imageb64 = DeviceUtils.captureImage;
				if(imageb64 == null || "".equals(imageb64)) {
					AppUtils.showToast(MainActivity.this , getString(R.string.capture_failed));
					return;
				}
				// Request 5 comes from CheckActivity. Its result, percent and qrcode default to
				// empty, 0 and empty when data is missing, and percent is sent as a string.
				String qrcode = "";
				int percent = 0;
				String result = "";
				if (data != null) {
					qrcode = data.getStringExtra("qrcode");
					percent = data.getIntExtra("percent", 0);
					result = data.getStringExtra("result");
				}
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("func", "scan");
				jsonObj.put("qrcode", qrcode);
				jsonObj.put("value", result);
				jsonObj.put("percent", String.valueOf(percent));
				jsonObj.put("imageb64", DeviceUtils.captureImage);
				result = jsonObj.toString();
				callJs(result);
				DeviceUtils.captureImage = "";
				// checkImage is cleared here as well, ending the base64 handoff set up by handler
				// message 6.
				DeviceUtils.checkImage = "";
			} catch (Exception e) {
				AppUtils.showToast(MainActivity.this , e.toString());
			}

		}
		if (requestCode == 4) {
			// RecordActivity's output is read from DeviceUtils.recordResult; empty means the
			// recording failed.
			String result = DeviceUtils.recordResult;
			if(result == null || "".equals(result)) {
				AppUtils.showToast(MainActivity.this , getString(R.string.record_failed));
				return;
			}
			try {
				JSONObject jresult = new JSONObject();
				jresult.put("func", "record");
				jresult.put("result", result);
				callJs(jresult.toString());
				DeviceUtils.recordResult = "";
			} catch (Exception e) {
				AppUtils.showToast(MainActivity.this , e.toString());
			}
		}
		if (requestCode == 6) {
			checkGpsEnabled();
		}
		
		//相册返回码
		if (requestCode == 7 && resultCode == RESULT_OK) {
			try {
				// 获取所选图片的uri
				Uri uri = data.getData();

				// 获取该文件路径
				String[] filePath = {MediaStore.Images.Media.DATA};
				// Looks up the picked image's file path in the media store, then decodes that file
				// into a bitmap before encoding it to base64.
				Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
				String absolutePath;
				try {
					cursor.moveToFirst();
					absolutePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
				} finally {
					cursor.close();
				}
				Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);

				// 回传数据到html
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("func", "scan");
				String imageb64 = Base64Codec.encodeBitmapToBase64(bitmap);
				jsonObj.put("imageb64", imageb64);
				String result = jsonObj.toString();
				callJs(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the loadUrl replies, this uses evaluateJavascript. For example, {"a":"it's"} is sent
	 * as BackMessage('{"a":"it\'s"}').
	 */
	public final void callJs(String callContent){
		// 转义单引号，防止内容跳出JS字符串
		String escaped = callContent.replace("'", "\\'");
		webView.evaluateJavascript("javascript:BackMessage('" + escaped + "')", null);
	}

	// Decodes Base64 text, skipping whitespace; returns null for malformed input
	private static byte[] decodeBase64(String encoded) {
		// Strips whitespace, checks the length, decodes full groups of four characters, and then
		// handles padding in the last group. Any invalid character or bad padding returns null.
		if (encoded == null) {
			return null;
		}
		byte[] table = Base64Codec.DECODE_TABLE;
		char[] chars = encoded.toCharArray();
		int length = 0;
		// Compacts the non-whitespace characters to the front of the same array; length counts how
		// many remain.
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if (ch != ' ' && ch != '\r' && ch != '\n' && ch != '\t') {
				chars[length++] = chars[i];
			}
		}
		// Example: "QUJD" leaves 4 characters and one group, while a 5-character input is
		// rejected.
		if (length % 4 != 0) {
			return null;
		}
		int groups = length / 4;
		// An empty or whitespace-only string decodes to an empty array, not null.
		if (groups == 0) {
			return new byte[0];
		}
		// Sized for every group giving 3 bytes; the padding branches copy into a shorter array
		// when the last group gives fewer.
		byte[] decoded = new byte[groups * 3];
		int group = 0;
		int in = 0;
		int out = 0;
		for (; group < groups - 1; group++) {
			char c1 = chars[in++];
			if (!Base64Codec.isBase64Char(c1)) {
				return null;
			}
			char c2 = chars[in++];
			if (!Base64Codec.isBase64Char(c2)) {
				return null;
			}
			char c3 = chars[in++];
			if (!Base64Codec.isBase64Char(c3)) {
				return null;
			}
			char c4 = chars[in++];
			if (!Base64Codec.isBase64Char(c4)) {
				return null;
			}
			byte b1 = table[c1];
			byte b2 = table[c2];
			byte b3 = table[c3];
			byte b4 = table[c4];
			// Packs four 6-bit values into three bytes. Example: 19, 22, 5, 46 give 19<<2|22>>4 =
			// 77, (22&15)<<4|5>>2 = 97, and 5<<6|46 = 366, which truncates to 110.
			decoded[out++] = (byte) (b1 << 2 | b2 >> 4);
			decoded[out++] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
			decoded[out++] = (byte) (b3 << 6 | b4);
		}
		// the last group may carry padding
		char c1 = chars[in++];
		if (!Base64Codec.isBase64Char(c1)) {
			return null;
		}
		char c2 = chars[in++];
		if (!Base64Codec.isBase64Char(c2)) {
			return null;
		}
		byte b1 = table[c1];
		byte b2 = table[c2];
		// These are read without a validity check, because the branches below accept either data
		// characters or padding.
		char c3 = chars[in];
		char c4 = chars[in + 1];
		if (Base64Codec.isBase64Char(c3) && Base64Codec.isBase64Char(c4)) {
			byte b3 = table[c3];
			byte b4 = table[c4];
			decoded[out] = (byte) (b1 << 2 | b2 >> 4);
			decoded[out + 1] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
			decoded[out + 2] = (byte) (b3 << 6 | b4);
			return decoded;
		}
		// Two padding characters leave one byte, which uses only the top 2 bits of b2; nonzero low
		// bits mean the input is not canonical and it is rejected.
		if (Base64Codec.isPadding(c3) && Base64Codec.isPadding(c4)) {
			if ((b2 & 0xf) != 0) {
				return null;
			}
			byte[] result = new byte[group * 3 + 1];
			System.arraycopy(decoded, 0, result, 0, group * 3);
			result[out] = (byte) (b1 << 2 | b2 >> 4);
			return result;
		}
		// One padding character leaves two bytes, which use only the top 4 bits of b3; its low 2
		// bits must be zero.
		if (Base64Codec.isBase64Char(c3) && Base64Codec.isPadding(c4)) {
			byte b3 = table[c3];
			if ((b3 & 3) != 0) {
				return null;
			}
			byte[] result = new byte[group * 3 + 2];
			System.arraycopy(decoded, 0, result, 0, group * 3);
			result[out] = (byte) (b1 << 2 | b2 >> 4);
			result[out + 1] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
			return result;
		}
		// Any other mix, such as padding followed by a data character, is rejected.
		return null;
	}

	/**
	 * Builds the registered face feature from the base64 image stored under "image" in "config"
	 * and caches it in the static DeviceUtils.faceFeature. Returns true only when exactly one face
	 * is found and extraction succeeds.
	 */
	public static boolean loadFaceFeature(MainActivity activity) {
		String imageb64 = activity.getSharedPreferences("config",Context.MODE_PRIVATE)
				.getString("image", "");
		if(!"".equals(imageb64)) {
			// Android's Base64 decoder is used here, not decodeBase64 above; a null bitmap means
			// the bytes are not an image.
			byte[] bitmapArray = Base64.decode(imageb64, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
			if(bitmap == null) {
				return false;
			} else {
				// Converted to a mutable ARGB_8888 copy, which the alignment and BGR24 conversion
				// below work on.
				bitmap =  bitmap.copy(Bitmap.Config.ARGB_8888, true);
				// The engine needs BGR24 frames with aligned dimensions, so width and height are
				// taken from the aligned bitmap, not the original.
				Bitmap alignedBitmap = ImageUtils.alignBitmapForBgr24(bitmap);
				int width = alignedBitmap.getWidth();
				int height = alignedBitmap.getHeight();
				byte[] bgr24 = ImageUtils.bitmapToBgr24(alignedBitmap);
				List<FaceInfo> faceInfoList = new ArrayList<>();
				int errorCode = activity.faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
				if (errorCode == ErrorInfo.MOK) {
					// Zero or several faces leave any cached feature untouched and return false.
					if(faceInfoList.size() == 1){
						if(DeviceUtils.faceFeature == null) DeviceUtils.faceFeature = new FaceFeature();
						errorCode = activity.faceEngine.extractFaceFeature(bgr24, width, height,
								FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), DeviceUtils.faceFeature);
						// On extraction failure, the cached feature is dropped, so a later
						// getconfig will try loading again.
						if (errorCode == ErrorInfo.MOK) return true;
						else DeviceUtils.faceFeature = null;
					}
				}
			}
		}
		return false;
	}
}
