/*
 * Wraps a MainActivity so that a delayed Handler post can call its finish method later.
 */
package com.qualetro.timewatermark;

class FinishActivityRunnable implements Runnable {
	final MainActivity activity;
	
	FinishActivityRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
