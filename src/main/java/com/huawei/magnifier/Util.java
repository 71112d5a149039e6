/*
 * Static helpers: whether the device has a permanent menu key, converting dp to pixels using the
 * default display's density, and checking a focus mode against the camera's supported list.
 */
package com.huawei.magnifier;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.util.List;

public class Util {

    public static boolean hasMenuKey(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        return vc.hasPermanentMenuKey();
    }

    public static int dpToPixel(float dp, Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // Rounds to the nearest pixel; for example, 60 dp at density 2.0 gives 120.
        return Math.round(metrics.density * dp);
    }
    
    public static boolean isFocusModeSupported(String focusMode, Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        return focusModes.contains(focusMode);
    }
}
