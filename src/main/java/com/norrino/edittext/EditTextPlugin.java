/*
 * Places a single-line native text field over the Unity activity's view, lets the game drive it,
 * and reports the field's events back to the game. Init builds the field on the UI thread and
 * wires its editor-action, text and focus listeners to the callback. It then adds the field to a
 * full-screen FrameLayout that is created once and, being static, shared by all instances. Every
 * setter posts its work to the same UI-thread queue, so calling Init first is enough for mEditText
 * to exist when later work runs. GetText and the selection getters read the field directly on the
 * caller's thread. Destroy detaches the field but leaves the shared layout attached for reuse.
 */
package com.norrino.edittext;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class EditTextPlugin
{
	/**
	 * SetReturnKeyType indexes values() by an int, so the declared order fixes the codes:
	 * Search=0, Send=1, Done=2, Go=3.
	 */
	enum ReturnButtonType
	{
		Search,
		Send,
		Done,
		Go,
	}

	private CustomEditText mEditText;
	/**
	 * Init creates this container only while it is null, so it is added to the activity once.
	 */
	private static FrameLayout layout;

	public void Init(final EditTextPluginCallback callback)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEditText = new CustomEditText(activity);
				mEditText.setBackgroundColor(Color.TRANSPARENT);
				mEditText.setTextColor(Color.BLACK);
				// Starts hidden until SetVisibility(true) makes it visible.
				mEditText.setVisibility(View.GONE);
				mEditText.setFocusable(true);
				mEditText.setFocusableInTouchMode(true);
				mEditText.setPadding(1,0,1,0);
				mEditText.setSingleLine();
				mEditText.setGravity(Gravity.CENTER_VERTICAL);

				// NO_EXTRACT_UI stops the keyboard from replacing the view with a full-screen edit
				// box, and Search matches the default branch of SetReturnKeyType.
				mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
				mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Any of the four actions counts as a return, whatever option is currently
						// set, and returning true consumes it. Other actions, such as NEXT, return
						// false and get the system's default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH ||
							actionId == EditorInfo.IME_ACTION_SEND ||
							actionId == EditorInfo.IME_ACTION_DONE ||
							actionId == EditorInfo.IME_ACTION_GO) {
							callback.onReturn();
							return true;
						}
						return false;
					}
				});
				mEditText.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Sends the whole current text, not just the changed range, on every edit,
						// including edits made by SetText.
						callback.onTextChanged(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{ }

					@Override
					public void afterTextChanged(Editable s)
					{ }
				});
				mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						callback.onFocusChanged(hasFocus);
					}
				});

				if (layout == null) {
					layout = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}

				// Fills the container until SetMargins replaces these params to size and position
				// it.
				layout.addView(mEditText, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
			}
		});
	}

	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The null check makes a repeated Destroy do nothing beyond clearing the reference
				// again.
				if (mEditText != null)
				{
					layout.removeView(mEditText);
				}
				mEditText = null;
			}
		});
	}

	public void SetVisibility(final boolean isVisible)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Enables or disables the field and the shared container together, and GONE also
				// frees the field's layout space.
				if (isVisible) {
					mEditText.setEnabled(true);
					layout.setEnabled(true);
					mEditText.setVisibility(View.VISIBLE);
				}
				else {
					mEditText.setEnabled(false);
					layout.setEnabled(false);
					mEditText.setVisibility(View.GONE);
				}
			}
		});
	}

	public void SetMargins(int left, int top, int right, int bottom)
	{
		// Margins are in pixels and shrink the MATCH_PARENT box. For example, left=100 and
		// right=100 in a 1080-wide container give an 880-pixel-wide field.
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		layoutParams.setMargins(left, top, right, bottom);
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEditText.setLayoutParams(layoutParams);
			}
		});
	}

	public void SetTextSize(final float fontSize)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The single-argument setTextSize interprets fontSize in scaled pixels (sp).
				mEditText.setTextSize(fontSize);
			}

		});
	}

	public void SetText(final String text)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEditText.setText(text);
				// Moves the cursor past the last character, for example to 3 for "abc".
				mEditText.setSelection(text.length());
			}
		});
	}

	public void SetText(final String text, final int index)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEditText.setText(text);
				// The index must lie in 0..text.length() of the new text.
				mEditText.setSelection(index);
			}
		});
	}

	/**
	 * Reads on the caller's thread without posting, so it reflects only UI work that has already
	 * run.
	 */
	public int GetSelectionStart() { return mEditText.getSelectionStart(); }

	public int GetSelectionEnd() { return mEditText.getSelectionEnd(); }

	public String GetText()
	{
		// Uses a local copy so the null check and the read use the same reference.
		final CustomEditText editText = mEditText;
		if( editText == null )
			return null;

		return editText.getText().toString();
	}

	public void SetNumeric(final boolean isNumeric)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mEditText.setInputType(isNumeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
			}
		});
	}

	public void SetFont(final String fontName, final boolean isBold)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Picks the font by family name, with a style of bold or normal.
				final Typeface typeFace = Typeface.create(fontName, (isBold ? Typeface.BOLD : Typeface.NORMAL));
				mEditText.setTypeface(typeFace);
			}
		});
	}

	public void SetBold(final boolean isBold)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Keeps the current family and changes only the style. The style argument to
				// setTypeface lets the TextView synthesize bold when the family has no bold face.
				final Typeface typeface = mEditText.getTypeface();
				final int style = isBold ? Typeface.BOLD : Typeface.NORMAL;
				mEditText.setTypeface(Typeface.create(typeface, style), style);
			}
		});
	}

	public void SetColor(final float R, final float G, final float B, final float A)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Scales each 0..1 component to 0..255 and truncates it, so 1.0 gives 255 and 0.5
				// gives 127. Alpha comes first in argb.
				mEditText.setTextColor(Color.argb ((int)(255*A),(int)(255*R),(int)(255*G),(int)(255*B)));
			}
		});
	}
	
	public void SetReturnKeyType(final int returnKeyType)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// returnKeyType must be 0..3, and Search (0) takes the default branch.
				ReturnButtonType type = ReturnButtonType.values()[returnKeyType];
				switch (type) {
					case Send:
						mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
						break;
					case Done:
						mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
						break;
					case Go:
						mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
						break;
					default:
						mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);

						break;
				}
			}
		});
	}

	public void TurnKeyboard(final boolean open)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if( open )
					OpenKeyboard(activity);
				else
					CloseKeyboard(activity);
			}
		});
	}

	void OpenKeyboard(Activity activity)
	{
		// Focuses the field first so the keyboard attaches to it, and SHOW_IMPLICIT makes the show
		// a request rather than a force.
		mEditText.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager)
			activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	void CloseKeyboard(Activity activity)
	{
		// Acts only when this field holds focus. After the GONE/VISIBLE pair the field ends up
		// visible.
		if (mEditText.hasFocus())
		{
			InputMethodManager inputMethodManager = (InputMethodManager)
				activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			mEditText.setVisibility(View.GONE);
			mEditText.setVisibility(View.VISIBLE);
		}
	}
}
