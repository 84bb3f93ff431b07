/*
 * Only finishes the given activity; no answer is stored, so nothing is remembered for the next
 * launch.
 */
package app.common;

import android.app.Activity;
import android.view.View;

/**
 * 不同意隐私政策：关闭应用
 */
public class DisagreeClickListener implements View.OnClickListener {
    public Activity activity;

    public DisagreeClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
