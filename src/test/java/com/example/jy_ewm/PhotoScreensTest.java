/*
 * Runs each photo path end to end under Robolectric. The page's scan or takephoto call on
 * MainActivity starts a screen; the test opens it from the started intent and feeds it surface
 * callbacks and NV21 preview frames built by TestFrames. It then taps buttons and the
 * ShowPictureActivity confirmation, and back() hands each finished child's result to its parent.
 * The answer is read from the JavaScript evaluated in MainActivity's WebView, unescaped, and its
 * Base64 JPEG decoded and checked for size, orientation and QR content. setUp gives every test a
 * fresh MainActivity, empty temporary external storage and no cameras.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.camera.DeviceUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The photo jobs behind the bridge: Camera3, group check, the general camera and the take-photo sheet. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
    private static final String BACK = "javascript:BackMessage('";
    /**
     * Passed with every Camera3 frame; the group-check frames pass null instead.
     */
    private static final long TAG = 0x0F0F3C3CA5A55A5AL;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private MainActivity main;

    @Before
    public void setUp() {
        // answeredImage() expects this field to be "" again once an answer has been sent.
        DeviceUtils.captureImage = "";
        // Removes cameras added by earlier tests; the front-camera test relies on having no front
        // camera at first.
        ShadowCamera.clearCameraInfo();
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        Context app = RuntimeEnvironment.getApplication();
        // With GPS on, MainActivity shows no location dialog that would otherwise be the latest
        // dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A camera of that facing at id, offering the 1280x720 preview a portrait 720x1280 surface picks. */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The back sensor reports 90 and the front 270, so their frames need opposite turns to
        // become upright.
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
        // The supported size is landscape 1280x720, which becomes portrait 720x1280 after the
        // 90-degree turn; Camera.open here also creates the instance whose parameters get the
        // size.
        shadowOf(Camera.open(id).getParameters()).addSupportedPreviewSize(1280, 720);
    }

    /** The page's call; returns the screen it started. */
    private IntentForResult scan(String params) {
        // JSONObject.quote makes "params" a JSON string that holds JSON rather than a nested
        // object, e.g. {"prj":"3"} becomes "{\"prj\":\"3\"}".
        main.new JsBridge().callCapture("{\"function\":\"scan\",\"params\":" + JSONObject.quote(params) + "}");
        // The intent is returned together with its request code, so back() can later deliver the
        // child's result under that code.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Checks that the started intent targets the expected screen, so a prj that opens the
        // wrong screen fails here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The surface appears and takes its portrait size, as on the device. */
    private static void surface(Activity screen, SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // The screens implement SurfaceHolder.Callback; the callbacks are called in the platform's
        // order, created before changed, with the portrait 720x1280 size.
        SurfaceHolder.Callback callback = (SurfaceHolder.Callback) screen;
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 720, 1280);
    }

    /** Feeds one preview frame and waits until the screen's decoding of it has been shown. */
    private static void frame(Camera camera, Bitmap portrait, Supplier<AsyncTask<?, ?, ?>> task) throws Exception {
        shadowOf(camera).invokePreviewCallback(TestFrames.nv21(portrait));
        // Polls at most 3000 times with 5 ms sleeps, roughly 15 s, idling the main looper so
        // onPostExecute can run; the Supplier is read anew each time because the screen may create
        // a new task for each frame.
        for (int i = 0; i < 3000 && task.get().getStatus() != AsyncTask.Status.FINISHED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.get().getStatus());
    }

    /** Hands the finished child's result to the parent, as the system does. */
    private static void back(Activity parent, Intent started, Activity child) {
        // The child must already have finished itself before its result is handed on.
        assertTrue(child.isFinishing());
        // receiveResult calls the parent's onActivityResult with the request code recorded for
        // that intent.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs whatever onActivityResult posted, such as the JavaScript answer.
        ShadowLooper.idleMainLooper();
    }

    /** The JSON the page gets, read as the page's JavaScript reads the string literal. */
    private JSONObject answer() throws Exception {
        String js = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertNotNull(js);
        assertTrue(js, js.startsWith(BACK) && js.endsWith("')"));
        StringBuilder text = new StringBuilder();
        String literal = js.substring(BACK.length(), js.length() - 2);
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // A backslash escapes the next character in the JavaScript literal: the backslash is
            // dropped and the character kept, so \' becomes ' and \\ becomes \.
            text.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return new JSONObject(text.toString());
    }

    private Bitmap answeredImage() throws Exception {
        JSONObject json = answer();
        assertEquals("scan", json.getString("func"));
        // imageb64 holds a Base64 JPEG; a missing key throws and fails the test.
        byte[] jpeg = Base64.decode(json.getString("imageb64"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(image);
        assertEquals("", DeviceUtils.captureImage);
        return image;
    }

    /** The texts of all QR codes in the picture, sorted and joined with commas. */
    private static String codes(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // A TreeSet sorts the texts and drops duplicates, so the result does not depend on the
        // order in which codes are found.
        TreeSet<String> texts = new TreeSet<>();
        // TRY_HARDER is set, and decodeMultiple throws when it finds no code, which fails the
        // test.
        for (Result r : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER, true))) {
            texts.add(r.getText());
        }
        return String.join(",", texts);
    }

    private static Bitmap white() {
        // The same 720x1280 portrait size as the surface that surface() reports.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** A white portrait with a black 200 px square at (x, y). */
    private static Bitmap block(int x, int y) {
        Bitmap bitmap = white();
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        new Canvas(bitmap).drawRect(x, y, x + 200, y + 200, black);
        return bitmap;
    }

    /** The picture shows the square of block(100, 100) upright: dark top left, white bottom right. */
    private static void assertUpright(Bitmap image) {
        assertEquals(720, image.getWidth());
        assertEquals(1280, image.getHeight());
        // (200, 200) is the centre of the square at 100..300, while (520, 1080) lies where a
        // square turned by 180 degrees would be: 720-100-200=420 and 1280-100-200=980 give
        // 420..620 by 980..1180.
        assertTrue(Color.red(image.getPixel(200, 200)) < 60);
        assertTrue(Color.red(image.getPixel(520, 1080)) > 200);
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** In ShowPictureActivity: done, the low-similarity question (no percent was given), then OK. */
    private static void keep(ShowPictureActivity show) {
        // ShowPictureActivity was started without a similarity percent, so done asks this question
        // before returning.
        show.doneButton.performClick();
        Dialog dialog = shownDialog();
        assertEquals("相似度过低,是否上传?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.btn_pos).performClick();
        assertFalse(dialog.isShowing());
        // Only OK from ShowPictureActivity lets the calling camera screen finish with the picture.
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
    }

    @Test
    public void camera3ChecksTheTagThenReturnsTheWatermarkedCropKeptInThePreview() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // prj "3" must start Camera3Activity, which open() checks.
        Intent started = scan("{\"prj\":\"3\"}").intent;
        Camera3Activity screen = open(Camera3Activity.class, started);
        surface(screen, screen.surfaceView);
        Supplier<AsyncTask<?, ?, ?>> task = () -> screen.decodeTask;

        frame(screen.camera, TestFrames.scene(1280, 720, "A001|1", 300, 400, 2, TAG), task);
        // The first good frame stores the code's text and asks the user to keep that distance.
        assertEquals("A001|1", screen.qrCode);
        assertEquals("请保持这个距离", screen.tipsView.getText().toString());
        // too near: the code is 63 px where about 45 px are expected
        frame(screen.camera, TestFrames.scene(1280, 720, "A001|1", 290, 390, 3, TAG), task);
        assertEquals("请保持试块四周与绿色方框重合", screen.tipsView.getText().toString());
        // A frame that is too near starts no picture screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // The frame at the kept distance, sent again, now leads to the picture screen.
        frame(screen.camera, TestFrames.scene(1280, 720, "A001|1", 300, 400, 2, TAG), task);
        Intent shown = shadowOf(screen).getNextStartedActivityForResult().intent;
        ShowPictureActivity show = open(ShowPictureActivity.class, shown);
        keep(show);
        back(screen, shown, show);
        // The code's text goes back to the parent in the "qrcode" extra, next to the picture.
        assertEquals("A001|1", shadowOf(screen).getResultIntent().getStringExtra("qrcode"));
        back(main, started, screen);

        Bitmap image = answeredImage();
        // The answer is a 620 px square crop, not the whole 720x1280 frame.
        assertEquals(620, image.getWidth());
        assertEquals(620, image.getHeight());
        assertEquals("A001|1", codes(image));
        boolean green = false;
        // Searches the top-left 300x80 area for a pure green pixel, where the code's text is
        // drawn.
        for (int y = 0; y < 80 && !green; y++) {
            for (int x = 0; x < 300 && !green; x++) {
                int p = image.getPixel(x, y);
                green = Color.green(p) > 180 && Color.red(p) < 100 && Color.blue(p) < 100;
            }
        }
        assertTrue("the code's text is written on the picture", green);
    }

    @Test
    public void groupCheckAsksForAPhotoOnlyForAGroupOfThreeAndReturnsIt() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Intent started = scan("{\"prj\":\"10\"}").intent;
        GroupCheckActivity screen = open(GroupCheckActivity.class, started);
        surface(screen, screen.surfaceView);
        Supplier<AsyncTask<?, ?, ?>> task = () -> screen.decodeTask;

        // A single code is not a group: the tip says no_group and the capture button stays hidden.
        frame(screen.camera, TestFrames.scene(1280, 720, "A001|1", 300, 400, 4, null), task);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_group), screen.tipsView.getText().toString());
        assertEquals(View.INVISIBLE, screen.captureButton.getVisibility());

        Bitmap group = white();
        Canvas canvas = new Canvas(group);
        // Three codes at separate positions form a group of three.
        TestFrames.drawQr(canvas, "A001|1", 80, 300, 4);
        TestFrames.drawQr(canvas, "A001|2", 460, 300, 4);
        TestFrames.drawQr(canvas, "A001|3", 270, 700, 4);
        frame(screen.camera, group, task);
        assertEquals("请拍照", screen.tipsView.getText().toString());
        assertEquals(View.VISIBLE, screen.captureButton.getVisibility());

        screen.captureButton.performClick();
        // no second tap: the camera takes no picture before its preview runs again
        assertFalse(screen.captureButton.isEnabled());
        // GroupCheckActivity finishes with the photo directly, without a ShowPictureActivity step.
        back(main, started, screen);
        Bitmap image = answeredImage();
        assertEquals(720, image.getWidth());
        assertEquals(1280, image.getHeight());
        // All three codes are still readable in the full-size picture that is returned.
        assertEquals("A001|1,A001|2,A001|3", codes(image));
    }

    @Test
    public void generalCameraBackPhotoComesStraightBack() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Intent started = scan("{\"prj\":\"4\"}").intent;
        GeneralCameraActity screen = open(GeneralCameraActity.class, started);
        surface(screen, screen.surfaceView);
        // A frame is fed before the tap, and the answer must show block(100, 100) upright.
        shadowOf(screen.camera).invokePreviewCallback(TestFrames.nv21(block(100, 100)));
        screen.captureButton.performClick();
        // Without ispreview the back photo skips ShowPictureActivity and goes straight back.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        back(main, started, screen);
        assertUpright(answeredImage());
    }

    @Test
    public void generalCameraFrontNeedsAFrontCameraAndPreviewsUntilDone() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // prj "21" asks for the front camera; ispreview true sends the photo through
        // ShowPictureActivity.
        Intent started = scan("{\"prj\":\"21\",\"ispreview\":true}").intent;
        GeneralCameraActity none = open(GeneralCameraActity.class, started);
        // With only a back camera, the screen shows unsupported_model and finishes at once.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unsupported_model), ShadowToast.getTextOfLatestToast());
        back(main, started, none);
        // Nothing reaches the page; MainActivity shows capture_failed instead.
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascript());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.capture_failed), ShadowToast.getTextOfLatestToast());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        started = scan("{\"prj\":\"21\",\"ispreview\":true}").intent;
        GeneralCameraActity screen = open(GeneralCameraActity.class, started);
        surface(screen, screen.surfaceView);
        // The front camera is the one added at id 1.
        assertEquals(1, screen.cameraIndex);
        // the front sensor's frame shows the scene turned by 180 degrees from the back sensor's
        shadowOf(screen.camera).invokePreviewCallback(TestFrames.nv21(block(420, 980)));

        screen.captureButton.performClick();
        assertFalse(screen.captureButton.isEnabled());
        Intent shown = shadowOf(screen).getNextStartedActivityForResult().intent;
        // the picture screen covers the camera's surface until it returns
        screen.surfaceDestroyed(screen.surfaceView.getHolder());
        ShowPictureActivity show = open(ShowPictureActivity.class, shown);
        // ShowPictureActivity receives the photo as a file already saved to storage.
        File file = new File(show.filePath);
        assertTrue(file.exists());
        // Closing deletes the saved file and returns without OK, so the camera screen stays open.
        show.closeButton.performClick();
        assertFalse(file.exists());
        back(screen, shown, show);
        // The surface is created again, as after the covering screen returns; capture is enabled
        // again once a new frame arrives.
        surface(screen, screen.surfaceView);
        shadowOf(screen.camera).invokePreviewCallback(TestFrames.nv21(block(420, 980)));
        assertFalse(screen.isFinishing());
        assertTrue(screen.captureButton.isEnabled());

        screen.captureButton.performClick();
        shown = shadowOf(screen).getNextStartedActivityForResult().intent;
        show = open(ShowPictureActivity.class, shown);
        keep(show);
        back(screen, shown, show);
        // After the kept photo the camera screen finishes, and its result goes on to MainActivity.
        back(main, started, screen);
        assertUpright(answeredImage());
    }

    /** The gallery: answers a query for any image with the DATA column holding the picked file. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance that Robolectric creates reads the path the test sets;
         * it must be set before the query runs.
         */
        static String picked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection and selection: every query gets one row with the picked
            // path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picked});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The page asks for the take-photo sheet and the user taps the item with that text. */
    private IntentForResult sheet(String item) {
        // takephoto carries no params; it only opens the two-item sheet.
        main.new JsBridge().callCapture("{\"function\":\"takephoto\"}");
        Dialog dialog = shownDialog();
        ViewGroup items = dialog.findViewById(R.id.sheetItems);
        assertEquals(2, items.getChildCount());
        for (int i = 0; i < items.getChildCount(); i++) {
            // Taps the item whose text matches; an unknown text taps nothing, and the assertions
            // below then fail.
            if (item.equals(((TextView) items.getChildAt(i)).getText().toString())) items.getChildAt(i).performClick();
        }
        assertFalse(dialog.isShowing());
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    @Test
    public void takephotoOffersTheCameraAndTheGalleryWhosePickIsReturned() throws Exception {
        IntentForResult camera = sheet("拍照");
        assertEquals(GeneralCameraActity.class.getName(), camera.intent.getComponent().getClassName());
        // ispreview defaults to true here, so false shows the extra was really sent as false.
        assertEquals(0, camera.intent.getIntExtra("index", -1));
        assertFalse(camera.intent.getBooleanExtra("ispreview", true));

        IntentForResult pick = sheet("从相册选择");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A cancelled pick sends nothing to the page.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(main.webView).getLastEvaluatedJavascript());

        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        // Red left half (x 0..31) and white right half, so the left-right order can be checked
        // after the round trip.
        new Canvas(photo).drawRect(0, 0, 32, 48, red);
        File file = storage.newFile("picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.picked = file.getPath();
        // Registers the provider under the test.gallery authority used by the picked URI below.
        Robolectric.buildContentProvider(Gallery.class).create("test.gallery");
        pick = sheet("从相册选择");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://test.gallery/images/7")));
        Bitmap image = answeredImage();
        // The picked picture comes back at its own 64x48 size, not scaled to the portrait frame
        // size.
        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        // (8, 24) lies in the red half and (56, 24) in the white half, so the picture is neither
        // mirrored nor recoloured.
        assertTrue(Color.red(image.getPixel(8, 24)) > 200 && Color.green(image.getPixel(8, 24)) < 60);
        assertTrue(Color.green(image.getPixel(56, 24)) > 200);
    }
}
