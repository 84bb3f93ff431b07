/*
 * Opens the update download dialog and starts the download. It fills MainActivity's download
 * fields first: the target directory, the cancel flag and a horizontal progress bar capped at 100.
 * Then it shows a LoadingDialog that the back key cannot dismiss, and only then starts the
 * DownloadTask thread, which is created after those fields are set. The Cancel button neither
 * closes the dialog nor stops the thread itself; it only raises cancelDownload.
 */
package app.ui.main;

import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import app.common.widget.LoadingDialog;

import com.example.jy_ewm.MainActivity;
import com.example.jy_ewm.R;

/**
 * 点击“更新”：显示下载进度对话框并开始下载安装包
 */
public class UpdateClickListener implements View.OnClickListener {
    public MainActivity activity;

    public UpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.downloadDir = Environment.getExternalStorageDirectory() + "/QRAPP_EWM/download";
        // Reset on every click, so a cancel left over from an earlier download does not stop this
        // one.
        activity.cancelDownload = false;
        activity.progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        activity.progressBar.setMax(100);
        activity.downloadDialog = new LoadingDialog(activity);
        activity.downloadDialog.builder();
        activity.downloadDialog.setTitle(activity.getString(R.string.update_tips));
        // Index 1 puts the bar after the layout's first child, so contentLayout must already hold
        // at least one child or addView throws.
        activity.downloadDialog.contentLayout.addView(activity.progressBar, 1);
        activity.downloadDialog.dialog.setCancelable(false);
        activity.downloadDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.cancelDownload = true;
            }
        });
        activity.downloadDialog.show();
        activity.new DownloadTask().start();
    }
}
