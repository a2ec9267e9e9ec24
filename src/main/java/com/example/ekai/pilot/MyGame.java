/*
 * Lists the games a user belongs to and opens the chosen one. onCreate shows any logo held in the
 * shared Declare object, labels the group, raises a spinner and sends a GameList GET request
 * through ConnectApi, handing it JsonHandler. JsonHandler reads message what 1 as the JSONObject
 * reply. It turns each game_list entry into a map in gamelist with start and end labels, binds the
 * maps to the list view, and starts a thread that downloads thumbnails and posts what 3 to redraw.
 * Tapping a row copies that game's settings into Declare and starts MainList with its ids, while
 * the exit text clears cache flags and ends the process.
 */
package com.example.ekai.pilot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.MyAdapter;
import com.example.ekai.pilot.include.PilotActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All screen state lives in the fields below and in Declare; onCreate fills it first, and
 * JsonHandler adds to it as messages arrive.
 */
public class MyGame extends PilotActivity {
	
	/**
	 * Shared holder. This screen reads the logos, user name, team, crowd, server URL and cache
	 * from it, and on a row tap writes the game name, share flags and custom logo into it.
	 */
	Declare declare = new Declare();
	/**
	 * Spinner shown from onCreate until the first game list has been parsed and bound; onDestroy
	 * also dismisses it if it is still showing.
	 */
	ProgressDialog MyGameDialog  =null;
	/**
	 * Thumbnail paths, one per game, appended in the same loop pass as the matching gamelist map,
	 * so index i here and adapter item i refer to the same game.
	 */
	List<String> ThumbArr = new ArrayList<String>();//宣告可無限增長的Array
	/**
	 * Null until the what 1 reply is bound; what 3, which calls it, is only posted by the download
	 * thread started after this is assigned.
	 */
	SimpleAdapter myadapter = null;
	/**
	 * Row data: one map per game with the raw JSON strings, the two share flags, the photo (a
	 * placeholder drawable id, later a Bitmap) and the formatted start_date and end_date labels.
	 */
	List<HashMap<String,Object>> gamelist = new ArrayList<HashMap<String,Object>>();
	
	/**
	 * Used by the download thread to get cached image files and turn them into Bitmaps.
	 */
	MD5 md5 = new MD5();
	/**
	 * Default shared preferences, assigned in onCreate and written by the exit dialog.
	 */
	private SharedPreferences mSettings = null;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must come before setContentView, because Android rejects window feature requests once
	    // content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); //自动抹除标题列
	    setContentView(R.layout.activity_mygame);
	  
	    mSettings = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // GPS setup and trail logging start every time this activity is created.
	    GPSUtil.setGPS(declare.getmContext());
	    declare.startUserTrailLog();
	    
	    /**顯示已載入的廠商logo*/
    	Log.v("廠商logo載入","判斷廠商logo是否載入");
    	// The vendor logo is shown first; if a custom game logo is already held in Declare, the
    	// block below puts it into the same c_logo view in its place.
    	if(declare.getC_logo() != null){
	    	ImageView IvLogo = (ImageView) findViewById(R.id.c_logo);	    	
        	IvLogo.setImageBitmap(declare.getC_logo());
        	Log.v("廠商logo載入","廠商logo載入完成");
   	    }
	    else{
	    	Log.v("廠商logo載入","logo下載尚未完成,或為空");

	    }

    	Log.v("自訂 game logo 載入","判斷自訂 game logo 是否載入");
    	if(declare.get_g_user_logo() != null){
	    	ImageView IvLogo = (ImageView) findViewById(R.id.c_logo);	    	
        	IvLogo.setImageBitmap(declare.get_g_user_logo());
        	Log.v("自訂 game logo 載入","自訂 game logo 載入完成");
        }
   	    	    
