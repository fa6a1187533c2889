/*
 * Static helpers shared by the DMB player: intent action and command constants, logging wrappers,
 * and one-shot queries of device state such as brightness range, volume, call and roaming state,
 * cover state, display size and the top activity. Several call-related answers combine the
 * telephony state with flags read from carrier content providers. A model flag computed once at
 * class load decides whether those providers are consulted at all. File helpers resolve names
 * against the app's private files directory and can open or close that directory's permissions.
 * Nothing is kept between calls beyond the mutable static flags.
 */
package com.almero.app.tdmb.Utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.oem.OemFramework;
import android.os.Build;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.IWindowManager;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.almero.app.tdmb.DataType.DMBContent;

import java.io.File;
import java.util.List;

public class DMBUtil {
	public static final String ACTION_TDMB_DMB_START = "android.intent.action.DMB_START";
	public static final String ACTION_TDMB_DMB_END = "android.intent.action.DMB_END";
	public static final String ACTION_TDMB_AUTO_CLOSE = "com.almero.app.tdmb.action.AUTO_CLOSE";
	public static final String ACTION_TDMB_AUTO_CLOSE_10MIN = "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN";
	public static final String ACTION_TDMB_AUTO_CLOSE_01MIN = "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN";
	
	public static final String ACTION_ANR = "android.intent.action.ANR";		
	// RMS
	public static final String ACTION_LGUPLUS_RMS = "com.lguplus.rms.ACTION_STATUS";
	public static final String RMS_SKETCH = "sketch";
	public static final String RMS_CONNECT = "connected";  
	
	//pickup intent
	public static final String ACTION_START_DMB = "android.intent.action.DMB_START";
	public static final String INTENT_EXTRA_STEP = "STEP1_START";
	public static final String INTENT_EXTRA_AOT = "AOT_START";
	public static final String AOT_TDMB = "com.almero.app.tdmb/.DmbAotPlayer";
	
	//exittask intent
	public static final String ACTION_EXIT_DMB = "com.android.dmb.exitcommand";
	
	//Smart Cover
	public static final String ACTION_SMART_COVER = "android.intent.action.LID_STATE";
	public static final String ACTION_SMART_COVER_ENABLE = "android.intent.action.LID_STATE";
	public static final int    TYPE_REAR = 1;

    // vpen
	public static final String ACTION_VPEN_SHOW = "com.almero.app.SmartCoverVnote.action.OPENED";
	public static final String ACTION_VPEN_DISMISS = "com.almero.app.SmartCoverVnote.action.CLOSED";

	//For AOT
	public static final String ACTION_TDMB_CHANGE_DMB_TO_AOT = "android.intent.action.CHANGE_DMBAOT";
	public static final String SERVICE_AOT = "alwaysontop";
	
	/**
	 * Read by DMBVCmd.initVoiceCommand; when false, voice registration is skipped entirely. These
	 * flags are mutable statics, so any class can change them at run time.
	 */
	public static boolean USE_VOICE_COMMAND = true;
	public static boolean USE_IR_MOTION = false;	

	
	public static final int TOUCH_MODE_OFF = -1;
	public static final int TOUCH_MODE_GESTURE = 5;
	public static final int TOUCH_MODE_FOCUS = 6;
	
	/**
	 * Command codes that DMBVCmd maps recognised voice phrases to; several phrases can share one
	 * code.
	 */
	public static final int COMMAND_PREV = 1;
	public static final int COMMAND_NEXT = 2;
	public static final int COMMAND_FINISH = 3;
	public static final int COMMAND_CHANNEL_SCAN = 4;
	public static final int COMMAND_CANCEL_SCAN = 5;
	public static final int COMMAND_LOCK = 6;
	public static final int COMMAND_UNLOCK = 7;
	public static final int COMMAND_BRIGHTNESS_LIGHT = 8;
	public static final int COMMAND_BRIGHTNESS_DARK = 9;
	public static final int COMMAND_HELPER = 10;

	// "L" variant models (by model or device name) keep playing DMB during a call
	public static boolean KEEP_PLAYING_INCALL = Build.MODEL.regionMatches(true, 7, "L", 0, 1) || Build.DEVICE.regionMatches(true, 4, "L", 0, 1);

	public static int DEBUG_SCREEN_OFF = 0;
	public static int DEBUG_SCREEN_ON_AFTER_SCAN = 1;
	public static int DEBUG_SCREEN_ALWAYS_ON = 2;
	
	public static int mExternalAntennaStatus = 0;
	

