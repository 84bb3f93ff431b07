// Stand-in for the face SDK's engine: licence activation (always refused) and face detection,
// features, comparison and liveness computed from the pixels it is given. As on a real device,
// init fails with ERR_NOT_ACTIVATED unless the device is activated; only a test's own call sets
// deviceActivated (no start, setting or file of the app does), and the test resets it after.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.ArrayList;
import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_NV21 = 1;
    public static final int CP_PAF_BGR24 = 2;

    public static final int ASF_AGE = 1;
    public static final int ASF_GENDER = 2;
    public static final int ASF_FACE3DANGLE = 4;
    public static final int ASF_LIVENESS = 8;

    private static final int ERR_INVALID_PARAM = 2;
    private static final int ERR_NOT_INITED = 3;
    private static final int ERR_ACTIVATION_REFUSED = 4;
    public static final int ERR_NOT_ACTIVATED = 5;

    /** Whether this device was activated; false unless a test sets it. */
    public static boolean deviceActivated = false;

    /** Luma difference from the background that marks a pixel as part of the face. */
    private static final int FACE_DIFF = 40;
    private static final int FEATURE_SIZE = 16;

    private DetectMode detectMode;
    /**
     * scale, maxFaceNum, mask and orientPriority are stored but never read, so detection ignores
     * them, unlike the SDK, which uses them to limit and steer detection.
     */
    private DetectFaceOrientPriority orientPriority;
    private int scale;
    private int maxFaceNum;
    private int mask;
    private List<LivenessInfo> liveness = new ArrayList<>();

    /** The licence server: no key is accepted, so activation always fails. */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        // The arguments are ignored and nothing is sent anywhere, while the SDK checks the key
        // with its licence server.
        return ERR_ACTIVATION_REFUSED;
    }

    public static int getVersion(VersionInfo versionInfo) {
        if (versionInfo == null) return ERR_INVALID_PARAM;
        // A fixed string, not the SDK's own version.
        versionInfo.version = "1.0 local";
        return ErrorInfo.MOK;
    }

    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority,
                    int scale, int maxFaceNum, int mask) {
        if (!deviceActivated) return ERR_NOT_ACTIVATED;
        if (detectMode == null || orientPriority == null) return ERR_INVALID_PARAM;
        this.detectMode = detectMode;
        this.orientPriority = orientPriority;
        this.scale = scale;
        this.maxFaceNum = maxFaceNum;
        this.mask = mask;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        detectMode = null;
        liveness = new ArrayList<>();
        return ErrorInfo.MOK;
    }

    /**
     * Estimates the background as the median luma of the border pixels and reports one face: the
     * bounding box of the pixels differing strongly from it. A plain picture gives an empty list.
     */
    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (detectMode == null) return ERR_NOT_INITED;
        int[] y = luma(data, width, height, format);
        if (y == null || faceInfoList == null) return ERR_INVALID_PARAM;
        faceInfoList.clear();
        int[] histogram = new int[256];
        for (int x = 0; x < width; x++) {
            histogram[y[x]]++;
            histogram[y[(height - 1) * width + x]]++;
        }
        for (int r = 1; r < height - 1; r++) {
            histogram[y[r * width]]++;
            histogram[y[r * width + width - 1]]++;
        }
        int total = 0;
        for (int count : histogram) total += count;
        int background = 0;
        for (int seen = histogram[0]; seen * 2 < total; seen += histogram[++background]) ;
        int left = width, top = height, right = -1, bottom = -1, hits = 0;
        for (int r = 0; r < height; r++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(y[r * width + x] - background) > FACE_DIFF) {
                    hits++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, r);
                    bottom = Math.max(bottom, r);
                }
            }
        }
        if (hits >= Math.max(4, width * height / 1000)) {
            // At most one face is ever reported, however many the frame holds and whatever
            // maxFaceNum says, while the SDK lists each face it finds.
            faceInfoList.add(new FaceInfo(new Rect(left, top, right + 1, bottom + 1)));
        }
        return ErrorInfo.MOK;
    }

    /** Liveness for each face given: ALIVE, since each was detected in the frame. */
    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int combinedMask) {
        if (detectMode == null) return ERR_NOT_INITED;
        if (luma(data, width, height, format) == null || faceInfoList == null) return ERR_INVALID_PARAM;
        List<LivenessInfo> result = new ArrayList<>();
        for (int i = 0; i < faceInfoList.size(); i++) {
            // combinedMask and the pixels are used only for the size check, so every face comes
            // back ALIVE and no age, gender or angle is computed, while the SDK judges liveness
            // from the image and can report a face as not alive.
            result.add(new LivenessInfo(LivenessInfo.ALIVE));
        }
        liveness = result;
        return ErrorInfo.MOK;
    }

    /** Adds the results of the last process call, one per face. */
    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        if (detectMode == null) return ERR_NOT_INITED;
        if (livenessInfoList == null) return ERR_INVALID_PARAM;
        livenessInfoList.addAll(liveness);
        return ErrorInfo.MOK;
    }

    /**
     * Writes a 16x16 grey thumbnail of the face rect (cell means of luma) into the feature,
     * normalised to zero mean and unit deviation, stored as z * 32 in signed bytes.
     */
    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (detectMode == null) return ERR_NOT_INITED;
        int[] y = luma(data, width, height, format);
        if (y == null || faceInfo == null || feature == null) return ERR_INVALID_PARAM;
        Rect rect = new Rect(faceInfo.getRect());
        if (!rect.intersect(0, 0, width, height)) return ERR_INVALID_PARAM;
        double[] cells = new double[FEATURE_SIZE * FEATURE_SIZE];
        double mean = 0;
        for (int cy = 0; cy < FEATURE_SIZE; cy++) {
            int y0 = rect.top + cy * rect.height() / FEATURE_SIZE;
            int y1 = Math.max(y0 + 1, rect.top + (cy + 1) * rect.height() / FEATURE_SIZE);
            for (int cx = 0; cx < FEATURE_SIZE; cx++) {
                int x0 = rect.left + cx * rect.width() / FEATURE_SIZE;
                int x1 = Math.max(x0 + 1, rect.left + (cx + 1) * rect.width() / FEATURE_SIZE);
                long sum = 0;
                for (int r = y0; r < y1; r++) {
                    for (int x = x0; x < x1; x++) sum += y[r * width + x];
                }
                cells[cy * FEATURE_SIZE + cx] = sum / (double) ((y1 - y0) * (x1 - x0));
                mean += cells[cy * FEATURE_SIZE + cx];
            }
        }
        mean /= cells.length;
        double variance = 0;
        for (double c : cells) variance += (c - mean) * (c - mean);
        double deviation = Math.sqrt(variance / cells.length);
        byte[] featureData = new byte[cells.length];
        for (int i = 0; i < cells.length; i++) {
            double z = deviation < 1 ? 0 : (cells[i] - mean) / deviation;
            featureData[i] = (byte) Math.max(-127, Math.min(127, Math.round(z * 32)));
        }
        feature.featureData = featureData;
        return ErrorInfo.MOK;
    }

    /**
     * Correlation of the two thumbnails to the 4th power (negative counted as 0), so that a shared
     * outline alone scores low. Two flat thumbnails score 1, a flat one against a shaped one 0.
     */
    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (detectMode == null) return ERR_NOT_INITED;
        if (feature1 == null || feature2 == null || faceSimilar == null
                || feature1.featureData == null || feature2.featureData == null
                || feature1.featureData.length != feature2.featureData.length) {
            return ERR_INVALID_PARAM;
        }
        long ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < feature1.featureData.length; i++) {
            int a = feature1.featureData[i];
            int b = feature2.featureData[i];
            ab += a * b;
            aa += a * a;
            bb += b * b;
        }
        if (aa == 0 || bb == 0) {
            faceSimilar.score = aa == bb ? 1f : 0f;
        } else {
            faceSimilar.score = (float) Math.pow(Math.max(0, Math.min(1, ab / Math.sqrt((double) aa * bb))), 4);
        }
        return ErrorInfo.MOK;
    }

    /** Luma per pixel of an NV21 or BGR24 image, or null if the buffer does not fit. */
    private static int[] luma(byte[] data, int width, int height, int format) {
        if (data == null || width <= 0 || height <= 0) return null;
        int n = width * height;
        int[] y = new int[n];
        if (format == CP_PAF_NV21 && data.length >= n * 3 / 2) {
            for (int i = 0; i < n; i++) y[i] = data[i] & 0xFF;
        } else if (format == CP_PAF_BGR24 && data.length >= n * 3) {
            for (int i = 0; i < n; i++) {
                y[i] = (114 * (data[3 * i] & 0xFF) + 587 * (data[3 * i + 1] & 0xFF)
                        + 299 * (data[3 * i + 2] & 0xFF)) / 1000;
            }
        } else {
            return null;
        }
        return y;
    }
}
