/*
 * Builds the synthetic camera input the scan-screen tests feed in: a white portrait bitmap with a
 * zxing-encoded QR code and an optional 8x8 tag below it, turned into the NV21 bytes of a back
 * camera mounted at 90 degrees. scene calls drawQr, then drawTag with the side drawQr returns;
 * nv21 then turns the bitmap into a frame. It also registers the device pieces the screens look up
 * and can stall AsyncTask's serial executor.
 */
package com.example.jy_ewm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/** Pictures as the camera would show them: QR codes drawn with zxing, tags, and NV21 frames. */
final class TestFrames {

    /** Draws a QR code of the text with its top-left corner at (x, y), module px per module. */
    static int drawQr(Canvas canvas, String text, int x, int y, int module) throws Exception {
        // Size 0x0 with margin 0 makes zxing return one bit per module and no quiet zone; the
        // white background stands in for it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int j = 0; j < matrix.getHeight(); j++) {
            for (int i = 0; i < matrix.getWidth(); i++) {
                if (matrix.get(i, j)) {
                    canvas.drawRect(x + i * module, y + j * module, x + (i + 1) * module, y + (j + 1) * module, black);
                }
            }
        }
        // Side in pixels: for "A001|1" at 2 px, 21 modules give 42.
        return matrix.getWidth() * module;
    }

    /** Draws a tag: 8x8 cells in the square (x, y, side), cell i dark when bit i of pattern is set. */
    static void drawTag(Canvas canvas, int x, int y, int side, long pattern) {
        Paint paint = new Paint();
        // A float cell lets a side not divisible by 8 still fill the square: 126 gives 15.75 px
        // per cell.
        float cell = side / 8f;
        for (int i = 0; i < 64; i++) {
            paint.setColor((pattern >>> i & 1) != 0 ? Color.DKGRAY : Color.LTGRAY);
            // Cell i sits at column i % 8 and row i / 8, so bit 0 is the top-left cell and bit 63
            // the bottom-right.
            canvas.drawRect(x + (i % 8) * cell, y + (i / 8) * cell, x + (i % 8 + 1) * cell, y + (i / 8 + 1) * cell, paint);
        }
    }

    /**
     * A white portrait scene of the rotated preview (previewHeight wide, previewWidth tall) with a
     * code at (x, y) and, when tag is not null, its tag where the decoder looks for it: a square of
     * three times the code's side, centred under it, three modules below.
     */
    static Bitmap scene(int previewWidth, int previewHeight, String text, int x, int y, int module, Long tag) throws Exception {
        // Width and height swapped: the portrait of a 1280x720 preview is 720 wide and 1280 tall.
        Bitmap bitmap = Bitmap.createBitmap(previewHeight, previewWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int side = drawQr(canvas, text, x, y, module);
        if (tag != null) {
            // For a 42 px code at (300, 400), module 2: the tag starts at (258, 448) and spans 126
            // px.
            drawTag(canvas, x - side, y + side + 3 * module, 3 * side, tag);
        }
        return bitmap;
    }

    /** The NV21 frame the back camera gives for a portrait scene (the screens rotate it by 90). */
    static byte[] nv21(Bitmap portrait) {
        // The frame is landscape: w is the portrait's height (1280), h its width (720).
        int w = portrait.getHeight(), h = portrait.getWidth();
        // w·h luma bytes, then w·h/2 interleaved chroma bytes; 1280x720 gives 1,382,400.
        byte[] out = new byte[w * h * 3 / 2];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                // Frame row r, column c takes portrait pixel (h−1−r, c), so turning the frame 90
                // degrees clockwise gives the portrait back.
                int p = portrait.getPixel(h - 1 - r, c);
                int red = Color.red(p), green = Color.green(p), blue = Color.blue(p);
                // Integer BT.601 limited-range luma: white gives 235, black 16.
                out[r * w + c] = (byte) (((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16);
                // One chroma pair per 2x2 block, taken from its top-left pixel.
                if (r % 2 == 0 && c % 2 == 0) {
                    // Chroma rows are w bytes wide, V then U in each pair, as NV21 orders them.
                    int uv = w * h + (r / 2) * w + c;
                    out[uv] = (byte) (((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128);
                    out[uv + 1] = (byte) (((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /** The device the camera screens need: GPS on, a back camera and the two level sensors. */
    static SensorManager backCameraDevice(Context app) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Sensor mounted at 90 degrees, which is why scenes are drawn in portrait.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return sensors;
    }

    /** Keeps AsyncTask's serial executor busy until the latch is counted down, so a task executed meanwhile waits. */
    static CountDownLatch holdTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        // The await runs on the executor's thread, so this method returns at once while later
        // tasks queue.
        AsyncTask.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        });
        return latch;
    }

    /** A thread that runs end 5 s after it starts unless interrupted, so a wait that never ends is ended. */
    static Thread rescue(Runnable end) {
        return new Thread(() -> {
            try {
                Thread.sleep(5000);
                end.run();
            } catch (InterruptedException e) {
            }
        });
    }
}
