/*
 * Drives MainActivity under Robolectric through its start-up, its JavaScript bridge and its system
 * callbacks. Each test checks what the page, dialogs, toasts and started intents receive. setUp
 * resets the static DeviceUtils fields, because static state can outlive a single test, and turns
 * GPS on, so a test that changes either must undo it. Page requests go through call(), which
 * passes a JSON string with "function" and "params" to a JsBridge built on the activity. Most
 * answers come back as a javascript: URL loaded into the WebView, which backMessage() parses.
 */
package com.example.jy_ewm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.DeviceUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainBridgeTest {
    /**
     * Row order matters: the route test expects the i-th sheet row to launch the i-th entry of its
     * schemes array, even though the packages are installed in a different order.
     */
    private static final String[] MAP_APPS = {"com.baidu.BaiduMap", "com.autonavi.minimap", "com.tencent.map"};
    /**
     * The route test accepts any coordinate within 0.01 of latitude 30.25 and longitude 120.16, so
     * a map app may receive a slightly shifted point.
     */
    private static final String NAVIGATE = "{\"function\":\"navigate\",\"params\":{\"destination\":\"西湖\","
            + "\"latitude\":30.25,\"longitude\":120.16,\"type\":\"0\"}}";

    private Application app;

    @Before
    public void setUp() {
        // Shadows of system services and the shared preferences are all reached through this
        // application.
        app = RuntimeEnvironment.getApplication();
        DeviceUtils.faceFeature = null;
        DeviceUtils.captureImage = null;
        // With GPS on, start() shows no location dialog, so a later getLatestDialog() sees only
        // dialogs that the test itself caused.
        gps(true);
    }

    private void gps(boolean on) {
        // Only the GPS provider is switched; both the activity's start-up check and the
        // providers-changed receiver read this shadow state.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, so the WebView has loaded
        // and the bridge is registered before any assertion.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void call(MainActivity activity, String json) {
        // JsBridge is an inner class, so it needs the activity as its outer instance; the call
        // runs here on the test thread.
        activity.new JsBridge().callCapture(json);
    }

    // The JSON the page's BackMessage(...) is given through webView.loadUrl
    private static JSONObject backMessage(MainActivity activity) throws Exception {
        // Only the last loaded URL is visible, so each answer must be read before the next bridge
        // call replaces it.
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        String prefix = "javascript:BackMessage('";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("')"));
        // The payload lies between the prefix and the two closing characters, e.g.
        // javascript:BackMessage('{"func":"getconfig","result":"v1"}') yields
        // {"func":"getconfig","result":"v1"}.
        return new JSONObject(url.substring(prefix.length(), url.length() - 2));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsPortalWithBridgeAndKeepsCaches() {
        SharedPreferences qrcode = app.getSharedPreferences("qrcode", Context.MODE_PRIVATE);
        // Writes exactly 50 entries, code0 to code49: the largest cache that a start must leave
        // alone.
        for (int i = 0; i < 50; i++) {
            qrcode.edit().putString("code" + i, "x").commit();
        }
        MainActivity activity = start();

        assertEquals("http://app.portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof MainActivity.JsBridge);
        assertNull(activity.gpsDialog);
        String uuid = app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("UUID", "");
        // The generated UUID is twelve lowercase hex digits, stored under "UUID" in the "config"
        // preferences.
        assertTrue(uuid, uuid.matches("[0-9a-f]{12}"));
        assertEquals(50, qrcode.getAll().size());

        // A later start keeps the UUID and clears a cache of more than 50 codes
        qrcode.edit().putString("code50", "x").commit();
        // Only the side effects of this second start are checked, so its activity is not kept.
        start();
        assertEquals(uuid, app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("UUID", ""));
        // At 51 entries the whole cache is emptied, not trimmed back to 50.
        assertEquals(0, qrcode.getAll().size());
    }

    @Test
    public void gpsOffAsksForLocationSettingsUntilOn() {
        // GPS must be off before start() so that the dialog comes from start-up itself.
        gps(false);
        MainActivity activity = start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_gps), text(dialog, R.id.message));

        dialog.findViewById(R.id.btn_pos).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 6 is the code that the later onActivityResult calls pass back.
        assertEquals(6, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // Back from settings with GPS still off: asked again; once on: closed
        activity.onActivityResult(6, Activity.RESULT_CANCELED, null);
        // The latest dialog may be a new one or the same one reshown; only its state and text are
        // checked.
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals(app.getString(R.string.no_gps), text(again, R.id.message));
        gps(true);
        activity.onActivityResult(6, Activity.RESULT_CANCELED, null);
        assertFalse(again.isShowing());
        // The gpsDialog field is cleared once GPS is on, not merely hidden.
        assertNull(activity.gpsDialog);

        // The providers-changed broadcast does the same while the page is open
        gps(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // The broadcast is delivered on the main looper, so it must be idled before the dialog is
        // checked.
        ShadowLooper.idleMainLooper();
        Dialog changed = ShadowDialog.getLatestDialog();
        assertTrue(changed.isShowing());
        gps(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(changed.isShowing());
        assertNull(activity.gpsDialog);
    }

    @Test
    public void setconfigAndGetconfigAnswerThroughBackMessage() throws Exception {
        MainActivity activity = start();

        // setconfig writes straight into the "config" preferences; no answer is read for it.
        call(activity, "{\"function\":\"setconfig\",\"params\":{\"key\":\"server\",\"value\":\"v1\"}}");
        assertEquals("v1", app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("server", null));
        call(activity, "{\"function\":\"getconfig\",\"params\":{\"key\":\"server\"}}");
        JSONObject answer = backMessage(activity);
        assertEquals("getconfig", answer.getString("func"));
        assertEquals("v1", answer.getString("result"));

        call(activity, "{\"function\":\"getconfig\",\"params\":{\"key\":\"Version\"}}");
        // Version answers "1.0" although nothing set it, while an unknown key answers an empty
        // string rather than null or an error.
        assertEquals("1.0", backMessage(activity).getString("result"));
        call(activity, "{\"function\":\"getconfig\",\"params\":{\"key\":\"missing\"}}");
        assertEquals("", backMessage(activity).getString("result"));
    }

    @Test
    public void backKeyTwiceWithinThreeSecondsCloses() {
        MainActivity activity = start();
        // The same event object is reused for every press; only activity.lastBackTime decides
        // whether a press is a first or second one.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first press is consumed (true), shows the again_exit toast and records its time.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(app.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // More than 3 s later the count starts again
        activity.lastBackTime -= 3001;
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigateWithoutMapAppsShowsToast() {
        MainActivity activity = start();

        call(activity, NAVIGATE);
        assertEquals(app.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
        // Null means that no dialog at all was shown since start, because GPS is on.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void navigateOffersInstalledMapsAndStartsTheirRoute() {
        MainActivity activity = start();
        // Only the last package is installed, so the sheet has a single row and no title.
        install(MAP_APPS[2]);

        // One app: an untitled sheet with its row
        call(activity, NAVIGATE);
        Dialog single = ShadowDialog.getLatestDialog();
        assertTrue(single.isShowing());
        assertEquals(View.GONE, single.findViewById(R.id.title).getVisibility());
        assertEquals(1, ((LinearLayout) single.findViewById(R.id.sheetItems)).getChildCount());

        install(MAP_APPS[0]);
        install(MAP_APPS[1]);
        // Row i must start a route with schemes[i], matching the order of MAP_APPS.
        String[] schemes = {"baidumap", "amapuri", "qqmap"};
        for (int i = 0; i < 3; i++) {
            call(activity, NAVIGATE);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.choice_map), text(sheet, R.id.title));
            LinearLayout items = sheet.findViewById(R.id.sheetItems);
            assertEquals(3, items.getChildCount());
            items.getChildAt(i).performClick();
            // Tapping a row closes the sheet before the map app is started.
            assertFalse(sheet.isShowing());

            Uri route = shadowOf(activity).getNextStartedActivity().getData();
            assertEquals(schemes[i], route.getScheme());
            String target = Uri.decode(route.toString());
            assertTrue(target, target.contains("西湖"));
            // Each route points near the destination (converted or not), latitude before longitude
            String[] point = i == 0 ? target.replaceAll(".*latlng:([^|]*)\\|.*", "$1").split(",")
                    : i == 1 ? new String[] {route.getQueryParameter("dlat"), route.getQueryParameter("dlon")}
                    : route.getQueryParameter("tocoord").split(",");
            assertEquals(30.25, Double.parseDouble(point[0]), 0.01);
            assertEquals(120.16, Double.parseDouble(point[1]), 0.01);
        }
    }

    private void install(String packageName) {
        // A PackageInfo holding only the package name is enough for the activity to count the app
        // as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void downloadLinkOpensViewer() {
        MainActivity activity = start();

        // Calls the WebView's download listener as the WebView would for an APK link; the activity
        // hands the URL to a viewer intent instead of fetching it.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("http://app.portal.example/jy_ewm.apk",
                "Mozilla/5.0", "attachment", "application/vnd.android.package-archive", 1024);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://app.portal.example/jy_ewm.apk", view.getDataString());
    }

    @Test
    public void malformedReferenceFeatureShowsNoticeInsteadOfCrashing() throws Exception {
        MainActivity activity = start();
        // Two feature strings that the activity cannot use; each must produce the same notice.
        for (String feature : new String[] {"abc", "ab中="}) {
            call(activity, "{\"function\":\"scan\",\"params\":{\"prj\":\"30\",\"imagefeature\":\"" + feature + "\"}}");
            // Waits up to 10 s for any running RegisterTask thread, so a late result cannot
            // overwrite the dialog that the manual message below produces.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof MainActivity.RegisterTask) t.join(10_000);
            // What RegisterTask sends on a granted licence
            DeviceUtils.packageName = "secret";
            activity.handler.sendEmptyMessage(6);
            // Delivers message 6 on the main looper, where the handler reacts to it.
            ShadowLooper.idleMainLooper();
            assertEquals(app.getString(R.string.simple_error), text(ShadowDialog.getLatestDialog(), R.id.message));
            // No capture screen is started for result, because the feature was rejected first.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
        // setUp does not reset packageName, so it is cleared here for later tests.
        DeviceUtils.packageName = null;
    }

    @Test
    public void albumPickThatDoesNotDecodeAnswersWithoutImage() throws Exception {
        MainActivity activity = start();
        // An empty file decodes to no bitmap, which is the case under test.
        File picked = File.createTempFile("picked", ".jpg"); // empty: no picture in it
        picked.deleteOnExit();
        Uri uri = Uri.parse("content://gallery/picked/1");
        // The cursor answers every query with the temp file's path in column 0; close does
        // nothing, so the cursor can be read again.
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return picked.getPath(); }
            @Override public void close() { }
        });

        // Request code 7 is the album pick result.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent().setData(uri));
        // This answer arrives through evaluateJavascript rather than loadUrl, so the evaluated
        // script is read and not backMessage().
        String js = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertNotNull(js);
        JSONObject answer = new JSONObject(js.substring("javascript:BackMessage('".length(), js.length() - 2));
        assertEquals("scan", answer.getString("func"));
        // The page still gets a scan answer, but without any imageb64 key.
        assertFalse(answer.has("imageb64"));
    }
}
