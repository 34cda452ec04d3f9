/*
 * Looks up translated strings by key from .strings assets, per table, for the active language.
 * localize picks a table, defaulting to "main". getTranslations then loads it once, trying the
 * file names from translationFiles in order, and caches the result in tables. A missing table or
 * key returns the key itself. Active and system language are read lazily from the default Locale
 * and kept in fields, so later Locale changes are not picked up.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Localization {
    private Context context;
    private String activeLanguage;
    private String systemLanguage;
    /**
     * Loaded tables by table name; a value is null when no file for that table could be read.
     */
    private HashMap<String, HashMap<String, String>> tables;
    private static final String TAG = "CalendarPlugin";
    public Localization(Context applicationContext) {
        tables = new HashMap<>();
        context = applicationContext;
    }

    private void setDefaultLanguage() {
        activeLanguage = defaultLanguage();
    }

    /**
     * Takes the first two characters, e.g. "en_US" gives "en"; a string shorter than two
     * characters throws StringIndexOutOfBoundsException.
     */
    private String shortLanguage(String fullLanguage) {
        return fullLanguage.substring(0, 2);
    }

    /**
     * Builds the asset base name without extension: table "main" with "de_DE" gives "de_DE_main",
     * or "de_main" with the short code; a null or empty table adds no suffix.
     */
    private String translationFileName(String table, String language, boolean localeIsShortCode) {
        String suffix = (table == null || table.isEmpty()) ? "" : "_" + table;
        String code = localeIsShortCode ? shortLanguage(language) : language;
        return code + suffix;
    }

    public String defaultLanguage() {
        return "en";
    }

    public String getActiveLanguage() {
        // An unset or empty active language is replaced by the system language and kept for later
        // calls.
        if (activeLanguage == null || activeLanguage.isEmpty()) {
            activeLanguage = getSystemLanguage();
        }
        return activeLanguage;
    }

    public String getActiveLanguageShort() {
        return shortLanguage(getActiveLanguage());
    }

    public String getSystemLanguage() {
        if (systemLanguage == null || systemLanguage.isEmpty()) {
            Locale locale = Locale.getDefault();
            // Language and country joined by an underscore, e.g. "en" and "US" give "en_US"; with
            // no country the result ends in a bare underscore, as "en_".
            systemLanguage = locale.getLanguage() + "_" + locale.getCountry();
        }
        return systemLanguage;
    }

    public String localize(String key) {
        return localize(key, "");
    }

    public String localize(String key, String table) {
        if (table == null || table.isEmpty()) {
            table = "main";
        }

        String language = getActiveLanguage();
        if (language.isEmpty()) {
            return key;
        }

        HashMap<String, String> translations = getTranslations(table);
        if (translations == null) {
            return key;
        }

        String translation = translations.get(key);
        return translation != null ? translation : key;
    }

    private HashMap<String, String> getTranslations(String table) {
        // containsKey, not get, decides, so a table that failed to load is stored as null and is
        // not retried on later calls.
        if (!tables.containsKey(table)) {
            HashMap<String, String> translations = getTranslationsFromResources(table);
            tables.put(table, translations);
        }
        return tables.get(table);
    }

    private HashMap<String, String> getTranslationsFromResources(String table) {
        // The first file that loads wins, e.g. for "de_DE" and table "main" the order is
        // de_DE_main, de_main, en_main.
        String[] fileNames = translationFiles(table);
        for (String fileName : fileNames) {
            HashMap<String, String> translations = loadTranslationsFromResources(fileName);
            if (translations != null) {
                return translations;
            }
        }
        return null;
    }

    private HashMap<String, String> loadTranslationsFromResources(String fileName) {
        AssetManager assetManager = context.getAssets();
        try {
            assetManager.list("");
            InputStream in = assetManager.open(fileName + ".strings");
            InputStreamReader reader = new InputStreamReader(in, Charset.forName("UTF-8"));
            Properties properties = new Properties();
            BufferedReader lines = new BufferedReader(reader);
            StringBuilder text = new StringBuilder();
            // Group 1 is the leading whitespace and opening quote; group 2 is the key body,
            // allowing backslash escapes, and stops before the closing quote.
            Pattern quotedKey = Pattern.compile("^(\\s*\")((?:[^\"\\\\]|\\\\.)*)");
            for (String line; (line = lines.readLine()) != null; ) {
                // A quoted key may hold spaces, '=' or ':', which end a Properties key unless
                // escaped.
                Matcher key = quotedKey.matcher(line);
                if (key.find()) {
                    // For example, "Good day" = "Hallo"; becomes "Good\ day" = "Hallo"; and
                    // Properties undoes the escape when loading.
                    line = key.group(1) + key.group(2).replaceAll("[\\s=:]", "\\\\$0") + line.substring(key.end());
                }
                text.append(line).append('\n');
            }
            properties.load(new StringReader(text.toString()));
            reader.close();
            in.close();

            Enumeration<Object> e = properties.keys();
            HashMap<String, String> table = new HashMap<>();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String prop = properties.getProperty(key);
                // Strips quoting by position: the key loses its first and last character and the
                // value its first and last two, e.g. key "hi" in quotes gives hi and value
                // "Hallo"; gives Hallo.
                table.put(key.substring(1, key.length() - 1), prop.substring(1, prop.length() - 2));
            }

            return table;
        } catch (IOException exception) {
            // Any read failure yields null, which makes getTranslationsFromResources move on to
            // the next file name.
            Log.e(TAG, "loadTranslationsFromResources.exception: " + exception.getMessage());
            return null;
        }
    }

    /**
     * The active language as given, then its two-letter code, then "en"; entries can repeat, as
     * when the active language is already "en".
     */
    public String[] translationFiles(String table) {
        return new String[]{
                translationFileName(table, getActiveLanguage(), false),
                translationFileName(table, getActiveLanguage(), true),
                translationFileName(table, defaultLanguage(), false)
        };
    }

    public static native void setApplicationContext(Context context);
}
