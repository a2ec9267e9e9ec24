/*
 * Application subclass that holds the app's process-wide state in static fields: user, session and
 * game settings, mission and message lists, and the current feed, photo and score data that
 * screens read and write through the static getters and setters. onCreate stores the application
 * context, and getmContext returns null until it has run; the try-user preference and the trail
 * logger both depend on that context. It also adds photo watermarking on a worker thread, a stored
 * try-user flag, and a trail logger. startUserTrailLog posts a runnable that sends a message to
 * JsonHandler_UserTrailLog every five minutes, and each such message sends the user's current
 * location to the server through ConnectApi.
 */
package com.example.ekai.pilot.include;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.GPSUtil;
import com.example.ekai.pilot.bean.MessageBean;
import com.example.ekai.pilot.http.RankModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field except width and height is static, so a value set through any instance or static
 * call is seen by the whole process until it ends.
 */
public class Declare extends Application {
	public static final String CACHE_ENABLED = "cache_enabled";
	public static final String CACHE_TIME = "cache_time";
	public static final String IG_NAME = "ig_name";
	public static final String IS_TRIAL = "is_trial";
	public static final String LEVEL = "level";
	public static final String LOGO_URL = "logo_url";
	public static final String SESSION_ID = "session_id";
	public static final String TEAM_PX = "team_px";
	public static final String USER_NAME = "user_name";
	public static final String USER_P_F2 = "user_p_f2";

	private static Context mContext;
	private static int count_score;
	private static int g_finish;
	private static String level = "0";
	private static String crowd = "";
	private static String team_px="";
	private static Bundle mission;
	private static String game_name = "";
	private static int g_over=1;
	private static int timeout = 60;
	private static String session_id ="";
	public static int mission_finished_count=0;//完成的任务数
	public static int mission_unfinished_count=0;//未完成的任务数
	/**
	 * clearData replaces this array instead of emptying it, so code still holding the old
	 * reference keeps the old contents.
	 */
	public static JSONArray json_feed_current = new JSONArray();//当前所有的feed
	public static JSONArray json_photo_current = new JSONArray();//当前所有的图
	/**
	 * clearData empties this list in place, so every holder of the reference sees it become empty.
	 */
	public static List<RankModel> rankModel_Current = new ArrayList<RankModel>();//当前所有的积分
	private static JSONObject json_MissionsList = new JSONObject();//游戏任务列表.从后台返回
	private static String json_finished_list = "";//游戏任务列表-自己完成的任务.local
	private static String json_unfinished_list = "";//游戏任务列表-未完成的任务.local
	/**
	 * setMessageBeanList refills this same list instead of assigning a new one, so a reference
	 * obtained from getMessageBeanList stays current.
	 */
	public static List<MessageBean> messageBeanList = new ArrayList<MessageBean>();//消息列表
	public static int mSortingMode = 100;//默认Message排序(多组使用)

	private static String user_name="";//用户名
	private static Bitmap c_logo = null;//头像
	private static String server_url="";//服务器域名
	private static String g_id = "";//游戏ID
	private static String g_type = "";//游戏类型(竞赛/训练)

	private static File cache;

	private static String server1 = "https://server.example/";
	private static int ServerFlag = 1;

	private static String g_feed = "0";//是否feed核取(0/1)
	private static String g_crowd = "0";//是否crowd核取(0/1)
	private static String app_lang = "2";//语言

	public static int sharePhotoAllTeam = 0;//是否分享图片给全部组别(0/1)
	public static int sharePhotoOthers = 1;//分享后是否允许别人分享(0/1)

	private static Bitmap bitmapTemp = null;
	private static Bitmap g_user_logo = null;
	private static boolean user_p_f2 = false;

	public int width = 512;
	public int height = 512;

	@Override
	public void onCreate(){
		// The context is stored before super.onCreate, so the static getter already has a value
		// while the framework finishes creating the application.
		mContext = getApplicationContext();
        super.onCreate();
	}

