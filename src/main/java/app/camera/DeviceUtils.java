/*
 * Static helpers for the device and app: permission and network checks, package lookups, a
 * repeatable hardware-derived device id, parsing of pipe-separated code strings, and mapping of
 * numeric result codes to localized messages. Each method stands alone and needs at most a
 * Context, with no call order between them. Most failed lookups are caught and turned into a
 * fallback such as "UnKnown" or false instead of being thrown.
 */
package app.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.example.jy_ewm.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUtils {
    /**
     * Public mutable statics shared across the process. No method in this class reads or writes
     * them.
     */
    public static String captureImage;
    public static FaceFeature faceFeature;
    public static String packageName;
    public static String captureFeature;
    public static String checkImage;
    public static String recordResult;

    /**
     * Checks each permission against this process's pid and uid and ANDs the results. One denial
     * makes the answer false, but the loop still runs to the end. An empty array returns true, and
     * a null entry throws IllegalArgumentException.
     */
    public static boolean hasPermissions(Context context,String[] permissions){
        if(permissions.length == 0) return true;
        boolean status=true;
        for (String permission : permissions){
            Context appContext = context.getApplicationContext();
            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }
            status&=(appContext.checkPermission(permission,Process.myPid(),Process.myUid()) == PackageManager.PERMISSION_GRANTED);
        }
        return status;
    }

    /**
     * readLine drops line terminators, so a stream holding "a\nb" comes back as "ab". A read error
     * ends the loop and returns the text gathered so far. The stream is not closed here, so the
     * caller still owns it.
     */
    public static String readStream(InputStream is) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Compares the id of checkStr, the part before its first '|', with ids in originStr; a null
     * checkStr gives an empty id. Type 0 needs exactly three comma-separated codes that all share
     * that id, so "7|1,7|2,7|3" against "7|9" is true, while two codes give false. Types 1 to 3
     * read originStr as one "id|role" code and also need the role to equal the type's digit. Any
     * other type checks the id alone. For these non-zero types originStr must contain a '|' or the
     * role index is out of range.
     */
    public static boolean checkCodeMatch(String originStr, String checkStr, int type) {
        String checkCodeId = "";
        if (checkStr != null)
            checkCodeId = checkStr.split("\\|")[0];
        String codeRole = "";
        if (type == 0) {
            // All three codes must carry the same id
            String[] codeStrArr = originStr.split(",");
            if (codeStrArr.length != 3) return false;
            boolean codeIdMatch = true;
            for (int i = 0; i < codeStrArr.length; i++) {
                String codeStr = codeStrArr[i];
                String codeId = codeStr.split("\\|")[0];
                if (!codeId.equals(checkCodeId)) {
                    codeIdMatch = false;
                    break;
                }
            }
            return codeIdMatch;
        } else {
            boolean isCodeIdEquals = false;
            String codeId = originStr.split("\\|")[0];
            codeRole = originStr.split("\\|")[1];
            isCodeIdEquals = codeId.equals(checkCodeId);
            if (!isCodeIdEquals) return false;
            if (type == 1) {
                return codeRole.equals("1");
            } else if (type == 2) {
                return codeRole.equals("2");
            } else if (type == 3) {
                return codeRole.equals("3");
            } else {
                return isCodeIdEquals;
            }
        }
    }

    public static String getDeviceModel(){
        // Every whitespace run is removed, so "A B C" becomes "ABC", and a null MODEL yields
        // "UnKnown".
        return Build.MODEL!=null ? Build.MODEL.trim().replaceAll("\\s*", "") : "UnKnown";
    }

    public static String getAppPackageName(Context context){
        PackageManager packageManager=context.getPackageManager();
        String packageName;
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName=pi.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageName="UnKnown";
        }
        return packageName;
    }

    /**
     * Reads a stored enum name from the "ArcFaceDemo" preferences and defaults to ASF_OP_270_ONLY
     * when it is unset. A stored name that is not a constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static DetectFaceOrientPriority getOrientPriority(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ArcFaceDemo", Context.MODE_PRIVATE);
        String result = preferences.getString("ftOrientPriority", DetectFaceOrientPriority.ASF_OP_270_ONLY.name());
        return DetectFaceOrientPriority.valueOf(result);
    }

    /**
     * An uninstalled package throws NameNotFoundException, which is logged and leaves info null,
     * so the result is false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(info == null)
            return false;
        else
            return true;
    }

    /**
     * No active network gives null info and so false. Otherwise the result is that network's
     * availability flag.
     */
    public static boolean isNetworkAvailable(Context ctx){
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        if(activeNetworkInfo != null){
            return activeNetworkInfo.isAvailable();
        }
        return false;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        // Builds "35" plus one digit per build field, each the field's length mod 10, so a
        // 12-character BOARD adds 2. The hash of this nine-character string becomes the UUID's
        // high bits and the SERIAL hash its low bits, each int sign-extended to long. The same
        // build values give the same id on every call.
        StringBuilder sb = new StringBuilder();
        sb.append("35");

        sb.append(Build.BOARD.length() % 10)
                .append(Build.BRAND.length() % 10)
                .append(Build.CPU_ABI.length() % 10)
                .append(Build.DEVICE.length() % 10)
                .append(Build.MANUFACTURER.length() % 10)
                .append(Build.MODEL.length() % 10)
                .append(Build.PRODUCT.length() % 10);

        long serial;
        try {
            // SERIAL is read by reflection, so a missing field or an access error lands in the
            // catch. The fixed constant then keeps the id repeatable instead of failing.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString().hashCode();
        } catch (Exception exception) {
            serial = -905839116;
        }

        return new UUID(sb.toString().hashCode(), serial).toString();
    }

    /**
     * Maps an error code to a localized string resource. Unlisted codes fall to the default
     * resource. For -8, -7, -6 and -3, hasFaceFeature picks between two wordings, and -1001 and
     * -13 share one message.
     */
    public static String getErrorMessage(Context context, int errorCode, String desc, boolean hasFaceFeature){
        String msgCode = "";
        int stringId = 0;
        switch (errorCode){
            case -150:
                stringId = R.string.no_subinfo;
                break;
            case -18:
                stringId = R.string.sub_failer;
                break;
            case -17:
                stringId = R.string.wrong_location;
                break;
            case -1003:
                stringId = R.string.download_simple;
                break;
            case -1002:
                stringId = R.string.simple_null;
                break;
            case -1001:
                stringId = R.string.keep_level;
                break;
            case -1000:
                stringId = R.string.exception;
                break;
            case -103:
                // Puts desc between the use_number and qrcode texts. stringId stays 0, so the
                // lookup below leaves this text alone.
                msgCode = context.getString(R.string.use_number) + desc;
                msgCode += context.getString(R.string.qrcode);
                break;
            case -102:
                stringId = R.string.qrcode_used;
                break;
            case -101:
                stringId = R.string.subifo_error;
                break;
            case -100:
                stringId = R.string.auther_error;
                break;
            case -15:
                stringId = R.string.roll_much;
                break;
            case -14:
                stringId = R.string.move_much;
                break;
            case -13:
                stringId = R.string.keep_level;
                break;
            case -12:
                stringId = R.string.down_tips;
                break;
            case -11:
                stringId = R.string.up_tips;
                break;
            case -10:
                stringId = R.string.cuted;
                break;
            case -9:
                stringId = R.string.no_group;
                break;
            case -8:
                stringId = hasFaceFeature ? R.string.multiple_code : R.string.block_multiple_code;
                break;
            case -7:
                stringId = hasFaceFeature ? R.string.qrcode_error : R.string.block_qrcode_error;
                break;
            case -6:
                stringId = hasFaceFeature ? R.string.code_disaccord : R.string.block_code_disaccord;
                break;
            case -5:
                stringId = R.string.sample_subcode_error;
                break;
            case -4:
                stringId = R.string.sample_qrcode_error;
                break;
            case -3:
                stringId = hasFaceFeature ? R.string.subcode_error : R.string.block_subcode_error;
                break;
            case -2:
                stringId = R.string.simple_error;
                break;
            case -1:
                stringId = R.string.unknow_error;
                break;
            default:
                stringId = R.string.dubious_block;
                break;
        }
        // Only the -103 message is built from text instead of a single resource
        if(stringId != 0){
            msgCode = context.getString(stringId);
        }
        return msgCode;
    }
}
