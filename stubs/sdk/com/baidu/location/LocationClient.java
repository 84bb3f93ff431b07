// Stand-in for the location SDK's client: takes fixes from Android's GPS provider and hands them
// to its listeners on the main looper, every scan span.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static boolean agreed;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener updates = location -> latest = location;
    private LocationClientOption option = new LocationClientOption();
    private Location latest;
    private boolean started;

    private final Runnable delivery = new Runnable() {
        @Override
        public void run() {
            if (!started) return;
            for (BDAbstractLocationListener listener : listeners) {
                listener.onReceiveLocation(new BDLocation(latest));
            }
            // Any positive span repeats here, while the SDK treats spans under 1000 ms as a single
            // fix.
            if (started && option.scanSpan > 0) handler.postDelayed(this, option.scanSpan);
        }
    };

    public static void setAgreePrivacy(boolean agree) {
        agreed = agree;
    }

    /** Refuses to be built before the user agreed to the privacy policy. */
    public LocationClient(Context context) {
        if (!agreed) throw new IllegalStateException("privacy policy not agreed: call setAgreePrivacy(true) first");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /** Starts listening to the GPS provider; the first delivery is posted at once. */
    public void start() {
        if (started) return;
        started = true;
        try {
            latest = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Only the GPS provider is used, whatever locationMode says, while the SDK's
            // high-accuracy mode also uses network positioning.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, updates, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no GPS provider: deliveries carry no fix
        }
        handler.post(delivery);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(delivery);
        locationManager.removeUpdates(updates);
        latest = null;
    }
}
