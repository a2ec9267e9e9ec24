/*
 * Shows a player's unfinished and finished missions in two tabs, reloads them from the server, and
 * runs a per-second countdown for game types other than "1". A reload starts as an empty message
 * (what 0) on JsonHandler, sent from the lifecycle runnable, a back press or a completed time
 * gift, and getMissionsData sends the request through ConnectApi. A what-1 message carrying the
 * list JSON goes to getNewData, which fetches crowd missions through Api and then calls
 * setMissionsList on the UI thread with both objects. setMissionsList refills the static row lists
 * that the two adapters hold, puts active missions first and starts threads that load thumbnails
 * and post messages 3 and 4. runnable2 posts message 5 once a second to redraw and decrement the
 * countdown stored in Declare, while messages 6 and 7 drive the panel for giving minutes to a
 * teammate.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.http.Api;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.MyAdapter;
import com.example.ekai.pilot.include.PilotTabActivity;
import com.example.ekai.pilot.include.widget.ArrayWheelAdapter;
import com.example.ekai.pilot.include.widget.OnWheelChangedListener;
import com.example.ekai.pilot.include.widget.OnWheelScrollListener;
import com.example.ekai.pilot.include.widget.WheelView;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsList extends PilotTabActivity  
{
	/**
	 * Static state outlives a single activity instance; setMissionsList clears and refills these
	 * objects in place instead of replacing them.
	 */
	static Declare declare = new Declare();
	static ProgressDialog MissionsListDialog = null;
	/**
	 * Photo paths in the order rows were added; ThumbArr1 is filled before the active-first sort,
	 * so its order can differ from unfinished_list, while ThumbArr2 stays aligned with
	 * finished_list.
	 */
	static List<String> ThumbArr1 = new ArrayList<String>();
	static List<String> ThumbArr2 = new ArrayList<String>();
	String g_id = null;
	TabHost tabHost = null;
	/**
	 * myadapter1 backs the unfinished tab and myadapter2 the finished tab; both are built once in
	 * onCreate over the static lists below.
	 */
	static MyAdapter myadapter1 = null;
	static MyAdapter myadapter2 = null;
	int handlerflag=0;
	
	/**
	 * Row maps keyed by the same names the adapters and the Mission bundles read; "m_photo" holds
	 * a drawable id until a thumbnail thread swaps in a bitmap.
	 */
	static List<HashMap<String ,Object>> finished_list = new ArrayList<HashMap<String ,Object>>();		
	static List<HashMap<String ,Object>> unfinished_list = new ArrayList<HashMap<String ,Object>>();
	
	static MD5 md5 = new MD5();
	/**
	 * handler runs the reload runnable and handler2 runs the countdown tick, so each can be
	 * cancelled on its own.
	 */
	static Handler handler = new Handler();	
	static Handler handler2 = new Handler();	
	/**
	 * True for two seconds after the first back press; a second press inside that window finishes
	 * the activity.
	 */
	private static boolean isExit = false;
	Context context;
	/**
	 * Gate for the countdown: runnable2 reschedules itself only while this is true.
	 */
	boolean mListUpdate = true;
    String app_lang="";
    private boolean timeChanged = false;
	/**
	 * Set while either wheel of the give-time panel is being scrolled; the change listener in case
	 * 6 checks it.
	 */
	private boolean timeScrolled = false;
	
	// 下拉刷新
	private ListView missionlistview,unmisstionslistview;	
	private SwipeRefreshLayout missionswipeContainer,unmisstionsswipeContainer;
	
    
    /**
     * Triggers a reload: an empty Message has what 0, which JsonHandler maps to getMissionsData.
     */
    Runnable runnable = new Runnable() {
		 
        @Override
        public void run() {
    		JsonHandler.sendMessage(new Message());
        }
    };
    
    
    /**
     * One countdown tick: message 5 redraws the time and lowers Declare's count by one second.
     */
    Runnable runnable2 = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 5;
            JsonHandler.sendMessage(msg);//更新倒數計時

            // 設定每秒重新執行
            if (mListUpdate)
                if(Declare.getG_over()==0)
                    handler2.postDelayed(this, 1000);   //毫秒1000為1秒
        }
    };

    final Handler handler3 = new Handler();

    /**
     * Stops both runnables so no reload or tick reaches a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("我被銷燬了", "我被銷燬");
        Log.v("miss", "我被銷燬");
        mListUpdate = false;
        handler.removeCallbacks(runnable);
        handler2.removeCallbacks(runnable2);
    }
	
    @Override
    protected void onResume() 
    {
    	// Restarts the reload and the countdown each time the activity returns to the foreground.
    	mListUpdate = true;
    	// 循環定時顯示point用
    	handler.post(runnable);
		handler2.post(runnable2);
		
        super.onResume();
    }
    
    @Override
    protected void onPause() 
    {
        // 停止handler讓他不要再繼續抓客戶地點而浪費資源了
    	Log.v("我被退出到後臺了", "我被退出到後臺了");
    	// Clearing mListUpdate first means a tick already running will not reschedule itself after
    	// removeCallbacks.
    	mListUpdate = false;
    	handler.removeCallbacks(runnable);
		handler2.removeCallbacks(runnable2);
        super.onPause();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_missionslist);
        context = this;
        
        //若無開啟GPS則顯示提示框並自動到GPS設置
		GPSUtil.setGPS(this);
        
        // The spinner stays up until setMissionsList finishes without a JSON error, or until case
        // 6 ends.
        MissionsListDialog = new ProgressDialog(this);
        MissionsListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        MissionsListDialog.setTitle(getString(R.string.Please_wait));
        MissionsListDialog.setMessage(getString(R.string.loding_data));
        MissionsListDialog.setIndeterminate(false);
        MissionsListDialog.setCancelable(true);
        MissionsListDialog.show();
        
        // 取得使用者的語系
        app_lang = declare.getApp_lang();

        // 循環定時顯示point用
    	handler.post(runnable);
    	
        // Tab index 0 is "tab1" (unfinished) and index 1 is "tab2" (finished); the swipe and
        // tab-change listeners below depend on these indexes and tags.
        TabHost tabHost = getTabHost();
        Intent intent = new Intent();
        intent.setClass(this, Login.class);        
        tabHost.addTab(tabHost.newTabSpec("tab1")          
                .setIndicator(getString(R.string.mission_unfinished)) //未完成任務
                .setContent(R.id.unmissionlistview));      
        tabHost.addTab(tabHost.newTabSpec("tab2")          
                .setIndicator(getString(R.string.mission_completed)) //已完成任務
                .setContent(R.id.missionlistview)); 
        tabHost.setCurrentTab(0);        
                
        unmisstionslistview = (ListView) this.findViewById(R.id.unmissionlistview);
        missionlistview = (ListView) this.findViewById(R.id.missionlistview);
        
        // The key array is longer than the view-id array; keys past the fifth have no matching id
        // in this call.
        myadapter1 = new MyAdapter(this,unfinished_list,R.layout.activity_missionslist_listview,
        		new String[]{"m_title","m_photo","m_content_b","m_reward","d_reason","m_active","d_progress","delay","m_mission_type"},
        		new int[]{R.id.m_title,R.id.m_photo,R.id.m_content,R.id.m_reward,R.id.m_reason});
        
        myadapter2 = new MyAdapter(this,finished_list,R.layout.activity_missionslist_listview,
        		new String[]{"m_title","m_photo","m_content_b","m_reward","d_reason"},
        		new int[]{R.id.m_title,R.id.m_photo,R.id.m_content,R.id.m_reward,R.id.m_reason});
        
        unmisstionslistview.setAdapter(myadapter1);
        missionlistview.setAdapter(myadapter2);
		
		// 下拉刷新
        missionswipeContainer = (SwipeRefreshLayout) findViewById(R.id.missionswiperefresh);
        unmisstionsswipeContainer = (SwipeRefreshLayout) findViewById(R.id.unmisstionsswipeContainer);
        
        // A final copy so the anonymous refresh listeners can capture the tab host.
        final TabHost tabHost2=tabHost;
        
      //下拉重新整理
		missionswipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
            public void onRefresh() { 	
				// Both branches end in the same request, because getUmMissionsData just calls
				// getMissionsData, so one reload refreshes both tabs.
				switch (tabHost2.getCurrentTab()) {
	            case 0:
	            	getUmMissionsData();
	            	break;
	            default:
	            	getMissionsData();
	            	break;
				}			
              }

			
        });
		unmisstionsswipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
            public void onRefresh() { 	
				switch (tabHost2.getCurrentTab()) {
	            case 0:
	            	getUmMissionsData();
	            	break;
	            default:
	            	getMissionsData();
	            	break;
				}
              }

			
        });
		//切換tabhost時判斷刷新是哪一個列表
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){  
	        @Override  
	        public  void onTabChanged(String tabid) 
	        { 
	        	// INVISIBLE rather than GONE keeps the unfinished swipe container's space in the
	        	// layout while the finished tab is shown.
	        	if(tabid.equals("tab1")){
	        		unmisstionsswipeContainer.setVisibility(View.VISIBLE);
	        	}else{
	        		unmisstionsswipeContainer.setVisibility(View.INVISIBLE);
	        	}

	        }  
	    });
	
    }
        /**
         * Second stage of a reload: keeps the regular mission list passed in and asks the server
         * for crowd missions of the same user and game. Success, failure and an empty body all end
         * in setMissionsList, with null crowd data in the last two cases, so the regular list
         * shows even when this request fails.
         */
        public void getNewData(final JSONObject jsonObject) {
            
            // Api needs a context before it can send; it is set only once, on the first call that
            // finds none.
            if(Api.getContext()==null){
                
                Api.setContext(this);
            }
            
            Api.getGameCrowdMissionsList(Declare.getUser_name(),Declare.getG_id(),new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("TAGxxx", "onFailure: "+e.getMessage());
                    // The OkHttp callbacks are not on the main thread, and setMissionsList touches
                    // views and adapters, so every path hops to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setMissionsList(jsonObject,null);
                        }});
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once into a string here, before the UI thread needs it.
                    final String json =  response.body().string();
                    Log.e("TAGxxxx", "onResponse: "+json);
                    if (json.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setMissionsList(jsonObject,null);
                            }
                        });
                    }else  {
                        try {
                            // Parsed here, off the UI thread, so a parse error can fall back to
                            // the failure path below.
                            final JSONObject jsonObj = new JSONObject(json);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        setMissionsList(jsonObject,jsonObj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            // A body that is not JSON counts as a failure: the regular missions show.
                            onFailure(call, new IOException(e));
                        }
                    }
                    
                
                }
            });
        }

        /**
         * Rebuilds both tabs from one reload. MissionsList holds the regular lists plus game-wide
         * values (g_type, g_finish, g_over, count_score); missionsData, when not null, adds crowd
         * missions to both lists. A missing key in either object throws JSONException, which is
         * caught at the end: lists may be half filled, the adapters are not notified and the
         * spinner stays shown.
         */
        public void setMissionsList(JSONObject MissionsList,JSONObject missionsData) {
        	try {
        		
        		// Both arrays are read before any state changes, so a response lacking either one
        		// leaves the current lists untouched.
        		JSONArray json_mission_finished = MissionsList.getJSONArray("finished_list");
        		JSONArray json_mission_unfinished = MissionsList.getJSONArray("unfinished_list");
        		
				Log.v("missions", "JsonCode:"+MissionsList.toString());
                
                // 取得遊戲類型
        		String g_type = MissionsList.getString("g_type");
            	Declare.setG_type(g_type);
        		
            	// 取得團隊完成狀態
        		int g_finish = MissionsList.getInt("g_finish");
        		
        		// 取得團隊結束狀態
        		int g_over = MissionsList.getInt("g_over");
        		// Stored where runnable2 reads it; a non-zero value stops the countdown chain at
        		// its next tick.
        		Declare.setG_over(g_over);
        		
        		// 取得count_score
        		int count_score = MissionsList.getInt("count_score");
        		
        		LinearLayout g_type_linearLayout = (LinearLayout)findViewById(R.id.g_type_linearLayout0);
        		LinearLayout g_type_linearLayout_crowd = (LinearLayout)findViewById(R.id.g_type_linearLayout1);
        		LinearLayout g_type_linearLayout_team = (LinearLayout)findViewById(R.id.g_type_linearLayout2);
        		// While the give-time panel (layout2) is open, the header layouts are left alone
        		// so a reload does not hide the panel.
        		if (g_type_linearLayout_team.getVisibility() != View.VISIBLE) {
        			// 判斷若個人遊戲則隱藏時間條
        			if (g_type.equals("1")) {
        				// 取得count_score
        				TextView count_score0_tv = (TextView) findViewById(R.id.count_score0);
        				count_score0_tv.setText(""+count_score);
        				g_type_linearLayout.setVisibility(View.VISIBLE);
        				g_type_linearLayout_crowd.setVisibility(View.GONE);
        				g_type_linearLayout_team.setVisibility(View.GONE);
        			}
        			else {
                        // 以新的count_score重新開始倒數
                        handler2.removeCallbacks(runnable2);
                        Declare.setCount_score(count_score);
                        Declare.setG_finish(g_finish);
                        g_type_linearLayout.setVisibility(View.GONE);
                        g_type_linearLayout_crowd.setVisibility(View.VISIBLE);
                        g_type_linearLayout_team.setVisibility(View.GONE);
                        handler2.post(runnable2);
                        //加分機會
                        TextView textView_tf = (TextView) findViewById(R.id.textView_tf);
                        // The bonus link is offered only while the game runs and more than 600
                        // seconds remain, which is the smallest gift (10m) the panel in case 6
                        // lists.
                        if (g_over == 0 && Declare.getCount_score() > 600) {
                            textView_tf.setVisibility(View.VISIBLE);
                            textView_tf.setOnClickListener(
                                    new View.OnClickListener() {
                                        public void onClick(View v) {
                                            MissionsListDialog.show();
                                            String user_name = Declare.getUser_name();
                                            String g_id = Declare.getG_id();
                                            String url = "API.php?action=UserList&type=1&user_name=" + user_name + "&g_id=" + g_id;
                                            // Request code 6 routes the user-list reply to case 6
                                            // of JsonHandler, which opens the give-time panel.
                                            new ConnectApi(JsonHandler).sendGetRequest(url, 6);
                                        }
                                    });
                        } else {
                            textView_tf.setVisibility(View.GONE);
                        }

        			}
        		}
        		
        		
        		// A fresh list is assigned here, while unfinished_list is cleared in place below
        		// because the adapter and the click listener read that same object.
        		ThumbArr1 = new ArrayList<String>();
        		unfinished_list.clear();//清空list避免重複
            	for(int i=0;i<json_mission_unfinished.length();i++){
            		JSONObject json_mission = json_mission_unfinished.getJSONObject(i);
            		Log.v("獲取未完成遊戲json數據","json_mission:"+json_mission.toString());
        			//保存到List，每筆是單顆任務
        			HashMap <String,Object> m6 = new HashMap<String,Object>();
        			// Each row copies the server fields as strings; "m_photo" starts as the
        			// placeholder drawable id and "m_content_b" duplicates the content for the
        			// adapter.
        			m6.put("m_id",json_mission.getString("m_id"));
					m6.put("m_title", json_mission.getString("m_title"));
					m6.put("m_content", json_mission.getString("m_content"));
					m6.put("m_content_b", json_mission.getString("m_content"));
					m6.put("m_reward", md5.mp_repalce(json_mission.getString("m_reward")));
					m6.put("m_photo", R.drawable.photo_img);
					m6.put("m_photo_url", json_mission.getString("m_photo"));
					m6.put("m_url",json_mission.getString("m_url"));
					m6.put("m_geodetic_l",json_mission.getString("m_geodetic_l"));
					m6.put("m_geodetic_b",json_mission.getString("m_geodetic_b"));
					m6.put("m_geodetic_url",json_mission.getString("m_geodetic_url"));
					m6.put("m_answer_1",json_mission.getString("m_answer_1"));
					m6.put("m_answer_2",json_mission.getString("m_answer_2"));
					m6.put("m_answer_3",json_mission.getString("m_answer_3"));
					m6.put("m_answer_4",json_mission.getString("m_answer_4"));
					m6.put("m_answer_5",json_mission.getString("m_answer_5"));
					m6.put("m_mission_type", json_mission.getString("m_mission_type"));
					m6.put("d_answer", json_mission.getString("d_answer"));
					m6.put("d_reason", json_mission.getString("d_reason"));
					m6.put("m_active", json_mission.getString("m_active"));
					m6.put("d_progress", json_mission.getString("d_progress"));
					m6.put("delay", json_mission.getString("delay"));
					m6.put("m_answer", json_mission.getString("m_answer"));
					m6.put("d_fail_count", json_mission.getString("d_fail_count"));
					// Stored only when the key is present and its value is not a JSON string, e.g.
					// 50 becomes "50"; a string value such as "50", or a missing key, stores null.
					if(json_mission.has("m_locationTriggerDistance") && !json_mission.get("m_locationTriggerDistance").getClass().equals(String.class)){
					    m6.put("m_locationTriggerDistance",json_mission.getString("m_locationTriggerDistance"));
					}else{
					    m6.put("m_locationTriggerDistance",null);
					}
					unfinished_list.add(m6);
					ThumbArr1.add(json_mission.getString("m_photo"));
        		}
            	
            	// m_active不為0的任務置頂
            	int active = 0;
				for(int m = 0;m<unfinished_list.size();m++)
				{
					HashMap<String,Object> m6 = unfinished_list.get(m);

					if(!m6.get("m_active").toString().equals("0"))
					{
						unfinished_list.remove(m6);
						unfinished_list.add(active,m6);
						active++;
					}
				}
                
                // Crowd missions are appended after the sort, so they stay below all regular
                // missions even though their m_active of "33" is not "0".
                if(missionsData != null){
                    
                   JSONArray jsonArr = missionsData.getJSONArray("unfinished_crowd_mission_list");
                   
                   for(int i=0; i< jsonArr.length();i++){
                       
                       JSONObject json_mission = jsonArr.getJSONObject(i);
                       Log.v("獲取未完成遊戲json數據","json_mission:"+json_mission.toString());
                       //保存到List，每筆是單顆任務
                       HashMap <String,Object> m6 = new HashMap<String,Object>();
                       // Crowd rows use cm_id as m_id, carry mission type "990", and fill the
                       // remaining keys with empty strings so the click listener's casts to String
                       // find a value.
                       m6.put("m_id",json_mission.getString("cm_id"));
                       m6.put("m_title", json_mission.getString("m_title"));
                       m6.put("m_content", json_mission.getString("m_content"));
                       m6.put("m_content_b", "");
                       // The reward text is the point count followed by the localized points
                       // label, e.g. "30" plus that label.
                       m6.put("m_reward", json_mission.getString("m_point")+Declare.getmContext().getResources().getString(R.string.points));
                       m6.put("m_photo", R.drawable.photo_img);
                       m6.put("m_photo_url", json_mission.getString("m_photo"));
                       m6.put("m_url","");
                       m6.put("m_geodetic_l","");
                       m6.put("m_geodetic_b","");
                       m6.put("m_geodetic_url","");
                       m6.put("m_answer_1","");
                       m6.put("m_answer_2","");
                       m6.put("m_answer_3","");
                       m6.put("m_answer_4","");
                       m6.put("m_answer_5","");
                       m6.put("m_mission_type", "990");
                       m6.put("d_answer", "");
                       m6.put("d_reason", "");
                       m6.put("m_active", "33");
                       m6.put("d_progress", "");
                       m6.put("delay", "0");
                       m6.put("m_answer", "");
                       m6.put("d_fail_count", "");
                       m6.put("m_locationTriggerDistance",null);
                       unfinished_list.add(m6);
                       ThumbArr1.add(json_mission.getString("m_photo"));
                   }
                }
            	
            	Log.v("獲取未完成任務Array數據","arr_mission:"+finished_list.toString());
            	// Hands the same list object back to the adapter and redraws; thumbnails arrive
            	// later through message 3.
            	myadapter1.setList(unfinished_list);
    	        myadapter1.notifyDataSetChanged();
            	// 給未完成Listview加監聽器
    	        unmisstionslistview.setOnItemClickListener(
    	                new AdapterView.OnItemClickListener()
    	                {
    	                    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    	                    {
    	                    	Intent intent1 = new Intent();
		                        intent1.setClass(getApplicationContext(),Mission.class);
		                          	
    	                		Bundle bundle = new Bundle();
    	                		bundle.putString("m_id", (String)unfinished_list.get(position).get("m_id"));
    	    					bundle.putString("m_photo_url", (String)unfinished_list.get(position).get("m_photo_url"));
    	    					bundle.putString("m_title", (String)unfinished_list.get(position).get("m_title"));
    	    					bundle.putString("m_content", (String)unfinished_list.get(position).get("m_content"));
    	    					bundle.putString("m_reward", (String)unfinished_list.get(position).get("m_reward"));
    	    					bundle.putString("m_url", (String)unfinished_list.get(position).get("m_url"));
    	    					bundle.putString("m_geodetic_l", (String)unfinished_list.get(position).get("m_geodetic_l"));
    	    					bundle.putString("m_geodetic_b", (String)unfinished_list.get(position).get("m_geodetic_b"));
    	    					bundle.putString("m_geodetic_url", (String)unfinished_list.get(position).get("m_geodetic_url"));
    	    					// "1" marks a mission opened from the unfinished tab, as opposed
    	    					// to "0" for the finished tab.
    	    					bundle.putString("upload_button", "1");
    	    					bundle.putString("m_answer_1", (String)unfinished_list.get(position).get("m_answer_1"));
    	    					bundle.putString("m_answer_2", (String)unfinished_list.get(position).get("m_answer_2"));
    	    					bundle.putString("m_answer_3", (String)unfinished_list.get(position).get("m_answer_3"));
    	    					bundle.putString("m_answer_4", (String)unfinished_list.get(position).get("m_answer_4"));
    	    					bundle.putString("m_answer_5", (String)unfinished_list.get(position).get("m_answer_5"));
    	    					bundle.putString("m_mission_type", (String)unfinished_list.get(position).get("m_mission_type"));
    	    					bundle.putString("d_answer", (String)unfinished_list.get(position).get("d_answer"));
    	    					bundle.putString("d_reason", (String)unfinished_list.get(position).get("d_reason"));
    	    					bundle.putString("m_active", (String)unfinished_list.get(position).get("m_active"));
    	    					bundle.putString("d_progress", (String)unfinished_list.get(position).get("d_progress"));
    	    					bundle.putString("delay", (String)unfinished_list.get(position).get("delay"));
    	    					bundle.putString("m_answer", (String)unfinished_list.get(position).get("m_answer"));
    	    					bundle.putString("d_fail_count", (String)unfinished_list.get(position).get("d_fail_count"));
    	    					
    	    					intent1.putExtras(bundle);
    	    					
    	    					// Only unfinished missions are stored in declare before Mission
    	    					// starts; the finished-tab listener does not do this.
    	    					declare.setMission(bundle);// 先儲存題目資料
    	    					
    	    					MissionsList.this.startActivity(intent1);
    	                    }
    	                }
    	            );
            	Log.v("未完成任務listview數據","填充完畢");
            	
            	// Rebuilt the same way as the unfinished list but without sorting, so ThumbArr2
            	// index i stays the photo of row i.
            	ThumbArr2 = new ArrayList<String>();
            	finished_list.clear();//清空list避免重複
            	for(int i=0;i<json_mission_finished.length();i++){
            		JSONObject json_mission = json_mission_finished.getJSONObject(i);
            		Log.v("獲取已完成遊戲json數據","json_mission:"+json_mission.toString());
        			//保存到List，每筆是單顆任務
        			HashMap <String,Object> m6 = new HashMap<String,Object>();
        			m6.put("m_id",json_mission.getString("m_id"));
					m6.put("m_title", json_mission.getString("m_title"));
					m6.put("m_content", json_mission.getString("m_content"));
					m6.put("m_content_b", json_mission.getString("m_content"));
					m6.put("m_reward", md5.mp_repalce(json_mission.getString("m_reward")));
					m6.put("m_photo", R.drawable.photo_img);
					m6.put("m_photo_url", json_mission.getString("m_photo"));
					m6.put("m_url",json_mission.getString("m_url"));
					m6.put("m_geodetic_l",json_mission.getString("m_geodetic_l"));
					m6.put("m_geodetic_b",json_mission.getString("m_geodetic_b"));
					m6.put("m_geodetic_url",json_mission.getString("m_geodetic_url"));
					m6.put("m_mission_type", json_mission.getString("m_mission_type"));
					m6.put("m_answer_1",json_mission.getString("m_answer_1"));
					m6.put("m_answer_2",json_mission.getString("m_answer_2"));
					m6.put("m_answer_3",json_mission.getString("m_answer_3"));
					m6.put("m_answer_4",json_mission.getString("m_answer_4"));
					m6.put("m_answer_5",json_mission.getString("m_answer_5"));
					finished_list.add(m6);
					ThumbArr2.add(json_mission.getString("m_photo"));
        		}
            	Log.v("獲取已完成任務Array數據","arr_mission:"+finished_list.toString());
                // Finished crowd rows carry only the keys the finished-tab listener reads, with
                // "990" as their type.
                if(missionsData != null){

                    JSONArray jsonArr = missionsData.getJSONArray("finished_crowd_mission_list");

                    for(int i=0; i< jsonArr.length();i++){

                        JSONObject json_mission = jsonArr.getJSONObject(i);
                        Log.v("獲取已完成遊戲json數據","json_mission:"+json_mission.toString());
                        //保存到List，每筆是單顆任務
                        HashMap <String,Object> m6 = new HashMap<String,Object>();
                        m6.put("m_id",json_mission.getString("cm_id"));
                        m6.put("m_title", json_mission.getString("m_title"));
                        m6.put("m_content", json_mission.getString("m_content"));
                        m6.put("m_content_b", "");
                        m6.put("m_reward", json_mission.getString("m_point")+Declare.getmContext().getResources().getString(R.string.points));
                        m6.put("m_photo", R.drawable.photo_img);
                        m6.put("m_photo_url", json_mission.getString("m_photo"));
                        m6.put("m_url","");
                        m6.put("m_geodetic_l","");
                        m6.put("m_geodetic_b","");
                        m6.put("m_geodetic_url","");
                        m6.put("m_mission_type", "990");
                        m6.put("m_answer_1","");
                        m6.put("m_answer_2","");
                        m6.put("m_answer_3","");
                        m6.put("m_answer_4","");
                        m6.put("m_answer_5","");
                        finished_list.add(m6);
                        ThumbArr2.add(json_mission.getString("m_photo"));
                    }
                }
            	
            	// 給已完成Listview加監聽器
    	        missionlistview.setOnItemClickListener(
    	                new AdapterView.OnItemClickListener()
    	                {
    	                    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    	                    {
    	                    	Intent intent1 = new Intent();
		                        intent1.setClass(getApplicationContext(),Mission.class);
		                          	
    	                		Bundle bundle = new Bundle();
    	                		bundle.putString("m_id", (String)finished_list.get(position).get("m_id"));
    	    					bundle.putString("m_photo_url", (String)finished_list.get(position).get("m_photo_url"));
    	    					bundle.putString("m_title", (String)finished_list.get(position).get("m_title"));
    	    					bundle.putString("m_content", (String)finished_list.get(position).get("m_content"));
    	    					bundle.putString("m_reward", (String)finished_list.get(position).get("m_reward"));
    	    					bundle.putString("m_url", (String)finished_list.get(position).get("m_url"));
    	    					bundle.putString("m_geodetic_l", (String)finished_list.get(position).get("m_geodetic_l"));
    	    					bundle.putString("m_geodetic_b", (String)finished_list.get(position).get("m_geodetic_b"));
    	    					bundle.putString("m_geodetic_url", (String)finished_list.get(position).get("m_geodetic_url"));
    	    					bundle.putString("upload_button", "0");
    	    					bundle.putString("m_mission_type", (String)finished_list.get(position).get("m_mission_type"));
    	    					bundle.putString("m_answer_1", (String)finished_list.get(position).get("m_answer_1"));
    	    					bundle.putString("m_answer_2", (String)finished_list.get(position).get("m_answer_2"));
    	    					bundle.putString("m_answer_3", (String)finished_list.get(position).get("m_answer_3"));
    	    					bundle.putString("m_answer_4", (String)finished_list.get(position).get("m_answer_4"));
    	    					bundle.putString("m_answer_5", (String)finished_list.get(position).get("m_answer_5"));
    	    					
    	    					intent1.putExtras(bundle);
    	    					
    	    					MissionsList.this.startActivity(intent1);
    	                    }
    	                }
    	            );
            	// Refreshes the finished tab before the thumbnail threads start replacing
            	// placeholders.
            	myadapter2.setList(finished_list);
    	        myadapter2.notifyDataSetChanged();
            	Log.v("已完成任務listview數據","填充完畢");
            	// 設置線程解析圖片並刷新listview
            	new Thread()
        		{
        			// The rows of this load: a reload clears and refills unfinished_list on the UI
        			// thread while this thread may still run.
        			final ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>(unfinished_list);

        			// Reads each row's own m_photo_url instead of ThumbArr1, because the
        			// active-first sort reordered unfinished_list after ThumbArr1 was filled and
        			// the indexes no longer match.
        			public void run()
        			{
        				Log.v("i.size","0");
        				Log.v("ThumbArr1.size",""+rows.size());
        				for(int i=0;i < rows.size();i++)
        				{
        					try
		        			{
        						// An empty path skips the row, leaving the placeholder drawable id
        						// in "m_photo".
        						String m_photo = rows.get(i).get("m_photo_url").toString();
        						if(!"".equals(m_photo))
        						{
        							// The server URL is the configured base plus the relative
        							// path, fetched into the cache folder from Declare.
        							File f=md5.getImageFile(declare.getServer_url()+m_photo,declare.getCache()); //向伺服器取檔案
		        					// 放入bitmap到List
		        					HashMap<String,Object> item = rows.get(i);
		        					// The item map is the one the adapter shows, since the
		        					// snapshot copies references, so the bitmap appears after the
		        					// adapter is notified; an undecodable file gets the launcher
		        					// icon.
		        					if(md5.getBitmap(f)!=null)
		        						item.put("m_photo",md5.getBitmap(f));
		        					else
		        						item.put("m_photo", BitmapFactory.decodeResource(declare.getmContext().getResources(), R.drawable.ic_launcher));
		        					// One message per loaded image, so the unfinished list redraws
		        					// as each thumbnail arrives rather than once at the end.
		        					JsonHandler.sendEmptyMessage(3);// 通知繪製listview刷新
        						}
		        			}
        					catch (Exception e)
		        			{
        						e.printStackTrace();
		        			}
        				}
        			}
        		}.start();
            	
            	
            	// Same as above for the finished list. ThumbArr2 index i matches row i of this load,
            	// and each finished image sends message 4.
            	new Thread()
        		{
        			// Captures the list assigned in this load, so a later reload that assigns a
        			// new ThumbArr2 does not change what this thread reads.
        			final List<String> thumbs = ThumbArr2;
        			final ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>(finished_list);

        			public void run()
        			{
        				// Walks the photo paths and writes into the row of the same index in the
        				// snapshot, which holds because both were filled in one pass.
        				for(int i=0;i < thumbs.size();i++)
        				{
        					try
		        			{
        						if(!"".equals(thumbs.get(i)))
        						{
		        					File f=md5.getImageFile(declare.getServer_url()+thumbs.get(i),declare.getCache()); //向伺服器取檔案
		        					// 放入bitmap到List
		        					HashMap<String,Object> item = rows.get(i);
		        					if(md5.getBitmap(f)!=null)
		        						item.put("m_photo",md5.getBitmap(f));
		        					else
		        						item.put("m_photo", BitmapFactory.decodeResource(declare.getmContext().getResources(), R.drawable.ic_launcher));
		        					// Message 4 redraws the finished list for each loaded image.
		        					JsonHandler.sendEmptyMessage(4);// 通知繪製listview刷新
        						}
		        			}
        					catch (Exception e)
		        			{
        						e.printStackTrace();
		        			}
        				}
        			}
        		}.start();
            	
            	// Reached only when every key was present; closes the spinner opened in onCreate
            	// or by a give-time action.
            	MissionsListDialog.cancel();
			} 
        	catch (JSONException e) 
			{
				// On a missing key or wrong type the rows built so far stay in the static list
				// without an adapter refresh.
				e.printStackTrace();
			}
        	catch (UnsupportedEncodingException e) 
        	{
				e.printStackTrace();
			}
        }

    /**
     * Any message clears isExit; exit sends one after two seconds to end the double-press window.
     */
    Handler mHandler = new Handler() 
    {        
        @Override        
    	public void handleMessage(Message msg) {            
    	super.handleMessage(msg);           
    		isExit = false;        
    	}    
    }; 
    
    /**
     * Back first closes the give-time panel if it is open, then goes through the double-press
     * check in exit instead of the default handling.
     */
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if(keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	LinearLayout g_type_linearLayout_team = (LinearLayout)findViewById(R.id.g_type_linearLayout2);
    		if (g_type_linearLayout_team.getVisibility() == View.VISIBLE) {
    			g_type_linearLayout_team.setVisibility(View.GONE);
    		}
            exit();            
            return false;        
        } 
        else 
        {            
        	return super.onKeyDown(keyCode, event);      
        }    
    }
    
    /**
     * First press: sets isExit, reloads the lists, shows a hint and schedules the reset 2000 ms
     * later. A second press before the reset finishes the activity; after it, the cycle starts
     * over.
     */
    private void exit() {  
		if (!isExit) 
		{              
			isExit = true;           
			JsonHandler.sendMessage(new Message());
			Toast.makeText(getApplicationContext(), getString(R.string.mission_back_again), Toast.LENGTH_SHORT).show();            
			mHandler.sendEmptyMessageDelayed(0, 2000);     
		}
		else 
	    {
	    	finish();     
	    }
	}
    /**
     * Single dispatch point for reloads, network replies, thumbnail refreshes and countdown ticks.
     * It is declared before the instance block below that hands it to PilotTabActivity, so that
     * block sees this handler rather than null.
     */
    public Handler JsonHandler = new Handler()
    {
		public void handleMessage(Message msg)
        {
        	switch (msg.what)
	        {
	        	case 0:			
	        		// What 0, the empty message, starts a reload.
	        		getMissionsData();
	        		break;
	        	
	        	case 1:			
	        		// The list JSON arrives as msg.obj; getNewData then fetches crowd missions
	        		// before the lists are rebuilt.
	        		JSONObject str = (JSONObject)msg.obj;
	        		getNewData(str);
	        		
	        		// The refresh spinners stop as soon as the crowd request is sent, not when the
	        		// lists are redrawn.
	        		missionswipeContainer.setRefreshing(false); 
	        		unmisstionsswipeContainer.setRefreshing(false); 
	        		break;
	        		
	        	case 2:			
	        		// A String payload is shown to the user as is, and both spinners are stopped.
	        		String response = (String)msg.obj;
	    			Toast.makeText(MissionsList.this, response, Toast.LENGTH_LONG).show();
	    			
	    			missionswipeContainer.setRefreshing(false); 
	        		unmisstionsswipeContainer.setRefreshing(false);
	        		break;
	        		
	        	case 3:
	        		Log.v("未完成圖片導入完成", "更新listview");
	        		// Posted by the unfinished thumbnail thread after each image; the rows already
	        		// hold the bitmaps.
	        		myadapter1.notifyDataSetChanged();
	        		
	        		missionswipeContainer.setRefreshing(false); 
	        		unmisstionsswipeContainer.setRefreshing(false); 
	        		
	        		break;
	        		
	        	case 4:
	        		Log.v("已完成圖片導入完成", "更新listview");
	        		myadapter2.notifyDataSetChanged();
	        		
	        		missionswipeContainer.setRefreshing(false); 
	        		unmisstionsswipeContainer.setRefreshing(false);
	        		break;
	        		
	        	case 5:
	        		// 每秒更新倒數計時器
	        		int count_score = Declare.getCount_score();
	        		Log.v("輸出時間", ""+count_score);
	        		TextView count_h = (TextView)findViewById(R.id.count_h);
	        		int count_h_int = Integer.valueOf(count_score/3600);
	        		count_h.setText(""+MD5.NumberFormat(count_h_int));
	        		
	        		TextView count_m = (TextView)findViewById(R.id.count_m);
	        		count_m.setText(""+MD5.NumberFormat(((count_score - count_h_int*3600)/60)));
	        		
	        		TextView count_s = (TextView)findViewById(R.id.count_s);
	        		count_s.setText(""+MD5.NumberFormat(count_score%60));
	        		
	        		TextView textView_h = (TextView)findViewById(R.id.textView_h);
	        		TextView textView_m = (TextView)findViewById(R.id.textView_m);
	        		TextView textView_s = (TextView)findViewById(R.id.textView_s);
	        		TextView textView_d1 = (TextView)findViewById(R.id.textView_d1);
	        		TextView textView_d2 = (TextView)findViewById(R.id.textView_d2);
	        		
	        		// At 1800 seconds (30 minutes) or less, the digits and their separators turn
	        		// red; above that they are black.
	        		if(count_score<=1800)
	        		{
	        			count_h.setTextColor(Color.RED);
	        			count_m.setTextColor(Color.RED);
	        			count_s.setTextColor(Color.RED);
	        			
	        			textView_h.setTextColor(Color.RED);
	        			textView_m.setTextColor(Color.RED);
	        			textView_s.setTextColor(Color.RED);
	        			textView_d1.setTextColor(Color.RED);
	        			textView_d2.setTextColor(Color.RED);
	        			}
	        		else
					{
	        			count_h.setTextColor(Color.BLACK);
	        			count_m.setTextColor(Color.BLACK);
	        			count_s.setTextColor(Color.BLACK);
	        			
	        			textView_h.setTextColor(Color.BLACK);
	        			textView_m.setTextColor(Color.BLACK);
	        			textView_s.setTextColor(Color.BLACK);
	        			textView_d1.setTextColor(Color.BLACK);
	        			textView_d2.setTextColor(Color.BLACK);
					}
	        		// The count stops falling once the team has finished (g_finish not 0) or it
	        		// reaches 0, so it never goes negative here.
	        		if(Declare.getG_finish()==0 && count_score>0)
	        		{
	        			Declare.setCount_score(count_score-1);
	        		}
	        		break;
	        	case 6:
				// Reply to the UserList request: fills the name and team wheels and opens the
				// give-time panel.
				JSONObject json = (JSONObject)msg.obj;
				try {
					// userArray and teamArray share indexes, so the team wheel's position selects
					// the user name sent in the request.
					final JSONArray array = json.getJSONArray("user_list");
					if(array.length()>0)
                    {
                        String[] userArray = new String [array.length()];
                        String[] teamArray = new String [array.length()];
                        GroupStr groupStr = new GroupStr();
                        for(int i=0;i<array.length();i++)
                        {
                            JSONObject user_list = array.getJSONObject(i);
                            userArray[i] = user_list.getString("user_name");
                            teamArray[i] = groupStr.GroupStr(user_list.getString("team_px"));
                        }
                        
                        WheelView mt_minute = (WheelView) findViewById(R.id.mt_minute);
                        final String[] MinuteArray;
                        // An option of N times 10 minutes is listed only when more than N*600
                        // seconds remain. For 2000 seconds: 2000 > 1800 gives "10m", "20m", "30m".
                        if(Declare.getCount_score()>3000)
                            MinuteArray = new String [] {"10m","20m","30m","40m","50m"};
                        else if(Declare.getCount_score()>2400)
                            MinuteArray = new String [] {"10m","20m","30m","40m"};
                        else if(Declare.getCount_score()>1800)
                            MinuteArray = new String [] {"10m","20m","30m"};
                        else if(Declare.getCount_score()>1200)
                            MinuteArray = new String [] {"10m","20m"};
                        else if(Declare.getCount_score()>600)
                            MinuteArray = new String [] {"10m"};
                        else
                            MinuteArray = new String [] {};
                        
                        mt_minute.setAdapter(new ArrayWheelAdapter(MinuteArray));
                        
                        // Cyclic, so scrolling past the last team wraps to the first.
                        final WheelView mt_team = (WheelView) findViewById (R.id.mt_team);
                        mt_team.setAdapter(new ArrayWheelAdapter(teamArray));
                        mt_team.setCyclic(true); 

                        Calendar c = Calendar.getInstance();
                        int curHours = c.get(Calendar.HOUR_OF_DAY);
                        int CurMinutes = c.get(Calendar.MINUTE);
                        // The wheels start at the current hour and minute of day used as item
                        // indexes.
                        mt_minute.setCurrentItem(curHours);
                        mt_team.setCurrentItem(CurMinutes);

                        OnWheelChangedListener listener = new OnWheelChangedListener(){
                            public void onChanged(WheelView wheel, int oldValue, int newValue){
                                if (!timeScrolled){
                                    timeChanged = true;
                                    timeChanged = false;
                                }
                            }
                        };

                        mt_minute.addChangingListener(listener);
                        mt_team.addChangingListener(listener);

                        // Marks the span of a scroll so the change listener can tell scrolling
                        // from other changes.
                        OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
                            public void onScrollingStarted(WheelView wheel) {
                                timeScrolled = true;
                            }
                            public void onScrollingFinished(WheelView wheel) {
                                timeScrolled = false;
                                timeChanged = true;
                                timeChanged = false;
                            }
                        };

                        mt_minute.addScrollingListener(scrolledListener);
                        mt_team.addScrollingListener(scrolledListener);

                        // Shows only the team panel; setMissionsList leaves the header alone while
                        // it stays visible.
                        LinearLayout g_type_linearLayout = (LinearLayout)findViewById(R.id.g_type_linearLayout0);
                        LinearLayout g_type_linearLayout_crowd = (LinearLayout)findViewById(R.id.g_type_linearLayout1);
                        LinearLayout g_type_linearLayout_team = (LinearLayout)findViewById(R.id.g_type_linearLayout2);
                        
                        g_type_linearLayout.setVisibility(View.GONE);
                        g_type_linearLayout_crowd.setVisibility(View.GONE);
                        g_type_linearLayout_team.setVisibility(View.VISIBLE);
                        Button mt_btn = (Button)findViewById(R.id.mt_btn);
                        mt_btn.setOnClickListener(
                            new View.OnClickListener()
                            {
                                public void onClick(View v) 
                                {
                                    // At 600 seconds or less the wheel offers no minutes to give.
                                    if (MinuteArray.length == 0) {
                                        return;
                                    }
                                    MissionsListDialog.show();
                                    String user_name = Declare.getUser_name();
                                    String g_id = Declare.getG_id();
                                    // d_score is the chosen label with its "m" removed, e.g. "20m"
                                    // becomes "20"; d_user_name is the name at the team wheel's
                                    // index.
                                    String url = "API.php?action=GiveScore&user_name="+user_name+"&g_id="+g_id+"&d_user_name="+userArray[mt_team.getCurrentItem()]+"&d_score="+MinuteArray[mt_minute.getCurrentItem()].replace("m", "");
                                    // Request code 7 sends the reply to case 7, which reports the
                                    // result and reloads.
                                    new ConnectApi(JsonHandler).sendGetRequest(url,7);
                                    Log.v("我點選了", "為"+userArray[mt_team.getCurrentItem()]+"賬號送上"+MinuteArray[mt_minute.getCurrentItem()]);
                                }
                            }
                        );
                    }
                    else
                    {
                        // An empty user list means no teammate to give time to.
                        Toast.makeText(MissionsList.this, getString(R.string.team_only_one), Toast.LENGTH_LONG).show();
                    }
					// Closes the spinner shown by the bonus link.
					MissionsListDialog.cancel();
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				break;
	        	// Reply to GiveScore: "flag" 1 means success, -1 means not logged in, anything
	        	// else means failure.
	        	case 7:
					try {
						JSONObject json2 = (JSONObject)msg.obj;	
						if("1".equals(json2.get("flag").toString()))
						{
							Toast.makeText(MissionsList.this,  getString(R.string.give_minute_success), Toast.LENGTH_LONG).show();
						}
						else if("-1".equals(json2.get("flag").toString()))
						{
							Toast.makeText(MissionsList.this,  getString(R.string.give_minute_nologin), Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(MissionsList.this,  getString(R.string.give_minute_fail), Toast.LENGTH_LONG).show();
						}
						// Hiding the panel before the reload lets setMissionsList rearrange the
						// header again and restart the countdown with the server's new count.
						LinearLayout g_type_linearLayout_team = (LinearLayout)findViewById(R.id.g_type_linearLayout2);
		        		g_type_linearLayout_team.setVisibility(View.GONE);
						// The reload refreshes count_score after the gift and, on success, closes
						// the spinner shown by the give button.
						JsonHandler.sendMessage(new Message());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
			}
	        
			// Runs after every case, including unknown codes.
			super.handleMessage(msg);
        }
     };

     {
         // 父類別也使用同一個handler
         super.JsonHandler = JsonHandler;
     }
     
     /**
      * Starts a reload with the player's location, sending the reply back through JsonHandler.
      */
     public void getMissionsData()
     {
    	 /*get定位*/
    	 Location newlocation = GPSUtil.getNewLocation();
    	 // Without a known fix, "0" is sent for both coordinates.
    	 String lat = "0";
    	 String lng = "0";
    	 if(newlocation != null){
    	 	lat = String.valueOf(newlocation.getLatitude());
    	 	lng = String.valueOf(newlocation.getLongitude());
    	 }
    	 /*get定位end*/
    	 
    	 String url="API.php?action=MissionsList&user_name=" + Declare.getUser_name()+ "&g_id=" + Declare.getG_id()+ "&app_lang=" + app_lang+"&lat="+lat+"&lng="+lng;
    	 // No request code is given here, unlike the calls that use 6 and 7.
    	 new ConnectApi(JsonHandler).sendGetRequest(url);
     }
     
     /**
      * Used by the unfinished tab's refresh; it sends the same request as getMissionsData because
      * one reply fills both tabs.
      */
     public void getUmMissionsData()
     {
    	 getMissionsData();
     }
}
