/*
 * Launcher that picks the first screen from the default shared preferences. When the cache flag is
 * set, it copies the saved login fields into Declare's static state and opens MyGame; otherwise it
 * opens Login. A saved logo path makes a worker thread fetch the image, decode it and set it as
 * Declare's company logo before MyGame starts, so MyGame finds the logo already set.
 */
package com.example.ekai.pilot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.example.ekai.pilot.http.Api;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;

import java.io.File;

/**
 * The launcher: readies Declare, then opens MyGame with the login that Login saved (its company
 * logo loaded first, off the main thread), or Login when there is none.
 */
public class Index extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set first because the logo fetch below and the later screens read them.
        Declare.setCache(getCacheDir());
        Api.setContext(getApplicationContext());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final Intent intent = new Intent();
        if (settings.getBoolean(Declare.CACHE_ENABLED, false)) {
            Declare.setUser_name(settings.getString(Declare.USER_NAME, ""));
            Declare.setSession_id(settings.getString(Declare.SESSION_ID, ""));
            Declare.setTeam_px(settings.getString(Declare.TEAM_PX, ""));
            Declare.setCrowd(settings.getString(Declare.IG_NAME, ""));
            Declare.setLevel(settings.getString(Declare.LEVEL, "0"));
            Declare.set_user_p_f2(settings.getBoolean(Declare.USER_P_F2, false));
            intent.setClass(this, MyGame.class);
            final String logo = settings.getString(Declare.LOGO_URL, "");
            // An empty logo path skips the thread and falls through to the plain start at the end.
            if (!logo.equals("")) {
                new Thread() {
                    public void run() {
                        try {
                            File imgFile = new MD5().getImageFile(Declare.getServer1() + logo, Declare.getCache());
                            if (imgFile != null) {
                                Declare.setC_logo(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // MyGame starts after the fetch attempt even when the download or decode
                        // failed.
                        startActivity(intent);
                        finish();
                    }
                }.start();
                // Returning here keeps the main thread from starting MyGame a second time.
                return;
            }
        } else {
            intent.setClass(this, Login.class);
        }
        startActivity(intent);
        finish();
    }
}
