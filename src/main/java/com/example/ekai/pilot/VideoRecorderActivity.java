package com.example.ekai.pilot;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarovo.pilot.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records one video with the back camera and returns its path as the result Intent's data. An
 * optional EXTRA_TIME_MAX, in seconds, stops recording automatically.
 */
public class VideoRecorderActivity extends Activity {

    public static final String EXTRA_FILE_OUTPUT_PATH = "EXTRA_FILE_OUTPUT_PATH";
    public static final String EXTRA_TIME_MAX = "EXTRA_TIME_MAX";

    String TAG = "CAMERAAPI";

    private Camera mCamera;
    private CameraPreview mPreview;
    private MediaRecorder mMediaRecorder;

    private String videoPath;

    private Button captureButton;
    private TextView textCountdownTime;

    boolean isRecording = false;

    private CountDownTimer countdownTimer;

    /**
     * The countdown's length in ms: 10 seconds, unless EXTRA_TIME_MAX gives another.
     */
    public int maxRecordingTime = 10*1000;
    public int ONE_SECOND = 1*1000;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_recorder_activity);
        getActionBar().hide();

        // create Camera instance
        mCamera = getCameraInstance();
        // Without a camera there is nothing to record: say so and hand back no video.
        if (mCamera == null) {
            Toast.makeText(this, R.string.not_file_die, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mPreview = new CameraPreview(this, mCamera);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        preview.addView(mPreview);

        captureButton = (Button) findViewById(R.id.button_capture);
        captureButton.setOnClickListener(new CaptureButtonOnClickListener());

        textCountdownTime = (TextView) findViewById(R.id.text_countdown_time);

        //初始化影片輸出路徑及檔名
        if (getIntent().hasExtra(EXTRA_FILE_OUTPUT_PATH)) {
            videoPath = getIntent().getStringExtra(EXTRA_FILE_OUTPUT_PATH);
        }

        //如有此屬性，則設定倒數計時時間，倒數結束後自動停止錄影
        if (getIntent().hasExtra(EXTRA_TIME_MAX)) {
            // The fallback of 10 is used only if the extra exists but is not an int.
            int extraTime = getIntent().getIntExtra(EXTRA_TIME_MAX, 10);
            String showTime = convertMilliSecondsToMmSs(extraTime * 1000);
            textCountdownTime.setText(String.valueOf(showTime));

            // One extra second and 4 ms are added so the first tick, which shows
            // millisUntilFinished minus one second, starts at the full time. For example, 30 s
            // gives 31004 ms, and the first tick shows 00:30.
            maxRecordingTime = (extraTime + 1) * 1000 + 4; //倒數時間多加一秒及4毫秒
        }
        // The timer is built once, after maxRecordingTime is final. Changing the duration later
        // would not affect it.
        CreateCountDownTimer();
    }

    public class CaptureButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Button tempButton = (Button) view;
            if (isRecording) {
                stopVideo();
            }
            else {
                // initialize video camera
                try {
                    // If prepare fails, the recorder has already been released and the camera
                    // relocked inside prepareVideoRecorder.
                    if (prepareVideoRecorder()) {
                        // Camera is available and unlocked, MediaRecorder is prepared,
                        // now you can start recording
                        mMediaRecorder.start();

                        tempButton.setText(getString(R.string.stop_video));
                        isRecording = true;

                        //開始計時
                        countdownTimer.start();
                    } else {
                        // prepare didn't work, release the recorder and lock the camera
                        releaseMediaRecorder();
                        // After a failed prepare the camera is locked again so the preview keeps
                        // working.
                        mCamera.lock();
                    }
                } catch (Exception e) {
                    releaseMediaRecorder();
                    mCamera.lock();
                    System.out.println(e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopVideo() {
        // stop recording and release camera
        boolean recorded = true;
        try {
            mMediaRecorder.stop();  // stop the recording
        } catch (RuntimeException e) {
            // stop() throws when no frame was recorded yet: there is no video to hand back.
            recorded = false;
        }
        releaseMediaRecorder(); // if you are using MediaRecorder, release it first
        mCamera.lock(); // take camera access back from MediaRecorder

        // inform the user that recording has stopped
        captureButton.setText(getString(R.string.start_video));
        isRecording = false;

        Intent intent = getIntent();
        // videoPath is set during prepare, either from the extra or from a generated file, so it
        // is non-null once recording has started.
        intent.setData(Uri.parse(videoPath));
        setResult(recorded ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }

    //建立倒數計時器
    private void CreateCountDownTimer() {
        if (countdownTimer == null) {
            countdownTimer = new CountDownTimer(maxRecordingTime, ONE_SECOND) {

                @Override
                public void onTick(long millisUntilFinished) {
                    //倒數計時當前
                    String showTime = convertMilliSecondsToMmSs(millisUntilFinished - ONE_SECOND);
                    textCountdownTime.setText(showTime);
                }

                @Override
                public void onFinish() {
                    //停止錄影
                    stopVideo();
                }
            };
        }
    }

    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
            // The 90-degree rotation matches the portrait orientation hint given to MediaRecorder.
            c.setDisplayOrientation(90); //旋轉角度

            Camera.Parameters parameters = c.getParameters();
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO); //開啟對焦

            c.setParameters(parameters);
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
            e.printStackTrace();
        }
        // onCreate ends the screen when this is null.
        return c; // returns null if camera is unavailable
    }

    /** Create a File for saving an image or video */
    private File getOutputMediaFile(int type){
        // This is app-specific external storage, so no storage permission is needed for it.
        File mediaFile = new File(getExternalFilesDir(null) + "/"+ Environment.DIRECTORY_PICTURES +"/Pilot");

        // Create the storage directory if it does not exist
        if (! mediaFile.exists()){
            if (! mediaFile.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File tempFile = null;

        if (type == MEDIA_TYPE_IMAGE){
            tempFile = new File(mediaFile.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            tempFile = new File(mediaFile.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }
        else {
            return null;
        }
        return tempFile;
    }

    //釋放當中媒體錄製功能和相机
    @Override
    protected void onPause() {
        super.onPause();
        releaseMediaRecorder();  // if you are using MediaRecorder, release it first
        releaseCamera();         // release the camera immediately on pause event

        // Leaving the screen always ends the activity, so any recording in progress is discarded
        // without a result.
        countdownTimer.cancel();
        finish();
    }

    private void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private void releaseMediaRecorder(){
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // The camera is relocked here, and callers lock it again as well.
            mCamera.lock();           // lock camera for later use
        }
    }

    private boolean prepareVideoRecorder(){

        mMediaRecorder = new MediaRecorder();

        // Step 1: Unlock and set camera to MediaRecorder
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        // Step 2: Set sources
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOrientationHint(90);

        // Step 3: Set a CamcorderProfile
        mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));

        // Step 4: Set output file
        //若無指定檔案路徑
        if (TextUtils.isEmpty(videoPath)) {
            // getOutputMediaFile can return null if the directory cannot be made, which makes this
            // throw. The click handler's catch handles it.
            videoPath = getOutputMediaFile(MEDIA_TYPE_VIDEO).toString();
        }

        mMediaRecorder.setOutputFile(videoPath);

        // Step 5: Set the preview output

        mMediaRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());

        // Step 6: Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * 轉換毫秒為mm:ss
     * @param mil    毫秒
     * @return String
     */
    public static String convertMilliSecondsToMmSs(long mil) {
        // Values over one hour wrap, because minutes are taken modulo 60. For example, 3,725,000
        // ms shows as 02:05.
        long seconds = mil / 1000;
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;

        String result = String.format("%02d:%02d", minute, second);
        return result;
    }
}
