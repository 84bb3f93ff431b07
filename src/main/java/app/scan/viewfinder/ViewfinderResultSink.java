/*
 * Passes each candidate result point that ZXing reports while decoding into the viewfinder's
 * possibleResultPoints list, which this class only ever appends to.
 */
package app.scan.viewfinder;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import com.google.zxing.view.ViewfinderView;

public final class ViewfinderResultSink implements ResultPointCallback {
    public final ViewfinderView viewfinder;

    public ViewfinderResultSink(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint result) {
        viewfinder.possibleResultPoints.add(result);
    }
}
