/*
 * Checks how Localization picks translation tables from the device locale that each test sets
 * through Robolectric qualifiers, and how localize resolves keys. Under de-rDE the candidate list
 * runs from the full locale, to the short language, to English. A German lookup then takes its
 * value from the German table and does not fall back to English key by key. Unknown keys and
 * unknown tables both give the key back unchanged.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {

    private static Localization localization() {
        return new Localization(UnityHost.start().getApplicationContext());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void findsTheShortLanguageTableThenEnglish() {
        Localization localization = localization();
        assertEquals("de_DE", localization.getActiveLanguage());
        assertEquals("de", localization.getActiveLanguageShort());
        // Candidate names are the table name prefixed by, in order, the full locale, the short
        // language and en; here "main" gives de_DE_main, de_main, en_main.
        assertArrayEquals(new String[]{"de_DE_main", "de_main", "en_main"}, localization.translationFiles("main"));

        assertEquals("Kalender", localization.localize("title"));
        // The de table is used whole: a key it lacks is not looked up in English.
        assertEquals("night", localization.localize("night", "main"));
        // Naming another table builds its own candidate list from the sky files instead of main;
        // sun resolves there to Sun.
        assertEquals("Sun", localization.localize("sun", "sky"));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void defaultsToTheMainTableAndReturnsMissingKeys() {
        Localization localization = localization();
        // A null or empty table name falls back to the main table, as the one-argument form does.
        assertEquals("Good night", localization.localize("night", null));
        assertEquals("Calendar", localization.localize("title", ""));
        assertEquals("absent", localization.localize("absent"));
        assertEquals("Good morning", localization.localize("good morning"));
        // A table name with no files behind it returns the key itself, just like a missing key.
        assertEquals("sun", localization.localize("sun", "no_such_table"));
    }
}
