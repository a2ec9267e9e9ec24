/*
 * Robolectric tests for MyGame, the game list screen, run against a TestServer that answers
 * actions with canned JSON and serves image files by path. setUp clears the static trail-log
 * handler in Declare, seeds user, team and crowd, and registers one game with its photo. The tests
 * check the rendered row and the tap into MainList, the exit dialog that clears the saved login
 * and ends the process, and the lost-session path that switches the login off and opens Index.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGameTest {
    /**
     * One team game starting 09:07 and lasting g_last_hour 2 plus g_last_minute 30, so its row
     * ends at 11:37.
     */
    static final String GAME = "{\"g_id\":\"5\",\"g_title\":\"River run\",\"g_type\":\"0\",\"g_photo\":\"img/g5.png\","
            + "\"g_begin_date\":\"2026-03-05\",\"g_begin_time\":\"09:07:00\",\"g_last_hour\":\"2\",\"g_last_minute\":\"30\","
            + "\"g_content\":\"Along the river\",\"g_add\":\"Old bridge\",\"g_feed\":\"1\",\"g_crowd\":\"0\","
            + "\"g_user_logo\":\"\",\"g_app_sharephoto\":0,\"g_share_photo_all_team\":1}";
    TestServer server;

    @Before
    public void setUp() throws Exception {
        // the trail log starts once a process: a new test is a new start
        Field trailLog = Declare.class.getDeclaredField("mHandler");
        trailLog.setAccessible(true);
        trailLog.set(null, null);
        server = new TestServer();
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        Declare.setUser_name("team02");
        Declare.setTeam_px("2");
        Declare.setCrowd("Blue");
        // The photo path is served as real PNG bytes from a bundled drawable so it can decode to a
        // Bitmap.
        server.files.put("img/g5.png", Files.readAllBytes(Paths.get("src/main/res/drawable/game_pic.png")));
        server.replies.put("GameList", "{\"game_list\":[" + GAME + "]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheGamesAndOpensTheOneTapped() {
        MyGame game = Robolectric.buildActivity(MyGame.class).setup().get();
        // The group label joins crowd name and team number: Blue and 2 give Blue Group 2.
        assertEquals("Blue Group 2", ((TextView) game.findViewById(R.id.groupname)).getText().toString());
        ListView list = game.findViewById(R.id.mygamelistview);
        // Waits until the row's g_photo holds a decoded Bitmap, not just until rows exist.
        TestServer.waitFor(() -> list.getAdapter() != null
                && ((Map<?, ?>) list.getAdapter().getItem(0)).get("g_photo") instanceof Bitmap);
        assertTrue(server.request("GameList").contains("user_name=team02"));
        TestServer.waitFor(() -> server.request("UserTrailLog") != null);
        // Moving the looper on five minutes yields a second UserTrailLog request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        TestServer.waitFor(() -> server.requests.stream().filter(r -> r.contains("action=UserTrailLog")).count() == 2);

        Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
        // 09:07 plus 2 h 30 min gives the 11:37 end, written with the same month-day and AM layout
        // as the start.
        assertEquals("Start:Mar 05 ,AM 9:07", row.get("start_date"));
        assertEquals("End:Mar 05 ,AM 11:37", row.get("end_date"));
        // populateItems builds the row views so the photo view can be inspected.
        shadowOf(list).populateItems();
        ImageView photo = list.getChildAt(0).findViewById(R.id.g_photo);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        // Tapping starts MainList with the game id and feed flag, and stores the title and both
        // share settings of the game in Declare.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(MainList.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("g_id"));
        assertEquals("1", next.getStringExtra("g_feed"));
        assertEquals("River run", Declare.getGame_name());
        assertEquals(1, Declare.getSharePhotoAllTeam());
        assertEquals(0, Declare.getSharePhotoOthers());
    }

    @Test
    public void exitAsksThenClearsTheSavedLoginAndQuits() {
        // The saved login is switched on first so the test can see exit turn it off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Declare.CACHE_ENABLED, true).commit();
        MyGame game = Robolectric.buildActivity(MyGame.class).setup().get();
        game.findViewById(R.id.exit_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(game.getString(R.string.Are_you_sure_you_want_to_quit), shadowOf(dialog).getTitle().toString());
        SecurityManager before = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException so the test JVM survives; the
        // empty checkPermission lets every other check pass, including restoring the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Confirming runs the exit path on the main looper, hence the idle inside the try.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
            // System.exit(0) reached
        } finally {
            System.setSecurityManager(before);
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean(Declare.CACHE_ENABLED, true));
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aLostSessionSwitchesTheLoginOffAndOpensIndex() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Declare.CACHE_ENABLED, true).commit();
        // flag 0 marks the session as lost: no game list is fetched, the login flag is cleared and
        // Index is started.
        server.replies.put("SessionCheck", "{\"flag\":\"0\"}");
        MyGame game = Robolectric.buildActivity(MyGame.class).setup().get();
        TestServer.waitFor(() -> game.getString(R.string.offonline).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, server.request("GameList"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(game).getBoolean(Declare.CACHE_ENABLED, true));
        // Index is started from the application's context, so its intent is read from the
        // application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Index.class.getName(), next.getComponent().getClassName());
    }
}
