/*
 * Installs a global crash handler and initializes the Baidu Map SDK when the process starts,
 * agreeing to its privacy terms first and setting BD09LL coordinates afterwards. Also holds a
 * decoder built with the same arguments as GroupCheckActivity's.
 */
package com.example.jy_ewm;

import android.app.Application;

import app.base.core.CrashHandler;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.common.BaiduMapSDKException;
import com.jycv;

public class MyApplication extends Application {
    public jycv decoder = new jycv(3, (double) 11 / 150, 0.15, 3);

    @Override
    public void onCreate() {
        super.onCreate();

        // 设置全局未捕获异常处理器
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        SDKInitializer.setAgreePrivacy(this, true);
        try {
            SDKInitializer.initialize(this);
        } catch (BaiduMapSDKException e) {
            e.printStackTrace();
        }
        SDKInitializer.setCoordType(CoordType.BD09LL);
    }
}
