/*
 * Wraps a MainActivity so that a delayed Handler post can call its showContent method.
 */
package com.qualetro.timewatermark;

class ShowContentRunnable implements Runnable {
	final MainActivity activity;
	
	ShowContentRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showContent();
	}
}
