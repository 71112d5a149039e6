/*
 * Robolectric tests that start MagnifierActivity through an ActivityController and check what it
 * does to camera 0, its views and system state. setUpDevice runs before each test and captures the
 * shadow camera's parameters in device. A test can then adjust device with manualFocus or
 * flashModes, start the activity with start or launch, and read device back after the activity has
 * set it. launch runs start, then createSurface, then lets the main looper run. Tests that change
 * supported modes mid-run pause the controller first, because the activity reads the device again
 * on resume.
 */
package com.huawei.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fullkade.huawei.magnifier.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowViewConfiguration;

/** Each job of the magnifier, started as a user starts it, with the shadow camera as the device. */
@RunWith(RobolectricTestRunner.class)
public class MagnifierActivityTest {

    /**
     * Camera parameter that holds the manual focus value; with manualFocus it ranges from 100 to
     * 400.
     */
    private static final String FOCUS = "hw-manual-focus-step-value";
    /**
     * System setting the activity overwrites while it holds the camera: a 1 becomes -1 on launch
     * and goes back to 1 on pause.
     */
    private static final String FLASHLIGHT = "flashlight_current_state";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered with the sensor manager in setUpDevice so the activity finds an accelerometer and
     * tilt can feed its listeners.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Parameters of camera 0, set before the activity starts and asserted after it has configured
     * its camera.
     */
    private Camera.Parameters device;
    /**
     * Both controller and activity stay null until start runs, so camera, view and createSurface
     * need start first.
     */
    private ActivityController<MagnifierActivity> controller;
    private MagnifierActivity activity;

