// Stand-in for the location SDK's listener: receives each fix LocationClient delivers.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
