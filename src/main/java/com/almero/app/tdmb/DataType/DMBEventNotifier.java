package com.almero.app.tdmb.DataType;

import com.almero.app.tdmb.Interface.IObserver;

public class DMBEventNotifier {
	private DMBEvent			mTDMBEvent;
	private IObserver 			mTargetObserver;
	private boolean 			mNotify;
	
	
	
	public DMBEventNotifier(){}
	
	/**
	 * The flag is stored exactly as given and read back unchanged by isNotify.
	 */
	public DMBEventNotifier(DMBEvent event, IObserver observer, boolean bDonotNotify){
		mTDMBEvent = event;		
		mTargetObserver = observer;	
		mNotify = bDonotNotify;	
	}
	
	public DMBEventNotifier(DMBEvent event, IObserver observer){
		mTDMBEvent = event;		
		mTargetObserver = observer;		
	}
	
	public DMBEventNotifier(DMBEvent event, boolean bDonotNotify){
		mTDMBEvent = event;			
		mNotify = bDonotNotify;	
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
	
	public void setNotify(boolean bDonotNotify){
		mNotify = bDonotNotify;
	}
	
	
	
	public DMBEvent getEvent(){
		return mTDMBEvent;
	}
	
	public IObserver getObserver(){
		return mTargetObserver;
	}
	
	public boolean isNotify(){
		return mNotify;
	}
	
	
	
	/**
	 * Needs a non-null event, or this throws NullPointerException. The id is shown as eight hex
	 * digits, e.g. 26 becomes "0000001a".
	 */
	public String toString(){
		String Event = String.format("%08x", mTDMBEvent.getEvt());
		return "EVENT["+Event+"] ";
	}
}