	public static Context getmContext(){
		return mContext;
	}

	/**
	 * Asks the telephony service for the device ID and substitutes the literal "tester" when it
	 * reports null, so the method never returns null.
	 */
	public static String getDeviceID(Context context) {
		String device_id;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		device_id = tm.getDeviceId();
		if(device_id==null)
		{
			device_id = "tester";
		}
		return device_id;

	}

	public static File getCache() {
		return cache;
	}

	public static void setCache(File cache) {
		Declare.cache = cache;
	}

	public static String getServer_url() {
		return server_url;
	}

	public static void setServer_url(String server_url) {
		Declare.server_url = server_url;
	}

	public static Bitmap getC_logo() {
		return c_logo;
	}

	public static void setC_logo(Bitmap c_logo) {
		Declare.c_logo = c_logo;
	}

	public static String getUser_name() {
		return user_name;
	}

	public static void setUser_name(String user_name) {
		Declare.user_name = user_name;
	}

	public static String getG_id() {
		return g_id;
	}

	public static void setG_id(String g_id) {
		Declare.g_id = g_id;
	}

	public static String getG_type() {
		return g_type;
	}

	public static void setG_type(String g_type) {
		Declare.g_type = g_type;
	}

	public int getServerFlag() {
		return ServerFlag;
	}

	/**
	 * Although this is an instance method, it writes the static field, so the flag is shared by
	 * every instance.
	 */
	public void setServerFlag(int ServerFlag) {
		this.ServerFlag = ServerFlag;
	}

	public static String getServer1() {
		return server1;
	}

	public static void setServer1(String server1) {
		Declare.server1 = server1;
	}

	public static Bitmap get_g_user_logo() {
		return g_user_logo;
	}

	public static void set_g_user_logo(Bitmap g_user_logo) {
		Declare.g_user_logo = g_user_logo;
	}

	public static boolean get_user_p_f2() {
		return user_p_f2;
	}

	public static void set_user_p_f2(boolean user_p_f2) {
		Declare.user_p_f2 = user_p_f2;
	}

	public static String getFeedFlag() {
		return g_feed;
	}

	public static void setFeedFlag(String g_feed) {
		Declare.g_feed = g_feed;
	}

	public static String getCrowdFlag() {
		return g_crowd;
	}

	public static void setCrowdFlag(String g_crowd) {
		Declare.g_crowd = g_crowd;
	}

	public static String getApp_lang() {
		return app_lang;
	}

	public static void setApp_lang(String app_lang) {
		Declare.app_lang = app_lang;
	}

	public static String getTeam_px() {
		return team_px;
	}

	public static void setTeam_px(String team_px) {
		Declare.team_px = team_px;
	}

	public static String getCrowd() {
		return crowd;
	}

	public static void setCrowd(String crowd) {
		Declare.crowd = crowd;
	}

	public static String getLevel() {
		return level;
	}

	public static void setLevel(String level) {
		Declare.level = level;
	}

	public static int getCount_score() {
		return count_score;
	}

	public static void setCount_score(int count_score) {
		Declare.count_score = count_score;
	}

	public static int getG_finish() {
		return g_finish;
	}

	public static void setG_finish(int g_finish) {
		Declare.g_finish = g_finish;
	}

	public static String getSession_id() {
		return session_id;
	}

	public static void setSession_id(String session_id) {
		Declare.session_id = session_id;
	}

	public static int getSharePhotoAllTeam() {
		return sharePhotoAllTeam;
	}

	public static void setSharePhotoAllTeam(int sharePhotoAllTeam) {
		Declare.sharePhotoAllTeam = sharePhotoAllTeam;
	}

	public static int getSharePhotoOthers() {
		return sharePhotoOthers;
	}

	public static void setSharePhotoOthers(int sharePhotoOthers) {
		Declare.sharePhotoOthers = sharePhotoOthers;
	}

	public static int getTimeout() {
		return timeout;
	}

