// Stand-in for the face SDK's version record, filled by FaceEngine.getVersion.
package com.arcsoft.face;

public class VersionInfo {
    String version;

    @Override
    public String toString() {
        return version;
    }
}
