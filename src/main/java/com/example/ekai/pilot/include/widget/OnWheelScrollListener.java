package com.example.ekai.pilot.include.widget;

/** Told when a drag of the wheel starts and ends. */
public interface OnWheelScrollListener {
	/**
	 * Called on ACTION_DOWN; onScrollingFinished is called on ACTION_UP or ACTION_CANCEL.
	 */
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
