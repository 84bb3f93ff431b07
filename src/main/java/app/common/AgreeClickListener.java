/*
 * Stores true under AGREE in the private "privacy" preferences, then starts a fresh
 * WelcomeActivity and finishes the current one.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.example.jy_ewm.WelcomeActivity;

/**
 * 同意隐私政策：保存同意状态，然后像之后的每次启动一样继续（权限、网络、激活）
 */
public class AgreeClickListener implements View.OnClickListener {
    public WelcomeActivity activity;

    public AgreeClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit();
        editor.putBoolean("AGREE", true);
        // commit writes synchronously, so the flag is saved before the new WelcomeActivity starts.
        editor.commit();
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
        activity.finish();
    }
}
