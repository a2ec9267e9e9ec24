/*
 * Preview and upload screen for a mission's proof picture. onCreate reads the extras, writes the
 * mission picture to img_path for check-in types 4 and 6, and shows the file found at img_path.
 * The upload button opens a progress dialog and calls upload, which writes a watermarked copy
 * named upload.jpg beside the picture and posts it once the watermark succeeds. The server's reply
 * or an error text returns to JsonHandler, which shows the outcome and closes the dialog. A
 * subclass changes what is sent by overriding upload.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the proof picture of a mission (extras m_id, img_path, location_lat, location_lng; for
 * check-ins, types 4 and 6, the mission's picture from Declare.getBitmap()) and uploads it with
 * the logo watermark.
 */
public class PhotoUpload extends PilotActivity {
    Declare declare = new Declare();
    ProgressDialog UploadDialog = null;
    /**
     * These extras are kept for upload and post, which run after onCreate when the button is
     * pressed.
     */
    Bundle bundle;

    public PhotoUpload() {
        super.JsonHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        try {
                            // A flag of "1" means the server accepted the file and the screen
                            // closes; any other value keeps the screen open so the user can try
                            // again.
                            if (((JSONObject) msg.obj).getString("flag").equals("1")) {
                                Toast.makeText(PhotoUpload.this, R.string.send_completed, Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                Toast.makeText(PhotoUpload.this, R.string.send_unfinished, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Every outcome closes the progress dialog that the upload button opened.
                        UploadDialog.cancel();
                        break;
                    case 2:
                        Toast.makeText(PhotoUpload.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                        UploadDialog.cancel();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        bundle = getIntent().getExtras();
        String type = bundle.getString("m_mission_type", "");
        if (type.equals("4") || type.equals("6")) {
            // For check-ins the picture is written to img_path first, so that the preview and the
            // upload below find a file there.
            savePicture(Declare.getBitmap(), bundle.getString("img_path"));
        }
        ((ImageView) findViewById(R.id.upload_photo)).setImageBitmap(new MD5().getBitmapNoCorner(new File(bundle.getString("img_path"))));
        findViewById(R.id.upload_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UploadDialog = new ProgressDialog(PhotoUpload.this);
                UploadDialog.setTitle(R.string.Please_wait);
                UploadDialog.setCancelable(true);
                UploadDialog.show();
                upload();
            }
        });
    }

    private void savePicture(Bitmap bitmap, String path) {
        // With no mission picture, the app icon is saved instead, so img_path still gets a file.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        }
        try {
            // The parent folders are created so that the stream can open a path in a folder that
            // does not exist yet.
            new File(path).getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 加水印後上傳 */
    void upload() {
        // Example: img_path a/b/p.jpg gives a/b/upload.jpg, next to the original.
        final String markedPath = new File(new File(bundle.getString("img_path")).getParent(), "upload.jpg").getPath();
        declare.createWaterMarkBitmap(this, bundle.getString("img_path"), markedPath, new Declare.OnWaterMarkListener() {
            public void OnFail(int error) {
                Log.v("水印失敗", "" + error);
                // The error text goes to the handler as what 2, which shows it in a toast and
                // closes the dialog.
                JsonHandler.obtainMessage(2, getString(R.string.not_file_die)).sendToTarget();
            }

            public void OnPass() {
                post("UploadPhoto", markedPath, "image/jpeg");
            }
        });
    }

    /** Posts the file with the mission, the position and the game's photo-sharing flags. */
    void post(String action, String path, String contentType) {
        String api = "API.php?action=" + action
                + "&m_id=" + bundle.getString("m_id")
                + "&user_name=" + Declare.getUser_name()
                + "&g_id=" + Declare.getG_id()
                + "&lat=" + bundle.getString("location_lat")
                + "&lng=" + bundle.getString("location_lng")
                + "&share_all_team=" + Declare.getSharePhotoAllTeam()
                + "&share_others=" + Declare.getSharePhotoOthers();
        // The file is sent as the raw POST body with the given content type.
        new ConnectApi(JsonHandler).sendPostRequest(api, new FileEntity(new File(path), contentType));
    }
}
