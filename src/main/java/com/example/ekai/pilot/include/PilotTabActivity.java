package com.example.ekai.pilot.include;

import android.app.TabActivity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Base of the tab screens; they share PilotActivity's registry of open screens.
 */
public class PilotTabActivity extends TabActivity {
	public Handler JsonHandler;
	public Handler JsonHandler_MissionsUpdate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds to PilotActivity's static list, so finishAll and finishAllNotThis also close tab
		// screens.
		PilotActivity.activities.add(this);
	}

	@Override
	protected void onDestroy() {
		PilotActivity.activities.remove(this);
		super.onDestroy();
	}
}
