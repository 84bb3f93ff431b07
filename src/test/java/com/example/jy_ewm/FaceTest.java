/*
 * Robolectric tests drive MainActivity's JavaScript bridge through facereg, facecheck and scan
 * with prj 12, and check the BackMessage answers the page receives. Each test builds MainActivity
 * and sends a JSON request through callCapture. It then builds the screen from the intent started
 * for result and feeds it NV21 frames drawn on a canvas through the shadow camera. Finally it
 * hands that screen's result back to MainActivity with receiveResult. The pictures have known
 * content: no face, a face, a face with a band across it, and QR codes of one group. Static state
 * in DeviceUtils and FaceEngine.deviceActivated is shared across tests, so setUp resets it every
 * time.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import app.camera.DeviceUtils;

import com.arcsoft.face.FaceEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Face jobs behind the bridge: facereg, facecheck (PreviewActivity) and scan prj 12 (DoubleVerifyActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp")
public class FaceTest {
    /**
     * Prefix of the javascript: text that carries each answer; assertRegistered and answer cut it
     * and the closing "')" off to get the JSON.
     */
    private static final String BACK = "javascript:BackMessage('";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These DeviceUtils fields are static and outlive a test, so a face registered in one test
        // would otherwise still be there for the next test's facecheck.
        DeviceUtils.captureImage = null;
        DeviceUtils.faceFeature = null;
        DeviceUtils.checkImage = null;
        DeviceUtils.packageName = null;
        // GPS, the cameras and PreviewActivity's permissions are set up before any activity is
        // built, because the screens read them while starting.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two cameras: id 0 faces back at 90 degrees, id 1 faces front at 270 degrees; frame()
        // produces data laid out for the front camera's mounting.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(app).grantPermissions(PreviewActivity.permissions);
        // The engine's activation is a static switch; tearDown clears it so later test classes see
        // the default again.
        FaceEngine.deviceActivated = true;
    }

    @After
    public void tearDown() {
        FaceEngine.deviceActivated = false;
    }

    @Test
    public void withoutActivationTheEngineFailsToInitAndFaceregAnswersErr() throws Exception {
        // Activation is cleared before MainActivity is built, so the engine's init fails while the
        // activity starts and the toast carries ERR_NOT_ACTIVATED.
        FaceEngine.deviceActivated = false;
        MainActivity main = main();
        assertEquals(main.getString(R.string.init_failed, FaceEngine.ERR_NOT_ACTIVATED), ShadowToast.getTextOfLatestToast());
        // Even a picture with a face is then refused: facereg answers Err and stores no feature.
        call(main, "facereg", "{\"image\":\"" + jpeg64(picture(1, 0)) + "\"}");
        assertRegistered(main, "Err");
        assertNull(DeviceUtils.faceFeature);
    }

    @Test
    public void faceregKeepsOnlyAPictureWithAFace() throws Exception {
        MainActivity main = main();
        // Three inputs in turn: a white picture with no face, bytes that are no image, then a
        // face; only the last sets faceFeature, which later comparisons use.
        call(main, "facereg", "{\"image\":\"" + jpeg64(picture(0, 0)) + "\"}");
        assertRegistered(main, "Err");
        assertNull(DeviceUtils.faceFeature);
        call(main, "facereg", "{\"image\":\"" + base64("not an image".getBytes(StandardCharsets.US_ASCII)) + "\"}");
        assertRegistered(main, "Err");
        assertNull(DeviceUtils.faceFeature);
        call(main, "facereg", "{\"image\":\"" + jpeg64(picture(1, 0)) + "\"}");
        assertRegistered(main, "OK");
        assertNotNull(DeviceUtils.faceFeature);
    }

    @Test
    public void facecheckWithoutThresholdReturnsThePictureOfTheFirstFace() throws Exception {
        MainActivity main = main();
        // Threshold 0 means no comparison, and ispreview false skips ShowPictureActivity, so the
        // first frame with a face ends the screen directly.
        Intent intent = start(main, "facecheck", "{\"ispreview\":false,\"threshold\":0}");
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity screen = controller.get();
        // camera() plays the surface becoming available, which opens the camera and starts the
        // preview.
        Camera camera = camera(screen.previewView, screen.cameraHelper);
        // No face, no picture.
        shadowOf(camera).invokePreviewCallback(frame(picture(0, 0)));
        assertFalse(screen.isFinishing());
        // Home and back: the preview starts again on a new camera.
        controller.pause().resume();
        // camera() is called again because after resume the helper holds a new camera; the old one
        // would no longer be previewing.
        shadowOf(camera(screen.previewView, screen.cameraHelper)).invokePreviewCallback(frame(picture(1, 0)));
        assertTrue(screen.isFinishing());

        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("facecheck", answer.getString("func"));
        // Here the answer is 640 wide and 480 high, while the compared pictures in the threshold
        // tests come back 480 by 640.
        assertFace(answer.getString("imageb64"), 640, 480);
        assertEquals("", DeviceUtils.captureImage);
    }

    @Test
    public void facecheckPreviewAsksBelowEightyAndCancelStartsThePreviewAgain() throws Exception {
        MainActivity main = main();
        // With ispreview true, the first face goes to ShowPictureActivity, and its "bitmap" extra
        // is the path of a file holding the picture.
        Intent intent = start(main, "facecheck", "{\"ispreview\":true,\"threshold\":0}");
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity screen = controller.get();
        byte[] face = frame(picture(1, 0));

        shadowOf(camera(screen.previewView, screen.cameraHelper)).invokePreviewCallback(face);
        Intent shown = shadowOf(screen).getNextStartedActivityForResult().intent;
        File file = new File(shown.getStringExtra("bitmap"));
        assertTrue(file.exists());
        // The picture screen covers the preview: done asks first, and cancel discards the picture.
        controller.pause();
        ShowPictureActivity show = Robolectric.buildActivity(ShowPictureActivity.class, shown).setup().get();
        // Cancel (btn_neg) deletes the picture file and finishes ShowPictureActivity without a
        // kept picture.
        answerLowSimilarity(show, R.id.btn_neg);
        assertFalse(file.exists());
        // Separately built activities don't pass results to each other, so ShowPictureActivity's
        // result is handed to the preview by hand.
        shadowOf(screen).receiveResult(shown, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        controller.resume();
        assertFalse(screen.isFinishing());

        // The preview starts again on a new camera; this time the picture is kept.
        shadowOf(camera(screen.previewView, screen.cameraHelper)).invokePreviewCallback(face);
        shown = shadowOf(screen).getNextStartedActivityForResult().intent;
        show = Robolectric.buildActivity(ShowPictureActivity.class, shown).setup().get();
        // This time OK (btn_pos) keeps the picture, and the preview finishes with it.
        answerLowSimilarity(show, R.id.btn_pos);
        shadowOf(screen).receiveResult(shown, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        assertTrue(screen.isFinishing());
        back(main, intent, screen);
        assertFace(answer(main).getString("imageb64"), 640, 480);
    }

    @Test
    public void facecheckWithThresholdReturnsOnlyTheRegisteredFace() throws Exception {
        MainActivity main = main();
        // Nothing registered yet: the comparison fails, and the page gets no picture.
        assertEquals(main.getString(R.string.compare_failed), facecheck(main, picture(1, 0), false));
        // The preview screen's own toast is compare_failed; MainActivity then toasts
        // capture_failed and evaluates no JavaScript at all.
        assertEquals(main.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascript());

        call(main, "facereg", "{\"image\":\"" + jpeg64(picture(1, 0)) + "\"}");
        assertRegistered(main, "OK");
        // pause true pauses the preview while the comparison runs, and the result still arrives;
        // null means the preview showed no toast.
        assertNull(facecheck(main, picture(1, 0), true));
        JSONObject answer = answer(main);
        assertEquals("facecheck", answer.getString("func"));
        assertFace(answer.getString("imageb64"), 480, 640);

        // Kept to prove that the failed comparison below sends nothing new to the page.
        String last = shadowOf(main.webView).getLastEvaluatedJavascript();
        // Picture 2 keeps the oval but replaces eyes and mouth with a band, so it scores below
        // threshold 0.8 against the registered face 1.
        assertEquals(main.getString(R.string.score_low), facecheck(main, picture(2, 0), false));
        assertEquals(main.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(last, shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void scanPrj12TakesThePictureForAValidGroupAndReturnsOnlyTheRegisteredFace() throws Exception {
        MainActivity main = main();
        call(main, "facereg", "{\"image\":\"" + jpeg64(picture(1, 0)) + "\"}");
        assertRegistered(main, "OK");

        // prj 12 routes scan to DoubleVerifyActivity instead of PreviewActivity.
        Intent intent = start(main, "scan", "{\"prj\":12}");
        assertEquals(DoubleVerifyActivity.class.getName(), intent.getComponent().getClassName());
        DoubleVerifyActivity screen = Robolectric.buildActivity(DoubleVerifyActivity.class, intent).setup().get();
        Camera camera = camera(screen.previewView, screen.cameraPreview);
        // Two codes are no group: no picture.
        verify(screen, camera, picture(1, 2));
        assertEquals(main.getString(R.string.no_group), screen.resultText.getText().toString());
        assertFalse(screen.isFinishing());
        // Three codes of group A001 make a valid group, so the face is taken and compared with the
        // registered one.
        verify(screen, camera, picture(1, 3));
        // The decode and comparison finish off the main thread, so waitFor keeps idling the main
        // looper until the screen finishes.
        waitFor(screen::isFinishing);
        back(main, intent, screen);
        JSONObject answer = answer(main);
        assertEquals("scan", answer.getString("func"));
        assertFace(answer.getString("imageb64"), 480, 640);

        String last = shadowOf(main.webView).getLastEvaluatedJavascript();
        intent = start(main, "scan", "{\"prj\":12}");
        DoubleVerifyActivity other = Robolectric.buildActivity(DoubleVerifyActivity.class, intent).setup().get();
        // Picture 2 with three codes passes the group check but its face scores low: score_low on
        // this screen, then capture_failed in MainActivity and no new JavaScript.
        verify(other, camera(other.previewView, other.cameraPreview), picture(2, 3));
        waitFor(other::isFinishing);
        assertEquals(main.getString(R.string.score_low), ShadowToast.getTextOfLatestToast());
        back(main, intent, other);
        assertEquals(main.getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(last, shadowOf(main.webView).getLastEvaluatedJavascript());

        // The next frame's check runs while the picture is compared: the picture sent stays upright.
        intent = start(main, "scan", "{\"prj\":12}");
        DoubleVerifyActivity third = Robolectric.buildActivity(DoubleVerifyActivity.class, intent).setup().get();
        camera = camera(third.previewView, third.cameraPreview);
        shadowOf(camera).invokePreviewCallback(frame(picture(1, 3)));
        // The first frame's decode is allowed to complete before tasks are held, so the held check
        // belongs to the second frame.
        third.decodeTask.get();
        // The latch is counted down in finally, so a failed assertion can't leave tasks held for
        // the following code.
        CountDownLatch held = TestFrames.holdTasks();
        try {
            shadowOf(camera).invokePreviewCallback(frame(picture(1, 3)));
            while (third.cameraStarted) shadowOf(Looper.getMainLooper()).runOneTask();
            // await polls without idling the main looper, so the queued message 0 is not handled
            // before the latch is released.
            await(() -> third.handler.hasMessages(0));
        } finally {
            held.countDown();
        }
        await(() -> third.decodeIdle);
        waitFor(third::isFinishing);
        back(main, intent, third);
        String upright = answer(main).getString("imageb64");
        assertFace(upright, 480, 640);
        byte[] jpeg = Base64.decode(upright, Base64.DEFAULT);
        // Pixel (165, 230) is the centre of the left eye oval (120..210 by 200..260) in picture 1,
        // light grey with red above 150; a picture turned by 90 or 180 degrees would show dark
        // face or white there.
        assertTrue("eye", Color.red(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(165, 230)) > 150);
    }

    @Test
    public void scanPrj12ClosesWhileAFrameWaitsForItsCheck() throws Exception {
        // Built without an intent: only the screen's shutdown matters here, not an answer to
        // MainActivity.
        ActivityController<DoubleVerifyActivity> controller = Robolectric.buildActivity(DoubleVerifyActivity.class).setup();
        DoubleVerifyActivity screen = controller.get();
        Camera camera = camera(screen.previewView, screen.cameraPreview);
        CountDownLatch held = TestFrames.holdTasks();
        // Were onDestroy to wait for the cancelled check, this would end the wait after 5 s.
        Thread rescue = TestFrames.rescue(() -> screen.decodeIdle = true);
        try {
            shadowOf(camera).invokePreviewCallback(frame(picture(1, 3)));
            rescue.start();
            controller.pause().stop().destroy();
            // The rescue thread still being alive shows onDestroy returned without relying on it
            // to set decodeIdle.
            assertTrue("onDestroy waited for a check that never runs", rescue.isAlive());
        } finally {
            // interrupt ends the rescue thread's wait so it doesn't outlive the test.
            rescue.interrupt();
            held.countDown();
        }
    }

    /**
     * ShadowCamera keeps camera info statically; Camera.getCameraInfo and open see these ids.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void call(MainActivity main, String function, String params) {
        // params is inserted as raw JSON, so callers must pass a valid JSON value.
        main.new JsBridge().callCapture("{\"function\":\"" + function + "\",\"params\":" + params + "}");
    }

    private static Intent start(MainActivity main, String function, String params) {
        call(main, function, params);
        // The bridge starts the screen for result; the intent is returned so the test can build
        // that screen from it.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static void assertRegistered(MainActivity main, String result) throws Exception {
        String url = shadowOf(main.webView).getLastLoadedUrl();
        // facereg answers through loadUrl, so its text is read with getLastLoadedUrl; facecheck
        // and scan answer through evaluateJavascript, read by answer().
        assertTrue(url, url.startsWith(BACK) && url.endsWith("')"));
        JSONObject answer = new JSONObject(url.substring(BACK.length(), url.length() - 2));
        assertEquals("facereg", answer.getString("func"));
        assertEquals(result, answer.getString("result"));
    }

    /**
     * facecheck with threshold 0.8 and this face in the preview: the comparison runs under its
     * notice (the screen paused meanwhile if asked), then the result goes back to MainActivity.
     * Returns the screen's toast, or null.
     */
    private static String facecheck(MainActivity main, Bitmap face, boolean pause) throws Exception {
        Intent intent = start(main, "facecheck", "{\"ispreview\":false,\"threshold\":0.8}");
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        PreviewActivity screen = controller.get();
        ShadowToast.reset();
        shadowOf(camera(screen.previewView, screen.cameraHelper)).invokePreviewCallback(frame(face));
        // The dialog is taken before waiting, so it can be checked as dismissed after the screen
        // finishes.
        Dialog comparing = screen.progressDialog.dialog;
        assertTrue(comparing.isShowing());
        assertEquals(main.getString(R.string.comparing), screen.progressDialog.messageView.getText().toString());
        if (pause) controller.pause();
        // waitFor idles the main looper, which lets the comparison's result be posted and the
        // screen finish.
        waitFor(screen::isFinishing);
        assertFalse(comparing.isShowing());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast is read before back(), because MainActivity's own toast would replace it as
        // the latest.
        back(main, intent, screen);
        return toast;
    }

    /** Starts the preview on the TextureView as the device would; returns the camera it shows. */
    private static Camera camera(View previewView, Object cameraPreview) {
        TextureView texture = (TextureView) previewView;
        // Robolectric creates no real surface, so the listener is called directly with a 480x640
        // surface.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // The camera is read from the private field named "camera"; renaming that field breaks
        // every test using this helper.
        Camera camera = ReflectionHelpers.getField(cameraPreview, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        return camera;
    }

    /** One frame to DoubleVerifyActivity; waits for its group check. */
    private static void verify(DoubleVerifyActivity screen, Camera camera, Bitmap picture) throws Exception {
        // Remembering the earlier task stops an already finished task from ending the wait at
        // once.
        AsyncTask<?, ?, ?> before = screen.decodeTask;
        shadowOf(camera).invokePreviewCallback(frame(picture));
        waitFor(() -> screen.decodeTask != before && screen.decodeTask.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Waits without running the main looper. */
    private static void await(BooleanSupplier condition) throws Exception {
        // At most 1000 tries of 10 ms, about 10 s, then the assertion fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            // Idling each round runs what background work posted to the main thread before the
            // condition is tested.
            idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** In ShowPictureActivity: done (no percent given), then the question's OK or cancel. */
    private static void answerLowSimilarity(ShowPictureActivity show, int button) {
        show.doneButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The question's text is matched literally, so a change to that string resource breaks
        // this check.
        assertEquals("相似度过低,是否上传?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(button).performClick();
        assertTrue(show.isFinishing());
    }

    /**
     * A portrait 480x640 picture on white: face 0 none, 1 a dark oval with light eyes and mouth,
     * 2 the oval with a light band across it; with 2 or 3 codes of group A001 in its corners.
     */
    private static Bitmap picture(int face, int codes) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        if (face > 0) {
            paint.setColor(Color.DKGRAY);
            // The oval covers almost the whole picture, so (240, 340), used by assertFace for
            // 480x640, falls on dark grey.
            canvas.drawOval(10, 20, 470, 620, paint);
            paint.setColor(Color.LTGRAY);
            if (face == 1) {
                canvas.drawOval(120, 200, 210, 260, paint);
                canvas.drawOval(270, 200, 360, 260, paint);
                canvas.drawOval(170, 440, 310, 500, paint);
            } else {
                canvas.drawRect(60, 300, 420, 380, paint);
            }
        }
        // Top-left, top-right and bottom-left corners; codes above 3 would run past this array.
        int[][] corners = {{24, 34}, {414, 34}, {24, 564}};
        for (int i = 0; i < codes; i++) {
            // Code i holds "A001|" plus its number 1..3, all in the same group.
            TestFrames.drawQr(canvas, "A001|" + (i + 1), corners[i][0], corners[i][1], 2);
        }
        return bitmap;
    }

    /** The front camera's 640x480 NV21 frame of a portrait picture (the sensor lies turned by 270 degrees). */
    private static byte[] frame(Bitmap portrait) {
        Matrix half = new Matrix();
        half.postRotate(180);
        // Rotated by 180 degrees; the matrix keeps the size at 480x640 before TestFrames.nv21
        // converts it.
        return TestFrames.nv21(Bitmap.createBitmap(portrait, 0, 0, 480, 640, half, false));
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the text on one line so it can sit inside the JSON string that call
        // builds.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String jpeg64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return base64(out.toByteArray());
    }

    /** The picture sent is a JPEG of the given size, dark in the middle (the face), white at the corner. */
    private static void assertFace(String imageb64, int width, int height) {
        byte[] jpeg = Base64.decode(imageb64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // For 480x640 this reads (240, 340), for 640x480 (320, 260); both must be dark, with red
        // below 100.
        assertTrue(Color.red(image.getPixel(width / 2, height / 2 + 20)) < 100);
        // (2, 2) lies outside the oval, so it must stay white, with red above 200.
        assertTrue(Color.red(image.getPixel(2, 2)) > 200);
    }

    private static void back(MainActivity main, Intent intent, Activity screen) {
        // Hands the screen's result code and intent to MainActivity as if the system delivered it.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The last BackMessage JSON given through callJs, as the page reads it. */
    private static JSONObject answer(MainActivity main) throws Exception {
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(js, js != null && js.startsWith(BACK) && js.endsWith("')"));
        // A JavaScript string literal holding JSON.
        return new JSONObject(js.substring(BACK.length(), js.length() - 2).replaceAll("\\\\(.)", "$1"));
    }
}
