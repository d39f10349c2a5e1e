/*
 * Provides date helpers built on a new SimpleDateFormat per call and a default-time-zone Calendar.
 * They format dates as yyyy-MM-dd, compare dates exactly or by day only, and add days or months.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {
    private static final String SHORT_DATE = "yyyy-MM-dd";

    /** 短日期格式 yyyy-MM-dd（每次新建，线程安全） */
    public static SimpleDateFormat getShortDate() {
        return new SimpleDateFormat(SHORT_DATE);
    }

    public static String formatToString(Date date) {
        return getShortDate().format(date);
    }

    /** 比较两个时间点：小于返回负数，相等返回0，大于返回正数 */
    public static int compareDate(Date date1, Date date2) {
        // Both dates must be non-null. The comparison is to the millisecond, so two times on the
        // same day are not equal.
        return Long.compare(date1.getTime(), date2.getTime());
    }

    /** 只比较日期部分（忽略时分秒） */
    public static int compareShortDate(Date date1, Date date2) {
        // Compares the formatted day strings, which sort in date order for four-digit years. For
        // example, 2026-01-31 23:59 and 2026-01-31 00:00 compare equal.
        return formatToString(date1).compareTo(formatToString(date2));
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** 加自然月：月末超出目标月天数时取目标月最后一天 */
    public static Date addNaturalMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    /**
     * Calendar.add clamps the day of month. For example, adding one month to 2027-01-31 gives
     * 2027-02-28, and negative amounts move the date backwards.
     */
    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
