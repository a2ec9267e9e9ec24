/*
 * Detail screen for one feed entry, filled entirely from the launching intent's extras. The text
 * fields are set at once, and for mission types 2 and 5 the chosen answer is looked up under the
 * extra named m_answer_ plus the d_answer value. A nonempty photo URL makes the photo view visible
 * and tappable to open ImageShower, and starts a worker thread that fetches the image and passes
 * the Bitmap to JsonHandler, which sets it on the view. A nonempty video URL shows a button that
 * opens the video in another app.
 */
package com.example.ekai.pilot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotActivity;

/**
 * One feed entry from its extras: title, reward, description, the photo (a tap shows it in
 * ImageShower), the chosen answer of a quiz and the video when there is one.
 */
public class MissionZoom extends PilotActivity {
    MD5 md5 = new MD5();

    public MissionZoom() {
        // The handler is created in the constructor so it exists before onCreate starts the
        // download; it treats every message's obj as the Bitmap, whatever its what.
        super.JsonHandler = new Handler() {
            public void handleMessage(Message msg) {
                ((ImageView) findViewById(R.id.d_photo)).setImageBitmap((Bitmap) msg.obj);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missionzoom);
        final Bundle bundle = getIntent().getExtras();
        ((TextView) findViewById(R.id.m_title)).setText(bundle.getString("m_title"));
        ((TextView) findViewById(R.id.m_reward)).setText(bundle.getString("m_reward"));
        ((TextView) findViewById(R.id.d_describe)).setText(bundle.getString("d_describe"));

        String type = bundle.getString("m_mission_type");
        if (type.equals("2") || type.equals("5")) {
            TextView answer = (TextView) findViewById(R.id.d_answer);
            // Example: d_answer "3" reads the extra m_answer_3; if that extra is missing, only the
            // label and a space show.
            answer.setText(getString(R.string.answer) + " " + bundle.getString("m_answer_" + bundle.getString("d_answer"), ""));
            answer.setVisibility(View.VISIBLE);
        }

        final String bitmap_url = bundle.getString("bitmap_url");
        if (!bitmap_url.equals("")) {
            ImageView photo = (ImageView) findViewById(R.id.d_photo);
            photo.setVisibility(View.VISIBLE);
            photo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MissionZoom.this, ImageShower.class);
                    intent.putExtra("bitmap_url", bitmap_url);
                    startActivity(intent);
                }
            });
            new Thread() {
                public void run() {
                    try {
                        // Photo paths are relative to Declare.getServer_url(); a failed download
                        // or decode only prints a trace and leaves the view unchanged.
                        Bitmap bitmap = md5.getBitmap(md5.getImageFile(Declare.getServer_url() + bitmap_url, Declare.getCache()));
                        if (bitmap != null) {
                            JsonHandler.sendMessage(JsonHandler.obtainMessage(0, bitmap));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        final String video_url = bundle.getString("video_url", "");
        if (!video_url.equals("")) {
            View video = findViewById(R.id.video_url);
            video.setVisibility(View.VISIBLE);
            video.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(Declare.getServer_url() + video_url), "video/*"));
                }
            });
        }
    }
}
