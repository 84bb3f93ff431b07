/*
 * Encodes the activity's bitmap to Base64 into the static DeviceUtils.captureImage, then returns
 * RESULT_OK and finishes. setResult carries no data intent, so the image travels only through that
 * static field.
 */
package app.ui.common;

import android.app.Activity;
import android.view.View;

import app.camera.Base64Codec;
import app.camera.DeviceUtils;

import com.example.jy_ewm.ShowPictureActivity;

/**
 * 相似度过低仍确认上传：与ShowPictureActivity的确定分支一样保存图片并返回
 */
public class ConfirmUploadListener implements View.OnClickListener {
    public ShowPictureActivity activity;

    public ConfirmUploadListener(ShowPictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DeviceUtils.captureImage = Base64Codec.encodeBitmapToBase64(activity.bitmap);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
