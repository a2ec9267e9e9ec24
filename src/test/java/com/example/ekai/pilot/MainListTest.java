/*
 * Runs the game's main screen under Robolectric with a TestServer answering MissionsList and
 * GameMessageList. Opening the screen stores the game's flags in Declare and sends both requests,
 * then repeats them after each minute of main-looper time, which the tests advance with idleFor.
 * Most tests cover game messages: which ones appear in an alert dialog, when a GameMessageRead
 * receipt is sent, and how the queue of messages not yet shown survives a new poll. The last test
 * turns GPS off and checks the settings prompt and the kept location fix.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Declare is static, so it is cleared to keep values from earlier tests out. Team 2 is the
        // group used by the message tests.
        Declare.clearData();
        Declare.setTeam_px("2");
        // Empty lists by default, so tests that are not about messages see no dialog.
        server.replies.put("MissionsList", "{\"finished_list\":[],\"unfinished_list\":[]}");
        server.replies.put("GameMessageList", "{\"game_message_list\":[]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainList open(String user) {
        Declare.setUser_name(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainList.class)
                .putExtra("g_id", "5").putExtra("g_feed", "1").putExtra("g_crowd", "1").putExtra("g_user_logo", "");
        return Robolectric.buildActivity(MainList.class, intent).setup().get();
    }

    /**
     * Builds one message as JSON, with its send time in yyyy-MM-dd HH:mm:ss form and a single team
     * in users_not_read.
     */
    private static String message(String midx, String text, Date sendtime, String team) {
        return "{\"midx\":\"" + midx + "\",\"m_message\":\"" + text + "\",\"sendtime\":\""
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sendtime) + "\",\"users_not_read\":[{\"team_px\":\"" + team + "\"}]}";
    }

    /**
     * Counts the requests for one action. The trailing & makes the whole name match, so an action
     * whose name begins with another action's name is not counted for it.
     */
    private static long count(TestServer server, String action) {
        return server.requests.stream().filter(r -> r.contains("action=" + action + "&")).count();
    }

    @Test
    public void openingAGameSetsItsFlagsAndPollsEveryMinute() {
        MainList main = open("team02");
        assertEquals("5", Declare.getG_id());
        assertEquals("1", Declare.getFeedFlag());
        assertEquals("1", Declare.getCrowdFlag());
        assertEquals("2", Declare.getApp_lang());
        TestServer.waitFor(() -> count(server, "MissionsList") == 1 && count(server, "GameMessageList") == 1);
        // With no location fix yet, lat and lng are sent as 0.
        assertTrue(server.request("MissionsList").contains("g_id=5&app_lang=2&lat=0&lng=0&traillog=true"));
        assertTrue(server.request("GameMessageList").contains("g_id=5&user_name=team02"));

        // Advancing the main looper by one minute triggers the second round of both requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestServer.waitFor(() -> count(server, "MissionsList") == 2 && count(server, "GameMessageList") == 2);

        // Tapping the game name closes the screen.
        main.findViewById(R.id.gamename).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aGroupMemberReadsTheMessagesOneByOne() {
        Date past = new Date(System.currentTimeMillis() - 3600000);
        // Messages 7 and 8 are addressed to team 2, the user's group; message 9 is for team 3 and
        // must not appear.
        server.replies.put("GameMessageList", "{\"game_message_list\":[" + message("7", "Meet at the bridge", past, "2") + ","
                + message("8", "Hurry up", past, "2") + "," + message("9", "Not for you", past, "3") + "]}");
        MainList main = open("team02");
        // The message list arrives asynchronously, so the test waits for the first dialog.
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Meet at the bridge", shadowOf(dialog).getMessage().toString());
        // The phone vibrates when a message is shown, and the positive button carries the
        // group_read_btn text formatted with 2.
        assertTrue(shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(main.getString(R.string.group_read_btn, "2"), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Confirming sends a read receipt for message 7 and then shows message 8.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertTrue(server.request("GameMessageRead").contains("midx=7&user_name=team02"));
        assertEquals("Hurry up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void outsideAGroupOnlyAnUnseenMessageAheadShows() throws Exception {
        // With a user name that is not a group's, only the message whose send time is an hour
        // ahead is shown; the one an hour old is skipped.
        Date past = new Date(System.currentTimeMillis() - 3600000);
        Date ahead = new Date(System.currentTimeMillis() + 3600000);
        server.replies.put("GameMessageList", "{\"game_message_list\":[" + message("7", "Old news", past, "3") + ","
                + message("8", "Coming soon", ahead, "3") + "]}");
        open("user");
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Coming soon", shadowOf(dialog).getMessage().toString());
        // Closing the dialog outside a group sends no read receipt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(server.request("GameMessageRead"));

        // Clears the recorded dialogs so that any dialog after the next poll can be detected.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestServer.waitFor(() -> count(server, "GameMessageList") == 2);
        // The sleep lets the second poll's reply arrive before the looper runs, so a dialog would
        // already be showing; the message already seen must not appear again.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aPollWhileAMessageShowsKeepsTheRestOfTheQueue() throws Exception {
        Date ahead = new Date(System.currentTimeMillis() + 3600000);
        // Two messages ahead in time, one second apart, so First is queued before Second.
        server.replies.put("GameMessageList", "{\"game_message_list\":[" + message("7", "First", ahead, "3") + ","
                + message("8", "Second", new Date(ahead.getTime() + 1000), "3") + "]}");
        open("user");
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("First", shadowOf(first).getMessage().toString());

        // A poll arrives while First is still open, and it must not drop Second from the queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TestServer.waitFor(() -> count(server, "GameMessageList") == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing First brings up Second.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aMalformedMessageListDoesNotCrashThePoll() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records any uncaught exception from any thread. The previous handler is restored in
        // finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The send time uses a different format from the one message builds, and no team is
            // listed.
            server.replies.put("GameMessageList", "{\"game_message_list\":[{\"midx\":\"7\",\"m_message\":\"Soon\","
                    + "\"sendtime\":\"05/03/2026 10:00\",\"users_not_read\":[]}]}");
            open("user");
            TestServer.waitFor(() -> count(server, "GameMessageList") == 1);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            // Handling that message must not crash any thread.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void gpsOffLeadsToTheSettingsAndTheNewestFixIsKept() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is off while the fine location permission is granted, so opening the
        // screen prompts the user to turn location on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainList main = open("team02");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.gps_off), shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // A network fix is accepted too, and GPSUtil keeps it as the newest location.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(GPSUtil.getNewLocation());
        assertEquals(25.03, GPSUtil.getNewLocation().getLatitude(), 1e-9);
    }
}
