/*
 * Robolectric tests that drive the MissionsList screen against a TestServer, whose replies are
 * keyed by action name and whose received requests are checked afterwards. setUp seeds the Declare
 * user, game id and cache, and puts canned JSON for both list actions. Most tests then open the
 * activity through open(), which waits for both opening fetches and their crowd lists. They then
 * tap, drag or press keys and assert on list rows, started intents, toasts, text colours and the
 * requests sent.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.widget.WheelView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MissionsListTest {
    /**
     * Fake backend, rebuilt in setUp and stopped in tearDown; tests put replies by action name and
     * read back the requests it received.
     */
    TestServer server;

    /**
     * Builds one unfinished mission as JSON where only the id and m_active vary, so 11 and 12
     * differ just in being inactive or active; both carry m_answer 2, which the tap test reads
     * back from the intent.
     */
    static String unfinished(String id, String active) {
        return "{\"m_id\":\"" + id + "\",\"m_title\":\"Mission " + id + "\",\"m_content\":\"Do " + id + "\",\"m_reward\":\"10 points\","
                + "\"m_photo\":\"\",\"m_url\":\"\",\"m_geodetic_l\":\"\",\"m_geodetic_b\":\"\",\"m_geodetic_url\":\"\","
                + "\"m_answer_1\":\"A\",\"m_answer_2\":\"B\",\"m_answer_3\":\"C\",\"m_answer_4\":\"D\",\"m_answer_5\":\"\","
                + "\"m_mission_type\":\"2\",\"d_answer\":\"0\",\"d_reason\":\"\",\"m_active\":\"" + active + "\","
                + "\"d_progress\":\"0\",\"delay\":\"0\",\"m_answer\":\"2\",\"d_fail_count\":\"1\"}";
    }

    /**
     * Builds a whole MissionsList reply: g_type chooses the team (0) or personal (1) layout and
     * count_score seeds the countdown or the score, with mission 11 inactive, 12 active and 13
     * finished; e.g. list("1", 120) gives the personal layout showing 120.
     */
    static String list(String gType, int countScore) {
        return "{\"g_type\":\"" + gType + "\",\"g_finish\":0,\"g_over\":0,\"count_score\":" + countScore + ","
                + "\"unfinished_list\":[" + unfinished("11", "0") + "," + unfinished("12", "1") + "],"
                + "\"finished_list\":[{\"m_id\":\"13\",\"m_title\":\"Mission 13\",\"m_content\":\"Done\",\"m_reward\":\"5 minutes\","
                + "\"m_photo\":\"\",\"m_url\":\"\",\"m_geodetic_l\":\"\",\"m_geodetic_b\":\"\",\"m_geodetic_url\":\"\",\"m_mission_type\":\"1\","
                + "\"m_answer_1\":\"\",\"m_answer_2\":\"\",\"m_answer_3\":\"\",\"m_answer_4\":\"\",\"m_answer_5\":\"\"}]}";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // A fresh temporary directory serves as the cache for each test.
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        Declare.setUser_name("team02");
        Declare.setG_id("5");
        // The default reply is a team game with 1805 seconds left, just over thirty minutes.
        server.replies.put("MissionsList", list("0", 1805));
        // the lists are static: a new test is a new process
        MissionsList.unfinished_list.clear();
        MissionsList.finished_list.clear();
        // One crowd mission worth 30 points; it becomes the third unfinished row that open() waits
        // for.
        server.replies.put("GameCrowdMissionsList", "{\"unfinished_crowd_mission_list\":[{\"cm_id\":\"90\",\"m_title\":\"Crowd\","
                + "\"m_content\":\"All of you\",\"m_point\":\"30\",\"m_photo\":\"\"}],\"finished_crowd_mission_list\":[]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the list and waits for both fetches that opening posts, and their crowd lists. */
    private MissionsList open() {
        MissionsList missions = Robolectric.buildActivity(MissionsList.class).setup().get();
        ListView unfinished = missions.findViewById(R.id.unmissionlistview);
        // Three rows are the two regular missions plus the crowd one; two requests of each action
        // mean both fetches posted by opening were answered.
        TestServer.waitFor(() -> unfinished.getCount() == 3 && count("MissionsList") == 2
                && count("GameCrowdMissionsList") == 2);
        return missions;
    }

    private long count(String action) {
        // The trailing & stops an action name from also matching a longer action that begins with
        // it.
        return server.requests.stream().filter(r -> r.contains("action=" + action + "&")).count();
    }

    private static String text(MissionsList missions, int id) {
        return ((TextView) missions.findViewById(id)).getText().toString();
    }

    @Test
    public void activeMissionsComeFirstCrowdMissionsLastAndATapOpensTheMission() {
        MissionsList missions = open();
        ListView unfinished = missions.findViewById(R.id.unmissionlistview);
        // Active mission 12 is listed before inactive 11, although the reply gives 11 first.
        assertEquals("12", ((Map<?, ?>) unfinished.getAdapter().getItem(0)).get("m_id"));
        assertEquals("11", ((Map<?, ?>) unfinished.getAdapter().getItem(1)).get("m_id"));
        // The crowd row is marked with type 990, and its m_point 30 becomes the reward text
        // 30points.
        assertEquals("990", ((Map<?, ?>) unfinished.getAdapter().getItem(2)).get("m_mission_type"));
        assertEquals("30points", ((Map<?, ?>) unfinished.getAdapter().getItem(2)).get("m_reward"));
        assertEquals(1, ((ListView) missions.findViewById(R.id.missionlistview)).getCount());
        // Both fetches send the user name and game id held in Declare.
        assertTrue(server.request("MissionsList").contains("user_name=team02&g_id=5"));
        assertTrue(server.request("GameCrowdMissionsList").contains("user_name=team02&g_id=5"));

        // Tapping the active row starts Mission with its id, the upload button on and its
        // m_answer, and stores the row in Declare as the current mission.
        shadowOf(unfinished).performItemClick(0);
        Intent next = shadowOf(missions).getNextStartedActivity();
        assertEquals(Mission.class.getName(), next.getComponent().getClassName());
        assertEquals("12", next.getStringExtra("m_id"));
        assertEquals("1", next.getStringExtra("upload_button"));
        assertEquals("2", next.getStringExtra("m_answer"));
        assertEquals("12", Declare.getMission().getString("m_id"));

        // A finished row opens Mission with the upload button off.
        shadowOf((ListView) missions.findViewById(R.id.missionlistview)).performItemClick(0);
        assertEquals("0", shadowOf(missions).getNextStartedActivity().getStringExtra("upload_button"));
    }

    @Test
    public void theTeamCountdownTicksAndTurnsRedAtThirtyMinutes() {
        MissionsList missions = open();
        assertEquals(View.VISIBLE, missions.findViewById(R.id.g_type_linearLayout1).getVisibility());
        // 3725 seconds is 1 h 2 min 5 s, well over thirty minutes, so the seconds stay black.
        Declare.setCount_score(3725);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // each tick shows the time left, then counts it down by one second
        int shown = Declare.getCount_score() + 1;
        assertTrue(shown <= 3725 && Declare.getCount_score() < 3725);
        assertEquals(String.format("%02d:%02d:%02d", shown / 3600, shown % 3600 / 60, shown % 60),
                text(missions, R.id.count_h) + ":" + text(missions, R.id.count_m) + ":" + text(missions, R.id.count_s));
        assertEquals(Color.BLACK, ((TextView) missions.findViewById(R.id.count_s)).getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five more ticks take the count at least six below the last shown value: five decrements
        // plus the one already applied after showing.
        assertTrue(Declare.getCount_score() <= shown - 6);

        // 1799 seconds is 29 min 59 s, under thirty minutes: the display reads 00:29 and both the
        // seconds and the hour label turn red.
        Declare.setCount_score(1799);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:29", text(missions, R.id.count_h) + ":" + text(missions, R.id.count_m));
        assertEquals(Color.RED, ((TextView) missions.findViewById(R.id.count_s)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) missions.findViewById(R.id.textView_h)).getCurrentTextColor());
    }

    @Test
    public void aPersonalGameShowsTheScore() {
        // g_type 1 is a personal game: the score panel replaces the countdown and count_score is
        // shown unchanged.
        server.replies.put("MissionsList", list("1", 120));
        MissionsList missions = open();
        assertEquals(View.VISIBLE, missions.findViewById(R.id.g_type_linearLayout0).getVisibility());
        assertEquals(View.GONE, missions.findViewById(R.id.g_type_linearLayout1).getVisibility());
        assertEquals("120", text(missions, R.id.count_score0));
    }

    @Test
    public void givingMinutesSendsTheChosenTeamAndMinutes() {
        MissionsList missions = open();
        // Reloads counted so far, so the one that follows a successful gift can be told apart.
        long fetches = count("MissionsList");
        server.replies.put("UserList", "{\"user_list\":[{\"user_name\":\"team03\",\"team_px\":\"3\"},{\"user_name\":\"team04\",\"team_px\":\"4\"}]}");
        server.replies.put("GiveScore", "{\"flag\":\"1\"}");
        // Tapping the give label asks for the other teams with type=1 and opens the picker panel.
        missions.findViewById(R.id.textView_tf).performClick();
        TestServer.waitFor(() -> missions.findViewById(R.id.g_type_linearLayout2).getVisibility() == View.VISIBLE);
        assertTrue(server.request("UserList").contains("type=1&user_name=team02&g_id=5"));

        ((WheelView) missions.findViewById(R.id.mt_minute)).setCurrentItem(1);
        ((WheelView) missions.findViewById(R.id.mt_team)).setCurrentItem(1);
        missions.findViewById(R.id.mt_btn).performClick();
        TestServer.waitFor(() -> missions.getString(R.string.give_minute_success).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful gift the panel is hidden and the list is fetched once more.
        assertTrue(server.request("GiveScore").contains("d_user_name=team04&d_score=20"));
        assertEquals(View.GONE, missions.findViewById(R.id.g_type_linearLayout2).getVisibility());
        TestServer.waitFor(() -> count("MissionsList") == fetches + 1);

        // An empty team list leaves no one to give to, so the team_only_one toast is shown.
        server.replies.put("UserList", "{\"user_list\":[]}");
        missions.findViewById(R.id.textView_tf).performClick();
        TestServer.waitFor(() -> missions.getString(R.string.team_only_one).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withTenMinutesOrLessLeftThereAreNoMinutesToGive() {
        MissionsList missions = open();
        server.replies.put("UserList", "{\"user_list\":[{\"user_name\":\"team03\",\"team_px\":\"3\"}]}");
        // 500 seconds is 8 min 20 s, ten minutes or less, so pressing the button posts no
        // GiveScore.
        Declare.setCount_score(500);
        missions.findViewById(R.id.textView_tf).performClick();
        TestServer.waitFor(() -> missions.findViewById(R.id.g_type_linearLayout2).getVisibility() == View.VISIBLE);
        missions.findViewById(R.id.mt_btn).performClick();
        assertNull(server.request("GiveScore"));
    }

    @Test
    public void aCrowdListThatIsNotJsonLeavesTheRegularMissions() {
        // A crowd reply that cannot be parsed must not drop the regular rows: the list settles at
        // two rows, not three.
        server.replies.put("GameCrowdMissionsList", "not json");
        MissionsList missions = Robolectric.buildActivity(MissionsList.class).setup().get();
        ListView unfinished = missions.findViewById(R.id.unmissionlistview);
        TestServer.waitFor(() -> unfinished.getCount() == 2);
    }

    @Test
    public void pullingTheListDownReloadsIt() {
        MissionsList missions = open();
        long fetches = count("MissionsList");
        SwipeRefreshLayout swipe = missions.findViewById(R.id.unmisstionsswipeContainer);
        long now = SystemClock.uptimeMillis();
        // A drag from y 10 to 600 in 60-pixel steps is long enough for the layout to start
        // refreshing, as the assert after it checks.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 600; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // the spinner's animation, whose end calls the refresh listener, runs in the draws; the
        // first frame comes before the looper runs, so the draws drive it as on a device
        View screen = missions.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            // Each frame stamps the window's drawing time with the current clock so the animation
            // sees time pass, draws the whole window, then moves the main looper on by a 16 ms
            // frame; twenty frames cover about 320 ms.
            ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The refresh listener's reload shows up as one more MissionsList request.
        TestServer.waitFor(() -> count("MissionsList") == fetches + 1);
    }

    @Test
    public void backClosesThePanelThenReloadsAndLeavesOnASecondPress() {
        MissionsList missions = open();
        long fetches = count("MissionsList");
        // Showing the picker panel directly sets up the first branch of back handling.
        missions.findViewById(R.id.g_type_linearLayout2).setVisibility(View.VISIBLE);
        // With the panel open, back hides it, shows the press-again toast and reloads the list.
        missions.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(View.GONE, missions.findViewById(R.id.g_type_linearLayout2).getVisibility());
        assertEquals(missions.getString(R.string.mission_back_again), ShadowToast.getTextOfLatestToast());
        TestServer.waitFor(() -> count("MissionsList") == fetches + 1);
        // A second back with the panel closed finishes the activity.
        missions.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(missions.isFinishing());
    }
}
