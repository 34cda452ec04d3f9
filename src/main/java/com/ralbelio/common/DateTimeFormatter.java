package com.ralbelio.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

final public class DateTimeFormatter
{
    // Maps the caller's style code (0 = none, 1 = short, 2 = medium, 3 = long) to a DateFormat style
    static private int ConvertStyle(final int style)
    {
        switch (style)
        {
            case 1:  return DateFormat.SHORT;
            case 2:  return DateFormat.MEDIUM;
            case 3:  return DateFormat.LONG;
            default: return 0;
        }
    }

    static private DateFormat GetDateFormat(int dateStyle, int timeStyle)
    {
        // A style of 0 leaves that part out of the format
        if (dateStyle == 0)
            return DateFormat.getTimeInstance(ConvertStyle(timeStyle));

        if (timeStyle == 0)
            return DateFormat.getDateInstance(ConvertStyle(dateStyle));

        return DateFormat.getDateTimeInstance(ConvertStyle(dateStyle), ConvertStyle(timeStyle));
    }

    /**
     * Returns the default-locale pattern for the styles, or an empty string when the format has no
     * SimpleDateFormat pattern.
     */
    static public String GetPattern(int dateStyle, int timeStyle)
    {
        final DateFormat format = GetDateFormat(dateStyle, timeStyle);

        // The factory methods are declared to return DateFormat, so the type is checked before the
        // cast.
        if (!(format instanceof SimpleDateFormat))
            return "";

        return ((SimpleDateFormat) format).toPattern();
    }
}
