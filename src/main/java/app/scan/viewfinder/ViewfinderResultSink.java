package app.scan.viewfinder;

import b.c.c.n;
import b.c.c.o;

import com.google.zxing.view.ViewfinderView;

/**
 * Forwards every result to the viewfinder as it arrives, with no filtering.
 */
public final class ViewfinderResultSink implements o {
    public final ViewfinderView viewfinder;

    public ViewfinderResultSink(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void a(n result) {
        viewfinder.l.add(result);
    }
}
