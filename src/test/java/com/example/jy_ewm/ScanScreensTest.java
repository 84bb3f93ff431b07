/*
 * Drives each scan screen end to end under Robolectric: a MainActivity bridge call yields the
 * screen's intent, the screen is built from it, its surface is created and sized by hand,
 * synthetic NV21 frames and sensor events are pushed in, and the screen's result is handed back to
 * MainActivity, whose last evaluated BackMessage JSON is checked. The prj value in the call picks
 * the screen: 0 the zxing CaptureActivity, 1 CameraActivity, 11 CameraExtActivity and 2
 * Camera2Activity. Every frame goes through feed, which blocks until the decode that frame started
 * has finished, so the tip, rectangle and visibility asserts after it see that decode's outcome.
 * The static DeviceUtils capture fields and the "qrcode" preferences are shared across tests and
 * reset before each one.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.camera.DeviceUtils;
import com.google.zxing.activity.CaptureActivity;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The four scanning screens behind the bridge's "scan" call, from the page's call to its BackMessage. */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {
    /**
     * Prefix of the script MainActivity evaluates in its WebView; answer strips it and the closing
     * "')" to reach the JSON.
     */
    private static final String BACK = "javascript:BackMessage('";
    /** Back camera preview 1280x720 on a portrait 720x1280 surface; the screens crop 620x620 at (50, 256). */
    private static final int W = 1280, H = 720;
    /**
     * Bit pattern handed to drawTag for every tagged scene, so the feature a screen returns can be
     * checked against the same drawn tag.
     */
    private static final long TAG = 0x0F0F33CC55AA6699L;

    /**
     * Robolectric's application; assertFeatureOf casts it to MyApplication to reach its decoder.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed sensor service with the accelerometer and magnetometer added; level sends its
     * events here.
     */
    private SensorManager sensors;

    @Before
    public void setUp() {
        // The tests expect these statics to hold "" after an answer is sent, so they start at null
        // to make those asserts depend on this test's run alone.
        DeviceUtils.captureImage = null;
        DeviceUtils.captureFeature = null;
        // commit writes synchronously, so the preferences are empty before any activity is built.
        app.getSharedPreferences("qrcode", Context.MODE_PRIVATE).edit().clear().commit();
        // Registered before any activity is built, so the screens find the camera, GPS and sensors
        // during setup.
        sensors = TestFrames.backCameraDevice(app);
    }

    @Test
    public void prj0CaptureReturnsTheCodeText() throws Exception {
        MainActivity main = main();
        Intent intent = scan(main, "{\"prj\":0}");
        // setup() runs create through resume; the surface callbacks still have to be fired by
        // hand.
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        created(screen.findViewById(R.id.preview_view));
        // The screen keeps its camera in a private field; reflection reaches it so frames can be
        // pushed through its preview callback.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);

        // The default preview is 640x480: a frame without a code keeps the scanner waiting.
        Bitmap empty = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        // All white: its NV21 frame has luma 235 and chroma 128 everywhere, so there is no code to
        // read.
        empty.eraseColor(Color.WHITE);
        shadowOf(camera).invokePreviewCallback(TestFrames.nv21(empty));
        assertFalse(screen.isFinishing());
        // A portrait 480x640 scene with a 4 px module at (150, 250) becomes a 640x480 frame,
        // matching the default preview, and one read finishes the screen.
        shadowOf(camera).invokePreviewCallback(TestFrames.nv21(TestFrames.scene(640, 480, "A001|1", 150, 250, 4, null)));
        assertTrue(screen.isFinishing());

        // MainActivity receives the screen's result and evaluates BackMessage with the decoded
        // text.
        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("scan", answer.getString("func"));
        assertEquals("A001|1", answer.getString("qrcode"));
    }

    @Test
    public void prj1CameraWaitsForLevelThenReturnsImageAndTagFeature() throws Exception {
        MainActivity main = main();
        Intent intent = scan(main, "{\"prj\":1,\"qrcode\":\"A001|1\",\"index\":1,\"size\":150,\"ispreview\":false}");
        CameraActivity screen = cameraScreen(intent);
        // Module 2 at (300, 400) gives a 42 px code (21 modules), so the tag is drawn at (258,
        // 448) with side 126, which the subView asserts below expect.
        Bitmap scene = TestFrames.scene(W, H, "A001|1", 300, 400, 2, TAG);
        byte[] frame = TestFrames.nv21(scene);

        // Held tilted: the frame is not read.
        level(false);
        // Even a tilted frame must start a new decode task, otherwise feed fails after about 10 s.
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.keep_level));
        assertEquals(View.INVISIBLE, screen.mainView.getVisibility());

        level(true);
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.keep_distance));
        assertEquals(View.VISIBLE, screen.mainView.getVisibility());
        // The code's own square: 300 + 42 and 400 + 42, each edge within 2 px.
        assertNear(screen.mainView.rect, 300, 400, 342, 442);
        assertEquals(View.VISIBLE, screen.subView.getVisibility());
        // Tag square: left 300 − 42, top 442 + 3·2, side 3·42 = 126.
        assertNear(screen.subView.rect, 258, 448, 384, 574);
        assertEquals(View.INVISIBLE, screen.captureButton.getVisibility());
        // A smaller block chosen on the screen and the code held nearer: it is placed anew.
        screen.spinner.setSelection(1);
        // Runs the spinner's posted selection callback so the new choice is in force before the
        // next frame.
        idleMainLooper();
        // Module 3 at (200, 300) gives a 63 px side, hence the 263, 363 corner asserted next.
        feed(screen.camera, TestFrames.nv21(TestFrames.scene(W, H, "A001|1", 200, 300, 3, TAG)), () -> screen.decodeTask);
        assertNear(screen.mainView.rect, 200, 300, 263, 363);
        screen.spinner.setSelection(2);
        idleMainLooper();
        feed(screen.camera, frame, () -> screen.decodeTask);

        // Only after this further frame of the same scene do the capture tip and button appear.
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.please_capture));
        assertEquals(View.VISIBLE, screen.captureButton.getVisibility());
        screen.captureButton.performClick();
        assertTrue(screen.isFinishing());

        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("scan", answer.getString("func"));
        assertFeatureOf(scene, answer.getString("imagefeature"));
        assertCrop(answer.getString("imageb64"));
        // Once the answer has gone out the statics hold "" instead of the captured image and
        // feature.
        assertEquals("", DeviceUtils.captureImage);
        assertEquals("", DeviceUtils.captureFeature);
    }

    @Test
    public void prj1CameraNamesAnotherCodeOrAWrongKindAndSendsNothingWhenLeft() throws Exception {
        MainActivity main = main();
        Intent intent = scan(main, "{\"prj\":1,\"qrcode\":\"A001|1\",\"index\":1}");
        CameraActivity screen = cameraScreen(intent);
        level(true);
        // B002|1 is not the code the page asked for.
        feed(screen.camera, TestFrames.nv21(TestFrames.scene(W, H, "B002|1", 300, 400, 2, TAG)), () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.block_code_disaccord));
        assertEquals(View.INVISIBLE, screen.captureButton.getVisibility());

        // A code of kind 1 while the page asked for index 2.
        CameraActivity wrongKind = cameraScreen(scan(main, "{\"prj\":1,\"qrcode\":\"A001|1\",\"index\":2}"));
        level(true);
        feed(wrongKind.camera, TestFrames.nv21(TestFrames.scene(W, H, "A001|1", 300, 400, 2, TAG)), () -> wrongKind.decodeTask);
        // The expected tip is built from two resource strings around the asked code's text.
        assertTip(wrongKind.tipsView, screen.getString(R.string.use_number) + "A001|1" + screen.getString(R.string.qrcode));
        assertEquals(View.INVISIBLE, wrongKind.mainView.getVisibility());

        // Closed while a frame waits to be decoded: the decode ends before what it uses is freed.
        ActivityController<CameraActivity> closing = Robolectric.buildActivity(CameraActivity.class,
                scan(main, "{\"prj\":1,\"qrcode\":\"A001|1\",\"index\":1,\"size\":150}")).setup();
        CameraActivity busy = closing.get();
        // Same steps as cameraScreen, but through a controller so destroy can be called later.
        changed(created(busy.surfaceView), busy.camera);
        busy.startButton.performClick();
        level(true);
        // From here a decode started by the next frame queues behind a task blocked on gate.
        CountDownLatch gate = TestFrames.holdTasks();
        shadowOf(busy.camera).invokePreviewCallback(TestFrames.nv21(TestFrames.scene(W, H, "A001|1", 300, 400, 2, TAG)));
        // Kept before destroy so its result can still be read afterwards.
        AsyncTask<?, ?, ?> decode = busy.decodeTask;
        ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();
        // Releases the queued decode 300 ms later, while destroy is under way on this thread.
        later.schedule(gate::countDown, 300, TimeUnit.MILLISECONDS);
        later.schedule(() -> busy.readyForNextFrame = true, 10, TimeUnit.SECONDS); // ends a spin that never ends
        closing.destroy();
        // Cancels the 10 s fallback when destroy has already returned.
        later.shutdownNow();
        // get() would throw if the task had been cancelled or had failed; it returned its normal
        // string result.
        assertEquals("0", decode.get());

        // Leaving without a picture: a toast, no answer for the page.
        screen.finish();
        back(main, intent, screen);
        assertEquals(main.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
        // Nothing was evaluated in this test, so null shows that no BackMessage went out.
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void prj11CameraExtShowsThePictureAndReturnsItWhenDone() throws Exception {
        MainActivity main = main();
        // One frame, reused by both ext screens below.
        byte[] frame = TestFrames.nv21(TestFrames.scene(W, H, "A001|1", 300, 400, 2, TAG));

        // The page first asks for index 2, which a code of kind 1 does not fit.
        CameraExtActivity wrongKind = extScreen(scan(main, "{\"prj\":11,\"qrcode\":\"A001|1\",\"index\":2,\"size\":150}"));
        feed(wrongKind.camera, frame, () -> wrongKind.decodeTask);
        // Checked as literal Chinese text, meaning "please use the QR code numbered A001|1".
        assertTip(wrongKind.tipsView, "请使用编号为A001|1的二维码");

        Intent intent = scan(main, "{\"prj\":11,\"qrcode\":\"A001|1\",\"index\":1,\"size\":150}");
        CameraExtActivity screen = extScreen(intent);
        feed(screen.camera, frame, () -> screen.decodeTask);
        // Literal Chinese tip meaning "please keep this distance".
        assertTip(screen.tipsView, "请保持这个距离");
        assertNear(screen.mainView.rect, 300, 400, 342, 442);
        assertNear(screen.subView.rect, 258, 448, 384, 574);
        // The second read starts ShowPictureActivity for a result instead of showing a capture
        // button.
        feed(screen.camera, frame, () -> screen.decodeTask);

        // Its intent is taken so the picture screen can be built from it and its result routed
        // back.
        Intent show = shadowOf(screen).getNextStartedActivityForResult().intent;
        ShowPictureActivity picture = Robolectric.buildActivity(ShowPictureActivity.class, show).setup().get();
        // 620 wide: the screen's square crop.
        assertEquals(620, picture.bitmap.getWidth());
        picture.doneButton.performClick();
        // Done opens a confirm dialog; its positive button ends the picture screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        assertTrue(picture.isFinishing());
        // The picture screen's result goes into the camera screen, which then finishes with the
        // answer.
        shadowOf(screen).receiveResult(show, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        assertTrue(screen.isFinishing());

        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("scan", answer.getString("func"));
        assertCrop(answer.getString("imageb64"));
        assertEquals("", DeviceUtils.captureImage);
    }

    @Test
    public void prj2Camera2FindsCentreThenTagThenChecksTurnAndReturnsImageAndFeature() throws Exception {
        MainActivity main = main();
        Intent intent = scan(main, "{\"prj\":2,\"qrcode\":\"A001|1\",\"index\":1,\"size\":150}");
        // No start button here; frames are read as soon as the surface is sized.
        Camera2Activity screen = Robolectric.buildActivity(Camera2Activity.class, intent).setup().get();
        changed(created(screen.surfaceView), screen.camera);
        Bitmap scene = TestFrames.scene(W, H, "A001|1", 300, 400, 2, TAG);
        byte[] frame = TestFrames.nv21(scene);
        // Same placement without a tag, for the blank tag square cases.
        byte[] noTag = TestFrames.nv21(TestFrames.scene(W, H, "A001|1", 300, 400, 2, null));

        // The first read places the code but not yet its tag.
        feed(screen.camera, noTag, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.keep_distance));
        assertNear(screen.mainView.rect, 300, 400, 342, 442);
        assertEquals(View.INVISIBLE, screen.subView.getVisibility());

        // The tag square is blank: it cannot be read.
        feed(screen.camera, noTag, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.block_subcode_error));
        assertEquals(View.INVISIBLE, screen.subView.getVisibility());

        // With the tag drawn, the same placement now shows the tag square.
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.keep_distance));
        assertEquals(View.VISIBLE, screen.subView.getVisibility());
        assertNear(screen.subView.rect, 258, 448, 384, 574);

        // The code turned and no tag where it now should be: the new tag rect can't be read.
        Bitmap turned = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(turned);
        canvas.drawColor(Color.WHITE);
        // Rotates 5 degrees about (321, 421), the centre of the 42 px code drawn at (300, 400).
        canvas.rotate(5, 321, 421);
        TestFrames.drawQr(canvas, "A001|1", 300, 400, 2);
        feed(screen.camera, TestFrames.nv21(turned), () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.no_subinfo));
        // Turned back: the tag is placed anew, then checked.
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.subcode_update));

        // A further read of the placed tag brings the capture view.
        feed(screen.camera, frame, () -> screen.decodeTask);
        assertTip(screen.tipsView, screen.getString(R.string.please_capture));
        assertEquals(View.VISIBLE, screen.captureView.getVisibility());
        screen.captureView.performClick();
        assertTrue(screen.isFinishing());

        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("scan", answer.getString("func"));
        assertFeatureOf(scene, answer.getString("imagefeature"));
        assertCrop(answer.getString("imageb64"));
    }

    /**
     * A fresh, fully set up MainActivity per test, so its WebView and bridge exist.
     */
    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page's scan call; returns the intent of the screen it starts. */
    private static Intent scan(MainActivity main, String params) {
        // JsBridge is an inner class, so it is built on the given MainActivity, which starts the
        // screen for a result.
        main.new JsBridge().callCapture("{\"function\":\"scan\",\"params\":" + params + "}");
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private CameraActivity cameraScreen(Intent intent) {
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Order: surface created, then sized with 1280x720 on offer, then start pressed.
        changed(created(screen.surfaceView), screen.camera);
        screen.startButton.performClick();
        return screen;
    }

    private CameraExtActivity extScreen(Intent intent) {
        CameraExtActivity screen = Robolectric.buildActivity(CameraExtActivity.class, intent).setup().get();
        changed(created(screen.surfaceView), screen.camera);
        return screen;
    }

    private static SurfaceHolder created(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Fires surfaceCreated on every callback the screen registered on the fake holder; the
        // holder is returned for changed.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** The camera offers 1280x720 besides its defaults; the portrait surface is 720x1280. */
    private static void changed(SurfaceHolder holder, Camera camera) {
        // Added before surfaceChanged fires, so the size is on offer when the screen configures
        // its preview in that callback.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(W, H);
        ((ShadowSurfaceView.FakeSurfaceHolder) holder).emitSurfaceChanged(PixelFormat.RGBA_8888, H, W);
    }

    /** Flat (gravity on z) or tilted about 30 degrees, in a field pointing north and down. */
    private void level(boolean flat) {
        // Field first, then gravity, each as one event to every registered listener.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        // Tilted gravity (0, 5, 8.5) leans atan(5 / 8.5) ≈ 30.5 degrees from z.
        send(Sensor.TYPE_ACCELEROMETER, 0, flat ? 0 : 5, flat ? 9.8f : 8.5f);
    }

    private void send(int type, float... values) {
        // One event from the device's default sensor of that type, with a fixed timestamp of 1.
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
    }

    /** Feeds one preview frame and waits until the decode it starts has posted its result. */
    private static void feed(Camera camera, byte[] nv21, Supplier<AsyncTask<?, ?, ?>> task) throws Exception {
        // Remembered so a task left over from an earlier frame is not taken for this frame's
        // decode.
        AsyncTask<?, ?, ?> before = task.get();
        shadowOf(camera).invokePreviewCallback(nv21);
        // Up to 1000 rounds of 10 ms, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++) {
            // AsyncTask delivers its result and marks itself FINISHED on the main thread, so the
            // looper must be idled for the status to change.
            idleMainLooper();
            AsyncTask<?, ?, ?> now = task.get();
            // A new task that has finished means the screen has applied this frame's result.
            if (now != null && now != before && now.getStatus() == AsyncTask.Status.FINISHED) return;
            Thread.sleep(10);
        }
        fail("the frame was not decoded");
    }

    private static void back(MainActivity main, Intent intent, Activity screen) {
        // The screen's own intent is passed back as the request, with the screen's result code and
        // data.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The JSON of the last BackMessage(...) the WebView evaluated. */
    private static JSONObject answer(MainActivity main) throws Exception {
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        // The script itself is the failure message.
        assertTrue(js, js != null && js.startsWith(BACK) && js.endsWith("')"));
        return new JSONObject(js.substring(BACK.length(), js.length() - 2));
    }

    private static void assertTip(TextView tips, String text) {
        assertEquals(text, tips.getText().toString());
    }

    private static void assertNear(Rect rect, int left, int top, int right, int bottom) {
        String s = rect.toShortString();
        // Each edge may differ from the expected one by at most 2 px.
        assertTrue(s, Math.abs(rect.left - left) <= 2 && Math.abs(rect.top - top) <= 2);
        assertTrue(s, Math.abs(rect.right - right) <= 2 && Math.abs(rect.bottom - bottom) <= 2);
    }

    /** The picture sent is the screen's 620x620 crop, as a JPEG in Base64 (line breaks escaped). */
    private static void assertCrop(String imageb64) {
        // Base64.DEFAULT breaks lines; the answer carries them as the two characters backslash and
        // n, which are removed before decoding.
        byte[] jpeg = Base64.decode(imageb64.replace("\\n", ""), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(620, image.getWidth());
        assertEquals(620, image.getHeight());
    }

    /** The feature is the fingerprint of this scene's tag: the decoder scores the tag 100 against it. */
    private void assertFeatureOf(Bitmap scene, String feature) {
        // Sixteen lowercase hex digits.
        assertTrue(feature, feature.matches("[0-9a-f]{16}"));
        // ARGB pixels of the whole portrait scene, row by row, as qrverifystr takes them.
        int[] pixels = new int[scene.getWidth() * scene.getHeight()];
        scene.getPixels(pixels, 0, scene.getWidth(), 0, 0, scene.getWidth(), scene.getHeight());
        assertEquals(100, ((MyApplication) app).decoder.qrverifystr(pixels, scene.getWidth(), scene.getHeight(), feature));
    }
}
