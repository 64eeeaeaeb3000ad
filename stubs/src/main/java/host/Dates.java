// Stand-in for the host platform: dates written as text (scripts, typed values, filter values, the store's TO_DATE).
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Dates {
    private Dates() {
    }

    /** Today at 00:00:00. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 'yyyy-MM-dd', 'yyyy-MM-dd HH:mm:ss', or "today" / "now" with an optional day shift ("today-3", "now+1"). */
    public static Date parse(String text) {
        String t = text.trim();
        if (t.startsWith("today") || t.startsWith("now")) {
            Calendar c = Calendar.getInstance();
            c.setTime(t.startsWith("today") ? today() : new Date());
            String shift = t.replaceFirst("^(today|now)", "");
            if (!shift.isEmpty()) {
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(shift.replace("+", "")));
            }
            return c.getTime();
        }
        try {
            return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }
}
