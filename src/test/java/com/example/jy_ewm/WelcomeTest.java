/*
 * Robolectric tests that drive WelcomeActivity from a launcher-style start through privacy
 * consent, permission requests, the settings guide, the network check and face-engine activation,
 * checking each dialog's texts and which activity is started next. launch resolves and sets up the
 * manifest's launcher activity. launchAgreed first commits AGREE=true to the "privacy" preferences
 * so the consent dialog is skipped, and grantAll grants WelcomeActivity.permissions through the
 * application shadow. Dialogs are read from ShadowDialog's latest dialog by view id and clicked
 * through their buttons, and activation answers that reach the main thread later are polled with
 * awaitMessage. Tests that end the flow use assertOpensMain to check that MainActivity was started
 * and the welcome activity is finishing.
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
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import app.base.core.CrashHandler;

import com.arcsoft.face.FaceEngine;
import com.baidu.mapapi.SDKInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    /**
     * Robolectric builds a new application for each test, so preferences and permission grants
     * made through it do not carry over from one test to the next.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    // Starts the app as a launcher does: the launch intent resolved from the PackageManager
    private Activity launch() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line then fails with a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the resolved intent rather than named directly, so the tests
        // also prove which activity the manifest marks as the launcher; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and makes the activity visible, so
        // anything shown from those callbacks is already showing when launch returns.
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    private WelcomeActivity launchAgreed() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity is created and
        // reads it.
        app.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit().putBoolean("AGREE", true).commit();
        // The cast fails with ClassCastException if the launcher activity is anything other than
        // WelcomeActivity.
        return (WelcomeActivity) launch();
    }

    private void grantAll() {
        // Grants go to the application shadow, so permission checks in activities already created
        // see them too, which the return-from-settings case relies on.
        shadowOf(app).grantPermissions(WelcomeActivity.permissions);
    }

    private static Dialog shownDialog() {
        // getLatestDialog returns the most recently shown dialog even after it was dismissed,
        // which is why isShowing is checked as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        // Expects the view with this id to exist and be a TextView; otherwise this throws
        // NullPointerException or ClassCastException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    // Idles the main looper until a dialog with this message shows (bounded)
    private static Dialog awaitMessage(String message) throws InterruptedException {
        // At most 250 rounds with a 20 ms sleep each, so roughly five seconds plus looper time
        // before the AssertionError.
        for (int i = 0; i < 250; i++) {
            // Idling runs tasks posted to the main thread, which delivers a result posted from a
            // background thread; the sleep below gives that thread time to post.
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Matching on the message text skips any earlier dialog that is still the latest one
            // while the awaited one has not yet appeared.
            if (dialog != null && dialog.isShowing() && message.equals(text(dialog, R.id.message))) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog: " + message);
    }

    private static void assertOpensMain(Activity activity) {
        // getNextStartedActivity removes the intent from the started queue and gives null when
        // nothing was started, so the next line fails with a NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherStartShowsPrivacyDialog() throws Exception {
        Activity activity = launch();

        assertTrue(activity instanceof WelcomeActivity);
        assertEquals(app.getString(R.string.privacy_tips), text(shownDialog(), R.id.title));
    }

    @Test
    public void applicationInstallsCrashHandlerAndMapSdk() {
        // Robolectric creates the application before the test body, so its onCreate has already
        // replaced the default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // The map SDK refuses initialize without the consent MyApplication gives first
        SDKInitializer.initialize(app);

        // A crash is handed on to the handler that was default before
        List<Throwable> seen = new ArrayList<>();
        // The real default is kept so the finally block can restore it; otherwise later tests
        // would run with the recording lambda as the process-wide handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            // Running onCreate again with the lambda as default makes the app install a handler
            // over it; the single recorded crash shows the handler passes the exception on exactly
            // once.
            app.onCreate();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(1, seen.size());
            assertEquals(crash, seen.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void privacyDialogMarksPolicyOpensItAndDisagreeCloses() throws Exception {
        Activity activity = launch();
        Dialog dialog = shownDialog();
        // A non-cancelable dialog is not closed by back or an outside touch, so only the two
        // buttons end it.
        assertFalse(shadowOf(dialog).isCancelable());

        Spanned content = (Spanned) ((TextView) dialog.findViewById(R.id.userArgTv)).getText();
        assertEquals(app.getString(R.string.user_arg_content), content.toString());
        // "《隐私政策》" is 6 characters, so end = start + 6; the colour and link spans must cover all
        // six, and the underline only the four between the brackets (start + 1 to end - 1).
        int start = content.toString().indexOf("《隐私政策》");
        int end = start + "《隐私政策》".length();
        ForegroundColorSpan[] colour = content.getSpans(start, end, ForegroundColorSpan.class);
        assertEquals(1, colour.length);
        assertEquals(app.getColor(R.color.action_sheet_blue), colour[0].getForegroundColor());
        assertEquals(start, content.getSpanStart(colour[0]));
        assertEquals(end, content.getSpanEnd(colour[0]));
        UnderlineSpan[] underline = content.getSpans(start, end, UnderlineSpan.class);
        assertEquals(1, underline.length);
        assertEquals(start + 1, content.getSpanStart(underline[0]));
        assertEquals(end - 1, content.getSpanEnd(underline[0]));
        ClickableSpan[] link = content.getSpans(start, end, ClickableSpan.class);
        assertEquals(1, link.length);
        assertEquals(start, content.getSpanStart(link[0]));
        assertEquals(end, content.getSpanEnd(link[0]));
        assertEquals("同意", text(dialog, R.id.btn_pos));
        assertEquals("不同意", text(dialog, R.id.btn_neg));

        // The link's onClick is called directly with the text view, because Robolectric does not
        // route a touch on the text to the span.
        link[0].onClick(dialog.findViewById(R.id.userArgTv));
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(app.getString(R.string.privacy_url), policy.getDataString());

        click(dialog, R.id.btn_neg);
        assertTrue(activity.isFinishing());
        assertFalse(dialog.isShowing());
        // getBoolean falls back to false, so this holds whether AGREE was stored as false or never
        // written.
        assertFalse(app.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("AGREE", false));
    }

    @Test
    public void agreeStoresConsentAndLaterStartsCheckPermissions() throws Exception {
        Activity activity = launch();
        Dialog dialog = shownDialog();

        // Agreeing stores consent, closes the dialog, starts WelcomeActivity again and finishes
        // the current instance, as the assertions below check.
        click(dialog, R.id.btn_pos);
        assertTrue(app.getSharedPreferences("privacy", Context.MODE_PRIVATE).getBoolean("AGREE", false));
        assertFalse(dialog.isShowing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The start it hands on to asks for the missing permissions, without the privacy dialog
        Activity later = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        // The latest dialog is still the dismissed consent dialog of the first instance, so false
        // here means the new instance showed no dialog of its own.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.PermissionsRequest request = shadowOf(later).getLastRequestedPermission();
        // Request code 1 is the one the permission tests later hand to onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        // List equality checks both contents and order: with nothing granted, every entry of
        // WelcomeActivity.permissions is asked for.
        assertEquals(List.of(WelcomeActivity.permissions), List.of(request.requestedPermissions));
    }

    @Test
    public void deniedPermissionsGuideToSettingsAndAreReadAgain() throws Exception {
        WelcomeActivity activity = launchAgreed();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only the last
        // permission comes back denied.
        int[] results = new int[asked.length];
        results[results.length - 1] = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(1, asked, results);
        Dialog guide = shownDialog();
        assertEquals(app.getString(R.string.permission_guide), text(guide, R.id.message));
        assertEquals("取消", text(guide, R.id.btn_neg));
        assertEquals("确定", text(guide, R.id.btn_pos));
        click(guide, R.id.btn_pos);
        // Request code 0 is the one fed back through onActivityResult below.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The activity stays alive while settings are open so it can receive the result.
        assertFalse(activity.isFinishing());

        // Back from settings, still missing: a notice whose OK goes on to MainActivity
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // Nothing was granted while in settings, so the check on return still finds permissions
        // missing.
        Dialog notice = shownDialog();
        assertEquals(app.getString(R.string.permission_notice), text(notice, R.id.message));
        click(notice, R.id.btn_neg);
        assertOpensMain(activity);

        // Back from settings with all granted: the activation runs
        WelcomeActivity granted = launchAgreed();
        // Granting after launch means the first request went out with permissions missing, and
        // only the check on return from settings sees them all granted.
        grantAll();
        granted.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // The expected message is built by calling FaceEngine.activeOnline with empty id and key
        // here as well, so the test relies on that call giving the same code as the activity's own
        // call.
        awaitMessage(app.getString(R.string.active_failed, FaceEngine.activeOnline(app, "", "")));

        // An interrupted request (no results) counts as denied; 取消 closes the app
        WelcomeActivity interrupted = launchAgreed();
        // Empty arrays are what a cancelled permission request delivers.
        interrupted.onRequestPermissionsResult(1, new String[0], new int[0]);
        click(shownDialog(), R.id.btn_neg);
        assertTrue(interrupted.isFinishing());
    }

    @Test
    public void noNetworkShowsAlertWhoseOkOpensMain() throws Exception {
        grantAll();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app finds no connection and shows the network alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        WelcomeActivity activity = launchAgreed();
        Dialog alert = shownDialog();
        assertEquals(app.getString(R.string.notice), text(alert, R.id.title));
        assertEquals(app.getString(R.string.network_error), text(alert, R.id.message));
        // With every permission already granted, no request is expected; the flow goes straight to
        // the network check.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        click(alert, R.id.btn_neg);
        assertOpensMain(activity);
    }

    @Test
    public void refusedActivationShowsItsCodeAndOkOpensMain() throws Exception {
        grantAll();

        WelcomeActivity activity = launchAgreed();
        // The answer comes back on the main thread: the dialog appears as the main looper runs
        Dialog alert = awaitMessage(app.getString(R.string.active_failed, FaceEngine.activeOnline(app, "", "")));
        // Permissions were granted before launch, so activation starts without any request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The activity waits for the alert's button before moving on.
        assertFalse(activity.isFinishing());

        click(alert, R.id.btn_neg);
        assertOpensMain(activity);
    }

    /** An activation that fails on the device (e.g. its state can't be read) instead of answering a code. */
    @Implements(value = FaceEngine.class, isInAndroidSdk = false)
    public static class FailingActivation {
        @Implementation
        protected static int activeOnline(Context context, String appId, String sdkKey) {
            throw new IllegalStateException("device state");
        }
    }

    /**
     * The shadow applies to this test alone; the other tests use the FaceEngine class as loaded.
     */
    @Test
    @Config(shadows = FailingActivation.class)
    public void failedActivationShowsTheAlertAndOkOpensMain() throws Exception {
        grantAll();

        WelcomeActivity activity = launchAgreed();
        // The alert shows the exception's toString, "java.lang.IllegalStateException: device
        // state", so the expected text is built from an equal exception.
        Dialog alert = awaitMessage(new IllegalStateException("device state").toString());
        assertFalse(activity.isFinishing());

        click(alert, R.id.btn_neg);
        assertOpensMain(activity);
    }
}
