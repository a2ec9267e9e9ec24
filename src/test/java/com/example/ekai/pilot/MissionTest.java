/*
 * Drives the mission screen and the photo and video upload screens under Robolectric against a
 * TestServer. setUp fixes the user, game, score, level and a temporary cache in Declare, reports
 * storage as mounted, and answers GetIndexInfo with a 20-second video limit. extras builds the
 * intent extras for a given mission type, and tests override single fields before launching a
 * screen with open. The photo and video tests follow one flow across two screens: the mission
 * starts the camera or recorder, the result opens the upload screen with that intent's extras, and
 * the upload screen posts the file to the server.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        Declare.setUser_name("team02");
        Declare.setG_id("5");
        Declare.setG_over(0);
        Declare.setCount_score(900);
        Declare.setLevel("0");
        Declare.set_user_p_f2(false);
        // Storage is reported as mounted for the tests that write camera and recorder output
        // files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // RecordingVideoTime supplies the recorder limit that the video test waits for.
        server.replies.put("GetIndexInfo", "{\"RecordingVideoTime\":\"20\"}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a full set of mission extras. type is the mission type: the tests use 1 for photo, 2
     * and 5 for answer choices, 3 for video and 4 for check-in. The empty m_answer_5 leaves four
     * choices, and m_answer 3 marks the third as correct.
     */
    static Bundle extras(String type) {
        Bundle b = new Bundle();
        String[][] values = {{"m_id", "12"}, {"m_photo_url", ""}, {"m_title", "Bridge quiz"}, {"m_content", "Which river?"},
                {"m_reward", "10 points"}, {"m_url", ""}, {"m_geodetic_l", ""}, {"m_geodetic_b", ""}, {"m_geodetic_url", ""},
                {"upload_button", "1"}, {"m_answer_1", "Tamsui"}, {"m_answer_2", "Keelung"}, {"m_answer_3", "Xindian"},
                {"m_answer_4", "Dahan"}, {"m_answer_5", ""}, {"m_mission_type", type}, {"d_answer", "0"}, {"d_reason", ""},
                {"m_active", "0"}, {"d_progress", "0"}, {"delay", "0"}, {"m_answer", "3"}, {"d_fail_count", "1"}};
        for (String[] v : values) {
            b.putString(v[0], v[1]);
        }
        return b;
    }

    /**
     * Launches a screen through create, start, resume and visible with the given extras and
     * returns it.
     */
    static <T extends Activity> T open(Class<T> screen, Bundle extras) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)).setup().get();
    }

    /** Grants the location permission and gives the GPS a fix. */
    static void gpsFix(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
    }

    @Test
    public void theScreenShowsTheMissionItsPictureAndTheMap() throws Exception {
        // The thumbnail's name matches m_photo_url, so the screen can download and show it.
        server.files.put("m/12_thumb_.png", Files.readAllBytes(Paths.get("src/main/res/drawable/photo_img.png")));
        Bundle extras = extras("1");
        extras.putString("m_photo_url", "m/12_thumb_.png");
        // Coordinates are semicolon-separated lists; the screen shows and maps only the first
        // longitude and latitude, 121.5 and 25.0.
        extras.putString("m_geodetic_l", "121.5;121.6");
        extras.putString("m_geodetic_b", "25.0;25.1");
        extras.putString("m_geodetic_url", "map.php?m=12");
        extras.putString("m_url", "http://example.org/a-long-link");
        Mission mission = open(Mission.class, extras);
        assertEquals("Bridge quiz", ((TextView) mission.findViewById(R.id.m_title)).getText().toString());
        assertEquals("10 points", ((TextView) mission.findViewById(R.id.m_reward)).getText().toString());
        assertEquals(View.VISIBLE, mission.findViewById(R.id.l_m_url).getVisibility());
        // The link is cut by its UTF-8 length and marked with the ellipsis.
        assertEquals("http://example....", ((TextView) mission.findViewById(R.id.m_url)).getText().toString());
        assertEquals("121.5 , 25.0", ((TextView) mission.findViewById(R.id.m_geodetic)).getText().toString());
        // Type 1 is a photo mission, so the photo button is visible and the video button hidden.
        assertEquals(View.VISIBLE, mission.findViewById(R.id.photo_button).getVisibility());
        assertEquals(View.GONE, mission.findViewById(R.id.video_button).getVisibility());
        ImageView photo = mission.findViewById(R.id.m_photo);
        // The picture loads in the background, so the test waits until it is set as a bitmap.
        TestServer.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);

        mission.findViewById(R.id.m_geodetic).performClick();
        Dialog map = ShadowDialog.getLatestDialog();
        WebView web = map.findViewById(R.id.dialogMapWebView);
        // The map URL is the server URL plus m_geodetic_url, followed by fixed query parameters
        // and the first coordinate pair.
        assertEquals(server.url() + "map.php?m=12&async=true&optimize=1&e_l=121.5&e_b=25.0", shadowOf(web).getLastLoadedUrl());
        map.findViewById(R.id.btn_close_map).performClick();
        assertFalse(map.isShowing());
    }

    @Test
    public void aQuizAnswerIsSentAndClosesOnFlagOne() {
        Mission mission = open(Mission.class, extras("2"));
        assertEquals("Xindian", ((RadioButton) mission.findViewById(R.id.radio3)).getText().toString());
        // m_answer_5 is empty, so the fifth choice is hidden.
        assertEquals(View.GONE, mission.findViewById(R.id.radio5).getVisibility());
        ((RadioButton) mission.findViewById(R.id.radio3)).setChecked(true);

        // flag 0 keeps the screen open with the unfinished toast. The query carries the mission,
        // user, game and chosen answer 3.
        server.replies.put("UpdateAnswer", "{\"flag\":\"0\"}");
        mission.findViewById(R.id.btnAnswer).performClick();
        TestServer.waitFor(() -> mission.getString(R.string.send_unfinished).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(mission.isFinishing());
        assertTrue(server.request("UpdateAnswer").contains("m_id=12&user_name=team02&g_id=5&answer=3"));

        // flag 1 shows the completed toast and closes the screen.
        server.replies.put("UpdateAnswer", "{\"flag\":\"1\"}");
        mission.findViewById(R.id.btnAnswer).performClick();
        TestServer.waitFor(() -> mission.getString(R.string.send_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mission.isFinishing());
    }

    @Test
    public void aFinishedQuizIsLockedAndManyFailuresShowTheRightAnswer() {
        Bundle finished = extras("2");
        // d_progress 1 marks a finished quiz: its saved answer is checked and the answer button is
        // hidden.
        finished.putString("d_progress", "1");
        finished.putString("d_answer", "2");
        Mission mission = open(Mission.class, finished);
        assertTrue(((RadioButton) mission.findViewById(R.id.radio2)).isChecked());
        assertEquals(View.GONE, mission.findViewById(R.id.btnAnswer).getVisibility());

        Bundle failed = extras("5");
        // d_progress 2 with four failures and a correct answer of 5 shows that answer's text in
        // quotes after the correct_answer label, and the answer button stays hidden.
        failed.putString("d_progress", "2");
        failed.putString("d_fail_count", "4");
        failed.putString("m_answer_5", "Jingmei");
        failed.putString("m_answer", "5");
        Mission retried = open(Mission.class, failed);
        assertEquals(View.VISIBLE, retried.findViewById(R.id.radio5).getVisibility());
        TextView correct = retried.findViewById(R.id.txtCorrectAnswer);
        assertEquals(View.VISIBLE, correct.getVisibility());
        assertEquals(retried.getString(R.string.correct_answer) + " \"Jingmei\"", correct.getText().toString());
        assertEquals(View.GONE, retried.findViewById(R.id.btnAnswer).getVisibility());
    }

    @Test
    public void aPhotoIsTakenThenUploadedWithItsWatermark() throws Exception {
        // The fix is given before the screen opens, and its coordinates reach the upload screen as
        // strings.
        gpsFix(25.5, 121.25);
        Declare.setSharePhotoAllTeam(1);
        Declare.setSharePhotoOthers(0);
        Mission mission = open(Mission.class, extras("1"));
        mission.findViewById(R.id.photo_button).performClick();
        // The camera intent must name an output file through EXTRA_OUTPUT.
        Intent camera = shadowOf(mission).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Two seconds of main-looper time pass before the photo comes back, so any work the screen
        // posted with a delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(mission).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // A successful capture opens PhotoUpload and closes the mission screen.
        Intent next = shadowOf(mission).getNextStartedActivity();
        assertEquals(PhotoUpload.class.getName(), next.getComponent().getClassName());
        assertEquals("12", next.getStringExtra("m_id"));
        assertEquals("25.5", next.getStringExtra("location_lat"));
        assertEquals("121.25", next.getStringExtra("location_lng"));
        assertTrue(mission.isFinishing());

        File picture = new File(next.getStringExtra("img_path"));
        // A real PNG is written where the camera would have saved its photo.
        Files.write(picture.toPath(), Files.readAllBytes(Paths.get("src/main/res/drawable/game_pic.png")));
        server.replies.put("UploadPhoto", "{\"flag\":\"1\"}");
        PhotoUpload upload = open(PhotoUpload.class, next.getExtras());
        upload.findViewById(R.id.upload_button).performClick();
        TestServer.waitFor(() -> upload.isFinishing());
        // The query carries the sharing settings from this test, 1 and 0.
        assertTrue(server.request("UploadPhoto").contains("m_id=12&user_name=team02&g_id=5&lat=25.5&lng=121.25&share_all_team=1&share_others=0"));
        byte[] body = server.bodies.get("UploadPhoto");
        // The body must be a JPEG, since 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, body[0]);
        assertEquals((byte) 0xD8, body[1]);
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(body));
        // The low byte of an ARGB pixel is blue. A high value near the top left shows the photo,
        // and a low value near the lower right shows the dark watermark.
        assertTrue("blue photo", (sent.getRGB(10, 10) & 0xFF) > 150);
        assertTrue("dark logo at the lower right", (sent.getRGB(47, 47) & 0xFF) < 100);
    }

    @Test
    public void aPictureThatCannotBeMarkedIsNotSent() throws Exception {
        File dir = Files.createTempDirectory("upload").toFile();
        File picture = new File(dir, "p.jpg");
        Files.write(picture.toPath(), Files.readAllBytes(Paths.get("src/main/res/drawable/game_pic.png")));
        // A directory named upload.jpg sits next to the picture, so the marked copy cannot be
        // written under that name.
        new File(dir, "upload.jpg").mkdir();
        Bundle extras = extras("1");
        extras.putString("img_path", picture.getPath());
        extras.putString("location_lat", "0");
        extras.putString("location_lng", "0");
        PhotoUpload upload = open(PhotoUpload.class, extras);
        upload.findViewById(R.id.upload_button).performClick();
        TestServer.waitFor(() -> upload.getString(R.string.not_file_die).equals(ShadowToast.getTextOfLatestToast()));
        // After the sleep and idle, not_file_die must still be the latest toast and no upload may
        // have been sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(upload.getString(R.string.not_file_die), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.request("UploadPhoto"));
    }

    @Test
    public void aNewerFusedFixIsTheOneSentAndThePollerEndsWithTheScreen() {
        gpsFix(25.5, 121.25);
        ActivityController<Mission> controller = Robolectric.buildActivity(Mission.class,
                new Intent(RuntimeEnvironment.getApplication(), Mission.class).putExtras(extras("2"))).setup();
        Mission mission = controller.get();
        // After two seconds of looper time a newer fused fix arrives, and four more seconds let
        // the screen pick it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location newer = new Location("fused");
        newer.setLatitude(25.75);
        newer.setLongitude(121.5);
        mission.onLocationChanged(newer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        ((RadioButton) mission.findViewById(R.id.radio3)).setChecked(true);
        mission.findViewById(R.id.btnAnswer).performClick();
        TestServer.waitFor(() -> server.request("UpdateAnswer") != null);
        // The answer request ends with the newer fix, 25.75 and 121.5, not the earlier GPS one at
        // 25.5 and 121.25.
        assertTrue(server.request("UpdateAnswer").endsWith("&lat=25.75&lng=121.5&devicesystem=android"));

        // The screen's get_device_gps handler must have GPS_thread pending while the screen lives,
        // and none after pause, stop and destroy.
        Handler poller = ReflectionHelpers.getField(mission, "get_device_gps");
        assertTrue(poller.hasCallbacks(mission.GPS_thread));
        controller.pause().stop().destroy();
        assertFalse(poller.hasCallbacks(mission.GPS_thread));
    }

    @Test
    public void aCheckInUploadsTheMissionsPicture() throws Exception {
        Mission mission = open(Mission.class, extras("4"));
        // A check-in of type 4 goes straight to PhotoUpload with a picture path.
        mission.findViewById(R.id.btnAnswer2).performClick();
        Intent next = shadowOf(mission).getNextStartedActivity();
        assertEquals(PhotoUpload.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("m_mission_type"));
        File picture = new File(next.getStringExtra("img_path"));
        // The file is deleted first, so a non-empty file afterwards shows that opening PhotoUpload
        // wrote the picture again.
        picture.delete();
        open(PhotoUpload.class, next.getExtras());
        assertTrue(picture.length() > 0);
    }

    @Test
    public void aRecordedVideoIsUploaded() throws Exception {
        Mission mission = open(Mission.class, extras("3"));
        // The limit from GetIndexInfo is stored in the video_time preferences; 15 is only the
        // test's fallback while it waits.
        TestServer.waitFor(() -> mission.getSharedPreferences("video_time", 0).getInt("time", 15) == 20);
        assertEquals(View.VISIBLE, mission.findViewById(R.id.video_button).getVisibility());
        mission.findViewById(R.id.video_button).performClick();
        Intent recorder = shadowOf(mission).getNextStartedActivityForResult().intent;
        assertEquals(VideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        // The recorder gets the 20-second limit and an output path to write to.
        assertEquals(20, recorder.getIntExtra("EXTRA_TIME_MAX", 0));
        String videoPath = recorder.getStringExtra("EXTRA_FILE_OUTPUT_PATH");
        byte[] video = "not really a video".getBytes();
        // Any bytes will do, since the upload sends the file unchanged.
        Files.write(Paths.get(videoPath), video);

        shadowOf(mission).receiveResult(recorder, Activity.RESULT_OK, new Intent());
        Intent next = shadowOf(mission).getNextStartedActivity();
        assertEquals(VideoUpload.class.getName(), next.getComponent().getClassName());
        assertEquals(videoPath, next.getStringExtra("video_path"));

        server.replies.put("UploadVideo", "{\"flag\":\"1\"}");
        VideoUpload upload = open(VideoUpload.class, next.getExtras());
        upload.findViewById(R.id.upload_button).performClick();
        TestServer.waitFor(() -> upload.isFinishing());
        assertTrue(server.request("UploadVideo").contains("m_id=12&user_name=team02&g_id=5"));
        // The request body must be exactly the file's bytes.
        assertArrayEquals(video, server.bodies.get("UploadVideo"));
    }

    @Test
    public void theFontButtonCyclesFourSizes() {
        Mission mission = open(Mission.class, extras("2"));
        TextView title = mission.findViewById(R.id.m_title);
        TextView content = mission.findViewById(R.id.m_content);
        float sp = mission.getResources().getDisplayMetrics().scaledDensity;
        // Sizes are compared in pixels, that is sp times the scaled density; the title starts at
        // 20 sp.
        assertEquals(20 * sp, title.getTextSize(), 0.01);
        // Each click moves the title to the next of 24, 28 and 30 sp, and the fourth click returns
        // it to 20, completing a cycle of four.
        float[] titles = {24, 28, 30, 20};
        for (float size : titles) {
            mission.findViewById(R.id.btn1).performClick();
            assertEquals(size * sp, title.getTextSize(), 0.01);
        }
        // After the full cycle the content text is back at 14 sp.
        assertEquals(14 * sp, content.getTextSize(), 0.01);
    }
}
