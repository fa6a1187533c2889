/*
 * Carries one event code, a result code, two untyped arguments and a user parameter. Fields that a
 * constructor does not set stay 0 or null.
 */
package com.almero.app.tdmb.DataType;

public class DMBEvent implements Cloneable {
	private int mEvent;
	private int mResult;
	private Object mArg1;
	private Object mArg2;
	private Object mUserParam;
	
	public DMBEvent(int nEvent, int nResult, Object Arg1, Object Arg2, Object UserParam){
		mEvent 		= 	nEvent;
		mResult 	= 	nResult;
		mArg1		=	Arg1;
		mArg2 		= 	Arg2;
		mUserParam	=	UserParam;
	}
	
	public DMBEvent(int nEvent){
		mEvent = nEvent;
	}
	
	public DMBEvent(int nEvent, int nResult){
		mEvent 		= 	nEvent;
		mResult 	= 	nResult;			
	}
	
	public DMBEvent(int nEvent, int nResult, Object UserParam){
		mEvent 		= 	nEvent;
		mResult 	= 	nResult;	
		mUserParam  =   UserParam;
	}
	
	public int getEvt(){
		return mEvent;
	}
	
	public int getResult(){
		return mResult;
	}
	
	public Object getArg1(){
		return mArg1;
	}
	
	public Object getArg2(){
		return mArg2;
	}
	
	public Object getUserParam(){
		return mUserParam;
	}
	
	public void setEvt(int evt){
		mEvent = evt;
	}
	
	public void setResult(int result){
		mResult = result;
	}
	
	public void setArg1(Object arg1){
		mArg1 = arg1;
	}
	
	public void setArg2(Object arg2){
		mArg2 = arg2;
	}
	
	public void setUserParam(Object userParam){
		mUserParam = userParam;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the arguments and user parameter are shared with the
	 * original; Cloneable lets it succeed.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
