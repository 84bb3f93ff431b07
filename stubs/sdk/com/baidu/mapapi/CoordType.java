// Stand-in for the map SDK's coordinate systems.
package com.baidu.mapapi;

public enum CoordType {
    /**
     * The SDK also has GCJ02.
     */
    BD09LL
}
