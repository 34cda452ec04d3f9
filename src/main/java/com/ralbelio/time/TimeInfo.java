/*
 * Returns the default locale's first weekday as an ISO number, 1 for Monday to 7 for Sunday. Below
 * API 26 it always returns 1.
 */
package com.ralbelio.time;

import android.os.Build;

import java.time.DayOfWeek;
import java.time.temporal.WeekFields;
import java.util.Locale;

public class TimeInfo {

    static public int getFirstDayOfWeek() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return 1;
        } else {
            WeekFields weekFields = WeekFields.of(Locale.getDefault());
            final DayOfWeek firstDay = weekFields.getFirstDayOfWeek();
            return firstDay.getValue();
        }
    }

}
