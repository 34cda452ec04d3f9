/*
 * Gives native code file, asset, preference, time zone and download helpers on top of the
 * application context. Reads return null and writes return false on I/O failure, logging the
 * cause. Downloads go through downloadData, which prepares the parent directory and runs a
 * DownloadFile task. The request is made conditional by the file's modification time or by an ETag
 * saved beside the file. The outcome reaches native code through downloadCallback as a
 * DownloadStatus value, and a fresh ETag is written to the path plus ".etag" only after a complete
 * download.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

public final class PlatformApi {
    private final Context context;
    private static final String TAG = "CalendarPlugin";

    /**
     * Each constant carries the integer that downloadCallback sends to native code.
     */
    public enum DownloadStatus {
        COMPLETE(0),
        NOT_MODIFIED(1),
        ERROR(2),
        WRITE_ERROR(3);

        private final int value;

        private DownloadStatus(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    public PlatformApi(Context applicationContext) {
        context = applicationContext;
    }

    public String combinePath(String basePath, String pathComponent) {
        // Joins by java.io.File rules, e.g. "/data/cache" and "a/b.txt" give
        // "/data/cache/a/b.txt".
        File file = new File(basePath);
        return new File(file, pathComponent).getPath();
    }

    public String combineCachePath(String pathComponent) {
        return combinePath(context.getCacheDir().getPath(), pathComponent);
    }

    public String combineContainerPath(String containerId, String pathComponent) {
        return null;
    }

    public String combineTempPath(String pathComponent) {
        // Temporary files share the application's cache directory.
        return combineCachePath(pathComponent);
    }

    public String encodeUrl(String url) {
        try {
            // Form-encodes the whole string, so '/' and ':' are escaped too and spaces become '+',
            // e.g. "a b/c" gives "a+b%2Fc".
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException exception) {
            Log.e(TAG, exception.getMessage());
            return url;
        }
    }

    public String readTextFile(String path) {
        String result = null;
        try {
            File file = new File(path);
            // A missing file returns null without logging anything.
            if (!file.exists()) {
                return null;
            }
            FileInputStream stream = new FileInputStream(file);
            result = readTextStream(stream);
            stream.close();
        } catch (FileNotFoundException notFound) {
            Log.e(TAG, notFound.getMessage());
        } catch (IOException exception) {
            Log.e(TAG, exception.getMessage());
        }

        return result;
    }

    public String readTextResource(String filename) {
        AssetManager assetManager = context.getAssets();
        String result = null;
        try {
            assetManager.list("");
            InputStream in = assetManager.open(filename);
            result = readTextStream(in);
            in.close();
        } catch (IOException exception) {
            Log.e(TAG, exception.getMessage());
        }
        return result;
    }

    public boolean writeTextFile(String path, String text) {
        try {
            // Missing parent directories are created first.
            if (!createFilePath(path)) {
                return false;
            }

            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(file, false);
            // getBytes uses the platform default charset, and append is false, so any old content
            // is replaced.
            stream.write(text.getBytes());
            stream.close();
            return true;
        } catch (IOException exception) {
            Log.e(TAG, exception.getMessage());
            return false;
        }
    }

    public byte[] readBinFile(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            FileInputStream stream = new FileInputStream(file);
            int size = (int)file.length();
            byte[] buffer = new byte[size];
            // One read call must return the whole file, or the size check below returns null; an
            // empty file yields an empty array.
            int readBytes = stream.read(buffer);
            stream.close();
            if (size != readBytes) {
                Log.e(TAG, "Size of file " + path + " is wrong");
                return null;
            }

            return buffer;
        } catch (IOException exception) {
            Log.e(TAG, exception.getMessage());
            return null;
        }
    }

    public boolean writeBinFile(String path, byte[] data) {
        try {
            if (!createFilePath(path)) {
                return false;
            }

            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream stream = new FileOutputStream(file, false);
            stream.write(data);
            stream.close();
            return true;
        }
        catch (IOException error) {
            Log.e(TAG, error.getMessage());
            return false;
        }
    }

    public String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public int getTimeZoneOffset(String timeZone) {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        Calendar calendar = GregorianCalendar.getInstance(tz);
        // The offset at the current instant, so daylight saving is included; milliseconds become
        // seconds, e.g. 3600000 gives 3600. An unknown ID makes getTimeZone fall back to GMT,
        // giving 0.
        int offset = tz.getOffset(calendar.getTimeInMillis());
        return offset / 1000;
    }

    public String[] readPreferences(String[] keys, String containerId) {
        containerId = preferencesContainerName(containerId);
        SharedPreferences preferences = context.getSharedPreferences(containerId, Context.MODE_PRIVATE);
        String[] values = new String[keys.length];
        Map<String, ?> allValues = preferences.getAll();
        int i = 0;
        for (String key : keys) {
            Object value = allValues.get(key);
            // Absent keys come back as null in the same position, and stored values of any type
            // are turned into strings with toString.
            values[i] = value != null ? value.toString() : null;
            ++i;
        }
        return values;
    }

    public void writePreferences(String[] keys, String[] values, String containerId) {
        containerId = preferencesContainerName(containerId);
        SharedPreferences preferences = context.getSharedPreferences(containerId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // keys and values are paired by index, so values needs at least as many entries as keys;
        // commit writes synchronously before returning.
        for (int i = 0; i < keys.length; ++i) {
            editor.putString(keys[i], values[i]);
        }
        editor.commit();
    }

    public static native void setApplicationContext(Context context);
    public static native void downloadCallback(int callbackId, int status);

    public void downloadDataWithIfModifiedSinceCheck(final String url, final String path, final int callbackId) {
        try {
            URL theUrl = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection) theUrl.openConnection();
            long time = fileModifiedTime(path);
            // Zero means no local file, so no If-Modified-Since header is sent and the server is
            // asked for the full body.
            if (time != 0) {
                httpConnection.setIfModifiedSince(time);
            }
            downloadData(theUrl, httpConnection, path, callbackId);
        }
        catch (IOException error) {
            Log.e(TAG, error.getMessage());
            // A malformed URL or a failure to open the connection reports ERROR at once, without
            // starting the background task.
            downloadCallback(callbackId, DownloadStatus.ERROR.getValue());
        }
    }

    public void downloadDataWithETagCheck(String url, final String path, final int callbackId) {
        try {
            URL theUrl = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection) theUrl.openConnection();
            // The ETag saved by an earlier complete download to the same path, or null when none
            // was stored.
            String etag = loadEtag(path);
            if (etag != null) {
                httpConnection.addRequestProperty("If-None-Match", etag);
            }
            downloadData(theUrl, httpConnection, path, callbackId);
        }
        catch (IOException error) {
            Log.e(TAG, error.getMessage());
            downloadCallback(callbackId, DownloadStatus.ERROR.getValue());
        }
    }

    private interface DownloadDelegate {
        void onDownloadCompleted(final DownloadStatus status);
        void onSaveEtag(final String etag);
    }

    /**
     * The request runs off the main thread, and onPostExecute delivers the result on the main
     * thread; the ETag found in the background is kept in a field for that step.
     */
    private class DownloadFile extends AsyncTask<HttpURLConnection, Void, DownloadStatus> {
        private URL url;
        private String path;
        private DownloadDelegate delegate;
        private String etag;

        public DownloadFile(URL fileUrl, String localPath, DownloadDelegate downloadDelegate) {
            url = fileUrl;
            path = localPath;
            delegate = downloadDelegate;
        }

        @Override
        protected DownloadStatus doInBackground(HttpURLConnection... connections) {
            try {
                HttpURLConnection connection = connections[0];
                connection.connect();

                int responseCode = connection.getResponseCode();
                // A 304 counts as NOT_MODIFIED only while the local file still exists; otherwise
                // it falls into the error branch below.
                if ((responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) && new File(path).exists()) {
                    return DownloadStatus.NOT_MODIFIED;
                }

                // Any redirect or error status gives ERROR, and the local file is left untouched.
                if (responseCode >= 300) {
                    return DownloadStatus.ERROR;
                }

                // The body is read from the same response, so the saved ETag matches the data.
                InputStream input = new BufferedInputStream(connection.getInputStream());
                // Opening the output truncates any older copy before the body is written.
                OutputStream output = new FileOutputStream(path);
                try {
                    byte[] data = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                } finally {
                    output.close();
                    input.close();
                }

                // Read after the body; an absent or empty header leaves the field null, so no ETag
                // is saved.
                String etag = connection.getHeaderField("ETag");
                if (etag != null && !etag.isEmpty()) {
                    this.etag = etag;
                }

                return DownloadStatus.COMPLETE;
            }
            catch (IOException error) {
                Log.e(TAG, Log.getStackTraceString(error));
                // Network and file failures are both reported as WRITE_ERROR.
                return DownloadStatus.WRITE_ERROR;
            }
        }
        @Override
        protected void onPostExecute(DownloadStatus status) {
            if (delegate == null) {
                return;
            }
            // The ETag is saved before the completion callback, so it is already on disk when
            // native code is notified.
            if (status == DownloadStatus.COMPLETE && etag != null) {
                delegate.onSaveEtag(etag);
            }
            delegate.onDownloadCompleted(status);
        }
    }

    private void downloadData(URL url, HttpURLConnection connection, final String path, final int callbackId) {
        // Reports WRITE_ERROR before any network work when the parent directory cannot be
        // prepared.
        if (!createFilePath(path)) {
            downloadCallback(callbackId, DownloadStatus.WRITE_ERROR.getValue());
            return;
        }

        DownloadDelegate delegate = new DownloadDelegate() {
            @Override
            public void onDownloadCompleted(DownloadStatus status) {
                downloadCallback(callbackId, status.getValue());
            }

            @Override
            public void onSaveEtag(String etag) {
                PlatformApi.this.saveEtag(path, etag);
            }
        };
        // The caller configured the connection but did not open it; the task connects it in the
        // background.
        new DownloadFile(url, path, delegate).execute(connection);
    }

    private boolean createFilePath(String filePath)
    {
        try {
            // Works on the parent directory, e.g. "/a/b/c.txt" gives "/a/b".
            String path = removeLastPathComponent(filePath);
            File file = new File(path);
            if (file.exists()) {
                return true;
            }

            file.mkdirs();
            return true;
        }
        catch (SecurityException error) {
            Log.e(TAG, error.getMessage());
            return false;
        }
    }

    /**
     * Cuts at the last '/', e.g. "cache/x/y.json" gives "cache/x"; a path without '/' comes back
     * unchanged, so for "y.json" the name itself is treated as the directory.
     */
    private String removeLastPathComponent(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return filePath;
        }

        int lastPathSeparatorPlace = filePath.lastIndexOf("/");
        if (lastPathSeparatorPlace == -1) {
            return filePath;
        }

        return filePath.substring(0, lastPathSeparatorPlace);
    }

    private long fileModifiedTime(String path) {
        File file = new File(path);
        if (!file.exists()) {
            // Zero stands for a missing file, which the callers read as "no conditional header".
            return 0;
        }

        return file.lastModified();
    }

    private String etagPath(String dataPath) {
        // For example, "feed.json" gives "feed.json.etag".
        return dataPath + ".etag";
    }

    private String loadEtag(String dataPath) {
        return readTextFile(etagPath(dataPath));
    }

    private void saveEtag(String dataPath, String etag) {
        writeTextFile(etagPath(dataPath), etag);
    }

    private String preferencesContainerName(String containerId) {
        // A null or empty name maps to the store named "Default".
        if (containerId == null || containerId.length() == 0) {
            containerId = "Default";
        }
        return containerId;
    }

    private String readTextStream(InputStream stream) {
        String result = null;
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            // readLine drops each terminator, so the platform separator is appended after every
            // line.
            while ((result = bufferedReader.readLine()) != null) {
                builder.append(result + System.getProperty("line.separator"));
            }
            // Drop the trailing line separator, if any was appended
            int lastSeparator = builder.lastIndexOf(System.getProperty("line.separator"));
            // Only one character is deleted, which removes the whole separator when it is "\n", as
            // on Android; e.g. the lines a and b are rebuilt as "a\nb\n" and returned as "a\nb".
            if (lastSeparator >= 0) {
                builder.deleteCharAt(lastSeparator);
            }
            result = builder.toString();
            bufferedReader.close();
        } catch (IOException exception) {
            Log.e(TAG, exception.getMessage());
        }

        return result;
    }
}
