/*
 * Persists a handful of display and playback settings in the "dmbPreference" SharedPreferences
 * file and caches each one in a field. The constructor reads every value once through
 * loadPreference. Each setter commits to disk synchronously and only then updates its field, and
 * the getters return the cached fields without reading the file again, so a change written through
 * another instance is not seen here. initialize wipes the file and falls back to the defaults.
 */
package com.almero.app.tdmb.DataManager;

import android.content.Context;
import android.content.SharedPreferences;

class DMBPreferences {

    /**
     * Opened with mode 0, which is Context.MODE_PRIVATE.
     */
    private static final String DMB_PREFERENCE_NANE = "dmbPreference";

    public static final String PREFERENCE_KEY_AOT_WIDTH = "aotWidth";
    public static final String PREFERENCE_KEY_AUTO_STOP_ELAPSE = "autoStopElapse";
    /**
     * Holds a channel name, as setLastChannelName and loadPreference use it.
     */
    public static final String PREFERENCE_KEY_LAST_CHANNEL_ID = "lastChannelId";
    public static final String PREFERENCE_KEY_SCREEN_SIZE = "screenSize";
    public static final String PREFERENCE_KEY_BRIGHTNESS = "brightness";
    public static final String PREFERENCE_KEY_SCAN_AREA = "scanbArea";

    private float mAotWidthDp;
    private int mAutoStopElapse;
    private String mLastChannelName;
    private int mScreenSize;
    private int mBrightness;
    private float mScanArea;

    public DMBPreferences(Context context)
    {
        loadPreference(context);
    }

    public synchronized void initialize(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();

        // Removes every key in the file, not only the ones listed here, before the defaults are
        // reloaded into the fields.
        edit.clear();
        edit.commit();
        loadPreference(context);
    }

    public synchronized void setAotWidthDp(Context context, float nWidth)
    {
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(PREFERENCE_KEY_AOT_WIDTH, nWidth);
        // commit blocks until the write finishes, so the cached field changes only after the value
        // is stored.
        edit.commit();
        mAotWidthDp = nWidth;
    }

    public synchronized void setAutoStopElapse(Context context, int nElapse)
    {
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_KEY_AUTO_STOP_ELAPSE, nElapse);
        edit.commit();
        mAutoStopElapse = nElapse;
    }

    public synchronized void setLastChannelName(Context context, String strLastChannelName)
    {
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCE_KEY_LAST_CHANNEL_ID, strLastChannelName);
        edit.commit();
        mLastChannelName = strLastChannelName;
    }

    public synchronized void setScreenSize(Context context, int nScreenSize){
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_KEY_SCREEN_SIZE, nScreenSize);
        edit.commit();
        mScreenSize = nScreenSize;
    }

    public synchronized void setBrightness(Context context, int nbrightness){
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREFERENCE_KEY_BRIGHTNESS, nbrightness);
        edit.commit();
        mBrightness = nbrightness;
    }

    public synchronized void setScanArea(Context context, float nScanbArea){
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putFloat(PREFERENCE_KEY_SCAN_AREA, nScanbArea);
        edit.commit();
        mScanArea = nScanbArea;
    }

    public float getAotWidthDp()
    {
        return mAotWidthDp;
    }

    public int getAutoStopElapse()
    {
        return mAutoStopElapse;
    }

    public String getLastChannelName() {
        return mLastChannelName;
    }

    public int getScreenSize(){
        return mScreenSize;
    }

    public int getBrightness(){
        return mBrightness;
    }

    public float getScanArea(){
        return mScanArea;
    }

    private void loadPreference(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(DMB_PREFERENCE_NANE, 0);
        // Defaults apply when a key is absent: width 232, elapse 0, no last channel (null), screen
        // size 2, and -1 for both brightness and scan area.
        mAotWidthDp = prefs.getFloat(PREFERENCE_KEY_AOT_WIDTH, 232);
        mAutoStopElapse = prefs.getInt(PREFERENCE_KEY_AUTO_STOP_ELAPSE, 0);
        mLastChannelName = prefs.getString(PREFERENCE_KEY_LAST_CHANNEL_ID, null);
        mScreenSize = prefs.getInt(PREFERENCE_KEY_SCREEN_SIZE, 2);
        mBrightness = prefs.getInt(PREFERENCE_KEY_BRIGHTNESS, -1);
        mScanArea = prefs.getFloat(PREFERENCE_KEY_SCAN_AREA, -1);
    }
}
