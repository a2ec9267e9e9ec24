/*
 * Shows a feed of mission submissions for the current user and group, merging a FeedList server
 * reply with finished crowd missions, and lists them flat, grouped by team, or grouped by mission
 * title. When the feed flag is "1", onCreate first shows rows cached in shared preferences and
 * then posts a runnable that sends message 0 to JsonHandler, which sends the FeedList request.
 * Message 1 parses that reply into feed_list and ThumbArr and calls getNewData. getNewData fetches
 * finished crowd missions through Api, appends rows not already listed, caches the array and calls
 * setData, which rebuilds the adapter and starts a thread that swaps placeholder thumbnails for
 * bitmaps. In grouped modes a tap opens a child list and a right swipe returns to the groups,
 * while a tap on a single row opens MissionZoom.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.http.Api;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.MyAdapter;
import com.example.ekai.pilot.include.PilotActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the feed rows and both list views, and acts as listener for the sorting radio
 * group and for touches on the child list.
 */
public class FeedList extends PilotActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {
    /**
     * Shared helper used here for mp_repalce on rewards and for getImageFile and getBitmap when
     * loading thumbnails.
     */
    static MD5 md5 = new MD5();
    /**
     * Static holder read for the user name, group id, feed flag, server URL and cache, and written
     * with the current sorting mode.
     */
    static Declare declare = new Declare();
    /**
     * Static so setData can cancel it; it is created and shown in onCreate, but only on the path
     * where the feed flag is "1", which is also the only path that reaches setData.
     */
    static ProgressDialog FeedListDialog = null;
    /**
     * Static handler used only to post and remove runnable, so the first request runs after
     * onCreate has returned.
     */
    static Handler handler = new Handler();
    /**
     * Relative thumbnail paths kept index-aligned with feed_list: entry i belongs to row i, and
     * setData's loader thread relies on this to put each bitmap into the right row. Every add or
     * rebuild of feed_list is paired with the same change here.
     */
    ArrayList<String> ThumbArr = null;
    /**
     * Every row is a map keyed by the same names (team_px, team_name, m_title, m_reward, d_photo,
     * d_describe, m_mission_type, the answer fields and so on), so one adapter layout and one
     * click handler can serve both server and crowd rows.
     */
    ArrayList<HashMap<String, Object>> feed_list = new ArrayList<>();
    RadioGroup mSortingGroup = null;
    /**
     * Index i of this array is the sorting mode i: 0 gives a flat list, 1 groups by team_name, 2
     * groups by m_title.
     */
    RadioButton mSortingRadios[] = new RadioButton[3];
    int mSortingMode = 0;
    ListView mParentListView = null;
    ListView mChildListView = null;
    LinearLayout mParentLayout = null;
    LinearLayout mChildLayout = null;
    TextView mInfo = null;
    /**
     * Minimum horizontal travel, in the raw pixel units of MotionEvent.getX, for a gesture to
     * count as a swipe.
     */
    static final int MIN_DISTANCE = 100;
    /**
     * Shared by onTouchEvent and onTouch, so a down recorded by one of them can be paired with an
     * up seen by the other.
     */
    private float downX = 0, downY = 0, upX = 0, upY = 0;

    boolean mListUpdate = true;
    /**
     * False until setData has run once; setData then passes it as isAsync, so later refreshes
     * leave the current parent or child view in place.
     */
    boolean mDataLoaded = false;
    /**
     * Only sends message 0, which makes JsonHandler send the FeedList request.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            FeedList.this.JsonHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Assigned in the constructor and also handed to ConnectApi, so the reply is processed by this
     * same handler.
     */
    public Handler JsonHandler;
    private static final String PREF_FEED_DATA = "pref_feed_data";
    /**
     * Application context, used from the loader thread and the OkHttp callback for resources,
     * shared preferences and toasts.
     */
    private Context mApplicationContext;


