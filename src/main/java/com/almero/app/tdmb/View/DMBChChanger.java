/*
 * Defers channel changes while locked: each request made during the lock is pushed and refused.
 * Unlocking returns only the most recent queued index, discards the rest, or returns -1 when
 * nothing is pending.
 */
package com.almero.app.tdmb.View;

import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.Stack;

public class DMBChChanger {
	private final static String TAG = "DMBChChanger";
	private final static boolean DEBUG = true;

	private Stack<Integer> mChStack = new Stack<Integer>();
	private boolean mLock;

	public boolean isAvailableCHChange(int nIndex) {

		if (mLock) {
			mChStack.push(nIndex);
			return false;
		}else {
			return true;
		}
	}

	public int lock(boolean block) {

		mLock = block;

		// Locking again with true never pops, so refused requests keep piling up until an unlock.
		if (!block && mChStack.size() > 0) {
			int nIndex = mChStack.pop();
			mChStack.clear();
			log("lock : return - " +nIndex);
			return nIndex;
		}
		return -1;
	}

	public void clear(){
		mChStack.clear();
	}

	private void log(String MSG) {
		if (DEBUG) {
			DMBUtil.dmbLog(TAG, MSG);
		}
	}
}
