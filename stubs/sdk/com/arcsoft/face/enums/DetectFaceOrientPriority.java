// Stand-in for the face SDK's face orientation setting (stored by name in the app's prefs).
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY,
    /**
     * The SDK has more orientation values than these two.
     */
    ASF_OP_270_ONLY
}
