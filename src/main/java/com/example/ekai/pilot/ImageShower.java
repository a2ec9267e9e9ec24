/*
 * Shows one server image full-screen, named by the "bitmap_url" extra, under the game name and a
 * logo taken from Declare. onCreate fills the header and a blank placeholder. A background thread
 * then fetches the image through MD5.getImageFile, using the server URL plus the path and
 * Declare's cache, and posts each decoded Bitmap to JsonHandler. JsonHandler rotates landscape
 * images and puts them in the ZoomImageView. A path containing "_thumb_" shows a spinner and loads
 * the thumbnail first, then the full image with that marker removed, and the later delivery
 * replaces the earlier one.
 */
package com.example.ekai.pilot;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.PilotActivity;

import java.io.File;

public class ImageShower extends PilotActivity {
    /**
     * Created only for thumbnail paths and left null otherwise, which is why the handler checks it
     * before dismissing.
     */
    ProgressDialog dialog = null;
    MD5 md5 = new MD5();
    /**
     * Runs on the thread that built the Activity, so all view updates happen there; the worker
     * thread only sends Messages with what 0 and a Bitmap in obj.
     */
    public Handler JsonHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // Landscape images are shown rotated to portrait
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    // Example: an 800x600 bitmap becomes 600x800 before display.
                    bitmap = rotaingImageView(90, bitmap);
                }
                Log.v("show的时候 照片寬高", bitmap.getWidth() + " " + bitmap.getHeight());
                ((ZoomImageView) findViewById(R.id.zoom_image_view)).setImageBitmap(bitmap);
                // Dismissed on the first delivery, so the spinner closes once the thumbnail shows
                // even though the full image may still be loading.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.imageshower);
        Log.v("廠商logo載入", "判斷廠商logo是否載入");
        if (Declare.getC_logo() != null) {
            ((ImageView) findViewById(R.id.c_logo)).setImageBitmap(Declare.getC_logo());
            Log.v("廠商logo載入", "廠商logo載入完成");
        } else {
            Log.v("廠商logo載入", "logo下載尚未完成,或為空");
        }
        Log.v("自訂 game logo 載入", "判斷自訂 game logo 是否載入");
        // Set after the company logo into the same ImageView, so a game user logo wins when both
        // exist.
        if (Declare.get_g_user_logo() != null) {
            ((ImageView) findViewById(R.id.c_logo)).setImageBitmap(Declare.get_g_user_logo());
            Log.v("自訂 game logo 載入", "自訂 game logo 載入完成");
        }
        ((TextView) findViewById(R.id.gamename)).setText(Declare.getGame_name());
        findViewById(R.id.gamename).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ImageShower.this, MyGame.class);
                startActivity(intent);
            }
        });
        ZoomImageView imageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
        Drawable drawable = getResources().getDrawable(R.drawable.activity_feed);
        // Blank placeholder sized to the activity_feed drawable; ARGB_8888 keeps alpha for
        // non-opaque drawables and RGB_565 is used for opaque ones.
        imageView.setImageBitmap(Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
        // The caller must supply this extra, because indexOf below needs a non-null value.
        final String bitmap_url = getIntent().getExtras().getString("bitmap_url");
        if (bitmap_url.indexOf("_thumb_") >= 0) {
            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(getString(R.string.Please_wait));
            dialog.setMessage(getString(R.string.loding_data));
            dialog.setIndeterminate(false);
            dialog.setCancelable(true);
            dialog.show();
        }
        new Thread() {
            public void run() {
                try {
                    Bitmap myBitmap;
                    Log.v("查看小圖  url為:", bitmap_url);
                    File imgFile = md5.getImageFile(Declare.getServer_url() + bitmap_url, Declare.getCache());
                    myBitmap = md5.getBitmapNoCorner(imgFile);
                    // Falls back to the launcher icon when decoding yields null, so the handler
                    // always receives a non-null Bitmap.
                    if (myBitmap == null) {
                        myBitmap = BitmapFactory.decodeResource(Declare.getmContext().getResources(), R.drawable.ic_launcher);
                    }
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = myBitmap;
                    JsonHandler.sendMessage(msg);
                    // A fresh Message is needed because the first one was handed to the queue and
                    // may not have been handled yet.
                    msg = new Message();
                    Log.v("查看大圖  url為:", bitmap_url.replace("_thumb_", ""));
                    // Without "_thumb_" in the path, replace changes nothing and the same image is
                    // fetched a second time.
                    File fullImgFile = md5.getImageFile(Declare.getServer_url() + bitmap_url.replace("_thumb_", ""), Declare.getCache());
                    myBitmap = md5.getBitmapNoCorner(fullImgFile);
                    if (myBitmap == null) {
                        myBitmap = BitmapFactory.decodeResource(Declare.getmContext().getResources(), R.drawable.ic_launcher);
                    }
                    msg.obj = myBitmap;
                    msg.what = 0;
                    JsonHandler.sendMessage(msg);
                } catch (Exception e) {
                    // A failure only logs the stack trace, and whatever was last shown stays on
                    // screen.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Activity receives touches that no view consumed, and any such touch closes the viewer.
     */
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return true;
    }

    /**
     * Returns a new Bitmap rotated by angle degrees; createBitmap recomputes the output bounds,
     * and filter true smooths the result.
     */
    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
