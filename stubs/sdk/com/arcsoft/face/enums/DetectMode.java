// Stand-in for the face SDK's detect mode: single images or a stream of video frames.
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_VIDEO,
    ASF_DETECT_MODE_IMAGE
}
