/*
 * Turns device sensors into callbacks for an IMotionInterface listener. Accelerometer and magnetic
 * readings are combined into an orientation, and its absolute roll is watched for a jump between a
 * low band and a high band, which is reported as turning the rear or the screen inside out. When
 * DMBUtil.USE_IR_MOTION is on, readings from the IR motion sensor type pass their first value
 * straight to onMotion. Each sensor group is registered only while its own secure setting and the
 * mute setting both read 1, which is checked at construction and on every setSensorState call;
 * release unregisters everything.
 */
package com.almero.app.tdmb.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;

public class DMBMotion implements SensorEventListener{

	private static final String TAG = "DMBMotion";
	
	public static final int MOTION_STATE_ON = 0;
    public static final int MOTION_STATE_OFF = 1;
    public static final int MOTION_STATE_DISABLED = 2;
	
	public static final int ACTION_NONE = 0;
    public static final int ACTION_WIPE = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_LEFT = 3;
    public static final int ACTION_UP = 4;
    public static final int ACTION_DOWN = 5;
    public static final int ACTION_FORWARD = 6;
    public static final int ACTION_BACKWARD = 7;
    public static final int ACTION_CW = 8;
    public static final int ACTION_CCW = 9;
    public static final int ACTION_WAVE = 10;    
    public static final int MAX_ACTION = 10;
    
	
	private IMotionInterface mListener;	
	
	private Context mContext;
	private SensorManager mSensorManager;
	
	/**
	 * Half-width in degrees of the dead band around BASE_INSIDEOUT; onSensorChanged derives both
	 * thresholds from it.
	 */
	private int mInsideOutThreshold = THRESHOLD_MOTION_INSIDEOUT;
	/**
	 * Last roll seen outside the dead band. It starts at 0, so with the default threshold a first
	 * reading above the high band already counts as turning the rear inside.
	 */
	private float mPrevRoll;
	private float[] mMagneticValue = new float[3];
	private float[] mAccelometerValue = new float[9];
	
	private boolean mRearTurnInside; //true - inside, false - outside
	
	private static final int BASE_INSIDEOUT = 135;
	private static final int THRESHOLD_MOTION_INSIDEOUT = 10;
	
	public DMBMotion(Context context){
		mContext = context;
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

		// Registers at once when either setting is on; each setter rechecks its own setting, so
		// only the enabled group is registered.
		if(isGestureSettingOn() ||isRecognizationSettingOn() ) setSensorState(true);
	}
	
	public void setMotionListener(IMotionInterface listener){
		mListener = listener;
	}
	
	/**
	 * Unregisters this listener from every sensor first, then tells the listener through
	 * released().
	 */
	public void release(){
		//remove sensor listener
		mSensorManager.unregisterListener(this);
		if (mListener != null) mListener.released();
	}
	
