// Stand-in for the face SDK's face feature: the bytes FaceEngine.extractFaceFeature writes.
package com.arcsoft.face;

public class FaceFeature {
    /** 16x16 luma thumbnail of the face, each cell as a z-score times 32; null until extracted. */
    byte[] featureData;
}
