package com.huawei.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView} whose picture stays upright while the phone is turned.
 */
public class RotateImageView extends ImageView implements Rotatable {

    private static final int ANIMATION_DURATION = 300;

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the view against the phone's orientation, so 90 gives 270 and 360 looks like 0.
     * An animated turn takes the shorter way round.
     */
    @Override
    public void setOrientation(int orientation, boolean animation) {
        float target = (360 - orientation % 360) % 360;
        animate().cancel();
        if (animation) {
            // The current angle, written within 180 degrees of the target.
            float from = target + ((getRotation() - target) % 360 + 540) % 360 - 180;
            setRotation(from);
            animate().rotation(target).setDuration(ANIMATION_DURATION);
        } else {
            setRotation(target);
        }
    }
}
