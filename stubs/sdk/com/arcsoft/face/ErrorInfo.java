// Stand-in for the face SDK's result codes: the two codes the app compares against.
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    /**
     * The SDK gives this code a value other than 1.
     */
    public static final int MERR_ASF_ALREADY_ACTIVATED = 1;
}
