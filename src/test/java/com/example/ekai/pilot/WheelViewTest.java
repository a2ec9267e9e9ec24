/*
 * Robolectric tests for WheelView with a three-item ArrayWheelAdapter, built from the application
 * context with no attributes and no layout pass. One test checks how setCurrentItem treats indexes
 * outside 0 to 2 on plain and cyclic wheels. The other feeds raw touch events straight to
 * onTouchEvent and records every listener call in order.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.example.ekai.pilot.include.widget.ArrayWheelAdapter;
import com.example.ekai.pilot.include.widget.OnWheelChangedListener;
import com.example.ekai.pilot.include.widget.OnWheelScrollListener;
import com.example.ekai.pilot.include.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {
    private WheelView wheel(boolean cyclic) {
        WheelView wheel = new WheelView(RuntimeEnvironment.getApplication(), null);
        wheel.setAdapter(new ArrayWheelAdapter<>(new String[]{"10m", "20m", "30m"}));
        wheel.setCyclic(cyclic);
        return wheel;
    }

    @Test
    public void anItemPastTheEndWrapsOnACyclicWheelAndIsIgnoredOnAnother() {
        WheelView plain = wheel(false);
        plain.setCurrentItem(2);
        // Index 7 lies past the three items, so on a plain wheel the call is expected to leave
        // item 2 selected.
        plain.setCurrentItem(7);
        assertEquals(2, plain.getCurrentItem());
        WheelView cyclic = wheel(true);
        // On a cyclic wheel 7 wraps to 7 mod 3 = 1, and -1 wraps to the last item, 2.
        cyclic.setCurrentItem(7);
        assertEquals(1, cyclic.getCurrentItem());
        cyclic.setCurrentItem(-1);
        assertEquals(2, cyclic.getCurrentItem());
    }

    @Test
    public void draggingPicksTheNextItemAndTellsTheListeners() {
        WheelView wheel = wheel(false);
        List<String> told = new ArrayList<>();
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView w, int oldValue, int newValue) {
                told.add(oldValue + ">" + newValue);
            }
        });
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) {
                told.add("start");
            }

            public void onScrollingFinished(WheelView w) {
                told.add("end");
            }
        });
        long now = SystemClock.uptimeMillis();
        // The finger moves up 300 pixels in all, from y 300 to 0, and the wheel is expected to
        // step forward one item at a time and stop at the last item, 2.
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 200, 0));
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 0, 0));
        wheel.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 0, 0));
        assertEquals(2, wheel.getCurrentItem());
        // Scrolling starts before the first change, each step is reported as its own change, and
        // the end comes only after the finger lifts.
        assertEquals("[start, 0>1, 1>2, end]", told.toString());
    }
}
