/*
 * Signs a user in by name and opens MyGame on success. The login button sends a GET request
 * through ConnectApi, whose reply reaches JsonHandler as what 1 with a JSONObject or what 2 with a
 * String. On flag "1", the session fields are copied into Declare and the default
 * SharedPreferences. A worker thread then loads either the company logo or the game user logo into
 * Declare, where ImageShower reads it, before starting MyGame. Other flags clear CACHE_ENABLED,
 * and pressing back twice within two seconds leaves the app.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends PilotActivity {
    /**
     * Static, so a first back press is remembered across Login instances until mHandler clears it.
     */
    private static boolean isExit = false;
    ProgressDialog LoginDialog = null;
    Declare declare = new Declare();
    String user_name = "";
    String c_logo = "";
    MD5 md5 = new MD5();
    private SharedPreferences mSettings = null;
    /**
     * Its only job is to reset isExit when the delayed message from againexit arrives, which
     * closes the two-second window.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    public Handler JsonHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every branch of case 1 ends in break, including the caught exceptions, so the case 2
            // code only runs for what 2.
            switch (msg.what) {
                case 1:
                    final JSONObject json = (JSONObject) msg.obj;
                    try {
                        // flag can be any JSON value and is compared as text: "1" is success, "-1"
                        // shows gamedontbegin, and anything else shows login_error.
                        if (json.get("flag").toString().equals("1")) {
                            // F2PW is optional; when it is absent, the earlier Declare value is
                            // kept and still saved below.
                            if (json.has("F2PW")) {
                                if (json.get("F2PW").toString().equals("1")) {
                                    Declare.set_user_p_f2(true);
                                } else {
                                    Declare.set_user_p_f2(false);
                                }
                            }
                            // user_name comes from the field captured when the button was pressed,
                            // not from the reply.
                            Declare.setUser_name(user_name);
                            Declare.setSession_id(json.get("session_id").toString());
                            Declare.setTeam_px(json.get("team_px").toString());
                            Declare.setCrowd(json.get("ig_name").toString());
                            Declare.setLevel(json.get("level").toString());
                            // Login time in epoch milliseconds, saved alongside CACHE_ENABLED
                            // true; the chosen zone does not change this value.
                            long cache_time = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).getTime().getTime();
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putString(Declare.USER_NAME, user_name);
                            editor.putString(Declare.SESSION_ID, json.get("session_id").toString());
                            editor.putString(Declare.TEAM_PX, json.get("team_px").toString());
                            editor.putString(Declare.IG_NAME, json.get("ig_name").toString());
                            editor.putString(Declare.LOGO_URL, json.get("c_logo").toString());
                            editor.putLong(Declare.CACHE_TIME, cache_time);
                            editor.putBoolean(Declare.CACHE_ENABLED, true);
                            editor.putBoolean(Declare.IS_TRIAL, false);
                            editor.putString(Declare.LEVEL, json.get("level").toString());
                            editor.putBoolean(Declare.USER_P_F2, Declare.get_user_p_f2());
                            // commit writes synchronously, so the values are stored before the
                            // worker thread below starts MyGame.
                            editor.commit();
                            // The logo fetch happens on a worker thread, and MyGame is started
                            // only after it ends, so Declare already holds the logo when the next
                            // screen reads it.
                            new Thread() {
                                public void run() {
                                    try {
                                        // optString yields an empty string when g_user_logo is
                                        // missing, so only a non-empty user logo takes the else
                                        // branch; otherwise the company logo is used.
                                        if (json.optString("g_user_logo").equals("")) {
                                            if (!json.get("c_logo").toString().equals("")) {
                                                try {
                                                    c_logo = json.get("c_logo").toString();
                                                    File imgFile = md5.getImageFile(Declare.getServer_url() + c_logo, Declare.getCache());
                                                    if (imgFile != null) {
                                                        FileInputStream fis = new FileInputStream(imgFile);
                                                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                                        fis.close();
                                                        Log.v("公司logo地址:", Declare.getServer_url() + c_logo);
                                                        Declare.setC_logo(bitmap);
                                                    }
                                                    Log.v("廠商logo", "廠商logo載入完成");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // An empty c_logo clears any company logo left in
                                                // Declare from an earlier login.
                                                Declare.setC_logo(null);
                                            }
                                        } else {
                                            try {
                                                MD5 md5 = new MD5();
                                                String g_user_logo = json.get("g_user_logo").toString();
                                                if (g_user_logo.length() > 0) {
                                                    File imgFile = md5.getImageFile(Declare.getServer_url() + g_user_logo, Declare.getCache());
                                                    if (imgFile != null) {
                                                        Bitmap myBitmap = md5.getBitmap(imgFile);
                                                        Declare.set_g_user_logo(myBitmap);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Reached even when a logo fetch failed, since those
                                        // failures are caught inside their own try blocks.
                                        Declare.setIsTryUser(Login.this, false);
                                        Intent intent = new Intent();
                                        intent.setClass(Login.this, MyGame.class);
                                        startActivity(intent);
                                        LoginDialog.cancel();
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            break;
                        } else if (json.get("flag").toString().equals("-1")) {
                            // CACHE_ENABLED is set false and the spinner is closed, leaving the
                            // user on this screen.
                            Toast.makeText(Login.this, R.string.gamedontbegin, Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putBoolean(Declare.CACHE_ENABLED, false);
                            editor.commit();
                            LoginDialog.cancel();
                            break;
                        } else {
                            Toast.makeText(Login.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor = mSettings.edit();
                            editor.putBoolean(Declare.CACHE_ENABLED, false);
                            editor.commit();
                            LoginDialog.cancel();
                            break;
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                        break;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }
                // what 2 carries a String in obj, which is shown as a long toast.
                case 2:
                    Toast.makeText(Login.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    LoginDialog.cancel();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Back skips super.onKeyDown, so the default back action does not run and againexit decides
     * instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        againexit();
        return false;
    }

    /**
     * The first press arms isExit and schedules its reset 2000 ms later; a second press inside
     * that window calls finishAll and exit. Example: presses at 0 s and 1.5 s exit, while presses
     * at 0 s and 2.5 s only re-arm the flag.
     */
    private void againexit() {
        if (isExit) {
            finishAll();
            exit();
            return;
        }
        isExit = true;
        Toast.makeText(getApplicationContext(), R.string.exit_back_again, Toast.LENGTH_SHORT).show();
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    protected void onCreate(Bundle savedInstanceState) {
        finishAllNotThis(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // The default preferences receive the session values written by JsonHandler.
        this.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.loginbutton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText t = (EditText) findViewById(R.id.username1);
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(t.getWindowToken(), 0);
                // Kept in the field so the success branch can save this same name.
                user_name = t.getText().toString();
                // Only an empty field is rejected; a name of spaces passes.
                if (TextUtils.isEmpty(user_name)) {
                    Toast.makeText(Login.this, R.string.number_format_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // The name is appended to the query string exactly as typed.
                new ConnectApi(JsonHandler).sendGetRequest("API.php?action=Login&user_name=" + t.getText().toString());
                // The dialog is created right after the request is sent, and each reply branch
                // cancels it.
                LoginDialog = new ProgressDialog(Login.this);
                LoginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                LoginDialog.setTitle(R.string.Please_wait);
                LoginDialog.setIndeterminate(false);
                LoginDialog.setCancelable(true);
                LoginDialog.show();
            }
        });
    }
}
