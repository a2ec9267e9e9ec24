/*
 * Shows a ranking screen that fetches either a group ranking (mode 0) or a crowd ranking (mode 1)
 * and lists it in one ListView. Loading is message-driven: onResume or a sorting change posts
 * runnable, which sends message 0 to JsonHandler. Message 0 builds the request and hands
 * JsonHandler to ConnectApi, and message 1 turns the returned JSON rows into maps for rank_list or
 * crowd_list before setParentListAdapter binds the list for the current mode. mSortingMode is the
 * shared state that picks the request type, the accepted reply and the adapter, while the static
 * rankListDialog spins from each request until a matching reply has been shown.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotActivity;
import com.example.ekai.pilot.include.RankAdapter;
import com.example.ekai.pilot.include.RankGroupAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingList extends PilotActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    static MD5 md5 = new MD5();
    static Declare declare = new Declare();
    /**
     * Static, so it holds whichever dialog onResume or onCheckedChanged made last, and case 1 of
     * JsonHandler cancels that one.
     */
    static ProgressDialog rankListDialog = null;
    /**
     * Only carries runnable. onPause and onDestroy remove it again, which drops a load that was
     * posted but has not yet run, not a request already sent.
     */
    static Handler handler = new Handler();

    /**
     * Rows of the group ranking keyed ig_name, team_name, user_nickname, rank and count_score;
     * crowd_list holds ig_name, user_name, rank and count_score. Each accepted reply replaces the
     * list for its mode and leaves the other as it was.
     */
    ArrayList<HashMap<String, Object>> rank_list = new ArrayList<HashMap<String, Object>>() ;
    ArrayList<HashMap<String, Object>> crowd_list = new ArrayList<HashMap<String, Object>>() ;
    RadioGroup mSortingGroup = null;
    RadioButton[] mSortingRadios = new RadioButton[2];

    /**
     * 0 for the group ranking, 1 for the crowd ranking; it equals the index of the checked entry
     * in mSortingRadios and is sent to the server as the type parameter.
     */
    int mSortingMode = 0;

    ListView mParentListView = null;
    ListView mChildListView = null;
    LinearLayout mParentLayout = null;
    LinearLayout mChildLayout = null;
    Button mBackParentButton = null;

    boolean mListUpdate = true;
    boolean isLoading = false;

    //(runnable定義)
    Runnable runnable = new Runnable() {
        // Sends message 0 rather than requesting directly, so the request is built inside
        // JsonHandler from mSortingMode as it stands when the message runs.
        public void run() {
            JsonHandler.sendEmptyMessage(0);
        }
    };

    public Handler JsonHandler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0://請求排行榜資料
                    isLoading = true;
                    String user_name = Declare.getUser_name();
                    String g_id = Declare.getG_id();
                    String type =  String.valueOf(mSortingMode);
                    // In mode 1 the query ends in type=1, which is why case 1 below accepts only a
                    // reply whose type field is 1 in that mode.
                    String argStr = "API.php?action=RankdList&user_name="+user_name+"&g_id="+g_id+"&type="+type;
                    // ConnectApi is given this same handler; cases 1 and 2 read m.obj as a
                    // JSONObject and a String respectively.
                    ConnectApi cnnApi = new ConnectApi(JsonHandler);
                    cnnApi.sendGetRequest(argStr);
                    break;
                case 1://顯示排行榜資料
                    JSONObject json = (JSONObject)m.obj;
                    JSONObject item ;
                    HashMap<String, Object> map ;
                    try {
                        if(mSortingMode==1) {
                            // A reply for the other mode, such as one requested before the radio
                            // changed, is dropped here: neither list, the adapter nor the dialog
                            // is touched.
                            if (json.getInt("type")!=1) return;
                            JSONArray rank_list_json = json.getJSONArray("rank_list");
                            crowd_list = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < rank_list_json.length(); i++) {
                                item = rank_list_json.getJSONObject(i);
                                map = new HashMap<String, Object>();

                                // Suffix rule: a rank ending in 1, 2 or 3 gets st, nd or rd, except
                                // 11, 12 and 13 (and 111 ...), which get "th" as all others do. For
                                // example, "11" becomes "11th" and "22" becomes "22nd".
                                String rank = item.getString("rank");
                                String ranknumStr = rank + (rank.matches(".*1[0-9]") ? "th" : rank.endsWith("1") ? "st" : rank.endsWith("2") ? "nd" : rank.endsWith("3") ? "rd" : "th");

                                map.put("ig_name", item.getString("ig_name"));
                                map.put("user_name", item.getString("user_name"));
                                map.put("rank", ranknumStr);
                                // mp_repalce may throw UnsupportedEncodingException; that, like a
                                // missing JSON field, abandons the loop, so the adapter is not
                                // rebound and the dialog stays, though isLoading is still cleared
                                // below.
                                map.put("count_score", md5.mp_repalce(item.getString("count_score")));

                                crowd_list.add(map);
                            }
                        }else {
                            if (json.getInt("type")!=0) return;
                            JSONArray rank_list_json = json.getJSONArray("rank_list");
                            rank_list = new ArrayList<HashMap<String, Object>>();
                            GroupStr groupstr = new GroupStr();
                            for (int i = 0; i < rank_list_json.length(); i++) {
                                item = rank_list_json.getJSONObject(i);
                                map = new HashMap<String, Object>();

                                String rank = item.getString("rank");
                                // Same suffix rule as the crowd branch: "3" gives "3rd", "13"
                                // gives "13th", "101" gives "101st".
                                String ranknumStr = rank + (rank.matches(".*1[0-9]") ? "th" : rank.endsWith("1") ? "st" : rank.endsWith("2") ? "nd" : rank.endsWith("3") ? "rd" : "th");

                                // Both names pass through GroupStr, and the team_px field is
                                // stored under team_name, the key the group adapter shows.
                                map.put("ig_name", groupstr.GroupStr(item.getString("ig_name")));
                                map.put("team_name", groupstr.GroupStr(item.getString("team_px")));
                                map.put("user_nickname", item.getString("user_nickname"));
                                map.put("rank", ranknumStr);
                                map.put("count_score", md5.mp_repalce(item.getString("count_score")));

                                rank_list.add(map);
                            }
                            //等級為1時移除第一筆資料
                            if(rank_list_json.length()>1&&Declare.getLevel().equals("1")){
                                // With level "1" the first row is dropped only when there are at
                                // least two, so 5 rows show as 4 while a single row stays.
                                rank_list.remove(0);
                            }
                        }
                        // The mode check above guarantees that the list setParentListAdapter picks
                        // is the one just filled; the dialog is cancelled only after the rebind
                        // succeeds.
                        setParentListAdapter();
                        rankListDialog.cancel();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    isLoading = false;
                    break;
                case 2://顯示訊息
                    // An error message clears isLoading but leaves the spinner up; it is
                    // cancelable, so the user can dismiss it.
                    isLoading = false;
                    Toast.makeText(RankingList.this, (String) m.obj, Toast.LENGTH_LONG).show();
                    break;
                case 3://記錄列表更新
                    Log.v("任務回報狀況圖片導入完成", "更新listview");
                    break;
            }
            super.handleMessage(m);
        }
    };

    public RankingList() {
        // Field initializers run before the constructor body, so JsonHandler already exists when
        // it is handed to PilotActivity.
        super.JsonHandler = JsonHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rankinglist);

        mParentLayout = (LinearLayout) findViewById(R.id.parentView);
        mChildLayout = (LinearLayout) findViewById(R.id.childView);

        mParentLayout.setVisibility(View.VISIBLE);
        mChildLayout.setVisibility(View.GONE);


        mParentListView = (ListView) findViewById(R.id.parentlistview);
        mChildListView = (ListView) findViewById(R.id.childlistview);


        mBackParentButton = (Button) findViewById(R.id.btnBackParent);
        mBackParentButton.setOnClickListener(this);

        //排序方式選項
        mSortingRadios[0] = (RadioButton) findViewById(R.id.radioGroupSorting);
        // The array order matters: index 0 (group) and 1 (crowd) become mSortingMode in
        // onCheckedChanged.
        mSortingRadios[1] = (RadioButton) findViewById(R.id.radioCrowdSorting);
        for (int i = 0;i<mSortingRadios.length;i++){
            mSortingRadios[i].setChecked(false);
        }
        mSortingRadios[0].setChecked(true);
        mSortingMode = 0;
        mSortingGroup = (RadioGroup) findViewById(R.id.groupSorting);
        // The listener is registered after the default check is set, so that setup does not
        // trigger a load; the first load comes from onResume.
        mSortingGroup.setOnCheckedChangeListener(this);

        // Without the crowd flag "1" the choice is hidden and mode stays 0, so only the group
        // ranking is requested; setParentListAdapter hides it again on each group update.
        if(!Declare.getCrowdFlag().equals("1")) {
            mSortingGroup.setVisibility(View.GONE);
            for (int i = 0; i < mSortingRadios.length; i++) {
                mSortingRadios[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListUpdate = false;
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onResume() {
        mListUpdate =true;
        // Each resume reloads the current mode behind a new spinner, so returning from another
        // screen refreshes the ranking.
        handler.post(runnable);
        rankListDialog = new ProgressDialog(this);
        rankListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        rankListDialog.setTitle(getString(R.string.Please_wait));
        rankListDialog.setMessage(getString(R.string.loding_data));
        rankListDialog.setIndeterminate(false);
        rankListDialog.setCancelable(true);
        rankListDialog.show();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mListUpdate = false;
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    /**
     * Both branches show the parent layout and build a fresh adapter over the list for the current
     * mode.
     */
    private void setParentListAdapter() {
        if (mSortingMode==0){
            mChildLayout.setVisibility(View.GONE);
            mParentLayout.setVisibility(View.VISIBLE);
            if(!Declare.getCrowdFlag().equals("1")) {
                mSortingGroup.setVisibility(View.GONE);
                for (int i = 0; i < mSortingRadios.length; i++) {
                    mSortingRadios[i].setVisibility(View.GONE);
                }
            }
            Log.v("任務回報狀況Array數據", "arr_mission:" + rank_list.toString());
            // Only team_name, user_nickname, rank and count_score are bound, so the ig_name stored
            // per row does not appear in the group list.
            RankAdapter adapterMNo = new RankAdapter(
                    this,
                    rank_list,
                    R.layout.activity_rankinglist_listview,
                    new String[]{"team_name","user_nickname","rank","count_score"},
                    new int[]{R.id.team_name, R.id.team_nickname, R.id.rank, R.id.count_score}
            );
            Log.v("任務回報狀況listview數據", "填充完畢");
            mParentListView.setAdapter(adapterMNo);
        } else if(mSortingMode==1) {
            mChildLayout.setVisibility(View.GONE);
            mParentLayout.setVisibility(View.VISIBLE);

            // rank_list is empty until a group ranking with rows has arrived, so its first entry
            // is read only when there is one; the crowd list does not need it.
            if (!rank_list.isEmpty()) {
                HashMap<String, Object> c_item = rank_list.get(0);
                if(c_item == null) return;
                String ig_name = c_item.get("ig_name").toString();
            }

            RankGroupAdapter adapterMNo = new RankGroupAdapter(
                    this,
                    crowd_list,
                    R.layout.activity_crowdlist_listview,
                    new String[]{"ig_name", "rank", "count_score","user_name"},
                    new int[]{R.id.team_name, R.id.rank, R.id.count_score}
            );
            mParentListView.setAdapter(adapterMNo);
        }
    }



    //點選返回父清單按鈕
    @Override
    public void onClick(View v) {
        // mBackParentButton is the only view this activity registers for clicks, so any click
        // returns from the child layout to the parent list.
        mChildLayout.setVisibility(View.GONE);
        mParentLayout.setVisibility(View.VISIBLE);
    }


    //切換排序方式並重新載入
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The first checked radio wins; if none is checked the mode stays as it was and the same
        // ranking is requested again.
        for (int i = 0;i<mSortingRadios.length;i++){
            if (mSortingRadios[i].isChecked()){
                mSortingMode = i;
                break;
            }
        }
        // The old list stays on screen until the new reply arrives and setParentListAdapter swaps
        // adapters.
        handler.post(runnable);
        rankListDialog = new ProgressDialog(this);
        rankListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        rankListDialog.setTitle(getString(R.string.Please_wait));
        rankListDialog.setMessage(getString(R.string.loding_data));
        rankListDialog.setIndeterminate(false);
        rankListDialog.setCancelable(true);
        rankListDialog.show();
    }



}
