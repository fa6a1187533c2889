/*
 * Registration point where an IObserver signs up; registerObserver returns a boolean.
 */
package com.almero.app.tdmb.Interface;

public interface IObservable {
	public boolean registerObserver(IObserver observer);
}
