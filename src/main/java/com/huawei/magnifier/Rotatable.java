/*
 * Declares the orientation call shared by views that turn with the device, with optional
 * animation.
 */
package com.huawei.magnifier;

public interface Rotatable {
    void setOrientation(int orientation, boolean animation);
}
