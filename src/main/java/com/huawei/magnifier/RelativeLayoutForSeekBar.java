package com.huawei.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * This is {@link RelativeLayout} with a delayed press state for desired
 * accessibility behavior.
 */
public class RelativeLayoutForSeekBar extends RelativeLayout {

    /**
     * This two-argument constructor is the one the layout inflater calls when the view is declared
     * in XML.
     */
    public RelativeLayoutForSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This method exists to make this view ignore presses initially. Else the
     * children would get press states instead of the parent.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }
}
