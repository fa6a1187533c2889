/*
 * UI actions that a view owner implements: goAot, volume, record, capture, next and previous, and
 * moving, pausing, stopping, fast-forwarding or rewinding recorded-file playback, with short and
 * long variants.
 */
package com.almero.app.tdmb.Interface;

public interface IViewInterface {

	public abstract void goAot();

	public abstract void onVolume();

	public abstract void onRecord();

	public abstract void onRecFileMove(int sec);
	
	public abstract void onRecFilePause();
	
	public abstract void onRecFileStop();

	public abstract void onCapture();

	public abstract void onPlayerNext();

	public abstract void onPlayerPrev();

	public abstract void onRecFileFF();

	public abstract void onRecFileFFLong();

	public abstract void onRecFileRew();

	public abstract void onRecFileRewLong();
}
