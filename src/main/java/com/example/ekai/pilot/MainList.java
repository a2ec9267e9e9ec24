/*
 * Hosts the game's four tabs (missions, feed, ranking, photos) as child activities, choosing one
 * of three icon sets from the device locale. While the activity is resumed for a qualifying user,
 * a runnable fires every minute and posts two messages to JsonHandler_MissionsUpdate: what 0
 * requests the mission list with the current GPS position, and what 2 fetches game messages. A
 * mission reply, handled as what 1, updates the stored counts in declare and flags tab 0 with a
 * "new" icon when the total changes. Pending game messages are queued in messageBeanList and shown
 * one at a time in non-cancelable dialogs with vibration, with messageIndex and currentDialog
 * owned by the UI thread. onPause and onDestroy stop the polling, cancel vibration and dismiss any
 * open dialog.
 */
package com.example.ekai.pilot;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.bean.MessageBean;
import com.example.ekai.pilot.http.Api;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotTabActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainList extends PilotTabActivity {
    private Context context;
    /**
     * Shared settings holder; app language is written through the static Declare.setApp_lang in
     * onCreate and read back through this instance into app_lang.
     */
    Declare declare=new Declare();
    TabHost tabHost;
    TabWidget tabWidget;
    /**
     * Empty until onCreate sets it after the tabs are added: "0" selects the simplified Chinese
     * icons, "1" the traditional ones, and any other value the default set; it is also sent in the
     * mission request.
     */
    String app_lang="";
    public boolean hasNew_Mission=false;

    public static final String EXTRA_PHOTO_UPATE  = "extra_photo_update";
    /**
     * Content intent of tab 0; getCurrentActivity() on that tab is cast to MissionsList in the
     * what 1 branch.
     */
    public Intent intent1;// MissionsList


    /**
     * One polling cycle: the worker thread only enqueues messages, so the actual work runs in
     * JsonHandler_MissionsUpdate on the thread that created it, the main thread where this
     * activity is constructed.
     */
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            //  JSON資料抓取
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A new Message has what 0, so the mission request is queued first and the
                    // message fetch (what 2) after it.
                    JsonHandler_MissionsUpdate.sendMessage(new Message());
                    //向任務清單抓新任務
                    JsonHandler_MissionsUpdate.sendEmptyMessage(2);

                }
            }).start();

            // Reschedules itself every 60,000 ms on mHandler; the loop ends only when onPause or
            // onDestroy removes this callback.
            mHandler.postDelayed(this, 1000 * 60);   //時間延遲
        }

    };

    /**
     * Created only in onResume for a qualifying user; it stays null otherwise, so the null checks
     * in onPause and onDestroy are needed.
     */
    Handler mHandler;
    public Handler JsonHandler_MissionsUpdate = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    String sLat = "0";
                    String sLng = "0";
                    // When no fix is available the request is sent with lat and lng both "0".
                    Location location =GPSUtil.getNewLocation();
                    if(location != null)
                    {
                        sLat = String.valueOf(location.getLatitude());
                        sLng = String.valueOf(location.getLongitude());
                    }

                    //取得伺服器JSON檔來源
                    String _connect_url;
                    _connect_url="API.php?action=MissionsList&user_name="+declare.getUser_name()+"&g_id="+declare.getG_id()+"&app_lang="+app_lang+"&lat="+sLat+"&lng="+sLng+"&traillog=true";
                    //取得JSON檔來源並執行
                    new ConnectApi(JsonHandler_MissionsUpdate).sendGetRequest(_connect_url);
                    break;
                case 1 :
                    //任務列表重新讀取
                    JSONObject jdata = (JSONObject) msg.obj;
                    try {
                        //設定靜態全域變數值
                        declare.set_MissionsList(jdata);
                        //設定 mission數
                        JSONArray _FinishedPlaceList = jdata.getJSONArray("finished_list");
                        JSONArray _UnfinishedPlaceList = jdata.getJSONArray("unfinished_list");

                        int now_count;
                        int old_count;

                        // Example: previously 2 finished and 3 unfinished (old 5), now 2 and 4
                        // (now 6), so the counts differ and tab 0 gets the "new" icon.
                        now_count = _FinishedPlaceList.length() + _UnfinishedPlaceList.length();
                        old_count = declare.mission_finished_count + declare.mission_unfinished_count;

                        //跟之前的任務數量不同且之前已有任務數時
                        if(now_count != old_count && old_count!=0)
                        {
                            declare.mission_finished_count = _FinishedPlaceList.length();
                            declare.mission_unfinished_count = _UnfinishedPlaceList.length();
                            //tabhost的調變更紅點圖示
                            ImageView iconView=(ImageView) tabWidget.getChildAt(0).findViewById(android.R.id.icon);

                            if(app_lang.equals("0")) { iconView.setImageResource(R.drawable.mission_new_list_cn); }
                            else if(app_lang.equals("1")) { iconView.setImageResource(R.drawable.mission_new_list_tw); }
                            else { iconView.setImageResource(R.drawable.mission_new_list); }

                            //取得分頁並顯示結果
                            int nowTabIndex = tabHost.getCurrentTab();
                            if(nowTabIndex == 0) {
                                // Valid only because tab 0's content is the MissionsList activity
                                // started from intent1; other tabs never receive the new data
                                // here.
                                MissionsList activity = (MissionsList)getCurrentActivity();
                                //資料重抓
                                activity.getNewData(jdata);
                            }
                        }
                        else {
                            // Counts are stored in both branches so each reply is compared with
                            // the one before it.
                            declare.mission_finished_count = _FinishedPlaceList.length();
                            declare.mission_unfinished_count = _UnfinishedPlaceList.length();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    getMessageData();
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Field initializers run before this body, so the parent receives the non-null handler defined
     * above and can post to it.
     */
    public MainList() {
        super.JsonHandler_MissionsUpdate = JsonHandler_MissionsUpdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 初始化WebView
        try {
            // Makes sure a WebView folder exists under the app cache directory before any page is
            // loaded.
            String cacheDir = new File(getApplicationContext().getCacheDir(), "WebView").getAbsoluteFile().toString();
            File folder = new File(cacheDir);
            if (!folder.exists()) {
                // If the folder does not exist, create it
                folder.mkdirs();
            }
            
            // In a secondary process (name differs from the package) on API 28 and above, a
            // per-process data directory suffix is set; WebView only accepts this before its first
            // use in the process, hence it runs before super.onCreate.
            String processName = getApplication().getApplicationInfo().processName;
            if (processName != null && !getPackageName().equals(processName)) {
                // 嘗試設置WebView的數據目錄後綴，避免多進程目錄衝突
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        WebView.setDataDirectorySuffix(processName);
                    }
                }
        } catch (Exception e) {
            // Any failure here is only logged and startup continues.
            Log.e("TAG_time", "WebView initialization error: " + e.getMessage());
        }
        
        super.onCreate(savedInstanceState);


        //隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must run before this call, because window features cannot be
        // requested once content is set.
        setContentView(R.layout.activity_mainlist);

        //取得變數
        final Bundle bundle = this.getIntent().getExtras();

        //設定全域變數的值
        declare.setG_id(bundle.getString("g_id"));
        declare.setFeedFlag(bundle.getString("g_feed"));
        declare.setCrowdFlag(bundle.getString("g_crowd"));

        //顯示廠商logo
        final ImageView finalClogo = findViewById(R.id.c_logo);
        Log.v("廠商logo載入","判斷廠商logo是否載入");
        // Shows the company logo only if it has already been loaded into declare; otherwise the
        // layout's own image stays.
        if(declare.getC_logo() != null) {
            finalClogo.setImageBitmap(declare.getC_logo());
            Log.v("廠商logo載入","廠商logo載入完成");
        }else Log.v("廠商logo載入","logo下載尚未完成,或為空");
        //遊戲logo載入
        Log.v("遊戲 User logo載入","判斷遊戲 User log是否載入");
        // The launch extras must carry g_user_logo; getString returns null for a missing key, and
        // length() would then throw.
        if( bundle.getString("g_user_logo").length()>0){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MD5 md5 = new MD5();
                        String file_name = bundle.getString("g_user_logo");
                        // The image address is the server URL with the extra's file name appended,
                        // fetched through the MD5 helper with declare's cache.
                        String photo_url = declare.getServer_url() + file_name;
                        final Bitmap bmp = md5.getBitmap(md5.getImageFile(photo_url, declare.getCache()));
                        if (bmp != null) {
                            // The bitmap is decoded on the worker thread, but views may only be
                            // touched on the UI thread, so it replaces the logo in c_logo from
                            // there.
                            MainList.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalClogo.setImageBitmap(bmp);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        //點擊遊戲名稱返回
        findViewById(R.id.gamename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the game name closes this screen.
                MainList.this.finish();
            }
        });


        //主程式動作
        tabHost = getTabHost();
        // Tabs are added in this order with tags "0" to "3"; the tab-change listener parses the
        // tag as the child index in tabWidget, so tags and positions must stay aligned.
        intent1 = new Intent().setClass(this, MissionsList.class);
        Intent intent2 = new Intent().setClass(this, FeedList.class);
        Intent intent3 = new Intent().setClass(this, RankingList.class);
        Intent intent4 = new Intent().setClass(this, MyPhotoList.class);

        //语言
        Resources resources = Declare.getmContext().getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();

        // Example: zh_CN gives "0", zh_TW or zh_HK gives "1", while zh_SG or any non-Chinese
        // locale falls through to "2".
        if(language.endsWith("zh") && locale.getCountry().endsWith("CN")) {
            //简体
            Declare.setApp_lang("0");

            tabHost.addTab(tabHost.newTabSpec("0").setIndicator("", getResources().getDrawable(R.drawable.mission_list_cn)).setContent(intent1));
            tabHost.addTab(tabHost.newTabSpec("1").setIndicator("", getResources().getDrawable(R.drawable.activity_feed_cn)).setContent(intent2));
            tabHost.addTab(tabHost.newTabSpec("2").setIndicator("", getResources().getDrawable(R.drawable.leaderboard_cn)).setContent(intent3));
            tabHost.addTab(tabHost.newTabSpec("3").setIndicator("", getResources().getDrawable(R.drawable.photos_cn)).setContent(intent4));
        }
        else if(language.endsWith("zh")&&(locale.getCountry().endsWith("TW") || locale.getCountry().endsWith("HK") ) ) {
            //繁体
            Declare.setApp_lang("1");
            tabHost.addTab(tabHost.newTabSpec("0").setIndicator("", getResources().getDrawable(R.drawable.mission_list_tw)).setContent(intent1));
            tabHost.addTab(tabHost.newTabSpec("1").setIndicator("", getResources().getDrawable(R.drawable.activity_feed_tw)).setContent(intent2));
            tabHost.addTab(tabHost.newTabSpec("2").setIndicator("", getResources().getDrawable(R.drawable.leaderboard_tw)).setContent(intent3));
            tabHost.addTab(tabHost.newTabSpec("3").setIndicator("", getResources().getDrawable(R.drawable.photos_tw)).setContent(intent4));

        }
        else
        {
            //英文
            Declare.setApp_lang("2");
            tabHost.addTab(tabHost.newTabSpec("0").setIndicator("", getResources().getDrawable(R.drawable.mission_list)).setContent(intent1));
            tabHost.addTab(tabHost.newTabSpec("1").setIndicator("", getResources().getDrawable(R.drawable.activity_feed)).setContent(intent2));
            tabHost.addTab(tabHost.newTabSpec("2").setIndicator("", getResources().getDrawable(R.drawable.leaderboard)).setContent(intent3));
            tabHost.addTab(tabHost.newTabSpec("3").setIndicator("", getResources().getDrawable(R.drawable.photos)).setContent(intent4));
        }

        //配置tabhost圖示
        tabWidget = tabHost.getTabWidget();
        // The indicators were built with empty labels; each title view is then given the same
        // placeholder text at size 10.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextSize(10);
            tv.setText("TEXT");
        }

        tabHost.setCurrentTab(0);   //0 AB頁， 1 Feed,  2 Ranking


        // Read after Declare.setApp_lang so the handler and listener choose the same icon set that
        // was used for the tabs.
        app_lang=declare.getApp_lang();

        //建立透過圖像移動tab方法
        tabHost.setOnTabChangedListener( new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Integer.valueOf on the tab tag requires tags to be numeric strings.
                ImageView iconView=(ImageView) tabWidget.getChildAt(Integer.valueOf(tabId)).findViewById(android.R.id.icon);

                // Resets the selected tab's icon to its plain version, which is how the red-dot
                // mission icon is cleared when tab 0 is selected.
                switch (Integer.valueOf(tabId)) {
                    case 0: //MISSION LIST
                        if(app_lang.equals("0")) { iconView.setImageResource(R.drawable.mission_list_cn);  }
                        else if(app_lang.equals("1")) { iconView.setImageResource(R.drawable.mission_list_tw); }
                        else { iconView.setImageResource(R.drawable.mission_list); }
                       break;
                    case 1: //feed
                       if(app_lang.equals("0")) { iconView.setImageResource(R.drawable.activity_feed_cn); }
                       else if(app_lang.equals("1")) { iconView.setImageResource(R.drawable.activity_feed_tw); }
                       else { iconView.setImageResource(R.drawable.activity_feed); }
                       break;
                    case 2: //ranking
                       if(app_lang.equals("0")) { iconView.setImageResource(R.drawable.leaderboard_cn); }
                       else if(app_lang.equals("1")) { iconView.setImageResource(R.drawable.leaderboard_tw); }
                       else { iconView.setImageResource(R.drawable.leaderboard); }
                       break;
                    case 3: //photos
                        if(app_lang.equals("0")) { iconView.setImageResource(R.drawable.photos_cn); }
                        else if(app_lang.equals("1")) { iconView.setImageResource(R.drawable.photos_tw); }
                        else { iconView.setImageResource(R.drawable.photos); }
                        break;
                }
            }
        });

        context = this;
         // Starts GPS here; GPSUtil.getNewLocation supplies the coordinates for each mission
         // request.
         GPSUtil.setGPS(this);


    }


    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only for user names longer than two characters and not for trial users;
        // "ab", for example, never polls.
        if(declare.getUser_name().length()>2 && !declare.isTryUser(this)){
            mHandler = new Handler();
            // post runs the first cycle right away, then it repeats every minute.
            mHandler.post(runnable);
        }


    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the callback stops the minute loop while the activity is not visible; a later
        // onResume starts a fresh one.
        if(mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
            mHandler = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        cleanupDialog();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
            mHandler = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        cleanupDialog();
        // Drops the queued messages; allMessageBeanList and messageIndex are reset only by the
        // next fetch.
        messageBeanList.clear();
    }

    /**
     * Names of three characters or fewer count as non-group; otherwise only the final character is
     * compared, e.g. "player" gives false and "team01" gives true.
     */
    private Boolean getIsGroup() {
        String userName = declare.getUser_name();
        if (userName.length() <= 3) {
            return false;
        }

        String lastTwo = userName.substring(userName.length() - 1);
        if (lastTwo.equals("r")) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Both helpers use the private "pilotApp" preferences file; commit writes synchronously and
     * its result is ignored.
     */
    public String getConfigString(Context context, String key, String defaultValue){
        SharedPreferences sp = context.getSharedPreferences("pilotApp", Context.MODE_PRIVATE);
        String getValue = sp.getString(key, defaultValue);
        return getValue;
    }

    public void setConfigString(Context context, String key, String value){
        SharedPreferences sp = context.getSharedPreferences("pilotApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The "messageData" key holds a JSON array of send times saved by the previous fetch, so a
     * message counts as read once its send time was in the last stored list. Matching is by send
     * time only, so two messages with the same time are treated alike.
     */
    private Boolean isRead(String value) {

        String getValue = getConfigString(getApplicationContext(), "messageData", "");
        if (getValue.isEmpty()) {
            return false;
        }
        Gson gson = new Gson();
        List<String> list = gson.fromJson(getValue, new TypeToken<List<String>>(){}.getType());
        if (list.size() > 0) {
            for (String str: list) {
                if (str.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * UI-thread queue of messages to show, refilled after each fetch that finds pending ones.
     */
    private List<MessageBean> messageBeanList = new ArrayList<>();
    /**
     * Every message from the latest fetch, whether queued or not; it is handed to declare after
     * parsing.
     */
    private List<MessageBean> allMessageBeanList = new ArrayList<>();
    /**
     * Position in messageBeanList of the dialog currently shown.
     */
    private  int messageIndex = 0;

    /**
     * The callbacks run on an OkHttp worker thread. The pending messages are collected there and
     * handed to the UI thread, which alone changes messageBeanList and messageIndex.
     */
    private void getMessageData() {

        // Cleared on the calling thread, then refilled inside the OkHttp callback.
        allMessageBeanList.clear();
        // Computed once per fetch from the user name and applied to every message of that fetch.
        Boolean isGroup = getIsGroup();
        String userName = declare.getUser_name();
        if (Api.getContext() == null) {
            Api.setContext(this);
        }
        Api.getGameMessageList(declare.getG_id(), declare.getUser_name(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG_time", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    // On a non-success status this throws from inside the callback, and no dialog
                    // is shown; the body is closed first.
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String jsonData = response.body().string();
                Log.e("TAG_time", "onResponse: " + jsonData);
                if (jsonData.isEmpty()) {
                    return;
                }
                Gson gson = new Gson();
                try {

                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The list is read as a string and reparsed; a missing key raises
                    // JSONException and the whole fetch is dropped.
                    JSONArray dataList = new JSONArray(jsonObject.getString("game_message_list"));
                    // An empty list returns early, leaving the stored send times and declare's
                    // list from the previous fetch.
                    if (dataList!= null && dataList.length() == 0) {
                        return;
                    }
                    List<String> allMessageDate = new ArrayList<>();
                    final List<MessageBean> pending = new ArrayList<>();
                    for (int i = 0; i < dataList.length(); i++) {

                        MessageBean messageBean = gson.fromJson(dataList.getString(i), MessageBean.class);
                        // users_not_read is reparsed to collect each entry's team_px; entries
                        // without that key are skipped.
                        JSONArray users = new JSONArray(dataList.getJSONObject(i).getString("users_not_read"));
                        List<String> userNameList = new ArrayList<>();
                        boolean isGroupUser = false;
                        for(int k = 0; k < users.length(); k++) {
                            Gson gson1 = new Gson();
                            Map jsonObject1 = gson1.fromJson(users.getString(k), Map.class);
                            if (jsonObject1.containsKey("team_px")) {
                                userNameList.add(jsonObject1.get("team_px").toString());
                                // Marks the message as addressed to this user's team when its
                                // team_px is among the unread ones.
                                if (jsonObject1.get("team_px").toString().equals(declare.getTeam_px())) {
                                    isGroupUser = true;
                                }
                            }
                        }
                        // Joins the collected values without brackets or spaces, e.g. [A1, B2]
                        // becomes "A1,B2"; spaces inside values are removed as well.
                        String users_not_read = userNameList.toString().replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(" ", "");
                        messageBean.setUsers_not_read(users_not_read);
                        // Every message gets the account-level flag from getIsGroup, not
                        // isGroupUser, so the dialog button and the read call follow the account
                        // type.
                        messageBean.setGroupUser(isGroup);
                        allMessageBeanList.add(messageBean);
                        String sendTime = messageBean.getSendtime();
                        allMessageDate.add(sendTime);
                        // Non-group accounts queue a message only while its send time is still in
                        // the future and absent from the previous fetch's list; group accounts, or
                        // messages with an empty send time, are queued only when the user's team
                        // is listed as unread.
                        if (!isGroup && !sendTime.isEmpty()) {
                            //非群组消息 && 当前时间小于发送时间则显示
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // sendtime must have the form yyyy-MM-dd HH:mm:ss. Any other form
                            // raises ParseException, which drops this fetch.
                            Date sendTimeData = formatter.parse(sendTime);
                            Date currentDate = new Date();
                            // compareTo is negative when the current time is before the send time.
                            if (currentDate.compareTo(sendTimeData) < 0) {
                                Log.e("TAG_time", "onResponse: << ");
                                // isRead checks the list stored by the earlier fetch, because the
                                // new list is saved only after this loop; a future message is
                                // therefore queued by the first fetch that sees it and skipped by
                                // the following ones.
                                if (!isRead(sendTime)) {
                                    pending.add(messageBean);
                                }
                            }
                        } else {
                            if (isGroupUser) {
                                pending.add(messageBean);
                            }
                        }

                    }
                    // Saves the send times of all fetched messages, queued or not, replacing the
                    // previous list.
                    String allDateStr = gson.toJson(allMessageDate);
                    setConfigString(getApplicationContext(), "messageData", allDateStr);
                    declare.setMessageBeanList(allMessageBeanList);
                    // With nothing pending the UI is left untouched.
                    if (pending.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The queue always restarts at the first pending message after
                                // each fetch; a fetch with none leaves an open queue as it is.
                                messageBeanList.clear();
                                messageBeanList.addAll(pending);
                                messageIndex = 0;
                                showMessageDialog(messageIndex);
                            }
                        });
                    }
                    } catch (JSONException e) {
                    e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

            }
        });
    }

    private AlertDialog currentDialog;

    private Vibrator vibrator;
    
    /**
     * Shows the message at index from messageBeanList; callers pass messageIndex and call it on
     * the UI thread only.
     */
    private void showMessageDialog (int index) {
        // 检查Activity是否正在销毁
        if (isFinishing()) {
            return;
        }
        
        try {
            // An index past the end, including an empty queue, shows nothing.
            if (index >= messageBeanList.size()) {
                return;
            }
            
            // 移除所有可能的弹窗消息
            if (currentDialog != null && currentDialog.isShowing()) {
                try {
                    // Only one message dialog is kept open; the previous one is closed before the
                    // next is built.
                    currentDialog.dismiss();
                } catch (Exception e) {
                    Log.e("TAG_time", "dismiss dialog error: " + e.getMessage());
                }
                currentDialog = null;
            }
            
            // 初始化并触发震动
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            }
            
            if (vibrator != null) {
                try {
                    // 震动3次
                    long[] pattern = {100, 400, 100, 400, 100, 400};
                    // The pattern alternates wait and vibrate times: 100 ms off, 400 ms on, three
                    // times, about 1.5 s in all; -1 plays it once without repeating.
                    vibrator.vibrate(pattern, -1);
                } catch (Exception e) {
                    Log.e("TAG_time", "vibrate error: " + e.getMessage());
                }
            }
            
            MessageBean bean = messageBeanList.get(index);
            // Group accounts get a button text formatted with their team_px, others the plain read
            // text.
            String btnStr = bean.isGroupUser() ? String.format(getString(R.string.group_read_btn), declare.getTeam_px()) : getString(R.string.read_btn);
            AlertDialog.Builder builder = new AlertDialog.Builder(MainList.this);

            builder.setTitle("")
                    .setMessage(bean.getM_message())
                    .setCancelable(false)
                    .setPositiveButton(btnStr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Group messages advance only after the server call in setMessageRead
                            // returns; others advance immediately.
                            if (bean.isGroupUser()) {
                                setMessageRead(bean);
                            } else {
                                // Example: with three queued messages, index 2 is the last, so the
                                // dialog closes and nothing follows.
                                if (messageIndex < messageBeanList.size() - 1) {
                                    messageIndex = messageIndex + 1;
                                    showMessageDialog(messageIndex);
                                }
                            }
                        }
                    })
                    .setNegativeButton("", null);
            
            // 检查Activity是否正在显示
            if (!isFinishing()) {
                // Kept in currentDialog so the next message or cleanupDialog can dismiss it.
                currentDialog = builder.create();
                currentDialog.show();
            }
        } catch (Exception e) {
            // Errors while building or showing the dialog are logged and the queue stops at this
            // index.
            Log.e("TAG_time", "showMessageDialog error: " + e.getMessage());
        }
    }
    
    /**
     * Called from onPause and onDestroy so no dialog is left attached to a window that is going
     * away.
     */
    private void cleanupDialog() {
        if (currentDialog != null) {
            try {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
            } catch (Exception e) {
                Log.e("TAG_time", "cleanup dialog error: " + e.getMessage());
            }
            currentDialog = null;
        }
    }

    /**
     * Reports the message's midx as read for this user; on failure only a log line is written and
     * the next message is not shown.
     */
    private void setMessageRead(MessageBean bean) {
        if (Api.getContext() == null) {
            Api.setContext(this);
        }
        Api.setGameMessageRead(bean.getMidx(),declare.getUser_name(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("TAG_time", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String jsonData = response.body().string();
                Log.e("TAG_time", "onResponse: " + jsonData);
                // The next message is shown once any response arrives; the response body is not
                // inspected.
                // 對話框須在主執行緒建立
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, which alone changes messageIndex and creates
                        // dialogs; the last message gives no further dialog.
                        if (messageIndex < messageBeanList.size() - 1) {
                            messageIndex = messageIndex + 1;
                            showMessageDialog(messageIndex);
                        }
                    }
                });
            }
        });

    }


}
