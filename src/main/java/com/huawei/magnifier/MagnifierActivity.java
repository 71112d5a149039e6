/*
 * Turns the device's back camera into a full-screen magnifier, with a torch toggle and, where the
 * camera reports support, manual focus driven by the volume keys. onResume saves the system
 * "flashlight_current_state" value and writes -1 in its place, opens the camera, configures its
 * parameters and tries to start preview; onPause restores that value, stops preview and releases
 * the camera. Preview needs both an open camera and a created surface, so startPreview is called
 * from onResume and from surfaceCreated, and whichever runs second actually starts it. Starting
 * preview also applies focus mode and zoom. An orientation listener rounds sensor angles and
 * rotates the flash icon and focus controller.
 */
package com.huawei.magnifier;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.fullkade.huawei.magnifier.R;

import java.util.List;

/**
 * The class is also the error dialog's click listener, so pressing its button ends the activity.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MagnifierActivity extends Activity implements DialogInterface.OnClickListener
{
	private static final String TAG = MagnifierActivity.class.getName();

	/**
	 * Taken from the SurfaceView in onCreate, then replaced by the holder passed to
	 * surfaceCreated; startPreview binds the camera to it.
	 */
	private SurfaceHolder mPreviewHolder = null;

	/**
	 * Set by openCamera in onResume and set back to null after release in onPause; openCamera
	 * keeps an existing instance.
	 */
	private Camera mCameraDevice = null;

	private RelativeLayout mFlashLayout = null;

	private ImageView mFlash = null;

	/**
	 * Fetched once per resume; setters only change this object, and a change reaches the camera
	 * only when it is passed to setParameters.
	 */
	private Camera.Parameters mParameters = null;

	private AlertDialog mDialog;

	/**
	 * Value of the system setting read in onResume and written back in onPause.
	 */
	private int mFlashLightStatus = 0;

	private ManualFocusController mManualFocusController;

	/**
	 * Prevents a second startPreview call from restarting preview; cleared in onPause so the next
	 * resume can start it again.
	 */
	private boolean mIsPreviewStarted = false;

	private boolean mIsSurfaceViewReady = false;

	private MyOrientationEventListener mOrientationListener;

	/**
	 * surfaceCreated retries startPreview for the case where onResume ran before the surface
	 * existed; surfaceDestroyed only clears the flag, and preview is stopped in onPause.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		public void surfaceCreated(SurfaceHolder holder)
		{
			Log.i(TAG, "surfaceCreated");
			mIsSurfaceViewReady = true;
			mPreviewHolder = holder;
			startPreview();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			Log.i(TAG, "surfaceChanged width:" + width + " height:" + height);

		}

		public void surfaceDestroyed(SurfaceHolder holder)
		{
			Log.i(TAG, "surfaceDestroyed");
			mIsSurfaceViewReady = false;
		}
	};

	/**
	 * In landscape configuration 90 is added before forwarding, e.g. a rounded angle of 180
	 * becomes 270.
	 */
	public void setOrientation(int orientation, boolean animation)
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			orientation += 90;
		}
		// Nothing rotates until initFlashState has looked up mFlash, and the focus controller is
		// updated only together with the flash icon.
		if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN && mFlash != null)
		{
			((Rotatable) mFlash).setOrientation(orientation, animation);

			if (mManualFocusController != null)
			{
				mManualFocusController.setOrientation(orientation, animation);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_magnifier);

		final SurfaceView surfacePreview = (SurfaceView) this.findViewById(R.id.preview);
		mPreviewHolder = surfacePreview.getHolder();
		// Registering before the surface exists ensures surfaceCreated is delivered.
		mPreviewHolder.addCallback(surfaceCallback);

		// Created here but enabled only in onResume, after the camera has opened.
		mOrientationListener = new MyOrientationEventListener(this);
		handleDifferentDevice();
	}
	
	/**
	 * super is not called, so no view state is saved; everything is rebuilt in onResume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// not need to save data
	}

    private void handleDifferentDevice()
	{
        View layout = findViewById(R.id.content_all);
        // Content is laid out as if the navigation bar were hidden, so it can extend beneath it;
        // setFlashPosition adds a bottom margin to compensate.
        layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	}

	/**
	 * No menu key is taken to mean an on-screen navigation bar, giving a 60dp bottom margin,
	 * otherwise 40dp.
	 */
	private void setFlashPosition(int resId)
	{
		boolean showNavigationBar = !Util.hasMenuKey(this);

		View view = findViewById(resId);	
		LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();

		if (showNavigationBar)
		{
			Log.i(TAG, "has navigation bar");
			layoutParams.setMargins(0, 0, 0, Util.dpToPixel(60.0F, this));
		}
		else
		{
			Log.i(TAG, "has no navigation bar");
			layoutParams.setMargins(0, 0, 0, Util.dpToPixel(40.0F, this));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume");

		mFlashLightStatus = android.provider.Settings.System.getInt(getContentResolver(),
				"flashlight_current_state", 0);

		// Between this write and the restore in onPause, the setting reads -1.
		android.provider.Settings.System.putInt(getContentResolver(), "flashlight_current_state",
				-1);

		try
		{
			openCamera();
		}
		catch (CameraHardwareException e)
		{
			showErrorAndFinish(this, R.string.Dialog_StartCamera_DialogContent);
			return;
		}
		catch (CameraDisabledException e)
		{
			showErrorAndFinish(this, R.string.camera_disabled);
			return;
		}

		initCameraParameters();

		// Flash setup and startPreview dereference both without checks, so either being null ends
		// here with the error dialog.
		if (mCameraDevice == null || mParameters == null)
		{
			showErrorAndFinish(this, R.string.Dialog_StartCamera_DialogContent);
			return;
		}
		
		// Must follow initCameraParameters, because it queries manual-focus and flash support from
		// mParameters.
		initFlashState();
		
		// Starts preview only if the surface already exists; otherwise surfaceCreated does it
		// later.
		startPreview();

		mFlash.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				switchFlashMode();
			}
		});

		mOrientationListener.enable();
		mPreviewHolder.setKeepScreenOn(true);
	}

	/**
	 * The device policy check comes first; Camera.open failures arrive as RuntimeException and are
	 * rewrapped so onResume can choose the message.
	 */
	private void openCamera()
			throws CameraHardwareException, CameraDisabledException
	{
			throwIfCameraDisabled(this);
			try
			{
				if (mCameraDevice == null)
				{
					// Camera.open returns null when there is no back-facing camera, which
					// onResume's null check then reports.
					mCameraDevice = Camera.open();
				}
			}
			catch (RuntimeException e)
			{
				Log.e(TAG, "fail to connect Camera", e);
				throw new CameraHardwareException(e);
			}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.i(TAG, "onPause");

		// The dialog is dismissed here so it does not outlive the paused activity.
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}

		if (mManualFocusController != null)
		{
			// The focus controller is released before the camera it works with.
			mManualFocusController.release();
		}

		android.provider.Settings.System.putInt(getContentResolver(), "flashlight_current_state",
				mFlashLightStatus);

		if (mCameraDevice != null)
		{
			// Preview is stopped before release and the flag cleared so the next resume can start
			// preview again.
			if (mIsPreviewStarted)
			{
				mCameraDevice.stopPreview();
				mIsPreviewStarted = false;
			}

			mCameraDevice.release();

			mCameraDevice = null;

			// Screen-on and the orientation listener are reset only when a camera was open.
			mPreviewHolder.setKeepScreenOn(false);
			mOrientationListener.disable();
		}
	}

	private void initCameraParameters()
	{
         if (mCameraDevice != null)
         {         
				mParameters = mCameraDevice.getParameters();
                // Vendor key set before the preview size is chosen; all of it reaches the camera
                // in one setParameters call.
                mParameters.set("Magnifier-mode","on");
				setBestPreviewSize();
                mCameraDevice.setParameters(mParameters);
         }
	}
	
	private void initFlashState()
	{
		// Views are looked up only once, so the layout chosen on the first resume stays for the
		// activity's life.
		if (mFlashLayout == null || mFlash == null)
		{
			int flashLayoutId = 0;
			int flashId = 0;
			if (isManualFocusSupported())
			{
				flashLayoutId = R.id.flash_layout_for_manual_focus_supported;
				flashId = R.id.flash_for_manual_focus_supported;
			}
			else
			{
				flashLayoutId = R.id.flash_layout_for_manual_focus_not_supported;
				flashId = R.id.flash_for_manual_focus_not_supported;
				setFlashPosition(flashLayoutId);
			}

			mFlashLayout = (RelativeLayout) findViewById(flashLayoutId);
			mFlash = (ImageView) findViewById(flashId);
		}

		// The flash control is shown only when both torch and off are supported, and it starts off
		// on every resume.
		if (isFlashModeSupported())
		{
			setFlashStatus(false);
			mFlashLayout.setVisibility(View.VISIBLE);
		}
	}

	

	/**
	 * Volume up increases focus, down decreases; keys are consumed only when manual focus is
	 * active, otherwise false is returned and this activity does not handle the key.
	 */
	private boolean handleVolumeKeyDown(boolean isDirectionUp)
	{
		boolean consumed = false;

		if (isManualFocusSupported() && mManualFocusController != null)
		{
			if (isDirectionUp)
			{
				mManualFocusController.increaseFocus();
			}
			else
			{
				mManualFocusController.decreaseFocus();
			}
			consumed = true;
		}

		return consumed;
	}

	/**
	 * Consumes the up event under the same condition as the down event, so both halves of a key
	 * press are treated alike.
	 */
	private boolean handleVolumeKeyUp()
	{
		boolean consumed = false;
		
		if (isManualFocusSupported() && mManualFocusController != null)
		{
			consumed = true;
		}
		
		return consumed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				handled = handleVolumeKeyDown(true);
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				handled = handleVolumeKeyDown(false);
				break;
			}
			default:
			{
				handled = super.onKeyDown(keyCode, event);
				break;
			}
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				handled = handleVolumeKeyUp();
				break;
			}
			default:
			{
				handled = super.onKeyUp(keyCode, event);
				break;
			}
		}
		
		return handled;
	}

	
	/**
	 * Both are null before the first resume; the camera is null again after onPause.
	 */
	public Parameters getParameters()
	{
		return mParameters;
	}
	
	public Camera getCameraDevice()
	{
		return mCameraDevice;
	}

	private boolean isManualFocusSupported()
	{
		// Only the exact string "true" counts; null parameters mean no support.
		return mParameters == null ? false : "true".equals(mParameters
				.get("hw-manual-focus-supported"));
	}
	

	private void setMagnifierFocus()
	{
		if (isManualFocusSupported())
		{
			// The controller is created once and reinitialized on each preview start.
			if (mManualFocusController == null)
			{
				mManualFocusController = new ManualFocusController(this);
			}
			mManualFocusController.initialize();
		}
		else
		{
			// Without manual focus, focus is fixed at infinity unless EDOF is supported.
			String mode = Parameters.FOCUS_MODE_INFINITY;
			if (Util.isFocusModeSupported(Parameters.FOCUS_MODE_EDOF, mParameters))
			{
				mode = Parameters.FOCUS_MODE_EDOF;
			}
			mParameters.setFocusMode(mode);
			mParameters.set("hw-magnifier-step-value", 900);
		}

		// Zoom and focus changes are pushed together with one setParameters call.
		setZoom();
		mCameraDevice.setParameters(mParameters);
	}

	private void startPreview()
	{
		if (mCameraDevice != null)
		{
			if (mIsSurfaceViewReady && !mIsPreviewStarted)
			{
                // Display orientation follows the current screen rotation, see
                // getDisplayOrientation.
                int orientation = getDisplayOrientation(getDisplayRotation());
                mCameraDevice.setDisplayOrientation(orientation);
				try
				{
					mCameraDevice.setPreviewDisplay(mPreviewHolder);
				}
				catch (Throwable ex)
				{
					// A failed setPreviewDisplay is only logged; startPreview is still attempted.
					Log.e(TAG, "Exception in setPreviewDisplay()", ex);
				}

				try
				{
					mCameraDevice.startPreview();
				}
				catch (Exception e)
				{
					// Returns with mIsPreviewStarted still false, so focus and zoom are not
					// applied.
					showErrorAndFinish(this, R.string.cannot_connect_camera);
					return;
				}
				
				setMagnifierFocus();
				mIsPreviewStarted = true;
			}
		}
	}
	private boolean isFlashModeSupported()
	{
		// The list is logged before the check; a null list makes both checks false.
		List<String> supportedFlashModes = mParameters.getSupportedFlashModes();

		Log.i(TAG, "supported flash modes:");
		outputValues(supportedFlashModes);

		return isSupported(Parameters.FLASH_MODE_TORCH, supportedFlashModes)
				&& isSupported(Parameters.FLASH_MODE_OFF, supportedFlashModes);
	}

	private void setFlashStatus(boolean on)
	{
		List<String> supportedFlashModes = mParameters.getSupportedFlashModes();

		String flashMode = on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;

		// An unsupported mode changes nothing, not even the icon.
		if (isSupported(flashMode, supportedFlashModes))
		{
			mParameters.setFlashMode(flashMode);

			mCameraDevice.setParameters(mParameters);

			int resId = on ? R.drawable.ic_btn_flash_on : R.drawable.ic_btn_flash_off;
			mFlash.setImageDrawable(getResources().getDrawable(resId));
            // The description is derived from the mode just stored in mParameters.
            String description = getCurrentFlashMode().equals(Parameters.FLASH_MODE_OFF) ? getString(R.string.accessibility_falsh_mode_off)
				               : getString(R.string.accessibility_falsh_mode_on);
			mFlash.setContentDescription(description);
			mFlash.announceForAccessibility(description);
		}
	}

	public String getCurrentFlashMode()
	{
		return mParameters.getFlashMode();
	}

	private void switchFlashMode()
	{
		if (mCameraDevice != null && mParameters != null)
		{
			// Any mode other than off counts as on, so the toggle moves to off.
			if (getCurrentFlashMode().equals(Parameters.FLASH_MODE_OFF))
			{
				setFlashStatus(true);
			}
			else
			{
				setFlashStatus(false);
			}
		}
	}

	private void setBestPreviewSize()
	{
		List<Size> previewSizes = mParameters.getSupportedPreviewSizes();

		Log.i(TAG, "supported preview sizes:");
		outputSizes(previewSizes);

		Point realDisplaySize = getRealDisplaySize();
		// Long side over short side, e.g. 1920x1080 gives 1.777.
		double aspectRatio = realDisplaySize.x >= realDisplaySize.y ? (double) realDisplaySize.x
				/ realDisplaySize.y : (double) realDisplaySize.y / realDisplaySize.x;
		Size preview = getOptimalPreviewSize(previewSizes, aspectRatio);

		Size previewInParameter = mParameters.getPreviewSize();
		// A null result (no supported sizes) leaves the current preview size.
		if (!previewInParameter.equals(preview) && null != preview)
		{
			Log.d(TAG, "set preview size :" + preview.width + " + " + preview.height );
			mParameters.setPreviewSize(preview.width, preview.height);
		}
	}

	private void setZoom()
	{
		if (mParameters.isZoomSupported())
		{
			// The current zoom is read only for logging.
			int zoom = mParameters.getZoom();
			int maxZoom = mParameters.getMaxZoom();

			Log.i(TAG, "zoom :" + zoom + " max zoom: " + maxZoom);

			// The zoom index is capped at 10, e.g. a maximum of 30 gives 10 and a maximum of 8
			// gives 8.
			if (maxZoom >= 10)
			{
				zoom = 10;
			}
			else
			{
				zoom = maxZoom;
			}

			Log.d(TAG, "set zoom :" + zoom);
			mParameters.setZoom(zoom);
		}
	}

	/**
	 * Maps the Surface rotation constants to degrees; any other value gives 0.
	 */
	public int getDisplayRotation()
	{
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		int degree = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degree = 0;
				break;
			case Surface.ROTATION_90:
				degree = 90;
				break;
			case Surface.ROTATION_180:
				degree = 180;
				break;
			case Surface.ROTATION_270:
				degree = 270;
				break;
			default:
				break;
		}

		return degree;
	}

	public Point getRealDisplaySize()
	{
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		Log.i(TAG, "getRealDisplaySize: " + size.x + " " + size.y);
		return size;
	}

	public int getDisplayOrientation(int degrees)
	{
		CameraInfo info = new CameraInfo();
		// Always reads camera id 0.
		Camera.getCameraInfo(0, info);
		
		// Adding 360 keeps the result non-negative, e.g. sensor 90 with display 90 gives 0, with
		// display 0 gives 90, with display 180 gives 270.
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Keeps sizes whose width/height ratio is within 0.05 of the target and picks the tallest;
	 * e.g. for 1.777, 1280x720 (1.778) passes and 640x480 (1.333) is skipped. On equal heights the
	 * first listed wins.
	 */
	private Size getPreviewSizeWithRatio(List<Size> sizes, double targetRatio)
	{
		if (sizes == null)
			return null;

		Size optimalSize = null;
		int optimalHeight = 0;
		for (Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > 0.05)
			{
				continue;
			}

			if (size.height > optimalHeight)
			{
				optimalSize = size;
				optimalHeight = size.height;
			}
		}

		return optimalSize;
	}

	/**
	 * Tallest size regardless of ratio; an empty list gives null.
	 */
	private Size getPreviewSizeWithoutRatio(List<Size> sizes)
	{
		if (sizes == null)
			return null;

		Size optimalSize = null;
		int optimalHeight = 0;
		for (Size size : sizes)
		{
			if (size.height > optimalHeight)
			{
				optimalSize = size;
				optimalHeight = size.height;
			}
		}

		return optimalSize;
	}

	/**
	 * Falls back to ignoring the ratio only when no size matches it.
	 */
	public Size getOptimalPreviewSize(List<Size> sizes, double aspectRatio)
	{
		Size optimalSize = getPreviewSizeWithRatio(sizes, aspectRatio);

		if (optimalSize == null)
		{
			optimalSize = getPreviewSizeWithoutRatio(sizes);
		}

		return optimalSize;
	}

	public boolean isSupported(String value, List<String> supported)
	{
		// A null list counts as no support.
		return supported == null ? false : supported.indexOf(value) >= 0;
	}

	private <T> void outputValues(List<T> list)
	{
		if (null == list)
		{
			Log.i(TAG, "null");
		}
		else
		{
			int len = list.size();
			if (len <= 0)
			{
				Log.i(TAG, "empty");
			}
			else
			{
				for (T t : list)
				{
					Log.i(TAG, "" + t);
				}
			}
		}
	}

	private void outputSizes(List<Size> list)
	{
		if (null == list)
		{
			Log.i(TAG, "null");
		}
		else
		{
			int len = list.size();
			if (len <= 0)
			{
				Log.i(TAG, "empty");
			}
			else
			{
				for (Size size : list)
				{
					Log.i(TAG, size.width + " " + size.height);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void showErrorAndFinish(Activity activity, int msgId)
	{
		TypedValue out = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.alertDialogIcon, out, true);

		if (mDialog != null)
		{
			Log.e(TAG, "maybe leak input channel fd");
		}

		// Not cancelable, so the only way out is the button, whose onClick finishes the activity.
		mDialog = new AlertDialog.Builder(activity).setCancelable(false)
				.setTitle(R.string.camera_error_title).setMessage(msgId)
				.setNeutralButton(R.string.dialog_ok, this).setIcon(out.resourceId).show();

	}

	public void onClick(DialogInterface dialog, int which)
	{
		finish();
	}

	@TargetApi(14)
	private void throwIfCameraDisabled(Activity activity) throws CameraDisabledException
	{
		// Reflection checks for the method before calling it; getDeclaredMethod finds only methods
		// declared on that class itself.
		if (hasMethod(DevicePolicyManager.class, "getCameraDisabled", ComponentName.class))
		{
			DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(
					Context.DEVICE_POLICY_SERVICE);
			// A null component asks whether any device admin has disabled the camera.
			if (dpm.getCameraDisabled(null))
			{
				throw new CameraDisabledException();
			}
		}
	}

	private static boolean hasMethod(Class<?> klass, String methodName, Class<?>... paramTypes)
	{
		try
		{
			klass.getDeclaredMethod(methodName, paramTypes);
			return true;
		}
		catch (NoSuchMethodException ex)
		{
			return false;
		}
	}

	/**
	 * Wraps the RuntimeException thrown by Camera.open.
	 */
	public static class CameraHardwareException extends Exception
	{
		public CameraHardwareException(Throwable cause)
		{
			super(cause);
		}
	}

	public static class CameraDisabledException extends Exception
	{
	}

	/**
	 * Only a change of the rounded orientation reaches setOrientation, not every sensor update.
	 */
	private class MyOrientationEventListener extends OrientationEventListener 
	{

		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// We keep the last known orientation. So if the user first orient
			// the camera then point the camera to floor or sky, we still have
			// the correct orientation.
			if (orientation == ORIENTATION_UNKNOWN) return;

			int oldOrientation = mOrientation;
			mOrientation = roundOrientation(orientation, oldOrientation);

			if (mOrientation != oldOrientation) 
			{	
				MagnifierActivity.this.setOrientation(mOrientation, true);
			}
		}

		/**
		 * Hysteresis: the rounded value changes only when the raw angle is at least 50 degrees
		 * from the last one, measured around the circle. With history 0, raw 40 keeps 0, raw 50
		 * gives (50+45)/90*90 = 90, raw 340 has distance 20 and keeps 0, and raw 310 gives
		 * 355/90*90 = 270.
		 */
		public int roundOrientation(int orientation, int orientationHistory) {
			int N = 360;
			int distance = 0;
			boolean changeOrientation = false;
			if (orientationHistory == ORIENTATION_UNKNOWN)
				changeOrientation = true;
			else {
				distance =  Math.abs(orientation - orientationHistory);
				distance = Math.min(distance, N - distance);
				changeOrientation = (distance >= 50);
			}
			
			if (changeOrientation) {
				// The final % 360 maps values near 360 to 0, e.g. raw 330 gives 360, then 0.
				return ((orientation + 45) / 90 * 90) % N;
			}
			return orientationHistory;
		}
	}
	
    /**
     * Last rounded orientation; it starts unknown so the first valid reading always sets it.
     */
    private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
}
