package b.a.a.a;

import java.io.File;

public final class a_2 {

    /**
     * Path of the file name inside dir. Doubled or trailing separators in dir are dropped, so
     * "/sdcard/img//" and "a.jpg" give "/sdcard/img/a.jpg".
     */
    public static String f(String dir, String name) {
        return new File(dir, name).getPath();
    }
}
