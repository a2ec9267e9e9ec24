/*
 * Static helper for GET calls to the game server's API.php. Each public method names one action
 * and its parameters. get builds the URL from Declare.getServer1(), adds action and the name and
 * value pairs as query parameters, and enqueues the call on the shared OkHttpClient, so callers
 * never block. The Context is only stored and returned here.
 */
package com.example.ekai.pilot.http;

import android.content.Context;

import com.example.ekai.pilot.include.Declare;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The game server's OkHttp calls. Each reply reaches its Callback on an OkHttp thread.
 */
public class Api {
    private static Context context;
    /**
     * A single client serves every call, so all calls share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        Api.context = context;
    }

    /** Reply: game_message_list, each with midx, m_message, sendtime and users_not_read. */
    public static void getGameMessageList(String g_id, String user_name, Callback callback) {
        get("GameMessageList", callback, "g_id", g_id, "user_name", user_name);
    }

    public static void setGameMessageRead(String midx, String user_name, Callback callback) {
        get("GameMessageRead", callback, "midx", midx, "user_name", user_name);
    }

    /** Reply: finished_crowd_mission_list_by_team. */
    public static void getFinishedCrowdMissionsList(String user_name, String g_id, Callback callback) {
        get("FinishedCrowdMissionsList", callback, "user_name", user_name, "g_id", g_id);
    }

    /** Reply: unfinished_crowd_mission_list and finished_crowd_mission_list. */
    public static void getGameCrowdMissionsList(String user_name, String g_id, Callback callback) {
        get("GameCrowdMissionsList", callback, "user_name", user_name, "g_id", g_id);
    }

    private static void get(String action, Callback callback, String... params) {
        HttpUrl.Builder url = HttpUrl.get(Declare.getServer1() + "API.php").newBuilder()
                .addQueryParameter("action", action);
        // params alternates names and values: ("g_id", "7", "user_name", "u1") adds g_id=7 and
        // user_name=u1, and addQueryParameter percent-encodes each one.
        for (int i = 0; i < params.length; i += 2) {
            url.addQueryParameter(params[i], params[i + 1]);
        }
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }
}
