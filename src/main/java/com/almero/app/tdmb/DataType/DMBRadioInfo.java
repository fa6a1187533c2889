/*
 * Holds optional DLS and SLS byte payloads with their lengths and a DLS type code; each payload is
 * copied into an array owned by this object.
 */
package com.almero.app.tdmb.DataType;

public class DMBRadioInfo {
	private int mDlsLenth;
	private byte[] mDlsData;
	private int mDlsType;
	private int mSlsLength;
	private byte[] mSlsData;
	
	public DMBRadioInfo(){}
	
	public DMBRadioInfo(int nDlsType, int nDlsLength, byte[] DlsData){
		mDlsType = nDlsType;
		setDlsData(DlsData, nDlsLength);	
	}
	
	/**
	 * Sets only the SLS payload; the DLS fields keep their defaults, so hasDlsData is false.
	 */
	public DMBRadioInfo(int nSlsLength, byte[] SlsData){
		setSlsData(SlsData, nSlsLength);		
	}
	
	/**
	 * True whenever an array is present, even one of length 0.
	 */
	public boolean hasDlsData(){
		if(mDlsData == null)	return false;
		else 					return true;			
	}
	
	public boolean hasSlsData(){
		if(mSlsData == null)	return false;
		else 					return true;			
	}
	
	public int getDlsType(){
		return mDlsType;
	}
	
	public int getDlsLength(){
		return mDlsLenth;
	}
	
	public byte[] getDlsData(){
		return mDlsData;
	}
	
	public int getSlsLength(){
		return mSlsLength;
	}
	
	public byte[] getSlsData(){
		return mSlsData;
	}
	
	
	
	public void setDlstype(int nType){
		mDlsType = nType;
	}

	/**
	 * Copies the first nLength bytes into a new array. data must hold at least nLength bytes or
	 * arraycopy throws; a negative length throws at allocation.
	 */
	public void setDlsData(byte[] data, int nLength){
		mDlsData = new byte[nLength];
		mDlsLenth = nLength;
		System.arraycopy(data, 0, mDlsData, 0, nLength);
	}
	
	public void setSlsData(byte[] data, int nLength){
		mSlsData = new byte[nLength];
		mSlsLength = nLength;
		System.arraycopy(data, 0, mSlsData, 0, nLength);
	}
	
	
	
	/**
	 * Resets both payloads and lengths, so both has-checks return false afterward.
	 */
	public void clearData(){
		mDlsType = 0;
		mDlsLenth = 0;
		mDlsData = null;
		mSlsLength = 0;
		mSlsData = null;
	}
}
