// Replacement of the maker's library: date helpers.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** Now. */
    public static Date getCurrentTime() {
        return new Date();
    }

    /** The first day of the date's month, at 00:00:00. */
    public static Date getMinMonthDate(Date date) {
        Calendar c = startOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day of the date's month, at 23:59:59.999 (so a "<=" bound takes the whole day). */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = endOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses the start of the text leniently (trailing text is ignored); a start that does not fit the pattern throws IllegalArgumentException. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The date the given number of days earlier. */
    public static Date getLastDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    /** The start (true: 00:00:00) or the end (false: 23:59:59.999) of the date's day. */
    public static Date getDataFormat(Date date, boolean start) {
        return (start ? startOfDay(date) : endOfDay(date)).getTime();
    }

    /** The date at 00:00:00. */
    public static Date truncateDate(Date date) {
        return startOfDay(date).getTime();
    }

    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar endOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c;
    }
}
