/*
 * A QuickAction popup that inflates the popup_dialog layout and lets callers set the message in
 * its text view, from a CharSequence or a string resource.
 */
package com.ss.quickaction;

import android.content.Context;
import android.widget.TextView;

public class QuickDialog extends QuickAction
{

	public QuickDialog(Context context)
	{
		super(context);
		
	}
	
	/**
	 * The base QuickAction inflates mRootView from the layout returned here, so the setText
	 * methods rely on that layout containing R.id.text.
	 */
	@Override
	protected int getRootViewLayout()
	{
		return R.layout.popup_dialog;
	}
	
	public void setText(CharSequence text)
	{	
		((TextView)mRootView.findViewById(R.id.text)).setText(text);	
	}
	
	public void setText(int resid)
	{	
		((TextView)mRootView.findViewById(R.id.text)).setText(resid);	
	}
}