    /** Camera 0, mounted at 90 degrees, as the phone reports it. */
    @Before
    public void setUpDevice() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A 90 degree mount with display rotation 0 gives the display orientation of 90 that the
        // first test expects; in landscape with ROTATION_270 the expected value is (90 - 270 +
        // 360) % 360 = 180.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        device = camera.getParameters();
        // Released at once, so no test keeps a camera open when the activity opens its own.
        camera.release();
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
    }

    private void manualFocus() {
        // Range 100 to 400 gives a seek bar of 300 steps, where progress 0 is focus 400 and
        // progress 300 is focus 100.
        device.set("hw-manual-focus-supported", "true");
        device.set("hw-vcm-start-value", "100");
        device.set("hw-vcm-end-value", "400");
    }

    private void flashModes(String... modes) {
        // Only these modes are offered, which decides whether the flash control is shown.
        shadowOf(device).setSupportedFlashModes(modes);
    }

    /** Starts the activity from its launcher entry, as the home screen does. */
    private void start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher entry from the manifest, so the test fails if another activity
        // takes that entry.
        ActivityInfo entry = app.getPackageManager().queryIntentActivities(home, 0).get(0).activityInfo;
        assertEquals(MagnifierActivity.class.getName(), entry.name);
        controller = Robolectric.buildActivity(MagnifierActivity.class, home.setClassName(app, entry.name));
        // setup drives create, start and resume, but the preview surface does not exist yet.
        activity = controller.setup().get();
    }

    private FakeSurfaceHolder createSurface() {
        FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // The list is copied so a callback that adds or removes callbacks cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    private void launch() {
        start();
        createSurface();
        // Lets work the activity posts after the surface appears run before the test asserts.
        idle(Duration.ofMillis(100));
    }

    private ShadowCamera camera() {
        // After pause and resume this is a different camera, because the activity reopens it.
        return shadowOf(activity.getCameraDevice());
    }

    private void idle(Duration duration) {
        // Moves the main looper clock forward and runs every task that falls due, including view
        // animations.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Holds the phone turned by the given degrees, as the accelerometer reports it. */
    private void tilt(int degrees) {
        double angle = Math.toRadians(degrees);
        // Gravity along the screen: at 0 degrees it is (0, 9.81, 0), an upright phone, and at 90
        // degrees it is (-9.81, 0, 0).
        float[] gravity = {(float) (-9.81 * Math.sin(angle)), (float) (9.81 * Math.cos(angle)), 0};
        shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, gravity).build());
        // One second covers the 300 ms turn of RotateImageView, so getRotation reads the final
        // angle.
        idle(Duration.ofSeconds(1));
    }

    private void touch(SeekBar bar, int action, float x) {
        // Touches at the bar's vertical middle, so only x picks the position.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.getHeight() / 2f, 0));
    }

    private void assertFlash(ImageView flash, String mode, int icon, int description) {
        assertEquals(mode, device.getFlashMode());
        assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(description), flash.getContentDescription());
    }

    private void assertErrorDialogCloses(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(Duration.ZERO);
        // The dialog's button is expected to finish the activity, not just close the dialog.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void magnifyStartsPreviewOnceSurfaceExists() {
        device.set("zoom-supported", "true");
        device.set("max-zoom", "30");
        start();
        assertEquals("on", device.get("Magnifier-mode"));
        // Parameters are set during start, but the preview waits for the surface.
        assertFalse(camera().isPreviewing());

        FakeSurfaceHolder holder = createSurface();
        assertTrue(camera().isPreviewing());
        assertEquals(holder, camera().getPreviewDisplay());
        assertEquals(90, camera().getDisplayOrientation());
        // With max-zoom 30 the activity chooses 10; the next test shows the cap with max 5.
        assertEquals(10, device.getZoom());
        // The 320x470 screen matches no listed ratio, so the tallest size is taken.
        assertEquals(480, device.getPreviewSize().height);
    }

    @Test
    public void previewSizeIsTallestWithinScreenRatioAndZoomIsCappedAtMaximum() {
        // Empties the supported list, so the activity chooses only among the four sizes added
        // next.
        shadowOf(device).initSupportedPreviewSizes();
        for (int[] size : new int[][] {{1280, 720}, {480, 320}, {720, 480}, {705, 480}}) {
            shadowOf(device).addSupportedPreviewSize(size[0], size[1]);
        }
        device.set("zoom-supported", "true");
        device.set("max-zoom", "5");
        launch();
        assertEquals(720, device.getPreviewSize().width);
        // A maximum of 5 caps the zoom that would otherwise be 10.
        assertEquals(5, device.getZoom());
    }

    @Test
    public void fixedFocusUsesEdofAndPlacesFlashAboveBottom() {
        // When edof is listed the activity chooses it over auto.
        shadowOf(device).setSupportedFocusModes("auto", "edof");
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        launch();
        assertEquals("edof", device.getFocusMode());
        assertEquals("900", device.get("hw-magnifier-step-value"));
        View flashLayout = view(R.id.flash_layout_for_manual_focus_not_supported);
        // With a permanent menu key the flash sits 40 above the bottom; without one, the next test
        // expects 60.
        assertEquals(40, ((RelativeLayout.LayoutParams) flashLayout.getLayoutParams()).bottomMargin);
    }

    @Test
    public void fixedFocusFallsBackToInfinityNavigationBarMarginAndPassesVolumeKeys() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        launch();
        // No focus modes were added, so the activity falls back to infinity.
        assertEquals("infinity", device.getFocusMode());
        View flashLayout = view(R.id.flash_layout_for_manual_focus_not_supported);
        assertEquals(60, ((RelativeLayout.LayoutParams) flashLayout.getLayoutParams()).bottomMargin);
        // Without manual focus the volume keys are not consumed and keep their usual job.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null));
    }

    @Test
    public void torchSwitchesOnTapAndStartsOffOnResume() {
        flashModes("off", "torch");
        launch();
        ImageView flash = view(R.id.flash_for_manual_focus_not_supported);
        assertEquals(View.VISIBLE, ((View) flash.getParent()).getVisibility());
        assertFlash(flash, "off", R.drawable.ic_btn_flash_off, R.string.accessibility_falsh_mode_off);

        flash.performClick();
        assertFlash(flash, "torch", R.drawable.ic_btn_flash_on, R.string.accessibility_falsh_mode_on);
        flash.performClick();
        assertEquals("off", device.getFlashMode());

        // The torch is switched on again before pause to show that resume turns it off.
        flash.performClick();
        controller.pause().resume();
        assertFlash(flash, "off", R.drawable.ic_btn_flash_off, R.string.accessibility_falsh_mode_off);
    }

    @Test
    public void flashControlNeedsBothTorchAndOff() {
        launch();
        View flashLayout = view(R.id.flash_layout_for_manual_focus_not_supported);
        // The default flash modes do not give this control.
        assertEquals(View.GONE, flashLayout.getVisibility());
        controller.pause();
        // Torch without off still hides the control.
        flashModes("torch", "on");
        controller.resume();
        assertEquals(View.GONE, flashLayout.getVisibility());
    }

    @Test
    public void manualFocusStepsWithButtonsAndVolumeKeysAndIsSavedOnPause() {
        manualFocus();
        launch();
        SeekBar bar = view(R.id.seek_bar);
        assertEquals(View.VISIBLE, view(R.id.manual_focus_layout).getVisibility());
        assertEquals(300, bar.getMax());
        assertEquals("400", device.get(FOCUS));

        // Plus lowers the value by one step of 10, from 400 to 390.
        view(R.id.img_plus).performClick();
        assertEquals("390", device.get(FOCUS));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null));
        // Volume down steps on its key down alone (380 to 390 below), so this single step from 390
        // to 380 comes from the key down.
        assertEquals("380", device.get(FOCUS));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        view(R.id.img_minus).performClick();
        assertEquals("400", device.get(FOCUS));
        view(R.id.img_plus).performClick();

        // The content description is updated only after a delay, so the looper runs 300 ms first.
        idle(Duration.ofMillis(300));
        assertEquals(app.getString(R.string.accessibility_focus, 390),
                view(R.id.seek_bar_layout).getContentDescription());
        controller.pause();
        // Pause stores the current value as a string under this key; resume reads it back.
        assertEquals("390", app.getSharedPreferences("focus_value_preference", 0)
                .getString("focus_value", null));
    }

    @Test
    public void tapMovesFocusSmoothlyAndDragSetsIt() {
        manualFocus();
        launch();
        SeekBar bar = view(R.id.seek_bar);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        // A press does not move the bar.
        assertEquals(0, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        // A tap moves the bar part of the way at release and the rest over time, ending at
        // progress 300, which is focus 100.
        assertEquals(30, bar.getProgress());
        idle(Duration.ofSeconds(1));
        assertEquals(300, bar.getProgress());
        assertEquals("100", device.get(FOCUS));

        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth());
        touch(bar, MotionEvent.ACTION_MOVE, 0);
        // Dragging sets focus at once: x 0 is progress 0, which is focus 400.
        assertEquals("400", device.get(FOCUS));
        // A release that leaves the progress where it is must not keep the plus button from the camera.
        touch(bar, MotionEvent.ACTION_UP, 0);
        view(R.id.img_plus).performClick();
        assertEquals("390", device.get(FOCUS));

        Bundle progress = new Bundle();
        progress.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 200);
        assertTrue(bar.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        assertTrue(bar.performAccessibilityAction(android.R.id.accessibilityActionSetProgress, progress));
        assertEquals(10, bar.getProgress());
        AccessibilityManager reader = app.getSystemService(AccessibilityManager.class);
        // Turning on the screen reader and touch exploration checks that the bar can still take
        // accessibility focus.
        shadowOf(reader).setEnabled(true);
        shadowOf(reader).setTouchExplorationEnabled(true);
        assertTrue(bar.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(bar.isAccessibilityFocused());
    }

    @Test
    public void savedFocusIsRestoredAndClampedToBounds() {
        manualFocus();
        launch();
        SeekBar bar = view(R.id.seek_bar);
        // Each pair is a saved value and the value expected after resume: 1000 is clamped to 400
        // and 50 to 100.
        for (String[] saved : new String[][] {{"250", "250"}, {"1000", "400"}, {"50", "100"}}) {
            controller.pause();
            app.getSharedPreferences("focus_value_preference", 0).edit()
                    .putString("focus_value", saved[0]).commit();
            controller.resume();
            assertEquals(saved[1], device.get(FOCUS));
        }
        view(R.id.img_plus).performClick();
        // At progress 300 plus cannot go past focus 100.
        assertEquals(300, bar.getProgress());
        assertEquals("100", device.get(FOCUS));
        bar.setProgress(5);
        view(R.id.img_minus).performClick();
        // Minus from progress 5 stops at 0 and does not go negative.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void iconsTurnWithThePhone() {
        manualFocus();
        flashModes("off", "torch");
        launch();
        tilt(90);
        for (int id : new int[] {R.id.flash_for_manual_focus_supported, R.id.img_plus, R.id.img_minus}) {
            // Tilting 90 degrees turns each icon to (360 - 90) % 360 = 270 in RotateImageView.
            assertEquals(270f, view(id).getRotation(), 0.01f);
        }
    }

    @Test
    public void orientationIsRoundedWithHysteresis() {
        launch();
        View flash = view(R.id.flash_for_manual_focus_not_supported);
        tilt(0);
        tilt(46);
        // At 46 degrees the angle is still treated as 0, so the switch to 90 needs more than the
        // halfway point.
        assertEquals(0f, flash.getRotation(), 0.01f);
        tilt(50);
        assertEquals(270f, flash.getRotation(), 0.01f);
        tilt(340);
        // At 340 degrees the angle rounds back to 0, and the icon returns to 0.
        assertEquals(0f, flash.getRotation(), 0.01f);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeAddsQuarterTurnAndDisplayRotationTurnsPreview() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        launch();
        assertEquals(180, camera().getDisplayOrientation());
        tilt(180);
        // In landscape the activity adds 90 degrees, so 270 becomes 360, and the icon rotation is
        // (360 - 0) % 360 = 0.
        tilt(270);
        assertEquals(0f, view(R.id.flash_for_manual_focus_not_supported).getRotation(), 0.01f);
    }

    @Test
    public void disabledCameraShowsDialogWhoseOkCloses() {
        DevicePolicyManager policy = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, "Admin");
        shadowOf(policy).setActiveAdmin(admin);
        // The device policy turns off the camera before the activity starts.
        policy.setCameraDisabled(admin, true);
        start();
        assertErrorDialogCloses(R.string.camera_disabled);
    }

    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Replaces the no-argument Camera.open so that it throws, as if another app held the
         * camera.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatCannotOpenShowsStartCameraDialog() {
        start();
        assertErrorDialogCloses(R.string.Dialog_StartCamera_DialogContent);
    }

    @Implements(Camera.class)
    public static class NoPreviewCamera extends ShadowCamera {
        /**
         * Lets the camera open but makes startPreview throw once the surface exists.
         */
        @Implementation
        protected void startPreview() {
            throw new RuntimeException("no preview");
        }
    }

    @Test
    @Config(shadows = NoPreviewCamera.class)
    public void previewThatCannotStartShowsDialogDismissedOnPause() {
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannot_connect_camera), shadowOf(dialog).getMessage().toString());
        controller.pause();
        // Pause must dismiss the error dialog, unlike the open errors, whose button finishes the
        // activity.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pauseReleasesCameraAndResumeReopensIt() {
        // The test sets the flashlight state to 1 before launch to check the -1 and back to 1
        // cycle.
        Settings.System.putInt(app.getContentResolver(), FLASHLIGHT, 1);
        launch();
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), FLASHLIGHT, 0));
        ShadowCamera first = camera();

        controller.pause();
        assertFalse(first.isPreviewing());
        assertTrue(first.isReleased());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), FLASHLIGHT, 0));

        controller.resume();
        assertNotSame(first, camera());
        // The reopened camera previews without a new surfaceCreated call.
        assertTrue(camera().isPreviewing());
        assertEquals(-1, Settings.System.getInt(app.getContentResolver(), FLASHLIGHT, 0));
    }
}
