/*
 * Gets each DMBEvent from whatever it registered with through IObservable.
 */
package com.almero.app.tdmb.Interface;

import com.almero.app.tdmb.DataType.DMBEvent;

public interface IObserver {
	void dmb_event_handler(DMBEvent event);
}
