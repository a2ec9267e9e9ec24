/*
 * Sends HTTP requests to a server address read from Declare and reports each outcome to the
 * Handler passed to the constructor. Each request checks connectivity on the calling thread and
 * then runs on a new thread. A parsed JSONObject arrives as a Message with what set to the
 * caller's msg_what, and a failure arrives as a localized error string with what = 2. Apart from
 * the login, name-check and index actions, GET requests first confirm the session with a
 * SessionCheck call. A rejected session turns off the cache preference and opens Index. Both
 * request methods return the json field, which this code leaves at null.
 */
package com.example.ekai.pilot.include;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.Index;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectApi {
	/**
	 * Field initializers run in textual order, so declare must come first: timeoutSocket and
	 * context below read from it.
	 */
	Declare declare =new Declare();
	private int f=0;
    /**
     * Static, so the value the constructor writes here is shared by every instance.
     */
    static String server1="";
    /**
     * Connection timeout in milliseconds.
     */
    int timeoutConnection = 5000;
	/**
	 * Declare's timeout is treated as seconds: a value of 10 gives a 10000 ms socket timeout.
	 */
	int timeoutSocket = declare.getTimeout() * 1000;
	JSONObject json = null;

	/**
	 * Captured once, at construction; OnlineMsg and the session-failure redirect both use it.
	 */
	Context context = declare.getmContext();
	Handler JsonHandler = null;


	public ConnectApi(Handler j) {
		server1 = declare.getServer1();
		JsonHandler = j;
	}
	
	/** POST範例*/
	
	public JSONObject sendPostRequest(final String API,final HttpEntity param){
		// Uses msg_what 1 for a successful reply.
		return sendPostRequest(API, param, 1);

	}

    public JSONObject sendPostRequest(final String API,final HttpEntity param ,final int msg_what){
		Log.v("連接服務器_post", "連接服務" + declare.getServerFlag());
		// This local copy shadows the static field, so each call reads the current server address
		// from Declare.
		final String server1 = declare.getServer1();
		declare.setServer_url(server1);
		// When offline, the error is sent at once and no thread starts; the caller still gets the
		// json field back.
		if (this.OnlineMsg(context) == false) {
			Log.v("提示網絡連接無法找到", "沒有打開wifi或移動數");
			Message m = new Message();
			m.obj = declare.getmContext().getResources().getString(R.string.not_mobile_data);
			m.what = 2;
			JsonHandler.sendMessage(m);
		} else {
			final HttpPost httppost = new HttpPost(server1 + API);
			Log.v("POST請求", "url="+ server1 + API);
			Log.v("msg.what=", msg_what + "");
			httppost.setEntity(param);
			Thread forsevice = new Thread(new Runnable() {
				public void run() {
									
					// A new client for each request; the finally block shuts it down whatever the
					// outcome.
					HttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setIntParameter(
							HttpConnectionParams.CONNECTION_TIMEOUT,
							timeoutConnection);
					httpClient.getParams().setIntParameter(
							HttpConnectionParams.SO_TIMEOUT, timeoutSocket);
					HttpContext httpContext = new BasicHttpContext();
					try {
						
						HttpResponse httpresponse = httpClient.execute(
								httppost, httpContext);					
						String str="";
						// A non-200 status leaves str empty. new JSONObject("") then throws
						// JSONException, which reaches the handler as the what = 2 message.
						if (httpresponse.getStatusLine().getStatusCode() == 200) {
							str = EntityUtils.toString((httpresponse.getEntity()));
						} 
						
						// This local json shadows the field, so the parsed reply reaches callers
						// only through the handler.
						JSONObject json = new JSONObject(str);
						Message m = new Message();
						m.obj = json;
					    m.what=msg_what;
					    JsonHandler.sendMessage(m);	
					    Log.v("獲取到json","JsonCode:"+json.toString());
					} catch (ConnectTimeoutException e) {
						Message m = new Message();
						m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
						m.what = 2;
						JsonHandler.sendMessage(m);
					} catch (ClientProtocolException e) {
						Log.v("網絡錯誤", "不符合HTTP協議");
						Message m = new Message();
						m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
						m.what = 2;
						JsonHandler.sendMessage(m);
					} catch (IOException e) {
						
						Log.v("網絡錯誤", "服務器響應超");
						Message m = new Message();
						m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
						m.what = 2;
						JsonHandler.sendMessage(m);
					} catch (JSONException e) {
						e.printStackTrace();
						Message m = new Message();
						m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
						m.what = 2;
						JsonHandler.sendMessage(m);
					} finally {
						httpClient.getConnectionManager().shutdown();
					}
				}
			
			});
			forsevice.start();
		}
		return json;
	}
	
	
	public JSONObject sendGetRequest(final String API){
		// Uses msg_what 1 for a successful reply.
		return sendGetRequest(API,1);

	}

	/** Get範例   (單一服務器) */
	public JSONObject sendGetRequest(final String API, final int msg_what) {
			Log.v("連接服務", "連接服務" + declare.getServerFlag());
			String ServerStr = declare.getServer1();
			declare.setServer_url(ServerStr);
			// The device marker is appended with "&", which assumes API already contains a query
			// string.
			// A local copy, so a second call on this instance cannot change what this worker reads.
			final String url = API + "&devicesystem=android";
			// When offline, the error is sent at once and no thread starts.
			if (!this.OnlineMsg(context)) {// 判斷網絡是否連接

				Log.v("提示網絡連接無法找到", "沒有打開wifi或移動數");
				Message m = new Message();
				m.obj = declare.getmContext().getResources().getString(R.string.not_mobile_data);
				m.what = 2;
				JsonHandler.sendMessage(m);
			} else {

				// Example: API "API.php?action=GetIndexInfo" requests server +
				// "API.php?action=GetIndexInfo&devicesystem=android".
				final HttpGet httpGet = new HttpGet(ServerStr + url);
				Log.v("get請求", "url=" + ServerStr + url);
				Log.v("msg.what=", msg_what + "");
				// Created on the calling thread but used, and shut down, only inside the worker.
				HttpClient httpClient = new DefaultHttpClient();

				httpClient.getParams().setIntParameter(
						HttpConnectionParams.CONNECTION_TIMEOUT,
						timeoutConnection);
				httpClient.getParams().setIntParameter(
						HttpConnectionParams.SO_TIMEOUT, timeoutSocket);
				Thread forsevice = new Thread(new Runnable() {
					public void run() {
						try {

							/**
							 * 除了登入 檢查是否註冊 不驗證 其他要g驗證sessionid
							 * **/
						
							if ((url.indexOf("action=Login") == -1)
									&& (url.indexOf("action=GetTryUserName") == -1)&&(url.indexOf("action=GetIndexInfo")==-1)) {
								// The session check goes to the same server, using the user name
								// and session id held by Declare.
								String URLCEHCK= ServerStr
										+ "API.php?action=SessionCheck&user_name="
										+declare.getUser_name()
										+ "&session_id="
										+ declare.getSession_id();
								final HttpGet httpGet_ck = new HttpGet(
										URLCEHCK);
								// The logged URL masks the session id.
								Log.v("get驗證",
										"url="
												+ ServerStr
												+ "API.php?action=SessionCheck&user_name="
												+ declare.getUser_name()
												+ "&session_id=***");

								// A separate client for the check, so the main request's client is
								// untouched until the session is confirmed.
								HttpClient httpClient_ck = new DefaultHttpClient();
								httpClient_ck.getParams()
										.setIntParameter(
												HttpConnectionParams.CONNECTION_TIMEOUT,
												timeoutConnection);
								httpClient_ck.getParams().setIntParameter(
										HttpConnectionParams.SO_TIMEOUT,
										timeoutSocket);
								HttpResponse httpresponse_ck = httpClient_ck
										.execute(httpGet_ck);
								Log.v("11", httpresponse_ck.getStatusLine().getStatusCode() + "");
								// A non-200 answer from SessionCheck, like one to the request
								// itself, reaches the handler as the what = 2 message.
								if (httpresponse_ck.getStatusLine()
										.getStatusCode() == 200) {
									Log.v("通訊正常", "獲得服務器器");

									String str_ck = EntityUtils
											.toString((httpresponse_ck
													.getEntity()));
									httpClient_ck.getConnectionManager().shutdown();
									JSONObject json_ck = new JSONObject(str_ck);
									// get("flag") throws JSONException if the key is absent, which
									// reaches the handler as the what = 2 message.
									if (json_ck.get("flag").toString().equals("1")) {
										// The real request runs only after the session check
										// passes.
										HttpResponse httpresponse = httpClient.execute(httpGet);
										Log.v("通訊正常", "獲得服務器響");
										if (httpresponse.getStatusLine().getStatusCode() == 200) {
											String str = EntityUtils.toString((httpresponse.getEntity()));
											Log.v("通訊正常", str);

											JSONObject json = new JSONObject(str);
											Message m = new Message();
											m.obj = json;
											m.what = msg_what;
											JsonHandler.sendMessage(m);
											Log.v("獲取到json", "JsonCode:" + json.toString());
										} else {
											// Turning a non-200 status into IOException sends it
											// through the IOException catch, which reports
											// no_response_server with what = 2.
											throw new IOException(httpresponse.getStatusLine().toString());
										}

									} else {
										//失效,設定離線
										SharedPreferences.Editor sharedPreferencesEditor =
												PreferenceManager.getDefaultSharedPreferences(declare.getmContext()).edit();
										sharedPreferencesEditor.putBoolean(Declare.CACHE_ENABLED, false);
										sharedPreferencesEditor.commit();
										Message m = new Message();
										m.obj = declare.getmContext().getResources().getString(R.string.offonline);
										m.what = 2;
										JsonHandler.sendMessage(m);
										//提示
										Intent intent = new Intent();
										intent.setClass(context, Index.class);
										// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when
										// this context is not an Activity.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									}
								} else {
									throw new IOException(httpresponse_ck.getStatusLine().toString());
								}

							}else {
								// The exempt actions go straight to the main request, without a
								// session check.
								HttpResponse httpresponse = httpClient
										.execute(httpGet);
								Log.v("通訊正常", "獲得服務器響");
								if (httpresponse.getStatusLine().getStatusCode() == 200) {
									String str = EntityUtils.toString((httpresponse
											.getEntity()));
									Log.v("通訊str正常", str);
									JSONObject json = new JSONObject(
											str);
									Message m = new Message();
									m.obj = json;
									m.what = msg_what;
									JsonHandler.sendMessage(m);
									Log.v("獲取到json", "JsonCode:" + json.toString());
								} else {
									throw new IOException(httpresponse.getStatusLine().toString());
								}
							}
						} catch (ConnectTimeoutException e) {
							Message m = new Message();
							m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
							m.what = 2;
							JsonHandler.sendMessage(m);

						} catch (ClientProtocolException e) {
							Log.v("網絡錯誤", "不符合HTTP協議");
							Message m = new Message();
							m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
							m.what = 2;
							JsonHandler.sendMessage(m);
						} catch (IOException e) {

							Log.v("網絡錯誤", "服務器響應超");
							Message m = new Message();
							m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
							m.what = 2;
							JsonHandler.sendMessage(m);
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
							Message m = new Message();
							m.obj = declare.getmContext().getResources().getString(R.string.no_response_server);
							m.what = 2;
							JsonHandler.sendMessage(m);
						} finally {
							httpClient.getConnectionManager().shutdown();
						}
					}

				});
				forsevice.start();
			}
		return json;
	}


	
	/** 網絡是否連接 */
	public boolean OnlineMsg(Context k) {
			// Returns true only when a default network exists and reports itself available;
			// getActiveNetworkInfo gives null when there is no active network, and that path
			// returns false.
			ConnectivityManager cm = (ConnectivityManager) k.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	        if(networkInfo != null && networkInfo.isAvailable()) {

	            Log.v("是否有移動數", "網絡ok");
	            return true;
	        }
	        Log.v("是否有移動數", "沒有打開wifi或器移動網絡");
	        return false;

	}



}