	/**
	 * Debug-level wrapper; the three-argument overload below logs at error level instead.
	 */
	public static void dmbLog(String TAG, String s) {
		 Log.d(TAG,s);
	}
	public static void dmbErrorLog(String TAG, String s) {
		 Log.e(TAG,s);
	}
	public static void dmbLog(String TAG, String s, Throwable e) {
		 Log.e(TAG, s, e);
	}
	public static void dmbLogTrace(String TAG) {
	    // A fresh Exception captures the current stack without being thrown; entry 0 is this
	    // method and entry 1 its caller.
	    StackTraceElement[] stackTrace = new Exception().getStackTrace();  
	    dmbLog(TAG, "=====  [Trace]  START =====");
        for (int x = 0; x < stackTrace.length; x++) {  
        	dmbLog(TAG, "[" + x + "] - " + stackTrace[x].toString());  
        }
        dmbLog(TAG, "=====  [Trace]  END  =====");
	}
	
	/**
	 * @return -1 is error,otherwise system max brightness
	 */
	public static int getSystemMaxBrightness(Context con) {
		if (con == null) return -1;

		// The limits come from PowerManager's brightness setting range; getSystemBrightness uses
		// this pair to scale its result.
		PowerManager pm = (PowerManager)con.getSystemService(Context.POWER_SERVICE);
		return pm.getMaximumScreenBrightnessSetting();
	}
	
	/**
	 * @return -1 is error,otherwise system min brightness
	 */
	public static int getSystemMinBrightness(Context con) {
		if (con == null) return -1;
	
		PowerManager pm = (PowerManager)con.getSystemService(Context.POWER_SERVICE);
		return pm.getMinimumScreenBrightnessSetting();
	}
	
	/**
	 * @return -1 if context is null, otherwise system brightness (the minimum brightness if the setting is missing)
	 */
	public static int getSystemBrightness(Context con) {
		if (con == null) 
			return -1;

		int maxValue = getSystemMaxBrightness(con);
		int baseOffset = getSystemMinBrightness(con);

		try {
			// In automatic mode the stored adjustment plus one scales the range and the product is
			// halved after truncation: with min 10, max 255 and adjustment 0.5, (int)(245 * 1.5) =
			// 367 and 367 / 2 = 183; adjustment 0 gives 122.
			if (OemFramework.useScreenAutoBrightnessAdjustmentFeature() && Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
				float adj = Settings.System.getFloat(con.getContentResolver(), Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ, 0.0f) + 1.0f;
				
				return  (int)((maxValue - baseOffset) * adj) / 2;
			}

			// Manual mode measures the stored value from the minimum, so a stored 100 with minimum
			// 10 returns 90.
			return Settings.System.getInt(con.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)-baseOffset;
		}
		catch (Settings.SettingNotFoundException e) {
		}

		// Reached only when a brightness setting is missing; the minimum brightness itself is
		// returned.
		return baseOffset;
	}

	public static boolean isSmartCoverOpened(Context context) {
		try {
			IWindowManager wmService = WindowManagerGlobal.getWindowManagerService ();
			// Hall IC state 1 counts as opened; any other state, a missing window manager, a
			// remote failure, or the OEM method or class being absent on this build all give
			// false.
			if (wmService != null && (OemFramework.getHallICState(wmService) == 1))
				return true;
		} catch (RemoteException e) {
			return false;
		} catch (NoSuchMethodError e) {
			return false;
		} catch (NoClassDefFoundError e) {
		    return false;
		}
				
		return false;
	}
	
	public static int getSystemVolume(Context con) {
		// -1 means no context or no audio service; otherwise the music stream's volume index.
		int systemVol = -1;
		if (con != null) {
			AudioManager xAudioManager = (AudioManager)con.getSystemService(Context.AUDIO_SERVICE);
			if(xAudioManager != null)
				systemVol = xAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		
		return systemVol;
	}
	
	public static void notifyStatusbar() {
		dmbLog("DMBStatusBar", "notifyStatusbar()");
	}
	
	public static void sendRequestPauseIntent(Context con) {
		if (con != null) {
			// Sends three pause requests to external music players; only the second carries the
			// "command"="pause" extra, the other two rely on their action alone.
			Intent mnetIntent = new Intent("com.cj.android.mnet.widget.ACTION.PAUSE");
			Intent musicIntetnt = new Intent("com.android.music.musicservicecommand");
			Intent melonIntetnt = new Intent("com.iloen.melon.musicservicecommand");
			musicIntetnt.putExtra("command", "pause");
			con.sendBroadcast(mnetIntent);
			con.sendBroadcast(musicIntetnt);	
			con.sendBroadcast(melonIntetnt);	
		}
	}

	public static boolean isTopActivity(Context con) {
		if (con == null) return false;
		
		ActivityManager am = (ActivityManager)con.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is requested; its top activity must be exactly DMBPlayer by full
		// class name, so any other class, even from this app, gives false.
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);   
		if (info.get(0).topActivity.getClassName().equals("com.almero.app.tdmb.DMBPlayer"))
			return true;  
		return false;
	}
	
