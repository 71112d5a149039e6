package com.huawei.magnifier;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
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
	 * The actions that move the progress are reported as handled and never reach SeekBar, so
	 * accessibility services cannot change the progress. Others, such as accessibility focus, do.
	 */
	@Override
	public boolean performAccessibilityAction(int action, Bundle arguments)
	{
		if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
				|| action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
				|| action == android.R.id.accessibilityActionSetProgress)
		{
			return true;
		}
		return super.performAccessibilityAction(action, arguments);
	}
}