	public void setGestureSensor(boolean OnOff){
		Sensor accelSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		// Both the setting and the request must be on; any other case unregisters, so passing
		// false is how callers stop gesture sensing.
		if(isGestureSettingOn() && OnOff == true){
			//register sensor listener			
			mSensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);			
		}else{
			mSensorManager.unregisterListener(this, accelSensor);
			mSensorManager.unregisterListener(this, magneticSensor);
		}
		
	}
	
	public void setRecogSensor(boolean OnOff){
		if(DMBUtil.USE_IR_MOTION){

			Sensor irSensor;
		
			// IR motion sensor type
			irSensor = mSensorManager.getDefaultSensor(24);
			if(isRecognizationSettingOn() && OnOff == true){
				mSensorManager.registerListener(this, irSensor, SensorManager.SENSOR_DELAY_FASTEST);
			}else{            
				mSensorManager.unregisterListener(this, irSensor);
			}
		}
	}
	
	public void setSensorState(boolean OnOff){
		setGestureSensor(OnOff);
		setRecogSensor(OnOff);
	}
	
	public void setInsideOutThreshold(int threashold){
		mInsideOutThreshold = threashold;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	// Events from other sensor types are ignored, and nothing is computed until a listener is set.
	if(event.sensor.getType() != Sensor.TYPE_ACCELEROMETER && event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD && event.sensor.getType() != 24)
		return;

	if(mListener == null)
		return;

	// An IR event forwards its first value cast to int and returns before the orientation code, so
	// it never touches the stored accelerometer or magnetic readings.
	if(event.sensor.getType() == 24  && DMBUtil.USE_IR_MOTION ){
		int irCode = (int)event.values[0];
		mListener.onMotion(irCode);
		return;
	}            

	switch(event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:                                
			// Only the newest reading of each sensor is kept, and the orientation below is
			// recomputed from the latest pair on every accelerometer or magnetic event.
			System.arraycopy(event.values, 0, mAccelometerValue, 0, 3);
			break; 

		case Sensor.TYPE_MAGNETIC_FIELD:                                
			System.arraycopy(event.values, 0, mMagneticValue, 0, 3);
			break;

			default:
				break;                        
		}
									
		float[] R = new float[9];
		float[] outR = new float[9];
		float[] arrOrientation = new float[3];
		SensorManager.getRotationMatrix(R, null, mAccelometerValue, mMagneticValue);

			if(SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR)){					
				SensorManager.getOrientation(outR, arrOrientation);                               
				// The absolute roll in degrees lies between 0 and 180.
				float roll = (float) (Math.abs(Math.toDegrees(arrOrientation[2])));
				
				// With the default threshold of 10 the bands are below 35 and above 145 degrees;
				// readings from 35 to 145 are ignored and leave mPrevRoll unchanged.
				int largeThreshold = BASE_INSIDEOUT + mInsideOutThreshold;
				int smallThreshold = (BASE_INSIDEOUT - mInsideOutThreshold) - 90;
				
				if(roll < smallThreshold  || roll > largeThreshold) {					//except vertical state position
					// A turn is reported only when two consecutive out-of-band readings sit on
					// opposite sides. For example, 20 then 160 calls turnRearInsideOut, 160 then
					// 20 calls turnScreenInsideOut, and 20 then 25 only updates mPrevRoll.
					if( mPrevRoll < smallThreshold  && roll > largeThreshold  ) {		//screen turned inside					
						mListener.turnRearInsideOut();
						mRearTurnInside = true;
					}else if(mPrevRoll > largeThreshold  && roll < smallThreshold  ) {	//screen turned outside					
						mListener.turnScreenInsideOut();
						mRearTurnInside = false;
					}
					mPrevRoll = roll;             
				}
			}
		}
		
	/**
	 * Both settings must read 1, and missing keys count as 0. Any exception is logged and yields
	 * false, and the result is false whenever USE_IR_MOTION is off.
	 */
	public boolean isRecognizationSettingOn(){
		if(DMBUtil.USE_IR_MOTION){
			boolean ret = false;
			ContentResolver cr = mContext.getContentResolver();
			if( cr != null ){
				try{
					ret = (Settings.Secure.getInt(cr, "motion_recognization_enable" , 0) == 1 &&
						   Settings.Secure.getInt(cr, "motion_recog_mute" , 0) == 1) ? true : false;					
				}catch(Exception e){
					DMBUtil.dmbErrorLog(TAG, e.getMessage());                
				}            
			}       
			return ret;
		}else{
			return false;
		}
	}
	
	/**
	 * Same rule as isRecognizationSettingOn, using the gesture key and with no IR flag check.
	 */
	public boolean isGestureSettingOn(){
		boolean ret = false;
		ContentResolver cr = mContext.getContentResolver();
		if( cr != null ){
			try{
				ret = (Settings.Secure.getInt(cr, "motion_gesture_enable" , 0) == 1  &&
						Settings.Secure.getInt(cr, "motion_recog_mute" , 0) == 1) ? true : false;					
			}catch(Exception e){
				DMBUtil.dmbErrorLog(TAG, e.getMessage());                
			}            
		}       
		return ret;	
	}

	/**
	 * True after turnRearInsideOut; false after turnScreenInsideOut or before any turn.
	 */
	public boolean isRearInsideout(){	
		return mRearTurnInside;
	}

	/**
	 * onMotion gets the IR code, the two turn methods report roll crossings, and released follows
	 * unregistration.
	 */
	public interface IMotionInterface{
		void onMotion(int motion);
		void turnRearInsideOut(); 
		void turnScreenInsideOut();
		void released();
	};

}
