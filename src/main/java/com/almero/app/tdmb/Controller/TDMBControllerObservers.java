/*
 * Serialises observer registration and event delivery through one background thread. Public calls
 * wrap their argument in a TDMBNotifierMessage and put it on a bounded queue, and run() takes the
 * messages one at a time and dispatches them. Observers are held as weak references, and each
 * event is cloned and posted to the main looper, so handlers run on the UI thread. The latest
 * notify-register, local or scanning event is kept, along with SLS/DLS radio data, and replayed
 * with MASK_LAST_EVENT set to each newly added observer. Two semaphores guard the observer list
 * and the saved event, and when both are held the observer lock is taken first.
 */
package com.almero.app.tdmb.Controller;

import android.os.Handler;
import android.os.Looper;

import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBEventNotifier;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class TDMBControllerObservers implements Runnable {
	private static final String TAG = "TDMBControllerObservers";
	private static final boolean DEBUG = true;

	/** EVENT MASK **/
	public static final int MASK_NOTIFY_REGISTER = 0x10000000;
	/**
	 * Each mask is a single high bit ORed into an event code, so a test of the form (evt & MASK)
	 * == MASK checks just that bit.
	 */
	public static final int MASK_AIR_EVENT = 0x01000000;
	public static final int MASK_LOCAL_EVENT = 0x02000000;
	public static final int MASK_SCANNING_EVENT = 0x04000000;
	public static final int MASK_RADIO_EVENT = 0x08000000;
	/**
	 * Marks an event as a replay of saved state, added by notifyLastEvent, rather than a live
	 * event.
	 */
	public static final int MASK_LAST_EVENT = 0x20000000;

	// timeout for synchronized about actions.
	private static final int WAIT_TIME_FOR_SYNCHRONIZED = 5000;

	// [Messages for message Queue]
	private static final int MSG_ADD_OBSERVER = 1;
	private static final int MSG_RMV_OBSERVER = 2;
	private static final int MSG_NOTIFY_EVENT = 3;
	private static final int MSG_NOTIFY_LAST_NOTIFIER = 4;
	private static final int MSG_NOTIFY_EVENT_OBSERVER = 5;
	private static final int MSG_RMVALL_OBSERVER = 6;
	private static final int MSG_RMV_LASTEVENT = 7;
	private static final int MSG_SAVETO_LASTEVENT = 8;

	/**
	 * Stays -1 until setAntennaNumber is called; it is copied into arg2 of replayed events.
	 */
	private int mAntennaNum = -1;
	/**
	 * Collects the latest SLS and DLS data from radio events; it is cleared whenever a new last
	 * event is saved.
	 */
	private DMBRadioInfo mRadioInfo = new DMBRadioInfo();
	/**
	 * Only MSG_RMVALL_OBSERVER clears this, and that ends run().
	 */
	private boolean		mIsRunThread;
	
	/**
	 * Cleared references stay in the list; notifying skips them because get() returns null.
	 */
	private ArrayList<WeakReference<IObserver>> mObs;
	private BlockingQueue<TDMBNotifierMessage> mMsgQueue;
	
	private Handler mMainLoopHandler;

	private Semaphore mObsSemaphore;
	private Semaphore mLastNotifierSemaphore;

	/**
	 * Read and written only while mLastNotifierSemaphore is held.
	 */
	private DMBEventNotifier mLastNotifier;
	
	public TDMBControllerObservers() {
		mObsSemaphore = new Semaphore(1);
		mLastNotifierSemaphore = new Semaphore(1);

		mMsgQueue = null;
		mMainLoopHandler = new Handler(Looper.getMainLooper());

		mObs = new ArrayList<WeakReference<IObserver>>();
		// The queue is created before the thread starts, so take() never sees a null queue at
		// start-up.
		runThread();
	}
	
	public void regObserver(IObserver obj) {
		sendMessage(MSG_ADD_OBSERVER, obj);
	}

	public void unregObserver(IObserver obj) {
		sendMessage(MSG_RMV_OBSERVER, obj);
	}

	public void notifyEvent(DMBEventNotifier notifier) {
		sendMessage(MSG_NOTIFY_EVENT, notifier);
	}
	
	public void notifyEventToObserver(DMBEventNotifier notifier) {
		sendMessage(MSG_NOTIFY_EVENT_OBSERVER, notifier);
	}
	
	public void notifyLastNotifier(IObserver obs) {
		sendMessage(MSG_NOTIFY_LAST_NOTIFIER, obs);
	}
	
	public void clearLastEvent() {
		setMessage(new TDMBNotifierMessage(MSG_RMV_LASTEVENT));
	}

	/**
	 * Only stops the worker thread. Messages queued after this one are cleared unprocessed, and
	 * later calls are dropped because mMsgQueue becomes null.
	 */
	public void destroy() {
		setMessage(new TDMBNotifierMessage(MSG_RMVALL_OBSERVER));
	}

	public int getObserverCount() {
		return mObs.size();
	}
	
	public void saveLastEvent(DMBEvent evt) {
		// Goes through the same mask filter as broadcast events, so an event with none of the
		// masks is not kept.
		DMBEventNotifier notifier = new DMBEventNotifier(evt);
		
		sendMessage(MSG_SAVETO_LASTEVENT, notifier);
	}

	/**
	 * Overload resolution sends a DMBEventNotifier argument to the other overload, where it lands
	 * in mNotifier. Any other argument lands in the param that processMessage casts back.
	 */
	private void sendMessage(int nMessage, Object oArg) {
		TDMBNotifierMessage message = new TDMBNotifierMessage(nMessage);
		message.setParam(oArg);
		setMessage(message);
	}

	private void sendMessage(int nMessage, DMBEventNotifier notifier) {
		TDMBNotifierMessage message = new TDMBNotifierMessage(nMessage, notifier);
		setMessage(message);
	}
	
	private void runThread() {
		// With a capacity of 50, add() throws IllegalStateException when the queue is full rather
		// than blocking the caller.
		mMsgQueue = new ArrayBlockingQueue<TDMBNotifierMessage>(50);
		new Thread(this, TAG).start();
	}

	private void setMessage(TDMBNotifierMessage notifier) {
		// The queue is null once run() has finished, so messages sent after destroy() are silently
		// dropped.
		if (mMsgQueue == null) {
			return;
		}
		mMsgQueue.add(notifier);
	}

	/**
	 * Synchronized because the worker thread reads this value in notifyLastEvent.
	 */
	public synchronized void setAntennaNumber(int antennaCount) {
		mAntennaNum = antennaCount;
	}

	public synchronized int getAntennaNumber() {
		return mAntennaNum;
	}
	
	/**
	 * Unlike the other paths, this calls each handler directly on the caller's thread instead of
	 * posting to the main looper, and it holds the observer lock for the whole loop.
	 */
	public void notifyRegisteredAnotherObserver() {
		lockObserver();
		for(WeakReference<IObserver> ref : mObs){
			IObserver obs = ref.get();
			if (obs != null) {
				obs.dmb_event_handler(new DMBEvent(TDMBController.EVT_REGISTERED_ANOTHER_OBSERVER));
			}
		}
		unlockObserver();
	}

	@Override
	public void run() {
		TDMBNotifierMessage msg = null;

		mIsRunThread = true;
		
		// Handling one message at a time keeps registrations, removals and notifications in the
		// order they were queued.
		while(mIsRunThread){
			msg = getMessage();
			if (msg == null) {
				continue;
			}

			processMessage(msg);
		}

		// clear all
		mObs.clear();
		mMsgQueue.clear();
		mMainLoopHandler = null;
		mMsgQueue = null;
		mObs = null;
		
		log("==========> Observer thread end.");
	}

	private TDMBNotifierMessage getMessage() {
		TDMBNotifierMessage notifier = null;

		try {
			// Blocks until a message arrives; on interrupt it returns null and the loop simply
			// waits again.
			notifier = mMsgQueue.take();
		} catch (InterruptedException ie) {
			logE("Failed to takeMessage : " + ie.getMessage());
		}

		return notifier;
	}
	
	private void processMessage(TDMBNotifierMessage msg) {
		if (msg == null) {
			return;
		}

		switch (msg.getMessage()) {
		case MSG_ADD_OBSERVER:
			prcAddObserver((IObserver) msg.getParam());
			break;
		case MSG_RMV_OBSERVER:
			prcRmvObserver((IObserver) msg.getParam());
			break;
		case MSG_NOTIFY_LAST_NOTIFIER:
			notifyLastEvent((IObserver) msg.getParam());
			break;
		case MSG_NOTIFY_EVENT_OBSERVER:
			// The notifier must carry its target observer. This path does not update the saved
			// last event.
			prcNotifyToObserver(msg.getNotifier().getEvent(), msg.getNotifier().getObserver());
			break;
		case MSG_NOTIFY_EVENT:
			// Passing true means every broadcast also goes through saveLastNotifier.
			prcNotifyAllObservers(msg.getNotifier(), true);
			break;
		case MSG_RMVALL_OBSERVER:
			mIsRunThread = false;
			break;
		case MSG_RMV_LASTEVENT:
			if(DEBUG) log("[MSG_RMV_LASTEVENT]");
			lockLastNotifier();
			mLastNotifier = null;
			unlockLastNotifier();
			break ;
		case MSG_SAVETO_LASTEVENT:
			if(DEBUG) log("[MSG_SAVETO_LASTEVENT] - " + String.format("%08x", msg.getNotifier().getEvent().getEvt()));
			saveLastNotifier(msg.getNotifier());
			break ;
		}
	}
	
	/**
	 * Duplicates are matched by simple class name, ignoring case, so two instances of the same
	 * class count as one entry. A cleared reference compares as "null". Returns the list index, or
	 * -1.
	 */
	private int searchObserver(IObserver obj) {

		if (obj == null) {
			// Observer is NULL. (No match.)
			return -1;
		}

		// The caller must already hold the observer lock.
		if (mObsSemaphore.tryAcquire()) {
			// The probe got the permit, so the lock was free; the permit is handed straight back
			// before returning.
			mObsSemaphore.release();
			logE("check observer mehtod used in unlocked state!!!!");
			return -1;
		}

		String strInObsName = getName(obj);
		String strObsName;

		for(int i = 0; i < mObs.size(); i++) {
			strObsName = getName(mObs.get(i).get());
			
			if(strInObsName.equalsIgnoreCase(strObsName)) {
				return i;
			}
		}

		return -1;
	}

	private String getName(Object obj) {
		if(obj == null) {
			return "null";
		}
		
		return obj.getClass().getSimpleName();
	}
	
	/**
	 * A new observer whose class name is already registered is not added, but it still receives
	 * the last-event replay, which runs after the observer lock is released.
	 */
	private void prcAddObserver(IObserver obj) {
		
		if(DEBUG) log("=====> Add Observer[" + getName(obj) + "]");
		
		lockObserver();

		if (searchObserver(obj) < 0) {
			mObs.add(new WeakReference<IObserver>(obj));
		}
		
		unlockObserver();
		
		notifyLastEvent(obj);
	}

	private void prcRmvObserver(IObserver obj) {
		lockObserver();

		int nSearchResult = searchObserver(obj);
		
		if (nSearchResult >= 0) {
			if(DEBUG) log("=====> Remove Observer[" + nSearchResult + "] : " + getName(obj));
			
			// The index comes from a class-name match, so removing any instance removes whichever
			// entry has that class.
			mObs.remove(nSearchResult);
		}
		
		unlockObserver();
	}

	/**
	 * The observer lock stays held while posting and saving, so saveLastNotifier's lock is taken
	 * inside it.
	 */
	private void prcNotifyAllObservers(DMBEventNotifier notifier, boolean needToSaveNotifier) {
		if (notifier == null || notifier.isDoNotNotify()) {
			if(DEBUG) log("failed to notify event to all observer [notify Flag set FALSE]");
			return;
		}

		DMBEvent event = notifier.getEvent();

		lockObserver();

		for(WeakReference<IObserver> ref : mObs) {
			IObserver observer = ref.get();
			if (observer != null) {
				prcNotifyToObserver(event, observer);
			}
		}

		if(needToSaveNotifier) {
			saveLastNotifier(notifier);
		}
			
		unlockObserver();
	}

	private void prcNotifyToObserver(DMBEvent event, final IObserver observer) {
		try {
			// Each observer is posted its own object from clone(), separate from the saved event.
			// If cloning fails, the failure is logged and that observer gets nothing.
			final DMBEvent notifyEvent =(DMBEvent) event.clone();
			
			// Posting makes delivery asynchronous; this method returns before the handler runs.
			mMainLoopHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.dmb_event_handler(notifyEvent);
				}
			});			
		} catch (CloneNotSupportedException e) {
			log("ERROR [" + e.getMessage() + "]");
		}
	}
	
	private void saveLastNotifier(DMBEventNotifier notifier) {	

		if (notifier == null || notifier.isDoNotNotify()) {
			log("failed to save last notify [notify Flag set FALSE]");
			return;
		}
		
		lockLastNotifier();
		
		int nEvent = 0;
		
		DMBEvent tdmbEvent = notifier.getEvent();
		
		if(tdmbEvent == null) {
			logE("notifier haven't event");
			unlockLastNotifier();
			return;
		} else {
			nEvent = tdmbEvent.getEvt();
		}

		// [1] NOTIFY, LOCAL, SCANNING        => SAVE LAST EVENT
		// [2] RADIO INFORMATION              => EVENT SEPERATOR 
		// [3] ELSE                           => DO NOTHING IT IS NOT LAST EVENT
		
		if((nEvent & MASK_NOTIFY_REGISTER) == MASK_NOTIFY_REGISTER 
		|| (nEvent & MASK_LOCAL_EVENT) == MASK_LOCAL_EVENT
		|| (nEvent & MASK_SCANNING_EVENT) == MASK_SCANNING_EVENT) {
			if(DEBUG) {
				log("save event[" + Integer.toHexString(notifier.getEvent().getEvt()) + "]");
			} 
			
			// Example: an event 0x02000001 has MASK_LOCAL_EVENT set, so it replaces the saved
			// notifier and resets the accumulated radio data.
			mLastNotifier = notifier;
			mRadioInfo.clearData();
		} else if((nEvent & MASK_RADIO_EVENT) == MASK_RADIO_EVENT) {
			// Radio events never replace mLastNotifier. They only copy SLS or DLS data into
			// mRadioInfo, and other radio codes or a null info change nothing.
			DMBRadioInfo info = (DMBRadioInfo) notifier.getEvent().getUserParam();
			
			// SLS data event
			if(nEvent == TDMBController.EVT_SLS_INFO && info != null) {
				mRadioInfo.setSlsData(info.getSlsData(), info.getSlsLength());
			// DLS data event
			} else if (nEvent == TDMBController.EVT_DLS_INFO && info != null) {
				mRadioInfo.setDlstype(info.getDlsType());
				mRadioInfo.setDlsData(info.getDlsData(), info.getDlsLength());
			}
		}

		unlockLastNotifier();
	}

	/**
	 * Mutates the saved event in place. ORing MASK_LAST_EVENT is idempotent, so repeated replays
	 * keep the same code.
	 */
	private void notifyLastEvent(IObserver obj) {
		
		lockLastNotifier();
		
		boolean isModifyEvent = false;
		DMBEvent event = null;
		
		if (mLastNotifier == null) {
			isModifyEvent = true;
		} else {
			event = mLastNotifier.getEvent();

			if ((event.getEvt() & MASK_NOTIFY_REGISTER) == MASK_NOTIFY_REGISTER) {
				if (event.getEvt() == TDMBController.EVT_AIRPLAY_STARTED
						&& (Integer) event.getArg1() == TDMBController.PLAYTYPE_AUDIO) {
					// An audio airplay-start replay carries the accumulated radio info, so a new
					// observer gets the current SLS/DLS at once.
					event.setUserParam(mRadioInfo);
				}
				event.setEvt(event.getEvt() | MASK_LAST_EVENT);
				event.setArg2(getAntennaNumber());
			} else if ((event.getEvt() & MASK_LOCAL_EVENT) == MASK_LOCAL_EVENT
					|| (event.getEvt() & MASK_SCANNING_EVENT) == MASK_SCANNING_EVENT
					|| (event.getEvt() & MASK_RADIO_EVENT) == MASK_RADIO_EVENT) {
				event.setEvt(event.getEvt() | MASK_LAST_EVENT);
			} else {
				// Unexpected event: notify a default last event instead.
				isModifyEvent = true;
			}
		}

		if (isModifyEvent) {
			// Used when nothing is saved or the saved event has none of the masks:
			// EVT_OBSERVER_READY with MASK_LAST_EVENT set, arg1 0 and the antenna number in arg2.
			event = new DMBEvent(MASK_LAST_EVENT | TDMBController.EVT_OBSERVER_READY, 0, getAntennaNumber(), null, null);
		}

		if (event != null) {
			if(DEBUG) log("LASTEVENT - [" + String.format("%08x", event.getEvt()) + "] to[" + getName(obj) + "]");
			prcNotifyToObserver(event, obj);
			unlockLastNotifier();
		}
	}

	/**
	 * Waits without limit for the single permit; returns false only if interrupted.
	 */
	private boolean lockObserver() {
		try {
			mObsSemaphore.acquire();
		} catch (InterruptedException e) {
			logE("lockObserver InterruptedException occurred!!!!!!!");
			return false;
		}

		return true;
	}

	private void unlockObserver() {
		
		if(mObsSemaphore == null) {
			logE("Failed to unlockObserver [null]");
		} else {
			mObsSemaphore.release();
		}
	}
	
	private boolean lockLastNotifier() {
		boolean ret = false ;

		try {
			// Waits up to 5000 ms; the result is false on timeout or interrupt.
			ret = mLastNotifierSemaphore.tryAcquire(WAIT_TIME_FOR_SYNCHRONIZED, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			logE("Failed to lock last notifier : " + ie.getMessage());
		}
		
		return ret ;
	}
	
	private void unlockLastNotifier() {
		if(mLastNotifierSemaphore == null) {
			logE("Failed to unlock last notifier [null]");
		} else {
			mLastNotifierSemaphore.release();
		}
	}
	
	private void log(String strMsg) {
		DMBUtil.dmbLog(TAG, strMsg);
	}

	private void logE(String strMsg) {
		DMBUtil.dmbErrorLog(TAG, strMsg);
	}

	private class TDMBNotifierMessage {
		private int mMessage ;
		private DMBEventNotifier mNotifier ;
		private Object mReservedParam ;

		public TDMBNotifierMessage(int message) {
			mMessage = message ;
		}
		
		public TDMBNotifierMessage(int message, DMBEventNotifier notifier) {
			mMessage = message ;
			mNotifier = notifier ;
		}
		
		public void setParam(Object obj) {
			mReservedParam = obj ;
		}
		
		public int getMessage() {
			return mMessage ;
		}
		
		public DMBEventNotifier getNotifier() {
			return mNotifier ;
		}
		
		public Object getParam() {
			return mReservedParam ;
		}
		
		/**
		 * Used for log output; it appends the notifier and the param's simple class name when they
		 * are present.
		 */
		public String toString() {
			String log = "MESSAGE [" + mMessage + "] " ;
			if(mNotifier != null) {
				log += mNotifier ;
			}
			if(mReservedParam != null) {				
				log += "PARAM[" + mReservedParam.getClass().getSimpleName() + "]" ;
			}
			
			return log ;
		}		
	}
}
