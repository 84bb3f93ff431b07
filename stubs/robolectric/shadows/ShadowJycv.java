// Stand-in for the native library jycv-android behind com.jycv: a Robolectric shadow that reads QR codes
// with zxing core and computes tag regions, angles, scores and fingerprints from the pixels it gets.
package shadows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.jycv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The model. A code's frame has its origin at the code's top-left corner and axes along its top
 * and left edges (found from zxing's finder-pattern centres); s is its side, m its module size,
 * and qrangle the direction of its top edge in degrees. The tag is a square of side qrRatio*s
 * whose centre lies "distance" modules from the code's centre in direction "tagangle" (degrees in
 * the code's frame); by default it sits below the code, centred, tagDistance modules under its
 * bottom edge (tagangle 90, distance (s/2 + tagDistance*m + qrRatio*s/2)/m). The tag is read on an
 * 8x8 grid (mean luma of 3x3 points in the middle of each cell); it has texture when the standard
 * deviation of those points is at least 0.05*255. The fingerprint ("minormsg") is 16 hex digits,
 * one bit per cell, set when the cell is brighter than the mean of the cells; a score is the share
 * of the 64 bits two tags agree on, in percent, rounded. Size and position are judged with the
 * relative tolerance qrThreshold: against tagRatio times the picture's shorter side when no earlier
 * rect is given, else against the earlier rect (its width, its centre). Rotation is judged against
 * the level set by setCaculatePara, in degrees. Failure codes (DeviceUtils.getErrorMessage): -7
 * no code read, -8 several codes, -6 not the expected code, -11 code too large (too near), -12 too
 * small (too far), -14 moved, -15 turned, -10 tag runs off the picture, -3 tag without texture, -9
 * no group of three, -2 unreadable fingerprint, -4/-5 reference without code/tag. getQrCode1,
 * CheckTagRect1 and CheckTagRect3 answer with a message instead of a code.
 */
@Implements(value = jycv.class, isInAndroidSdk = false)
public class ShadowJycv {
    static final double TEXTURE = 0.05;
    static final int GRID = 8;

    double qrRatio, tagRatio, qrThreshold, tagDistance;
    double tolerance, minScale, maxScale;
    int level;
    String paraString;

    /** One QR code of a picture, in its own frame. */
    static class Code {
        String text;
        double ox, oy, ux, uy, vx, vy, side, module;

        double angle() {
            return Math.toDegrees(Math.atan2(uy, ux));
        }

        double[] at(double a, double b) {
            return new double[] {ox + a * ux + b * vx, oy + a * uy + b * vy};
        }
    }

    /** What one picture shows: a failure code or 0, the code, and the tag square (centre, side). */
    static class Look {
        int result;
        Code code;
        double ta, tb, ts;
        int[] tagRect;
        double[] cells;
    }

    @Implementation
    public String setqc(double qrRatio, double tagRatio, double qrThreshold, double tagDistance) {
        this.qrRatio = qrRatio;
        this.tagRatio = tagRatio;
        this.qrThreshold = qrThreshold;
        this.tagDistance = tagDistance;
        return "{\"result\":\"0\"}";
    }

    @Implementation
    public String setCaculatePara(double p1, double p2, double p3, int l, String ps) {
        tolerance = p1;
        minScale = p2;
        maxScale = p3;
        level = l;
        paraString = ps;
        return "{\"result\":\"0\"}";
    }

    @Implementation
    public String getQrCode1(int[] data, int width, int height) throws Exception {
        List<Code> codes = codes(data, width, height);
        JSONObject o = new JSONObject();
        if (codes.size() != 1) return o.put("result", message(codes.isEmpty() ? -7 : -8)).toString();
        return o.put("result", "OK").put("qrcode", codes.get(0).text).toString();
    }

    @Implementation
    public String qrcodeDecode1(String qrcodestr, int[] data, int width, int height, double qrRatio,
            double tagRatio, double theThreshold) throws Exception {
        Look look = find(data, width, height, qrcodestr);
        if (look.result == 0) look.result = size(look.code, tagRatio * Math.min(width, height));
        if (look.result == 0) tag(look, data, width, height, qrRatio, 90, -1, theThreshold);
        JSONObject o = new JSONObject().put("result", String.valueOf(look.result));
        if (look.result != 0) return o.toString();
        return o.put("qrrect", new JSONArray(rect(look.code))).put("tagrect", new JSONArray(look.tagRect)).toString();
    }

    @Implementation
    public String GetCenterRect(int[] data1, int width1, int height1) throws Exception {
        Look look = find(data1, width1, height1, null);
        if (look.result == 0) look.result = size(look.code, tagRatio * Math.min(width1, height1));
        JSONObject o = new JSONObject().put("result", String.valueOf(look.result));
        return look.result != 0 ? o.toString() : o.put("qrrect", new JSONArray(rect(look.code))).toString();
    }

    @Implementation
    public String qrcodeDecode2(String qrcodestr, int[] data, int width, int height, int slfx, int slfy,
            int slfwidth, int slfheight) throws Exception {
        Look look = find(data, width, height, qrcodestr);
        if (look.result == 0) look.result = moved(look.code, slfx, slfy, slfwidth, slfheight);
        if (look.result == 0) tag(look, data, width, height, qrRatio, 90, -1, TEXTURE);
        JSONObject o = new JSONObject().put("result", String.valueOf(look.result));
        if (look.result != 0) return o.toString();
        Code c = look.code;
        double da = look.ta - c.side / 2, db = look.tb - c.side / 2;
        return o.put("tagrect", new JSONArray(look.tagRect)).put("qrangle", c.angle())
                .put("tagangle", Math.toDegrees(Math.atan2(db, da)))
                .put("distance", Math.hypot(da, db) / c.module).toString();
    }

    /** Camera2Activity, the only caller, passes the stored tagangle and distance as the two angles. */
    @Implementation
    public String qrcodeDecode2R(String qrcodestr, int[] data, int width, int height, double qrangle,
            double tagangle, int slfx, int slfy, int slfwidth, int slfheight) throws Exception {
        Look look = find(data, width, height, qrcodestr);
        if (look.result == 0) look.result = moved(look.code, slfx, slfy, slfwidth, slfheight);
        if (look.result == 0) tag(look, data, width, height, qrRatio, qrangle, tagangle, TEXTURE);
        JSONObject o = new JSONObject().put("result", String.valueOf(look.result));
        if (look.result != 0) return o.toString();
        return o.put("tagrect", new JSONArray(look.tagRect)).put("qrangle", look.code.angle()).toString();
    }

    @Implementation
    public String CheckTagRect1(int[] data1, int width1, int height1, String qrstr, int slfx, int slfy,
            int slfwidth, int slfheight, int qrx, int qry, int qrwidth, int qrheight, double qrRatio,
            double tagRatio) {
        Look look = check1(data1, width1, height1, qrstr, slfx, slfy, slfwidth, slfheight, qrRatio);
        return look.result == 0 ? "OK" : message(look.result);
    }

    @Implementation
    public String CheckTagRect1str(int[] data1, int width1, int height1, String qrstr, int slfx, int slfy,
            int slfwidth, int slfheight, int qrx, int qry, int qrwidth, int qrheight, double qrRatio,
            double tagRatio) throws Exception {
        Look look = check1(data1, width1, height1, qrstr, slfx, slfy, slfwidth, slfheight, qrRatio);
        JSONObject o = new JSONObject().put("result", String.valueOf(look.result));
        return look.result != 0 ? o.toString() : o.put("minormsg", fingerprint(look.cells)).toString();
    }

    /**
     * -15 when the code has turned more than level degrees from qrangle; the tag is then placed anew
     * ("tagrect" "[x,y,w,h]", or "[]" when it can't be read) and "out" tells whether it runs off the
     * picture.
     */
    @Implementation
    public String CheckTagRect2str(int[] data1, int width1, int height1, String qrstr, double qrangle,
            double tagangle, double distance, int slfx, int slfy, int slfwidth, int slfheight, int qrx,
            int qry, int qrwidth, int qrheight) throws Exception {
        Look look = find(data1, width1, height1, qrstr);
        JSONObject o = new JSONObject();
        if (look.result == 0) {
            o.put("qrangle", look.code.angle());
            if (turn(look.code.angle(), qrangle) > level) {
                tag(look, data1, width1, height1, qrRatio, tagangle, distance, TEXTURE);
                int[] r = look.tagRect;
                // A tag without texture at its new place can't be read: its rect comes back empty.
                return o.put("result", "-15").put("out", look.result == -10).put("tagrect", look.result == -3
                        ? "[]" : "[" + r[0] + "," + r[1] + "," + r[2] + "," + r[3] + "]").toString();
            }
            look.result = moved(look.code, slfx, slfy, slfwidth, slfheight);
        }
        if (look.result == 0) tag(look, data1, width1, height1, qrRatio, tagangle, distance, TEXTURE);
        o.put("result", String.valueOf(look.result));
        return look.result != 0 ? o.toString() : o.put("minormsg", fingerprint(look.cells)).toString();
    }

    @Implementation
    public String CheckTagRect3(int[] data1, int width1, int height1, String qrstr) {
        Look look = find(data1, width1, height1, qrstr);
        if (look.result == 0) look.result = size(look.code, tagRatio * Math.min(width1, height1));
        if (look.result == 0) tag(look, data1, width1, height1, qrRatio, 90, -1, TEXTURE);
        return look.result == 0 ? "OK" : message(look.result);
    }

    /** "0" when the picture holds exactly three codes with one id (the text before '|'). */
    @Implementation
    public String isQRCodeGroupVaild(int[] data1, int width1, int height1, double qrRatio, double tagRatio)
            throws Exception {
        List<String> texts = new ArrayList<>();
        for (Code c : codes(data1, width1, height1)) texts.add(c.text);
        Collections.sort(texts);
        String result = texts.size() > 3 ? "-8" : "-9";
        if (texts.size() == 3) {
            String id = texts.get(0).split("\\|")[0];
            if (texts.get(1).split("\\|")[0].equals(id) && texts.get(2).split("\\|")[0].equals(id)) result = "0";
        }
        return new JSONObject().put("result", result).put("codes", String.join(",", texts)).toString();
    }

    /** Scores the tag of picture 1 against the tag of the reference picture 2. */
    @Implementation
    public int qrverify(int[] data1, int width1, int height1, int[] data2, int width2, int height2) {
        Look ref = find(data2, width2, height2, null);
        if (ref.result != 0) return -4;
        tag(ref, data2, width2, height2, qrRatio, 90, -1, TEXTURE);
        if (ref.result != 0) return -5;
        Look look = find(data1, width1, height1, null);
        if (look.result != 0) return look.result;
        if (!look.code.text.equals(ref.code.text)) return -6;
        if (turn(look.code.angle(), ref.code.angle()) > level) return -15;
        tag(look, data1, width1, height1, qrRatio, 90, -1, TEXTURE);
        if (look.result != 0) return look.result;
        return score(Long.parseUnsignedLong(fingerprint(look.cells), 16),
                Long.parseUnsignedLong(fingerprint(ref.cells), 16));
    }

    /** Scores the tag of the picture against a fingerprint returned earlier as "minormsg". */
    @Implementation
    public int qrverifystr(int[] data1, int width1, int height1, String qrstr) {
        if (qrstr == null || !qrstr.matches("[0-9a-f]{16}")) return -2;
        Look look = find(data1, width1, height1, null);
        if (look.result == 0) tag(look, data1, width1, height1, qrRatio, 90, -1, TEXTURE);
        if (look.result != 0) return look.result;
        return score(Long.parseUnsignedLong(fingerprint(look.cells), 16), Long.parseUnsignedLong(qrstr, 16));
    }

    /** CheckTagRect1 and 1str: the code against its earlier rect, then its tag. */
    Look check1(int[] data, int w, int h, String qrstr, int x, int y, int rw, int rh, double ratio) {
        Look look = find(data, w, h, qrstr);
        if (look.result == 0) look.result = moved(look.code, x, y, rw, rh);
        if (look.result == 0) tag(look, data, w, h, ratio, 90, -1, TEXTURE);
        return look;
    }

    /** The picture's one code: -7 when none is read, -8 when several, -6 when not the expected text. */
    static Look find(int[] data, int w, int h, String expected) {
        Look look = new Look();
        List<Code> codes = codes(data, w, h);
        look.result = codes.isEmpty() ? -7 : codes.size() > 1 ? -8 : 0;
        if (look.result == 0) look.code = codes.get(0);
        if (look.result == 0 && expected != null && !expected.isEmpty() && !expected.equals(look.code.text)) {
            look.result = -6;
        }
        return look;
    }

    /** All QR codes zxing reads in the ARGB pixels, one per text. */
    static List<Code> codes(int[] data, int w, int h) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, data)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] results;
        try {
            results = new QRCodeMultiReader().decodeMultiple(bitmap, hints);
        } catch (Exception e) {
            try {
                results = new Result[] {new QRCodeReader().decode(bitmap, hints)};
            } catch (Exception e2) {
                results = new Result[0];
            }
        }
        Map<String, Code> codes = new TreeMap<>();
        for (Result r : results) {
            // bottom-left, top-left and top-right finder-pattern centres
            ResultPoint[] p = r.getResultPoints();
            double top = ResultPoint.distance(p[1], p[2]), left = ResultPoint.distance(p[1], p[0]);
            double est = p[1] instanceof FinderPattern ? ((FinderPattern) p[1]).getEstimatedModuleSize() : 1;
            int dim = (int) Math.round((top + left) / 2 / est) + 7;
            if ((dim & 3) == 0) dim++;
            if ((dim & 3) == 2) dim--;
            Code c = new Code();
            c.text = r.getText();
            c.module = (top + left) / 2 / (dim - 7);
            c.side = dim * c.module;
            c.ux = (p[2].getX() - p[1].getX()) / top;
            c.uy = (p[2].getY() - p[1].getY()) / top;
            c.vx = (p[0].getX() - p[1].getX()) / left;
            c.vy = (p[0].getY() - p[1].getY()) / left;
            c.ox = p[1].getX() - 3.5 * c.module * (c.ux + c.vx);
            c.oy = p[1].getY() - 3.5 * c.module * (c.uy + c.vy);
            codes.put(c.text, c);
        }
        return new ArrayList<>(codes.values());
    }

    /** -11 when the code is larger than expectedSide beyond qrThreshold (too near), -12 when smaller. */
    int size(Code c, double expectedSide) {
        if (c.side > expectedSide * (1 + qrThreshold)) return -11;
        if (c.side < expectedSide * (1 - qrThreshold)) return -12;
        return 0;
    }

    /** The code against its earlier rect [x,y,w,h]: size (-11/-12), then centre (-14 move_much). */
    int moved(Code c, int x, int y, int w, int h) {
        int[] r = rect(c);
        int result = size(c, w);
        double shift = Math.hypot(r[0] + r[2] / 2.0 - x - w / 2.0, r[1] + r[3] / 2.0 - y - h / 2.0);
        return result != 0 ? result : shift > qrThreshold * w ? -14 : 0;
    }

    /**
     * Places the tag (distance < 0: the default place below the code) and reads it: -10 when it runs
     * off the picture, -3 when it has no texture (deviation below threshold*255).
     */
    void tag(Look look, int[] data, int w, int h, double ratio, double tagangle, double distance,
            double threshold) {
        Code c = look.code;
        look.ts = ratio * c.side;
        double d = distance >= 0 ? distance * c.module : c.side / 2 + tagDistance * c.module + look.ts / 2;
        look.ta = c.side / 2 + d * Math.cos(Math.toRadians(tagangle));
        look.tb = c.side / 2 + d * Math.sin(Math.toRadians(tagangle));
        double minX = w, minY = h, maxX = 0, maxY = 0;
        for (int k = 0; k < 4; k++) {
            double[] p = c.at(look.ta + ((k & 1) - 0.5) * look.ts, look.tb + ((k >> 1) - 0.5) * look.ts);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        look.tagRect = new int[] {(int) Math.round(minX), (int) Math.round(minY),
                (int) Math.round(maxX - minX), (int) Math.round(maxY - minY)};
        if (minX < 0 || minY < 0 || maxX >= w || maxY >= h) {
            look.result = -10;
            return;
        }
        double[] cells = new double[GRID * GRID];
        double sum = 0, sum2 = 0;
        int n = 0;
        for (int j = 0; j < GRID; j++) {
            for (int i = 0; i < GRID; i++) {
                for (int q = 0; q < 9; q++) {
                    double a = look.ta + look.ts * ((i + 0.3 + 0.2 * (q % 3)) / GRID - 0.5);
                    double b = look.tb + look.ts * ((j + 0.3 + 0.2 * (q / 3)) / GRID - 0.5);
                    double[] p = c.at(a, b);
                    int argb = data[(int) p[1] * w + (int) p[0]];
                    double y = (299 * ((argb >> 16) & 255) + 587 * ((argb >> 8) & 255) + 114 * (argb & 255)) / 1000.0;
                    cells[j * GRID + i] += y / 9;
                    sum += y;
                    sum2 += y * y;
                    n++;
                }
            }
        }
        double mean = sum / n;
        if (Math.sqrt(Math.max(0, sum2 / n - mean * mean)) < threshold * 255) look.result = -3;
        else look.cells = cells;
    }

    static int[] rect(Code c) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            double[] p = c.at((k & 1) * c.side, (k >> 1) * c.side);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxY = Math.max(maxY, p[1]);
        }
        return new int[] {(int) Math.round(minX), (int) Math.round(minY),
                (int) Math.round(maxX - minX), (int) Math.round(maxY - minY)};
    }

    static String fingerprint(double[] cells) {
        double mean = 0;
        for (double v : cells) mean += v / cells.length;
        long bits = 0;
        for (double v : cells) bits = bits << 1 | (v > mean ? 1 : 0);
        return String.format("%016x", bits);
    }

    static int score(long a, long b) {
        return (int) Math.round(100.0 * (64 - Long.bitCount(a ^ b)) / 64);
    }

    static double turn(double a, double b) {
        return Math.abs(((a - b) % 360 + 540) % 360 - 180);
    }

    static String message(int code) {
        switch (code) {
            case -7: return "未识别到二维码";
            case -8: return "检测到多个二维码";
            case -6: return "二维码不一致";
            case -11: return "离得太近";
            case -12: return "离得太远";
            case -14: return "移动幅度过大";
            case -10: return "副码不完整";
            default: return "未检测到副码";
        }
    }
}
