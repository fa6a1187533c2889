/*
 * Bridges OEM voice recognition to the DMB player. initVoiceCommand, given a view, watches the
 * voice settings provider, installs a voice-list listener on that view, and builds a table from
 * localized phrases to DMBUtil command codes. Recognised phrase lists go to
 * IVoiceCommandListener.doVoiceCommand, which can turn each phrase into a code with
 * getCommandFromVoiceAction; settings changes arrive as voiceCommadnStatusChanged. The view is
 * held weakly and every context is derived from it, so methods quietly do nothing once it is
 * collected. initVoiceCommand must run before the other calls, and release undoes the observer
 * registration.
 */
package com.almero.app.tdmb.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.oem.OemFramework;
import android.os.Handler;
import android.view.View;

import com.almero.app.tdmb.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DMBVCmd {
	public static final Uri CONTENTS_PROVIDER_SETTING  = Uri.parse("content://com.almero.apps.SkySetting.SkySettingsOracle");
	public static final String SETTING_TRIGGER_ONOFF = "TriggerOnOff";
	public static final String SETTING_LOCALVOICE_ONOFF = "LocalVoiceOnOff";
	public static final int LOCALVOICE_STATE_OFF = 0;
	public static final int LOCALVOICE_STATE_TRIGGER_OFF = LOCALVOICE_STATE_OFF + 1;
	public static final int LOCALVOICE_STATE_TRIGGER_ON = LOCALVOICE_STATE_OFF + 2;


	
	/**
	 * Weak so this helper does not keep the view alive; getContextFromView derives the context
	 * from it.
	 */
	private WeakReference<View> mView;
	/**
	 * Phrase text to command code; rebuilt by loadVoiceCommand.
	 */
	private HashMap<String, Integer> mVoiceCommand = new HashMap<String, Integer>();
	private IVoiceCommandListener mListener;
	private ContentResolver mContentResolver;

	/**
	 * new Handler() binds to the Looper of the thread that constructs this object, so construction
	 * must happen on a Looper thread; change callbacks arrive on that thread.
	 */
	private ContentObserver mResolverObserver = new ContentObserver(new Handler()) {			
		@Override
		public void onChange(boolean selfChange) {
			if (mListener != null) {
				mListener.voiceCommadnStatusChanged();
			}
			super.onChange(selfChange);
		}			
	};
	
	public interface IVoiceCommandListener {
		public boolean doVoiceCommand(View v, ArrayList<String> command);
		public void voiceCommadnStatusChanged();
	}
	
	public DMBVCmd(IVoiceCommandListener l) {
		mListener = l;
	}
	
	public void initVoiceCommand(View v){
		// With the flag off nothing is registered and mView stays null, so later calls that need a
		// context return early and release is a no-op.
		if (!DMBUtil.USE_VOICE_COMMAND) return;
		
		ContentResolver cr = v.getContext().getContentResolver();
		mContentResolver = cr;
		// notifyForDescendants is true, so a change to any row under the settings URI triggers the
		// observer.
		cr.registerContentObserver(DMBVCmd.CONTENTS_PROVIDER_SETTING, true, mResolverObserver);
		
		mView = new WeakReference<View>(v);
		
		// Builds without the OEM class skip the listener, but the phrase table is still loaded.
		try {
			OemFramework.setOnVoiceListListener(v, new OemFramework.OnVoiceListListener() {
				@Override
				public boolean onVoiceList(View v, ArrayList<String> command) {
					if (mListener != null) {
						return mListener.doVoiceCommand(v, command);
					}
					return false;
				}			
			});
		} catch (NoClassDefFoundError e) {
		}
		
		// Must come after mView is set, since loading reads resources through the view's context.
		loadVoiceCommand();
	}

	public int getCommandFromVoiceAction(String strAction) {
		if (mVoiceCommand == null || strAction == null)
			return -1;

		// Exact, case-sensitive match against the loaded phrases; unknown or null input gives -1,
		// as does any lookup before initVoiceCommand.
		if (mVoiceCommand.containsKey(strAction)) {
			return mVoiceCommand.get(strAction).intValue();
		}

		return -1;
	}
	
	public static final int BRIGHTNESS_VOICE_DISTANCE = 30;
	private void loadVoiceCommand() {
		if (mVoiceCommand == null) return;
		
		// Cleared first so re-initialising drops phrases from an earlier locale; if two resources
		// yield the same text, the later put wins.
		mVoiceCommand.clear();
		
		Context context = getContextFromView();
		if (context == null) return;
		
		Resources rscs = context.getResources();
		if (rscs == null) return;
		
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_prev), DMBUtil.COMMAND_PREV);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_next), DMBUtil.COMMAND_NEXT);

		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_scan), DMBUtil.COMMAND_CHANNEL_SCAN);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_scan_0), DMBUtil.COMMAND_CHANNEL_SCAN);

		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_scan_cancel_0), DMBUtil.COMMAND_CANCEL_SCAN);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_scan_cancel_1), DMBUtil.COMMAND_CANCEL_SCAN);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_scan_cancel_2), DMBUtil.COMMAND_CANCEL_SCAN);
		
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_finish_0), DMBUtil.COMMAND_FINISH);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_finish_1), DMBUtil.COMMAND_FINISH);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_finish_2), DMBUtil.COMMAND_FINISH);

		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_lock_0), DMBUtil.COMMAND_LOCK);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_lock_1), DMBUtil.COMMAND_LOCK);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_lock_2), DMBUtil.COMMAND_LOCK);

		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_unlock_0), DMBUtil.COMMAND_UNLOCK);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_unlock_1), DMBUtil.COMMAND_UNLOCK);
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_unlock_2), DMBUtil.COMMAND_UNLOCK);
		
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_brightness_light_0), DMBUtil.COMMAND_BRIGHTNESS_LIGHT);
		
		mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_brightness_dark_0), DMBUtil.COMMAND_BRIGHTNESS_DARK);

        mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_helper_0), DMBUtil.COMMAND_HELPER);
        mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_helper_1), DMBUtil.COMMAND_HELPER);
        mVoiceCommand.put(rscs.getString(R.string.tkn_vcommand_helper_2), DMBUtil.COMMAND_HELPER);
	}
	
	public void sendBroadcastToVoiceCommand(boolean isActivate) {
		int appNumber;
		
		Context context = getContextFromView();
		if (context == null)
			return;
		
		// The appnum extra differs between the create and destroy broadcasts; nothing is sent
		// without a live view.
		if(isActivate)
			appNumber = 7;
		else
			appNumber = 4;
			
		String s = isActivate ? "com.almero.app.lvengine.appcreate" : "com.almero.app.lvengine.appdestroy";
		   
		Intent i = new Intent(s);
		i.putExtra("appnum", appNumber);
		
		context.sendBroadcast(i);		
	}
	
	/**
	 *
	 * @return 0 local voice off, 1 trigger off, 2 trigger on
	 */
	public int getLocalVoiceStatus(){
		Context context = getContextFromView();
		if (context == null) return DMBVCmd.LOCALVOICE_STATE_OFF;

		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(DMBVCmd.CONTENTS_PROVIDER_SETTING, new String[]{"_name","_value"},
				"_name == 'LocalVoiceOnOff' OR _name == 'TriggerOnOff'", null, null);
		try{
			// Rows come in provider order and the first decisive row wins: LocalVoiceOnOff 0
			// returns OFF at once, LocalVoiceOnOff 1 moves on, and TriggerOnOff returns its state.
			// Example: rows LocalVoiceOnOff=1 then TriggerOnOff=0 give TRIGGER_OFF (1).
			c.moveToFirst();
			do{
				if( c.getString(c.getColumnIndex("_name")).equalsIgnoreCase(DMBVCmd.SETTING_LOCALVOICE_ONOFF) ) {
					int activeLocal = c.getInt(c.getColumnIndex("_value")); // 0: off, 1: on
					if(activeLocal == 0)
						return DMBVCmd.LOCALVOICE_STATE_OFF;
				}
				else if( c.getString(c.getColumnIndex("_name")).equalsIgnoreCase(DMBVCmd.SETTING_TRIGGER_ONOFF) ){
					int activeVoiceAction = c.getInt(c.getColumnIndex("_value")); // 0: off (action off), 1: on (action on)
					return (activeVoiceAction == 0) ? DMBVCmd.LOCALVOICE_STATE_TRIGGER_OFF : DMBVCmd.LOCALVOICE_STATE_TRIGGER_ON; 
				}
			} while(c.moveToNext());
		}catch(Exception e){
			DMBUtil.dmbLog("VOICECOMMAND", "updateTextSize Exception : "+ e.getMessage());
		}finally{
			if(c != null) c.close();
		}

		// Reached when no row decides or when anything throws, including on a null or empty
		// cursor; the error is only logged.
		return DMBVCmd.LOCALVOICE_STATE_OFF;
	}

	public void release() {
		// The resolver it registered with, since the view may already be collected.
		if (mContentResolver == null) 
			return;

		mContentResolver.unregisterContentObserver(mResolverObserver);

	}
	
	private final Context getContextFromView() {
		// Each link can be missing: no init, a collected view, or a view without a context.
		if (mView == null) return null;
		
		View v = mView.get();
		if (v == null) return null;
		
		Context context = v.getContext();
		if (context == null)
			return null;
		
		return context;
		
	}

}
