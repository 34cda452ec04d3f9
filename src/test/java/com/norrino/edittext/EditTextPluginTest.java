/*
 * Checks EditTextPlugin's field, read from its private mEditText by reflection, and the callback
 * events it sends to a list. Setting text reports the text and places the caret. Four editor
 * actions count as return, and the keyboard follows focus. Style, return key, numeric and
 * visibility settings show on the widget, and Destroy leaves GetText null.
 */
package com.norrino.edittext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextPluginTest {
    private MainActivity activity;
    private EditTextPlugin plugin;
    private EditText field;
    /**
     * Events are kept as short strings in arrival order so whole sequences can be compared.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.start();
        plugin = new EditTextPlugin();
        plugin.Init(new EditTextPluginCallback() {
            @Override public void onReturn() { events.add("return"); }
            @Override public void onTextChanged(String text) { events.add("text " + text); }
            @Override public void onFocusChanged(boolean hasFocus) { events.add("focus " + hasFocus); }
        });
        Field editText = EditTextPlugin.class.getDeclaredField("mEditText");
        editText.setAccessible(true);
        field = (EditText) editText.get(plugin);
    }

    @Test
    public void setTextReportsTheTextAndPutsTheCaretAtTheEnd() {
        plugin.SetText("abc");
        assertEquals(Arrays.asList("text abc"), events);
        assertEquals("abc", plugin.GetText());
        // With no caret position given, the caret goes to the end: "abc" puts both ends of the
        // selection at 3.
        assertEquals(3, plugin.GetSelectionStart());
        assertEquals(3, plugin.GetSelectionEnd());

        // The second argument places the caret, here after "ab".
        plugin.SetText("abcdef", 2);
        assertEquals(2, plugin.GetSelectionStart());

        plugin.Destroy();
        // After Destroy there is no field to read, so GetText gives null.
        assertNull(plugin.GetText());
    }

    @Test
    public void onlyTheFourReturnActionsFireOnReturn() {
        for (int action : new int[]{EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT}) {
            field.onEditorAction(action);
        }
        assertEquals(Arrays.asList("return", "return", "return", "return"), events);
    }

    @Test
    public void keyboardFollowsFocus() {
        // The field is made visible first, since focus and the keyboard need a shown view.
        plugin.SetVisibility(true);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        plugin.TurnKeyboard(true);
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        plugin.TurnKeyboard(false);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Each TurnKeyboard call sends one focus event, and hiding the keyboard leaves the field
        // visible.
        assertEquals(Arrays.asList("focus true", "focus false"), events);
        assertEquals(View.VISIBLE, field.getVisibility());
    }

    @Test
    public void settingsShowOnTheField() {
        // Return key type 1 gives IME_ACTION_SEND; the mask drops the other IME option flags.
        plugin.SetReturnKeyType(1);
        assertEquals(EditorInfo.IME_ACTION_SEND, field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        plugin.SetNumeric(true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        // Colour parts run from 0 to 1 in red, green, blue, alpha order: (1, 0, 0, 1) is opaque
        // red.
        plugin.SetColor(1, 0, 0, 1);
        assertEquals(Color.RED, field.getCurrentTextColor());
        plugin.SetBold(true);
        assertEquals(Typeface.BOLD, field.getTypeface().getStyle());
        plugin.SetBold(false);
        assertEquals(Typeface.NORMAL, field.getTypeface().getStyle());
        plugin.SetVisibility(false);
        assertEquals(View.GONE, field.getVisibility());
        // Hiding the field also disables it, so it takes no input while gone.
        assertFalse(field.isEnabled());
    }
}
