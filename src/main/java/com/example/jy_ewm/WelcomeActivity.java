/*
 * Decides what happens when the app starts: privacy consent, then runtime permissions and network,
 * then online activation of the face engine, and finally MainActivity. onCreate reads the "AGREE"
 * flag from the "privacy" preferences. Without it, onCreate shows a consent dialog whose buttons
 * hand control to AgreeClickListener and DisagreeClickListener. With it, onCreate either requests
 * permissions with code 1 or checks the network and calls activateAndProceed. The permission
 * result, or a return from the app-details settings screen under code 0, leads to
 * activateAndProceed or to an alert. Activation results end in MainActivity, either directly or
 * through showAlert, whose only button also opens it.
 */
package com.example.jy_ewm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.camera.DeviceUtils;
import app.common.AgreeClickListener;
import app.common.DisagreeClickListener;
import app.common.PrivacyClickSpan;
import app.common.widget.LoadingDialog;
import app.material.util.AppUtils;

import app.init.Schedulers;
import app.reactive.Scheduler;
import app.reactive.core.operator.task.ScheduledTask;
import app.reactive.disposable.Disposable;
import app.scheduler.core.ImmediateScheduler;

import c.a.d_2;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;

import java.util.Objects;

public class WelcomeActivity extends Activity {
    // 应用所需的权限
    public static final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Public and static so code outside this activity can read them; both are set each time
     * onCreate builds the consent dialog, and privacyEnd is always privacyStart plus 6.
     */
    public static int privacyStart;
    public static int privacyEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // 获取用户隐私协议同意状态，如果已同意直接进行下一步
        SharedPreferences preferences = getSharedPreferences("privacy", Context.MODE_PRIVATE);
        // Defaults to false, so a first launch or cleared preferences always shows the consent
        // dialog.
        boolean isAgree = preferences.getBoolean("AGREE", false);
        if(isAgree){
            // 检查权限并申请
            if (!DeviceUtils.hasPermissions(this, permissions)){
                // 申请权限
                ActivityCompat.requestPermissions(this, permissions, 1);
            } else {
                // 检查网络连接
                if (!DeviceUtils.isNetworkAvailable(this)) {
                    // 无网络提示
                    showAlert(getString(R.string.notice), getString(R.string.network_error));
                } else {
                    // 权限和网络都正常，进行激活
                    activateAndProceed();
                }
            }

        } else {
            // 实例化privacy dialog
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show,null);
            //解析string.xml
            TextView tv = view.findViewById(R.id.userArgTv);
            // The marked phrase "《隐私政策》" is 6 characters including both book-title marks, which is
            // why privacyEnd adds 6.
            String text = getResources().getString(R.string.user_arg_content);
            privacyStart = text.indexOf("《隐私政策》");
            privacyEnd = privacyStart + 6;
            //使SpannableString接收
            SpannableString spannableString = new SpannableString(text);
            //改变文字颜色
            ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.action_sheet_blue));
            //带下划线文字
            UnderlineSpan span2 = new UnderlineSpan();

            PrivacyClickSpan clickSpan = new PrivacyClickSpan(this);

            // 颜色、下划线（不含书名号）和点击事件
            spannableString.setSpan(span1,privacyStart,privacyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // The underline is shrunk by one character at each end. For example, if the phrase
            // starts at index 10, colour and click cover 10 to 16 and the underline covers 11 to
            // 15, leaving the marks coloured but not underlined.
            spannableString.setSpan(span2,privacyStart+1,privacyEnd-1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableString.setSpan(clickSpan, privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            // Without a movement method the TextView does not pass clicks to the spans in its
            // text, so the click span would never fire.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            // 去除点击时的背景高亮
            tv.setHighlightColor(getResources().getColor(android.R.color.transparent));
            tv.setText(spannableString);

            LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.builder();
            loadingDialog.setTitle(getString(R.string.privacy_tips));
            // Index 1 puts the agreement text after the first child already in contentLayout
            // rather than at its top.
            loadingDialog.contentLayout.addView(view,1);
            // A non-cancelable dialog can't be dismissed with Back, so the user has to choose
            // agree or disagree.
            loadingDialog.dialog.setCancelable(false);
            loadingDialog.setPositiveButton(getString(R.string.agree), new AgreeClickListener(this));
            loadingDialog.setNegativeButton(getString(R.string.disagree), new DisagreeClickListener(this));
            loadingDialog.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onCreate uses code 1; other codes fall through untouched.
        if (requestCode == 1) {
            // 请求被中断时结果为空，视为未授权
            boolean ret = grantResults.length > 0;
            // 检查全部权限申请结果
            for (int grantResult : grantResults) {
                // One denied entry makes ret false for good. For example, results {0, -1} give
                // true and then false, because PERMISSION_GRANTED is 0 and a denial is -1.
                ret = ret && grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (ret) {
                // 如果权限申请成功，进行激活
                activateAndProceed();
            } else {
                // 如果权限申请失败
                LoadingDialog loadingDialog = new LoadingDialog(this);
                loadingDialog.builder();
                loadingDialog.setTitle(getString(R.string.notice));
                loadingDialog.setMessage(getString(R.string.permission_guide));
                loadingDialog.dialog.setCancelable(false);
                loadingDialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                loadingDialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens this app's own details page so the user can grant permissions by
                        // hand; code 0 routes the return to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 0);
                    }
                });
                loadingDialog.show();
            }
        }
    }

    /**
     * Calls FaceEngine.activeOnline inside the d_2 below and passes the code to the observer. MOK
     * and MERR_ASF_ALREADY_ACTIVATED both open MainActivity. Any other code shows an alert that
     * includes the code, and an error shows the same alert with the error.
     */
    public void activateAndProceed() {
        // 进行在线激活，并将激活结果传入observer
        d_2<Integer> onSubscribe = new d_2<Integer>() {
            @Override
            public void a(c.a.c_2<Integer> emitter) {
                new FaceEngine();
                // activeCode返回结果为0为激活成功
                Integer activeCode = FaceEngine.activeOnline(WelcomeActivity.this, "YOUR_APP_ID", "YOUR_SDK_KEY");
                c.a.j.e.a.b_2.a_2 createEmitter = (c.a.j.e.a.b_2.a_2) emitter;
                if (activeCode == null) {
                    createEmitter.a(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
                } else if (createEmitter.get() != c.a.j.a.b_2.DISPOSED) {
                    // 未被取消时才发送结果
                    createEmitter.a.f(activeCode);
                }
            }
        };
        // The subscribe function above is wrapped here, then handed to ScheduledTask with
        // Schedulers.scheduler, so the activation call runs on that scheduler.
        c.a.j.e.a.b_2 create = new c.a.j.e.a.b_2<>(onSubscribe);
        Scheduler subscribeScheduler = Schedulers.scheduler;
        Objects.requireNonNull(subscribeScheduler, "scheduler is null");
        c.a.b_2 source = new ScheduledTask<>(create, subscribeScheduler);
        // Results are delivered on this scheduler, so the observer's callbacks below run wherever
        // it dispatches them.
        Scheduler observeScheduler = c.a.g.a.a_2.a;
        Objects.requireNonNull(observeScheduler, "scheduler == null");
        int bufferSize = c.a.a_2.a;
        // A non-positive size is rejected before anything subscribes, so activation never starts
        // in that case.
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
        }
        c.a.e<Integer> observer = new c.a.e<Integer>() {
            @Override
            public void g(Disposable d) {// 对于激活操作不存在取消现象
            }

            @Override
            public void f(Integer activeCode) {
                // activeCode is an Integer compared with an int constant, so it is unboxed and
                // compared by value, not by reference.
                if (activeCode == ErrorInfo.MOK) {
                    // 跳转主界面
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    WelcomeActivity.this.finish();
                } else if (activeCode == ErrorInfo.MERR_ASF_ALREADY_ACTIVATED) {
                    // 已经激活过，同样跳转主界面
                    Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(intent);
                    WelcomeActivity.this.finish();
                } else {
                    // 激活失败返回具体提示
                    showAlert(getString(R.string.notice), getString(R.string.active_failed, activeCode));
                }
            }

            // Errors include the null-result case raised in the subscribe function; the message
            // shown is the throwable's toString.
            @Override
            public void e(Throwable e) {
                // 激活过程异常
                showAlert(getString(R.string.notice), e.toString());
            }

            @Override
            public void a() {

            }
        };
        Objects.requireNonNull(observer, "observer is null");
        // If observeScheduler is an ImmediateScheduler, the observer subscribes directly. Otherwise it is
        // wrapped in c_2 with a worker from observeScheduler. A NullPointerException propagates
        // unchanged. Any other non-fatal throwable is reported, then rethrown as a
        // NullPointerException with the original as its cause.
        try {
            if (observeScheduler instanceof ImmediateScheduler) {
                source.a(observer);
            } else {
                Scheduler.AbstractWorker worker = observeScheduler.createWorker();
                source.a(new c.a.j.e.a.c_2<>(observer, worker, false, bufferSize));
            }
            return;
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable ex) {
            AppUtils.throwIfFatal(ex);
            AppUtils.reportError(ex);
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(ex);
            throw npe;
        }
    }

    // 显示提示框
    public final void showAlert(String title, String message) {
        // Every alert in this activity comes through here, including the network error, failed
        // activation and missing permissions.
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.builder();
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        // Non-cancelable, so the only way out is the OK button.
        loadingDialog.dialog.setCancelable(false);
        loadingDialog.setNegativeButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing OK always opens MainActivity and finishes this screen, whatever the
                // alert was about.
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                WelcomeActivity.this.finish();
            }
        });
        loadingDialog.show();
    }

    // 系统Settings管理页面交互结果处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen opened with code 0 is handled. resultCode is not used; a fresh
        // permission check decides what happens next.
        if (requestCode == 0) {
            if (DeviceUtils.hasPermissions(this, permissions)) {
                activateAndProceed();
            } else {
                showAlert(getString(R.string.notice), getString(R.string.permission_notice));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so any toast shown through AppUtils is cancelled when this
        // screen goes away.
        AppUtils.cancelToast();
    }
}
