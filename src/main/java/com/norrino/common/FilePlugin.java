/*
 * Reports whether a URL string can be opened for reading, through one lazily created shared
 * instance. Every failure gives false.
 */
package com.norrino.common;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

@SuppressWarnings("unused")
public class FilePlugin {
    static FilePlugin instance = null;
    public static FilePlugin getInstance() {
        if (instance == null) {
            instance = new FilePlugin();
        }
        return instance;
    }

    private FilePlugin() { }

    public boolean Exists (String cPath) {
        try {
            URL url = new URL(cPath);
            try (InputStream stream = url.openStream()) {
                return stream != null;
            }
        } catch (FileNotFoundException e) {
            // A missing resource returns false without logging. Any other failure, such as a
            // malformed URL, is logged first.
            return false;
        } catch (Exception e) {
            Log.e("Vito", e.getLocalizedMessage());
            e.printStackTrace();
            return false;
        }
    }
}
