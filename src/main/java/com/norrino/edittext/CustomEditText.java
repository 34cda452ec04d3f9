/*
 * An EditText made from a context alone; it adds no behaviour.
 */
package com.norrino.edittext;

import android.content.Context;
import android.widget.EditText;

public class CustomEditText extends EditText
{
	public CustomEditText(Context context)
	{
		super(context);
	}
}
