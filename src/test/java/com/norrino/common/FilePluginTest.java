/*
 * Checks that FilePlugin.Exists takes a URL string and is true only when that URL can be opened. A
 * real temporary file is found and left with no open handle, while a missing file or a string that
 * is not a URL gives false.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrino.UnityHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void existsOnlyForAnOpeningUrl() throws Exception {
        File file = folder.newFile("sky.txt");
        assertTrue(FilePlugin.getInstance().Exists(file.toURI().toString()));
        // Exists must close whatever it opened to test the URL.
        assertEquals(0, UnityHost.openHandles(file));
        assertFalse(FilePlugin.getInstance().Exists(new File(folder.getRoot(), "none.txt").toURI().toString()));
        // A string that does not parse as a URL gives false rather than an exception.
        assertFalse(FilePlugin.getInstance().Exists("not a url"));
    }
}
