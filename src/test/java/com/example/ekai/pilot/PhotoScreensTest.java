/*
 * Robolectric tests drive the single-entry screen and the full-photo screen against a local
 * TestServer that serves image bytes by path, idling the main looper until downloads land. Each
 * test starts a fresh server and a new temp cache, and stops the server afterwards. The first test
 * fills a Bundle of string extras, opens MissionZoom through MissionTest.open, checks its texts
 * and the intents its clicks start, then reopens it with mission type 1 and no media. The second
 * serves a wide PNG, waits for it to appear upright, pinches it, and touches the activity to close
 * it.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One feed entry (MissionZoom) and the full photo (ImageShower). */
@RunWith(RobolectricTestRunner.class)
public class PhotoScreensTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Each test gets its own empty cache directory, so nothing stored there by an earlier test
        // is left over.
        Declare.setCache(Files.createTempDirectory("cache").toFile());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anEntryShowsItsAnswerPhotoAndVideo() throws Exception {
        // The key has no leading slash because TestServer drops the first character of the request
        // path before looking a file up.
        server.files.put("f/a_thumb_.png", Files.readAllBytes(Paths.get("src/main/res/drawable/photos.png")));
        Bundle extras = new Bundle();
        // With mission type 2 and d_answer "2", the screen is expected to show the answer label
        // followed by m_answer_2, Keelung; the blank answers 3 to 5 fill out the remaining keys.
        String[][] values = {{"user_name", "team03"}, {"bitmap_url", "f/a_thumb_.png"}, {"video_url", "f/c.mp4"},
                {"m_mission_type", "2"}, {"m_answer_1", "Tamsui"}, {"m_answer_2", "Keelung"}, {"m_answer_3", ""},
                {"m_answer_4", ""}, {"m_answer_5", ""}, {"d_answer", "2"}, {"m_title", "Bridge"}, {"m_reward", "10 points"},
                {"d_describe", "Done"}};
        for (String[] v : values) {
            extras.putString(v[0], v[1]);
        }
        MissionZoom zoom = MissionTest.open(MissionZoom.class, extras);
        assertEquals("Bridge", ((TextView) zoom.findViewById(R.id.m_title)).getText().toString());
        assertEquals(zoom.getString(R.string.answer) + " Keelung", ((TextView) zoom.findViewById(R.id.d_answer)).getText().toString());
        ImageView photo = zoom.findViewById(R.id.d_photo);
        // The photo arrives off the main thread, so the test keeps idling the main looper until
        // the view's drawable has become a BitmapDrawable.
        TestServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        photo.performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back here.
        Intent shower = shadowOf(zoom).getNextStartedActivity();
        assertEquals(ImageShower.class.getName(), shower.getComponent().getClassName());
        assertEquals("f/a_thumb_.png", shower.getStringExtra("bitmap_url"));
        zoom.findViewById(R.id.video_url).performClick();
        // The relative video path is resolved against the server base, so "f/c.mp4" becomes url()
        // followed by "f/c.mp4".
        assertEquals(server.url() + "f/c.mp4", shadowOf(zoom).getNextStartedActivity().getDataString());

        // The same Bundle is reused: type 1, an empty bitmap_url and no video_url are each
        // expected to hide their view.
        extras.putString("m_mission_type", "1");
        extras.putString("bitmap_url", "");
        extras.remove("video_url");
        MissionZoom plain = MissionTest.open(MissionZoom.class, extras);
        assertEquals(View.GONE, plain.findViewById(R.id.d_answer).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.d_photo).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.video_url).getVisibility());
    }

    @Test
    public void theFullPhotoIsTurnedUprightZoomsAndATouchCloses() throws Exception {
        server.files.put("f/w_thumb_.png", Files.readAllBytes(Paths.get("src/main/res/drawable/photos.png")));
        ByteArrayOutputStream wide = new ByteArrayOutputStream();
        // A 90-wide, 30-high image; the wait below passes only at 30 by 90, so the screen must
        // turn it upright.
        ImageIO.write(new BufferedImage(90, 30, BufferedImage.TYPE_INT_RGB), "png", wide);
        // The full image is served under the thumbnail path with "_thumb_" removed, and only its
        // rotated size satisfies the wait, so ImageShower is expected to fetch this file rather
        // than the thumbnail.
        server.files.put("f/w.png", wide.toByteArray());
        Bundle extras = new Bundle();
        extras.putString("bitmap_url", "f/w_thumb_.png");
        ImageShower shower = MissionTest.open(ImageShower.class, extras);
        ZoomImageView view = shower.findViewById(R.id.zoom_image_view);
        TestServer.waitFor(() -> {
            Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
            return shown.getWidth() == 30 && shown.getHeight() == 90;
        });

        // Robolectric runs no layout pass on its own, so the view is given a 300 by 400 frame
        // before its scale is read.
        view.layout(0, 0, 300, 400);
        float before = scale(view);
        long now = SystemClock.uptimeMillis();
        // Finger 0 goes down alone; then finger 1 joins with pointer index 1 packed into the
        // action's index bits, the two fingers 200 apart.
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, 1, 200));
        view.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        view.dispatchTouchEvent(pinch(now + 50, MotionEvent.ACTION_MOVE, 2, 300));
        view.dispatchTouchEvent(pinch(now + 100, MotionEvent.ACTION_MOVE, 2, 400));
        // The expected factor is 400/300 = 4/3, the growth between the two moves, within one
        // percent of the starting scale; the first move, from 200 to 300, is not expected to
        // change the scale.
        assertEquals(before * 4 / 3, scale(view), before / 100);
        assertFalse(shower.isFinishing());

        // A single touch at (5, 5) is sent to the activity itself, not to the view, and is
        // expected to finish it.
        shower.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(shower.isFinishing());
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        // Copies the 3x3 image matrix into nine floats and returns the horizontal scale entry.
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Fingers at 150 +/- spread/2, one event of a two-finger pinch. */
    private static MotionEvent pinch(long time, int action, int fingers, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // With two fingers and a spread of 200, x is 50 and 250; with one finger only finger 0
            // exists, at 150 - spread/2.
            coords[i].x = 150 + (i == 0 ? -spread / 2 : spread / 2);
            coords[i].y = 200;
        }
        // Both times are the same, x and y precision are 1, and meta, button, device, edge, source
        // and flags are all 0.
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
