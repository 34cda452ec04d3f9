/*
 * Checks that startAction and endAction each log one line under FirebaseUserActions.TAG, naming
 * the action, title and URL with upload=false, in the order they were called.
 */
package com.norrino.appindexing;

import static org.junit.Assert.assertEquals;

import com.google.firebase.appindexing.FirebaseUserActions;
import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppIndexingTest {

    @Test
    public void actionsReachTheIndexing() {
        AppIndexing indexing = new AppIndexing();
        indexing.startAction("ViewAction", "Moon", "https://example.com/moon");
        indexing.endAction("ViewAction", "Moon", "https://example.com/moon");

        assertEquals(Arrays.asList("start ViewAction Moon https://example.com/moon upload=false",
                "end ViewAction Moon https://example.com/moon upload=false"), UnityHost.logs(FirebaseUserActions.TAG));
    }
}
