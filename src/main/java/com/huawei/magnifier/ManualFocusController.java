/*
 * Drives a camera's manual focus from a seek bar and plus and minus buttons, mapping bar progress
 * onto a focus range read from the camera parameters. Construction reads that range and sizes the
 * bar. initialize() then switches the camera to manual mode, restores the saved focus, attaches
 * the listeners and shows the panel. release() detaches them, drops pending handler messages and
 * saves the current focus value. Drags and button presses send each new position straight to the
 * camera, a tap-release is animated by handler messages, and a delayed message announces the focus
 * value for accessibility.
 */
package com.huawei.magnifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.fullkade.huawei.magnifier.R;

public class ManualFocusController implements View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = ManualFocusController.class.getName();

    /**
     * CLICK is set only while onTouch forwards a release, and makes onProgressChanged animate
     * toward the touched value instead of applying it at once.
     */
    private enum SEEK_OPERATOR {
        CLICK, DRAG
    }

    private MagnifierActivity mActivity;

    private RelativeLayout mManualFocusLayout = null;
    private RelativeLayoutForSeekBar mSeekBarLayout;
    private FocusSeekBar mSeekBar;
    protected RotateImageView mPlusView = null;
    protected RotateImageView mMinusView = null;

    private int mCurrentProgress = 0;
    private int mSeekBarLength = 0;
    private int mMaxFocus = 0;
    private int mMinFocus = 0;
    /**
     * Progress moved by one button press: one thirtieth of the range, rounded up, so it always
     * holds a whole number.
     */
    private float mStepValue = 0;

    /**
     * Target progress for the animated move; changeFocusIndexSmoothly steps mCurrentProgress
     * toward it.
     */
    private int mDesIndex = 0;
    private SEEK_OPERATOR mSeekOperator = SEEK_OPERATOR.DRAG;

    private Camera.Parameters mParameters;
    private Camera mCameraDevice;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * controller.
     */
    private MainHandler mMainHandler = new MainHandler();

    private class MainHandler extends Handler{
        @Override
        public void handleMessage(Message message){
          // Message 1 runs the next animation step; message 2 runs the accessibility announcement.
          switch(message.what) {
              case 1:
                  changeFocusIndexSmoothly();
                  break;
              case 2:
                  performAccessibilityVoiceAction();
                  break;
              default:
          }
        }
    }

    public ManualFocusController(MagnifierActivity activity){
        mActivity = activity;
        // Either value may be null; every camera call below checks both, and the bound getters
        // return 0 when there are no parameters.
        mParameters = mActivity.getParameters();
        mCameraDevice = mActivity.getCameraDevice();
        initLayout();
        // Bounds are read before the step value because the step is derived from them.
        setFocusBound();
        setFocusStepValue(); 
    }

    private void initLayout() {
        mManualFocusLayout =  (RelativeLayout) mActivity.findViewById(
                R.id.manual_focus_layout);
        setFocusBarPosition();
        mSeekBarLayout = (RelativeLayoutForSeekBar) mActivity
                .findViewById(R.id.seek_bar_layout);
        mSeekBar = (FocusSeekBar) mActivity.findViewById(R.id.seek_bar);
        mPlusView = (RotateImageView) mActivity.findViewById(R.id.img_plus);
        mMinusView= (RotateImageView) mActivity.findViewById(R.id.img_minus);
    }
    private void setFocusBarPosition(){
        boolean hasMenuKey = Util.hasMenuKey(mActivity);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) mManualFocusLayout.getLayoutParams();
        if(!hasMenuKey){
            Log.i(TAG, "has navigation bar");
            layoutParams.setMargins(0,
                    0,
                    0,
                    Util.dpToPixel(60, mActivity));
        }else{
            Log.i(TAG, "has no navigation bar");
            layoutParams.setMargins(0,
                    0,
                    0,
                    Util.dpToPixel(40, mActivity));
        }
    }
    public void initialize() {
        // Re-read because the camera and its parameters may differ from those at construction; the
        // focus bounds and step are not recomputed here.
        mParameters = mActivity.getParameters();
        mCameraDevice = mActivity.getCameraDevice();
        enterManualMode();
        setEventListener();
        show();
    }
    
    public void release(){
        cancelEventListener();
        mMainHandler.removeMessages(1);
        mMainHandler.removeMessages(2);
        // Saved as a focus value rather than a progress, so getFocusPreference and setFocusByValue
        // can restore it even if the range changes.
        writeFocusPreference(progressToFocus(mCurrentProgress));
    }

    private void enterManualMode() {
        if (mCameraDevice != null && mParameters != null) {
            mParameters.set("hw-manual-focus-mode", "on");
            // Manual mode is applied first, so the saved focus step that follows is sent with
            // manual mode already on.
            mCameraDevice.setParameters(mParameters);
            setFocusByValue(getFocusPreference());
            mCameraDevice.setParameters(mParameters);
            String focusMode = Util.isFocusModeSupported(
                        Camera.Parameters.FOCUS_MODE_EDOF, mParameters)?
                        Camera.Parameters.FOCUS_MODE_EDOF:Camera.Parameters.FOCUS_MODE_AUTO;
            // The chosen mode is only stored in mParameters; it reaches the camera with the next
            // setParameters call, such as the one in setFocusToDevice.
            mParameters.setFocusMode(focusMode);
            Log.d(TAG, "Enter manualfocus mode!");
        }
    }

    private void setEventListener(){
        mSeekBar.setOnTouchListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);
        mPlusView.setOnClickListener(mPlusListener);
        mMinusView.setOnClickListener(mMinusListener);
    }

    private void cancelEventListener() {
        mSeekBar.setOnTouchListener(null);
        mPlusView.setOnClickListener(null);
        mMinusView.setOnClickListener(null);
        mSeekBar.setOnSeekBarChangeListener(null);
    }

    private View.OnClickListener mPlusListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            increaseFocus();
        }
    };

    private View.OnClickListener mMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            decreaseFocus();
        }
    };

    public void increaseFocus() {
        // With bounds 100 and 400 the length is 300 and the step is 10, so a press at 295 clamps
        // to 300 instead of 305. The setProgress call reaches the camera through
        // onProgressChanged, whose DRAG branch stores the progress and sends its focus value.
        if (mSeekBar.getProgress() + mStepValue <= mSeekBarLength) {
            mCurrentProgress = (int) (mSeekBar.getProgress() + mStepValue);
        } else {
            mCurrentProgress = mSeekBarLength;
        }
        mSeekBar.setProgress(mCurrentProgress);
    }

    public void decreaseFocus() {
        // Clamps at 0, which is the maximum-focus end of the bar.
        if (mSeekBar.getProgress() >= mStepValue) {
            mCurrentProgress = (int) (mSeekBar.getProgress() - mStepValue);
        } else {
            mCurrentProgress = 0;
        }
        mSeekBar.setProgress(mCurrentProgress);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        switch (v.getId()) {
        case R.id.seek_bar:
            // A release sets CLICK before forwarding the event, so onProgressChanged sees it when
            // the seek bar updates inside onTouchEvent. Every other event finds DRAG already set.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mSeekOperator = SEEK_OPERATOR.CLICK;
            }
            // The event is forwarded here. Returning the seek bar's result as true keeps the view
            // from handling it a second time. CLICK ends with the event, also when the release
            // left the progress unchanged, so the buttons' changes still reach the camera.
            ret = mSeekBar.onTouchEvent(event);
            mSeekOperator = SEEK_OPERATOR.DRAG;
            break;
        default:
            break;
        }
        return ret;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar is put back to the last applied position and the touched value becomes the
        // target, so the jump is replayed as an animation.
        if (mSeekOperator == SEEK_OPERATOR.CLICK) {
            mSeekBar.setProgress(mCurrentProgress);
            mDesIndex = progress;
            changeFocusIndexSmoothly();
        } else {
            mCurrentProgress = progress;
            // Each change cancels and reposts message 2, so the focus is announced only once
            // changes pause for 300 ms.
            mMainHandler.removeMessages(2);
            mMainHandler.sendEmptyMessageDelayed(2, 300);
            setFocusToDevice(progressToFocus(mCurrentProgress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void setFocusStepValue() {
        // A range of 300 gives ceil(10.0) = 10, and a range of 301 gives 11. With no bounds read,
        // the range and step are 0 and the buttons keep the progress at 0.
        mStepValue = (int) Math.ceil((mMaxFocus - mMinFocus) / 30.0);
    }

    private void setFocusBound() {
        mMaxFocus = getMaxFocusValue();
        mMinFocus = getMinFocusValue();
        // Progress 0 maps to the maximum focus value and progress mSeekBarLength maps to the
        // minimum.
        mSeekBarLength = mMaxFocus - mMinFocus;
        mSeekBar.setMax(mSeekBarLength);
    }

    private void show(){
        if (mManualFocusLayout != null) {
           mManualFocusLayout.setVisibility(View.VISIBLE);
        }
    }

    private void changeFocusIndexSmoothly() {
        if (mCurrentProgress < mDesIndex) {
            // Moves three button steps per call and stops at the target; with a step of 10, going
            // from 50 to 125 visits 80, 110 and then 125.
            mCurrentProgress = (int) (mCurrentProgress + mStepValue * 3);
            if (mCurrentProgress > mDesIndex) {
                mCurrentProgress = mDesIndex;
            }
        } else if (mCurrentProgress > mDesIndex) {
            mCurrentProgress = (int) (mCurrentProgress - mStepValue * 3);
            if (mCurrentProgress < mDesIndex) {
                mCurrentProgress = mDesIndex;
            }
        }
        mSeekBar.setProgress(mCurrentProgress);
        if (mCurrentProgress == mDesIndex) {
            mMainHandler.removeMessages(1);
            // Reaching the target ends the CLICK state.
            mSeekOperator = SEEK_OPERATOR.DRAG;
        } else {
            mMainHandler.removeMessages(1);
            // Reposts itself every 10 ms until the target is reached; removing first keeps only
            // one step pending.
            mMainHandler.sendEmptyMessageDelayed(1, 10);
        }

    }

    private int progressToFocus(int progress) {
        // Because mSeekBarLength equals mMaxFocus - mMinFocus, this reduces to mMaxFocus -
        // progress: with max 400 and min 100, progress 0 gives 400 and progress 300 gives 100.
        return (int) ((float) ((mMaxFocus - progress) * (mMaxFocus - mMinFocus)) / mSeekBarLength);
    }

    private int focusToProgress(int focusValue) {
        // Inverse of progressToFocus, reducing to mMaxFocus - focusValue; with max 400, focus 250
        // gives progress 150.
        return (int) ((float) (mMaxFocus - focusValue) * mSeekBarLength / (mMaxFocus - mMinFocus));
    }

    private void setFocusByValue(int focusValue) {
        // Out-of-range values are clamped to the nearer bound before conversion, so a value saved
        // under another range still lands on the bar.
        if (focusValue > mMaxFocus){
            mCurrentProgress = focusToProgress(mMaxFocus);
        } else if(focusValue < mMinFocus) {
            mCurrentProgress = focusToProgress(mMinFocus);
        } else {
            mCurrentProgress = focusToProgress(focusValue);
        }
        mSeekBar.setProgress(mCurrentProgress);
        // Within the range, the value recomputed from the progress equals the clamped input.
        setFocusToDevice(progressToFocus(mCurrentProgress));
    }

    /**
     * Set the content description for the layout to be the
     * current focus value.
     */
    private void updateContentDescription() {
        // The focus value is derived from the bar position, so the announcement matches what the
        // camera was last sent.
        int focus = progressToFocus(mCurrentProgress);
        mSeekBarLayout.setContentDescription(
                String.format(mActivity.getString(R.string.accessibility_focus),
                        focus));
    }

    /**
     * Sends an {@link AccessibilityEvent} of type
     * {@code AccessibilityEvent#TYPE_VIEW_ACCESSIBILITY_FOCUSED} for the
     * seek bar layout.
     */
    private void performAccessibilityVoiceAction() {
        updateContentDescription();
        mSeekBarLayout.
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    public void setOrientation(int orientation, boolean animation) {
       mPlusView.setOrientation(orientation, animation);
       mMinusView.setOrientation(orientation, animation);
    }

    private void writeFocusPreference(int value) {
        SharedPreferences preference = mActivity
                .getSharedPreferences("focus_value_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // Stored as a string, which getFocusPreference parses back into an int.
        editor.putString("focus_value", Integer.toString(value));
        // commit writes synchronously, so the value is stored before release returns.
        editor.commit();
        Log.d(TAG, "writeFocusPreference:" + value);
    }

    private int getFocusPreference() {
        SharedPreferences preference = mActivity
                .getSharedPreferences("focus_value_preference", Context.MODE_PRIVATE);
        // When nothing has been saved, the maximum focus is used, which maps to progress 0.
        int value = Integer.parseInt(preference.getString("focus_value", Integer
                .toString(mMaxFocus)));
        Log.d(TAG, "getFocusPreference:" + value);
        return value;
    }

    private void setFocusToDevice(int value){
        if (mCameraDevice != null && mParameters != null) {
            // Each call pushes the whole parameter set, including any focus mode stored in it
            // earlier.
            mParameters.set("hw-manual-focus-step-value", Integer.toString(value));
            mCameraDevice.setParameters(mParameters);
        }
    }

    private int getMaxFocusValue() {
        // Both bounds come from parameter strings; a missing key or missing parameters gives 0.
        if(mParameters != null && mParameters.get("hw-vcm-end-value") != null) {
           return Integer.parseInt(mParameters.get("hw-vcm-end-value"));
        }
        return 0;
    }

    private int getMinFocusValue() {
        if(mParameters != null && mParameters.get("hw-vcm-start-value") != null) {
           return Integer.parseInt(mParameters.get("hw-vcm-start-value"));
        }
        return 0;
    }
}
