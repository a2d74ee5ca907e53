/*
 * Compares the external storage state with MEDIA_MOUNTED, so read-only, removed or shared states
 * all return false.
 */
package www.videt.test.utils;

import android.os.Environment;

/**
 * 存储卡状态
 */
public class SdCardUtil {

    /** 存储卡已挂载且可写 */
    public static boolean hasSdCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
