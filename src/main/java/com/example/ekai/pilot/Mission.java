/*
 * Shows one mission passed in through the launching Intent's extras and, from the mission type and
 * the game state held by Declare, sets up a photo capture, a four- or five-choice answer form, a
 * video recording, or a direct hand-off to PhotoUpload. Camera and recorder results come back
 * through onActivityResult, which forwards the file paths with the current m_lat/m_lon to
 * PhotoUpload or VideoUpload and finishes this screen. Answers go out through ConnectApi, and the
 * reply is handled in AnswerJsonHandler. Position mainly comes from two writers of the same
 * m_lat/m_lon fields: the GPS_thread poller over LocationManager's last known fixes, and the
 * Google Play services fused provider, which connects in onStart/onResume and disconnects in
 * onPause. JsonHandler, on the main thread, receives the mission bitmap from a download thread,
 * the recording time limit fetched in onStart, and the request to show the no-GPS dialog.
 */
package com.example.ekai.pilot;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarovo.pilot.R;
import com.example.ekai.pilot.include.ConnectApi;
import com.example.ekai.pilot.include.Declare;
import com.example.ekai.pilot.include.MD5;
import com.example.ekai.pilot.include.MediaHelper;
import com.example.ekai.pilot.include.PilotActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own GoogleApiClient connection and failure callback, registered by the builder at
 * the end of onCreate. It is also the fused LocationListener that startLocationUpdates registers,
 * so fused fixes arrive in onLocationChanged below.
 */
