/*
 * Robolectric tests open RankingList against a TestServer that answers the RankdList action with
 * canned JSON, then read the rows back from the maps the list adapter holds. setUp puts the user,
 * group id, level and crowd flag into Declare, which the request is expected to carry, and primes
 * the group reply. Tests that switch to the crowd tab swap the reply first, because the switch
 * makes a new request. The last test calls the JSON parser and the RankModel Parcel round trip
 * directly, without a screen.
 */
package com.example.ekai.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.http.RankModel;
import com.example.ekai.pilot.http.ResponseBodyUtil;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.RankGroupAdapter;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingListTest {
    /**
     * Three group rows with type 0: team_px is expected to show as "Group N", rank as an ordinal
     * (1 as 1st, 2 as 2nd, 11 as 11th), and an empty nickname stays empty.
     */
    static final String GROUPS = "{\"type\":0,\"rank_list\":["
            + "{\"rank\":\"1\",\"ig_name\":\"1\",\"team_px\":\"3\",\"user_nickname\":\"Kim\",\"count_score\":\"120 points\"},"
            + "{\"rank\":\"2\",\"ig_name\":\"1\",\"team_px\":\"2\",\"user_nickname\":\"\",\"count_score\":\"90 points\"},"
            + "{\"rank\":\"11\",\"ig_name\":\"1\",\"team_px\":\"4\",\"user_nickname\":\"\",\"count_score\":\"5 minutes\"}]}";
    /**
     * One crowd row with type 1, keyed by ig_name and user_name instead of team_px and nickname.
     */
    static final String CROWDS = "{\"type\":1,\"rank_list\":[{\"rank\":\"1\",\"ig_name\":\"Blue\",\"user_name\":\"team02\",\"count_score\":\"300 points\"}]}";
    TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Declare.setUser_name("team02");
        Declare.setG_id("5");
        Declare.setLevel("0");
        Declare.setCrowdFlag("1");
        server.replies.put("RankdList", GROUPS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String rows(ListView list, String... keys) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            for (String key : keys) {
                // Each row's values are joined with commas and the row ends with ";", so the keys
                // rank and count_score over two rows give "2nd,90 points;11th,5 minutes;"; a key
                // absent from a row prints "null".
                s.append(((Map<?, ?>) list.getAdapter().getItem(i)).get(key)).append(key.equals(keys[keys.length - 1]) ? ";" : ",");
            }
        }
        return s.toString();
    }

    private RankingList open() {
        RankingList ranking = Robolectric.buildActivity(RankingList.class).setup().get();
        // The adapter is set only once the first reply has been handled, so a non-null adapter
        // means the rows are in.
        TestServer.waitFor(() -> ((ListView) ranking.findViewById(R.id.parentlistview)).getAdapter() != null);
        return ranking;
    }

    @Test
    public void theGroupRankingShowsPlacesAndHidesTheFirstRowFromLevelOne() {
        RankingList ranking = open();
        // The group tab's request carries the user name and group id from setUp, and type 0.
        assertTrue(server.request("RankdList").contains("user_name=team02&g_id=5&type=0"));
        assertEquals("Group 3,Kim,1st,120 points;Group 2,,2nd,90 points;Group 4,,11th,5 minutes;",
                rows(ranking.findViewById(R.id.parentlistview), "team_name", "user_nickname", "rank", "count_score"));

        // From level 1 the first row is dropped, leaving only the 2nd and 11th places.
        Declare.setLevel("1");
        RankingList levelOne = open();
        assertEquals("2nd;11th;", rows(levelOne.findViewById(R.id.parentlistview), "rank"));
    }

    @Test
    public void theCrowdRankingIsOneSwitchAwayAndAReplyOfTheOtherTypeIsDropped() throws Exception {
        RankingList ranking = open();
        ListView list = ranking.findViewById(R.id.parentlistview);
        // The reply is swapped before the button is checked, because checking it sends the crowd
        // request.
        server.replies.put("RankdList", CROWDS);
        ((RadioButton) ranking.findViewById(R.id.radioCrowdSorting)).setChecked(true);
        // The group list already has an adapter, so the wait looks for the crowd list's adapter
        // class instead of any adapter.
        TestServer.waitFor(() -> list.getAdapter() instanceof RankGroupAdapter);
        assertTrue(server.requests.get(server.requests.size() - 1).contains("type=1"));
        assertEquals("Blue,1st,300 points;", rows(list, "ig_name", "rank", "count_score"));

        server.replies.put("RankdList", GROUPS);
        // Message 0 makes the screen fetch again; the server now answers with group data of type 0
        // while the crowd tab is selected.
        ranking.JsonHandler.sendEmptyMessage(0);
        // Three RankdList requests in all: the first group load, the crowd switch and this
        // refetch.
        TestServer.waitFor(() -> server.requests.stream().filter(r -> r.contains("RankdList")).count() == 3);
        // The sleep and one more idle give the reply time to be handled, so unchanged crowd rows
        // show that it was dropped rather than still on its way.
        Thread.sleep(500);
        TestServer.waitFor(() -> true);
        assertEquals("Blue,1st,300 points;", rows(list, "ig_name", "rank", "count_score"));
    }

    @Test
    public void theCrowdRankingShowsWhenTheGroupRankingHasNoRows() {
        // An empty group list still leaves the crowd tab reachable.
        server.replies.put("RankdList", "{\"type\":0,\"rank_list\":[]}");
        RankingList ranking = open();
        ListView list = ranking.findViewById(R.id.parentlistview);
        server.replies.put("RankdList", CROWDS);
        ((RadioButton) ranking.findViewById(R.id.radioCrowdSorting)).setChecked(true);
        TestServer.waitFor(() -> list.getAdapter() instanceof RankGroupAdapter);
        assertEquals("Blue,1st,300 points;", rows(list, "ig_name", "rank", "count_score"));
    }

    @Test
    public void withTheCrowdFlagOffThereIsNoSwitch() {
        Declare.setCrowdFlag("0");
        RankingList ranking = open();
        assertEquals(View.GONE, ranking.findViewById(R.id.groupSorting).getVisibility());
        assertEquals(View.GONE, ranking.findViewById(R.id.radioCrowdSorting).getVisibility());
    }

    @Test
    public void rankingRowsParseFromJsonAndTravelThroughAParcel() throws Exception {
        List<RankModel> models = ResponseBodyUtil.parseRankingList(new JSONObject(GROUPS));
        assertEquals(3, models.size());
        assertEquals("3", models.get(0).getTeam_px());
        assertEquals("11", models.get(2).getRank());
        assertEquals("5 minutes", models.get(2).getCount_score());
        // A reply with no rank_list gives an empty list rather than an error.
        assertTrue(ResponseBodyUtil.parseRankingList(new JSONObject("{\"type\":0}")).isEmpty());

        Parcel parcel = Parcel.obtain();
        models.get(2).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the same bytes are read
        // back.
        parcel.setDataPosition(0);
        RankModel back = RankModel.CREATOR.createFromParcel(parcel);
        assertEquals("4", back.getTeam_px());
        assertEquals("1", back.getIg_name());
        assertEquals("11", back.getRank());
        assertEquals("5 minutes", back.getCount_score());
    }
}
