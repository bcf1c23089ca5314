// Replacement for the maker's library class, which can't be had: written from how this program calls it.
package st.utils.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The device counts time in seconds and milliseconds since 2000-01-01 00:00:00 local time.
 */
public class TimeUtils {

    private static long epoch2000() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return c.getTimeInMillis();
    }

    public static long getCurrentTimeInMsecSince2000() {
        return System.currentTimeMillis() - epoch2000();
    }

    public static Date cvtSecondsSince2000ToDate(long sec) {
        return new Date(epoch2000() + sec * 1000L);
    }

    /**
     * Java time in milliseconds of a device time.
     */
    public static long getMsecFromTimeSince2000(int sec, int msec) {
        return epoch2000() + (sec & 0xFFFFFFFFL) * 1000L + msec;
    }

    public static Date cvtMsecondsToDate(long ms) {
        return new Date(ms);
    }

    public static String formatTimeInSecSince2000(long sec) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(cvtSecondsSince2000ToDate(sec));
    }

    public static String formatTimeInMsecSince2000(int sec, int msec) {
        return formatTime(new Date(getMsecFromTimeSince2000(sec, msec)), false);
    }

    /**
     * timeOnly gives hours, minutes and seconds; otherwise the date and the time with
     * milliseconds.
     */
    public static String formatTime(Date date, boolean timeOnly) {
        return new SimpleDateFormat(timeOnly ? "HH:mm:ss" : "dd.MM.yyyy HH:mm:ss.SSS").format(date);
    }

    public static String formatDate(Date date, boolean fullYear) {
        return new SimpleDateFormat(fullYear ? "dd.MM.yyyy" : "dd.MM.yy").format(date);
    }
}
