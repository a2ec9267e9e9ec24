/*
 * Lists the current game's photos. Each onResume asks the server for PhotoList through ConnectApi,
 * and the reply comes back to JsonHandler, which treats what 1 as the JSON reply and what 2 as an
 * error text, and receives what 3 from this class when a thumbnail arrives. setPhotoList rebuilds
 * the rows with a placeholder image, then a worker thread downloads each photo and puts the Bitmap
 * into its row for MyAdapter to draw.
 */
package com.example.ekai.pilot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.GroupStr;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.MyAdapter;
import com.example.ekai.pilot.include.PilotActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's photos, newest first as the PhotoList reply gives them; a tap shows one in
 * ImageShower.
 */
public class MyPhotoList extends PilotActivity {
    MD5 md5 = new MD5();
    /**
     * The adapter's backing list is cleared and refilled in place and never replaced, so the
     * adapter keeps seeing the same list.
     */
    List<HashMap<String, Object>> photo_list = new ArrayList<HashMap<String, Object>>();
    MyAdapter myadapter = null;

    public MyPhotoList() {
        super.JsonHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        try {
                            setPhotoList(((JSONObject) msg.obj).getJSONArray("photo_list"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        Toast.makeText(MyPhotoList.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        myadapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myphotolist);
        ListView lv = (ListView) findViewById(R.id.photolistview);
        myadapter = new MyAdapter(this, photo_list, R.layout.activity_myphotolist_listview,
                new String[]{"d_photo", "team_name", "m_title"}, new int[]{R.id.d_photo, R.id.team_name, R.id.m_title});
        lv.setAdapter(myadapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyPhotoList.this, ImageShower.class);
                // The server path is read from photo_url, not d_photo, because d_photo holds first
                // a drawable id and later a Bitmap.
                intent.putExtra("bitmap_url", photo_list.get(position).get("photo_url").toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume reloads the list each time the screen comes back to the front, for
        // example after viewing a photo.
        new ConnectApi(JsonHandler).sendGetRequest("API.php?action=PhotoList&user_name=" + Declare.getUser_name() + "&g_id=" + Declare.getG_id());
    }

    private void setPhotoList(JSONArray jsonArr) throws JSONException {
        Declare.json_photo_current = jsonArr;
        photo_list.clear();
        GroupStr gs = new GroupStr();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject photo = jsonArr.getJSONObject(i);
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("d_photo", R.drawable.photo_img);
            item.put("photo_url", photo.getString("d_photo"));
            item.put("team_name", gs.GroupStr(photo.getString("team_px")));
            item.put("m_title", photo.getString("m_title"));
            photo_list.add(item);
        }
        // Notifying before the downloads lets the rows show at once with their placeholders.
        myadapter.notifyDataSetChanged();
        // 下載縮圖
        final List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(photo_list);
        new Thread() {
            public void run() {
                for (HashMap<String, Object> row : rows) {
                    try {
                        Bitmap bitmap = md5.getBitmap(md5.getImageFile(Declare.getServer_url() + row.get("photo_url"), Declare.getCache()));
                        if (bitmap != null) {
                            row.put("d_photo", bitmap);
                            // Each thumbnail that arrives triggers a refresh on the handler's
                            // thread through what 3, instead of notifying the adapter from this
                            // worker thread.
                            JsonHandler.sendEmptyMessage(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