	public static void setTimeout(int timeout) {
		Declare.timeout = timeout;
	}

	public static int getG_over() {
		return g_over;
	}

	public static void setG_over(int g_over) {
		Declare.g_over = g_over;
	}

	public static String getGame_name(){
		return game_name;
	}
	public static void setGame_name(String game_name){
		Declare.game_name = game_name;
	}
	public static Bundle getMission() {
		return mission;
	}

	public static void setMission(Bundle mission) {
		Declare.mission = mission;
	}

	/**
	 * 储存上传的图片（加水印）
	 *
	 * @param context
	 * @param inputFilePath    需要上传的图片path
	 * @param outputFilePath   需要上传的图片path(已加工)
	 * @param onWaterMarkListener 回调
	 */
	public void createWaterMarkBitmap(final Activity context, final String inputFilePath, final String outputFilePath,
									  final OnWaterMarkListener onWaterMarkListener) {
		// An empty or null path fails at once on the caller's thread with error 1. Every other
		// result is reported from the worker thread started below, so a listener that updates
		// views must switch to the UI thread itself.
		if (TextUtils.isEmpty(inputFilePath)) {
			onWaterMarkListener.OnFail(1);
			return;
		}

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options option = new BitmapFactory.Options();
				Bitmap src = BitmapFactory.decodeFile(inputFilePath, option);
				// A file that is not a readable picture reports error 1, as an empty path does.
				if (src == null) {
					onWaterMarkListener.OnFail(1);
					return;
				}
				int w = src.getWidth();
				int h = src.getHeight();
				Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);// 创建一个新的和SRC长度宽度一样的位图
				Canvas cv = new Canvas(newb);
				cv.drawBitmap(src, 0, 0, null);// 在 0，0坐标开始画入src
				//加水印
				Bitmap farContent = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
				float farWidth = farContent.getWidth();
				float farHeight = farContent.getHeight();
				// The logo is scaled to a tenth of the photo width, keeps its aspect ratio, and is
				// drawn flush with the bottom-right corner. For example, a 1000x800 photo and a
				// 200x100 logo give x=100 and y=50, so the logo is drawn at (900, 750). w/10 is
				// integer division, so a width of 1005 also gives 100.
				float x = w/10;
				float y = farHeight*(x/farWidth);
				farContent = Bitmap.createScaledBitmap(farContent, (int) x, (int) y, true);
				if (farContent != null)
					cv.drawBitmap(farContent, w-x, h-y, null);
				else {
					onWaterMarkListener.OnFail(2);
				}
				cv.save();
				cv.restore();
				//储存新文件
				try {
					File file = new File(outputFilePath);
					FileOutputStream fos = new FileOutputStream(file);
					// The output is always written as a JPEG at quality 100, whatever the input
					// format was. An output path that cannot be opened gives error 3, and a failed
					// write gives error 4.
					newb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					onWaterMarkListener.OnFail(3);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					onWaterMarkListener.OnFail(4);
					return;
				}
				// Reached only when the output file was written.
				onWaterMarkListener.OnPass();
			}
		});
		thread.start();
	}

	/**
	 * 上传水印回调
	 *
	 */
	public interface OnWaterMarkListener {
		void OnFail(int error) ;
		void OnPass();
	}

	public static Bitmap getBitmap() {
		return bitmapTemp;
	}

	public static void setBitmap(Bitmap bitmapTemp) {
		Declare.bitmapTemp = bitmapTemp;
	}

	/**
	 * Resets only the per-game counters and the feed, photo and score data; the mission lists,
	 * user fields and message list keep their values.
	 */
	public static void clearData(){
		mission_finished_count=0;//完成的任务数
		mission_unfinished_count=0;//未完成的任务数
		json_feed_current = new JSONArray();//当前所有的feed
		json_photo_current = new JSONArray();//当前所有的图
		rankModel_Current.clear();//当前所有的积分
	}

	public static JSONObject get_MissionsList() {
		return json_MissionsList;
	}

	public static void set_MissionsList(JSONObject json_MissionsList) {
		Declare.json_MissionsList = json_MissionsList;
	}

	public static void set_json_finished_list(String json_finished_list) {
		Declare.json_finished_list = json_finished_list;
	}

	public static String get_json_finished_list() {
		return json_finished_list;
	}

	public static void set_json_unfinished_list(String json_unfinished_list) {
		Declare.json_unfinished_list = json_unfinished_list;
	}

	public static String get_json_unfinished_list() {
		return json_unfinished_list;
	}

	public static List<MessageBean> getMessageBeanList() {
		return messageBeanList;
	}

	public static void setMessageBeanList(List<MessageBean> messageBeanList) {
		Declare.messageBeanList.clear();
		Declare.messageBeanList.addAll(messageBeanList);
	}

	public static int getmSortingMode() {
		return mSortingMode;
	}

	public static void setmSortingMode(int mSortingMode) {
		Declare.mSortingMode = mSortingMode;
	}

	//===================判断是否为试用者======================
	private static final String PREFS_NAME = "Pilot_App";//SharedPreferences 文件名
	private static final String PREF_KEY_IS_TRYUSER = "isTryUser";//是否为试用者
	public static boolean isTryUser(Context context) {
		// A missing key reads as false, so a user who was never marked counts as a full user.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_KEY_IS_TRYUSER, false);
	}

	/**
	 * Update whether user is a try user
	 *
	 * @param context
	 * @param isTryUser
	 */
	public static void setIsTryUser(Context context, boolean isTryUser) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(PREF_KEY_IS_TRYUSER, isTryUser);
		// commit writes synchronously, so isTryUser sees the new value as soon as this method
		// returns.
		editor.commit();
	}

	//===================記錄使用者遊戲軌跡======================
	/**
	 * 開始記錄
	 */
	public static void startUserTrailLog() {
		// Logging starts only for user names longer than two characters that do not belong to try
		// users. The mHandler check turns repeat calls into no-ops, so only one five-minute loop
		// exists. The Handler is bound to the Looper of the calling thread.
		if(getUser_name().length() > 2&&!isTryUser(getmContext())) {
			if (mHandler != null)
				return;
			mHandler = new Handler();
			mHandler.post(runnable);
		}
	}

	/**
	 * This handler is created when the class is initialised, using the Looper of the thread that
	 * loads the class. ConnectApi is also given this handler, which is why the switch below acts
	 * only on what 0.
	 */
	public static Handler JsonHandler_UserTrailLog = new Handler(){
		public void handleMessage(Message msg){
			// Only what 0, which the runnable sends, triggers a request; a message with any other
			// what is passed to super without further action.
			switch (msg.what){
				case 0:
					// The conditions are checked again on every tick, so a user who later becomes
					// a try user stops sending positions even though the loop keeps running.
					if(getUser_name().length() > 2&&!isTryUser(getmContext())) {
					Location location = GPSUtil.getNewLocation();
					String lat = "0";
					String lng = "0";
					// When no location is available, lat and lng are sent as "0".
					if(location!=null) {
						lat = String.valueOf(location.getLatitude());
						lng = String.valueOf(location.getLongitude());
					}
					String URLstr = "API.php?action=UserTrailLog&user_name=" + getUser_name() + "&g_id=" + Declare.getG_id() + "&app_lang=" + app_lang + "&lat=" + lat + "&lng=" + lng + "&traillog=true";
					new ConnectApi(JsonHandler_UserTrailLog).sendGetRequest(URLstr);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	private static Handler mHandler;
	static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// A new Message has what 0, which is the case the handler acts on. The runnable then
			// reposts itself after 5*60*1000 = 300000 ms (five minutes), and this class never
			// removes it.
			JsonHandler_UserTrailLog.sendMessage(new Message());
			mHandler.postDelayed(this,5 * 60 *1000);
		}
	};
}