public class Mission extends PilotActivity implements
        RadioGroup.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Button btnVideo;
    private Uri videoPath;

    /**
     * Holds five answer slots: type 2 missions use the first four and type 5 uses all five. The
     * 1-based index of the checked slot is the answer number sent to the server.
     */
    RadioGroup mAnswerGroup = null;
    RadioButton[] mAnswerRadios = new RadioButton[5];

    /**
     * Spinner for a pending answer upload. A new one is created on each answer click,
     * AnswerJsonHandler cancels it when a 0x01 reply arrives, and onPause dismisses it.
     */
    ProgressDialog AnswerDialog = null;

    // 地圖載入Dialog
    ProgressDialog progressDialog = null;

    /**
     * Not assigned anywhere in this class, so it keeps Java's default of 0. The photo click uses
     * it as its request code, and onActivityResult matches camera results against it.
     */
    public static int REQUEST_CODE_IMAGE;
    /**
     * Request code for VideoRecorderActivity. onActivityResult tests it only after the image code,
     * so the two values must differ.
     */
    private static int REQUEST_CODE_VIDEO = 1000;
    public String imgFilePath;
    /**
     * Set to the cache.mp4 path when the recorder is launched. onActivityResult reads it back to
     * build the thumbnail and the VideoUpload extras.
     */
    public String videoFilePath;
    public String videoOlderFilePath;
    public String thumbFilePath;

    // 任務照片
    Bitmap bmpMain;

    /**
     * Refer to the same views as txtCorrectAnswer and txtFailCount further down, since onCreate
     * looks both pairs up by the same ids.
     */
    TextView mCorrectAnswer = null;
    TextView mFailCount = null;

    /**
     * Appended to getExternalFilesDir(null) by plain string concatenation, so the leading slashes
     * in these names supply the separators. Example: files dir + "/cache/PilotRun" + "/cache.mp4".
     */
    String localTempImgDir = "/cache/PilotRun";
    String localTempImgFileName = "/cache.jpg";
    String localTempVideoFileName = "/cache.mp4";
    String localTempOlderVideoFileName = "/cache_older.mp4";
    /**
     * Mission id taken from the extras. It is sent with every answer and forwarded to both upload
     * screens.
     */
    String m_id = "";
    /**
     * Source of server URLs, user and game ids, game state flags, logos and the bitmap hand-off
     * used throughout onCreate.
     */
    Declare declare = new Declare();
    /**
     * Used here for three jobs: fetching an image into the cache, decoding a bitmap, and
     * shortening the link text.
     */
    MD5 md5 = new MD5();
    /**
     * Relative photo path that is appended to the server URL. The tap handlers strip "_thumb_"
     * from it and write the result back, so after the first tap the field names the full-size
     * image.
     */
    String m_photo_url = "";
    /**
     * Map page path appended to getServer1(). Both the in-app map dialog and the external map
     * viewer use it.
     */
    String m_geodetic_url = "";
    String m_url = "";
    /**
     * Fix cached for GPS_thread. It is filled from LocationManager's last known fixes and replaced
     * by each fused update in onLocationChanged. It stays null until one of them succeeds, and the
     * poller repeats every 1000 ms until then.
     */
    Location location = null;

    // 座標
    private String m_geodetic_l = "";
    /**
     * Target coordinates from the extras, cut at the first ';' in onCreate. Only the first listed
     * value of each is shown and sent to the map.
     */
    private String m_geodetic_b = "";
    private double geodetic_lat = 0.0;
    private double geodetic_lng = 0.0;
    /**
     * The no-GPS dialog built by JsonHandler case 0x04. It is kept in a field so onPause can
     * dismiss it.
     */
    AlertDialog alertDialog = null;

    //GPS
    LocationManager locationManager;
    /**
     * Never assigned in this class, so it stays null and updateWithNewLocation takes its
     * cell-tower branch.
     */
    String provider = null;
    int gpsflag = 0;
    /**
     * Current position written by GPS_thread, by onConnected and onLocationChanged from the fused
     * provider, and by the cell-tower lookup thread. Answers and uploads read these values as they
     * stand at click time, which is 0.0 if nothing has been written yet.
     */
    private double m_lat = 0.0;
    private double m_lon = 0.0;
    /**
     * Endpoint that getCurrentLocation_google_map_api posts the binary request from WriteData to.
     */
    public static final String g_GoogleCellID_URL ="http://www.google.com/glm/mmap";
    private int m_lac = 0;
    /**
     * updateWithNewLocation starts the cell-tower lookup only when getPhoneInfo has replaced this
     * -1.
     */
    private int m_cellID = -1; //-1代表尚未取得基地台資訊。
    /**
     * Kept as strings. updateWithNewLocation parses m_mcc with Integer.valueOf, and the GSM branch
     * of getPhoneInfo stores "0" in both codes.
     */
    private String m_mcc = "";
    private String m_mnc = "";
    /**
     * Requested together for photo missions. checkPicturePermissions collects the ones not yet
     * granted.
     */
    String[] permissionsPicture = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The video set adds RECORD_AUDIO to the photo permissions and is checked by
     * checkVideoPermissions.
     */
    String[] permissionsVideo = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Single request code shared by both the picture and the video permission requests.
     */
    private final int PERMISSIONS_CODE = 123;
    /**
     * Scratch list shared by both check methods. Each check clears it first, so it only reflects
     * the latest check.
     */
    ArrayList<String> permissionsToRequest = new ArrayList<>();

    //Google Location Service
    private GoogleApiClient googleApiClient;
    /**
     * Built fresh in startLocationUpdates on every fused connection.
     */
    private LocationRequest locationRequest;
    /**
     * Both values are in milliseconds. The fused provider is asked for a fix about every 5 s, and
     * delivery is capped at the same rate.
     */
    private static final long UPDATE_INTERVAL = 5000;  /* 5 secs */
    private static final long FASTEST_INTERVAL = 5000; /* 5 secs */

    //字體大小
    TextView m_title = null;
    /**
     * These views are rescaled together by changeFontSize, which works from base sizes of 20 sp
     * for the title and 14 sp for the rest. They must be looked up in onCreate before any font
     * button press.
     */
    TextView m_reward = null;
    TextView m_content = null;
    TextView _m_photo_url = null;
    TextView extra_information = null;
    TextView _m_url = null;
    TextView Best_Route = null;
    TextView m_geodetic = null;
    TextView txtQuestion = null;
    TextView txtCorrectAnswer = null;
    TextView txtFailCount = null;
    ImageButton btnFont1 = null;

    /**
     * Mission type code from the extras. In the upload branch of onCreate, "1" sets up the photo
     * button, "2" four choices, "3" video, "5" five choices, and "4" or "6" a direct PhotoUpload
     * hand-off. onCreate reads it with a default of "", and the types 4, 5 and 6 tests compare
     * against this field.
     */
    private String m_mission_type = "";

    // 取得最精準的定位程式
    private String bestProvider = "gps";   // 設定定位的提供者為 GPS

    //獲取位置
    private Location new_location = null;

    /**
     * Platform LocationManager listener. Of its callbacks, only onProviderDisabled does anything,
     * and it resets gpsflag to 0.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onProviderDisabled(String provider) {
            gpsflag = 0;
        }

        @Override
        public void onLocationChanged(Location location) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Reads the serving cell into m_cellID, m_lac, m_mnc and m_mcc and returns true. For CDMA, the
     * base station id, network id and system id fill the cell, lac and mnc fields, and mcc is the
     * first three characters of the network operator string. For GSM, cid and lac are read and
     * both codes become "0". Other phone types return true with no field changed. Any exception,
     * such as a null cell location, returns false, and fields set before the failure keep their
     * new values.
     */
    private boolean getPhoneInfo() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.getNetworkType();
            telephonyManager.getAllCellInfo();
            /* Check the phone type based on the phone information */
            int phone_Type = telephonyManager.getPhoneType();

            // Only asks for a cell location refresh and does not wait for one, so the
            // getCellLocation calls below read whatever is current.
            CellLocation.requestLocationUpdate();
            if (phone_Type == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager.getCellLocation();
                int cid = location.getBaseStationId();
                int lac = location.getNetworkId();
                int mnc = location.getSystemId();
                m_cellID = cid;
                m_lac = lac;
                m_mnc = "" + mnc;
                // An operator string shorter than three characters, an empty one included, throws
                // here. The catch below turns that into a false result.
                m_mcc = telephonyManager.getNetworkOperator().substring(0,3);
            } else if (phone_Type == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                m_cellID = location.getCid();
                m_lac = location.getLac();
                m_mnc = "" + 0;
                m_mcc = "" + 0;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Posts the cell to g_GoogleCellID_URL and, on a status code of 0, stores the returned
     * position in m_lat/m_lon and returns true. The reply is read strictly in order: a short and a
     * byte that are only logged, the int status, then latitude and longitude as ints scaled by one
     * million, and then fields that are read and dropped. Example: a raw latitude int of 25033964
     * becomes 25.033964. Any other status, a 3000 ms connect or read timeout, or any exception
     * returns false. The call blocks on the network, and updateWithNewLocation runs it on a worker
     * thread.
     */
    private boolean getCurrentLocation_google_map_api(int cellID, int lac, int mcc) {
        boolean located = true;
        try {
            URL url = new URL(g_GoogleCellID_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.connect();
            // The request body has to be written after connect() and before getInputStream().
            // Reading the reply first would send the request without its body.
            OutputStream outputStream = connection.getOutputStream();
            WriteData(outputStream, cellID, lac, mcc);
            InputStream inputStream = connection.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            Log.e("LocationUpdateService", "short=" + dataInputStream.readShort());
            Log.e("LocationUpdateService", "byte=" + dataInputStream.readByte());
            final int code = dataInputStream.readInt();
            Log.e("LocationUpdateService", "code=" + code);
            // Only status 0 carries a position. The four reads after latitude and longitude
            // consume the rest of that record before the stream is closed.
            if (code == 0) {
                double lat = ((double) dataInputStream.readInt()) / 1000000D;
                double lng = ((double) dataInputStream.readInt()) / 1000000D;
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readUTF();
                dataInputStream.close();
                m_lat = lat;
                m_lon = lng;
            } else {
                located = false;
            }
            connection.disconnect();
        } catch (Exception ex) {
            located = false;
        }
        return located;
    }

    /**
     * Writes a fixed-layout binary request with DataOutputStream in big-endian order. Only cellID
     * and lac vary from call to call. The body has no field names, so its meaning rests entirely
     * on this order and on each field's width: writeShort takes 2 bytes, writeInt 4, writeLong 8,
     * writeByte 1, and writeUTF a 2-byte length followed by modified UTF-8.
     */
    private void WriteData(OutputStream out, int cellID, int lac, int MCC) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        dataOutputStream.writeShort(21);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeUTF("en");
        dataOutputStream.writeUTF("Android");
        dataOutputStream.writeUTF("1.0");
        dataOutputStream.writeUTF("Web");
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeUTF("");
        dataOutputStream.writeInt(cellID);
        dataOutputStream.writeInt(lac);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    /**
     * Builds the whole screen from the extras in one pass. It binds views, shows logos, fills the
     * texts, optionally starts the photo download, picks the controls for the mission type, and
     * then creates the fused client and starts the poller. The extras m_photo_url, m_geodetic_l,
     * m_geodetic_b, upload_button and m_url are dereferenced directly, so they must be present.
     * The type branches parse d_fail_count, delay, d_answer and m_answer with Integer.parseInt, so
     * those must be numeric strings wherever they are read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_mission);

        // permitAll lifts StrictMode's network-on-main-thread check for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        btnVideo = (Button) findViewById(R.id.video_button);

        m_title = (TextView) findViewById(R.id.m_title);
        m_reward = (TextView) findViewById(R.id.m_reward);
        m_content = (TextView) findViewById(R.id.m_content);
        _m_photo_url = (TextView) findViewById(R.id.m_photo_url);
        extra_information = (TextView) findViewById(R.id.extra_information);
        _m_url = (TextView) findViewById(R.id.m_url);
        Best_Route = (TextView) findViewById(R.id.Best_Route);
        m_geodetic = (TextView) findViewById(R.id.m_geodetic);
        txtQuestion = (TextView) findViewById(R.id.txtQuestion);
        txtCorrectAnswer = (TextView) findViewById(R.id.txtCorrectAnswer);

        txtFailCount = (TextView) findViewById(R.id.txtFailCount);
        btnFont1 = (ImageButton) findViewById(R.id.btn1);

        mAnswerGroup = (RadioGroup) findViewById(R.id.groupAnswer);
        mAnswerRadios[0] = (RadioButton) findViewById(R.id.radio1);
        mAnswerRadios[1] = (RadioButton) findViewById(R.id.radio2);
        mAnswerRadios[2] = (RadioButton) findViewById(R.id.radio3);
        mAnswerRadios[3] = (RadioButton) findViewById(R.id.radio4);
        mAnswerRadios[4] = (RadioButton) findViewById(R.id.radio5);

        mCorrectAnswer = (TextView) findViewById(R.id.txtCorrectAnswer);
        mFailCount = (TextView) findViewById(R.id.txtFailCount);
        // All five slots are cleared and the first is then selected. The answer loops therefore
        // send 1 unless the user picks another choice or d_answer moves the check further down.
        for (int i = 0; i < 5; i++) {
            mAnswerRadios[i].setChecked(false);
        }

        mAnswerRadios[0].setChecked(true);

        Log.v("廠商logo載入", "判斷廠商logo是否載入");
        // Both logos go into the same c_logo view. When Declare also holds a custom game logo, the
        // second block replaces the company logo set here.
        if (declare.getC_logo() != null) {
            ((ImageView) findViewById(R.id.c_logo)).setImageBitmap(declare.getC_logo());
            Log.v("廠商logo載入", "廠商logo載入完成");
        } else {
            Log.v("廠商logo載入", "logo下載尚未完成,或為空");
        }
        //客製化logo
        Log.v("自訂 game logo 載入", "判斷自訂 game logo 是否載入");
        if (declare.get_g_user_logo() != null) {
            ((ImageView) findViewById(R.id.c_logo)).setImageBitmap(declare.get_g_user_logo());
            Log.v("自訂 game logo 載入", "自訂 game logo 載入完成");
        }

        ((TextView) findViewById(R.id.gamename)).setText( R.string.back );
        // The header title becomes a back label, and tapping it finishes this screen.
        findViewById(R.id.gamename).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Mission.this.finish();
            }
        });

        // getExtras() returns null when the Intent carried no extras, and then every read below
        // throws.
        Bundle bundle = this.getIntent().getExtras();
        //message
        m_id = bundle.getString("m_id");
        m_photo_url = bundle.getString("m_photo_url");
        String m_title = bundle.getString("m_title");
        String m_content = bundle.getString("m_content");
        String m_reward = bundle.getString("m_reward");
        String m_url = bundle.getString("m_url");
        // Keeps only the text before the first ';'. Example: "121.5;121.6" gives "121.5". An empty
        // string stays "" because splitting "" yields one empty element.
        m_geodetic_l = bundle.getString("m_geodetic_l").split(";")[0];
        m_geodetic_b = bundle.getString("m_geodetic_b").split(";")[0];
        String upload_button = bundle.getString("upload_button");
        m_geodetic_url = bundle.getString("m_geodetic_url");

        // Unlike the bare getString("m_mission_type") calls further down, this read falls back to
        // "" when the key is missing.
        m_mission_type = bundle.getString("m_mission_type", "");

        // A non-empty photo path shows the photo row and starts a worker thread. That thread
        // fetches the image file through getImageFile, posts the two tap handlers to the UI
        // thread, decodes the bitmap, and sends it to JsonHandler as message 0x00, which is where
        // bmpMain is set.
        if (!m_photo_url.equals("")) {
            findViewById(R.id.l_m_photo).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) findViewById(R.id.m_photo);
            new Thread() {
                @Override
                public void run() {
                    try {

                        // This first lookup uses the path exactly as received, which may be the
                        // thumbnail. Its file is used only for the bitmap shown on screen.
                        File file = md5.getImageFile(declare.getServer_url() + m_photo_url, declare.getCache());
                        // View listeners are installed through runOnUiThread instead of directly
                        // from this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.m_photo_url).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Removes the thumbnail marker so the full-size image
                                            // is fetched, and writes the result back to the field.
                                            // Example: "a_thumb_1.jpg" becomes "a1.jpg". Later
                                            // taps on either view reuse the stripped path.
                                            m_photo_url = m_photo_url.replace("_thumb_", "");
                                            File file = md5.getImageFile(declare.getServer_url() + m_photo_url, declare.getCache());
                                            if (file != null && file.isFile()) {
                                                if (Build.VERSION.SDK_INT < 24) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                                                    startActivity(intent);
                                                } else {
                                                    Uri fileUri = FileProvider.getUriForFile(Mission.this, "com.example.ekai.pilot.include.Declare.fileprovider", file);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same full-size viewer logic as the link handler above, attached
                                // to the photo itself.
                                findViewById(R.id.m_photo).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            m_photo_url = m_photo_url.replace("_thumb_", "");
                                            File file = md5.getImageFile(declare.getServer_url() + m_photo_url, declare.getCache());
                                            if (file != null && file.isFile()) {
                                                if (Build.VERSION.SDK_INT < 24) {
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                                                    startActivity(intent);
                                                } else {
                                                    Uri fileUri = FileProvider.getUriForFile(Mission.this, "com.example.ekai.pilot.include.Declare.fileprovider", file);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, fileUri);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                        // When decoding gives no bitmap, the launcher icon is used instead, so a
                        // failed image still shows something.
                        Bitmap photo = md5.getBitmap(file);
                        if (photo == null) {
                            photo = BitmapFactory.decodeResource(Declare.getmContext().getResources(), R.drawable.ic_launcher);
                        }
                        // The bitmap goes to JsonHandler, which sets the ImageView on the main
                        // thread and stores the bitmap in bmpMain for the type 4/6 hand-off.
                        Message msg = new Message();
                        msg.obj = photo;
                        msg.what = 0x00;
                        JsonHandler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }

        ((TextView) findViewById(R.id.m_title)).setText(m_title);
        ((TextView) findViewById(R.id.m_content)).setText(m_content);
        ((TextView) findViewById(R.id.m_reward)).setText(m_reward);
        if (!m_url.equals("") && !m_url.equals("http://")) {
            TextView mm_url = (TextView) findViewById(R.id.m_url);
            findViewById(R.id.l_m_url).setVisibility(View.VISIBLE);
            try {
                // The underlined label shows subStr's shortened form of the address, while the
                // click handler below opens the full m_url.
                mm_url.setText(Html.fromHtml("<U>" + md5.subStr(m_url, 15) + "</U>"));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            mm_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the local m_url captured from onCreate, not the field of the same name,
                    // and hands the address to whatever app handles ACTION_VIEW.
                    Uri uri = Uri.parse(m_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

        // The map row needs both coordinates, and its label reads "l , b".
        if (!m_geodetic_b.equals("") && !m_geodetic_l.equals("")) {
            findViewById(R.id.l_m_geodetic).setVisibility(View.VISIBLE);
            TextView mm_geodetic = (TextView) findViewById(R.id.m_geodetic);
            mm_geodetic.setText(m_geodetic_l + " , " + m_geodetic_b);
            mm_geodetic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMapDialog();
                }

                /**
                 * 顯示地圖Dialog
                 */
                private void showMapDialog() {
                    // 使用自訂 Dialog 放入 WebView 作為地圖顯示視窗
                    Dialog dialog = new Dialog(Mission.this);
                    // Shows the map in a custom Dialog with a WebView, so the map page comes from
                    // the game server with the target and, when known, the starting point.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    // 載入layout
                    dialog.setContentView(R.layout.dialog_map);

                    // 設定視窗寬度（螢幕的 90%）
                    Window window = dialog.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.copyFrom(window.getAttributes());
                        // Only the width is changed. Example: on a 1080 px wide screen the dialog
                        // becomes (int)(1080 * 0.9) = 972 px, and the height keeps its copied
                        // value.
                        layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
                        window.setAttributes(layoutParams);
                    }

                    // The WebView and the close button are looked up on the dialog, not the
                    // activity, because they belong to the dialog_map layout.
                    WebView webView = dialog.findViewById(R.id.dialogMapWebView);

                    // 啟用硬體加速並設定 WebView
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    WebSettings settings = webView.getSettings();
                    // The map page gets JavaScript and DOM storage. Pinch zoom stays active while
                    // the on-screen zoom buttons are hidden.
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setBuiltInZoomControls(true);
                    settings.setDisplayZoomControls(false);

                    // LOAD_NO_CACHE bypasses the cache, so every opening fetches the map again.
                    // Overview mode together with the wide viewport fits the page to the dialog
                    // width.
                    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    settings.setAllowFileAccess(true);  // 啟用檔案存取
                    settings.setDefaultTextEncodingName("utf-8");  // 確保使用 UTF-8

                    // 載入地圖 URL
                    String url = declare.getServer1() + m_geodetic_url
                            + "&async=true"  // 啟用非同步加載
                            + "&optimize=1"  // 啟用優化模式
                            + "&e_l=" + m_geodetic_l
                            + "&e_b=" + m_geodetic_b;
                    // The starting point is added only when the fused provider has produced
                    // new_location. Longitude goes into the _l parameters and latitude into the _b
                    // ones. Example: a fix at lat 25.03, lng 121.56 appends
                    // "&b_l=121.56&b_b=25.03".
                    if (new_location != null) {
                        url += "&b_l=" + new_location.getLongitude()
                                + "&b_b=" + new_location.getLatitude();
                    }
                    Log.d("MapURL", "Loading map from server: " + url);

                    // 初始化進度條（如果尚未初始化）
                    if (progressDialog == null) {
                        // One spinner is reused across openings. Because it cannot be cancelled,
                        // only a finished page, a load error or onPause removes it.
                        progressDialog = new ProgressDialog(Mission.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getString(R.string.Please_wait));
                        progressDialog.setCancelable(false);
                    }
                    // Shown before loadUrl so it covers the time until onPageStarted fires.
                    progressDialog.show();

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            // Shows the spinner again for any later page start, such as a
                            // navigation inside the map after the first page has finished.
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(Mission.this, R.string.not_file_die, Toast.LENGTH_SHORT).show();
                        }
                    });

                    webView.loadUrl(url);

                    // 設定關閉按鈕
                    ImageButton closeButton = dialog.findViewById(R.id.btn_close_map);
                    // The close button dismisses only the map dialog. The shared spinner is
                    // handled by the callbacks above.
                    closeButton.setOnClickListener(v -> dialog.dismiss());

                    dialog.show();
                }
            });
        }

        Log.v("gover", "" + declare.getG_over());
        // Interactive controls are set up only when upload_button is "1" and getG_over() is 0. In
        // every other case, only a type 2 mission gets a read-only view of its choices.
        if (upload_button.equals("1") && declare.getG_over() == 0) {
            // With a count score of 0 and a game type of "0" the screen is display-only. Type 2
            // shows its four choices and every other type hides them, the photo, answer and video
            // buttons are all hidden, and no click handler is attached.
            if (declare.getCount_score() == 0 && declare.getG_type().equals("0")) {
                findViewById(R.id.txtQuestion).setVisibility(View.GONE);
                if (bundle.getString("m_mission_type").equals("2")) {
                    mAnswerGroup.setVisibility(View.VISIBLE);
                    for (int i = 0; i < 4; i++) {
                        mAnswerRadios[i].setVisibility(View.VISIBLE);
                        mAnswerRadios[i].setText(bundle.getString("m_answer_" + (i + 1)));
                    }
                } else {
                    mAnswerGroup.setVisibility(View.GONE);
                    for (int i = 0; i < 4; i++) {
                        mAnswerRadios[i].setVisibility(View.GONE);
                    }
                }
                findViewById(R.id.photo_button).setVisibility(View.GONE);
                findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                btnVideo.setVisibility(View.GONE);
            } else if (bundle.getString("m_mission_type").equals("1")) {
                // Above API 29 the photo permissions are requested up front when any of them is
                // missing. On 29 and below nothing is requested here.
                if (android.os.Build.VERSION.SDK_INT > 29) {
                    if (checkPicturePermissions()) {
                        requestPicturePermission();
                    }
                }
                // Needs mounted external storage and toasts not_sd_card otherwise. The handler
                // creates the cache folder and asks a camera app to write straight to cache.jpg
                // inside it. The result returns to onActivityResult under REQUEST_CODE_IMAGE.
                findViewById(R.id.photo_button).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                // Example: a files dir of "/x/files" gives
                                // "/x/files//cache/PilotRun", and java.io.File collapses the
                                // doubled separator.
                                String newDirPath = getExternalFilesDir(null) + "/" + localTempImgDir;
                                File newDir = new File(newDirPath);
                                if (!newDir.exists()) {
                                    newDir.mkdirs();
                                }
                                // The camera app writes to whatever Uri is in EXTRA_OUTPUT. Below
                                // API 24 that is a file Uri; from 24 on it is a FileProvider Uri,
                                // with the write and read grants added to the intent so the camera
                                // app can use it.
                                if (android.os.Build.VERSION.SDK_INT < 24) {
                                    Intent imageCaptureIntent = new Intent(
                                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri uri = Uri.fromFile(new File(newDir, localTempImgFileName));
                                    // 指定存放拍摄照片的位置
                                    imageCaptureIntent.putExtra(
                                            "orientation", 0);
                                    imageCaptureIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT, uri);
                                    startActivityForResult(imageCaptureIntent,
                                            REQUEST_CODE_IMAGE);
                                } else {
                                    File NewImgFile = new File(newDir, localTempImgFileName);
                                    Uri path = FileProvider.getUriForFile(Mission.this, "com.example.ekai.pilot.include.Declare.fileprovider", NewImgFile);
                                    Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    imageCaptureIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    imageCaptureIntent.putExtra(
                                            "orientation", 0);
                                    imageCaptureIntent.putExtra(
                                            MediaStore.EXTRA_OUTPUT, path);
                                    startActivityForResult(imageCaptureIntent,
                                            REQUEST_CODE_IMAGE);
                                }
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Mission.this, getResources().getString(R.string.not_file_die), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Mission.this, getResources().getString(R.string.not_sd_card), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                btnVideo.setVisibility(View.GONE);
                // A d_progress of "1" hides the photo button. Otherwise the button is shown unless
                // get_user_p_f2() is true. The level "1" check after this runs last, so it hides
                // the button whatever was decided here.
                if (bundle.getString("d_progress").equals("1")) {
                    findViewById(R.id.photo_button).setVisibility(View.GONE);
                } else {
                    if (!declare.get_user_p_f2()) {
                        findViewById(R.id.photo_button).setVisibility(View.VISIBLE);
                    }
                }

                //強制隱藏拍照按鈕
                if (declare.getLevel().equals("1")) {
                    findViewById(R.id.photo_button).setVisibility(View.GONE);
                }
            } else if (bundle.getString("m_mission_type").equals("2")) {
                // Four-choice question: the question is shown, and the first four slots are
                // labelled from m_answer_1 to m_answer_4.
                findViewById(R.id.txtQuestion).setVisibility(View.VISIBLE);
                mAnswerGroup.setVisibility(View.VISIBLE);
                for (int i = 0; i < 4; i++) {
                    mAnswerRadios[i].setVisibility(View.VISIBLE);
                    mAnswerRadios[i].setText(bundle.getString("m_answer_" + (i + 1)));
                }
                // Sends the 1-based index of the first checked slot, or 0 if none is checked.
                // Example: with the third slot checked, answer=3. When no fused fix exists,
                // updateLocation only restarts the poller, so the coordinates sent are the values
                // already stored.
                findViewById(R.id.btnAnswer).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int answer = 0;
                        for (int i = 0; i < 4; i++) {
                            if (mAnswerRadios[i].isChecked()) {
                                answer = (i + 1);
                                break;
                            }
                        }


                        if (new_location == null) {
                            updateLocation();
                        }


                        //通知
                        String spawn_url = "API.php?action=UpdateAnswer"
                                + "&m_id=" + m_id
                                + "&user_name=" + declare.getUser_name()
                                + "&g_id=" + declare.getG_id()
                                + "&answer=" + answer
                                + "&lat=" + String.valueOf(m_lat)
                                + "&lng=" + String.valueOf(m_lon);
                        // The reply is delivered to AnswerJsonHandler. The spinner is created
                        // after the request is sent and is cancelled from that handler when a 0x01
                        // reply arrives.
                        new ConnectApi(AnswerJsonHandler).sendGetRequest(spawn_url);
                        AnswerDialog = new ProgressDialog(Mission.this);
                        AnswerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    //STYLE_HORIZONTAL(長條)   STYLE_SPINNER(轉圈)
                        AnswerDialog.setTitle(R.string.Please_wait);  //標題
                        AnswerDialog.setIndeterminate(false);   //決定是否使用明確的進度指示。當設為true時，進度條將會是一個動態的循環動畫；當設為false（預設狀態）時，才會顯示出表真正的進度條長度。
                        AnswerDialog.setCancelable(true);   //可取消
                        AnswerDialog.show();    //顯示

                    }
                });

                // d_fail_count goes through parseInt before it is shown, so "03" is displayed as
                // 3.
                mFailCount.setVisibility(View.VISIBLE);
                mFailCount.setText(getResources().getString(R.string.fail_count) + Integer.parseInt(bundle.getString("d_fail_count")));
                // The answer is locked when d_progress is "1" or delay is positive. The earlier
                // choice in d_answer is checked again if it lies between 1 and 4. Example:
                // d_progress "0", delay "30", d_answer "2" checks the second slot and hides the
                // button.
                if (bundle.getString("d_progress").equals("1") || Integer.parseInt(bundle.getString("delay")) > 0) {
                    int answer = Integer.parseInt(bundle.getString("d_answer"));
                    if (answer > 0 && answer < 5) {
                        mAnswerRadios[answer - 1].setChecked(true);
                    }
                    //延遲時間>0,隱藏答案按鈕
                    findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                } else if (bundle.getString("d_progress").equals("2")) {
                    // With d_progress "2", more than three failures reveal the correct choice,
                    // named by m_answer between 1 and 4, and hide the button. Example:
                    // d_fail_count "4" with m_answer "3" shows the text of m_answer_3. With three
                    // or fewer failures the button stays available.
                    if (Integer.parseInt(bundle.getString("d_fail_count")) > 3) {
                        int answer = Integer.parseInt(bundle.getString("d_answer"));
                        if (answer > 0 && answer < 5) {
                            mAnswerRadios[answer - 1].setChecked(true);
                        }
                        int correctAnswer = Integer.parseInt(bundle.getString("m_answer"));
                        if (correctAnswer > 0 && correctAnswer < 5) {
                            mCorrectAnswer.setVisibility(View.VISIBLE);
                            mCorrectAnswer.setText(getResources().getString(R.string.correct_answer) + " \"" + bundle.getString("m_answer_" + correctAnswer) + "\"");
                        }
                        findViewById(R.id.btnAnswer).setVisibility(View.GONE);  //錯誤次數大於3直接隱藏按鈕
                    } else {
                        if (!declare.get_user_p_f2()) {
                            findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Any other progress value leaves the answer open, subject to the same
                    // get_user_p_f2() check.
                    if (!declare.get_user_p_f2()) {
                        findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
                    }
                }
                //強制隱藏答案按鈕
                if (declare.getLevel().equals("1")) {
                    // This level check runs after every other visibility decision in the branch,
                    // so level "1" hides the answer button in all cases.
                    findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                }
            } else if (bundle.getString("m_mission_type").equals("3")) {
                // Video mission: the photo button is hidden, and above API 29 any missing camera,
                // audio or storage permission is requested up front.
                findViewById(R.id.photo_button).setVisibility(View.GONE);
                if (android.os.Build.VERSION.SDK_INT > 29) {
                    if (checkVideoPermissions()) {
                        requestVideoPermission();
                    }
                }
                // Deletes any earlier cache.mp4 so the recorder starts from an empty path, then
                // opens VideoRecorderActivity with that path and a time limit. The limit comes
                // from the video_time preferences, defaults to 15, and is written by JsonHandler
                // case 0x05 from the server's RecordingVideoTime. The result returns under
                // REQUEST_CODE_VIDEO.
                btnVideo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                String extStorage = getExternalFilesDir(null) + "/" + localTempImgDir; // dir path
                                File dirCreated = new File(extStorage);
                                if (!dirCreated.exists()) {
                                    if(!dirCreated.mkdirs()){
                                        Log.d("MyCameraApp", "failed to create directory");
                                    }
                                }
                                // This path has no "/" between the files dir and localTempImgDir,
                                // but the leading slash of localTempImgDir supplies it, so the
                                // file lands in the folder created just above.
                                videoFilePath = getExternalFilesDir(null) + localTempImgDir + localTempVideoFileName;
                                File video = new File(videoFilePath);
                                if (video.exists()) {
                                    video.delete();
                                }

                                SharedPreferences obj = getSharedPreferences("video_time", Context.MODE_PRIVATE);
                                int Time = obj.getInt("time", 15);

                                Intent i = new Intent(Mission.this, VideoRecorderActivity.class);
                                i.putExtra("EXTRA_FILE_OUTPUT_PATH", videoFilePath);
                                i.putExtra("EXTRA_TIME_MAX", Time);
                                startActivityForResult(i, REQUEST_CODE_VIDEO);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Mission.this, getResources().getString(R.string.not_file_die), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Mission.this, getResources().getString(R.string.not_sd_card), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Button visibility follows the same rules as the photo branch: d_progress "1"
                // hides it, get_user_p_f2() can keep it hidden, and level "1" hides it last.
                if (bundle.getString("d_progress").equals("1")) {
                    btnVideo.setVisibility(View.GONE);
                } else {
                    if (!declare.get_user_p_f2()) {
                        btnVideo.setVisibility(View.VISIBLE);
                    }
                }
                //強制隱藏拍攝影片按鈕
                if (declare.getLevel().equals("1")) {
                    btnVideo.setVisibility(View.GONE);
                }
            }
            else if (m_mission_type.equals("5")) {
                // Five-choice variant of the type 2 flow: all five slots are labelled, and stored
                // answers are accepted from 1 to 5.
                findViewById(R.id.txtQuestion).setVisibility(View.VISIBLE);
                mAnswerGroup.setVisibility(View.VISIBLE);
                for (int i = 0; i < 5; i++) {
                    mAnswerRadios[i].setVisibility(View.VISIBLE);
                    mAnswerRadios[i].setText(bundle.getString("m_answer_" + (i + 1)));
                }

                findViewById(R.id.btnAnswer).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same selection rule as the four-choice handler, extended to the fifth
                        // slot. Example: with only the fifth checked, answer=5.
                        int answer = 0;
                        for (int i = 0; i < 5; i++) {
                            if (mAnswerRadios[i].isChecked()) {
                                answer = (i + 1);
                                break;
                            }
                        }

                        if (new_location == null) {
                            updateLocation();
                        }

                        //通知
                        String spawn_url = "API.php?action=UpdateAnswer"
                                + "&m_id=" + m_id
                                + "&user_name=" + declare.getUser_name()
                                + "&g_id=" + declare.getG_id()
                                + "&answer=" + answer
                                + "&lat=" + String.valueOf(m_lat)
                                + "&lng=" + String.valueOf(m_lon);
                        new ConnectApi(AnswerJsonHandler).sendGetRequest(spawn_url);
                        AnswerDialog = new ProgressDialog(Mission.this);
                        AnswerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);    //STYLE_HORIZONTAL(長條)   STYLE_SPINNER(轉圈)
                        AnswerDialog.setTitle(R.string.Please_wait);  //標題
                        AnswerDialog.setIndeterminate(false);   //決定是否使用明確的進度指示。當設為true時，進度條將會是一個動態的循環動畫；當設為false（預設狀態）時，才會顯示出表真正的進度條長度。
                        AnswerDialog.setCancelable(true);   //可取消
                        AnswerDialog.show();    //顯示

                    }
                });

                // Same locking and reveal rules as the four-choice branch, with answers and
                // m_answer accepted up to 5.
                if (bundle.getString("d_progress").equals("1") || Integer.parseInt(bundle.getString("delay")) > 0) {
                    int answer = Integer.parseInt(bundle.getString("d_answer"));
                    if (answer > 0 && ( answer <= 5 )) {
                        mAnswerRadios[answer - 1].setChecked(true);
                    }
                    //延遲時間>0,隱藏答案按鈕
                    findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                } else if (bundle.getString("d_progress").equals("2")) {
                    if (Integer.parseInt(bundle.getString("d_fail_count")) > 3) {
                        int answer = Integer.parseInt(bundle.getString("d_answer"));
                        if (answer > 0 && answer <= 5) {
                            mAnswerRadios[answer - 1].setChecked(true);
                        }
                        int correctAnswer = Integer.parseInt(bundle.getString("m_answer"));
                        if (correctAnswer > 0 && correctAnswer <= 5) {
                            mCorrectAnswer.setVisibility(View.VISIBLE);
                            mCorrectAnswer.setText(getResources().getString(R.string.correct_answer) + " \"" + bundle.getString("m_answer_" + correctAnswer) + "\"");
                        }
                        findViewById(R.id.btnAnswer).setVisibility(View.GONE);  //錯誤次數大於3直接隱藏按鈕
                    } else {
                        if (!declare.get_user_p_f2()) {
                            findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (!declare.get_user_p_f2()) {
                        findViewById(R.id.btnAnswer).setVisibility(View.VISIBLE);
                    }
                }
                //強制隱藏答案按鈕
                if (declare.getLevel().equals("1")) {
                    findViewById(R.id.btnAnswer).setVisibility(View.GONE);
                }
            }

            else if (m_mission_type.equals("4") || m_mission_type.equals("6") ) {
                // Types 4 and 6 skip the camera. The button starts PhotoUpload with the cache.jpg
                // path, the current coordinates and the mission type, hands the downloaded mission
                // bitmap over through declare.setBitmap, and finishes this screen.
                findViewById(R.id.btnAnswer2).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                File mediaFile = new File(getExternalFilesDir(null) + "/" + localTempImgDir + localTempImgFileName);
                                Log.v("f", mediaFile.getAbsolutePath());
                                if (new_location == null) {
                                    updateLocation();
                                }

                                Log.v("start intent", "photoupload");
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("m_id", m_id);
                                bundle.putString("img_path", String.valueOf(mediaFile.getAbsolutePath()));
                                bundle.putString("location_lat", String.valueOf(m_lat));
                                bundle.putString("location_lng", String.valueOf(m_lon));
                                bundle.putString("m_mission_type", m_mission_type);
                                declare.setBitmap(bmpMain);
                                intent.putExtras(bundle);
                                intent.setClass(getApplicationContext(), PhotoUpload.class);
                                startActivity(intent);
                                finish();
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Mission.this, getResources().getString(R.string.not_file_die), Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(Mission.this, getResources().getString(R.string.not_sd_card), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // The hand-off button is shown unless get_user_p_f2() is true. This branch has no
                // level check.
                if (!declare.get_user_p_f2()) {
                    findViewById(R.id.btnAnswer2).setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Reached when upload is not allowed or the game is over. A type 2 mission shows its
            // four choices unchecked and disabled with no answer handler, and other types get no
            // controls set up here.
            if (bundle.getString("m_mission_type").equals("2")) {
                findViewById(R.id.txtQuestion).setVisibility(View.VISIBLE);
                mAnswerGroup.setVisibility(View.VISIBLE);
                for (int i = 0; i < 4; i++) {
                    mAnswerRadios[i].setChecked(false); //全部設定為未選取狀態
                    mAnswerRadios[i].setVisibility(View.VISIBLE);
                    mAnswerRadios[i].setText(bundle.getString("m_answer_" + (i + 1)));
                    mAnswerRadios[i].setEnabled(false); //無法選取
                }
            }
        }

        // Create an instance of GoogleAPIClient.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The client is only built here and connects in onStart and onResume. check_gps_mode
        // starts the GPS_thread poller right away.
        check_gps_mode();   //啟動GPS定位
    }

    /**啟動GPS定位*/
    public void check_gps_mode() {
        gps_mode();
    }

    /**
     * Stores the LocationManager in the field that GPS_thread's getBestProvider call reads, before
     * the poller is first posted. Any poller run that reaches that call depends on this
     * assignment.
     */
    public void gps_mode() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        updateLocation();
    }

    private void updateLocation() {
        // One polling chain at a time: a pending run is replaced, not joined by another.
        get_device_gps.removeCallbacks(GPS_thread);
        // The Handler was created during field initialisation on the main thread, so GPS_thread
        // runs on the main thread.
        get_device_gps.post(GPS_thread);
    }

    // 自動取得座標
    private Handler get_device_gps = new Handler();
    /**
     * Position poller. Once a Location is cached it copies it into m_lat/m_lon every 2000 ms.
     * Until then it retries every 1000 ms. updateLocation restarts the one chain, and onDestroy
     * ends it.
     */
    Runnable GPS_thread = new Runnable(){  // 定義執行緒
        @Override
        public void run() {
            // Any exception, for example from a missing location permission or a null best
            // provider, skips the repost below. Polling then stops until updateLocation is called
            // again.
            try{
                // Once set, the cached Location is replaced only by onLocationChanged, so the
                // poller copies the newest fused fix.
                if (location != null) {
                    m_lat = location.getLatitude();
                    m_lon = location.getLongitude();
                    Log.e("Device_GPS", String.valueOf(location));
                    get_device_gps.postDelayed(GPS_thread, 2000);
                } else {
                    // 取得LocationManager物件
                    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

                    // 設定參數
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // While nothing is cached, the search tries the GPS provider's last fix,
                        // then the best enabled provider for fine accuracy at low power, then the
                        // network provider. The search is skipped entirely when the GPS provider
                        // is disabled. A fix found here reaches m_lat/m_lon only on the next run,
                        // 1000 ms later.
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null) {
                            Criteria criteria = new Criteria();
                            // 設定精準度（高精準度）
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            // 不需要高度
                            criteria.setAltitudeRequired(false);
                            // 不需要方向
                            criteria.setBearingRequired(false);
                            // 允許連網
                            criteria.setCostAllowed(true);
                            // 設定耗電量（低耗電量）
                            criteria.setPowerRequirement(Criteria.POWER_LOW);
                            // 取得最佳的定位提供者
                            String provider = Mission.this.locationManager.getBestProvider(criteria, true);
                            location = Mission.this.locationManager.getLastKnownLocation(provider);
                            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }
                        }
                    }
                    get_device_gps.postDelayed(GPS_thread, 1000);
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    };

    /**
     * Opens the server map page in an external viewer with the given fix as the starting point.
     * When there is no fix, it sends 0x04 to JsonHandler, which shows the no-GPS dialog. Its
     * caller is that dialog's try-again button, so a fix that is still missing brings the dialog
     * back. With provider null, the cell-tower lookup is started whether or not a fix was passed
     * in, and its result reaches only m_lat/m_lon, not this call.
     */
    private void updateWithNewLocation(Location location) {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (this.provider != null) {
            if (location == null) {
                location = locationManager.getLastKnownLocation(provider);
            }
        } else {
            if (getPhoneInfo()) {
                if (m_cellID != -1) { //有參數
                    // The GSM branch of getPhoneInfo stores "0", and the CDMA branch stores the
                    // first three characters of the operator string.
                    final int mcc = Integer.valueOf(m_mcc);
                    // The lookup waits on the network, so it runs off the main thread; only
                    // m_lat/m_lon take its result.
                    new Thread(new Runnable() {
                        public void run() {
                            getCurrentLocation_google_map_api(m_cellID, m_lac, mcc);
                        }
                    }).start();
                }
            }
        }
        if (location != null) {
            // Uses the same e_ and b_ parameters as the in-app map dialog but hands the page to an
            // external ACTION_VIEW app.
            Uri uri = Uri.parse(
                    declare.getServer1()+m_geodetic_url
                            + "&e_l="+m_geodetic_l
                            + "&e_b="+m_geodetic_b
                            + "&b_l="+location.getLongitude()
                            + "&b_b="+location.getLatitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            JsonHandler.sendEmptyMessage(0x04);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Only RESULT_OK is handled, so a cancelled capture or recording leaves this screen as it
        // was. Each handled branch starts its upload screen and finishes this one.
        if (resultCode == RESULT_OK) {

            //照相完成后
            if (requestCode == REQUEST_CODE_IMAGE) {
                // Rebuilt from the same pieces the photo click used for EXTRA_OUTPUT, so both
                // places must keep the same folder and file name. Unlike the type 4/6 hand-off, no
                // m_mission_type extra is added.
                File mediaFile = new File(getExternalFilesDir(null) + "/" + localTempImgDir + localTempImgFileName);
                Log.v("f", mediaFile.getAbsolutePath());

                if (new_location == null) {
                    updateLocation();
                }

                //---use an Intent object to start another
                // Activity----
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("m_id", m_id);
                bundle.putString("img_path",String.valueOf(mediaFile.getAbsolutePath()));
                bundle.putString("location_lat", String.valueOf(m_lat));
                bundle.putString("location_lng", String.valueOf(m_lon));
                intent.putExtras(bundle);
                intent.setClass(getApplicationContext(), PhotoUpload.class);
                startActivity(intent);

                //finish the current
                // activity----
                finish();



            } else if(requestCode == REQUEST_CODE_VIDEO){
                // Any earlier tempImage.jpg is deleted, and MediaHelper's thumbnail of the
                // recorded video is saved there as a JPEG at quality 90. If the thumbnail cannot
                // be made or written, the exception is only printed and VideoUpload is still
                // started with this path.
                thumbFilePath = getExternalFilesDir(null) + localTempImgDir + "/tempImage.jpg";

                File thumb = new File(thumbFilePath);
                if (thumb.exists()) {
                    thumb.delete();
                }

                Bitmap thumbnail = MediaHelper.GetThumbnailFromVideo(Uri.parse(videoFilePath), 0);

                try {
                    File thumbfile = new File(thumbFilePath);
                    FileOutputStream out = new FileOutputStream(thumbfile);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (new_location == null) {
                    updateLocation();
                }

                //---use an Intent object to start another
                // Activity----
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("m_id", m_id);
                bundle.putString("img_path", String.valueOf(thumbFilePath));
                bundle.putString("video_path", String.valueOf(videoFilePath));
                bundle.putString("location_lat", String.valueOf(m_lat));
                bundle.putString("location_lng", String.valueOf(m_lon));
                intent.putExtras(bundle);
                intent.setClass(getApplicationContext(), VideoUpload.class);
                startActivity(intent);

                //finish the current
                // activity----
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // 將 InputStream 寫入指定路徑的檔案
    private static File createFileFromInputStream(InputStream in, String outFile)
    {
        // Copies the stream into outFile in 1024-byte chunks, closes both streams and returns the
        // file. The loop ends at the first read that returns 0 or -1. An IOException is printed
        // and the method returns null.
        try
        {
            File f = new File(outFile);
            f.setWritable(true, false);
            OutputStream out = new FileOutputStream(f);
            byte buf[]=new byte[1024];
            int len;
            //從InputStream讀出從buf陣列的0:len位置開始放入到OutputStream，直到EOF
            while((len=in.read(buf))>0)
                out.write(buf,0,len);
            out.close();
            in.close();
            return f;
        }
        catch(java.io.IOException e)
        {
            System.out.println("error in creating a file");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries the DATA column for the given content Uri and returns the value from the first row.
     * The finally block closes the cursor on every path. A null cursor, or a result without rows,
     * throws instead of returning null.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }

        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Font step from 1 to 4, mapped to scales 1, 1.2, 1.4 and 1.5. It starts at 1, so the first
     * press moves to 1.2, and a press at step 4 wraps back to 1 and restores the base sizes.
     */
    int fonSize = 1;
    public void OnClick(View view) {
        if (view.getId() == R.id.btn1) {

            fonSize = fonSize + 1;
            if (fonSize > 4) fonSize = 1;

            if (fonSize == 1) {
                changeFontSize(1);
            } else if (fonSize == 2) {
                changeFontSize((float) 1.2);
            } else if (fonSize == 3) {
                changeFontSize((float) 1.4);
            } else if (fonSize == 4) {
                changeFontSize((float) 1.5);
            }
        }
    }

    /**
     * Computes sizes from fixed bases, not from the current sizes, so repeated presses do not
     * compound. Example: scale 1.4 gives 28 sp for the title and 19.6 sp for every other view.
     */
    private void changeFontSize(float size) {
        m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20*size);
        m_reward.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        m_content.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        _m_photo_url.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        extra_information.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        _m_url.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        Best_Route.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        m_geodetic.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        txtQuestion.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        txtCorrectAnswer.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
        txtFailCount.setTextSize( TypedValue.COMPLEX_UNIT_SP, 14 * size );
    }

    /**
     * Main-thread Handler that switches on what. 0x00 is the mission bitmap from the download
     * thread, 0x02 error text shown as a toast, 0x03 a poller restart, 0x04 the no-GPS dialog, and
     * 0x05 the index info requested in onStart.
     */
    public Handler JsonHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what){

                case 0x00:
                    Bitmap bm = (Bitmap)msg.obj;
                    ImageView imageView = (ImageView) findViewById(R.id.m_photo);
                    imageView.setImageBitmap(bm);
                    // Kept for the type 4/6 button, which passes it on through declare.setBitmap.
                    // It stays null while no photo has arrived.
                    bmpMain = (Bitmap)msg.obj;
                    break;

                case 0x01:
                    JSONObject jsonObject = (JSONObject)msg.obj;

                    break;

                case 0x02:
                    Toast.makeText(Mission.this,(String)msg.obj,Toast.LENGTH_LONG).show();
                    break;
                case 0x03:
                    updateLocation();
                    break;
                case 0x04:
                    // Try again calls updateWithNewLocation with the fused fix when one exists,
                    // otherwise with the poller's cached fix. View map opens the server map page
                    // without any start point.
                    alertDialog = new AlertDialog.Builder(Mission.this)
                            .setTitle(getString(R.string.GPS_data_has_not_yet_been))
                            .setMessage(getString(R.string.GPS_data_has_not_yet_been_str))
                            .setPositiveButton(getString(R.string.try_again),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (new_location != null) {
                                        updateWithNewLocation(new_location);
                                    }
                                    else {
                                        updateWithNewLocation(location);
                                    }
                                }
                            })
                            .setNegativeButton(getString(R.string.view_map),new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse(declare.getServer1()+m_geodetic_url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }).show();
                    break;
                case 0x05:
                    // Stores the server's RecordingVideoTime as the limit the video button reads,
                    // which defaults to 15. A missing key throws JSONException, which is printed,
                    // and the stored value is left as it was.
                    JSONObject rinfo = (JSONObject)msg.obj;
                    try {
                        SharedPreferences prefs = getSharedPreferences("video_time", Context.MODE_PRIVATE);
                        prefs.edit().putInt("time", Integer.parseInt(rinfo.get("RecordingVideoTime").toString())).commit();
                        Log.e("timessss", rinfo.get("RecordingVideoTime").toString());
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Handles the answer reply. Flag "1" shows a success toast, cancels the spinner and closes the
     * screen. Any other flag shows a failure toast and keeps the screen open for another try. A
     * reply without a flag is only printed, and a 0x02 message shows its text, but in both cases
     * the spinner stays up.
     */
    public Handler AnswerJsonHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what){
                case 0x01:
                    final JSONObject obj = (JSONObject)msg.obj;
                    try {
                        if(obj.getString("flag").equals("1")){
                            Toast.makeText(Mission.this,getString(R.string.send_completed), Toast.LENGTH_LONG).show();
                            AnswerDialog.cancel();
                            finish();
                        }else{
                            Toast.makeText(Mission.this,getString(R.string.send_unfinished), Toast.LENGTH_LONG).show();
                            AnswerDialog.cancel();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0x02:
                    Toast.makeText(Mission.this,(String)msg.obj,Toast.LENGTH_LONG).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The fused client connects on every start, and the reply to this request arrives in
        // JsonHandler.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        String spawnURL = "API.php?action=GetIndexInfo";
        ConnectApi get = new ConnectApi(JsonHandler);
        // Passes 0x05, the same code under which JsonHandler stores RecordingVideoTime, so each
        // start refreshes the recording limit before the video button is used.
        get.sendGetRequest(spawnURL,0x05);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause disconnects the fused client; a resume without a stop connects it again.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        // If Play services can be fixed by the user, a resolution dialog is shown; if not, the
        // screen finishes.
        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting poller. Without this the Handler would keep rescheduling
        // GPS_thread after the activity is gone.
        get_device_gps.removeCallbacks(GPS_thread);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fused updates are removed only while connected. The local GPS poller keeps running after
        // pause, until onDestroy.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        // All three dialogs are dismissed so that none stays attached to a window that is going
        // away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (AnswerDialog != null && AnswerDialog.isShowing()) {
            AnswerDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Returns true only when Play services reports SUCCESS. A user-fixable state shows the
     * resolution dialog with PLAY_SERVICES_RESOLUTION_REQUEST, and any other state finishes the
     * activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                Dialog errorDialog = googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission it returns early, so neither the last fused fix nor
        // periodic updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The last fused fix becomes new_location, which also adds the starting point to the map
        // dialog URL and is preferred by the try-again button.
        new_location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (new_location != null) {
            m_lat = new_location.getLatitude();
            m_lon = new_location.getLongitude();
            Log.e("location_new_1", "Latitude : " + m_lat + " Longitude : " + m_lon);
        }
        startLocationUpdates();
    }

    /**
     * Returns true when at least one permission is missing, meaning a request is needed. The list
     * it fills is not what requestPicturePermission sends, since that method asks for the whole
     * array.
     */
    private boolean checkPicturePermissions() {
        int result;
        permissionsToRequest.clear();
        for (int i = 0; i < permissionsPicture.length; i++) {
            result = ContextCompat.checkSelfPermission(this, permissionsPicture[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissionsPicture[i]);
            }
        }
        return permissionsToRequest.size() > 0;
    }

    /**
     * Same check over the video set, including RECORD_AUDIO.
     */
    private boolean checkVideoPermissions() {
        int result;
        permissionsToRequest.clear();
        for (int i = 0; i < permissionsVideo.length; i++) {
            result = ContextCompat.checkSelfPermission(this, permissionsVideo[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permissionsVideo[i]);
            }
        }
        return permissionsToRequest.size() > 0;
    }

    /**
     * Sends a request only when camera or storage is not yet granted, under PERMISSIONS_CODE.
     */
    private void requestPicturePermission() {
        //判斷是否擁有對應的權限
        int permissionCheck_camera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionCheck_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck_storage != PackageManager.PERMISSION_GRANTED
                || permissionCheck_camera != PackageManager.PERMISSION_GRANTED) {
            Log.v("checkPermission", "需要請求權限");
            ActivityCompat.requestPermissions(this, permissionsPicture, PERMISSIONS_CODE);
        }
    }

    /**
     * Sends a request when camera, audio or storage is not yet granted, under the same
     * PERMISSIONS_CODE as the picture request.
     */
    private void requestVideoPermission() {
        //判斷是否擁有對應的權限
        int permissionCheck_camera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int permissionCheck_audio = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int permissionCheck_storage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck_storage != PackageManager.PERMISSION_GRANTED
                || permissionCheck_camera != PackageManager.PERMISSION_GRANTED
                || permissionCheck_audio != PackageManager.PERMISSION_GRANTED) {
            Log.v("checkPermission", "需要請求權限");
            ActivityCompat.requestPermissions(this, permissionsVideo, PERMISSIONS_CODE);
        }
    }

    /**
     * Called from onConnected after its own permission check has passed. It asks for high-accuracy
     * fused fixes every 5 s, delivered to this activity's onLocationChanged.
     */
    private void startLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    /**
     * Fused updates arrive roughly every 5 s and overwrite m_lat/m_lon. The fix also becomes the
     * local poller's cached one, so the poller does not put an older fix back.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // The qualified name is needed because the parameter shadows the field. Writing plain
            // "location" would assign the parameter to itself.
            Mission.this.location = location;
            m_lat = location.getLatitude();
            m_lon = location.getLongitude();
            Log.e("location_new_2", "Latitude : " + location.getLatitude() + " Longitude : " + location.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }
}
