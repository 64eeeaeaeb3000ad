// Stand-in for the host platform: the user's date format.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class KDDateFormatUtils {

    private KDDateFormatUtils() {
    }

    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