    /**
     * The handler is created here rather than in onCreate, and the same instance is stored in the
     * inherited JsonHandler field, so the superclass and ConnectApi both use this handler.
     */
    public FeedList() {
        super.JsonHandler  =JsonHandler = new Handler() {
            public void handleMessage(Message msg) {
                // Case 0 sends the request, case 1 expects a JSONObject reply in msg.obj, and case
                // 2 expects a String that is shown as a toast.
                switch (msg.what) {
                    case 0:
                        String user_name = declare.getUser_name();
                        String g_id = declare.getG_id();
                        // The query carries the current user name and group id from declare as the
                        // user_name and g_id parameters.
                        String api = "API.php?" + "action=FeedList" + "&user_name=" + user_name + "&g_id=" + g_id;
                        ConnectApi connectApi = new ConnectApi(JsonHandler);
                        connectApi.sendGetRequest(api);

                        break;
                    case 1:
                        JSONObject jsonObj = (JSONObject) msg.obj;
                        try {
                            JSONArray jsonArr = jsonObj.getJSONArray("feed_list");
                            // Both lists are replaced rather than appended to, so any cached rows
                            // shown by onCreate are dropped; getNewData adds crowd rows back
                            // afterwards.
                            ThumbArr = new ArrayList<String>();
                            feed_list = new ArrayList<>();
                            GroupStr gs = new GroupStr();
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject jsonObjL = jsonArr.getJSONObject(i);
                                HashMap<String, Object> item = new HashMap<>();
                                item.put("team_px", jsonObjL.getString("team_px"));
                                item.put("user_name", jsonObjL.getString("user_name"));
                                String user_nickname = jsonObjL.getString("user_nickname");
                                // With no nickname the team label is just the GroupStr result for
                                // team_px; otherwise the nickname is added in parentheses, for
                                // example "X (nick)" for label X and nickname nick.
                                if (TextUtils.isEmpty(user_nickname)) {
                                    item.put("team_name", gs.GroupStr(jsonObjL.getString("team_px")));
                                } else {
                                    item.put("team_name", String.format("%s (%s)", gs.GroupStr(jsonObjL.getString("team_px")), user_nickname));
                                }
                                item.put("m_title", jsonObjL.getString("m_title"));
                                try {
                                    item.put("m_reward", md5.mp_repalce(jsonObjL.getString("m_reward")));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // d_photo starts as a drawable resource id and is replaced with a
                                // Bitmap by setData's loader thread once the image at photo_url
                                // has been fetched.
                                item.put("d_photo", R.drawable.photo_img);
                                item.put("photo_url", jsonObjL.getString("d_photo"));
                                // video_url is optional, which is why every click handler checks
                                // containsKey before copying it into the bundle.
                                if (jsonObjL.has("d_photoURL")) {
                                    item.put("video_url", jsonObjL.getString("d_photoURL"));
                                }
                                // Types "4", "5" and "6" replace the server description with fixed
                                // string resources (tip1, tip3 and tip2 in that order); any other
                                // type keeps d_describe.
                                if (jsonObjL.getString("m_mission_type").equals("4")) {
                                    item.put("d_describe", getString(R.string.tip1));
                                } else if (jsonObjL.getString("m_mission_type").equals("5")) {
                                    item.put("d_describe", getString(R.string.tip3));
                                } else if (jsonObjL.getString("m_mission_type").equals("6")) {
                                    item.put("d_describe", getString(R.string.tip2));
                                } else {
                                    item.put("d_describe", jsonObjL.getString("d_describe"));
                                }
                                item.put("m_mission_type", jsonObjL.getString("m_mission_type"));
                                item.put("m_answer_1", jsonObjL.getString("m_answer_1"));
                                item.put("m_answer_2", jsonObjL.getString("m_answer_2"));
                                item.put("m_answer_3", jsonObjL.getString("m_answer_3"));
                                item.put("m_answer_4", jsonObjL.getString("m_answer_4"));
                                item.put("m_answer_5", jsonObjL.getString("m_answer_5"));
                                item.put("d_answer", jsonObjL.getString("d_answer"));
                                feed_list.add(item);
                                // Added in step with feed_list.add so the two lists stay
                                // index-aligned.
                                ThumbArr.add(jsonObjL.getString("d_photo"));

                            }

                            // The crowd-mission request starts only after the server feed has been
                            // parsed; a JSONException here skips it.
                            getNewData();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        String result = (String) msg.obj;
                        Toast.makeText(FeedList.this, result, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                // Passes the message on to the base Handler after the switch.
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Clears the flag and drops any runnable that has not run yet, so no request is sent for a
        // destroyed activity.
        super.onDestroy();
        mListUpdate = false;
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplicationContext = getApplicationContext();
        // Reset so that the first setData call passes isAsync false and shows the parent list.
        mDataLoaded = false;
        setContentView(R.layout.activity_feedlist);
        mParentLayout = (LinearLayout) this.findViewById(R.id.parentView);
        mChildLayout = (LinearLayout) this.findViewById(R.id.childView);
        mInfo = (TextView) findViewById(R.id.txtInfo);
        mSortingRadios[0] = (RadioButton) findViewById(R.id.radioTimeSorting);
        mSortingRadios[1] = (RadioButton) findViewById(R.id.radioGroupSorting);
        mSortingRadios[2] = (RadioButton) findViewById(R.id.radioMissionSorting);
        // Unchecks all three and checks the first, so the screen always opens in mode 0.
        for (int i = 0; i < 3; i++)
            mSortingRadios[i].setChecked(false);
        mSortingRadios[0].setChecked(true);
        mSortingMode = 0;
        mSortingGroup = (RadioGroup) findViewById(R.id.groupSorting);
        // Registered only after the radios are set, so the initial setChecked calls do not run
        // setParentListAdapter before the list views have been looked up.
        mSortingGroup.setOnCheckedChangeListener(this);
        // Without the feed flag the screen only shows the info text and hides the sorting radios;
        // the list views, the dialog and the request are skipped, and onResume makes the same
        // check.
        if (!declare.getFeedFlag().equals("1")) {
            mInfo.setVisibility(View.VISIBLE);
            for (int i = 0; i < 3; i++)
                mSortingRadios[i].setVisibility(View.GONE);
            return;
        }
        mParentLayout.setVisibility(View.VISIBLE);
        mChildLayout.setVisibility(View.GONE);
        mParentListView = (ListView) this.findViewById(R.id.parentlistview);
        mChildListView = (ListView) this.findViewById(R.id.childlistview);
        // Lets a right swipe on the child list return to the group list in modes 1 and 2.
        mChildListView.setOnTouchListener(this);
        // Posting instead of sending right away lets the cached rows below be shown before the
        // request starts.
        handler.post(runnable);
        FeedListDialog = new ProgressDialog(this);
        FeedListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        FeedListDialog.setTitle(getString(R.string.Please_wait));
        FeedListDialog.setMessage(getString(R.string.loding_data));
        FeedListDialog.setIndeterminate(false);
        FeedListDialog.setCancelable(true);
        FeedListDialog.show();
        // The cache is the raw JSON array that getNewData stores under PREF_FEED_DATA; it is
        // absent on first use.
        String strFeedData = mApplicationContext.getSharedPreferences("pilotApp", MODE_PRIVATE).getString(PREF_FEED_DATA, null);
        if (strFeedData != null) {
            try {
                JSONArray jsonArr = new JSONArray(strFeedData);
                // feed_list is still the empty list from the field initializer here, so starting a
                // new ThumbArr keeps the two lists aligned.
                ThumbArr = new ArrayList<String>();
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jsonObjL = jsonArr.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<>();
                    item.put("team_px", jsonObjL.getString("team_px"));
                    item.put("user_name", jsonObjL.getString("user_name"));
                    item.put("team_name", jsonObjL.getString("ig_name"));
                    item.put("user_nickname", jsonObjL.getString("user_nickname"));
                    item.put("m_title", jsonObjL.getString("m_title"));
                    item.put("m_reward", jsonObjL.getString("score"));
                    item.put("m_id", jsonObjL.getString("cm_id"));
                    item.put("ig_id", jsonObjL.getString("ig_id"));
                    item.put("cdate", jsonObjL.getString("cdate"));
                    item.put("ig_name", jsonObjL.getString("ig_name"));
                    item.put("d_photo", R.drawable.photo_img);
                    item.put("m_photo_url", jsonObjL.getString("m_photo"));
                    item.put("photo_url", "");
                    // Type "990" marks rows that come from the finished crowd mission list; the
                    // empty answer, photo and description fields keep the toString calls in the
                    // click handlers from meeting a missing key.
                    item.put("m_mission_type", "990");
                    item.put("d_describe", "");
                    item.put("m_content", jsonObjL.getString("m_content"));
                    item.put("m_answer_1", "");
                    item.put("m_answer_2", "");
                    item.put("m_answer_3", "");
                    item.put("m_answer_4", "");
                    item.put("m_answer_5", "");
                    item.put("d_answer", "");
                    feed_list.add(item);
                    ThumbArr.add(jsonObjL.getString("m_photo"));
                }
                // Shows the cached rows at once with isAsync false and sets mDataLoaded, so
                // onResume does not post the request a second time.
                setData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int arg1) {
        // Rebuilds with isAsync false, so a change of sorting mode always returns to the parent
        // list.
        setParentListAdapter(false);
    }

    @Override
    protected void onResume() {
        // Same feed-flag gate as onCreate; without it the screen has no list views to update.
        if (!declare.getFeedFlag().equals("1")) {
            super.onResume();
            return;
        }
        mListUpdate = true;
        // Posts the request again only while no data has been loaded.
        if (!mDataLoaded)
            handler.post(runnable);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Drops a pending request runnable while the activity is not in the foreground.
        mListUpdate = false;
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    /**
     * Detects a right swipe anywhere on the activity: the down position is stored, and on up the
     * gesture counts when horizontal travel exceeds MIN_DISTANCE and vertical travel is under a
     * third of it. For example a down at (300,500) and an up at (450,520) give deltaX -150 and
     * deltaY -20, and 20 < 50, so it is a right swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaY) < Math.abs(deltaX) / 3) {
                    // A negative deltaX means the finger ended to the right of where it started.
                    if (deltaX < 0) {/*向右滑动*/
                        // Only the grouped modes have a child list to leave, so in mode 0 the
                        // swipe does nothing.
                        if ((mSortingMode == 1 || mSortingMode == 2) && mParentLayout.getVisibility() != View.VISIBLE) {
                            mParentLayout.setVisibility(View.VISIBLE);
                            mChildLayout.setVisibility(View.GONE);
                        }
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float deltaX, deltaY;
        // Same swipe test as onTouchEvent but for touches on the child list, which the list would
        // otherwise handle itself.
        if (v == mChildListView && (mSortingMode == 1 || mSortingMode == 2)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    upX = event.getX();
                    upY = event.getY();
                    deltaX = downX - upX;
                    deltaY = downY - upY;
                    if (Math.abs(deltaX) > MIN_DISTANCE && Math.abs(deltaY) < Math.abs(deltaX) / 3) {
                        if (deltaX < 0) {/*向右滑动*/
                            if ((mSortingMode == 1 || mSortingMode == 2) && mParentLayout.getVisibility() != View.VISIBLE) {
                                mParentLayout.setVisibility(View.VISIBLE);
                                mChildLayout.setVisibility(View.GONE);
                                // Consumes the up event that switched views, so it is not also
                                // delivered to the list as a tap.
                                return true;
                            }
                        }
                    }
                    break;
            }
        }
        if (mChildListView == v) {
            // Every other event goes to the list's own handler, so scrolling and item taps still
            // work on the child list.
            return mChildListView.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Rebuilds the parent list for the checked sorting mode from feed_list. isAsync false also
     * forces the parent list to be shown; true leaves the visible layout as it is. Modes 1 and 2
     * build count rows with keys "number" plus team_name or m_title, and tapping one fills the
     * child list with the matching feed rows.
     */
    private void setParentListAdapter(boolean isAsync) {
        int i;
        ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();
        HashMap<String, Object> cmd = null, item;
        // The index of the first checked radio becomes the mode; if none is checked, the previous
        // mode is kept.
        for (i = 0; i < mSortingRadios.length; i++) {
            if (mSortingRadios[i].isChecked()) {
                mSortingMode = i;
                break;
            }
        }
        declare.setmSortingMode(mSortingMode);
        if (mSortingMode == 0) {
            if (!isAsync) {
                mChildLayout.setVisibility(View.GONE);
                mParentLayout.setVisibility(View.VISIBLE);
            }
            // Flat mode binds every row directly, so the adapter shares the feed_list instance and
            // later notifyDataSetChanged calls show bitmaps as they arrive.
            MyAdapter myAdapter = new MyAdapter(this, feed_list, R.layout.activity_feedlist_listview,
                    new String[]{"team_name", "m_title", "m_reward", "d_photo", "d_describe"}, new int[]{R.id.team_name, R.id.m_title, R.id.m_reward, R.id.d_photo, R.id.d_describe});
            // Each key read here must be present in the tapped row, because toString is called on
            // the map value.
            mParentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), MissionZoom.class);
                    Bundle bundle = new Bundle();
                    MyAdapter mAdapter = (MyAdapter) mParentListView.getAdapter();
                    HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
                    bundle.putString("user_name", item.get("user_name").toString());
                    bundle.putString("bitmap_url", item.get("photo_url").toString());
                    if (item.containsKey("video_url")) {
                        bundle.putString("video_url", item.get("video_url").toString());
                    }
                    bundle.putString("m_mission_type", item.get("m_mission_type").toString());
                    bundle.putString("m_answer_1", item.get("m_answer_1").toString());
                    bundle.putString("m_answer_2", item.get("m_answer_2").toString());
                    bundle.putString("m_answer_3", item.get("m_answer_3").toString());
                    bundle.putString("m_answer_4", item.get("m_answer_4").toString());
                    bundle.putString("m_answer_5", item.get("m_answer_5").toString());
                    bundle.putString("d_answer", item.get("d_answer").toString());
                    bundle.putString("m_title", item.get("m_title").toString());
                    bundle.putString("m_reward", item.get("m_reward").toString());
                    bundle.putString("d_describe", item.get("d_describe").toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            mParentListView.setAdapter(myAdapter);
        } else if (mSortingMode == 1) {
            if (!isAsync) {
                mChildLayout.setVisibility(View.GONE);
                mParentLayout.setVisibility(View.VISIBLE);
            }
            // First pass counts non-990 rows per team_name with a linear search; for example team
            // names A, B, A give A with number 2 and B with number 1.
            for (int i2 = 0; i2 < feed_list.size(); i2++) {
                item = feed_list.get(i2);
                if (!item.get("m_mission_type").toString().equals("990")) {
                    String strTp = item.get("team_px").toString();
                    String strTn = item.get("team_name").toString();
                    Log.e("TAGxxxx", "setParentListAdapter: team_px:" + strTp + "  team_name:" + strTn);
                    for (i = 0; i < dataArray.size(); i++) {
                        cmd = dataArray.get(i);
                        String strData = cmd.get("team_px").toString();
                        strData = cmd.get("team_name").toString();
                        int res = 0;
                        res = strTn.compareTo(cmd.get("team_name").toString());
                        if (res == 0) {
                            int iCal = Integer.parseInt(cmd.get("number").toString());
                            cmd.put("number", iCal + 1);
                            break;
                        }
                    }
                    // The inner loop reaches dataArray.size() only when no group matched, so a new
                    // group with number 1 is added.
                    if (i >= dataArray.size()) {
                        cmd = new HashMap<>();
                        cmd.put("team_px", strTp);
                        cmd.put("team_name", strTn);
                        cmd.put("number", 1);
                        dataArray.add(cmd);
                    }
                }
            }
            // Groups are ordered by team_px as an integer, so every team_px must be a decimal
            // integer string or Integer.valueOf throws NumberFormatException.
            Collections.sort(dataArray, new Comparator<HashMap<String, Object>>() {
                public int compare(HashMap<String, Object> arg0, HashMap<String, Object> arg1) {
                    int px1 = Integer.valueOf(arg0.get("team_px").toString());
                    int px2 = Integer.valueOf(arg1.get("team_px").toString());
                    return px1 - px2;
                }
            });

            // 补充ygo
            ArrayList<HashMap<String, Object>> ygoData = new ArrayList<>();

            // Second pass groups only the "990" rows the same way, using ig_id as the numeric sort
            // key stored under team_px.
            for (i = 0; i < feed_list.size(); i++) {
                item = feed_list.get(i);

                if (item.get("m_mission_type").toString().equals("990")) {
                    String strTp = item.get("ig_id").toString();
                    String strTn = item.get("team_name").toString();
                    Log.e("TAGxxxx", "setParentListAdapter: team_px:" + strTp + "  team_name:" + strTn);
                    int xi = 0;
                    for (xi = 0; xi < ygoData.size(); xi++) {
                        cmd = ygoData.get(xi);
                        String strData = cmd.get("team_px").toString();
                        strData = cmd.get("team_name").toString();
                        int res = 0;
                        res = strTn.compareTo(cmd.get("team_name").toString());
                        if (res == 0) {
                            int iCal = Integer.parseInt(cmd.get("number").toString());
                            cmd.put("number", iCal + 1);
                            break;
                        }
                    }
                    if (xi >= ygoData.size()) {
                        cmd = new HashMap<>();
                        cmd.put("team_px", strTp);
                        cmd.put("team_name", strTn);
                        cmd.put("number", 1);
                        ygoData.add(cmd);
                    }
                }
            }

            Collections.sort(ygoData, new Comparator<HashMap<String, Object>>() {
                public int compare(HashMap<String, Object> arg0, HashMap<String, Object> arg1) {
                    int px1 = Integer.valueOf(arg0.get("team_px").toString());
                    int px2 = Integer.valueOf(arg1.get("team_px").toString());
                    return px1 - px2;
                }
            });
            // Appending after sorting puts all server-feed groups first and all crowd-mission
            // groups after them, each part ordered by its own key.
            dataArray.addAll(ygoData);
            MyAdapter myAdapter = new MyAdapter(this, dataArray, R.layout.activity_feed_parent_listview,
                    new String[]{"team_name", "number"}, new int[]{R.id.team_name, R.id.number});
            mParentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MyAdapter mAdapter = (MyAdapter) mParentListView.getAdapter();
                    HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
                    // The child list takes every feed row whose team_name equals the tapped
                    // group's name, whatever its mission type.
                    String strTeamName = item.get("team_name").toString();
                    ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();
                    for (int i = 0; i < feed_list.size(); i++) {
                        item = feed_list.get(i);
                        if (item.get("team_name").toString().equals(strTeamName)) {
                            dataArray.add(item);
                        }
                    }
                    MyAdapter myAdapter = new MyAdapter(FeedList.this, dataArray, R.layout.activity_feedlist_listview,
                            new String[]{"team_name", "m_title", "m_reward", "d_photo", "d_describe"}, new int[]{R.id.team_name, R.id.m_title, R.id.m_reward, R.id.d_photo, R.id.d_describe});
                    mChildListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MissionZoom.class);
                            Bundle bundle = new Bundle();
                            MyAdapter mAdapter = (MyAdapter) mChildListView.getAdapter();
                            HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
                            bundle.putString("user_name", item.get("user_name").toString());
                            bundle.putString("bitmap_url", item.get("photo_url").toString());
                            if (item.containsKey("video_url")) {
                                bundle.putString("video_url", item.get("video_url").toString());
                            }
                            bundle.putString("m_mission_type", item.get("m_mission_type").toString());
                            bundle.putString("m_answer_1", item.get("m_answer_1").toString());
                            bundle.putString("m_answer_2", item.get("m_answer_2").toString());
                            bundle.putString("m_answer_3", item.get("m_answer_3").toString());
                            bundle.putString("m_answer_4", item.get("m_answer_4").toString());
                            bundle.putString("m_answer_5", item.get("m_answer_5").toString());
                            bundle.putString("d_answer", item.get("d_answer").toString());
                            bundle.putString("m_title", item.get("m_title").toString());
                            bundle.putString("m_reward", item.get("m_reward").toString());
                            bundle.putString("d_describe", item.get("d_describe").toString());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    // Hides the groups and shows the child list; a right swipe or a change of
                    // sorting mode returns to the groups.
                    mChildListView.setAdapter(myAdapter);
                    mParentLayout.setVisibility(View.GONE);
                    mChildLayout.setVisibility(View.VISIBLE);
                }
            });
            mParentListView.setAdapter(myAdapter);
        } else if (mSortingMode == 2) {
            if (!isAsync) {
                mChildLayout.setVisibility(View.GONE);
                mParentLayout.setVisibility(View.VISIBLE);
            }
            // Builds count rows per m_title kept in ascending String.compareTo order by inserting
            // each new title in front of the first larger one. For titles b, a, b: [b:1], then a
            // is inserted at 0 to give [a:1, b:1], then b matches and gives [a:1, b:2].
            for (int i2 = 0; i2 < feed_list.size(); i2++) {
                String strTn = feed_list.get(i2).get("m_title").toString();
                for (i = 0; i < dataArray.size(); i++) {
                    cmd = dataArray.get(i);
                    String strData = cmd.get("m_title").toString();
                    int res = 0;
                    res = strTn.compareTo(strData);
                    if (res == 0) {
                        int iCal = Integer.parseInt(cmd.get("number").toString());
                        cmd.put("number", iCal + 1);
                        break;
                    } else if (res < 0) {
                        cmd = new HashMap<>();
                        cmd.put("m_title", strTn);
                        cmd.put("number", 1);
                        // After inserting, i points at the new entry and is below the grown size,
                        // so the append below is skipped.
                        dataArray.add(i, cmd);
                        break;
                    }
                }
                if (i >= dataArray.size()) {
                    cmd = new HashMap<>();
                    cmd.put("m_title", strTn);
                    cmd.put("number", 1);
                    dataArray.add(cmd);
                }
            }
            // The title is bound to the team_name view id, so one count-row layout serves both
            // grouped modes.
            MyAdapter myAdapter = new MyAdapter(this, dataArray, R.layout.activity_feed_parent_listview,
                    new String[]{"m_title", "number"}, new int[]{R.id.team_name, R.id.number});
            mParentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MyAdapter mAdapter = (MyAdapter) mParentListView.getAdapter();
                    HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
                    String strTitle = item.get("m_title").toString();
                    ArrayList<HashMap<String, Object>> dataArray = new ArrayList<>();
                    for (int i = 0; i < feed_list.size(); i++) {
                        item = feed_list.get(i);
                        // Child rows are every feed row with exactly the tapped title, in
                        // feed_list order.
                        if (item.get("m_title").toString().equals(strTitle)) {
                            dataArray.add(item);
                        }
                    }
                    MyAdapter myAdapter = new MyAdapter(FeedList.this, dataArray, R.layout.activity_feedlist_listview,
                            new String[]{"team_name", "m_title", "m_reward", "d_photo", "d_describe"}, new int[]{R.id.team_name, R.id.m_title, R.id.m_reward, R.id.d_photo, R.id.d_describe});
                    mChildListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MissionZoom.class);
                            Bundle bundle = new Bundle();
                            MyAdapter mAdapter = (MyAdapter) mChildListView.getAdapter();
                            HashMap<String, Object> item = (HashMap<String, Object>) mAdapter.getItem(position);
                            bundle.putString("user_name", item.get("user_name").toString());
                            bundle.putString("bitmap_url", item.get("photo_url").toString());
                            if (item.containsKey("video_url")) {
                                bundle.putString("video_url", item.get("video_url").toString());
                            }
                            bundle.putString("m_mission_type", item.get("m_mission_type").toString());
                            bundle.putString("m_answer_1", item.get("m_answer_1").toString());
                            bundle.putString("m_answer_2", item.get("m_answer_2").toString());
                            bundle.putString("m_answer_3", item.get("m_answer_3").toString());
                            bundle.putString("m_answer_4", item.get("m_answer_4").toString());
                            bundle.putString("m_answer_5", item.get("m_answer_5").toString());
                            bundle.putString("d_answer", item.get("d_answer").toString());
                            bundle.putString("m_title", item.get("m_title").toString());
                            bundle.putString("m_reward", item.get("m_reward").toString());
                            bundle.putString("d_describe", item.get("d_describe").toString());
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                    mChildListView.setAdapter(myAdapter);
                    mParentLayout.setVisibility(View.GONE);
                    mChildLayout.setVisibility(View.VISIBLE);
                }
            });
            mParentListView.setAdapter(myAdapter);
        }
    }

    /**
     * Rebuilds the parent adapter, then loads thumbnails on a background thread. The first call
     * passes isAsync false and resets the layout; later calls pass true, so a refresh does not
     * pull the user out of an open child list.
     */
    public void setData() {
        this.setParentListAdapter(mDataLoaded);
        if (!mDataLoaded)
            mDataLoaded = true;
        Thread thread = new Thread() {
            public void run() {
                // Walks ThumbArr by index and writes into feed_list at the same index, which
                // depends on the two lists staying aligned.
                for (int i = 0; i < ThumbArr.size(); i++) {
                    try {
                        // Rows with an empty path keep their placeholder drawable.
                        if (!"".equals(ThumbArr.get(i))) {
                            // The full URL is the configured server URL followed by the relative
                            // path, resolved through declare's cache.
                            File file = md5.getImageFile(declare.getServer_url() + ThumbArr.get(i), declare.getCache());
                            HashMap<String, Object> item = feed_list.get(i);
                            if (null != md5.getBitmap(file)) {
                                item.put("d_photo", md5.getBitmap(file));
                            } else {
                                // When no bitmap can be read from the file, the launcher icon
                                // stands in for the photo.
                                item.put("d_photo", BitmapFactory.decodeResource(mApplicationContext.getResources(), R.drawable.ic_launcher));
                            }
                            // The adapter must be notified on the UI thread; this runs once per
                            // loaded image so thumbnails appear one by one.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyAdapter mAdapter = (MyAdapter) mParentListView.getAdapter();
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
        // The dialog closes as soon as the list is set, without waiting for the thumbnails.
        FeedListDialog.cancel();
    }

    /**
     * Fetches finished crowd missions for the current user and group, appends the rows not already
     * listed, stores the raw array in shared preferences and calls setData. Every outcome,
     * including a network failure, a non-2xx status or bad JSON, ends in setData on the UI thread,
     * so the list is redrawn and the dialog is closed.
     */
    public void getNewData() {
        // Api gets this activity as its context only if none has been set yet.
        if (Api.getContext() == null) {
            Api.setContext(this);
        }
        Api.getFinishedCrowdMissionsList(declare.getUser_name(), declare.getG_id(), new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The OkHttp callback runs off the UI thread, so the toast and setData are moved
                // onto it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mApplicationContext, "请求失败", Toast.LENGTH_SHORT).show();
                        setData();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is a failure, so setData still runs and closes the dialog.
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("Unexpected code " + response));
                    return;
                }

                // The body can be read only once, so it is kept in b for logging and parsing.
                String b = response.body().string();
                Log.e("TAGxxxx", "onResponse: " + b);
                try {
                    JSONObject jsonObject = new JSONObject(b);
                    JSONArray jsonArr = jsonObject.getJSONArray("finished_crowd_mission_list_by_team");

                    ArrayList<HashMap<String, Object>> ygoData = new ArrayList<>();
                    ArrayList<String> thumbs = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObjL = jsonArr.getJSONObject(i);

                        HashMap<String, Object> item = new HashMap<>();
                        item.put("team_px", jsonObjL.getString("team_px"));
                        item.put("user_name", jsonObjL.getString("user_name"));
                        item.put("team_name", jsonObjL.getString("ig_name"));
                        item.put("user_nickname", jsonObjL.getString("user_nickname"));
                        item.put("m_title", jsonObjL.getString("m_title"));
                        item.put("m_reward", jsonObjL.getString("score"));
                        item.put("m_id", jsonObjL.getString("cm_id"));
                        item.put("ig_id", jsonObjL.getString("ig_id"));
                        item.put("cdate", jsonObjL.getString("cdate"));
                        item.put("ig_name", jsonObjL.getString("ig_name"));
                        item.put("d_photo", R.drawable.photo_img);
                        item.put("m_photo_url", jsonObjL.getString("m_photo"));
                        item.put("photo_url", "");
                        // Marked with type "990" and given the same key set as server rows, so the
                        // grouping code can tell crowd rows apart and the click handlers find
                        // every key.
                        item.put("m_mission_type", "990");
                        item.put("d_describe", "");
                        item.put("m_content", jsonObjL.getString("m_content"));
                        item.put("m_answer_1", "");
                        item.put("m_answer_2", "");
                        item.put("m_answer_3", "");
                        item.put("m_answer_4", "");
                        item.put("m_answer_5", "");
                        item.put("d_answer", "");


                        // A row is skipped when feed_list already holds a "990" row with the same
                        // cdate; for example a cached or earlier row with the same cdate prevents
                        // a duplicate, while a new cdate is added.
                        boolean flag = false;
                        for (int j = 0; j < feed_list.size(); j++) {
                            if (feed_list.get(j).get("m_mission_type").toString().equals("990") &&
                                    feed_list.get(j).get("cdate").toString().equals(jsonObjL.getString("cdate"))) {
                                flag = true;
                                break;
                            }
                        }
                        if (!flag) {
                            ygoData.add(item);
                            thumbs.add(jsonObjL.getString("m_photo"));
                        }
                    }

                    // The parsed rows are cached; onCreate shows them again before the next reply.
                    mApplicationContext.getSharedPreferences("pilotApp", Context.MODE_PRIVATE).edit()
                            .putString(PREF_FEED_DATA, jsonArr.toString()).apply();

                    // Both lists grow together, which keeps thumbnail i matched to row i.
                    if (ygoData.size() > 0) {
                        feed_list.addAll(ygoData);
                        ThumbArr.addAll(thumbs);

                    }

                    // setData touches views, so it is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setData();
                        }
                    });

                } catch (JSONException e) {
                    // A malformed reply is handled like a network failure: toast and setData.
                    onFailure(call, new IOException(e));
                }

            }
        });
    }

    /**
     * Returns the m_photo of the entry whose m_id equals the argument, searching unfinished_list
     * and then finished_list; a later match overwrites an earlier one. It returns an empty string
     * when nothing matches, and a JSONException, such as a missing array or key, ends the search
     * with whatever was found so far.
     */
    private String getphotoUrl(JSONObject jsonObject, String m_id) {
        String photo_url = "";
        try {
            JSONArray finishedArr = jsonObject.getJSONArray("finished_list");
            JSONArray unfinishedArr = jsonObject.getJSONArray("unfinished_list");
            for (int i = 0; i < unfinishedArr.length(); i++) {
                JSONObject jsonObjL = unfinishedArr.getJSONObject(i);
                if (null!=jsonObjL.getString("m_id")&&jsonObjL.getString("m_id").equals(m_id)){
                    photo_url = jsonObjL.getString("m_photo");
                }

            }

            // a match in the finished list takes precedence
            for (int i = 0; i < finishedArr.length(); i++) {
                JSONObject jsonObjL = finishedArr.getJSONObject(i);
                if (null!=jsonObjL.getString("m_id")&&jsonObjL.getString("m_id").equals(m_id)){
                    photo_url = jsonObjL.getString("m_photo");
                }

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return photo_url;
    }
}
