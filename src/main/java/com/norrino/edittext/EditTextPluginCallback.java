package com.norrino.edittext;

/**
 * Implemented by Unity's C# and handed to EditTextPlugin.Init.
 */
public interface EditTextPluginCallback
{
	void onReturn();

	void onTextChanged(String text);

	void onFocusChanged(boolean hasFocus);
}