	public static int getDensityPixel(Context con, float dp) {
		if (con == null) return -1;

		Resources r = con.getResources();
		if (r == null) return -1;

		DisplayMetrics metrics = r.getDisplayMetrics();
		if (metrics == null) return -1;

		// Truncates toward zero: 5 dp at density 1.5 gives 7, not 8; -1 is returned for any
		// missing link.
		return (int) (dp * metrics.density);
	}
	
	public static boolean isCallStateIdle(Context context) {
		if (context == null) return false;

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or any state other than idle still returns true when the RMS
        // provider reports its connected column as 1; otherwise false.
        if (telephony == null || telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            // not idle unless RMS reports connected
        	if(!DMBUtil.checkRMS(context, DMBUtil.RMS_CONNECT))
        		return false;
        }
		
        return true;
	}

	public static boolean isLGUPlusModel() {
		// Same flag as KEEP_PLAYING_INCALL, computed once from the model and device names when the
		// class loads.
		return KEEP_PLAYING_INCALL;
	}

    // Roaming counts only for a real card (not none, on-chip or test)
    public static boolean isRoamingCheck(Context context) {
        if (context == null) return false;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final int GSDI_CARD_TYPE_NONE = 0;
        final int GSDI_CARD_TYPE_ONCHIP = 10;
        final int GSDI_CARD_TYPE_TEST = 7;
        // The card type comes from a system property that defaults to none, so an unset property
        // never counts as roaming. Example: network roaming with card type 10 returns false.
        int CardType = SystemProperties.getInt("telephony.uicc.cardtype", GSDI_CARD_TYPE_NONE);
        dmbLog("isRoamingCheck","CardType: " + CardType);
        if (telephony.isNetworkRoaming()
                && CardType != GSDI_CARD_TYPE_NONE
                && CardType != GSDI_CARD_TYPE_ONCHIP
                && CardType != GSDI_CARD_TYPE_TEST)
            return true;

        return false;
    }

    public static int getDisplayRawWidth(Context context) {
        if (context == null) return -1;

        Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getRealSize reports the whole display without subtracting system decorations; the value
        // follows the current rotation.
        d.getRealSize(size);
        return size.x;
    }

    public static int getDisplayRawHeight(Context context) {
        if (context == null) return -1;

        Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        d.getRealSize(size);
        return size.y;
    }
    
    /** 
     * Reads the given status column from the LG U+ RMS provider; true if it is 1.
     */
    public static boolean checkRMS(Context con, String checkString) {
        if (con == null) return false;
        
        int checkValue = 0;
        Cursor cursor = null;
        try {
            ContentResolver cr = con.getContentResolver();
            if(cr != null){
                // Only the first row is read, and the named column's integer must be exactly 1; no
                // row, no resolver, or any exception (logged) leaves checkValue at 0 and the
                // result false.
                cursor = cr.query(Uri.parse("content://com.lguplus.rms/service"), null, null, null, null);
                if(cursor != null && cursor.moveToNext())
                    checkValue = cursor.getInt(cursor.getColumnIndex(checkString));
            }
        } catch(Exception e){
            dmbErrorLog("RMS", Log.getStackTraceString(e));
        } finally {
            // The cursor is closed on every path, including after an exception.
            if(cursor != null)
                cursor.close();
        }
        return checkValue == 1 ? true : false;
    }

    /// Full path of a file in the app's files dir
    public static String getFileFullPath(Context con, String fileName) {
        if(con == null || fileName == null)
            return null;
        
        // The name is resolved inside the private files directory; the file need not exist.
        return con.getFileStreamPath(fileName).getPath();
    }

    public static String getThumbnailFullPath(Context con, String thumbnailName) {
        if(con == null) return null;
        
        // The thumbnail file name is the given name with DMBContent.FILE_THUMB_IMAGE appended,
        // inside the files directory.
        return con.getFileStreamPath(thumbnailName + DMBContent.FILE_THUMB_IMAGE).getPath();
    }

