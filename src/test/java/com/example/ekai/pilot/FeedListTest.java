/*
 * Drives the feed screen under Robolectric against a local test server that answers the FeedList
 * and FinishedCrowdMissionsList actions with canned JSON. setUp gives the screen a fresh cache
 * directory, the logged-in user, the game id and a feed flag of 1, then registers three feed
 * entries and one finished crowd mission. Each test opens the screen, may pick a sorting radio
 * button, and then reads the adapter rows back through rows or clicks a row and inspects the
 * intent the screen starts. The server is stopped after every test.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;

import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    /**
     * Holds the canned replies, status codes and recorded requests for each action, and is stopped
     * in tearDown.
     */
    TestServer server;

    /**
     * Builds one feed entry as JSON text. user_name is team0 plus the team, so team 3 gives
     * team03. extra is spliced in just before the closing brace, so a non-empty extra must start
     * with a comma. The empty m_answer_3 to m_answer_5 leave two choices for quiz entries.
     */
    static String entry(String team, String nick, String title, String type, String extra) {
        return "{\"team_px\":\"" + team + "\",\"user_name\":\"team0" + team + "\",\"user_nickname\":\"" + nick + "\",\"m_title\":\"" + title
                + "\",\"m_reward\":\"10 points\",\"d_photo\":\"\",\"d_describe\":\"Done\",\"m_mission_type\":\"" + type + "\","
                + "\"m_answer_1\":\"Tamsui\",\"m_answer_2\":\"Keelung\",\"m_answer_3\":\"\",\"m_answer_4\":\"\",\"m_answer_5\":\"\",\"d_answer\":\"2\"" + extra + "}";
    }

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // A new temporary cache directory per test keeps crowd rows saved by one test out of the
        // next.
        Declare.setCache(Files.createTempDirectory("cache").toFile());
        Declare.setUser_name("team02");
        Declare.setG_id("5");
        Declare.setFeedFlag("1");
        // Three entries in this order: team 3's Tower with a thumbnail in d_photo, team 12's
        // Bridge quiz of type 2 with a nickname, and team 3's Bridge with a video path in
        // d_photoURL.
        server.replies.put("FeedList", "{\"feed_list\":[" + entry("3", "", "Tower", "1", ",\"d_photo\":\"f/a_thumb_.png\"") + ","
                + entry("12", "Kim", "Bridge", "2", "") + "," + entry("3", "", "Bridge", "3", ",\"d_photoURL\":\"f/c.mp4\"") + "]}");
        // One finished crowd mission for team 2 under the crowd name Blue; it becomes the fourth
        // row.
        server.replies.put("FinishedCrowdMissionsList", "{\"finished_crowd_mission_list_by_team\":[{\"team_px\":\"2\",\"user_name\":\"team02\","
                + "\"ig_name\":\"Blue\",\"user_nickname\":\"\",\"m_title\":\"Crowd run\",\"score\":\"30\",\"cm_id\":\"90\",\"ig_id\":\"1\","
                + "\"cdate\":\"2026-03-05 10:00:00\",\"m_photo\":\"\",\"m_content\":\"All of you\"}]}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FeedList open() {
        // The first fetch cycle ends before onResume, which then sends no second fetch.
        ActivityController<FeedList> controller = Robolectric.buildActivity(FeedList.class).create();
        FeedList feed = controller.get();
        // Three feed rows plus one crowd row: a count of four shows that both server answers have
        // been applied.
        TestServer.waitFor(() -> ((ListView) feed.findViewById(R.id.parentlistview)).getCount() == 4);
        controller.start().resume().visible();
        return feed;
    }

    /**
     * For each adapter row, appends the value under key and a semicolon. A grouped row also
     * carries a number entry, which is appended after an equals sign, so a group of two rows for
     * team 3 reads Group 3=2;.
     */
    private static String rows(ListView list, String key) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            s.append(row.get(key)).append(row.containsKey("number") ? "=" + row.get("number") : "").append(";");
        }
        return s.toString();
    }

    @Test
    public void byTimeTheRowsOpenTheirEntryCrowdRowsToo() {
        FeedList feed = open();
        ListView list = feed.findViewById(R.id.parentlistview);
        // In time order the feed rows keep the server's order and the crowd row comes last. A
        // nickname is added in parentheses after the group label.
        assertEquals("Group 3;Group 12 (Kim);Group 3;Blue;", rows(list, "team_name"));

        // Row 1 is the type 2 quiz, so its title, chosen answer and choices are passed on to the
        // zoom screen.
        shadowOf(list).performItemClick(1);
        Intent quiz = shadowOf(feed).getNextStartedActivity();
        assertEquals(MissionZoom.class.getName(), quiz.getComponent().getClassName());
        assertEquals("Bridge", quiz.getStringExtra("m_title"));
        assertEquals("2", quiz.getStringExtra("d_answer"));
        assertEquals("Keelung", quiz.getStringExtra("m_answer_2"));

        // Row 2 carries d_photoURL, which the screen forwards as video_url.
        shadowOf(list).performItemClick(2);
        assertEquals("f/c.mp4", shadowOf(feed).getNextStartedActivity().getStringExtra("video_url"));

        shadowOf(list).performItemClick(3);
        Intent crowd = shadowOf(feed).getNextStartedActivity();
        assertEquals(MissionZoom.class.getName(), crowd.getComponent().getClassName());
        assertEquals("Crowd run", crowd.getStringExtra("m_title"));
        // Crowd rows also open the zoom screen, tagged with the mission type the test expects for
        // them.
        assertEquals("990", crowd.getStringExtra("m_mission_type"));
    }

    @Test
    public void byTeamTheGroupsAreCountedAndOrderedAndASwipeReturns() {
        FeedList feed = open();
        ((RadioButton) feed.findViewById(R.id.radioGroupSorting)).setChecked(true);
        // Checking the team radio button above regroups the rows by team, each with its row count.
        ListView parent = feed.findViewById(R.id.parentlistview);
        assertEquals("Group 3=2;Group 12 (Kim)=1;Blue=1;", rows(parent, "team_name"));

        shadowOf(parent).performItemClick(0);
        ListView child = feed.findViewById(R.id.childlistview);
        // Opening a group shows the child list with that team's missions in feed order, so its
        // second row is the video entry.
        assertEquals(View.VISIBLE, feed.findViewById(R.id.childView).getVisibility());
        assertEquals("Tower;Bridge;", rows(child, "m_title"));
        shadowOf(child).performItemClick(1);
        assertEquals("f/c.mp4", shadowOf(feed).getNextStartedActivity().getStringExtra("video_url"));

        // A press at x 10 and a release at x 200 move about 190 pixels right with only 10 pixels
        // of vertical change, which counts as a swipe back to the team list.
        long now = SystemClock.uptimeMillis();
        feed.onTouch(child, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 100, 0));
        feed.onTouch(child, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 110, 0));
        assertEquals(View.VISIBLE, feed.findViewById(R.id.parentView).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.childView).getVisibility());
    }

    @Test
    public void byMissionTheGroupsAreInTitleOrder() {
        FeedList feed = open();
        ((RadioButton) feed.findViewById(R.id.radioMissionSorting)).setChecked(true);
        // The title groups are in alphabetical order, and the Bridge group holds both teams'
        // Bridge entries.
        ListView parent = feed.findViewById(R.id.parentlistview);
        assertEquals("Bridge=2;Crowd run=1;Tower=1;", rows(parent, "m_title"));
        shadowOf(parent).performItemClick(0);
        // Inside a title group the teams keep the feed's order: team 12's Bridge entry comes
        // before team 3's.
        assertEquals("Group 12 (Kim);Group 3;", rows(feed.findViewById(R.id.childlistview), "team_name"));
    }

    @Test
    public void aRelaunchShowsTheSavedCrowdRowsBeforeTheServerAnswers() {
        open();
        // The first launch has already saved the crowd rows; from now on the feed itself fails
        // with status 500.
        server.codes.put("FeedList", 500);
        FeedList again = Robolectric.buildActivity(FeedList.class).setup().get();
        ListView list = again.findViewById(R.id.parentlistview);
        // The list is read right after setup with no wait, so the single crowd row must come from
        // the saved copy and not from a server answer.
        assertEquals("Blue;", rows(list, "team_name"));
        shadowOf(list).performItemClick(0);
        assertEquals("Crowd run", shadowOf(again).getNextStartedActivity().getStringExtra("m_title"));
    }

    @Test
    public void aFailedOrMalformedCrowdListStillShowsTheFeed() {
        // A 500 from the crowd list must still leave the three feed rows on screen.
        server.codes.put("FinishedCrowdMissionsList", 500);
        ListView failed = Robolectric.buildActivity(FeedList.class).setup().get().findViewById(R.id.parentlistview);
        TestServer.waitFor(() -> failed.getCount() == 3);
        server.codes.remove("FinishedCrowdMissionsList");
        // An empty JSON object lacks the crowd list key, and the screen must handle it the same
        // way.
        server.replies.put("FinishedCrowdMissionsList", "{}");
        ListView malformed = Robolectric.buildActivity(FeedList.class).setup().get().findViewById(R.id.parentlistview);
        TestServer.waitFor(() -> malformed.getCount() == 3);
    }

    @Test
    public void withTheFeedOffOnlyTheInfoShows() {
        Declare.setFeedFlag("0");
        FeedList feed = Robolectric.buildActivity(FeedList.class).setup().get();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.txtInfo).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.radioTimeSorting).getVisibility());
        assertEquals(View.GONE, feed.findViewById(R.id.parentView).getVisibility());
        // With the feed flag at 0 the screen never requests the feed.
        assertNull(server.request("FeedList"));
    }
}
