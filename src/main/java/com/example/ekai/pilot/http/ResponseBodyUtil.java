/*
 * Turns the "rank_list" array of a server reply into RankModel objects with Gson. It yields an
 * empty list when that key is missing or does not hold an array.
 */
package com.example.ekai.pilot.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseBodyUtil {
    public static List<RankModel> parseRankingList(JSONObject json) {
        List<RankModel> rankingModels = new ArrayList<>();

        try {
            JSONArray rankArray = json.getJSONArray("rank_list");
            String jsonString = rankArray.toString();
            Gson gson = new Gson();
            // The array is turned back into text so that Gson can parse it as a string; an empty
            // array gives an empty list.
            rankingModels = gson.fromJson(jsonString,
                    new TypeToken<ArrayList<RankModel>>() {}.getType());
            return rankingModels;
        } catch (JSONException e) {
            // missing "rank_list": fall through to the empty list
        }
        return rankingModels;
    }
}
