package com.norrino;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrino.applicationactivity.MainActivity;
import com.norrino.calendarplugin.CalendarPlugin;
import com.norrino.edittext.EditTextPlugin;
import com.norrino.edittext.EditTextPluginCallback;
import com.ralbelio.common.DateTimeFormatter;
import com.ralbelio.time.TimeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity: starts the game's activity and calls a few plug-ins as the C# side would, printing
 * what comes back. The README's start command runs it; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        MainActivity activity = UnityHost.start();
        System.out.println("Started " + activity.getClass().getSimpleName());
        System.out.println("First day of week: " + TimeInfo.getFirstDayOfWeek());
        System.out.println("Date and time pattern: " + DateTimeFormatter.GetPattern(2, 1));

        EditTextPlugin editText = new EditTextPlugin();
        editText.Init(new EditTextPluginCallback() {
            @Override public void onReturn() { System.out.println("EditText: return"); }
            @Override public void onTextChanged(String text) { System.out.println("EditText: text changed to " + text); }
            @Override public void onFocusChanged(boolean hasFocus) { System.out.println("EditText: focus " + hasFocus); }
        });
        editText.SetText("Orion");
        System.out.println("EditText GetText: " + editText.GetText());

        CalendarPlugin.requestNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Native calls: " + UnityHost.calls);
    }
}
