// Stand-in for the face SDK's comparison result: the score FaceEngine.compareFaceFeature writes.
package com.arcsoft.face;

public class FaceSimilar {
    float score;

    /** Similarity from 0 (unrelated) to 1 (same face). */
    public float getScore() {
        return score;
    }
}