    	/************************* 離開按鈕 **************************/
	    TextView tv_finish = (TextView) this.findViewById(R.id.exit_text);
	    tv_finish.setOnClickListener(new OnClickListener()
	    {
	        @Override
	        public void onClick(View v)
	        {
	            // Quitting needs a confirmation; "no" only closes the dialog, "yes" runs the
	            // shutdown below.
	            new AlertDialog.Builder(MyGame.this).setTitle(R.string.Are_you_sure_you_want_to_quit)
	                    .setNegativeButton(R.string.no, null)
	                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	                    {

	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                        		
                                    // Current time in milliseconds, stored under CACHE_TIME
                                    // alongside CACHE_ENABLED set to false.
                                    long cache_time = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"))
                                            .getTime().getTime();
                                    Declare.setIsTryUser(MyGame.this, false);
	                                // cache_time
    	                        	SharedPreferences.Editor editor = mSettings.edit();
    	                        	editor.putLong(Declare.CACHE_TIME, cache_time);
                                	// cache_enabled
                                	editor
                                	.putBoolean(Declare.CACHE_ENABLED,false);
                                	// commit writes synchronously, so the preferences reach
                                	// storage before the process is killed a few steps later.
                                	editor.commit();  
	                            // Declare data is cleared and every activity finished before the
	                            // process is ended, in that order.
	                            declare.clearData();
	                            finishAll();//關閉activity
	                            android.os.Process.killProcess(android.os.Process.myPid());
	    	                    System.exit(0);
	                        }
	                    }).show();	            
	        }
	    });

	    GroupStr Gstr = new GroupStr();
	    // With an empty crowd name only the group text derived from team_px is shown; otherwise
	    // the crowd name, a space, then that text.
	    if(declare.getCrowd().equals("")){
	    	TextView groupname = (TextView) findViewById(R.id.groupname);
	    	groupname.setText(Gstr.GroupStr(declare.getTeam_px()));
	    
	    }
	    else{
	    	TextView groupname = (TextView) findViewById(R.id.groupname);
	    	groupname.setText(declare.getCrowd()+" "+ Gstr.GroupStr(declare.getTeam_px()));
	   
	    }
    	Log.v("declare.getTeam_px()", declare.getTeam_px());
	    
	    /*---------------- 顯示讀取進度條 ---------------*/        
	    MyGameDialog = new ProgressDialog(MyGame.this);  
	    MyGameDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
	    MyGameDialog.setTitle(R.string.Please_wait);
	    MyGameDialog.setMessage(getString(R.string.loding_data));
	    MyGameDialog.setIndeterminate(false);   
	    // Cancelable, so the user can dismiss the spinner with back even if no reply ever arrives.
	    MyGameDialog.setCancelable(true);  
	    MyGameDialog.show();

	    /**************************************載入遊戲資料**************************************/
        String target="API.php?action=GameList&user_name="+declare.getUser_name();
        // The request carries only the user name from Declare; its outcome is handled by
        // JsonHandler below.
        ConnectApi api = new ConnectApi(JsonHandler);
        api.sendGetRequest(target);
	 }
		/**********移除 progress dialog*********/
		@Override
	    public void onDestroy() {
	        super.onDestroy(); // 先執行
	 
	        // A dialog still showing when its activity is destroyed leaks its window, so it is
	        // dismissed here.
	        if (MyGameDialog != null && MyGameDialog.isShowing())
	        	MyGameDialog.dismiss();
	    }
		
		/**
		 * http通訊(載入遊戲、圖片)
		 */
		public Handler JsonHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            // what 1 carries a JSONObject reply, 2 an error string to toast, and 3 is the
	            // download thread's signal that a thumbnail Bitmap is in place.
	            switch (msg.what) {
	            case 1: // 從 obj 中取出 jsonobject
	                JSONObject json = (JSONObject) msg.obj;
	                // Localised Start and End words, later put in front of each row's date labels.
	                String start = declare.getmContext().getResources().getString(
	                        R.string.Start);
	                String end = declare.getmContext().getResources()
	                        .getString(R.string.End);

	                try
	                {
	                    // A missing game_list key, or a missing required field in any entry,
	                    // throws JSONException to the catch below; the adapter is then not bound,
	                    // and the spinner stays up until the user cancels it.
	                    JSONArray jsonArray = json.getJSONArray("game_list"); 
	                    ThumbArr.clear();
	                    
	                    for (int i = 0; i < jsonArray.length(); i++)
	                    {
	                        JSONObject json_game = jsonArray.getJSONObject(i);

	                        Log.v("獲取遊戲json數據",
	                                "json_game:" + json_game.toString());

	                        HashMap<String, Object> item = new HashMap<String, Object>();
	                        item.put("g_id", json_game.getString("g_id"));
	                        item.put("g_title", json_game.getString("g_title"));
	                        item.put("g_type", json_game.getString("g_type"));
	                        // Placeholder drawable id until the download thread swaps in the
	                        // Bitmap for the same row.
	                        item.put("g_photo",R.drawable.game_pic);
	                        item.put("g_begin_date",
	                                json_game.getString("g_begin_date"));
	                        item.put("g_begin_time",
	                                json_game.getString("g_begin_time"));
	                        item.put("g_last_hour",
	                                json_game.getString("g_last_hour"));
	                        item.put("g_last_minute",
	                                json_game.getString("g_last_minute"));
	                        item.put("g_content",
	                                json_game.getString("g_content"));
	                        item.put("g_add", json_game.getString("g_add"));
	                        item.put("g_feed", json_game.getString("g_feed"));
	                        item.put("g_crowd", json_game.getString("g_crowd"));
	                        
	                        // Optional fields get defaults: no g_user_logo gives an empty string
	                        // (no logo fetch on tap), no g_app_sharephoto gives 1, and no
	                        // g_share_photo_all_team gives 0.
	                        if(json_game.has("g_user_logo")){
	                        	 item.put("g_user_logo", json_game.getString("g_user_logo"));
		                     }
		                     else{
		                     	 item.put("g_user_logo", "");
		                     }
	                        
	                        if(json_game.has("g_app_sharephoto")){
	                        	 item.put("g_app_sharephoto", json_game.getInt("g_app_sharephoto"));
		                     }
		                     else{
		                     	 item.put("g_app_sharephoto", 1);
		                     }
	                        
	                        if(json_game.has("g_share_photo_all_team")){
	                        	 item.put("g_share_photo_all_team", json_game.getInt("g_share_photo_all_team"));
		                     }
		                     else{
		                     	 item.put("g_share_photo_all_team", 0);
		                     }
	                        
	                        // Begin date and begin time are joined with a space and parsed with
	                        // this pattern, so the time must look like 14:05:00; a mismatch throws
	                        // ParseException, which ends the loop the same way a JSON error does.
	                        SimpleDateFormat dt = new SimpleDateFormat(
	                                "yyyy-MM-dd HH:mm:ss");
	                        // UI 語言 (中文/其他語言)
	                        String UI_Language = declare.getmContext()
	                                .getResources().getConfiguration().locale
	                                .getLanguage();
	                        // 格式化後的日期
	                        // 開始日期與時間
	                        Date start_date = dt.parse(json_game
	                                .getString("g_begin_date")
	                                + " "
	                                + json_game.getString("g_begin_time"));
	                        String start_str_time = "";
	                        // 12-hour label: hours under 12 keep their value after the AM text,
	                        // and later hours lose 12 after the PM text; minutes stay two digits,
	                        // so 14:05 becomes the PM text, a space, then 2:05, and 9:07 becomes
	                        // AM 9:07.
	                        if (start_date.getHours() < 12) {
	                            start_str_time = getResources().getString(
	                                    R.string.AM)
	                                    + " "
	                                    + start_date.getHours()
	                                    + ":"
	                                    + new SimpleDateFormat("mm")
	                                            .format(start_date);
	                        } else {
	                            start_str_time = getResources().getString(
	                                    R.string.PM)
	                                    + " "
	                                    + (start_date.getHours() - 12)
	                                    + ":"
	                                    + new SimpleDateFormat("mm")
	                                            .format(start_date);
	                        }

	                        // 結束日期與時間
	                        Calendar calendar = Calendar.getInstance();
	                        // The end time is the start plus g_last_hour hours and g_last_minute
	                        // minutes, rolling into the next day when needed. A 23:00 start with 2
	                        // hours and 30 minutes ends at 1:30 on the following date, labelled
	                        // AM.
	                        calendar.setTime(start_date);
	                        // 把指定時間 加上 幾小時
	                        calendar.add(Calendar.HOUR,
	                                json_game.getInt("g_last_hour"));
	                        // 把指定時間 加上 幾分鐘
	                        calendar.add(Calendar.MINUTE,
	                                json_game.getInt("g_last_minute"));

	                        // The end label is built the same way as the start label, using the
	                        // computed end time.
	                        Date End_time = calendar.getTime();
	                        String end_str_time = "";
	                        if (End_time.getHours() < 12) {
	                            end_str_time = getResources().getString(
	                                    R.string.AM)
	                                    + " "
	                                    + End_time.getHours()
	                                    + ":"
	                                    + new SimpleDateFormat("mm")
	                                            .format(End_time);
	                        } else {
	                            end_str_time = getResources().getString(
	                                    R.string.PM)
	                                    + " "
	                                    + (End_time.getHours() - 12)
	                                    + ":"
	                                    + new SimpleDateFormat("mm")
	                                            .format(End_time);
	                        }

	                        // 判斷UI 顯示語言是什麼
	                        // 決定開始日期顯示的格式
	                        String start_month = "";
	                        String end_month = "";
	                        SimpleDateFormat day;
	                        // The test runs on the language code: a Chinese UI uses the MM月dd
	                        // pattern with no month word, and every other language gets an English
	                        // month name followed by the " dd " pattern.
	                        if (UI_Language.endsWith("zh")) {
	                            start_month = "";
	                            end_month = "";
	                            day = new SimpleDateFormat("MM月dd ");
	                        } else {
	                            SimpleDateFormat month = new SimpleDateFormat(
	                                    "M");
	                            // Pattern "M" yields the month number 1 to 12, which picks the
	                            // name; 9 gives Sept, so with day 7 the date part reads "Sept 07
	                            // ".
	                            switch (Integer.parseInt(month
	                                    .format(start_date))) {
	                            case 1:
	                                start_month = "Jan";
	                                break;
	                            case 2:
	                                start_month = "Feb";
	                                break;
	                            case 3:
	                                start_month = "Mar";
	                                break;
	                            case 4:
	                                start_month = "Apr";
	                                break;
	                            case 5:
	                                start_month = "May";
	                                break;
	                            case 6:
	                                start_month = "June";
	                                break;
	                            case 7:
	                                start_month = "July";
	                                break;
	                            case 8:
	                                start_month = "Aug";
	                                break;
	                            case 9:
	                                start_month = "Sept";
	                                break;
	                            case 10:
	                                start_month = "Oct";
	                                break;
	                            case 11:
	                                start_month = "Nov";
	                                break;
	                            case 12:
	                                start_month = "Dec";
	                                break;
	                            }
	                            // Same lookup for the end date, which can fall in a later month
	                            // than the start when the duration crosses a month boundary.
	                            switch (Integer.parseInt(month
	                                    .format(End_time))) {
	                            case 1:
	                                end_month = "Jan";
	                                break;
	                            case 2:
	                                end_month = "Feb";
	                                break;
	                            case 3:
	                                end_month = "Mar";
	                                break;
	                            case 4:
	                                end_month = "Apr";
	                                break;
	                            case 5:
	                                end_month = "May";
	                                break;
	                            case 6:
	                                end_month = "June";
	                                break;
	                            case 7:
	                                end_month = "July";
	                                break;
	                            case 8:
	                                end_month = "Aug";
	                                break;
	                            case 9:
	                                end_month = "Sept";
	                                break;
	                            case 10:
	                                end_month = "Oct";
	                                break;
	                            case 11:
	                                end_month = "Nov";
	                                break;
	                            case 12:
	                                end_month = "Dec";
	                                break;
	                            }
	                            day = new SimpleDateFormat(" dd ");
	                        }
	                        // The date part is the month name (empty for Chinese) plus the day
	                        // pattern chosen above.
	                        String start_str_date = start_month
	                                + day.format(start_date);
	                        String end_str_date = end_month
	                                + day.format(End_time);

	                        // 顯示在Array中的值
	                        item.put("start_date", start + ":" + start_str_date
	                                + "," + start_str_time);
	                        // Final labels read the Start or End word, a colon, the date part, a
	                        // comma, then the time; an English start at 14:05 on day 7 of month 9
	                        // gives the Start word followed by ":Sept 07 ,PM 2:05".
	                        item.put("end_date", end + ":" + end_str_date + ","
	                                + end_str_time);
	                        gamelist.add(item);
	                        // Appended in step with gamelist so the download thread can match rows
	                        // by index; the path may be empty, and the thread skips such entries.
	                        ThumbArr.add(json_game.getString("g_photo"));
	                        Log.v("獲取遊戲Array數據", "arr_game:"
	                                + gamelist.toString());

	                    }

	                    final ListView lv = (ListView) findViewById(R.id.mygamelistview); // 抓取listview
	                    
	                  // The key and view id arrays pair up by position: g_title fills
	                  // R.id.g_title, g_photo fills R.id.g_photo, and so on through g_content.
	                  myadapter = new MyAdapter(MyGame.this, gamelist,
                        R.layout.activity_mygame_listview, 
                        new String[] { "g_title",
                          "g_photo","start_date","end_date","g_add","g_content" }, new int[] {
                          R.id.g_title,R.id.g_photo,
                          R.id.start_date,R.id.end_date,
                          R.id.g_add,R.id.g_content });
	                  lv.setAdapter(myadapter); // 呼叫MYADAPTER 並把值放入
	                    lv.setOnItemClickListener(new OnItemClickListener() {

	                        @Override
	                        public void onItemClick(AdapterView<?> parent,
	                                View view, int position, long id) {
	                        	// position indexes gamelist directly, since rows were bound in the
	                        	// same order.
	                        	declare.setGame_name(gamelist.get(position)
	                                    .get("g_title").toString());
	                        	
	                        	// The share flags were stored as Integers, either from JSON or
	                        	// from the defaults above, and are rebuilt here from their string
	                        	// form.
	                        	declare.setSharePhotoAllTeam(Integer.valueOf(gamelist.get(position)
		                                    .get("g_share_photo_all_team").toString()));
	                        	
	                        	declare.setSharePhotoOthers(Integer.valueOf(gamelist.get(position)
			                                    .get("g_app_sharephoto").toString()));
		                        
		                     try
		                      {
		                  		//開啟網路擷取圖檔，設為自訂 game logo
		                  		MD5 md5 = new MD5();
		                  		/*開啟網路圖檔*/
		                  		String new_path=gamelist.get(position).get("g_user_logo").toString();
		                      	// An empty path skips the fetch and leaves any logo already in
		                      	// Declare unchanged. Otherwise the file is asked for by server URL
		                      	// plus path against Declare's cache, and a null file also leaves
		                      	// the logo unchanged.
		                      	if(new_path.length()>0){
		                      		File img_path=md5.getImageFile(declare.getServer_url()+new_path, declare.getCache());
		                      		if(img_path!=null){
		                      			Bitmap bp =md5.getBitmap(img_path);	                          			
		                      			declare.set_g_user_logo(bp);
		                      		}
		                      	}
			                   
		                      }catch (Exception e) {
		                			 // A failure while loading the logo is only printed; the game
		                			 // still opens.
		                			 e.printStackTrace();
		                            
		                      }
	                        
	                        	// MainList receives g_id, g_feed, g_crowd and g_user_logo as
	                        	// string extras; the title and share flags reach it only through
	                        	// Declare.
	                        	Intent go = new Intent();
	                            Bundle gdata = new Bundle();
	                            // setClass 函數的第一個參數是一個 Context 對象
	                            // Context 是一個類，Activity 是 Context
	                            // 類的派生類
	                            // 因此可以將 Activity 類的引用傳遞給第一個參數
	                            // 第二個參數 Class 對象，在當前場景下，應該傳入需要被啟動的Activity
	                            // 的 class 對象
	                            go.setClass(MyGame.this, MainList.class);
	                            gdata.putString("g_id",
	                                    gamelist.get(position).get("g_id")
	                                            .toString());
	                            gdata.putString("g_feed",
	                                    gamelist.get(position).get("g_feed")
	                                            .toString());
	                            gdata.putString("g_crowd",
	                                    gamelist.get(position).get("g_crowd")
	                                            .toString());
	                            gdata.putString("g_user_logo",
	                                    gamelist.get(position).get("g_user_logo")
	                                            .toString());
	                            go.putExtras(gdata);
	                            Log.v("選擇遊戲", "遊戲的title是"
	                                    + gamelist.get(position).get("g_title")
	                                            .toString() + ",遊戲的id是:"
	                                    + gamelist.get(position).get("g_id")
	                                            .toString());
	                            startActivity(go);
	                        }
	                    });
	                    
	                    //下載圖片
    	                new Thread() {
    	            		@Override
                			public void run() {
    	            			// Walks the thumbnails by index; adapter item i is the map for
    	            			// game i because both lists were filled in the same order.
    	            			for(int i=0;i<ThumbArr.size();i++){
    	            				try{
    		            				if(!"".equals(ThumbArr.get(i))){
    		            					File game_photo = md5.getImageFile(declare.getServer_url()+ThumbArr.get(i), declare.getCache());
    	            						// Replaces the placeholder id in the row map itself,
    	            						// then posts what 3 so the UI thread redraws; each
    	            						// downloaded thumbnail sends one message.
    	            						HashMap<String, Object> game_msg = (HashMap<String, Object>) myadapter.getItem(i);	  	                              			
    		                                game_msg.put("g_photo", md5.getBitmap(game_photo));
    		                                JsonHandler.sendEmptyMessage(3);
    		            				}
    	            				}catch (Exception e) {
    	                   			 // A failed download is printed and the loop moves on to the
    	                   			 // next game, leaving that row's placeholder in place.
    	                   			 e.printStackTrace();
    	                   			  
    	                   			 }	            				
    	            			}		        
    	                   
                		}
    	            }.start();
	                    // Reached only after every entry has parsed, when the download thread is
	                    // already running.
	                    MyGameDialog.cancel();//關閉progress
	                } catch (JSONException e) {
	                    e.printStackTrace();
	                } catch (ParseException e) {
	                    e.printStackTrace();
	                }
	                break;
	            case 2:
	                String error_msg = (String) msg.obj; // 取出msg.obj
	                // Error text from the request is shown as is; the spinner is not closed here.
	                Toast.makeText(MyGame.this, error_msg, Toast.LENGTH_LONG)
	                        .show(); // 顯示錯誤訊息
	                break;
	            case 3:
	    			Log.v("圖片下載完成", "更新listview");
	    			/**
	    			 * 此時調用notifyDataSetChanged()更新listview的數據
	    			 */
	    			myadapter.notifyDataSetChanged();
	    			break;
	            default:
	                break;
	            }
	            super.handleMessage(msg);
	        }

	    };


	
}
