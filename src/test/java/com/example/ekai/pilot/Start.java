/*
 * Runs the app from its first screen against a real server and prints the texts of whichever
 * screen the chain of starts ends on. Index is built first, then each activity that the current
 * one asked to start is built from that intent, until a screen starts none. print walks the
 * visible view tree depth first.
 */
package com.example.ekai.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ekai.pilot.include.Declare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (surefire leaves it out of the test run): launches the manifest's
 * launcher as Robolectric does, against the server -Dpilot.server names, follows the screens it
 * opens, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Without the property, the app is pointed at port 8080 on this machine.
        Declare.setServer1(System.getProperty("pilot.server", "http://127.0.0.1:8080/"));
        Activity activity = Robolectric.buildActivity(Index.class).setup().get();
        Intent next;
        // Robolectric only records the next intent, so each screen has to be built here by hand;
        // the loop stops at the first screen that starts nothing.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        StringBuilder screen = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        print(activity.getWindow().getDecorView(), screen);
        System.out.println(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component holds the class name, so any activity the app starts can be built by
            // loading it.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(View view, StringBuilder screen) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is checked before TextView because it is a TextView too; a field prints as
        // "[hint: text]" even when its text is empty.
        if (view instanceof EditText) {
            screen.append("[").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
