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
import android.widget.Button;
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
    private static boolean isExit = false;
    ProgressDialog LoginDialog = null;
    Declare declare = new Declare();
    String user_name = "";
    String c_logo = "";
    MD5 md5 = new MD5();
    private SharedPreferences mSettings = null;
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Login.isExit = false;
        }
    };
    public Handler JsonHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final JSONObject json = (JSONObject) msg.obj;
                    try {
                        if (json.get("flag").toString().equals("1")) {
                            if (json.has("F2PW")) {
                                if (json.get("F2PW").toString().equals("1")) {
                                    Declare.set_user_p_f2(true);
                                } else {
                                    Declare.set_user_p_f2(false);
                                }
                            }
                            Declare.setUser_name(Login.this.user_name);
                            Declare.setSession_id(json.get("session_id").toString());
                            Declare.setTeam_px(json.get("team_px").toString());
                            Declare.setCrowd(json.get("ig_name").toString());
                            Declare.setLevel(json.get("level").toString());
                            long cache_time = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).getTime().getTime();
                            SharedPreferences.Editor editor = Login.this.mSettings.edit();
                            editor.putString(Declare.USER_NAME, Login.this.user_name);
                            editor.putString(Declare.SESSION_ID, json.get("session_id").toString());
                            editor.putString(Declare.TEAM_PX, json.get("team_px").toString());
                            editor.putString(Declare.IG_NAME, json.get("ig_name").toString());
                            editor.putString(Declare.LOGO_URL, json.get("c_logo").toString());
                            editor.putLong(Declare.CACHE_TIME, cache_time);
                            editor.putBoolean(Declare.CACHE_ENABLED, true);
                            editor.putBoolean(Declare.IS_TRIAL, false);
                            editor.putString(Declare.LEVEL, json.get("level").toString());
                            editor.putBoolean(Declare.USER_P_F2, Declare.get_user_p_f2());
                            editor.commit();
                            new Thread() {
                                public void run() {
                                    try {
                                        if (json.optString("g_user_logo").equals("")) {
                                            if (!json.get("c_logo").toString().equals("")) {
                                                try {
                                                    Login.this.c_logo = json.get("c_logo").toString();
                                                    File imgFile = Login.this.md5.getImageFile(Declare.getServer_url() + Login.this.c_logo, Declare.getCache());
                                                    if (imgFile != null) {
                                                        FileInputStream fis = new FileInputStream(imgFile);
                                                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                                                        fis.close();
                                                        Log.v("公司logo地址:", Declare.getServer_url() + Login.this.c_logo);
                                                        Declare.setC_logo(bitmap);
                                                    }
                                                    Log.v("廠商logo", "廠商logo載入完成");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Declare.setC_logo(null);
                                            }
                                        } else {
                                            try {
                                                MD5 md5 = new MD5();
                                                String g_user_logo = json.get("g_user_logo").toString();
                                                if (g_user_logo.length() > 0) {
                                                    File imgFile2 = md5.getImageFile(Declare.getServer_url() + g_user_logo, Declare.getCache());
                                                    if (imgFile2 != null) {
                                                        Bitmap myBitmap = md5.getBitmap(imgFile2);
                                                        Declare.set_g_user_logo(myBitmap);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Declare.setIsTryUser(Login.this, false);
                                        Intent intent = new Intent();
                                        intent.setClass(Login.this, MyGame.class);
                                        Login.this.startActivity(intent);
                                        Login.this.LoginDialog.cancel();
                                        Login.this.finish();
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }.start();
                            break;
                        } else if (json.get("flag").toString().equals("-1")) {
                            Toast.makeText(Login.this, R.string.gamedontbegin, Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor2 = Login.this.mSettings.edit();
                            editor2.putBoolean(Declare.CACHE_ENABLED, false);
                            editor2.commit();
                            Login.this.LoginDialog.cancel();
                            break;
                        } else {
                            Toast.makeText(Login.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor3 = Login.this.mSettings.edit();
                            editor3.putBoolean(Declare.CACHE_ENABLED, false);
                            editor3.commit();
                            Login.this.LoginDialog.cancel();
                            break;
                        }
                    } catch (Resources.NotFoundException e1) {
                        e1.printStackTrace();
                        break;
                    } catch (JSONException e3) {
                        e3.printStackTrace();
                        break;
                    }
                case 2:
                    Toast.makeText(Login.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                    Login.this.LoginDialog.cancel();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        againexit();
        return false;
    }

    private void againexit() {
        if (isExit) {
            finishAll();
            exit();
            return;
        }
        isExit = true;
        Toast.makeText(getApplicationContext(), R.string.exit_back_again, Toast.LENGTH_SHORT).show();
        this.mHandler.sendEmptyMessageDelayed(0, 2000);
    }

    protected void onCreate(Bundle savedInstanceState) {
        finishAllNotThis(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        this.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        ((Button) findViewById(R.id.loginbutton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText t = (EditText) Login.this.findViewById(R.id.username1);
                ((InputMethodManager) Login.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(t.getWindowToken(), 0);
                Login.this.user_name = t.getText().toString();
                if (TextUtils.isEmpty(Login.this.user_name)) {
                    Toast.makeText(Login.this, R.string.number_format_error, Toast.LENGTH_LONG).show();
                    return;
                }
                new ConnectApi(Login.this.JsonHandler).sendGetRequest("API.php?action=Login&user_name=" + t.getText().toString());
                Login.this.LoginDialog = new ProgressDialog(Login.this);
                Login.this.LoginDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                Login.this.LoginDialog.setTitle(R.string.Please_wait);
                Login.this.LoginDialog.setIndeterminate(false);
                Login.this.LoginDialog.setCancelable(true);
                Login.this.LoginDialog.show();
            }
        });
    }
}
