/*
 * Handles the ACTION_START_DMB broadcast based on its boolean extras: it either relaunches the
 * same intent as the DMBPlayer activity or asks the always-on-top service to start
 * DMBUtil.AOT_TDMB.
 */
package com.almero.app.tdmb.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.alwaysontop.AlwaysOnTopManager;

import com.almero.app.tdmb.DMBPlayer;

public class DMBBroadCastReceiver extends BroadcastReceiver {
  
    @Override 
    public void onReceive(Context context, Intent intent) { 

		String strStartAction = intent.getAction();
		DMBUtil.dmbLog("DMBBroadCastReceiver", "DMBBroadCastReceiver : " + strStartAction);
		if( null != strStartAction ){
  			if( strStartAction.equals(DMBUtil.ACTION_START_DMB)) {
  				Bundle bd = intent.getExtras();
  				if( bd != null ){
  					// STEP is checked first, so when both extras are true only the activity
  					// starts; with neither extra, or no extras at all, nothing happens.
  					if(bd.getBoolean(DMBUtil.INTENT_EXTRA_STEP)){
  						// NEW_TASK is required to start an activity from a receiver context, and
  						// reusing the received intent carries its extras to DMBPlayer.
  						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  						intent.setClass(context, DMBPlayer.class);
  						context.startActivity(intent);
  			  		} else if(bd.getBoolean(DMBUtil.INTENT_EXTRA_AOT)) {
  			  			AlwaysOnTopManager aotManager = 
  			  					(AlwaysOnTopManager)context.getSystemService(DMBUtil.SERVICE_AOT);
  			  			aotManager.startAlwaysOnTop(DMBUtil.AOT_TDMB);
  			  		}
  			  	}
  			}
		}
				
    }
    
}
