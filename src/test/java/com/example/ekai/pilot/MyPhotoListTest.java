/*
 * Robolectric test of MyPhotoList against a TestServer: the PhotoList reply lists two photos, of
 * which the server can serve only the first. The test checks that the first decodes to a Bitmap
 * and the other keeps the placeholder drawable. It also checks that the team number becomes a
 * group label and that a tap hands the photo path to ImageShower.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPhotoListTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        Declare.setUser_name("team02");
        Declare.setG_id("5");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheGamesPhotosAndATapShowsOne() throws Exception {
        // Only the first photo's path has bytes; up/1_thumb_.png gets none.
        server.files.put("up/2_thumb_.png", Files.readAllBytes(Paths.get("src/main/res/drawable/photos.png")));
        server.replies.put("PhotoList", "{\"photo_list\":[{\"d_photo\":\"up/2_thumb_.png\",\"team_px\":\"3\",\"m_title\":\"Bridge\"},"
                + "{\"d_photo\":\"up/1_thumb_.png\",\"team_px\":\"2\",\"m_title\":\"Tower\"}]}");
        MyPhotoList photos = Robolectric.buildActivity(MyPhotoList.class).setup().get();
        ListView list = photos.findViewById(R.id.photolistview);
        // Waits for both rows and for the first photo to be downloaded and decoded.
        TestServer.waitFor(() -> list.getCount() == 2 && ((Map<?, ?>) list.getAdapter().getItem(0)).get("d_photo") instanceof Bitmap);
        assertTrue(server.request("PhotoList").contains("user_name=team02&g_id=5"));
        assertEquals("Group 3", ((Map<?, ?>) list.getAdapter().getItem(0)).get("team_name"));
        // The photo with no file stays as the resource id of the placeholder.
        assertEquals(R.drawable.photo_img, ((Map<?, ?>) list.getAdapter().getItem(1)).get("d_photo"));

        // The tap passes the server path, not the image, as bitmap_url.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(photos).getNextStartedActivity();
        assertEquals(ImageShower.class.getName(), next.getComponent().getClassName());
        assertEquals("up/1_thumb_.png", next.getStringExtra("bitmap_url"));
    }
}
