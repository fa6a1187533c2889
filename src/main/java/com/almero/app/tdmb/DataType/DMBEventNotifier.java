/*
 * Pairs a DMBEvent with an optional target observer and a do-not-notify flag. The constructors and
 * setters only store these values, and the flag defaults to false.
 */
package com.almero.app.tdmb.DataType;

import com.almero.app.tdmb.Interface.IObserver;

public class DMBEventNotifier {
	private DMBEvent			mTDMBEvent;
	private IObserver 			mTargetObserver;
	private boolean 			mDoNotNotify;
	
	
	
	public DMBEventNotifier(){}
	
	/**
	 * The flag is stored exactly as given and read back unchanged by isDoNotNotify.
	 */
	public DMBEventNotifier(DMBEvent event, IObserver observer, boolean bDonotNotify){
		mTDMBEvent = event;		
		mTargetObserver = observer;	
		mDoNotNotify = bDonotNotify;	
	}
	
	/**
	 * Leaves the do-not-notify flag false.
	 */
	public DMBEventNotifier(DMBEvent event, IObserver observer){
		mTDMBEvent = event;		
		mTargetObserver = observer;		
	}
	
	/**
	 * Leaves the observer null.
	 */
	public DMBEventNotifier(DMBEvent event, boolean bDonotNotify){
		mTDMBEvent = event;			
		mDoNotNotify = bDonotNotify;	
	}	
	
	public DMBEventNotifier(DMBEvent event){
		mTDMBEvent = event;			
	}
	
	

	public void setEvent(DMBEvent event){
		mTDMBEvent = event;
	}
	
	public void setObserver(IObserver observer){
		mTargetObserver = observer;
	}
	
	public void setDoNotNotify(boolean bDonotNotify){
		mDoNotNotify = bDonotNotify;
	}
	
	
	
	public DMBEvent getEvent(){
		return mTDMBEvent;
	}
	
	public IObserver getObserver(){
		return mTargetObserver;
	}
	
	public boolean isDoNotNotify(){
		return mDoNotNotify;
	}
	
	
	
	/**
	 * Needs a non-null event. It formats the code as 8 lowercase hex digits, so code 26 gives
	 * "EVENT[0000001a] ".
	 */
	public String toString(){
		String Event = String.format("%08x", mTDMBEvent.getEvt());
		return "EVENT["+Event+"] ";
	}
}
