/*
 * Robolectric tests that set the device locale through resource qualifiers. They check TimeInfo's
 * first day of the week and DateTimeFormatter's patterns against the java.text patterns for the
 * same locale.
 */
package com.ralbelio;

import static org.junit.Assert.assertEquals;

import com.ralbelio.common.DateTimeFormatter;
import com.ralbelio.time.TimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleFormatsTest {

    @Test
    @Config(qualifiers = "de-rDE")
    public void weekStartsOnMondayInGermany() {
        // The test expects 1 for de-DE and 7 for en-US. These are not java.util.Calendar
        // constants, where Monday is 2 and Sunday is 1.
        assertEquals(1, TimeInfo.getFirstDayOfWeek());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void weekStartsOnSundayInTheUnitedStates() {
        assertEquals(7, TimeInfo.getFirstDayOfWeek());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void patternsFollowTheStyles() {
        Locale us = Locale.US;
        // In GetPattern(date, time), the test maps 0 to no part, 1 to SHORT, 2 to MEDIUM and 3 to
        // LONG. So GetPattern(1, 0) is the short date alone, and GetPattern(3, 1) is a long date
        // with a short time. This numbering differs from DateFormat's own constants, where SHORT
        // is 3 and LONG is 1.
        assertEquals(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, us)).toPattern(),
                DateTimeFormatter.GetPattern(1, 0));
        assertEquals(((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, us)).toPattern(),
                DateTimeFormatter.GetPattern(0, 2));
        assertEquals(((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, us)).toPattern(),
                DateTimeFormatter.GetPattern(3, 1));
    }
}
