package ru.solvetor.util;

import android.content.Context;

import ru.solvetor.R;

/**
 * Writes a duration for people to read.
 */
public class HumanTime {
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * The duration in days, hours, minutes and seconds, leaving out the parts that are zero: 90000
     * gives "1 min 30 s".
     */
    public static String exactly(long millis, Context context) {
        long[] units = {DAY, HOUR, MINUTE, SECOND};
        int[] names = {R.string.human_time_days, R.string.human_time_hours,
                R.string.human_time_minutes, R.string.human_time_seconds};

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            long count = millis / units[i];
            millis %= units[i];
            if (count > 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(count).append(' ').append(context.getString(names[i]));
            }
        }
        return sb.toString();
    }
}
