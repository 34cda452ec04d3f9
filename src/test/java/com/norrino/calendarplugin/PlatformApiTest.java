/*
 * Exercises PlatformApi against a cache directory under the started app. It covers text and binary
 * round trips, bundled text resources, URL encoding, time zone offsets, preferences, and
 * conditional downloads. Downloads run off the test thread and report back through UnityHost.calls
 * as downloadCallback(id, code) strings, which awaitCallbacks polls and clears. A local HttpServer
 * answers with an ETag and returns 304 to any conditional request, so the second fetch of a path
 * shows the cached case.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrino.UnityHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformApiTest {
    private PlatformApi api;
    private String dir;

    @Before
    public void setUp() {
        api = new PlatformApi(UnityHost.start().getApplicationContext());
        // Every test path sits under this cache subdirectory; nested parts such as a/b are created
        // by the write calls themselves.
        dir = api.combineCachePath("data");
    }

    @Test
    public void filesAreWrittenAndReadBack() throws Exception {
        String text = api.combinePath(dir, "a/b/notes.txt");
        assertEquals(true, api.writeTextFile(text, "line 1\nline 2\n"));
        // The trailing newline written above is not returned: two lines come back joined by a
        // single newline.
        assertEquals("line 1\nline 2", api.readTextFile(text));
        assertNull(api.readTextFile(api.combinePath(dir, "missing.txt")));

        String bin = api.combinePath(dir, "c/data.bin");
        assertEquals(true, api.writeBinFile(bin, new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, api.readBinFile(bin));
        // Both files must be closed after their reads and writes, so UnityHost counts no open
        // handles on either.
        assertEquals(0, UnityHost.openHandles(new File(text)) + UnityHost.openHandles(new File(bin)));
        assertNull(api.readBinFile(api.combinePath(dir, "missing.bin")));

        // Reads a bundled resource by file name, the same de_main table LocalizationTest reads,
        // and yields null when the name is absent.
        assertEquals("\"title\" = \"Kalender\";", api.readTextResource("de_main.strings"));
        assertNull(api.readTextResource("missing.strings"));
    }

    @Test
    public void urlsZonesAndPreferences() {
        // Form-style encoding: the space becomes + and the slash becomes %2F.
        assertEquals("a+b%2Fc", api.encodeUrl("a b/c"));
        // The offset is in seconds: Tokyo is nine hours ahead, 9 * 3600 = 32400; an unknown zone
        // id gives 0.
        assertEquals(9 * 3600, api.getTimeZoneOffset("Asia/Tokyo"));
        assertEquals(0, api.getTimeZoneOffset("Nowhere/Town"));

        // A null file name, as in the read with "" below, means the default preferences; zoom is
        // written but never read back.
        api.writePreferences(new String[]{"city", "zoom"}, new String[]{"Oslo", "3"}, null);
        // sky was never written, so its slot is null; the array keeps the order of the keys asked
        // for.
        assertArrayEquals(new String[]{"Oslo", null}, api.readPreferences(new String[]{"city", "sky"}, ""));
        // A different preferences name does not see city, so the single slot is null.
        assertArrayEquals(new String[]{null}, api.readPreferences(new String[]{"city"}, "Other"));
    }

    /** Waits for the download's callbacks, and clears them once read. */
    private static List<String> awaitCallbacks() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // callbacks posted there can run.
        for (int i = 0; i < 500 && UnityHost.calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Copies the calls into a fixed list before clearing, so the returned list stays the same
        // while the next download appends.
        List<String> calls = Arrays.asList(UnityHost.calls.toArray(new String[0]));
        UnityHost.calls.clear();
        return calls;
    }

    @Test
    public void downloadsAreConditional() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A request counts as conditional if it carries the served ETag in If-None-Match or
            // has any If-Modified-Since header.
            boolean conditional = "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                    || exchange.getRequestHeaders().containsKey("If-Modified-Since");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                // A length of -1 sends no body, for both 404 and 304.
                exchange.sendResponseHeaders(404, -1);
            } else if (conditional) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("body".getBytes());
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            String path = api.combinePath(dir, "dl/sky.dat");

            // The first fetch has no stored ETag, so the server sends 200 and the body; code 0
            // follows, and the ETag is saved beside the file as path + ".etag".
            api.downloadDataWithETagCheck(url + "/sky", path, 1);
            assertEquals(Arrays.asList("downloadCallback(1, 0)"), awaitCallbacks());
            assertEquals("body", api.readTextFile(path));
            assertEquals("\"v1\"", api.readTextFile(path + ".etag"));

            // Now the saved ETag is sent, the server answers 304, and code 1 reports that nothing
            // new was fetched.
            api.downloadDataWithETagCheck(url + "/sky", path, 2);
            assertEquals(Arrays.asList("downloadCallback(2, 1)"), awaitCallbacks());
            // The If-Modified-Since variant also gets 304 here, since the file already exists, and
            // likewise reports 1.
            api.downloadDataWithIfModifiedSinceCheck(url + "/sky", path, 3);
            assertEquals(Arrays.asList("downloadCallback(3, 1)"), awaitCallbacks());
            // A 404 reports code 2 and must leave no file at the target path.
            api.downloadDataWithIfModifiedSinceCheck(url + "/missing", api.combinePath(dir, "dl/none.dat"), 4);
            assertEquals(Arrays.asList("downloadCallback(4, 2)"), awaitCallbacks());
            assertEquals(false, new File(api.combinePath(dir, "dl/none.dat")).exists());
        } finally {
            server.stop(0);
        }
        // A refused connection fails in the download task, which reports it as a write error.
        api.downloadDataWithETagCheck("http://127.0.0.1:" + server.getAddress().getPort(), api.combinePath(dir, "x"), 5);
        assertEquals(Arrays.asList("downloadCallback(5, 3)"), awaitCallbacks());
    }
}
