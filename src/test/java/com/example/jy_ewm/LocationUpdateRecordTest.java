/*
 * Robolectric tests for the bridge functions startlocation and stoplocation, checkupdate, and
 * record. Location fixes come from the shadow LocationManager, and the saved place lives in the
 * "config" preferences. Updates come from a LoopbackServer serving update.xml and a package from a
 * temporary folder. The app's check and download threads are joined, then what they posted is run
 * on the main looper. Recording goes through RecordActivity and SuccessActivity, with each result
 * handed back by receiveResult; tearDown stops the server so tests don't share it.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import portal.LoopbackServer;

/**
 * Each test builds its own MainActivity and calls the bridge directly, with no page loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateRecordTest {
    private static final String BACK = "javascript:BackMessage('";

    /**
     * Its root is the server's document root; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // recordResult is static, so a path kept by one test would otherwise be seen by the next.
        DeviceUtils.recordResult = null;
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Stopped after every test, pass or fail, so the next serveUpdate can start the server
        // again.
        LoopbackServer.stop();
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void call(MainActivity activity, String function) {
        // Sends the request without a params key; these functions take none.
        activity.new JsBridge().callCapture("{\"function\":\"" + function + "\"}");
    }

    /** The JSON of the last BackMessage(...) the page was given. */
    private static JSONObject answer(MainActivity activity) throws Exception {
        // Location answers arrive through loadUrl, so the last loaded URL is read, not the
        // evaluated JavaScript.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BACK) && url.endsWith("')"));
        return new JSONObject(url.substring(BACK.length(), url.length() - 2));
    }

    private static void assertFix(JSONObject json, double latitude, double longitude, double accuracy)
            throws Exception {
        assertEquals("startlocation", json.getString("func"));
        assertEquals("OK", json.getString("result"));
        // Tolerances only absorb double round trips; values must match the fix or saved place
        // exactly.
        assertEquals(latitude, json.getDouble("latitude"), 1e-9);
        assertEquals(longitude, json.getDouble("longitude"), 1e-9);
        assertEquals(accuracy, json.getDouble("accuracy"), 1e-6);
    }

    private static void assertSaved(SharedPreferences sp, String latitude, String longitude, float radius) {
        assertEquals(latitude, sp.getString("Latitude", null));
        assertEquals(longitude, sp.getString("Longitude", null));
        // The default -1 makes a missing Radius fail instead of matching.
        assertEquals(radius, sp.getFloat("Radius", -1), 0);
    }

    private void gps(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void startlocationAnswersEachFixAndStoplocationSavesTheLastAndStops() throws Exception {
        SharedPreferences sp = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are stored before MainActivity reads them.
        sp.edit().putString("Latitude", "30.5").putString("Longitude", "114.25").putFloat("Radius", 12.5f).commit();
        MainActivity activity = main();

        // stoplocation before any fix leaves the saved place alone.
        call(activity, "stoplocation");
        assertSaved(sp, "30.5", "114.25", 12.5f);

        // No fix yet: the answer falls back to the saved place.
        call(activity, "startlocation");
        // The answer is posted, so the looper must run before the URL appears.
        idleMainLooper();
        assertFix(answer(activity), 30.5, 114.25, 12.5);

        // The first real fix is answered and saved; later ones are answered only.
        gps(31.25, 121.5, 8f);
        // Advancing the main looper's clock by 3 s lets the delayed answer for this fix run.
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertFix(answer(activity), 31.25, 121.5, 8);
        assertSaved(sp, "31.25", "121.5", 8f);
        gps(31.75, 121.0, 5f);
        shadowMainLooper().idleFor(Duration.ofSeconds(3));
        assertFix(answer(activity), 31.75, 121.0, 5);
        // Saved values still hold the first fix (31.25, 121.5, 8), although 31.75, 121.0, 5 was
        // answered.
        assertSaved(sp, "31.25", "121.5", 8f);

        // stoplocation saves the last fix, and no answer follows.
        call(activity, "stoplocation");
        assertSaved(sp, "31.75", "121.0", 5f);
        String last = shadowOf(activity.webView).getLastLoadedUrl();
        gps(40.0, 116.0, 3f);
        // Ten seconds of looper time with no new URL shows the updates really stopped, and
        // locationClient is cleared.
        shadowMainLooper().idleFor(Duration.ofSeconds(10));
        assertEquals(last, shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(activity.locationClient);
    }

    private byte[] serveUpdate(int version) throws Exception {
        byte[] apk = new byte[3000];
        // A fixed byte pattern (i times 31, cut to a byte), compared byte by byte with the
        // downloaded file.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        Files.write(new File(www.getRoot(), "jy_ewm.apk").toPath(), apk);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<update>\n<version>" + version
                + "</version>\n<name>jy_ewm.apk</name>\n<url>http://app.portal.example/jy_ewm.apk</url>\n</update>\n";
        Files.write(new File(www.getRoot(), "update.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Started after both files are written, so the first request already finds them.
        LoopbackServer.start(www.getRoot().toPath());
        return apk;
    }

    /** Waits (bounded) for the app's threads of this type, then runs what they posted to the main thread. */
    private static void join(Class<? extends Thread> type) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                // Each matching thread gets up to 10 s; one still alive fails the test.
                thread.join(10_000);
                assertFalse(type.getSimpleName() + " still running", thread.isAlive());
            }
        }
        // Runs what the threads posted, such as showing the update dialog or starting the install.
        idleMainLooper();
    }

    @Test
    public void checkupdateNewerVersionDownloadsAndInstallsThePackage() throws Exception {
        // External storage is reported mounted before the activity is built and the download
        // starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] apk = serveUpdate(2);
        MainActivity activity = main();

        call(activity, "checkupdate");
        join(MainActivity.UpdateCheckTask.class);
        Dialog update = ShadowDialog.getLatestDialog();
        assertNotNull("no update dialog", update);
        assertTrue(update.isShowing());
        assertEquals(activity.getString(R.string.update_tips), ((TextView) update.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.new_version), ((TextView) update.findViewById(R.id.message)).getText().toString());
        TextView button = update.findViewById(R.id.btn_pos);
        // The button text is matched literally, so a change to that string breaks this check.
        assertEquals("更新", button.getText().toString());

        button.performClick();
        assertFalse(update.isShowing());
        Dialog download = activity.downloadDialog.dialog;
        assertSame(download, ShadowDialog.getLatestDialog());
        assertTrue(download.isShowing());
        // The progress bar must be the second child of the dialog's content layout.
        assertSame(activity.progressBar, activity.downloadDialog.contentLayout.getChildAt(1));

        join(MainActivity.DownloadTask.class);
        assertFalse(download.isShowing());
        // Progress above 0 shows the download reported progress before the dialog closed.
        assertTrue(activity.progressBar.getProgress() > 0);
        File file = new File(activity.downloadDir, "jy_ewm.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertNotNull("install not started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.example.jy_ewm.myprovider", install.getData().getAuthority());
        // The install goes through the app's FileProvider authority with read permission granted,
        // not through a file: URI.
        assertTrue(install.getData().getPath().endsWith("/QRAPP_EWM/download/jy_ewm.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void checkupdateShowsNothingForTheSameVersionOrWithoutServer() throws Exception {
        MainActivity activity = main();
        serveUpdate(1);
        call(activity, "checkupdate");
        join(MainActivity.UpdateCheckTask.class);
        // Version "1" was parsed into updateInfo, and no dialog was shown for it.
        assertEquals("1", activity.updateInfo.get("version"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // An unreachable server shows nothing, even after an earlier check found a newer version.
        serveUpdate(2);
        call(activity, "checkupdate");
        join(MainActivity.UpdateCheckTask.class);
        // One dialog, from the newer version 2 served just before.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        LoopbackServer.stop();
        call(activity, "checkupdate");
        join(MainActivity.UpdateCheckTask.class);
        // Still one: with the server stopped, the check fails and shows no dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static int icon(ImageView view) {
        // The drawable's source resource id, compared with ic_play_video and ic_pause_video.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordKeepsOrDiscardsTheVideoAndAnswersThePage() throws Exception {
        MainActivity main = main();
        call(main, "record");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecordActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 4 is the one MainActivity starts recording with.
        assertEquals(4, started.requestCode);

        // Recording: the surface opens the camera, the record button records into a file.
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, started.intent).setup().get();
        SurfaceHolder holder = record.recorderView.surfaceHolder;
        // Robolectric creates no real surface, so each registered callback is told it was created,
        // which opens the camera.
        for (SurfaceHolder.Callback callback : shadowOf(record.recorderView.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertNotNull("camera not opened", record.recorderView.camera);
        record.recordButton.performClick();
        MediaRecorder recorder = record.recorderView.mediarecorder;
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        assertSame(record.recorderView.camera, shadowRecorder.getCamera());
        String path = record.recorderView.videoFile.getAbsolutePath();
        assertEquals(path, shadowRecorder.getOutputPath());
        assertEquals(record.getString(R.string.stop), record.recordButton.getText().toString());
        // The shadow recorder writes no file, so four bytes are written to make the path exist for
        // the later checks.
        Files.write(new File(path).toPath(), new byte[] {0, 0, 0, 24}); // what the encoder would have written

        record.recordButton.performClick();
        // The second click stops recording: the recorder is released and the camera closed.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        assertNull(record.recorderView.camera);
        ShadowActivity.IntentForResult toSuccess = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(SuccessActivity.class.getName(), toSuccess.intent.getComponent().getClassName());
        assertEquals(path, toSuccess.intent.getStringExtra("text"));

        // Playing: the icon swaps and the control bar hides; completion brings both back.
        SuccessActivity success = Robolectric.buildActivity(SuccessActivity.class, toSuccess.intent).setup().get();
        ShadowVideoView video = shadowOf(success.videoView);
        assertEquals(path, video.getVideoPath());
        assertEquals(R.drawable.ic_play_video, icon(success.playButton));
        success.playButton.performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(R.drawable.ic_pause_video, icon(success.playButton));
        assertEquals(View.GONE, success.controlsLayout.getVisibility());
        success.playButton.performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(R.drawable.ic_play_video, icon(success.playButton));
        assertEquals(View.VISIBLE, success.controlsLayout.getVisibility());
        success.playButton.performClick();
        // A third click plays again; calling the completion listener directly plays the end of the
        // video.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(R.drawable.ic_play_video, icon(success.playButton));
        assertEquals(View.VISIBLE, success.controlsLayout.getVisibility());

        // Done keeps the path; the result goes back through RecordActivity to the page.
        success.doneButton.performClick();
        assertTrue(success.isFinishing());
        assertEquals(path, DeviceUtils.recordResult);
        assertTrue(new File(path).exists());
        // SuccessActivity sets no result intent, so null is passed along with its result code.
        shadowOf(record).receiveResult(toSuccess.intent, shadowOf(success).getResultCode(), null);
        assertTrue(record.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(record).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The record_failed toast must not appear after a kept recording.
        assertNotEquals(main.getString(R.string.record_failed), ShadowToast.getTextOfLatestToast());
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        // No unescaping here, unlike FaceTest's answer(); the path is parsed as it stands.
        JSONObject kept = new JSONObject(js.substring(BACK.length(), js.length() - 2));
        assertEquals("record", kept.getString("func"));
        assertEquals(path, kept.getString("result"));

        // A later back-out with nothing kept is a failure, and the page gets nothing new.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.record_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(js, shadowOf(main.webView).getLastEvaluatedJavascript());

        // Close deletes the file, and the page's screen says the recording failed.
        SuccessActivity again = Robolectric.buildActivity(SuccessActivity.class, toSuccess.intent).setup().get();
        again.closeButton.performClick();
        assertTrue(again.isFinishing());
        assertFalse(new File(path).exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.record_failed), ShadowToast.getTextOfLatestToast());
    }

    /** A recorder whose start fails, as on a device whose camera is busy. */
    @Implements(MediaRecorder.class)
    public static class BusyCameraRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyCameraRecorder.class)
    public void recordThatCannotStartSaysSoAndDoesNotRecord() {
        // Built without an intent; the failure comes from start alone.
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class).setup().get();

        record.recordButton.performClick();
        assertEquals(record.getString(R.string.record_failed), ShadowToast.getTextOfLatestToast());
        // After the failed start, the screen is not recording, the button still reads record, and
        // the recorder field is cleared.
        assertFalse(record.isRecording);
        assertEquals(record.getString(R.string.record), record.recordButton.getText().toString());
        assertNull(record.recorderView.mediarecorder);
    }
}
