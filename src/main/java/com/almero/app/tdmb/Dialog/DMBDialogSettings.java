/*
 * Shows a settings popup with one backlight seek bar and reports the brightness the user picks to
 * a listener. The bar's range is the system brightness span (maximum minus minimum), so progress 0
 * stands for the minimum brightness. Passing -1 to the constructor seeds the bar from the current
 * system settings and registers two content observers that reseed it whenever brightness or
 * brightness mode changes. A user drag forwards the progress and unregisters both observers, and
 * close does the same. While the popup shows, orientation changes resize its window, and dismissal
 * reports the result and unregisters the component callbacks.
 */
package com.almero.app.tdmb.Dialog;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.oem.OemFramework;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBDialogSettings extends DMBDialogWrapper implements SeekBar.OnSeekBarChangeListener, ComponentCallbacks, DMBDialog.onDismissListener
{
    private static final String TAG = "DMBDialogSettings";
    private static final boolean DEBUG = true;
    
    public static final String SPEAKER_MODE_ON = "dmb_speaker_mode=on";
    public static final String SPEAKER_MODE_OFF = "dmb_speaker_mode=off";
    
    private IDialogSettingEventInterface mEventListener;
    private DMBDialog.IDMBDialogKeyListener mDMBPopupKeyListner;
    
    private Context mContext;
    private SeekBar mBacklightSeekBar;
    /**
     * Both URIs are observed only when the constructor gets -1, and only until the user drags the
     * bar or the popup closes.
     */
    private Uri URI_BRIGHTNESS = Settings.System.getUriFor("screen_brightness");
    private Uri URI_BRIGHTNESS_MODE = Settings.System.getUriFor("screen_brightness_mode");
    /**
     * Holds the last configuration seen, so a change can be compared with it through diff to find
     * an orientation change.
     */
    private Configuration mConfiguration = new Configuration();
    /**
     * The minimum is subtracted from the system brightness and the span sets the bar maximum, so
     * the bar works in offsets from the minimum.
     */
    private int mMinimumBrightness;
    private int mMaximumBrightness;
    
    public interface IDialogSettingEventInterface {
        void onDismiss(int nResult);
        void onBrightnessChanged(int nValue);
    }

    /**
     * nInitialBacklightValue is bar progress, not raw brightness; -1 means read it from system
     * settings.
     */
    public DMBDialogSettings(Context context, int nInitialBacklightValue)
    {
        log("CREATE : DMBDialogSettings");
    
        // Must run before setBrightness, because it sets mContext, the bar and its range.
        initSettingsPopup(context);

        mConfiguration.setTo(context.getResources().getConfiguration());
        setBrightness(nInitialBacklightValue);

        // Only this case follows later system changes; an explicit initial value leaves the bar as
        // the caller set it.
        if (nInitialBacklightValue == -1)
        {
            mContext.getContentResolver().registerContentObserver(URI_BRIGHTNESS, true, mBrightnessObserver);
            mContext.getContentResolver().registerContentObserver(URI_BRIGHTNESS_MODE, true, mBrightnessModeObserver);
        }
    }

    public void setDialogSettingEventInterface(IDialogSettingEventInterface listener) {
        mEventListener = listener;
    }
    
    public void show()
    {
        // Does nothing when the dialog is already showing; a key listener is attached only if one
        // has been set.
        if (mDialog != null && !mDialog.isShowing())
        {
            if (mDMBPopupKeyListner != null) {
                mDialog.setDialogKeyEvtListener(mDMBPopupKeyListner);
            }
            
            mDialog.show(false);
        }
    }
    
    public void close(int nResult)
    {
        // The observers are unregistered only when the dialog is showing at the time of the call.
        if (mDialog != null && mDialog.isShowing())
        {
            mContext.getContentResolver().unregisterContentObserver(mBrightnessObserver);
            mContext.getContentResolver().unregisterContentObserver(mBrightnessModeObserver);
            mDialog.close(nResult);
        }
    }
    
    /**
     * Both observers post to a Handler made on the constructing thread and always reread through
     * setBrightness(-1), whatever changed.
     */
    private ContentObserver mBrightnessObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            DMBUtil.dmbLog("BRIGHTNESS", "[mBrightnessObserver]");
            setBrightness(-1); // Update Backlight Seekbar
        }
    };

    private ContentObserver mBrightnessModeObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            DMBUtil.dmbLog("BRIGHTNESS", "[mBrightnessModeObserver]");
            setBrightness(-1); // Update Backlight Seekbar
        }
    };

    /**
     * With -1 the value is derived. In automatic mode with the OEM feature, the adjustment (-1 to
     * 1) is shifted to 0 to 2, scaled by the span and halved. For min 10 and max 255 (span 245),
     * an adjustment of 0 gives 245 * 1.0 = 245, then 245 / 2 = 122, and an adjustment of 1 gives
     * 490 / 2 = 245. In manual mode a brightness of 100 gives 100 - 10 = 90.
     */
    public void setBrightness(int nValue)
    {
        DMBUtil.dmbLog("BRIGHTNESS", "setBrightness[" + nValue + "]");
        
        if (nValue == -1) {
            try {
                if (OemFramework.useScreenAutoBrightnessAdjustmentFeature()
                        && Settings.System.getInt(mContext.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE) ==
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    float adj = Settings.System.getFloat(mContext.getContentResolver(), Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ, 0.0f);
                    adj = (adj + 1) * 1.0f;
                    // The cast applies before the halving, so the division is integer division and
                    // rounds down.
                    nValue = (int)((mMaximumBrightness - mMinimumBrightness) * adj) / 2;
                } else {
                    nValue = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) - mMinimumBrightness;
                }
                DMBUtil.dmbLog("BRIGHTNESS", "setBrightness[" + nValue + "]");
            } catch(Settings.SettingNotFoundException e) {
                log("Failed to read setting brightness value");
                // A missing setting falls back to progress 0, the minimum brightness.
                nValue = 0;
            }
        }
        
        if (mDialog != null) {
            if (mBacklightSeekBar != null) {
                mBacklightSeekBar.setEnabled(true);
                DMBUtil.dmbLog("BRIGHTNESS", "setProgress[" + nValue + "]");
                // This programmatic change reaches onProgressChanged with fromUser false, so it is
                // not forwarded to the listener.
                mBacklightSeekBar.setProgress(nValue);
            }
        }
    }
    
    private void initSettingsPopup(Context context)
    {
        mContext = context;
        mDialog = new DMBDialog(mContext, R.layout.dmbpop_config);
        mDialog.setTitle(R.string.tkn_env_config);
        // Registered here and unregistered only in onDismiss, so a popup that is never dismissed
        // stays registered.
        mContext.registerComponentCallbacks(this);
        
        // Backlight
        mBacklightSeekBar = (SeekBar)mDialog.getViewByID(R.id.backlight_progress);
        mMinimumBrightness = DMBUtil.getSystemMinBrightness(context);
        mMaximumBrightness = DMBUtil.getSystemMaxBrightness(context);
        // For min 10 and max 255 the bar runs 0 to 245.
        mBacklightSeekBar.setMax(mMaximumBrightness - mMinimumBrightness);
        
        mDialog.setOnDismissListener(this);
        mDialog.setConfirmButtonListener(null);
        
        if (mBacklightSeekBar != null) {
            mBacklightSeekBar.setOnSeekBarChangeListener(this);
        }
    }
    
    /**
     * Returns -1 when resources or the configuration are null. Callers treat that like landscape,
     * because only the exact portrait value takes the portrait branch.
     */
    private int getOrientation() 
    {
        int nOrientation = -1;
        Resources rscs = mContext.getResources();
        if(rscs == null) {
            log("failed to get orientation - resource is null");
            return nOrientation;
        }
        
        Configuration config = rscs.getConfiguration();
        if(config == null) {
            log("failed to get orientation - configuration is null");
            return nOrientation;
        }
        
        nOrientation = config.orientation;
        
        return nOrientation;
    }
    
    private void log(String strMSG)
    {
        DMBUtil.dmbLog(TAG, strMSG);
    }

    /**
     * Only changes on the backlight bar count, and nothing happens while no listener is set.
     */
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (mBacklightSeekBar.equals(seekbar) && mEventListener != null) {
            DMBUtil.dmbLog("BRIGHTNESS", "onProgressChanged : " + progress + " isUser[" + fromUser + "]");
            
            if (fromUser == true) {
                mEventListener.onBrightnessChanged(progress);
                
                DMBUtil.dmbLog("BRIGHTNESS", "[unregisterContentObserver]");
                // Once the user takes over, system brightness changes no longer move the bar under
                // the user's finger.
                mContext.getContentResolver().unregisterContentObserver(mBrightnessObserver);
                mContext.getContentResolver().unregisterContentObserver(mBrightnessModeObserver);
            }
        }
    }
    
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Changes that arrive while the popup is hidden are ignored and do not update the snapshot, so
     * the next diff compares with the older configuration.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        if(mDialog == null) {
            log("mDialog is null");
            return;
        } else if (mDialog.isShowing() == false) {
            log("mDialog is not showing");
            return;
        }
        
        try {
            log("onConfigurationChanged");
            int nDiffResult = mConfiguration.diff(newConfig);
            // Portrait wraps content in both directions. Any other orientation fixes the width at
            // 406 dp converted to pixels and keeps the window centered.
            if((nDiffResult & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) { // orientation
                int nOrientation = getOrientation();
                
                WindowManager.LayoutParams attrs = mDialog.getWindowAttributes();
                if(attrs == null){
                    // Returning here skips the snapshot update below.
                    return;
                }
                
                if(nOrientation == Configuration.ORIENTATION_PORTRAIT) { 
                    attrs.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else { 
                    attrs.width = DMBUtil.getDensityPixel(mContext, 406);
                    attrs.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                attrs.gravity = Gravity.CENTER;
                mDialog.setWindowAttributes(attrs);
            }
            
            // Runs for any handled change, not only orientation, so later diffs stay relative to
            // the latest configuration.
            mConfiguration.setTo(newConfig);
        } catch(Exception e) {
            log("onConfigurationChanged error " + e.getMessage());
        }
    }

    public void onLowMemory() {
    }

    @Override
    public void onDismiss(int nResult) {
		// The listener is optional here, unlike the component callbacks, which are always
		// unregistered.
		if(mEventListener != null){
			mEventListener.onDismiss(nResult);
		}
        mContext.unregisterComponentCallbacks(this);
    }
}
