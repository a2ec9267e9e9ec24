package com.example.ekai.pilot.include;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. Every open screen, PilotTabActivity's included, is kept in one
 * registry, so that finishAll and finishAllNotThis reach all of them.
 */
public class PilotActivity extends Activity {
	/**
	 * Static and shared by every screen of both base classes.
	 */
	static final List<Activity> activities = new ArrayList<Activity>();

	public Handler JsonHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	/** 關閉全部 activity */
	public void finishAll() {
		// Iterates over a copy, so removals from activities during the loop cannot break it.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Emptied at once, so later onDestroy calls find nothing to remove.
		activities.clear();
	}

	/** 關閉 activity, 除了 keep */
	public void finishAllNotThis(Activity keep) {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity != keep) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}

	/** 結束程式 */
	public void exit() {
		// Ends the process without finishing the open screens.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
