package com.huawei.magnifier;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class FocusSeekBar extends SeekBar 
{

	public FocusSeekBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	public FocusSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FocusSeekBar(Context context)
	{
		super(context);
	}
	
	/**
	 * All accessibility actions are reported as handled and never reach SeekBar, so accessibility
	 * services cannot change the progress.
	 */
	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments)
	{
		return true;
	}
}
