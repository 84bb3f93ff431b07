/*
 * Only forwards the click to ShowPictureActivity.discardPicture, so deleting the picture and
 * starting over are handled there.
 */
package app.ui.common;

import android.view.View;

import com.example.jy_ewm.ShowPictureActivity;

/**
 * 取消上传：删除图片并重新拍摄
 */
public class CancelUploadListener implements View.OnClickListener {
    public ShowPictureActivity activity;

    public CancelUploadListener(ShowPictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.discardPicture();
    }
}
