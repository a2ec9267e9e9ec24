/*
 * Plain SimpleAdapter for the crowd ranking, with default binding: from[i] goes to view to[i].
 */
package com.example.ekai.pilot.include;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/** Binds the crowd ranking rows. */
public class RankGroupAdapter extends SimpleAdapter {
	public RankGroupAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
