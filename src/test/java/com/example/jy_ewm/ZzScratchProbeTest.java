package com.example.jy_ewm;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import portal.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class ZzScratchProbeTest {
    @Rule public TemporaryFolder www = new TemporaryFolder();
    @After public void t() { LoopbackServer.stop(); }

    static void join(Class<? extends Thread> type) throws Exception {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (type.isInstance(t)) { n++; t.join(10000); }
        System.out.println("PROBE joined " + n + " " + type.getSimpleName());
        idleMainLooper();
    }

    @Test public void probe() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPreferences sp = app.getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString("Latitude", "30.5").putString("Longitude", "114.25").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.new JsBridge().callCapture("{\"function\":\"stoplocation\"}");
        System.out.println("PROBE saved after stop without start: " + sp.getAll());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(new File(www.getRoot(), "a.apk").toPath(), new byte[3000]);
        Files.write(new File(www.getRoot(), "update.xml").toPath(), "<update><version>2</version><name>a.apk</name><url>http://app.portal.example/a.apk</url></update>".getBytes());
        LoopbackServer.start(www.getRoot().toPath());
        a.new JsBridge().callCapture("{\"function\":\"checkupdate\"}");
        join(MainActivity.UpdateCheckTask.class);
        System.out.println("PROBE dialogs after v2: " + ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        join(MainActivity.DownloadTask.class);
        System.out.println("PROBE final progress " + a.progressBar.getProgress() + " downloadProgress " + a.downloadProgress);
        LoopbackServer.stop();
        a.new JsBridge().callCapture("{\"function\":\"checkupdate\"}");
        join(MainActivity.UpdateCheckTask.class);
        System.out.println("PROBE dialogs after unreachable: " + ShadowDialog.getShownDialogs().size() + " latest showing " + ShadowDialog.getLatestDialog().isShowing());
    }
}
