package com.example.ekai.pilot.include;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows may hold a downloaded Bitmap where the placeholder drawable id stood.
 */
public class MyAdapter extends SimpleAdapter {
	private final List list;

	public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		list = data;
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// A Bitmap goes straight into the ImageView. Anything else, such as a drawable id,
				// falls back to SimpleAdapter's own binding.
				if (view instanceof ImageView && data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
	}

	/** Puts the rows of data in place of the adapter's rows. */
	public void setList(List<? extends Map<String, ?>> data) {
		// Passing the adapter's own list does nothing, since clearing it first would empty the
		// source too. The caller still has to call notifyDataSetChanged.
		if (data != list) {
			list.clear();
			list.addAll(data);
		}
	}
}
