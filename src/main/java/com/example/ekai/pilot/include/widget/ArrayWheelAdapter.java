package com.example.ekai.pilot.include.widget;

/** The items of a WheelView, from an array. */
public class ArrayWheelAdapter<T> {
	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public String getItem(int index) {
		// index must be in range. A null item is shown as "null".
		return String.valueOf(items[index]);
	}
}