    public static void makeFilesDir(Context con) {
        if(con == null) return;
        
        File filesDir = con.getFilesDir();
        // mkdir creates only this last level, so the directory's parent must already exist.
        if(!filesDir.isDirectory())
            filesDir.mkdir();
    }

    public static void grantFilesDirPermission(Context con) {
        if(con == null) return;
        // The directory must exist before its mode can be changed, hence makeFilesDir first.
        makeFilesDir(con);
        // 01773: others may add files but neither list the folder nor remove or rename what is
        // not theirs (sticky bit).
        FileUtils.setPermissions(con.getFilesDir().getPath(), 01773, -1, -1);
    }

    public static void revokeFilesDirPermission(Context con) {
        if(con == null) return;
        // Replaces the mode set by grantFilesDirPermission; unlike grant, it does not create the
        // directory first.
        FileUtils.setPermissions(con.getFilesDir().getPath(), 505, -1, -1);
    }

    public static boolean deleteFile(Context con, String filePath) {
        String path = con.getFilesDir().getPath();
        File file;
        // A path containing the files-dir path is taken as absolute; anything else is a bare name
        // inside that directory. Example: "ch1.jpg" becomes <filesDir>/ch1.jpg. con and filePath
        // must be non-null.
        if(filePath.contains(path))
            file = new File(filePath);
        else
            file = con.getFileStreamPath(filePath);
        
        return file.delete();
    }
    
    public static boolean renameFile(Context con, String oldFileName, String newFileName) {
        String path = con.getFilesDir().getPath();
        File file;
        if(oldFileName.contains(path))
            file = new File(oldFileName);
        else
            file = con.getFileStreamPath(oldFileName);
        
        // The new name is read the same way as the old one: absolute when the old name was,
        // otherwise a bare name in the files directory.
        if(oldFileName.contains(path))
            return file.renameTo(new File(newFileName));
        else
            return file.renameTo(con.getFileStreamPath(newFileName));
    }


    /**
     * LG U+ settings: keep playing DMB during a call when seeing-call is used
     * and plus-call is active.
     */
    public static boolean isKeepPlayingCall(Context context) {
        boolean ret = false;
        if(KEEP_PLAYING_INCALL) {
            // Providers are queried only on flagged models, and the second only when the first
            // returns true.
            if(isUseSeeingCall(context) && isPlusCallActive(context))
                ret = true;
        }
        return ret;
    }
    public static boolean isUseSeeingCall(Context context) {
        boolean ret = false;
        Cursor c;
        ContentResolver cr;
        //result value
        final String[] STRING_UPLUSPLAYOVER_COLUMN = new String[] { "value" };
        //setting name to query
        final String GROUP = "setting_use_seeingcall";
        final String[] WHERE_PLAYOVER_CONDITION = new String[] { GROUP };

        cr = context.getContentResolver();
        // Looks up the row named setting_use_seeingcall in the system table; only a value string
        // of exactly "1" counts. Unlike checkRMS there is no null guard or exception handling, so
        // context must be non-null.
        c = cr.query(
                        Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"),
                        STRING_UPLUSPLAYOVER_COLUMN,
                        "name=?",
                        WHERE_PLAYOVER_CONDITION,
                        null
                    );
        if(c != null && c.moveToFirst()) {
            String value = c.getString(c.getColumnIndex("value"));
            if(value != null && value.equals("1"))
                ret = true;
        }
        if(c != null)
            c.close();
        return ret;
    }
    public static boolean isPlusCallActive(Context context) {
        boolean ret = false;
        Cursor c;
        ContentResolver cr;
        //result value
        final String[] STRING_UPLUSPLAYOVER_COLUMN = new String[] { "value" };
        //setting name to query
        final String GROUP = "setting_pluscall_active";
        final String[] WHERE_PLAYOVER_CONDITION = new String[] { GROUP };

        cr = context.getContentResolver();
        // Same lookup as isUseSeeingCall for the setting_pluscall_active row; a missing row or any
        // value other than "1" gives false.
        c = cr.query(
                        Uri.parse("content://com.uplus.ipagent.SettingsProvider/system"),
                        STRING_UPLUSPLAYOVER_COLUMN,
                        "name=?",
                        WHERE_PLAYOVER_CONDITION,
                        null
                    );
        if(c != null && c.moveToFirst()) {
            String value = c.getString(c.getColumnIndex("value"));
            if(value != null && value.equals("1"))
                ret = true;
        }
        if(c != null)
            c.close();
        return ret;
    }

}
