/*
 * Robolectric tests of the prj 30 scan flow. MainActivity's JsBridge receives the page's call,
 * RegisterTask runs the licence check over LoopbackServer, and message 6 on main's handler opens
 * CheckActivity with the reference type and the scan parameters. CheckActivity is then driven by
 * made-up preview frames and sensor events. Its result goes back to MainActivity, and the tests
 * read it as JSON from the BackMessage script. The helpers wait for background threads and
 * AsyncTasks, so every assertion sees the state after a frame's check has posted.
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import app.camera.DeviceUtils;

import com.jycv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import portal.LoopbackServer;

/** scan prj 30: the licence check, then CheckActivity scoring the tag against the page's reference. */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
    /**
     * Prefix of the script that answers the page; back() strips it and the closing "')" to reach
     * the JSON.
     */
    private static final String BACK = "javascript:BackMessage('";
    /**
     * The 64-cell pattern drawn into every scene; a frame built from the same TAG as the reference
     * is expected to score 100.
     */
    private static final long TAG = 0x0F0F33CC55AA6699L;
    /** Cells of TAG to invert: 16 of 64 score 75, 24 score 63. */
    private static final long FLIP16 = 0xFFFFL, FLIP24 = 0xFFFFFFL;

    /**
     * A fresh empty folder for each test, served by LoopbackServer, so only the files a test
     * writes there can be fetched.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private ActivityController<CheckActivity> controller;

    @Before
    public void setUp() {
        // DeviceUtils holds static state shared across tests; clearing it keeps one test's licence
        // or stored images out of the next.
        DeviceUtils.captureImage = null;
        DeviceUtils.checkImage = null;
        DeviceUtils.faceFeature = null;
        DeviceUtils.packageName = null;
        // Kept so that level() can push accelerometer and magnetic events to the listeners
        // registered on it.
        sensors = TestFrames.backCameraDevice(app);
    }

    @After
    public void tearDown() {
        // Every test ends with the server stopped, so one test's server cannot answer the next
        // test's licence check.
        LoopbackServer.stop();
    }

    @Test
    public void prj30NoticesARefusedOrUnreachableLicenceAndAMissingReference() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server serves an empty folder: the licence request reaches it but is refused, which
        // is expected to show authon_failer and store no package name.
        LoopbackServer.start(www.getRoot().toPath());
        register(main, "{\"prj\":30,\"qrcode\":\"A001|1\"}");
        assertNotice(main, R.string.authon_failer);
        assertNull(DeviceUtils.packageName);

        // With the server gone the request cannot complete, which is expected to show authon_error
        // instead.
        LoopbackServer.stop();
        register(main, "{\"prj\":30,\"qrcode\":\"A001|1\"}");
        assertNotice(main, R.string.authon_error);

        // Had the licence been granted: no reference was given.
        grant(main);
        assertNotice(main, R.string.no_simple);
        // Without a reference no screen is started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void base64ReferencePassesAtEightyWithTheWatermarkedFrame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String reference = base64(jpeg(scene(TAG)));
        // delayshow, weight, length, angle and inclination are expected to arrive as the intent's
        // delay and as the decoder's tolerance, minScale, maxScale and level, which are checked
        // below.
        Intent intent = granted(main, "{\"prj\":30,\"imagebase64\":\"" + reference + "\",\"qrcode\":\"A001|1\","
                + "\"delayshow\":3,\"weight\":0.25,\"length\":1.2,\"angle\":4,\"inclination\":10}");
        assertEquals(CheckActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("base64", intent.getStringExtra("imagetype"));
        // The base64 reference travels through the static DeviceUtils.checkImage, not through the
        // intent.
        assertEquals(reference, DeviceUtils.checkImage);
        assertEquals(3, intent.getIntExtra("delay", 0));

        CheckActivity check = check(intent);
        jycv decoder = ((MyApplication) app).decoder;
        assertEquals(0.25, decoder.tolerance, 0);
        assertEquals(1.2, decoder.minScale, 0);
        assertEquals(4, decoder.maxScale, 0);
        assertEquals(10, decoder.level);
        // The frame carries the same TAG as the reference, so a single frame is enough to pass and
        // close the screen.
        feed(check, frame(TAG));
        assertTrue(check.isFinishing());

        JSONObject answer = back(main, intent, check);
        assertAnswer(answer, main.getString(R.string.pass), "100");
        // Once the answer is sent, both stored images are expected to be reset to empty strings.
        assertEquals("", DeviceUtils.captureImage);
        assertEquals("", DeviceUtils.checkImage);
    }

    @Test
    public void urlReferenceIsFetchedFromThePortalAndScoringWaitsForIt() throws Exception {
        // ref.png is a PNG of the same scene, fetched over the loopback server as the URL
        // reference.
        try (FileOutputStream out = new FileOutputStream(new File(www.getRoot(), "ref.png"))) {
            scene(TAG).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LoopbackServer.start(www.getRoot().toPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A reference that cannot be fetched: every frame reports the failed download.
        Intent missing = granted(main, "{\"prj\":30,\"imageurl\":\"http://app.portal.example/none.png\",\"qrcode\":\"A001|1\"}");
        assertEquals("url", missing.getStringExtra("imagetype"));
        CheckActivity waiting = check(missing);
        // The fetch thread is joined first, so the download has already failed when the frame
        // arrives.
        join(CheckActivity.ImageFetchThread.class);
        feed(waiting, frame(TAG));
        assertTip(waiting, main.getString(R.string.download_simple));
        // While the reference is missing, capture stays hidden and the screen stays open.
        assertEquals(View.INVISIBLE, waiting.captureButton.getVisibility());
        assertFalse(waiting.isFinishing());

        Intent intent = granted(main, "{\"prj\":30,\"imageurl\":\"http://app.portal.example/ref.png\",\"qrcode\":\"A001|1\"}");
        assertEquals("http://app.portal.example/ref.png", intent.getStringExtra("imageurl"));
        CheckActivity check = check(intent);
        // This time the fetch succeeds before the frame, so the first matching frame passes with
        // 100.
        join(CheckActivity.ImageFetchThread.class);
        feed(check, frame(TAG));
        assertTrue(check.isFinishing());
        assertAnswer(back(main, intent, check), main.getString(R.string.pass), "100");
    }

    @Test
    public void featureScoresOfSeventyToSeventyNinePassOnTheSeventhInARow() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fingerprint an earlier scan of TAG gave: a bit per cell, first cell first, set where light.
        String fingerprint = String.format("%016x", Long.reverse(~TAG));
        Intent intent = granted(main, "{\"prj\":30,\"imagefeature\":\""
                + base64(fingerprint.getBytes(StandardCharsets.US_ASCII)) + "\",\"qrcode\":\"A001|1\"}");
        assertEquals("feature", intent.getStringExtra("imagetype"));
        // The page sends base64 of the hex text, and CheckActivity is expected to receive the
        // decoded hex in "imageurl".
        assertEquals(fingerprint, intent.getStringExtra("imageurl"));
        CheckActivity check = check(intent);
        // Per FLIP16, these frames score 75, inside the 70 to 79 band that needs seven passes in a
        // row.
        byte[] near = frame(TAG ^ FLIP16);

        // Three such frames only show the checking tip, and capture stays hidden.
        for (int i = 0; i < 3; i++) {
            feed(check, near);
            assertTip(check, main.getString(R.string.checking));
            assertEquals(View.INVISIBLE, check.captureButton.getVisibility());
        }
        // A lower score breaks the run.
        feed(check, frame(TAG ^ FLIP24));
        // A score of 63 shows dubious_block and offers capture.
        assertTip(check, main.getString(R.string.dubious_block));
        assertEquals(View.VISIBLE, check.captureButton.getVisibility());
        // The run restarts from zero: six more near frames keep the screen open, and the seventh
        // passes with percent 75.
        for (int i = 0; i < 6; i++) {
            feed(check, near);
            assertFalse(check.isFinishing());
        }
        feed(check, near);
        assertTrue(check.isFinishing());
        assertAnswer(back(main, intent, check), main.getString(R.string.pass), "75");
    }

    @Test
    public void tiltedDeviceIsToldToKeepLevelAndCaptureBelowSeventyReturnsThatFrame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = granted(main, "{\"prj\":30,\"imagebase64\":\"" + base64(jpeg(scene(TAG))) + "\",\"qrcode\":\"A001|1\"}");
        CheckActivity check = check(intent);
        // While tilted, the frame is not scored: the tip asks the user to keep the device level
        // and capture stays hidden.
        level(false);
        feed(check, frame(TAG));
        assertTip(check, main.getString(R.string.keep_level));
        assertEquals(View.INVISIBLE, check.captureButton.getVisibility());

        level(true);
        byte[] low = frame(TAG ^ FLIP24);
        // Level again, a frame scoring 63 shows dubious_block and makes capture visible.
        feed(check, low);
        assertTip(check, main.getString(R.string.dubious_block));
        assertEquals(View.VISIBLE, check.captureButton.getVisibility());
        // Back from a pause no frame is kept: capture asks for a new one, and scanning goes on.
        controller.pause().resume();
        check.captureButton.performClick();
        assertEquals(main.getString(R.string.invalid_frame), ShadowToast.getTextOfLatestToast());
        // The refused capture leaves the button enabled.
        assertTrue(check.captureButton.isEnabled());
        // A new scored frame is kept, so the second tap finishes with that frame's 63.
        feed(check, low);
        check.captureButton.performClick();
        assertTrue(check.isFinishing());
        assertAnswer(back(main, intent, check), main.getString(R.string.dubious_block), "63");
    }

    @Test
    public void negativeScoresOfferCaptureAfterDelayAndTheAlertMustBeConfirmed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = granted(main, "{\"prj\":30,\"imagebase64\":\"" + base64(jpeg(scene(TAG)))
                + "\",\"qrcode\":\"A001|1\",\"delayshow\":2}");
        CheckActivity check = check(intent);
        // An all-white 480x640 frame holds no code, which is expected to give qrcode_error with
        // percent -7.
        Bitmap white = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        byte[] blank = TestFrames.nv21(white);
        // With delayshow 2, capture stays hidden for the first two such frames and appears with
        // the third.
        for (int i = 0; i < 2; i++) {
            feed(check, blank);
            assertTip(check, main.getString(R.string.qrcode_error));
            assertEquals(View.INVISIBLE, check.captureButton.getVisibility());
        }
        feed(check, blank);
        assertEquals(View.VISIBLE, check.captureButton.getVisibility());

        // Cancelled: scanning goes on.
        Intent asked = capture(check, -7);
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, asked).setup().get();
        alert.cancelButton.performClick();
        // The alert's cancelled result goes back to CheckActivity, which keeps scanning.
        reply(check, asked, alert);
        assertFalse(check.isFinishing());
        feed(check, blank);
        assertTip(check, main.getString(R.string.qrcode_error));

        asked = capture(check, -7);
        alert = Robolectric.buildActivity(AlertActivity.class, asked).setup().get();
        // OK is enabled only while the check box is ticked; ticking and unticking checks both
        // directions, and the third click leaves it ticked.
        assertFalse(alert.okButton.isEnabled());
        alert.checkBox.performClick();
        assertTrue(alert.okButton.isEnabled());
        alert.checkBox.performClick();
        assertFalse(alert.okButton.isEnabled());
        alert.checkBox.performClick();
        alert.okButton.performClick();
        // Confirming makes CheckActivity finish and answer with the qrcode_error text and -7.
        reply(check, asked, alert);
        assertTrue(check.isFinishing());
        assertAnswer(back(main, intent, check), main.getString(R.string.qrcode_error), "-7");
    }

    @Test
    public void closingWhileAFrameWaitsForItsCheckDoesNotWaitForIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckActivity check = check(granted(main, "{\"prj\":30,\"imagebase64\":\"" + base64(jpeg(scene(TAG))) + "\",\"qrcode\":\"A001|1\"}"));
        // The latch is counted down in finally, so whatever it holds is released whatever the
        // outcome.
        CountDownLatch held = TestFrames.holdTasks();
        // Were onDestroy to wait for the cancelled check, this would end the wait after 5 s.
        Thread rescue = TestFrames.rescue(() -> check.idle = true);
        try {
            // The frame goes in directly rather than through feed(), which would wait for a check
            // that is held back.
            shadowOf(check.camera).invokePreviewCallback(frame(TAG));
            rescue.start();
            controller.pause().stop().destroy();
            // Had destroy blocked until rescue set idle, the rescue thread would have ended by
            // now; being still alive means destroy returned on its own.
            assertTrue("onDestroy waited for a check that never runs", rescue.isAlive());
        } finally {
            rescue.interrupt();
            held.countDown();
        }
    }

    /** Taps capture, which opens AlertActivity with the frame's percent; returns its intent. */
    private static Intent capture(CheckActivity check, int percent) {
        check.captureButton.performClick();
        // getNextStartedActivityForResult removes the recorded start, so each capture call sees
        // its own.
        Intent intent = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(percent, intent.getIntExtra("percent", 0));
        return intent;
    }

    /** The portrait 480x640 scene of the 640x480 preview: code at (210, 188) with 3 px modules, its tag inside the crop. */
    private static Bitmap scene(Long tag) throws Exception {
        return TestFrames.scene(640, 480, "A001|1", 210, 188, 3, tag);
    }

    private static byte[] frame(long tag) throws Exception {
        return TestFrames.nv21(scene(tag));
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 makes the reference lossy, yet the matching frame is still expected to score
        // 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the base64 on one line so it can sit inside the JSON string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The page's prj 30 call; waits for the licence check to answer. */
    private static void register(MainActivity main, String params) throws Exception {
        // Wrapped the way the page sends it; RegisterTask then runs on its own thread, which join
        // waits for.
        main.new JsBridge().callCapture("{\"function\":\"scan\",\"params\":" + params + "}");
        join(MainActivity.RegisterTask.class);
    }

    /** The prj 30 call, then message 6 as a granted licence sends it; returns the screen started. */
    private static Intent granted(MainActivity main, String params) throws Exception {
        register(main, params);
        grant(main);
        // Reads the start recorded after message 6; a NullPointerException here means no screen
        // was opened.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** What RegisterTask does on a licence granted: keeps the secret, then sends message 6. */
    private static void grant(MainActivity main) {
        DeviceUtils.packageName = "secret";
        main.handler.sendEmptyMessage(6);
        // Runs the queued message, so the screen has been started before this returns.
        idleMainLooper();
    }

    private static void join(Class<? extends Thread> type) throws InterruptedException {
        // Waits up to 10 s for each live thread of the type, then runs any main-looper work those
        // threads posted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                thread.join(10_000);
                assertFalse(type.getSimpleName() + " still running", thread.isAlive());
            }
        }
        idleMainLooper();
    }

    /** Builds CheckActivity on a portrait 480x640 surface (640x480 preview), held level. */
    private CheckActivity check(Intent intent) {
        controller = Robolectric.buildActivity(CheckActivity.class, intent).setup();
        CheckActivity check = controller.get();
        SurfaceHolder holder = check.surfaceView.getHolder();
        // Robolectric's fake holder creates no surface on its own, so every surfaceCreated
        // callback is called by hand before a 480x640 portrait size is emitted.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ((ShadowSurfaceView.FakeSurfaceHolder) holder).emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // Level by default, so frames are scored unless a test tilts the device.
        level(true);
        return check;
    }

    /** Flat (gravity on z) or tilted about 30 degrees. */
    private void level(boolean flat) {
        // Both sensors are sent each time. Flat puts all 9.8 on z; tilted gives y 5 and z 8.5, and
        // atan(5 / 8.5) is about 30.5 degrees.
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40);
        send(Sensor.TYPE_ACCELEROMETER, 0, flat ? 0 : 5, flat ? 9.8f : 8.5f);
    }

    private void send(int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
    }

    /** One preview frame; waits until its check has posted its result. */
    private static void feed(CheckActivity check, byte[] nv21) throws Exception {
        // A frame counts as checked once verifyTask is a different task from before and is
        // FINISHED. The loop allows up to 1000 rounds of 10 ms, about 10 s, idling the main looper
        // each round so the result can post.
        AsyncTask<?, ?, ?> before = check.verifyTask;
        shadowOf(check.camera).invokePreviewCallback(nv21);
        for (int i = 0; i < 1000; i++) {
            idleMainLooper();
            AsyncTask<?, ?, ?> task = check.verifyTask;
            if (task != before && task.getStatus() == AsyncTask.Status.FINISHED) return;
            Thread.sleep(10);
        }
        fail("the frame was not checked");
    }

    private static void assertTip(CheckActivity check, String text) {
        assertEquals(text, check.tipsView.getText().toString());
    }

    private static void assertNotice(MainActivity main, int message) {
        // The latest dialog must be showing, and its R.id.message text must be the expected
        // string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(message), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    /** Hands the screen's result to MainActivity; returns the BackMessage JSON as the page reads it. */
    private static JSONObject back(MainActivity main, Intent intent, Activity screen) throws Exception {
        reply(main, intent, screen);
        // The last script handed to the WebView, which must be a single BackMessage call.
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(js, js != null && js.startsWith(BACK) && js.endsWith("')"));
        // A JavaScript string literal holding JSON.
        return new JSONObject(js.substring(BACK.length(), js.length() - 2).replaceAll("\\\\(.)", "$1"));
    }

    private static void reply(Activity caller, Intent intent, Activity screen) {
        // Replays the screen's recorded result code and intent to the caller, as if the screen had
        // returned.
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The answer for A001|1, with the 380x380 crop watermarked in green. */
    private static void assertAnswer(JSONObject answer, String value, String percent) throws Exception {
        assertEquals("scan", answer.getString("func"));
        assertEquals("A001|1", answer.getString("qrcode"));
        assertEquals(value, answer.getString("value"));
        assertEquals(percent, answer.getString("percent"));
        byte[] jpeg = Base64.decode(answer.getString("imageb64"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The returned image is the 380x380 crop, not the full frame.
        assertEquals(380, image.getWidth());
        assertEquals(380, image.getHeight());
        // Counts clearly green pixels (green above 150, red and blue below 100); more than 20 of
        // them count as the watermark.
        int green = 0;
        for (int y = 0; y < 380; y++) {
            for (int x = 0; x < 380; x++) {
                int p = image.getPixel(x, y);
                if (Color.green(p) > 150 && Color.red(p) < 100 && Color.blue(p) < 100) green++;
            }
        }
        assertTrue("no watermark", green > 20);
    }
}
