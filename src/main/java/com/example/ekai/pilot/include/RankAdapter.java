/*
 * Adds nothing to SimpleAdapter: each key in from binds to the view id at the same index in to.
 */
package com.example.ekai.pilot.include;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/** Binds the group ranking rows. */
public class RankAdapter extends SimpleAdapter {
	public RankAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
