// Stand-in for RenderScript's Allocation under Robolectric: holds the bytes copied in and the pixels
// ShadowScriptIntrinsicYuvToRGB writes, and copies those pixels to a Bitmap.
package shadows;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject Allocation realAllocation;
    byte[] bytes;
    int[] pixels;

    @Implementation
    protected void copyFrom(byte[] d) {
        bytes = d.clone();
    }

    /**
     * Unlike RenderScript's Allocation, copyTo ignores the bytes copied in and writes only the
     * stored pixels.
     */
    @Implementation
    protected void copyTo(Bitmap b) {
        Type type = realAllocation.getType();
        b.setPixels(pixels, 0, type.getX(), 0, 0, type.getX(), type.getY());
    }
}
